package com.zennovan.photoalbum.pay.alipay;

import android.app.Activity;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

/**
 * Pays one order with Alipay: builds the order string from the server's order data, signs it with the
 * server-supplied RSA key (SHA1withRSA) and runs it through PayTask on a worker thread. The listener,
 * which may be set after pay(), hears of a paid order ("9000") on the UI thread.
 */
public class AlipayPayer {

    public interface AlipayResultListener {
        void onSuccess();
    }

    private final Activity activity;
    private final String privateKey;
    private final String partner;
    private final String seller;
    private final String subject;
    private final String outTradeNo;
    private final String totalFee;
    /**
     * The field is volatile because it may be set from any thread and is read on the UI thread.
     */
    private volatile AlipayResultListener resultListener;

    public AlipayPayer(Activity activity, String privateKey, String partner, String seller,
                       String subject, String outTradeNo, String totalFee) {
        this.activity = activity;
        this.privateKey = privateKey;
        this.partner = partner;
        this.seller = seller;
        this.subject = subject;
        this.outTradeNo = outTradeNo;
        this.totalFee = totalFee;
    }

    public void setResultListener(AlipayResultListener listener) {
        this.resultListener = listener;
    }

    public void pay() {
        // The signature covers exactly this string, so every order field must be added here,
        // before sign() runs.
        String orderInfo = "partner=\"" + partner + "\"&seller_id=\"" + seller + "\"&out_trade_no=\"" + outTradeNo
                + "\"&subject=\"" + subject + "\"&body=\"" + subject + "\"&total_fee=\"" + totalFee
                + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
        // sign and sign_type follow the signed part and are not themselves signed.
        final String payInfo = orderInfo + "&sign=\"" + sign(orderInfo) + "\"&sign_type=\"RSA\"";
        // payV2 blocks while the Alipay flow runs, so it is kept off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(payInfo, true);
                // Only "9000" counts as paid; every other status reports nothing to the listener.
                if ("9000".equals(result.get("resultStatus"))) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is read at delivery time, so one set after pay() still
                            // hears the result.
                            AlipayResultListener listener = resultListener;
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /** URL-encoded Base64 RSA signature of the order, or "" if the key cannot be used. */
    private String sign(String content) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 on one line; URL encoding then escapes its '+', '/' and
            // '='.
            return URLEncoder.encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
