/*
 * Shows a swipeable, full-screen set of images from the intent_images extra, starting at
 * intent_position. The same start position goes to both the pager and the circle indicator, so
 * they agree on the first page. The status bar is hidden over a transparent background.
 */
package com.zennovan.photoalbum.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.ImagePagerAdapter;
import com.zennovan.photoalbum.dview.viewpagerindicator.CirclePageIndicator;
import com.zennovan.photoalbum.dview.viewpagerindicator.HackyViewPager;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

public class GestureImagePagerActivity extends BaseActivityForPrivacy{
    private HackyViewPager imagePager;
    private CirclePageIndicator pageIndicator;

    @Override
    protected ImmersionBar buildImmersionBar() {
        return super.buildImmersionBar()
                .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                .transparentStatusBar()
                .statusBarDarkFont(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        Bundle bundle = getIntent().getExtras();
        String[] imageUrls = bundle.getStringArray("intent_images");
        int pagerPosition = bundle.getInt("intent_position", 0);

        imagePager = findViewById(R.id.pager);
        ImagePagerAdapter adapter = new ImagePagerAdapter(imageUrls,this);
        imagePager.setAdapter(adapter);
        imagePager.setCurrentItem(pagerPosition);

        pageIndicator = findViewById(R.id.indicator);
        pageIndicator.setViewPager(imagePager);
        pageIndicator.setCurrentItem(pagerPosition);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press finishes directly instead of going through the base class's back
        // handling; repeat events from a held key fall through to super.onKeyDown.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
