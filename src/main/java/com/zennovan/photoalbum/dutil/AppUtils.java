/*
 * Static helpers for an Android app, grouped by job: trimming image URLs, deleting files,
 * converting units and colours, formatting times and numbers, and showing or hiding dialogs and
 * the keyboard. Others query connectivity, the package manager and the locale. No method keeps
 * state between calls, so they can be called in any order. A few build on each other:
 * getChineseUnitLabel relies on getLanguage, and showMessageDialog relies on
 * createAlertDialogBuilder.
 */
package com.zennovan.photoalbum.dutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zennovan.photoalbum.R;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The lint check for newer APIs is off for the whole class, so each newer call below depends on
 * its own Build.VERSION.SDK_INT guard.
 */
@SuppressLint("NewApi")
public final class AppUtils {

    /**
     * Drops a 16-character run from the last "_"-separated segment when that segment is 32 or more
     * characters (35 for "DD.320" URLs), then strips any query string. URLs containing "DD.320"
     * keep the first 19 characters before the cut, others keep 16. Without "_" the URL is returned
     * whole, query included.
     */
    public static String cleanUrl(String fromUrl) {
        String shortName;
        int idx = fromUrl.lastIndexOf("_");
        if (idx < 0) {
            return fromUrl;
        }
        shortName = fromUrl.substring(idx + 1);
        // A segment shorter than the cut's end (32, or 35 after the "320" of a thumbnail) is left
        // as is, so the substring indices below never run past its end.
        if (shortName.length() >= (fromUrl.contains("DD.320") ? 35 : 32)) {
            if (fromUrl.contains("DD.320")) {
                shortName = shortName.substring(0, 19) + shortName.substring(19 + 16);
            } else {
                shortName = shortName.substring(0, 16) + shortName.substring(16 + 16);
            }
            // Only the last segment is rewritten. Everything up to the last "_" is kept unchanged,
            // and the "_" itself is dropped together with the segment.
            fromUrl = fromUrl.substring(0, idx) + shortName;
        }
        idx = fromUrl.lastIndexOf("?");
        if (idx < 0) {
            return fromUrl;
        }
        fromUrl = fromUrl.substring(0, idx);
        return fromUrl;
    }

    /**
     * Deletes depth-first, children before their directory, because a directory that still has
     * entries cannot be deleted. The boolean results of delete() are ignored, so a failure deeper
     * down stays silent and its parent directory then stays too.
     */
    public static void deleteRecursively(File fileToDelete, Context context) {
        if (fileToDelete == null) {
            return;
        }
        if (!fileToDelete.exists()) {
            return;
        }
        if (fileToDelete.isFile()) {
            fileToDelete.delete();
            return;

        } else if (fileToDelete.isDirectory()) {
            File[] children = fileToDelete.listFiles();
            // listFiles() returns null when the directory cannot be read. That case is handled
            // like an empty directory: only the directory itself is deleted.
            if (children == null || children.length == 0) {
                fileToDelete.delete();
                return;
            }
            for (File child : children) {
                deleteRecursively(child, context);
            }
            fileToDelete.delete();

            return;
        }
    }

    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel for positive values. For
        // example, 10 dp at density 2.625 gives 26.25 + 0.5, which becomes 26.
        return (int) (dp * scale + 0.5f);
    }

    public static int parseColor(String colorString) {
        // The fallback 0xFFFFFF has an alpha byte of zero, while every parsed colour comes back
        // opaque.
        if (TextUtils.isEmpty(colorString)) return 0xFFFFFF;
        if (colorString.charAt(0) == '#') {
            colorString = colorString.substring(1);
        }
        int color;
        try {
            // An alpha prefix is accepted but then discarded. "80FF0000" is larger than
            // Integer.MAX_VALUE, so parseInt throws and the fallback is used. "FF0000" gives the
            // opaque colour 0xFFFF0000.
            color = Integer.parseInt(colorString, 16);
            color = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
        } catch (Exception e) {
            e.printStackTrace();
            color = 0xFFFFFF;
        }
        return color;
    }

    public static String getLauncherActivityName(Context context, String pkgName) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pkgName);

        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> activityList = packageManager.queryIntentActivities(intent, 0);
        // Takes the first matching launcher activity. It returns null when the package has none or
        // is not installed.
        ResolveInfo ri = activityList.isEmpty() ? null : activityList.iterator().next();

        if (ri == null) return null;
        return ri.activityInfo.name;
    }

    public static void disableComponent(Context context, ComponentName componentName) {
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps this app's process running while the component state changes.
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void enableComponent(Context context, ComponentName componentName) {
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static int getScreenHeight(Context context) {
        if (context instanceof Activity) {
            // On API 17 and later, an Activity reports the real display size, which includes
            // system decoration areas. Any other Context, and older devices, use the display's
            // getHeight(), which can be smaller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                return dm.heightPixels;
            }
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    public static int getScreenWidth(Context context) {
        if (context instanceof Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                return dm.widthPixels;
            }
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    public static String formatTime(int seconds) {
        return formatTimeWithOptionalHours(seconds, false);
    }

    /**
     * Minutes roll into hours only when they reach 60. For example, 3725 s gives m = 62, then
     * "01:" plus "02:05", so the result is "01:02:05". 125 s gives "02:05", or "00:02:05" when
     * includeHour is set. 100 hours or more prints three hour digits.
     */
    public static String formatTimeWithOptionalHours(int seconds, boolean includeHour) {
        String time = "";
        int m = seconds / 60;
        if (m >= 60) {
            int h = m / 60;
            time += (h < 10 ? "0" + h : "" + h);
            time += ":";
            m = m % 60;
        } else if (includeHour) {
            time += "00:";
        }
        time += (m < 10 ? "0" + m : "" + m);
        time += ":";
        int s = seconds % 60;
        time += (s < 10 ? "0" + s : "" + s);
        return time;
    }

    public static String formatDecimal(double value) {
        // Rounds to two decimals, then drops the fraction if it is zero. 3.14159 becomes 314 / 100
        // = 3.14 and prints "3.14". 2.0 prints "2". 2.5 prints "2.5".
        double r = (double) Math.round(value * 100);
        r /= 100;
        if ((double) Math.round(r) - r == 0) {
            return String.valueOf(((long) r));
        }
        return String.valueOf(r);
    }

    public static String getChineseUnitLabel(Context context, String number) {
        String label;
        if (!getLanguage(context).equals("zh")) {
            return "";
        }
        // Negative numbers get no label, because the "-" sign would throw off the digit count.
        if (number.startsWith("-")) {
            return "";
        }
        // digEnd counts the characters before the last ".", which is the length of the integer
        // part. "12345.6" gives 5 and the hn1_1 label. Lengths outside 5 to 12 give an empty
        // string.
        int digEnd = number.lastIndexOf(".");
        if (digEnd == -1) {
            digEnd = number.length();
        }

        label = "";
        if (digEnd == 5) {
            label = "(" + context.getResources().getString(R.string.hn1_1) + ")";
        } else if (digEnd == 6) {
            label = "(" + context.getResources().getString(R.string.bw1_1) + ")";
        } else if (digEnd == 7) {
            label = "(" + context.getResources().getString(R.string.qw1_1) + ")";
        } else if (digEnd == 8) {
            label = "(" + context.getResources().getString(R.string.sw2_1) + ")";
        } else if (digEnd == 9) {
            label = "(" + context.getResources().getString(R.string.bw2_1) + ")";
        } else if (digEnd == 10) {
            label = "(" + context.getResources().getString(R.string.yw1_1) + ")";
        } else if (digEnd == 11) {
            label = "(" + context.getResources().getString(R.string.sw1_1) + ")";
        } else if (digEnd == 12) {
            label = "(" + context.getResources().getString(R.string.bw3_1) + ")";
        }
        return label;
    }

    public static String getLocalizedText(Context context, String text) {
        getLanguage(context).equals("zh");
        return text;
    }

    static public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED returns false, including a read-only mount.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        } else {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo() returns null when no network is active. That case, like a
            // null context, returns false.
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            if (networkinfo != null) {
                return networkinfo.isAvailable();
            }
        }
        return false;
    }

    public static void showKeyboardDelayed(final EditText focus) {
        // Waits 200 ms, presumably so the view is attached and focused first. The call runs on the
        // Timer thread, not the main thread; each call's Timer thread ends after its one run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)
                        focus.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(focus, 0);
                timer.cancel();
            }
        }, 200);
    }

    public static Dialog createLoadingDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context,
                AlertDialog.THEME_HOLO_LIGHT).create();
        // The layout is set after show(), so it replaces the content that AlertDialog installs
        // when the dialog is first created. The dialog also cannot be cancelled by the back key.
        alertDialog.show();
        alertDialog.setContentView(R.layout.al_loading);
        alertDialog.setCancelable(false);
        return alertDialog;
    }

    public static void hideKeyboard(Activity activity) {
        // Does nothing when no view in the activity has focus, since there is no window token to
        // hide the keyboard from.
        if(activity.getCurrentFocus() == null) {
            return;
        }
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void dismissDialog(Dialog dialog, Activity activity){
        // Skips a null dialog, a null activity and an activity that is already finishing.
        if(dialog!=null && activity!=null && !activity.isFinishing()){
            dialog.dismiss();
        }
    }

    public static void showMessageDialog(Context context){
        AlertDialog.Builder builder = createAlertDialogBuilder(context);
        // Not cancelable, so only the confirm button closes this dialog.
        builder.setMessage(R.string.error).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false);
        AlertDialog alert=builder.create();
        alert.show();
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        // Uses the Material light alert theme on Lollipop and later, and the Holo light theme on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        }
    }

    public static ProgressDialog createProgressDialog(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            dialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
        }
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(false);
        dialog.setMessage(message);
        // cancelable only controls touches outside the dialog. setCancelable is not called, so the
        // back key can still cancel the dialog.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        return dialog;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = cm.getActiveNetworkInfo();
        // Only an active Wi-Fi network counts. Mobile or Ethernet networks, or no network at all,
        // give false.
        if (networkinfo != null && networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    public static String generateUniqueId() {
        // The current time in milliseconds, followed by six random digits from 1 to 9 (never 0),
        // is passed through StringUtils.encode.
        String uniqueId = "" + new Date().getTime();
        for (int i = 0; i < 6; i++) {
            int digit = (int) (1 + 9 * Math.random());
            uniqueId += String.valueOf(digit);
        }
        return StringUtils.encode(uniqueId);
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // -1 means the app's own package could not be found.
        return -1;
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getLanguage(Context context) {
        // From API 24 (N) the first locale in the configured list is used. Before that, the single
        // configuration locale is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            return context.getResources().getConfiguration().locale.getLanguage();
        }
    }

    public static void startServiceCompat(Context context, Intent intent){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // On Android O and later, the started service must call startForeground within the
            // system's time limit.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static String stripSizeSuffix(String thumbSrc) {
        if (thumbSrc == null) {
            return null;
        }
        // Thumbnail URLs lose the "320" after "DD.". Otherwise every "/320" is removed, so
        // "a/320/b.jpg" becomes "a/b.jpg". A null input returns null.
        if (thumbSrc.contains("DD.320")) {
            return thumbSrc.replace("DD.320", "DD.");
        }
        return thumbSrc.replace("/320", "");
    }
}
