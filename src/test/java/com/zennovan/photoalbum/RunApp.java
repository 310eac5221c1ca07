/*
 * Boots the launcher activity under Robolectric against a locally started AppServer. It then walks
 * the window's view tree and prints each visible, non-empty text, followed by the texts of the
 * latest dialog if that dialog is still showing. The server is stopped in a finally block, so a
 * failure while building the screen does not leave it running.
 */
package com.zennovan.photoalbum;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennovan.photoalbum.activity.StartForDiskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.AppServer;

/**
 * Starts the app as its launcher does, with the backend stand-in up, and prints what the first
 * screen shows (README: mvn -B test -Dtest=RunApp). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() {
        AppServer server = TestSupport.startServer();
        try {
            // setup() drives create, start and resume, so the tree printed is the screen as first
            // shown.
            StartForDiskActivity activity = Robolectric.buildActivity(StartForDiskActivity.class).setup().get();
            System.out.println("== screen: " + activity.getClass().getSimpleName()
                    + ", backend at " + server.baseUrl());
            print(activity.getWindow().getDecorView());
            // getLatestDialog can return a dialog that has already been dismissed, which is why
            // isShowing is checked as well as null.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog:");
                print(dialog.getWindow().getDecorView());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk. Returning on a non-visible view skips its whole subtree, so texts inside
     * hidden or gone containers are never printed. Empty TextViews print nothing, but the walk
     * still descends into every visible group.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
