/*
 * Launcher entry that saves its own class name and lock type 1, then either shows the agreement
 * dialog or runs initialization, which opens the calculator screen and finishes once a local
 * password exists.
 */
package com.zennovan.photoalbum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zennovan.photoalbum.dapplication.AppConstants;

public class StartForCalcActivity extends StartBaseActivity {

    @Override
    protected void initUmeng() {
        super.initUmeng();
        // 已设本地密码时直接进入计算器界面
        if(!TextUtils.isEmpty(localPwd)) {
            startActivity(new Intent(activityContext, CalcActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both writes use commit and run before the agreement check, so they are stored even when
        // the dialog path returns early.
        prefs.edit().putString("launcher_classname",
                getIntent().getComponent().getClassName()).commit();
        prefs.edit().putInt(AppConstants.keyLockType, 1).commit();
        // 处理协议
        if(agreed == false) {
            showAgreementDialog();
            return;
        }else {
            initUmeng();
        }
    }
}
