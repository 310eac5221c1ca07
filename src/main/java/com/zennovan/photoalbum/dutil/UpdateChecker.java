/*
 * Builds a version request from the installed version code and a timestamp, signs it with a token
 * made from both, and posts it through HttpClient2. A reply counts only when it parses as JSON
 * with a positive code and a result object. When the result's VersionCode is higher than the
 * installed one, showUpdateDialog runs. The manual flag decides whether the up-to-date and failure
 * cases show a toast or stay silent.
 */
package com.zennovan.photoalbum.dutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.hjq.toast.ToastUtils;
import com.zennovan.photoalbum.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server (XMGetVersion.ashx) for the latest version. A newer one is offered in a dialog
 * whose button opens its download page; a manual check also says when the app is up to date or
 * the server cannot be reached.
 */
public class UpdateChecker {
    /**
     * When false the check is silent except when a newer version exists.
     */
    private final boolean manual;
    private final Context context;

    public UpdateChecker(boolean manual, Context context) {
        this.manual = manual;
        this.context = context;
    }

    public void checkUpdate() {
        // Kept final so the callback compares the server's VersionCode with the same value that
        // was sent.
        final int versionCode = AppUtils.getVersionCode(context);
        String timestamp = "" + System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp);
        params.put("versionid", "" + versionCode);
        // The token is derived from the same timestamp and version strings sent as parameters, so
        // all three must stay in step.
        params.put("token", TokenUtils.generateToken(timestamp, "" + versionCode));
        HttpClient2.post(context, "XMGetVersion.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                JSONObject result = null;
                try {
                    JSONObject obj = new JSONObject(response);
                    // A missing code defaults to 1, so a reply without one still reads its result;
                    // a code of zero or below leaves result null and is treated like a network
                    // failure.
                    if (obj.optInt("code", 1) > 0) {
                        result = obj.optJSONObject("result");
                    }
                } catch (Exception e) {
                    // Not JSON: the server could not be reached.
                }
                if (result == null) {
                    if (manual) {
                        ToastUtils.show(R.string.network_error);
                    }
                } else if (result.optInt("VersionCode") > versionCode) {
                    showUpdateDialog(result.optString("VersionName"), result.optString("Des"), result.optString("Url"));
                } else if (manual) {
                    ToastUtils.show(R.string.update_checker_latest);
                }
            }
        });
    }

    private void showUpdateDialog(String versionName, String des, final String url) {
        // The response may arrive after the screen has closed, and showing a dialog on a finishing
        // activity would fail.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        builder.setTitle(context.getString(R.string.update_checker_title, versionName))
                .setMessage(des)
                .setNegativeButton(R.string.update_checker_later, null)
                .setPositiveButton(R.string.update_checker_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // An empty Url still closes the dialog but opens nothing.
                        if (TextUtils.isEmpty(url)) {
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK lets the view intent start even when the context is not an
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // If no app can handle the link, the failure is only logged, so the click
                        // does not crash.
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        builder.show();
    }
}
