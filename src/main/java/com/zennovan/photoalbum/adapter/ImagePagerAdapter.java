/*
 * Pages through a fixed array of image paths or urls. It creates one full-screen ImageView per
 * page when the ViewPager asks and removes it when the page is dropped.
 */
package com.zennovan.photoalbum.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

/**
 * One full-screen picture per page, from a local path or a url.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final String[] images;
    private final Activity activity;

    public ImagePagerAdapter(String[] images, Activity activity) {
        // A null array becomes empty, so getCount returns 0 instead of throwing.
        this.images = images == null ? new String[0] : images;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so identity comparison is
        // enough to match a page to its view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(activity).load(images[position]).into(imageView);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
