/*
 * Application subclass that keeps a static instance for global access and, when the process
 * starts, sets up crash handling, toasts, analytics, the OkGo HTTP client and activity tracking.
 * It also exposes the current user id read from the shared "pre_calc" preferences.
 */
package com.zennovan.photoalbum.dapplication;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennovan.photoalbum.dutil.ActivityTracker;
import com.hjq.toast.ToastUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import okhttp3.OkHttpClient;

import org.litepal.LitePalApplication;

public class MyApplication extends LitePalApplication {
    private static MyApplication instance;

    /**
     * Null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Returns an empty string when no user id has been saved; AppConstants.spaceTypeKey calls this
     * each time it builds its key.
     */
    public String getCurrentUserId() {
        SharedPreferences preferences = getSharedPreferences("pre_calc",
                Context.MODE_PRIVATE);
        return preferences.getString(AppConstants.keyUserId, "");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that any code reaching the app through getInstance() during the steps
        // below, such as AppConstants, gets this object.
        instance = this;
        // Installed before the other setup steps so failures in them are handled by the crash
        // reporter too.
        CrashHandler.getInstance().init(getApplicationContext());
        initUtils();
        initStatistics();
        initNetUtil();
        ActivityTracker.getInstance().init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActivityTracker.getInstance().finishAllActivities();
    }

    private void initUtils() {
        ToastUtils.init(this);
    }

    private void initStatistics() {
        UMConfigure.preInit(this,null,null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    private void initNetUtil() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        HttpHeaders headers = new HttpHeaders();
        headers.put("User-Agent", "android_cxr");
        // Every OkGo request gets up to three retries and the same User-Agent that CrashHandler
        // sends.
        OkGo.getInstance()
                .init(this)
                .setOkHttpClient(builder.build())
                .setRetryCount(3)
                .addCommonHeaders(headers);
    }
}
