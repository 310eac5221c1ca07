// Stand-in for com.hjq.toast.ToastUtils (library not served): shows short android.widget.Toast
// messages from any thread; a new message replaces the one still showing.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {
    private static Application application;
    private static Toast current;

    private ToastUtils() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static void show(int resId) {
        show(application.getText(resId));
    }

    /** Shows on the calling thread if it has a looper, else on the main thread. */
    public static void show(final CharSequence text) {
        Runnable showIt = new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    current.cancel();
                }
                current = Toast.makeText(application, text, Toast.LENGTH_SHORT);
                current.show();
            }
        };
        if (Looper.myLooper() != null) {
            showIt.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showIt);
        }
    }
}
