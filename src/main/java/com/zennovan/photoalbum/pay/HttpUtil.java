package com.zennovan.photoalbum.pay;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Blocking HTTP for the pay helpers; call it off the main thread. */
public class HttpUtil {
    /**
     * One shared client reuses its connection pool across calls.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * POSTs the XML body and returns the reply's bytes, or null on any failure. The body's chars are
     * sent as ISO-8859-1 bytes: WxPayHelper hands over UTF-8 bytes widened that way.
     */
    public static byte[] post(String url, String body) {
        try {
            RequestBody requestBody = RequestBody.create(MediaType.parse("text/xml"),
                    body.getBytes(StandardCharsets.ISO_8859_1));
            return execute(url, requestBody);
        } catch (Exception e) {
            Log.e("HttpUtil", "POST " + url + " failed", e);
            return null;
        }
    }

    private static byte[] execute(String url, RequestBody requestBody) throws Exception {
        // try-with-resources closes the response on every path, including the early null return.
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).post(requestBody).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.e("HttpUtil", "POST " + url + " failed: " + response.code());
                // A non-2xx reply or one with no body returns null, the same as a thrown failure
                // in post().
                return null;
            }
            return response.body().bytes();
        }
    }
}
