/*
 * registerComponents hands Glide a StreamLoader.Factory for GlideUrl models that produce
 * InputStream data, and applyOptions leaves the builder's defaults untouched.
 */
package com.zennovan.photoalbum.dutil;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Makes Glide load URLs through StreamLoader (named in the manifest's GlideModule meta-data).
 */
public class StreamGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new StreamLoader.Factory());
    }
}
