/*
 * Base screen that, on creation, allows drawing into display cutouts on Android P and later and
 * loads preferences, the user id and the VIP flag for subclasses. The overridden setContentView
 * binds the shared title-bar views and applies the immersive status bar right after the layout is
 * set, so subclasses can use those fields as soon as it returns. Lifecycle hooks report pauses and
 * resumes to MobclickAgent and use the static AppConstants.syncFlag to call onAppFirstStart when a
 * screen starts while the flag is false.
 */
package com.zennovan.photoalbum.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.dutil.ActivityTracker;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity {

    protected Context activityContext;
    protected SharedPreferences prefs;
    protected String userId;
    protected int userType;//会员标识

    protected ImageView backIcon, titleIcon, menuIcon;
    protected TextView titleText, subtitleText, actionButton, extraText;

    private RelativeLayout rootLayout;

    private ImmersionBar immersionBar;

    public static boolean initialized = false;

    /**
     * Subclasses can override this. The default gives dark status text on a translucent black bar,
     * with full screen taken from isFullScreenImmersion.
     */
    protected ImmersionBar buildImmersionBar() {
        return ImmersionBar.with(this)
                .fullScreen(isFullScreenImmersion())
                .statusBarDarkFont(true)
                .statusBarColor(R.color.black_translucence_50)
                .keyboardEnable(false);
    }

    /**
     * Built on the first call and reused afterwards.
     */
    public ImmersionBar getImmersionBar() {
        if (immersionBar == null) {
            immersionBar = buildImmersionBar();
        }
        return immersionBar;
    }


    /**
     * A view stays null when the layout lacks its id; only rootLayout is checked before use here.
     */
    protected void initViews() {
        rootLayout = findViewById(R.id.layout_root);
        backIcon = findViewById(R.id.back_icon);
        titleIcon = findViewById(R.id.title_icon);
        menuIcon = findViewById(R.id.menu_icon);
        titleText = findViewById(R.id.title_text);
        subtitleText = findViewById(R.id.subtitle_text);
        actionButton = findViewById(R.id.action_button);
        extraText = findViewById(R.id.extra_text);
        if (isImmersionEnabled()) {
            getImmersionBar().init(); //初始化沉浸式状态栏
            if (rootLayout != null) {
                ImmersionBar.setTitleBar(this, rootLayout);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode
                    = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        activityContext = this;
        // Every screen opens the same private preferences file, so values one activity writes are
        // seen by the others.
        prefs = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        userId = prefs.getString(AppConstants.keyUserId, "");
        userType = prefs.getInt(AppConstants.keyUserVip, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a first, non-repeated back press finishes the screen. Repeat events from a held key
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // syncFlag is static, so the first screen to start while it is false runs onAppFirstStart,
        // and later starts skip it until the flag is cleared.
        if (!AppConstants.syncFlag) {
            AppConstants.syncFlag = true;
            onAppFirstStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Application 的前后台切换方案
        boolean inBackground = !ActivityTracker.getInstance().isInForeground();
        // Cleared only when ActivityTracker reports the app is not in the foreground, so the next
        // onStart calls onAppFirstStart again.
        if (inBackground) {
            //app进入后台，这个Flag重置为false
            AppConstants.syncFlag = false;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // initViews runs after inflation because it looks up ids in the new layout.
        super.setContentView(layoutResID);
        initViews();
    }

    /**
     * Empty hook for subclasses, called from onStart.
     */
    public void onAppFirstStart() {
    }
    // 扩展ImmersionBar
    /**
     * 是否可以使用沉浸式
     * Is immersion bar enabled boolean.
     * @return the boolean
     */
    protected boolean isImmersionEnabled() {
        // Returning false skips the status bar setup in initViews.
        return true;
    }

    /**
     * 是否全屏
     * Is fullScreen boolean.
     * @return the boolean
     */
    protected boolean isFullScreenImmersion() {
        return false;
    }
}
