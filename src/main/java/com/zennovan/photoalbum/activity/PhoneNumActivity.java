/*
 * Lets the user bind or change the account's mobile number, or, when started with intent_type 2,
 * verify a number for the forgot-password flow, using an SMS code. onCreate reads the intent
 * extras. initContentViews sets the titles and operationType from them, and bindListeners wires
 * the inputs, buttons and a countdown timer. Sending a code posts the phone number and starts the
 * resend countdown. Submitting posts phone and code either to bind the number, returning it to the
 * caller, or to verify it, which opens CipherDiskActivity. Each server reply is read the same way:
 * a positive code means success, an unparseable body shows a toast, and anything else shows the
 * server's des text.
 */
package com.zennovan.photoalbum.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.CountdownTimer;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.StringUtils;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.zennovan.photoalbum.openudid.DeviceIdUtils;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PhoneNumActivity extends BaseActivityForPrivacy {
    private EditText phoneInput;

    /**
     * Digits of the phone field with spaces removed. It is refreshed from the field on each send
     * or submit click and read by the request methods.
     */
    private String phoneNum = "";

    private EditText codeInput;

    private Button sendCodeButton;

    private Button submitButton;

    private String verifyCode = "";

    /**
     * Value of the intent_type extra, 0 when absent. The value 2 selects forgot-password mode;
     * every other value selects bind/modify mode.
     */
    private int intentType;

    private TextView forgotPasswordLink;

    /**
     * Passed to the countdown each time a code request succeeds.
     */
    private static long RESEND_INTERVAL = 30;

    private CountdownTimer countdownManager; // 计时管理

    /**
     * The intent_phonenum extra, which is null when absent; TextUtils.isEmpty treats null the same
     * as empty.
     */
    private String initialPhone = "";

    /**
     * Sent to the server as otype: 1 in forgot-password mode, 0 otherwise.
     */
    private int operationType;

    private ProgressDialog progressDialog = null;

    /**
     * 初始化视图
     */
    private void initContentViews() {
        // backIcon, actionButton and titleText are inherited views. The help action button is
        // shown only in forgot-password mode.
        this.backIcon.setVisibility(View.VISIBLE);
        this.actionButton.setText(R.string.help_string);

        this.countdownManager = CountdownTimer.getInstance();

        this.phoneInput = findViewById(R.id.phone_input);
        this.codeInput = findViewById(R.id.code_input);
        this.submitButton = findViewById(R.id.submit);
        this.sendCodeButton=findViewById(R.id.send_code);

        this.forgotPasswordLink=findViewById(R.id.forgotpwd);

        // Both buttons start disabled and are enabled only by the text watchers once the inputs
        // qualify.
        this.sendCodeButton.setEnabled(false);
        this.submitButton.setEnabled(false);

        if (this.intentType == 2) {
            this.titleText.setText(R.string.forgot_password);
            this.submitButton.setText(R.string.forgot_password);

            this.actionButton.setVisibility(View.VISIBLE);

            this.forgotPasswordLink.setVisibility(View.VISIBLE);

            this.operationType = 1;
        } else {
            AppUtils.showKeyboardDelayed(this.phoneInput);

            this.operationType = 0;

            if (!TextUtils.isEmpty(this.initialPhone)) {
                this.titleText.setText(R.string.modify_mobile_string);
            } else {
                this.titleText.setText(R.string.bind_mobile_string);
            }

            this.submitButton.setText(R.string.action_confirm);
            this.actionButton.setVisibility(View.GONE);
            this.forgotPasswordLink.setVisibility(View.GONE);
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the first
     * onCreate and after onDestroy.
     */
    private static PhoneNumActivity instance;

    public static PhoneNumActivity getInstance() {
        return instance;
    }

    /**
     * 从服务器获取短信验证码
     */
    private void requestSmsCode() {
        // One millisecond timestamp feeds both the timestamp field and the token, so the two
        // always match.
        long timeInMillis = new Date().getTime();
        Map<String,String> params =new HashMap<String, String>();
        params.put("imei", StringUtils.cleanUrl(DeviceIdUtils.getDeviceId()));
        params.put("userid",userId);
        params.put("timestamp", "" + timeInMillis);
        params.put("phone",this.phoneNum);
        params.put("otype",""+this.operationType);
        params.put("token", TokenUtils.generateToken("" + timeInMillis, this.phoneNum));

        HttpClient2.post(activityContext, "XMSetMobileCode.ashx", params,
                new ResponseCallback() {
                    @Override
                    public void onResponse(String responseBody) {
                        try {
                            String desString = "";

                            int result = -999;

                            try {
                                JSONObject jo = new JSONObject(responseBody);

                                // code defaults to 1 when absent, which counts as success. result
                                // stays -999 only when the body fails to parse as JSON.
                                result = jo.optInt("code", 1);
                                desString = jo.optString("des");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // On success the send button is locked and the countdown started. The
                            // countdown listener then relabels the button on each tick and
                            // re-enables it on finish.
                            if (result > 0) {
                                sendCodeButton.setEnabled(false);

                                countdownManager.start(RESEND_INTERVAL);
                            } else if (result == -999) {
                                ToastUtils.show(R.string.e_sms_send_error);
                            } else if (!TextUtils.isEmpty(desString)) {
                                showMessage(desString);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 绑定事件监听
     */
    private void bindListeners() {
        this.codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                String code = text.toString();
                // Submit needs a non-empty code and non-empty phone text. The phone watcher
                // applies the 11-digit rule when the phone text changes.
                if (TextUtils.isEmpty(code) || TextUtils.isEmpty(phoneInput.getText().toString())) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
            }
        });

        this.phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // count is the number of characters just inserted: 1 for a typed digit, 0 for a
                // single deletion. Typing the fourth character, as in 1381, rewrites the field as
                // 138 1 with the cursor at 5. Typing the ninth, as in 138 12345, gives 138 1234 5
                // with the cursor at 10, so an 11-digit number reads in groups of 3-4-4.
                if (count == 1) {
                    if (text.length() == 4) {
                        // setText replaces the whole text, so the watcher re-enters with count
                        // equal to the new length. That is neither 0 nor 1, so the recursion stops
                        // there.
                        phoneInput.setText(text.subSequence(0, 3) + " " + text.charAt(3));

                        phoneInput.setSelection(5);
                    }

                    if (text.length() == 9) {
                        phoneInput.setText(text.subSequence(0, 8) + " " + text.charAt(8));
                        phoneInput.setSelection(10);
                    }

                } else if (count == 0) {
                    // Deleting the first digit of a group leaves a trailing space; for example,
                    // 138 1 becomes 138 followed by a space, length 4. The space is then dropped
                    // too, leaving 138 with the cursor at 3; at length 9 the result is 138 1234
                    // with the cursor at 8.
                    if (text.length() == 4) {
                        phoneInput.setText(text.subSequence(0, text.length()-1));

                        phoneInput.setSelection(3);
                    }
                    if (text.length() == 9) {
                        phoneInput.setText(text.subSequence(0, text.length()-1));

                        phoneInput.setSelection(8);
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // Spaces inserted by the formatter are stripped before counting. Sending needs
                // exactly 11 digits and a stopped countdown, so editing the number mid-countdown
                // cannot re-enable the send button.
                String phoneDigits = text.toString().replace(" ", "").trim();
                if (TextUtils.isEmpty(phoneDigits) || phoneDigits.length() != 11) {
                    sendCodeButton.setEnabled(false);
                } else {
                    if (countdownManager.isStopped()) {
                        sendCodeButton.setEnabled(true);
                    } else {
                        sendCodeButton.setEnabled(false);
                    }
                }

                if (TextUtils.isEmpty(phoneDigits) || phoneDigits.length() != 11 || TextUtils.isEmpty(codeInput.getText().toString())) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }

            }
        });

        this.backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the on-screen back icon through onKeyDown with a synthetic ACTION_DOWN
                // event, whose repeat count is 0. The icon therefore gets the same empty-field
                // check and exit confirmation as the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        this.sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in phoneNum before requestSmsCode reads it. Only emptiness is rechecked
                // here, since the phone watcher already gates this button on 11 digits.
                phoneNum = phoneInput.getText().toString().replace(" ", "");

                if (TextUtils.isEmpty(phoneNum.trim())) {
                    ToastUtils.show(R.string.e_mobile_number_invalid);

                    return;
                }

                requestSmsCode();
            }
        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                phoneNum = phoneInput.getText().toString().replace(" ", "");

                if (TextUtils.isEmpty(phoneNum.trim())) {
                    ToastUtils.show(R.string.e_mobile_number_invalid);

                    return;
                }

                // The code is sent exactly as typed; only its trimmed form is checked for
                // emptiness.
                verifyCode = codeInput.getText().toString();

                if (TextUtils.isEmpty(verifyCode.trim())) {
                    ToastUtils.show(R.string.e_sms_code_empty);
                    return;
                }

                // Forgot-password mode verifies the number with the server; any other mode binds
                // it to the user.
                if (intentType == 2) {
                    submitVerification();
                } else {
                    bindPhone();
                }
            }
        });

        this.forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens CipherDiskActivity with intent_type 1 directly, the same screen a
                // successful verification leads to.
                Intent intent = new Intent(activityContext, CipherDiskActivity.class);
                intent.putExtra("intent_type", 1);
                startActivity(intent);
            }
        });

        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the help page address from the cleaned device id, a timestamp and a token
                // over both, then opens it in WebViewActivity.
                long timeInMillis = new Date().getTime();

                String deviceId = StringUtils.cleanUrl(DeviceIdUtils.getDeviceId());

                String helpUrl="http://help.example/safe.html?IMEI="+deviceId+"&timestamp="+timeInMillis+"&token="
                        + TokenUtils.generateToken(timeInMillis+"", deviceId);

                Intent intent = new Intent(activityContext, WebViewActivity.class);
                intent.putExtra("intent_url", helpUrl);

                startActivity(intent);
            }
        });

        // Both callbacks post their button changes through runOnUiThread, so the views are updated
        // on the UI thread whichever thread the timer calls from.
        this.countdownManager.setListener(new CountdownTimer.CountdownListener() {
            @Override
            public void onTick(final long timeLeft) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Label is the resend text followed by the remaining count and a double
                        // quote.
                        sendCodeButton.setText(getResources().getString(R.string.action_re_send) + timeLeft + "\"");
                        sendCodeButton.setEnabled(false);
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restores the plain send label.
                        sendCodeButton.setText(getResources().getString(R.string.action_send));
                        // Sending is possible again only for a valid 11-digit number.
                        sendCodeButton.setEnabled(phoneInput.getText().toString().replace(" ", "").trim().length() == 11);
                    }
                });
            }
        });
    }

    /**
     * Confirm closes the dialog and finishes the activity; cancel only closes the dialog and keeps
     * what was typed.
     */
    private void showExitConfirm() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
        builder.setMessage(R.string.prompt_exit_bind_mobile)
                .setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        finish();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Shows a server-supplied message in a dialog with a single confirm button.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
        builder.setMessage(message)
                .setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 绑定手机号
     */
    private void bindPhone() {
        long timeInMillis=new Date().getTime();
        Map<String,String> params = new HashMap<String, String>();
        params.put("timestamp", "" + timeInMillis);
        params.put("userid", this.userId);
        params.put("phone",this.phoneNum);
        params.put("code", this.verifyCode);
        // Here the token is built over the timestamp and userId, whereas the code request signs
        // over the phone number.
        params.put("token", TokenUtils.generateToken("" + timeInMillis, userId));

        HttpClient2.post(activityContext, "XMBindMobile.ashx", params,
                new ResponseCallback() {
                    @Override
                    public void onResponse(String responseBody) {
                        try {
                            String desString="";

                            int result = -999;

                            try {
                                JSONObject jo = new JSONObject(responseBody);

                                result=jo.optInt("code",1);
                                desString=jo.optString("des");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // On success the bound number goes back to the caller under
                            // intent_phonenum with RESULT_OK, and the activity closes.
                            if(result>0) {
                                Intent intent = new Intent();
                                intent.putExtra("intent_phonenum", phoneNum);
                                setResult(RESULT_OK, intent);

                                finish();
                            } else if(result == -999) {
                                ToastUtils.show(R.string.e_sms_send_error);
                            } else if (!TextUtils.isEmpty(desString)) {
                                showMessage(desString);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 提交手机验证信息
     */
    private void submitVerification() {
        long timeInMillis=new Date().getTime();
        Map<String,String> params = new HashMap<String, String>();
        params.put("timestamp", ""+timeInMillis);
        params.put("phone",this.phoneNum);
        params.put("code",this.verifyCode);

        String deviceId = StringUtils.cleanUrl(DeviceIdUtils.getDeviceId());

        params.put("imei", deviceId);
        params.put("userid", this.userId);
        // The token covers timestamp, phone and device id; the same cleaned device id is sent as
        // imei.
        params.put("token", TokenUtils.generateToken("" + timeInMillis, this.phoneNum, deviceId));

        // Describes the client: a fixed clientid of 2, device brand and model, SDK level and app
        // version name.
        params.put("clientid","2");
        params.put("clientbrand",android.os.Build.BRAND);
        params.put("clientmodel",android.os.Build.MODEL);
        params.put("os","" + Build.VERSION.SDK_INT);
        params.put("versionid",AppUtils.getVersionName(activityContext));

        HttpClient2.post(activityContext, "XMVailCode.ashx", params,
                new ResponseCallback() {
                    @Override
                    public void onResponse(String responseBody) {
                        try {
                            int result = -999;

                            String desString = "";

                            try {
                                JSONObject jo = new JSONObject(responseBody);

                                result = jo.optInt("code", 1);
                                desString = jo.optString("des");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // On success CipherDiskActivity opens in intent_type 1, and finishing
                            // this activity keeps back navigation from returning here.
                            if (result > 0) {
                                Intent intent = new Intent(activityContext, CipherDiskActivity.class);
                                intent.putExtra("intent_type", 1);

                                startActivity(intent);

                                finish();
                            } else if (result == -999) {
                                ToastUtils.show(R.string.e_sms_send_error);
                            } else if (!TextUtils.isEmpty(desString)) {
                                showMessage(desString);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * In forgot-password mode the superclass first-start handling is skipped; every other mode
     * defers to it.
     */
    @Override
    public void onAppFirstStart() {
        if(this.intentType == 2) {

        } else {
            super.onAppFirstStart();
        }
    }

    /**
     * 初始化Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phonenum);

        instance=this;

        // intent_type must be read before initContentViews, which chooses the mode's titles and
        // operationType from it.
        this.intentType = getIntent().getIntExtra("intent_type", 0);
        this.initialPhone=getIntent().getStringExtra("intent_phonenum");

        this.initContentViews();
        this.bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        instance=null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press is handled; held-key repeats fall through to the
        // superclass. With both fields blank the activity closes at once, otherwise the user is
        // asked to confirm. In both cases the keyboard is hidden and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (this.phoneInput.getText().toString().trim().equals("") && this.codeInput.getText().toString().trim().equals("")) {
                finish();
            } else {
                showExitConfirm();
            }

            AppUtils.hideKeyboard(PhoneNumActivity.this);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
