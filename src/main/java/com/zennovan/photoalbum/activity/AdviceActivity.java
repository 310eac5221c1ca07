/*
 * Lets a user either send a feedback message with an optional phone number or, when started with
 * intent_type 1, confirm an account-removal request sent to the same endpoint. onCreate reads the
 * mode, sets up the views for that mode and then wires the listeners. The send button copies both
 * inputs into the content and phone fields, and submitAdvice posts them. In removal mode a
 * confirmation dialog comes first. A successful removal clears stored login data and relaunches
 * the app, while successful feedback finishes with RESULT_OK.
 */
package com.zennovan.photoalbum.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.dapplication.MyApplication;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.zennovan.photoalbum.dutil.UnicodeEscaper;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdviceActivity extends BaseActivityForPrivacy {

    private LinearLayout phoneLayout;
    private TextView noticeText;
    private EditText contentInput, phoneInput;

    /**
     * Read from the intent_type extra in onCreate: 1 selects account removal, and any other value
     * (default 0) selects feedback.
     */
    private int intentType;
    /**
     * Set from the inputs only when the send button is pressed. In removal mode the post happens
     * later, from the confirmation dialog, and still sends these values.
     */
    private String content = "";
    private String phone = "";

    /**
     * Builds the form from the user id and a millisecond timestamp as strings, content and phone
     * passed through UnicodeEscaper, and a token TokenUtils derives from that same timestamp and
     * the user id. The timestamp is computed once so both fields use the same value.
     */
    private void submitAdvice() {
        long timestamp = new Date().getTime();
        Map<String, String> values = new HashMap<>();
        values.put("userid", "" + userId);
        values.put("timestamp", "" + timestamp);
        values.put("content", UnicodeEscaper.escapeUnicode(content));
        values.put("phone", UnicodeEscaper.escapeUnicode(phone));
        values.put("token", TokenUtils.generateToken("" + timestamp, userId));
        HttpClient2.post(activityContext, "XMAddUserAdvice.ashx", values, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                String msg="";
                // -999 stands for no usable response. It remains only if parsing throws before
                // optInt runs, and is then reported below as a network error.
                int code=-999;
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing code defaults to 1, which counts as success. Positive codes lead
                    // to a dialog, negative codes to a toast, and 0 to nothing.
                    code = json.optInt("code", 1);
                    msg = json.optString("des");
                    try {
                        if (code > 0) {
                            // In removal mode success shows a fixed string and ignores des. In
                            // feedback mode a success with an empty des shows nothing, and the
                            // screen stays open.
                            if (intentType == 1) {
                                showResultDialog(getResources().getString(R.string.delete_successfully));
                            }else if (!TextUtils.isEmpty(msg)) {
                                showResultDialog(msg);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sits outside the try so that a parse failure still reaches the user: a non-JSON
                // body leaves code at -999 and shows the retry toast. Any other negative code
                // shows des when it is present.
                if (code<0){
                    if (code==-999){
                        ToastUtils.show(R.string.network_error_retry);
                    }else {
                        if (!TextUtils.isEmpty(msg)) {
                            ToastUtils.show(msg);
                        }
                    }
                }

            }
        });
    }

    /**
     * Must follow setContentView in onCreate, since it looks up views of that layout.
     */
    private void initAdviceViews() {
        backIcon.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.send);
        actionButton.setVisibility(View.VISIBLE);
        phoneLayout = findViewById(R.id.linear_phone);
        contentInput = findViewById(R.id.input_content);
        phoneInput = findViewById(R.id.input_phone);
        noticeText = findViewById(R.id.text_notice);

        // Removal mode fills the content with fixed text and makes it uneditable (no focus, no key
        // listener), so the send button is enabled from the start. Feedback mode starts with the
        // button disabled until the watcher sees text.
        if (intentType == 1) {
            phoneLayout.setVisibility(View.GONE);
            noticeText.setVisibility(View.VISIBLE);
            actionButton.setEnabled(true);
            titleText.setText(R.string.account_destroy);
            contentInput.setText(R.string.account_destroy_empty);
            contentInput.setFocusable(false);
            contentInput.setFocusableInTouchMode(false);
            contentInput.setKeyListener(null);
        } else {
            phoneLayout.setVisibility(View.VISIBLE);
            noticeText.setVisibility(View.GONE);
            actionButton.setEnabled(false);
            titleText.setText(R.string.advice);
            contentInput.setHint(R.string.advice_please);
        }

    }

    /**
     * Must run after initAdviceViews, since it attaches to the views that method looks up.
     */
    private void bindListeners() {

        contentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    actionButton.setEnabled(true);
                } else {
                    actionButton.setEnabled(false);
                }
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies both inputs. The phone input is read even in removal mode, where its row
                // is hidden.
                content = contentInput.getText().toString();
                phone = phoneInput.getText().toString();
                if (intentType == 1) {
                    showConfirmDialog();
                }else {
                    submitAdvice();
                }
            }
        });
        backIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a back key press so that the back icon goes through the same onKeyDown
                // handling as the hardware key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

    }

    /**
     * Reached only in removal mode. OK posts the request and Cancel just closes; the dialog cannot
     * be dismissed any other way.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = AppUtils.createAlertDialogBuilder(activityContext);
        alertDialogBuilder.setMessage(R.string.toast_account_destroy)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitAdvice();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        alertDialogBuilder.create().show();
    }

    /**
     * Shown only for a positive response code. It hides the keyboard first and offers a single
     * non-cancelable OK, so the follow-up below runs only when the user taps it.
     */
    private void showResultDialog(String msg) {
        AppUtils.hideKeyboard(this);
        AlertDialog.Builder alertDialogBuilder = AppUtils.createAlertDialogBuilder(activityContext);
        alertDialogBuilder.setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (intentType == 1) {
                            //清除登录信息
                            SharedPreferences.Editor editor = prefs.edit();
                            // Blanks the stored user id and both local password entries rather
                            // than removing the keys. commit writes synchronously before the app
                            // is torn down.
                            editor.putString(AppConstants.keyUserId, "");
                            editor.putString(AppConstants.keyLocalPwd, "");
                            editor.putString(AppConstants.keyLocalFakePwd, "");
                            editor.commit();
                            // Ends the application object's session and finishes the main tab
                            // screen if one exists, then relaunches the package's launch activity.
                            MyApplication.getInstance().onTerminate();
                            if (MainTabActivity.getInstance() != null) MainTabActivity.getInstance().finish();
                            // 重新启动
                            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            // Feedback mode reports RESULT_OK to the caller and closes.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                })
                .setCancelable(false);
        alertDialogBuilder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        // The mode must be read before initAdviceViews and bindListeners, because both branch on
        // it.
        intentType=getIntent().getIntExtra("intent_type", 0);
        initAdviceViews();
        bindListeners();
    }
}
