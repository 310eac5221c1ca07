/*
 * Builds the account screen. On creation it binds the views and click handlers, and shows the
 * real-name and notepad rows from the locally stored user record. On every resume it posts a
 * signed request for the account summary. The response replaces the shared MyInfo in userInfo,
 * which each click handler reads when tapped, so taps before any response see an empty default
 * object. For a real-name user who has not yet seen it, a non-cancelable dialog offers to change
 * the app name or bind a phone, and onActivityResult reopens it after each launched screen
 * returns. Preferences keep the dialog-shown flag, the expiry flag and the VIP level.
 */
package com.zennovan.photoalbum.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.data.MyInfo;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.TokenUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class AccountActivity extends BaseActivityForPrivacy {
    private RelativeLayout realNameLayout;
    private RelativeLayout helpLayout;
    private RelativeLayout settingLayout;
    private RelativeLayout renewLayout;
    private RelativeLayout notepadLayout;
    private ImageView changeAppIcon;
    private ImageView bindPhoneIcon;
    private LinearLayout accountHeader;
    private LinearLayout des1Container;
    private LinearLayout vipCenterLayout;
    private TextView des1Text;
    private TextView des2Text;
    private TextView vipDesText;
    private TextView vipEndText;
    private TextView expiredText;
    private TextView buyDesText;
    private ProgressBar vipProgressBar;
    private ImageView adImage;
    /**
     * Holds the latest server summary. It starts as an empty object so click handlers can call its
     * getters before any response, and loadAccountInfo replaces it as a whole.
     */
    private MyInfo userInfo = new MyInfo();
    /**
     * Loaded from preferences in onCreate with a default of true. It is cleared and committed the
     * first time the dialog opens, so the dialog is offered once across launches.
     */
    private boolean showBindPhoneDialog;
    /**
     * Set when a bound phone is reported or the bind screen is launched. It hides the bind button
     * in the dialog and, together with appNameChanged, stops the dialog from reopening.
     */
    private boolean phoneBindHandled;
    private boolean appNameChanged;
    private AlertDialog bindDialog;
    /**
     * Becomes true after the first successful response, so a later failed response cannot
     * overwrite the filled labels with the placeholder.
     */
    private boolean hasLoadedInfo;

    /**
     * Finds every view and lets the immersion bar helper fit the header under the status bar. The
     * real-name and notepad rows are shown only when the local record has isReal equal to 1.
     */
    private void initContentViews() {
        realNameLayout = findViewById(R.id.real_name_layout);
        helpLayout = findViewById(R.id.help_layout);
        settingLayout = findViewById(R.id.setting_layout);
        renewLayout = findViewById(R.id.renew_layout);
        notepadLayout = findViewById(R.id.notepad_layout);
        vipCenterLayout = findViewById(R.id.vip_center_layout);
        accountHeader = findViewById(R.id.account_header);
        des1Container = findViewById(R.id.des1_container);
        des1Text = findViewById(R.id.des1_text);
        des2Text = findViewById(R.id.des2_text);
        vipDesText = findViewById(R.id.vip_des_text);
        expiredText = findViewById(R.id.expired_text);
        buyDesText = findViewById(R.id.buy_des_text);
        vipEndText = findViewById(R.id.vip_end_text);
        changeAppIcon = findViewById(R.id.change_app_icon);
        bindPhoneIcon = findViewById(R.id.bind_phone_icon);
        vipProgressBar = findViewById(R.id.vip_progress_bar);
        adImage = findViewById(R.id.ad_image);
        com.gyf.immersionbar.ImmersionBar.setTitleBar(this, accountHeader);

        // Defaults to 0, so if the local lookup throws, both rows stay hidden and the exception is
        // only logged.
        int isReal = 0;
        try {
            UserInfo userInfo = LitePal.findFirst(UserInfo.class);
            isReal = userInfo.getIsReal();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isReal == 1) {
            realNameLayout.setVisibility(View.VISIBLE);
            notepadLayout.setVisibility(View.VISIBLE);
        } else {
            realNameLayout.setVisibility(View.GONE);
            notepadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the same millisecond value as the timestamp and as the token input, so the server can
     * rebuild the token from the posted fields. Brand and model are sent with them.
     */
    private void loadAccountInfo() {
        Date date = new Date();
        long now = date.getTime();

        Map<String, String> postData = new HashMap<>();
        postData.put("timestamp", now + "");
        postData.put("userid", userId);
        String token = TokenUtils.getToken(now + "", userId);
        postData.put("token", token);
        postData.put("clientbrand", Build.BRAND);
        postData.put("clientmodel", Build.MODEL);

        HttpClient2.post(activityContext, "XMGetMeCount.ashx", postData, new ResponseCallback() {
            @Override
            public void onResponse(String responseBody) {
                try {
                    // Stays -999 only when the body is not valid JSON. A JSON body with no code
                    // field yields 1, which counts as success below.
                    int code = -999;
                    try {
                        JSONObject obj = new JSONObject(responseBody);
                        code = obj.optInt("code", 1);
                        // If this throws, userInfo keeps its previous value. A null parse result
                        // is replaced just below, so later getters have an object to work on.
                        userInfo = JSON.parseObject(obj.optString("result"), MyInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (userInfo == null) {
                        userInfo = new MyInfo();
                    }

                    // Any positive code is success. Zero, a negative code, or -999 falls to the
                    // last branch, which acts only if nothing has loaded before.
                    if (code > 0) {
                        hasLoadedInfo = true;

                        // A non-expired account clears the stored expiry flag. An expired one
                        // leaves the stored value as it is.
                        if (userInfo.getIsExpired() != 1) {
                            prefs.edit().putInt(AppConstants.keyVipExpire, 0).commit();
                        }

                        // Only store the available count when its token checks out
                        String token = TokenUtils.getToken(userId, userInfo.getAvailable() + "");
                        // The check token is built with the user id first and the returned count
                        // second. Only a match writes the count into the first local UserInfo row.
                        if (token.equals(userInfo.getAvailableToken())) {
                            UserInfo userInfo1 = LitePal.findFirst(UserInfo.class);
                            userInfo1.setAvailable(userInfo.getAvailable());
                            userInfo1.update(userInfo1.getID());
                        }

                        // The bind-phone hint shows whenever the server reports no phone number.
                        if (TextUtils.isEmpty(userInfo.getPhoneNumber())) {
                            bindPhoneIcon.setVisibility(View.VISIBLE);
                        } else {
                            bindPhoneIcon.setVisibility(View.GONE);
                        }

                        if (userInfo.getIsReal() == 1) {
                            realNameLayout.setVisibility(View.VISIBLE);
                            notepadLayout.setVisibility(View.VISIBLE);
                        } else {
                            realNameLayout.setVisibility(View.GONE);
                            notepadLayout.setVisibility(View.GONE);
                        }

                        // The flag is cleared and committed before the dialog opens, so it is not
                        // offered again even if the screen closes right away. A phone that is
                        // already bound marks the phone step as done, so only the hide option is
                        // shown.
                        if (userInfo.getIsReal() == 1 && showBindPhoneDialog) {
                            showBindPhoneDialog = false;
                            prefs.edit().putBoolean("show_bind_phone_dialog", showBindPhoneDialog).commit();
                            if (!TextUtils.isEmpty(userInfo.getPhoneNumber())) {
                                phoneBindHandled = true;
                            }
                            showBindDialog();
                        }

                        des2Text.setText(userInfo.getDes2());

                        if (!TextUtils.isEmpty(userInfo.getDes1())) {
                            des1Container.setVisibility(View.VISIBLE);
                            des1Text.setText(userInfo.getDes1());
                        } else {
                            des1Container.setVisibility(View.GONE);
                        }
                        vipDesText.setText(userInfo.getUserVipDes());
                        expiredText.setText(userInfo.getExpiredDes());
                        vipEndText.setText(userInfo.getUserVipEnd());
                        // The percent is a fraction. For example, 0.375 times 100 is 37.5, which
                        // the cast truncates to progress 37.
                        vipProgressBar.setProgress((int) (userInfo.getPercent() * 100.0));

                        // Only a stored level of 0 is replaced from the server and persisted. A
                        // non-zero level already held is kept.
                        if (userType == 0) {
                            userType = userInfo.getUserVip();
                            prefs.edit().putInt(AppConstants.keyUserVip, userType).commit();
                        }

                        // An empty purchase text keeps the previous label instead of blanking it.
                        if (!TextUtils.isEmpty(userInfo.getBuyDes())) {
                            buyDesText.setText(userInfo.getBuyDes());
                        }

                        // A VIP account (non-zero level) that is not renewing shows the renew row
                        // and hides the purchase text. Every other combination does the reverse.
                        if (userInfo.getUserVip() != 0 && userInfo.getIsRenew() != 1) {
                            renewLayout.setVisibility(View.VISIBLE);
                            buyDesText.setVisibility(View.GONE);
                        } else {
                            renewLayout.setVisibility(View.GONE);
                            buyDesText.setVisibility(View.VISIBLE);
                        }

                        if (!TextUtils.isEmpty(userInfo.getPic())) {
                            adImage.setVisibility(View.VISIBLE);
                            // The banner height is a quarter of the screen width, so a 1080 px
                            // wide screen gives 270 px. The image is centre-cropped into that box.
                            adImage.getLayoutParams().height = AppUtils.getScreenWidth(activityContext) / 4;
                            com.bumptech.glide.Glide.with(activityContext).load(userInfo.getPic()).centerCrop().crossFade().dontAnimate().into(adImage);
                            adImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(activityContext, WebViewActivity.class);
                                    // userInfo is read at click time, so the URL comes from the
                                    // newest response, not the one that attached this listener.
                                    intent.putExtra("intent_url", userInfo.getUrl());
                                    startActivity(intent);
                                }
                            });
                        } else {
                            adImage.setVisibility(View.GONE);
                        }

                    } else if (!hasLoadedInfo) {
                        vipDesText.setText(R.string.vip_create);
                        vipEndText.setText("");
                        bindPhoneIcon.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every handler reads userInfo only when tapped, so each reflects the most recent response.
     */
    private void setClickListeners() {
        realNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, AccountAndSafeActivity.class);
                // A positive second user id is passed on as intent_has_fake_account.
                intent.putExtra("intent_has_fake_account", userInfo.getUserID2() > 0);
                intent.putExtra("intent_phonenum", userInfo.getPhoneNumber());
                startActivity(intent);
            }
        });

        accountHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards to the VIP row, so the header shares its network check and buy-type
                // choice.
                vipCenterLayout.performClick();
            }
        });

        vipCenterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkAvailable(activityContext)) {
                    AppUtils.showMessageDialog(activityContext);
                    return;
                }
                Intent intent = new Intent(activityContext, VIPCenterFragmentActivty.class);
                // Buy type 2 is used for renewing accounts and 1 for all others.
                if (userInfo.getIsRenew() == 1) {
                    intent.putExtra("intent_buy_type", 2);
                } else {
                    intent.putExtra("intent_buy_type", 1);
                }
                startActivity(intent);
            }
        });

        notepadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, NotepadActivity.class);
                startActivity(intent);
            }
        });

        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkAvailable(activityContext)) {
                    AppUtils.showMessageDialog(activityContext);
                    return;
                }

                // With no help URL from the server the tap does nothing, which includes taps
                // before the first response.
                if (TextUtils.isEmpty(userInfo.getUrl2())) {
                    return;
                }

                Intent intent = new Intent(activityContext, HelpAndFeedbackActivity.class);
                intent.putExtra("intent_url", userInfo.getUrl2());
                startActivity(intent);
            }
        });

        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, SettingActivity.class);
                intent.putExtra("ShareSubject", userInfo.getShareTitle());
                intent.putExtra("ShareUrl", userInfo.getShareUrl());
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a non-cancelable dialog sized to three quarters of the screen width and two thirds of
     * its height, so 1080x1920 gives 810x1280. Each button dismisses it through the bindDialog
     * field.
     */
    private void showBindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext, R.style.common_dialog);
        View view = LayoutInflater.from(activityContext).inflate(R.layout.dialog_changeapp_or_phone_bind, null);
        builder.setView(view);
        builder.setCancelable(false);

        TextView titleText = view.findViewById(R.id.title_text);
        TextView hintText = view.findViewById(R.id.hint_text);
        TextView changeNameButton = view.findViewById(R.id.change_name_button);
        TextView bindPhoneButton = view.findViewById(R.id.bind_phone_button);
        ImageView closeIcon = view.findViewById(R.id.close_icon);

        ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.dialog_layout).getLayoutParams();
        layoutParams.height = AppUtils.getScreenHeight(activityContext) * 2 / 3;
        layoutParams.width = AppUtils.getScreenWidth(activityContext) * 3 / 4;

        titleText.setText(R.string.hide_app_or_bind_phone);
        // Once the phone step is handled, only the hide option and its hint remain.
        if (!phoneBindHandled) {
            bindPhoneButton.setVisibility(View.VISIBLE);
            hintText.setText(R.string.hide_app_or_bind_phone_des);
        } else {
            bindPhoneButton.setVisibility(View.GONE);
            hintText.setText(R.string.hide_app_des);
        }
        changeNameButton.setText(R.string.hide_app);
        bindPhoneButton.setText(R.string.dialog_bind_phone);

        changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindDialog.dismiss();
                Intent intent = new Intent(activityContext, ChangeAppnameActivity.class);
                startActivityForResult(intent, 113);
                // Set right after launching, not when a result arrives, so opening the screen
                // counts even if the user backs out.
                appNameChanged = true;
            }
        });

        bindPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindDialog.dismiss();
                Intent intent = new Intent(activityContext, PhoneNumActivity.class);
                intent.putExtra("intent_type", 0);
                startActivityForResult(intent, 106);
                // Like appNameChanged, this counts the launch itself as handling the phone step.
                phoneBindHandled = true;
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindDialog.dismiss();
            }
        });

        // The listeners read bindDialog only when clicked, so assigning it here before show gives
        // them the dialog to dismiss.
        bindDialog = builder.create();
        bindDialog.show();
    }

    /**
     * The result code is ignored. Request codes 113 and 106 match the two launches in
     * showBindDialog, and both take the same path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Show the dialog again until both the app name change and the phone binding were started
        switch (requestCode) {
            case 113:
                if (!appNameChanged || !phoneBindHandled) {
                    showBindDialog();
                }
                break;
            case 106:
                if (!appNameChanged || !phoneBindHandled) {
                    showBindDialog();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_account);
        // Read before loadAccountInfo first runs in onResume, which decides from this flag whether
        // to show the dialog.
        showBindPhoneDialog = prefs.getBoolean("show_bind_phone_dialog", true);
        initContentViews();
        setClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from the VIP, phone or other screens refreshes
        // the summary.
        loadAccountInfo();

        // The change-app marker stays visible while change_app_click is false or absent.
        if (!prefs.getBoolean("change_app_click", false)) {
            changeAppIcon.setVisibility(View.VISIBLE);
        } else {
            changeAppIcon.setVisibility(View.GONE);
        }
    }

}
