/*
 * Shows the account-and-security screen with rows for the phone number, cipher setup, a capture
 * switch and a shake switch. The has-fake-account flag and phone number come from the launching
 * intent, and both switch states come from preferences. All four are kept in fields that the click
 * handlers and onActivityResult update. The phone and cipher rows open other screens, and results
 * for request codes 105 and 106 update the labels in place. Each switch commits its new state to
 * preferences at once and then redraws its icon.
 */
package com.zennovan.photoalbum.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.PermissionHelper;
import com.zennovan.photoalbum.dutil.Permissions;

import java.util.List;

public class AccountAndSafeActivity extends BaseActivityForPrivacy {
    private RelativeLayout phoneLayout;
    private RelativeLayout cipherDiskLayout;
    private RelativeLayout cipherSetupLayout;
    private RelativeLayout captureSwitchLayout;
    private RelativeLayout captureRecordLayout;
    private TextView phoneStatusText;
    private TextView maskedPhoneText;
    private TextView fakeAccountStatusText;
    private ImageView captureSwitchIcon;
    private ImageView phoneArrowIcon;
    /**
     * Set from the intent. It decides whether a tap on the cipher row opens reset (type 4) or
     * setup (type 2, awaiting result 105).
     */
    private boolean hasFakeAccount;
    /**
     * May be null. It is replaced only by a non-empty number returned under request 106.
     */
    private String phoneNumber;
    /**
     * Mirrors the intent_is_capture preference, and becomes true only once camera access is
     * confirmed.
     */
    private boolean captureEnabled;
    private RelativeLayout shakeSwitchLayout;
    private ImageView shakeSwitchIcon;
    private boolean shakeToCalc;

    /**
     * Needs hasFakeAccount and phoneNumber to be read first, because the labels are chosen from
     * them here.
     */
    private void initContentViews() {
        backIcon.setVisibility(View.VISIBLE);
        titleText.setText(R.string.account_and_security);

        phoneLayout = findViewById(R.id.phone_layout);
        cipherDiskLayout = findViewById(R.id.cipher_disk_layout);
        cipherSetupLayout = findViewById(R.id.cipher_setup_layout);
        captureSwitchLayout = findViewById(R.id.capture_switch_layout);
        captureRecordLayout = findViewById(R.id.capture_record_layout);
        shakeSwitchLayout = findViewById(R.id.shake_switch_layout);
        phoneStatusText = findViewById(R.id.phone_status_text);
        maskedPhoneText = findViewById(R.id.masked_phone_text);
        fakeAccountStatusText = findViewById(R.id.fake_account_status_text);
        captureSwitchIcon = findViewById(R.id.capture_switch_icon);
        phoneArrowIcon = findViewById(R.id.bind_phone_icon);
        shakeSwitchIcon = findViewById(R.id.shake_switch_icon);

        if (hasFakeAccount) {
            fakeAccountStatusText.setText(R.string.reset_cipher);
        } else {
            fakeAccountStatusText.setText(R.string.setup_cipher);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneStatusText.setText(R.string.modify_phone);
            // Keeps the first three and last four characters. For example, 12345678901 becomes
            // 123****8901, since substring(7) of an 11-character string is 8901.
            maskedPhoneText.setText(phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(phoneNumber.length() - 4));
            maskedPhoneText.setVisibility(View.VISIBLE);
            phoneArrowIcon.setVisibility(View.GONE);
        } else {
            phoneStatusText.setText(R.string.bind_phone);
            maskedPhoneText.setVisibility(View.GONE);
            phoneArrowIcon.setVisibility(View.VISIBLE);
        }
    }

    private void updateCaptureIcon() {
        if (captureEnabled) {
            captureSwitchIcon.setImageResource(R.drawable.switch_on);
        } else {
            captureSwitchIcon.setImageResource(R.drawable.switch_off);
        }
    }

    private void updateShakeIcon() {
        if (shakeToCalc) {
            shakeSwitchIcon.setImageResource(R.drawable.switch_on);
        } else {
            shakeSwitchIcon.setImageResource(R.drawable.switch_off);
        }
    }

    private void setClickListeners() {
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a synthetic back key through onKeyDown, so the back icon follows the same
                // path as the hardware back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkAvailable(activityContext)) {
                    AppUtils.showMessageDialog(activityContext);
                    return;
                }
                Intent intent = new Intent(activityContext, PhoneNumActivity.class);
                intent.putExtra("intent_phonenum", phoneNumber);
                // Passes the current number, which may be null, and expects the new one back under
                // request 106.
                startActivityForResult(intent, 106);
            }
        });

        cipherDiskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkAvailable(activityContext)) {
                    AppUtils.showMessageDialog(activityContext);
                    return;
                }

                Intent intent = new Intent(activityContext, CipherDiskActivity.class);
                intent.putExtra("intent_type", 3);
                startActivity(intent);
            }
        });

        cipherSetupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkAvailable(activityContext)) {
                    AppUtils.showMessageDialog(activityContext);
                    return;
                }

                Intent intent = new Intent(activityContext, CipherDiskActivity.class);
                // An existing setup opens reset without waiting for a result. Otherwise setup is
                // started for a result, so a 105 result can switch the label to reset.
                if (hasFakeAccount) {
                    intent.putExtra("intent_type", 4);
                    startActivity(intent);
                } else {
                    intent.putExtra("intent_type", 2);
                    startActivityForResult(intent, 105);
                }
            }
        });

        captureSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the switch off needs no permission and is saved at once. Turning it on
                // depends on camera access.
                if (captureEnabled) {
                    captureEnabled = false;
                    prefs.edit().putBoolean("intent_is_capture", captureEnabled).commit();
                    updateCaptureIcon();
                } else {
                    // From API 23 the runtime camera permission decides the state. Both outcomes
                    // are committed, so the preference always matches the icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PermissionHelper.requestPermissions(AccountAndSafeActivity.this, Permissions.CAMERA, new PermissionHelper.PermissionListener() {
                            @Override
                            public void onGranted(List<String> permissionsGranted, boolean isAll) {
                                captureEnabled = true;
                                prefs.edit().putBoolean("intent_is_capture", captureEnabled).commit();
                                updateCaptureIcon();
                            }

                            @Override
                            public void onDenied(List<String> permissionsDenied, boolean neverAsk) {
                                captureEnabled = false;
                                prefs.edit().putBoolean("intent_is_capture", captureEnabled).commit();
                                updateCaptureIcon();
                            }
                        });
                    } else {
                        // Before runtime permissions, probe camera access by opening it
                        try {
                            // Opening and releasing at once only tests access. Any
                            // RuntimeException from either call leaves capture off.
                            Camera camera = Camera.open();
                            camera.release();
                            captureEnabled = true;
                        } catch (RuntimeException e) {
                            captureEnabled = false;
                        }
                        prefs.edit().putBoolean("intent_is_capture", captureEnabled).commit();
                        updateCaptureIcon();
                    }
                }
            }
        });

        shakeSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the value and commits it before redrawing. It then calls onResume so the
                // activity reruns its resume handling with the new setting.
                shakeToCalc = !shakeToCalc;
                prefs.edit().putBoolean("shake_to_calc", shakeToCalc).commit();
                updateShakeIcon();

                onResume();
            }
        });

        captureRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, CaptureRecordActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 105:
                // Setup succeeded, so later taps on the cipher row open reset.
                hasFakeAccount = true;
                fakeAccountStatusText.setText(R.string.reset_cipher);
                break;
            case 106:
                if (data == null) {
                    return;
                }
                String returnedNumber = data.getStringExtra("intent_phonenum");
                // An empty or missing number keeps the current labels. The masking is the same as
                // in initContentViews.
                if (!TextUtils.isEmpty(returnedNumber)) {
                    phoneNumber = returnedNumber;
                    maskedPhoneText.setText(phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(phoneNumber.length() - 4));
                    phoneStatusText.setText(R.string.modify_phone);
                    maskedPhoneText.setVisibility(View.VISIBLE);
                    phoneArrowIcon.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_account_and_safe);

        // Defaults to false when the extra is absent. In that case phoneNumber is null and the
        // bind label is shown.
        hasFakeAccount = getIntent().getBooleanExtra("intent_has_fake_account", false);
        phoneNumber = getIntent().getStringExtra("intent_phonenum");
        captureEnabled = prefs.getBoolean("intent_is_capture", false);
        shakeToCalc = prefs.getBoolean("shake_to_calc", false);

        initContentViews();
        setClickListeners();

        // The icons are drawn from the preference values read above, once the views exist.
        updateCaptureIcon();
        updateShakeIcon();
    }

}
