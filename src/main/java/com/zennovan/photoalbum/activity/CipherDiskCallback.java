/*
 * Forwards the outcome of a permission request from the cipher disk screen: a grant passes the
 * list and flag unchanged to the activity's callPhone, and a denial hands this listener and both
 * arguments to PermissionNotifier.notifyResult.
 */
package com.zennovan.photoalbum.activity;

import com.zennovan.photoalbum.dutil.PermissionHelper;
import com.zennovan.photoalbum.dutil.PermissionNotifier;

import java.util.List;

public final class CipherDiskCallback
   implements PermissionHelper.PermissionListener {
   public final CipherDiskActivity activity;

   public CipherDiskCallback(CipherDiskActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onGranted(List list, boolean flag) {
      this.activity.callPhone(list, flag);
   }

   // 拒绝时交给默认处理
   @Override
   public void onDenied(List list, boolean flag) {
      PermissionNotifier.notifyResult(this, list, flag);
   }
}
