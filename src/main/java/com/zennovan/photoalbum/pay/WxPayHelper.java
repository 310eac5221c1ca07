/*
 * Runs an in-app WeChat payment in two steps. pay checks that WeChat is installed and starts
 * PrepayTask, which builds and signs a unified order XML in the background, posts it to the WeChat
 * Pay unified order service and parses the reply into a map. Back on the main thread the task
 * stores that map in result, and buildPayRequest fills, signs and sends a PayReq through the
 * registered IWXAPI. The PayCallback is static, so the one callback set through setCallback is
 * shared by every instance and is read through getCallback.
 */
package com.zennovan.photoalbum.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.hjq.toast.ToastUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

@SuppressLint("DefaultLocale")
public class WxPayHelper {
	private static PayCallback callback;
	private String appId;
	/**
	 * Both stay empty strings when the constructor receives empty or null values.
	 */
	private String partnerId = "";
	private String apiKey = "";
	private String body;
	private String outTradeNo;
	private String  totalFee;
	private boolean limitPay;
	private Activity activity;
	private IWXAPI wxApi;
	/**
	 * Filled once per payment; result is only set when PrepayTask finishes.
	 */
	PayReq payReq;
	Map<String, String> result;

	public WxPayHelper(Activity activity, String partnerId, String apiKey,
			String body, String outTradeNo, String totalFee, boolean limitPay) {
		this.activity = activity;
		SharedPreferences preferences = activity.getSharedPreferences("pre_calc",
				Context.MODE_PRIVATE);
		// The app id comes from preferences, not from the caller, and is empty if never stored;
		// the same value is registered with WeChat and sent in both requests.
		this.appId = preferences.getString(AppConstants.keyWxAppId, "");
		if (!TextUtils.isEmpty(partnerId))
			this.partnerId = partnerId;
		if (!TextUtils.isEmpty(apiKey))
			this.apiKey = apiKey;
		this.body = body;
		this.outTradeNo = outTradeNo;
		this.totalFee = totalFee;
		this.limitPay = limitPay;
		wxApi = WXAPIFactory.createWXAPI(activity, null);
		payReq = new PayReq();
		wxApi.registerApp(appId);
	}

	/**
	 * Uses prepay_id from the unified order reply for both prepayId and the package value, with a
	 * fresh nonce and a timestamp in seconds.
	 */
	private void buildPayRequest() {
		payReq.appId = appId;
		payReq.partnerId = partnerId;
		payReq.prepayId = result.get("prepay_id");
		payReq.packageValue = "prepay_id=" + result.get("prepay_id");
		payReq.nonceStr = createNonceStr();
		payReq.timeStamp = String.valueOf(currentTimeSeconds());

		// Names are listed in ascending order and signPayParams joins them in list order, so any
		// added field must keep that order.
		List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
		packageParams.add(new BasicNameValuePair("appid", payReq.appId));
		packageParams.add(new BasicNameValuePair("noncestr", payReq.nonceStr));
		packageParams.add(new BasicNameValuePair("package", payReq.packageValue));
		packageParams.add(new BasicNameValuePair("partnerid", payReq.partnerId));
		packageParams.add(new BasicNameValuePair("prepayid", payReq.prepayId));
		packageParams.add(new BasicNameValuePair("timestamp", payReq.timeStamp));

		payReq.sign = signPayParams(packageParams);
		sendPayRequest();
	}

	/**
	 * Returns the signed request as XML, or null if any step throws. Parameters are added in
	 * ascending name order, and sign is appended only after signing so it is not part of its own
	 * input.
	 */
	private String buildUnifiedOrderXml() {
		StringBuffer entity = new StringBuffer();
		try {
			String nonceStr = createNonceStr();

			entity.append("</xml>");

			List<NameValuePair> unifiedPackageParams = new LinkedList<NameValuePair>();
			unifiedPackageParams.add(new BasicNameValuePair("appid", appId));
			unifiedPackageParams.add(new BasicNameValuePair("body", body));
			unifiedPackageParams
					.add(new BasicNameValuePair("input_charset", "UTF-8"));
			// no_credit is sent only when limitPay is false; when it is true the field is omitted.
			if (!limitPay)
				unifiedPackageParams.add(new BasicNameValuePair("limit_pay", "no_credit"));
			unifiedPackageParams.add(new BasicNameValuePair("mch_id", partnerId));
			unifiedPackageParams
					.add(new BasicNameValuePair("nonce_str", nonceStr));
			unifiedPackageParams.add(new BasicNameValuePair("notify_url", "http://pay.example/notify_url_wx.aspx"));
			unifiedPackageParams.add(new BasicNameValuePair("out_trade_no",
					outTradeNo));
			unifiedPackageParams.add(new BasicNameValuePair("spbill_create_ip",
					""));
			unifiedPackageParams.add(new BasicNameValuePair("total_fee",
					totalFee));
			unifiedPackageParams.add(new BasicNameValuePair("trade_type", "APP"));

			String sign = signUnifiedOrderParams(unifiedPackageParams);
			unifiedPackageParams.add(new BasicNameValuePair("sign", sign));

			String xmlstring = toXml(unifiedPackageParams);
			// Encodes with the platform charset and then decodes each byte as one ISO-8859-1 char,
			// so non-ASCII text in body is carried as raw bytes inside the string.
			return new String(xmlstring.toString().getBytes(), "ISO8859-1");

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The hash input is a random integer from 0 to 9999, so at most 10000 distinct nonces exist.
	 */
	private String createNonceStr() {
		Random random = new Random();
		return HashUtil.hash(String.valueOf(random.nextInt(10000)).getBytes());
	}

	/**
	 * Example: 1700000000123 ms gives 1700000000.
	 */
	private long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	public static PayCallback getCallback() {
		return callback;
	}

	/**
	 * Joins pairs as name=value& in list order, appends key= plus apiKey, hashes the bytes and
	 * upper-cases the result, e.g. appid=A&body=B&...&key=K.
	 */
	private String signUnifiedOrderParams(List<NameValuePair> params) {
		StringBuilder metaSb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			metaSb.append(params.get(i).getName());
			metaSb.append('=');
			metaSb.append(params.get(i).getValue());
			metaSb.append('&');
		}
		metaSb.append("key=");
		metaSb.append(apiKey);
		String sign = HashUtil.hash(metaSb.toString().getBytes()).toUpperCase();
		Log.e("orion", sign);
		return sign;
	}

	/**
	 * Builds the same kind of string as signUnifiedOrderParams, but the hash is returned without
	 * upper-casing.
	 */
	private String signPayParams(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(apiKey);
		String sign = HashUtil.hash(sb.toString().getBytes());
		Log.e("orion", sign);
		return sign;
	}

	private void sendPayRequest() {
		wxApi.sendReq(payReq);
	}

	public static void setCallback(PayCallback callback) {
		WxPayHelper.callback = callback;
	}

	/**
	 * Wraps each pair as <name>value</name> inside one <xml> root, keeping list order; values are
	 * inserted as given.
	 */
	private String toXml(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		sb.append("<xml>");
		for (int i = 0; i < params.size(); i++) {
			sb.append("<" + params.get(i).getName() + ">");

			sb.append(params.get(i).getValue());
			sb.append("</" + params.get(i).getName() + ">");
		}
		sb.append("</xml>");

		Log.e("orion", sb.toString());
		return sb.toString();
	}

	private class PrepayTask extends AsyncTask<Void, Void, Map<String, String>> {
		private ProgressDialog progressDialog;

		@Override
		protected Map<String, String> doInBackground(Void... params) {
			// Runs off the main thread; the reply bytes are decoded with the platform charset.
			byte[] buf = HttpUtil.post(String.format(
					"https://api.mch.weixin.qq.com/pay/unifiedorder"),
					buildUnifiedOrderXml());
			String content = new String(buf);
			Log.e("orion", content);
			Map<String, String> xml = parseXml(content);
			return xml;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Runs on the main thread after the network call, so the dialog is dismissed and the
		 * PayReq is sent from there.
		 */
		@Override
		protected void onPostExecute(Map<String, String> result) {
			AppUtils.dismissDialog(progressDialog, activity);
			WxPayHelper.this.result = result;
			buildPayRequest();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = AppUtils.createProgressDialog(activity, activity
					.getString(R.string.app_tip), false);
		}
	}

	/**
	 * Collects the text of every element except the root <xml> into a map; a repeated tag keeps
	 * its last value, and any parse error returns null.
	 */
	public Map<String, String> parseXml(String xml) {
		try {
			Map<String, String> data = new HashMap<String, String>();
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(xml));
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = xmlParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (!"xml".equals(nodeName)) {
						data.put(nodeName, xmlParser.nextText());
					}
					break;
				}
				eventType = xmlParser.next();
			}

			return data;
		} catch (Exception e) {
		}
		return null;

	}
	/**
	 * Stops with a toast if WeChat is missing; otherwise the prepay task runs and the payment
	 * request follows asynchronously.
	 */
	public void pay() {
		if (!wxApi.isWXAppInstalled()) {
			ToastUtils.show(R.string.weixin_not_detected);
			return;
		}
		new PrepayTask().execute();
	}

	public interface PayCallback {
		public void onSuccess();
	}
}
