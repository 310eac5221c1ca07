/*
 * A Glide model loader for GlideUrl models that returns a UrlStreamFetcher. Before building the
 * fetcher, it can swap an incoming URL for an equal one already held in a cache. The factory owns
 * one cache of 500 entries and shares it with every loader it builds. Equal URLs requested through
 * that factory therefore end up using the same GlideUrl instance.
 */
package com.zennovan.photoalbum.dutil;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class StreamLoader implements ModelLoader<GlideUrl, InputStream> {
    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    public StreamLoader(ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        GlideUrl result = model;
        if (modelCache != null) {
            // The cache key uses 0 for both width and height, so the requested size never affects
            // the lookup. The first URL seen is stored as its own value.
            GlideUrl cached = modelCache.get(model, 0, 0);
            if (cached == null) {
                modelCache.put(model, 0, 0, model);
            } else {
                result = cached;
            }
        }

        return new UrlStreamFetcher(result);
    }

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * One cache per factory. teardown() leaves it as is.
         */
        private final ModelCache<GlideUrl, GlideUrl> cache = new ModelCache<>(500);

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory multiFactory) {
            return new StreamLoader(cache);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
