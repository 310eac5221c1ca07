/*
 * Shows a four-digit PIN pad that either unlocks the vault or sets a real or disguise password,
 * depending on intent_type. Each key goes through onKey. A full entry moves onPasswordEntered
 * through the unlock, new and confirm stages. A confirmed password is either written to
 * preferences in encrypted form, or it creates an account through register, then callPhone, then
 * onRegistered. unlock, saveUserInfo and openVault are static and shared with CalcActivity: a
 * match selects the real or disguise account in preferences, rewrites the single UserInfo row, and
 * closes onto or restarts MainTabActivity. A wrong unlock records an intruder when the
 * "intent_is_capture" preference is on.
 */
package com.zennovan.photoalbum.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.CaptureInfoDB;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.PermissionHelper;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.StringUtils;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.zennovan.photoalbum.openudid.DeviceIdUtils;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 密码盘：解锁，以及设置/修改真实密码和伪装密码。
 * intent_type: 0 首次设置密码并注册账号（已有密码时为解锁），1 手机验证后设置新密码，
 * 2 设置伪装密码（成功时 RESULT_OK），3 修改解锁密码，4 重设伪装密码。
 * Extends BaseActivity, not BaseActivityForPrivacy, so it never relocks itself.
 */
public class CipherDiskActivity extends BaseActivity {

    /**
     * onKey acts as soon as input reaches this length; no confirm key is needed.
     */
    private static final int PWD_LENGTH = 4;
    /**
     * STAGE_UNLOCK checks a password; STAGE_NEW takes a new one; STAGE_CONFIRM asks for it again
     * and must match firstPwd.
     */
    private static final int STAGE_UNLOCK = 0, STAGE_NEW = 1, STAGE_CONFIRM = 2;

    /**
     * Static so it spans screen instances; it is true while a picture is pending, so repeated
     * wrong entries do not open the camera a second time.
     */
    private static boolean capturing;

    private int intentType;
    private int stage;
    private String input = "";
    /**
     * The password from STAGE_NEW, compared in plain form with the confirmation entry.
     */
    private String firstPwd;

    private TextView hintText, inputText, errorText;

    // Registration waiting for the phone permission answer (see callPhone).
    private String pendingRealId;
    /**
     * Null means no registration is waiting. The response handler clears it, so a repeated
     * permission answer cannot register twice.
     */
    private String pendingPwd;
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cipher_disk);
        // A missing extra means mode 0.
        intentType = getIntent().getIntExtra("intent_type", 0);
        boolean hasPwd = !TextUtils.isEmpty(prefs.getString(AppConstants.keyLocalPwd, ""));
        // Only mode 0 with a stored password unlocks. Every other mode, and mode 0 before any
        // password exists, starts by choosing a new password.
        stage = (intentType == 0 && hasPwd) ? STAGE_UNLOCK : STAGE_NEW;

        hintText = findViewById(R.id.cipher_hint);
        inputText = findViewById(R.id.cipher_input);
        errorText = findViewById(R.id.cipher_error);
        int[] titles = {R.string.cipher_title_create, R.string.cipher_title_reset, R.string.cipher_title_fake,
                R.string.cipher_title_change, R.string.cipher_title_fake_reset};
        // intentType is clamped to 0..4 so the lookup stays in the array; for example, an extra of
        // 7 uses the mode-4 title.
        titleText.setText(stage == STAGE_UNLOCK ? R.string.cipher_title_unlock : titles[Math.min(Math.max(intentType, 0), 4)]);
        if (stage != STAGE_UNLOCK) {
            // The back arrow appears only when setting a password, so the lock screen cannot be
            // left this way.
            backIcon.setVisibility(View.VISIBLE);
            backIcon.setOnClickListener(v -> finish());
        }
        addKeys(findViewById(R.id.cipher_keys),
                new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫"}, v -> onKey(((Button) v).getText().toString()));
        updateViews();
    }

    /**
     * Fills a key pad with one button per label (an empty label is a blank cell); shared with
     * CalcActivity.
     */
    static void addKeys(GridLayout grid, String[] keys, View.OnClickListener listener) {
        for (String key : keys) {
            Button button = new Button(grid.getContext());
            button.setText(key);
            button.setTextSize(24);
            // A blank cell is disabled, so its empty label never reaches the click listener.
            button.setEnabled(!key.isEmpty());
            button.setOnClickListener(listener);
            // Width 0 with column weight 1 splits each row evenly across the grid's columns;
            // undefined rows let the buttons flow in order.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            lp.width = 0;
            lp.height = AppUtils.dpToPx(grid.getContext(), 64);
            grid.addView(button, lp);
        }
    }

    private void onKey(String key) {
        if ("⌫".equals(key)) {
            if (input.length() > 0) {
                input = input.substring(0, input.length() - 1);
            }
        } else if (input.length() < PWD_LENGTH) {
            input += key;
            errorText.setText("");
        }
        updateViews();
        // input is emptied before onPasswordEntered so the pad is ready for the next try; the
        // second updateViews shows any stage change.
        if (input.length() == PWD_LENGTH) {
            String pwd = input;
            input = "";
            onPasswordEntered(pwd);
            updateViews();
        }
    }

    private void updateViews() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < PWD_LENGTH; i++) {
            // With two digits typed and a length of 4, the row reads "● ● ○ ○".
            dots.append(i < input.length() ? "● " : "○ ");
        }
        inputText.setText(dots.toString().trim());
        hintText.setText(stage == STAGE_UNLOCK ? R.string.cipher_hint_unlock
                : stage == STAGE_NEW ? R.string.cipher_hint_new : R.string.cipher_hint_confirm);
    }

    private void onPasswordEntered(String pwd) {
        if (stage == STAGE_UNLOCK) {
            if (!unlock(this, prefs, pwd)) {
                errorText.setText(R.string.cipher_error_wrong);
                // The intruder record is opt-in through this preference.
                if (prefs.getBoolean("intent_is_capture", false)) {
                    captureIntruder(this);
                }
            }
        } else if (stage == STAGE_NEW) {
            // The real and the disguise password must differ, or unlocking could not tell them apart.
            String otherKey = (intentType == 2 || intentType == 4) ? AppConstants.keyLocalPwd : AppConstants.keyLocalFakePwd;
            // Preferences hold the encrypt output, so the new password is encrypted before
            // comparing. Modes 2 and 4 check against the real password; other modes check against
            // the disguise one.
            if (StringUtils.encrypt(pwd).equals(prefs.getString(otherKey, ""))) {
                errorText.setText(R.string.cipher_error_same);
            } else {
                firstPwd = pwd;
                stage = STAGE_CONFIRM;
            }
        } else if (!pwd.equals(firstPwd)) {
            // On a mismatch the user enters both the new password and its confirmation again.
            errorText.setText(R.string.cipher_error_mismatch);
            stage = STAGE_NEW;
        } else {
            savePassword(pwd);
        }
    }

    private void savePassword(String pwd) {
        // Falls back to the current userId when no real account id has been stored.
        String realId = prefs.getString(AppConstants.keyUserIdTrue, "");
        if (TextUtils.isEmpty(realId)) {
            realId = userId;
        }
        // Mode 3 only replaces the stored real password; no server call is made.
        if (intentType == 3) {
            prefs.edit().putString(AppConstants.keyLocalPwd, StringUtils.encrypt(pwd)).commit();
        } else if (intentType == 4 && !TextUtils.isEmpty(prefs.getString(AppConstants.keyUserIdFake, ""))) {
            prefs.edit().putString(AppConstants.keyLocalFakePwd, StringUtils.encrypt(pwd)).commit();
        } else {
            // Modes 0 and 1 get the real account, 2 (and 4 without a known disguise id) the disguise
            // account linked to the real one.
            register(intentType == 2 || intentType == 4 ? realId : "", pwd);
            // Saving, the toast and finishing happen in onRegistered once the server answers.
            return;
        }
        ToastUtils.show(R.string.cipher_saved);
        finish();
    }

    private void register(String realId, String pwd) {
        pendingRealId = realId;
        pendingPwd = pwd;
        // The device id may come from the phone state; from Android 10 apps cannot read it, so the
        // permission is not asked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Skips the permission prompt; an empty granted list and true are passed as if it had
            // been granted.
            callPhone(Collections.<String>emptyList(), true);
            return;
        }
        // Granting and denying both continue to callPhone, so registration goes ahead either way.
        PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                new PermissionHelper.PermissionListener() {
                    @Override
                    public void onGranted(List<String> granted, boolean all) {
                        callPhone(granted, all);
                    }

                    @Override
                    public void onDenied(List<String> denied, boolean never) {
                        callPhone(denied, false);
                    }
                });
    }

    /**
     * Runs once the phone permission is answered: registers the pending account through
     * XMAddUser.ashx.
     */
    void callPhone(List<String> perms, boolean all) {
        // Returns when nothing is pending, such as after a response has already been handled.
        if (pendingPwd == null) {
            return;
        }
        DeviceIdUtils.initDeviceId(activityContext);
        // The millisecond timestamp and device id sign the request through generateToken.
        String timestamp = System.currentTimeMillis() + "";
        String imei = StringUtils.cleanUrl(DeviceIdUtils.getDeviceId());
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp);
        params.put("imei", imei);
        params.put("userid", pendingRealId);
        params.put("token", TokenUtils.generateToken(timestamp, imei));
        params.put("clientbrand", Build.BRAND);
        params.put("clientmodel", Build.MODEL);
        loadingDialog = AppUtils.createLoadingDialog(activityContext);
        HttpClient2.post(activityContext, "XMAddUser.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String responseBody) {
                AppUtils.dismissDialog(loadingDialog, CipherDiskActivity.this);
                String pwd = pendingPwd;
                pendingPwd = null;
                // -999 marks a body that could not be parsed; a parsed body without "code" counts
                // as 1.
                int code = -999;
                String des = "";
                JSONObject result = null;
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    code = jo.optInt("code", 1);
                    des = jo.optString("des");
                    result = jo.optJSONObject("result");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String newId = result == null ? "" : result.optString("UserID");
                // Success needs a positive code and a UserID that is non-empty and not "0".
                if (code > 0 && !TextUtils.isEmpty(newId) && !"0".equals(newId)) {
                    onRegistered(pwd, newId, result);
                } else {
                    // On failure the user starts over from a new password, since pendingPwd is
                    // already cleared.
                    stage = STAGE_NEW;
                    updateViews();
                    // A generic network error is shown when parsing failed or the server gave no
                    // description.
                    if (code == -999 || TextUtils.isEmpty(des)) {
                        errorText.setText(R.string.cipher_error_net);
                    } else {
                        errorText.setText(des);
                    }
                }
            }
        });
    }

    private void onRegistered(String pwd, String newId, JSONObject result) {
        SharedPreferences.Editor editor = prefs.edit();
        // Disguise modes store only the disguise id and password; the commit chained on the second
        // put writes both.
        if (intentType == 2 || intentType == 4) {
            editor.putString(AppConstants.keyUserIdFake, newId);
            editor.putString(AppConstants.keyLocalFakePwd, StringUtils.encrypt(pwd)).commit();
            ToastUtils.show(R.string.cipher_saved);
            setResult(RESULT_OK);
            finish();
            return;
        }
        // A different real account makes the old disguise account meaningless.
        if (!newId.equals(prefs.getString(AppConstants.keyUserIdTrue, ""))) {
            editor.putString(AppConstants.keyUserIdFake, "");
            editor.putString(AppConstants.keyLocalFakePwd, "");
        }
        editor.putString(AppConstants.keyUserIdTrue, newId);
        // The new real account also becomes the active account.
        editor.putString(AppConstants.keyUserId, newId);
        editor.putString(AppConstants.keyLocalPwd, StringUtils.encrypt(pwd));
        editor.commit();
        // The quota is stored only when its token checks out, as AccountActivity does.
        long available = result.optLong("Available");
        // The token is rebuilt from the new id and the quota; a mismatch stores 0 instead of the
        // quota.
        boolean valid = TokenUtils.generateToken(newId, available + "").equals(result.optString("AvailableToken"));
        saveUserInfo(result.optInt("IsReal", 1), valid ? available : 0);
        // Always passes true, so the main screen is started fresh for the new account.
        openVault(this, true);
    }

    /**
     * Checks pwd against the real and the disguise password. On a match it selects that account
     * (keyUserId, UserInfo.isReal) and opens the vault; shared by CipherDiskActivity and
     * CalcActivity.
     */
    static boolean unlock(Activity activity, SharedPreferences prefs, String pwd) {
        // An empty entry never matches, not even an unset password stored as "".
        if (TextUtils.isEmpty(pwd)) {
            return false;
        }
        String encrypted = StringUtils.encrypt(pwd);
        String accountId;
        int isReal;
        // The real password is tried first, and then the disguise one.
        if (encrypted.equals(prefs.getString(AppConstants.keyLocalPwd, ""))) {
            accountId = prefs.getString(AppConstants.keyUserIdTrue, "");
            isReal = 1;
        } else if (encrypted.equals(prefs.getString(AppConstants.keyLocalFakePwd, ""))) {
            accountId = prefs.getString(AppConstants.keyUserIdFake, "");
            isReal = 0;
        } else {
            return false;
        }
        String currentId = prefs.getString(AppConstants.keyUserId, "");
        // If no id is stored for the matched account, the current account stays selected.
        if (TextUtils.isEmpty(accountId)) {
            accountId = currentId;
        }
        prefs.edit().putString(AppConstants.keyUserId, accountId).commit();
        UserInfo old = LitePal.findFirst(UserInfo.class);
        // Keeps the quota from the existing row; only the real or disguise flag changes.
        saveUserInfo(isReal, old != null ? old.getAvailable() : 0);
        // The main screen restarts only when the selected account differs from the one already
        // active.
        openVault(activity, !accountId.equals(currentId));
        return true;
    }

    /** Keeps the single local UserInfo row that the other screens read with findFirst. */
    private static void saveUserInfo(int isReal, long available) {
        UserInfo info = new UserInfo();
        info.setIsReal(isReal);
        info.setAvailable(available);
        // Deleting all rows before saving leaves exactly one row.
        LitePal.deleteAll(UserInfo.class);
        info.save();
    }

    /**
     * A relock over a live main screen of the same account just closes; otherwise the main
     * screen is (re)started so every tab reads the selected account.
     */
    private static void openVault(Activity activity, boolean accountChanged) {
        MainTabActivity mainTab = MainTabActivity.getInstance();
        if (mainTab != null && !accountChanged) {
            activity.finish();
            return;
        }
        Intent intent = new Intent(activity, MainTabActivity.class);
        if (mainTab != null) {
            // Clearing the task removes every screen still showing the previous account.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainTab.finish();
        }
        activity.startActivity(intent);
        // Closes the start and phone-number screens if they are still alive, so back cannot return
        // to them.
        if (StartBaseActivity.getInstance() != null) {
            StartBaseActivity.getInstance().finish();
        }
        if (PhoneNumActivity.getInstance() != null) {
            PhoneNumActivity.getInstance().finish();
        }
        activity.finish();
    }

    /**
     * Records a wrong password: a front-camera photo into AppConstants.captureDir when the camera
     * can be had, else a record without a photo.
     */
    static void captureIntruder(Context context) {
        if (capturing) {
            return;
        }
        new File(AppConstants.captureDir).mkdirs();
        // The file name uses the current millisecond time.
        final String path = AppConstants.captureDir + "capture_" + System.currentTimeMillis() + ".jpg";
        Camera camera = null;
        try {
            int front = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop keeps the last front-facing camera it finds.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    front = i;
                }
            }
            // Without a front camera or the camera permission, control falls through to a record
            // with no photo.
            if (front >= 0 && context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                camera = Camera.open(front);
                // A texture that is never shown lets the preview run without a visible view.
                camera.setPreviewTexture(new SurfaceTexture(0));
                camera.startPreview();
                // Set only once the preview has started; the callback clears it and releases the
                // camera.
                capturing = true;
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera cam) {
                        capturing = false;
                        cam.release();
                        boolean saved = false;
                        try (FileOutputStream out = new FileOutputStream(path)) {
                            out.write(data);
                            saved = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // An empty path records the attempt even when writing the photo failed.
                        saveCapture(saved ? path : "");
                    }
                });
                return;
            }
        } catch (Exception e) {
            // Any camera failure clears the flag, frees the camera and falls through to a record
            // with no photo.
            e.printStackTrace();
            capturing = false;
            if (camera != null) {
                camera.release();
            }
        }
        saveCapture("");
    }

    private static void saveCapture(String path) {
        CaptureInfoDB record = new CaptureInfoDB();
        record.setPath(path);
        record.setCreateTime(System.currentTimeMillis());
        record.save();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the lock screen hides the app instead of revealing the screen below.
        if (keyCode == KeyEvent.KEYCODE_BACK && stage == STAGE_UNLOCK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
