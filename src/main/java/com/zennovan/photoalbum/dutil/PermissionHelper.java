package com.zennovan.photoalbum.dutil;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Android runtime permissions. When everything is already granted the listener hears
 * onGranted(list, true) at once; otherwise the missing ones are asked for through an invisible
 * fragment of the top-level activity (so a TabActivity child works too), and the answer goes to
 * onGranted (the granted ones, all = nothing denied) and/or onDenied (the denied ones,
 * never = the system will not ask again). Without an activity (a service while no screen is
 * alive) the request is denied.
 */
public class PermissionHelper {
    private static final String FRAGMENT_TAG = "permission_helper";
    private static final int REQUEST_CODE = 0x5051;

    public interface PermissionListener {
        void onGranted(List<String> granted, boolean all);

        default void onDenied(List<String> denied, boolean never) {
        }
    }

    public static abstract class Callback implements PermissionListener {
    }

    public static void verifyPermissions(Activity activity, String[] perms, PermissionListener listener) {
        requestPermissions(activity, perms, listener);
    }

    /**
     * listener and perms must not be null. The already-granted and no-activity answers come
     * synchronously on the caller's thread.
     */
    public static void requestPermissions(Activity activity, String[] perms, final PermissionListener listener) {
        final List<String> all = new ArrayList<>(Arrays.asList(perms));
        if (activity == null) {
            // Without an activity, every permission is reported denied with never = false.
            listener.onDenied(all, false);
            return;
        }
        final List<String> missing = new ArrayList<>();
        // Before Android 6 permissions are granted at install, so nothing is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String perm : all) {
                if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(perm);
                }
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted(all, true);
            return;
        }
        Activity root = activity;
        // Climbs to the topmost parent, so that a child activity (e.g. inside a TabActivity) still
        // gets a host.
        while (root.getParent() != null) {
            root = root.getParent();
        }
        final Activity host = root;
        Runnable ask = new Runnable() {
            @Override
            public void run() {
                // If the host went away before this ran, all missing ones are denied.
                // isDestroyed() exists only from API 17.
                if (host.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && host.isDestroyed())) {
                    listener.onDenied(missing, false);
                    return;
                }
                RequestFragment fragment = new RequestFragment();
                // Starts from those already held; the fragment adds the ones granted in the
                // answer.
                fragment.granted = new ArrayList<>(all);
                fragment.granted.removeAll(missing);
                fragment.missing = missing;
                fragment.listener = listener;
                FragmentManager fm = host.getFragmentManager();
                // Allowing state loss keeps this from throwing after onSaveInstanceState. The
                // request data is in plain fields and is lost if the system recreates the
                // fragment, which onCreate handles.
                fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            }
        };
        // Fragment transactions must run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ask.run();
        } else {
            new Handler(Looper.getMainLooper()).post(ask);
        }
    }

    /**
     * Asks for the missing permissions once it is attached and removes itself with the answer.
     */
    public static class RequestFragment extends Fragment {
        List<String> granted;
        List<String> missing;
        PermissionListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (listener == null) {
                // Recreated by the system without its request: nothing to answer.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // Asked once the fragment is created in its activity; the answer comes to
            // onRequestPermissionsResult.
            requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
            if (requestCode != REQUEST_CODE || listener == null) {
                return;
            }
            List<String> denied = new ArrayList<>();
            boolean never = false;
            for (String perm : missing) {
                // Matched by name. A permission missing from the answer, e.g. arrays left empty by
                // an interrupted request, counts as denied.
                int i = Arrays.asList(perms).indexOf(perm);
                if (i >= 0 && results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(perm);
                } else {
                    denied.add(perm);
                    // No rationale after a denial means the system will not ask again. One such
                    // permission sets never for the whole answer.
                    if (i >= 0 && !shouldShowRequestPermissionRationale(perm)) {
                        never = true;
                    }
                }
            }
            // Cleared first, so that a repeated result cannot answer twice.
            PermissionListener l = listener;
            listener = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // A mixed answer calls both, onGranted first.
            if (!granted.isEmpty()) {
                l.onGranted(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                l.onDenied(denied, never);
            }
        }
    }
}
