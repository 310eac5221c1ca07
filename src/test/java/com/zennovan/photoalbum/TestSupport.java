package com.zennovan.photoalbum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.zennovan.photoalbum.activity.CipherDiskActivity;
import com.zennovan.photoalbum.activity.MainTabActivity;
import com.zennovan.photoalbum.dapplication.AppConstants;

import backend.AppServer;

/** Test helpers: the backend stand-in on the app's configured address, and waiting for replies. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the backend stand-in on the port of R.string.server_url. */
    public static AppServer startServer() {
        try {
            bindServerPort().close();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return AppServer.start(Uri.parse(app().getString(R.string.server_url)).getPort());
    }

    /** Keeps the server's port with a socket that drops every connection: the server is down. */
    public static ServerSocket refuseConnections() {
        ServerSocket socket = bindServerPort();
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    socket.accept().close();
                }
            } catch (java.io.IOException closed) {
                // the test closed the socket
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /** Binds the server's port, waiting while another test JVM on this machine holds it. */
    private static ServerSocket bindServerPort() {
        int port = Uri.parse(app().getString(R.string.server_url)).getPort();
        long end = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                ServerSocket socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress("127.0.0.1", port));
                return socket;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError(e);
                }
                SystemClock.sleep(200);
            }
        }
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

    /** Empties a field and types text into it key by key, as a user does, so its watchers and length limit apply to each key. */
    public static void typeKeys(EditText field, String text) {
        field.setText("");
        for (char key : text.toCharArray()) {
            field.append(String.valueOf(key));
        }
    }

    /** Clicks, one by one, the buttons of a key pad (a ViewGroup of Buttons) labelled by each key. */
    public static void press(ViewGroup pad, String... keys) {
        for (String key : keys) {
            View found = null;
            for (int i = 0; i < pad.getChildCount() && found == null; i++) {
                View child = pad.getChildAt(i);
                if (child instanceof Button && key.contentEquals(((Button) child).getText())) {
                    found = child;
                }
            }
            if (found == null) {
                throw new AssertionError("no key " + key);
            }
            found.performClick();
        }
    }

    /**
     * Creates the first password on the password pad (start screen's "set password", mode 0), which
     * registers the account on the server; returns the stored user id.
     */
    public static String createAccount(String pwd) {
        // Robolectric keeps static fields from test to test: no vault of an earlier test is open.
        ReflectionHelpers.setStaticField(MainTabActivity.class, "instance", null);
        CipherDiskActivity pad = Robolectric.buildActivity(CipherDiskActivity.class,
                new Intent(app(), CipherDiskActivity.class).putExtra("intent_type", 0)).setup().get();
        ViewGroup keys = pad.findViewById(R.id.cipher_keys);
        String[] digits = pwd.split("");
        press(keys, digits);
        press(keys, digits);
        waitUntil(() -> !prefs().getString(AppConstants.keyUserId, "").isEmpty());
        return prefs().getString(AppConstants.keyUserId, "");
    }
}
