/*
 * Shows purchasable VIP items in a list and walks the user through ordering and paying for one.
 * Once the view exists, it sets up the list's banner header, footer texts and pay button, then
 * requests the items with a timestamp-signed request. The response fills the adapter, the default
 * selection, the footer texts and the banner. The pay button opens a popup whose choice starts
 * submitOrder with a pay type, and a verified order response hands the price and credentials to
 * the Alipay or Weixin helper. A successful payment re-fetches the VIP status into the local
 * UserInfo row, resets two preference flags and finishes the activity with RESULT_OK.
 */
package com.zennovan.photoalbum.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import b.b.a.a_2;

import com.alibaba.fastjson.JSON;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.payment.alipay.AlipayHelper;
import com.zennovan.photoalbum.payment.weixin.WeixinPayHelper;
import com.zennovan.photoalbum.dadapter.VipItemAdapter;
import com.zennovan.photoalbum.dapplication.PrefKeys;
import com.zennovan.photoalbum.data.PayInfo;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.data.VipBuyExtInfo;
import com.zennovan.photoalbum.data.VipBuyInfo;
import com.zennovan.photoalbum.dutil.UiUtils;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.HttpClient;
import com.zennovan.photoalbum.dutil.SignUtils;
import com.zennovan.photoalbum.dview.popupwindow.VipPayPopupWindow;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class VipCenterFragment extends Fragment {
    /**
     * Extra data from the last item-list response; it supplies the default selection, the
     * Weixin-pay flag and the banner and footer texts.
     */
    private VipBuyExtInfo extInfo;
    private Activity activity;
    private TextView payButton;
    private TextView desc2View;
    private TextView desc4View;
    private ImageView bannerView;
    private ListView listView;
    private VipItemAdapter adapter;
    private View headerView;
    private View footerView;
    private List<VipBuyInfo> vipItems;
    /**
     * Zero-based index into the adapter's items, set from the server default or a row tap;
     * submitOrder orders the item at this index.
     */
    private int selectedIndex;
    private SharedPreferences prefs;
    /**
     * Stored user id, read in onCreate; it is sent with every request and used in the token
     * signatures.
     */
    private String userId = "";
    /**
     * Chooses the pay button text: 1 (the default when the argument is absent) or 2; any other
     * value keeps the layout's text.
     */
    private int buyType;
    private int intentType = 0; //0:会员中心 1：充值页面
    /**
     * Passed to the pay popup; it stays 0 until a successful item load sets it from the response.
     */
    private int wxPayEnabled = 0;
    /**
     * Kept in a field so the popup's own click handler can dismiss it before starting an order.
     */
    private VipPayPopupWindow payPopup;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(2131296314, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        buyType = bundle.getInt("intent_buy_type", 1);
        intentType = bundle.getInt("intent_type", 0);
        prefs = activity.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        userId = prefs.getString(PrefKeys.USER_ID, "");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        initViews(view);
        bindListeners();
        loadVipItems();
    }

    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.lv_list);

        headerView = LayoutInflater.from(activity).inflate(2131296374, null);
        bannerView = (ImageView) headerView.findViewById(R.id.iv_banner);
        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
        // The banner is sized to three fifths of the screen width: for example, a 1080-pixel-wide
        // screen gives a height of 648.
        imageParams.height = UiUtils.getScreenWidth(activity) * 3 / 5;
        bannerView.setLayoutParams(imageParams);

        footerView = LayoutInflater.from(activity).inflate(2131296373, null);
        payButton = (TextView) footerView.findViewById(R.id.tv_pay);
        desc2View = (TextView) footerView.findViewById(R.id.tv_desc2);
        desc4View = (TextView) footerView.findViewById(R.id.tv_desc4);
        // vipItems has not been loaded yet at this point; the real items arrive later through
        // setItems in the load callback.
        adapter = new VipItemAdapter(activity, vipItems);

        // Header and footer are added as non-selectable, and header index 0 shifts item positions
        // by one, which the click listener undoes.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(adapter);

        if (buyType == 1){
            payButton.setText(2131493003);
        } else if (buyType == 2){
            payButton.setText(2131493005);
        }

    }

    private void loadVipItems(){
        // The millisecond timestamp goes into the request and into the token, so both are built
        // from the same value.
        long timeStamp = new Date().getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timeStamp);
        params.put("userid", userId);
        params.put("token", SignUtils.sign("" + timeStamp, userId));

        String url = "AXMGetVipItem.ashx";
        // A recharge-page launch (intentType 1) uses a different item endpoint.
        if (intentType == 1){
            url = "AXMGetSVipItem.ashx ";
        }
        HttpClient.request(activity, url, params, new ResponseCallback() {
            @Override
            public void onResponse(String responseString) {
                try {
                    // -999 marks "no usable response": it survives only if the body fails to
                    // parse, while a parsed body without "code" gets 1 and counts as success.
                    int responseCode = -999;

                    String responseDes = "";
                    try {
                        JSONObject responseJson = new JSONObject(responseString);
                        responseCode = responseJson.optInt("code", 1);
                        responseDes = responseJson.optString("des");
                        String itemJsonString = responseJson.optString("ext");
                        extInfo = JSON.parseObject(itemJsonString, VipBuyExtInfo.class);
                        String itemListJsonString = responseJson.optString("result");
                        vipItems = JSON.parseArray(itemListJsonString, VipBuyInfo.class);
                        wxPayEnabled =  extInfo.getWXPay();
                        // Only in member-center mode, and only when the hosting activity's
                        // instance exists, is the SVIP flag from the response pushed to it.
                        if (intentType == 0){
                            if (VIPCenterFragmentActivty.getInstance() != null){
                                VIPCenterFragmentActivty.getInstance().setSvipState(extInfo.getIsSVIP());
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A positive code shows the results. -999 shows a fixed message, and any other
                    // code shows the server's "des" text if it has one, otherwise nothing.
                    if (responseCode > 0) {
                        payButton.setVisibility(View.VISIBLE);
                        adapter.setItems(vipItems);
                        // The server's default id is used directly as the selected list index, so
                        // submitOrder orders this item if the user never taps a row.
                        selectedIndex = extInfo.getDefaultID();
                        adapter.setSelectedIndex(selectedIndex);

                        if (!TextUtils.isEmpty(extInfo.getDes2())){
                            desc2View.setText(extInfo.getDes2());
                            desc2View.setVisibility(View.VISIBLE);
                        }else {
                            desc2View.setVisibility(View.GONE);
                        }

                        // A non-empty Des3 shows the banner and passes that value and bannerView
                        // through the chained calls below; an empty one hides the banner.
                        if (!TextUtils.isEmpty(extInfo.getDes3())){
                            bannerView.setVisibility(View.VISIBLE);
                            a_2 builder = b.b.a.g.t(activity)
                                    .u(extInfo.getDes3()).K();
                            builder.A();
                            builder.B();
                            builder.l(bannerView);
                        }else {
                            bannerView.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(extInfo.getDes4())){
                            desc4View.setText(extInfo.getDes4());
                            desc4View.setVisibility(View.VISIBLE);
                        }else {
                            desc4View.setVisibility(View.GONE);
                        }

                    } else if (responseCode == -999) {
                        ToastUtils.show(2131492963);
                    } else if(!TextUtils.isEmpty(responseDes)){
                        ToastUtils.show(responseDes);
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void submitOrder(final int payType){
        // Uses the current selection, either the server default or the last tapped row; payType is
        // 1 for Alipay and 2 for Weixin, as chosen in the popup.
        final VipBuyInfo vipItem = adapter.getItems().get(selectedIndex);
        String vipItemId = vipItem.getVipID();
        final long timeStamp = new Date().getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timeStamp);
        params.put("userid", userId);
        params.put("itemid", vipItemId);
        params.put("paytype", payType + "");
        // The token signs the same timestamp and user id as the other requests; the timestamp is
        // final because the callback reuses it to check the price.
        params.put("token", SignUtils.sign("" + timeStamp, userId));

        HttpClient.request(activity, "AXMAddVipOrder.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String responseString) {
                try {
                    int responseCode = -999;

                    PayInfo payInfo = null;
                    String responseDes = "";
                    try {
                        JSONObject responseJson = new JSONObject(responseString);
                        responseCode = responseJson.optInt("code", 1);
                        responseDes = responseJson.optString("des");

                        payInfo = JSON.parseObject(responseJson.optString("result"), PayInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // the server signs the price with the request timestamp
                    String tokenVerifyString = SignUtils.sign("" + timeStamp, payInfo.getPrice());
                    // If the returned money token does not match, the code is forced to -999, so
                    // no payment starts and the fixed message is shown instead.
                    if (!tokenVerifyString.equals(payInfo.getMoneyToken())){
                        responseCode = -999;
                    }
                    if (responseCode > 0) {
                        String orderId = payInfo.getOrderID();

                        String alipayPrivateKey = payInfo.getPrivateKey();
                        String alipayPartner = payInfo.getPartner();
                        String alipaySeller = payInfo.getSeller();

                        String wxPartner = payInfo.getWXPartner();
                        String wxKey = payInfo.getWXKey();
                        // The Weixin app id from the order is saved with a synchronous commit for
                        // either pay type, before any helper starts.
                        prefs.edit().putString(PrefKeys.WX_APP_ID, payInfo.getWXID()).commit();

                        if (payType == 1){
                            AlipayHelper alipayHelper = new AlipayHelper(activity, alipayPrivateKey, alipayPartner, alipaySeller,
                                    vipItem.getVipTitle(), orderId, payInfo.getPrice());
                            alipayHelper.startPay();
                            alipayHelper.setPayCallback(new AlipayHelper.AlipayCallback() {
                                @Override
                                public void onPaySuccess() {
                                    // On success the status refresh is started asynchronously,
                                    // both VIP flags are reset to 0, and the activity closes with
                                    // RESULT_OK.
                                    refreshVipStatus();
                                    prefs.edit().putInt(PrefKeys.VIP_STATE, 0).commit();
                                    prefs.edit().putInt(PrefKeys.VIP_RESET_STATE, 0).commit();
                                    ToastUtils.show(2131493076);
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            });

                        } else if (payType == 2){
                            // If the price cannot be parsed, the amount stays 0.0. For example,
                            // "12.5" becomes 1250.0 before formatting.
                            double payMoney = 0.0;
                            try {
                                payMoney = Double.parseDouble(payInfo.getPrice());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // the price is sent in cents
                            WeixinPayHelper weixinPayHelper = new WeixinPayHelper(activity, wxPartner, wxKey, vipItem.getVipTitle(), orderId,
                                    UiUtils.formatAmount(payMoney * 100), true);
                            // The Weixin callback is registered on the class rather than the
                            // instance, and before startPay, so it is in place when the payment
                            // starts.
                            WeixinPayHelper.setPayCallback(new WeixinPayHelper.WeixinPayCallback() {
                                @Override
                                public void onPaySuccess() {
                                    refreshVipStatus();
                                    prefs.edit().putInt(PrefKeys.VIP_STATE, 0).commit();
                                    prefs.edit().putInt(PrefKeys.VIP_RESET_STATE, 0).commit();
                                    ToastUtils.show(2131493220);
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            });
                            weixinPayHelper.startPay();
                        }
                    } else if (responseCode == -999) {
                        ToastUtils.show(2131492963);
                    } else if(!TextUtils.isEmpty(responseDes)){
                        ToastUtils.show(responseDes);
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void refreshVipStatus(){
        // Signed the same way as the other requests; the reply is trusted only if its token
        // matches.
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timeStamp);
        params.put("userid", userId);
        params.put("token", SignUtils.sign("" + timeStamp, userId));

        HttpClient.request(activity, "XMGetVipStat.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String responseString) {
                try {
                    int responseCode = -999;
                    long available = 0;
                    String availableToken = "";
                    try {
                        JSONObject responseJson = new JSONObject(responseString);
                        responseCode = responseJson.optInt("code", 1);
                        JSONObject responseResultJson = responseJson.optJSONObject("result");
                        available = responseResultJson.optLong("Available");
                        availableToken = responseResultJson.optString("AvailableToken");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The reply must have a positive code and an AvailableToken equal to the user
                    // id signed with the available value; note the argument order differs from the
                    // request token. Only then is the first stored UserInfo row updated.
                    if (responseCode > 0 && SignUtils.sign(userId, "" + available).equals(availableToken)) {
                        UserInfo userInfo = LitePal.findFirst(UserInfo.class);
                        userInfo.setAvailable(available);
                        userInfo.update(userInfo.getID());
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void bindListeners() {
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the banner opens a fixed page in the in-app WebViewActivity.
                Intent i = new Intent(activity, WebViewActivity.class);
                i.putExtra("intent_url", "http://app-site.example/safes.html");
                startActivity(i);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                selectedIndex = position - 1;
                // A tap on the header gives -1 and is ignored, leaving the previous selection in
                // place.
                if (selectedIndex < 0){
                    return;
                }
                adapter.setSelectedIndex(selectedIndex);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is rebuilt on every tap, with the current Weixin-pay flag from the
                // last load.
                payPopup = new VipPayPopupWindow(activity, wxPayEnabled, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (payPopup != null) {
                            payPopup.dismiss();
                        }
                        // Alipay maps to pay type 1 and Weixin to pay type 2; these are the values
                        // submitOrder sends and branches on. Any other view id only dismisses the
                        // popup.
                        switch (v.getId()) {
                            case R.id.btn_alipay:
                                submitOrder(1);
                                break;
                            case R.id.btn_wxpay:
                                submitOrder(2);
                                break;
                        }
                    }
                });
                // The popup is anchored to the bottom of the window and centred horizontally, with
                // no offset.
                payPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }
}
