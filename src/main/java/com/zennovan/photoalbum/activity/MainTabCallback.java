/*
 * Forwards the outcome of one permission request made by the main tab controller: a grant passes
 * the list and flag unchanged to onPermissionGranted, and a denial hands this listener and both
 * arguments to PermissionNotifier.notifyResult.
 */
package com.zennovan.photoalbum.activity;

import com.zennovan.photoalbum.dutil.PermissionHelper;
import com.zennovan.photoalbum.dutil.PermissionNotifier;

import java.util.List;

public final class MainTabCallback
   implements PermissionHelper.PermissionListener {
   public final MainTabActivity.MainTabController controller;

   public MainTabCallback(MainTabActivity.MainTabController controller) {
      this.controller = controller;
   }

   @Override
   public final void onGranted(List list, boolean flag) {
      this.controller.onPermissionGranted(list, flag);
   }

   // 拒绝时交给默认处理
   @Override
   public void onDenied(List list, boolean flag) {
      PermissionNotifier.notifyResult(this, list, flag);
   }
}
