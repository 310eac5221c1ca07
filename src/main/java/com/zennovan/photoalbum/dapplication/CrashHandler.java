/*
 * Replaces the process-wide uncaught exception handler so that a crash shows a toast, gathers app
 * and device details, posts them with the stack trace to the server's log handler, closes all
 * activities and then ends the process. init must run first, because it stores the Context that
 * every later step uses and saves the previous default handler. The upload runs on its own thread,
 * and uncaughtException waits three seconds before exiting so that thread and the toast thread get
 * time to run.
 */
package com.zennovan.photoalbum.dapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zennovan.photoalbum.dutil.LogUtil;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.hjq.toast.ToastUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Eager singleton; the private constructor keeps this the only instance.
     */
    private static CrashHandler instance = new CrashHandler();
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Filled by collectDeviceInfo and read by saveCrashInfo; entries persist between calls and a
     * key with the same name is overwritten.
     */
    private Map<String, String> deviceInfo = new HashMap<String, String>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Returns false only for a null throwable, letting uncaughtException fall back to the saved
     * handler; otherwise it starts the report and returns true.
     */
    private boolean handleException(final Throwable throwable) {
        if (throwable == null) {
            return false;
        } else {
            // A toast needs a Looper, so a fresh thread prepares one and loops to show the message
            // independently of the crashing thread.
            new Thread() {
                public void run() {
                    Looper.prepare();
                    ToastUtils.show("很抱歉,程序出现异常,我们将尽快处理.");
                    Looper.loop();
                }
            }.start();
            collectDeviceInfo(context);
            saveCrashInfo(throwable);
            // Called directly so that ActivityTracker finishes every tracked activity before the
            // process is ended.
            MyApplication.getInstance().onTerminate();
            return true;
        }
    }

    /**
     * Builds the report as key=value lines from deviceInfo followed by the stack trace, then hands
     * it to uploadCrashLog; the return value is always null.
     */
    private String saveCrashInfo(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        Iterator<Entry<String, String>> iterator = deviceInfo.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);

        // Each cause in the chain is printed after the main trace, one after another.
        for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
            cause.printStackTrace(printWriter);
        }

        printWriter.close();
        String stackTrace = writer.toString();
        sb.append(stackTrace);

        uploadCrashLog(sb.toString());
        return null;
    }

    /**
     * Reads the user id from the "pre_calc" preferences (empty when none is stored), signs it with
     * the current millisecond timestamp through TokenUtils, and posts userid, timestamp, token and
     * error as a UTF-8 form.
     */
    private void uploadCrashLog(String logInfo) {
        long timestamp = (new Date()).getTime();
        final Map<String, String> params = new HashMap<String, String>();
        SharedPreferences preferences = context.getSharedPreferences("pre_calc",
                Context.MODE_PRIVATE);
        String userId = preferences.getString(AppConstants.keyUserId, "");
        params.put("userid", ""+userId);
        params.put("timestamp", "" + timestamp);
        String token = TokenUtils.generate(timestamp + "", userId);
        params.put("token", token);
        params.put("error", logInfo);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String logUrl = context.getString(com.zennovan.photoalbum.R.string.server_url) + "XMELog.ashx";
                    HttpPost httpPost = new HttpPost(logUrl);
                    httpPost.addHeader("User-Agent", "android_cxr");
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    for (String key : params.keySet()) {
                        // Entries with empty values are left out of the form, so with no stored
                        // user the userid field is not sent.
                        if (!TextUtils.isEmpty(params.get(key))) {
                            nameValuePairs.add(new BasicNameValuePair(key, params
                                    .get(key)));
                        }
                    }
                    LogUtil.log("url", logUrl);
                    LogUtil.log("",params.toString());
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                            nameValuePairs, "utf-8");
                    httpPost.setEntity(entity);

                    // Only the 10-second connection timeout is set; the response status is merely
                    // logged, and any failure is printed and dropped.
                    HttpParams httpParams = new BasicHttpParams();
                    //连接建立超时时间
                    HttpConnectionParams.setConnectionTimeout(httpParams,
                            10 * 1000);
                    HttpClient client = new DefaultHttpClient(httpParams);
                    HttpResponse response = client.execute(httpPost);
                    int code = response.getStatusLine().getStatusCode();
                    LogUtil.log("",""+code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * Records the version name ("null" when absent), version code, current time and SDK level,
     * then every field declared on Build, read by reflection.
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                String versionName = packageInfo.versionName == null ? "null"
                        : packageInfo.versionName;
                String versionCode = packageInfo.versionCode + "";
                String writeTime = dateFormat.format(new Date());
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
                deviceInfo.put("writeTime", writeTime);
                deviceInfo.put("sdkint", Build.VERSION.SDK_INT+"");
            }
        } catch (NameNotFoundException e) {
            Log.e("CrashHandler",
                    "an error occured when collect package info", e);
        }

        Field[] fields = Build.class.getDeclaredFields();

        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // field.get(null) reads static values; a field holding null throws on toString,
                // and the catch logs it and moves on so one field cannot stop the loop.
                deviceInfo.put(field.getName(), field.get(null)
                        .toString());
                Log.d("CrashHandler",
                        field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e("CrashHandler",
                        "an error occured when collect crash info", e);
            }
        }

    }

    /**
     * Must be called once with a Context before any crash; the previous default handler is kept so
     * it can still receive crashes.
     */
    public void init(Context ctx) {
        context = ctx;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Example: with a non-null throwable handleException returns true, so the else branch
        // sleeps and exits; with a null throwable and a saved default handler, that handler
        // receives the crash instead.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "error : ", e);
            }

            // killProcess follows System.exit as a second way to end the process.
            System.exit(1);
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }
}
