/*
 * Shows the VIP packages the server offers, lets the user pick one and pays for it through Alipay
 * or WeChat. onAttach keeps the host activity, onCreate reads the arguments and the stored user
 * id, and onActivityCreated builds the list, binds the listeners and then requests the packages.
 * The pay button opens a popup, and the choice made there calls createOrder with pay type 1 or 2.
 * The server's order reply drives the matching payer, and on success the fragment refreshes the
 * VIP status in the local UserInfo record, resets two preference values and finishes the activity
 * with RESULT_OK. The network callbacks and the click handlers share selectedIndex, vipItems,
 * extInfo and wxPayEnabled.
 */
package com.zennovan.photoalbum.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.VipAdapter;
import com.zennovan.photoalbum.pay.alipay.AlipayPayer;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.PayInfo;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.data.VipBuyExtInfo;
import com.zennovan.photoalbum.data.VipBuyInfo;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.zennovan.photoalbum.dview.popup.VisibilityMenuPopup;
import com.zennovan.photoalbum.pay.WxPayHelper;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 会员购买界面
 */

public class VipBuyFragment extends Fragment {

    /**
     * Shows the packages, with the header image above and the pay button footer below.
     */
    private ListView listView;
    private View headerView;
    private View footerView;
    private TextView payButton;
    private TextView desc2View;
    private ImageView safesImageView;
    private TextView desc4View;

    /**
     * Kept in a field so the popup's own click handler can dismiss it; a new popup replaces it on
     * each pay button tap.
     */
    private VisibilityMenuPopup payPopup;
    /**
     * Null until loadVipItems gets a reply, so the adapter is first built with this null value.
     */
    private List<VipBuyInfo> vipItems;
    private VipAdapter adapter;
    /**
     * Extra data from the package reply: the default selection, the WeChat flag, the super VIP
     * flag and the texts and image shown around the list.
     */
    private VipBuyExtInfo extInfo;
    //选中的VIP套餐索引
    private int selectedIndex;

    /**
     * Set in onAttach, which runs before onCreate reads preferences through it.
     */
    private Activity activity;
    private SharedPreferences prefs;

    /**
     * Read from preferences in onCreate, and empty when none is stored; each request sends it and
     * builds its token from it.
     */
    private String userId = "";
    //是否可以进行微信支付
    private int wxPayEnabled = 0;

    //0表示一般的VIP升级 1表示超级VIP订阅
    private int vipType;
    /**
     * 1 shows the buy-now label and 2 the subscribe label; any other value keeps the label from
     * the layout.
     */
    private int buyType;

    /**
     * Inflates the header and footer, sizes the header image and attaches everything to the list.
     */
    private void initViews(View rootView) {

        listView = rootView.findViewById(R.id.list_visibility);

        headerView = LayoutInflater.from(activity).inflate(R.layout.layout_header_vip_bug, null);
        safesImageView = headerView.findViewById(R.id.iv_safes);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) safesImageView.getLayoutParams();
        // The header image is three fifths of the screen width tall; a 1080 pixel wide screen
        // gives 648.
        params.height = AppUtils.getScreenWidth(activity) * 3 / 5;
        safesImageView.setLayoutParams(params);

        footerView = LayoutInflater.from(activity).inflate(R.layout.layout_footer_vip_bug, null);
        payButton = footerView.findViewById(R.id.tv_pay_button);
        desc2View = footerView.findViewById(R.id.tv_desc_2);
        desc4View = footerView.findViewById(R.id.tv_desc_4);

        adapter = new VipAdapter(activity, vipItems);
        // Header and footer are added as not selectable and before setAdapter, as older ListView
        // versions require. The header shifts item positions by one, which the item click handler
        // undoes.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(footerView, null, false);

        listView.setAdapter(adapter);

        if (buyType == 1) {
            payButton.setText(R.string.vip_tip_buy_now);
        } else if (buyType == 2) {
            payButton.setText(R.string.vip_tip_sub_now);
        }

    }

    /**
     * Asks the server for the package list and fills the list, default selection and descriptions
     * from the reply.
     */
    private void loadVipItems() {

        long timestamp = new Date().getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp + "");
        params.put("userid", userId);
        // The token is built from this request's timestamp and the user id.
        params.put("token", TokenUtils.makeToken(timestamp + "", userId));

        String url;
        // vipType 1 asks for super VIP packages; any other value asks for ordinary VIP packages.
        if (vipType == 1) {//超级VIP升级需要
            url = "AXMGetSVipItem.ashx ";
        } else {//一般VIP升级需要
            url = "AXMGetVipItem.ashx";
        }

        HttpClient2.post(activity, url, params, new ResponseCallback() {

            @Override
            public void onResponse(String response) {

                try {
                    // -999 stays in place when the reply cannot be parsed, which leads to the
                    // network error toast below.
                    int code = -999;
                    String msg = "";
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        // A reply without a code counts as 1, that is, success.
                        code = responseObject.optInt("code", 1);
                        msg = responseObject.optString("des");

                        extInfo = JSON.parseObject(responseObject.optString("ext"), VipBuyExtInfo.class);
                        vipItems = JSON.parseArray(responseObject.optString("result"), VipBuyInfo.class);

                        // Stored for later, when the pay popup is built, to decide whether WeChat
                        // pay is offered.
                        wxPayEnabled = extInfo.getWXPay();

                        // Only the ordinary VIP page tells the hosting activity, if it exists,
                        // whether to show its tab bar, based on the super VIP flag.
                        if (vipType == 0) {
                            VIPCenterFragmentActivty instance = VIPCenterFragmentActivty.getInstance();
                            if (instance != null) {
                                instance.setTabBarVisible(extInfo.getIsSVIP());
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A positive code is success; -999 shows a network error; any other code shows
                    // the server's message when there is one.
                    if (code > 0) {

                        payButton.setVisibility(View.VISIBLE);

                        adapter.setItems(vipItems);

                        // The default id is used directly as an index into the adapter items and
                        // becomes the current selection.
                        selectedIndex = extInfo.getDefaultID();

                        adapter.setSelectedPosition(selectedIndex);

                        if (!TextUtils.isEmpty(extInfo.getDes2())) {
                            desc2View.setText(extInfo.getDes2());
                            desc2View.setVisibility(View.VISIBLE);
                        } else {
                            desc2View.setVisibility(View.GONE);
                        }

                        // Des3 holds an image address, loaded into the header image with Glide;
                        // when it is empty the image is hidden.
                        if (!TextUtils.isEmpty(extInfo.getDes3())) {
                            safesImageView.setVisibility(View.VISIBLE);
                            com.bumptech.glide.Glide.with(activity).load(extInfo.getDes3()).centerCrop().crossFade().dontAnimate().into(safesImageView);
                        } else {
                            safesImageView.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(extInfo.getDes4())) {
                            desc4View.setText(extInfo.getDes4());
                            desc4View.setVisibility(View.VISIBLE);
                        } else {
                            desc4View.setVisibility(View.GONE);
                        }

                    } else if (code == -999) {
                        ToastUtils.show(R.string.network_error);
                    } else if (!TextUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }

                } catch (Exception e) {
                    // The outer catch logs any runtime exception raised while reading the reply or
                    // updating views, so the callback never throws.
                    e.printStackTrace();
                }
            }
        });
    }

    //创建支付订单
    private void createOrder(final int payType) {

        //选中的VIP项
        final VipBuyInfo vipBuyInfo = adapter.getItems().get(selectedIndex);

        // Uses the package at selectedIndex, set by the default id or by the last item tap.
        long timestamp = new Date().getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp + "");
        params.put("userid", userId);
        params.put("itemid", vipBuyInfo.getVipID());
        // Pay type 1 is Alipay and 2 is WeChat, as chosen in the popup.
        params.put("paytype", payType + "");
        params.put("token", TokenUtils.makeToken(timestamp + "", userId));

        HttpClient2.post(activity, "AXMAddVipOrder.ashx", params, new ResponseCallback() {

            @Override
            public void onResponse(String response) {

                try {

                    int code = -999;
                    String msg = "";
                    PayInfo payInfo = null;

                    try {
                        JSONObject responseObject = new JSONObject(response);
                        code = responseObject.optInt("code", 1);
                        msg = responseObject.optString("des");

                        payInfo = JSON.parseObject(responseObject.optString("result"), PayInfo.class);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The reply is checked by rebuilding a token from this request's timestamp and
                    // the returned price. A mismatch forces code to -999, so the network error
                    // toast appears and no payment starts.
                    String price_token = TokenUtils.makeToken(timestamp + "", payInfo.getPrice());
                    if (!price_token.equals(payInfo.getMoneyToken())) {
                        code = -999;
                    }

                    if (code > 0) {
                        String orderId = payInfo.getOrderID();
                        String privateKey = payInfo.getPrivateKey();
                        String partnerId = payInfo.getPartner();
                        String sellerId = payInfo.getSeller();
                        String wxPartnerId = payInfo.getWXPartner();
                        String wxPartnerKey = payInfo.getWXKey();

                        //相关微信支付信息缓存
                        prefs.edit().putString(AppConstants.keyWxAppId, payInfo.getWXID()).commit();

                        // The Alipay listener is attached right after pay() is called. On success
                        // the VIP status is refreshed, the space type and VIP expiry preferences
                        // are set to 0 and the activity closes with RESULT_OK.
                        if (payType == 1) {
                            AlipayPayer pay = new AlipayPayer(activity, privateKey, partnerId, sellerId, vipBuyInfo.getVipTitle(), orderId, payInfo.getPrice());
                            pay.pay();
                            pay.setResultListener(new AlipayPayer.AlipayResultListener() {
                                @Override
                                public void onSuccess() {
                                    refreshVipStatus();
                                    prefs.edit().putInt(AppConstants.spaceTypeKey(), 0).commit();
                                    prefs.edit().putInt(AppConstants.keyVipExpire, 0).commit();
                                    ToastUtils.show(R.string.toast_purchase_success);
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            });

                        } else if (payType == 2) {
                            // The price string is parsed as a decimal amount and multiplied by 100
                            // for WeChat; "12.5" becomes 1250. A price that cannot be parsed
                            // leaves 0.
                            double rmbValue = 0;
                            try {
                                rmbValue = Double.parseDouble(payInfo.getPrice());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            WxPayHelper payHelper = new WxPayHelper(activity, wxPartnerId, wxPartnerKey, vipBuyInfo.getVipTitle(), orderId, AppUtils.formatDecimal(rmbValue * 100), true);
                            // The callback is set on the WxPayHelper class before pay(), so it is
                            // in place when the payment result comes back.
                            WxPayHelper.setCallback(new WxPayHelper.PayCallback() {
                                @Override
                                public void onSuccess() {
                                    refreshVipStatus();
                                    prefs.edit().putInt(AppConstants.spaceTypeKey(), 0).commit();
                                    prefs.edit().putInt(AppConstants.keyVipExpire, 0).commit();
                                    ToastUtils.show(R.string.toast_wx_pay_success);
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            });
                            payHelper.pay();
                        }

                    } else if (code == -999) {
                        ToastUtils.show(R.string.network_error);
                    } else if (!TextUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //刷新VIP状态信息
    private void refreshVipStatus() {

        // Fetches the current VIP status and stores the available value in the local user record.
        long timestamp = new Date().getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp + "");
        params.put("userid", userId);
        params.put("token", TokenUtils.makeToken(timestamp + "", userId));

        HttpClient2.post(activity, "XMGetVipStat.ashx", params, new ResponseCallback() {

            @Override
            public void onResponse(String response) {

                try {

                    int code = -999;
                    long avData = 0;
                    String avToken = "";

                    try {
                        JSONObject responseObject = new JSONObject(response);
                        code = responseObject.optInt("code", 1);
                        // Available and AvailableToken are read from the result object of the
                        // reply.
                        avData = responseObject.optJSONObject("result").optLong("Available");
                        avToken = responseObject.optJSONObject("result").optString("AvailableToken");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The value is stored only when a token built from the user id and the value
                    // matches AvailableToken. The first UserInfo row in LitePal is then updated by
                    // its own ID.
                    if (code > 0 && TokenUtils.makeToken(userId, avData + "").equals(avToken)) {
                        UserInfo userInfo = LitePal.findFirst(UserInfo.class);
                        userInfo.setAvailable(avData);
                        userInfo.update(userInfo.getID());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Wires the header image, the item taps and the pay button.
     */
    private void bindListeners() {

        //保险箱图片
        safesImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the header image opens a fixed web page in WebViewActivity.
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("intent_url", "http://vendor.example/safes.html");
                startActivity(intent);
            }
        });

        //选项点击
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The header takes list position 0, so item positions are one higher than adapter
                // indexes. A header tap gives -1 and is ignored.
                selectedIndex = position - 1;

                if (selectedIndex < 0) {
                    return;
                }

                adapter.setSelectedPosition(selectedIndex);

            }
        });

        //支付按钮
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // wxPayEnabled decides whether the popup offers WeChat. Either choice first
                // dismisses the popup, then creates an order.
                payPopup = new VisibilityMenuPopup(activity, wxPayEnabled, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (payPopup != null) {
                            payPopup.dismiss();
                        }
                        switch (v.getId()) {
                            case R.id.btn_pay_ali: {
                                createOrder(1);
                                break;
                            }
                            case R.id.btn_pay_wx: {
                                createOrder(2);
                                break;
                            }
                        }
                    }
                });
                // The popup appears at the bottom centre of the window that holds the pay button.
                payPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    /**
     * The views must exist before the listeners are bound, and both must be ready before the
     * package reply arrives, hence this order of calls.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews(getView());
        bindListeners();
        loadVipItems();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to Activity, so the host must be an Activity.
        this.activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Defaults are 1 for the buy type and 0, an ordinary VIP, for the VIP type. The arguments
        // bundle is required.
        buyType = bundle.getInt("intent_buy_type", 1);
        vipType = bundle.getInt("intent_type", 0);
        // The shared preferences supply the user id and later hold the WeChat app id and the
        // values reset after a purchase.
        prefs = activity.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        userId = prefs.getString(AppConstants.keyUserId, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain list_visibility, which initViews looks up in it.
        return inflater.inflate(R.layout.fragment_pay_list, container, false);
    }


}
