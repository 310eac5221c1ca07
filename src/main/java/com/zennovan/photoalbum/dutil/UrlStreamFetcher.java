/*
 * Implements Glide's DataFetcher over OkHttp. loadData copies the GlideUrl's headers onto a
 * blocking request made with HttpClient2.client, rejects non-success replies, and returns the body
 * stream, wrapped by FileCrypto.decrypt when the URL contains "DD.". The call, response and stream
 * are kept in fields so that cancel can abort the call from another thread and cleanup can close
 * what loadData opened.
 */
package com.zennovan.photoalbum.dutil;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches an image URL for Glide; "DD." objects are stored encrypted and are decrypted on the way.
 */
public class UrlStreamFetcher implements DataFetcher<InputStream> {
    private final GlideUrl url;
    /**
     * volatile because cancel may run on a different thread from the one running loadData.
     */
    private volatile Call call;
    private Response response;
    private InputStream stream;

    public UrlStreamFetcher(GlideUrl url) {
        this.url = url;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        Request.Builder builder = new Request.Builder().url(url.toStringUrl());
        for (Map.Entry<String, String> header : url.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        call = HttpClient2.client.newCall(builder.build());
        response = call.execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("HTTP " + response.code() + " for " + url.toStringUrl());
        }
        stream = response.body().byteStream();
        // This is a plain substring test on the whole URL, so any URL containing those three
        // characters is decrypted.
        if (url.toStringUrl().contains("DD.")) {
            stream = FileCrypto.decrypt(stream);
        }
        return stream;
    }

    @Override
    public void cleanup() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
        }
        if (response != null) {
            response.close();
        }
    }

    @Override
    public String getId() {
        // The cache key is the cleaned URL, so URLs that AppUtils.cleanUrl maps to the same string
        // share one cached image.
        return AppUtils.cleanUrl(url.toStringUrl());
    }

    @Override
    public void cancel() {
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }
}
