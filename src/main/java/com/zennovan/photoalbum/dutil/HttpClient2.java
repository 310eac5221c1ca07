/*
 * Builds a URL-encoded form from the map, skipping any entry with a null key or value. It appends
 * the trimmed endpoint to the server base URL and sends the request asynchronously through one
 * shared OkHttpClient. Every outcome goes through deliver(), including a URL that cannot be built,
 * which is answered like a network failure.
 */
package com.zennovan.photoalbum.dutil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zennovan.photoalbum.R;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a form to an endpoint of the app's server (R.string.server_url). The callback runs exactly
 * once, on the main thread, with the reply body, or with "" on any failure (network error,
 * non-2xx status, empty body), which callers treat as a connection error.
 */
public class HttpClient2 {
    /**
     * Shared by all calls so connections are pooled, with 15 s to connect and 30 s between reads.
     */
    static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static void post(Context context, String endpoint, Map<String, String> params, final ResponseCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        Request request;
        try {
            // A malformed URL makes the builder throw, and a null endpoint throws on trim(); both
            // are caught below.
            request = new Request.Builder()
                    .url(context.getString(R.string.server_url) + endpoint.trim())
                    .header("User-Agent", "android_cxr")
                    .post(form.build())
                    .build();
        } catch (RuntimeException e) {
            deliver(callback, "");
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, "");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body stays "" for a non-2xx status or a missing body.
                String body = "";
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        body = response.body().string();
                    }
                } catch (IOException e) {
                    body = "";
                } finally {
                    // Closing in finally frees the connection even when reading the body throws.
                    response.close();
                }
                deliver(callback, body);
            }
        });
    }

    private static void deliver(final ResponseCallback callback, final String body) {
        // With no callback the request is still sent and its result is dropped.
        if (callback == null) {
            return;
        }
        // OkHttp runs its callbacks on a background thread, so the result is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(body);
            }
        });
    }
}
