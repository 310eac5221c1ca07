package com.zennovan.photoalbum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import backend.AppServer;

/** Test helpers: the backend stand-in on the app's configured address, and waiting for replies. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the backend stand-in on the port of R.string.server_url. */
    public static AppServer startServer() {
        Uri url = Uri.parse(app().getString(R.string.server_url));
        return AppServer.start(url.getPort());
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (the app's HTTP replies arrive there). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
