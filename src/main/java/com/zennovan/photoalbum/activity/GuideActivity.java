/*
 * Shows a full-screen image whose address arrives in the launching intent, and closes itself when
 * the entrance animation ends, when the image fails to load, or on a tap. Glide loads the picture
 * scaled to the screen size. Only once the bitmap is ready does the listener start the animation
 * and attach the two tap handlers, so taps before that do nothing. Tapping the image closes this
 * screen and opens WebViewActivity with the target address from the same intent, while tapping the
 * dismiss area just closes it.
 */
package com.zennovan.photoalbum.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dutil.AppUtils;

public class GuideActivity extends BaseActivityForPrivacy {

	private LinearLayout dismissLayout;
	private ImageView adImageView;
	
	private String advPicUrl, targetUrl;

	/**
	 * Consumes every key press, back included, so the screen can only be left by load failure, the
	 * animation ending, or a tap.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
	
	private void startAdAnimation(){
		Animation animation = AnimationUtils.loadAnimation(activityContext, R.anim.guide_ad_show);
		adImageView.startAnimation(animation);
		// The listener is attached right after startAnimation, which is still in time because the
		// animation only begins on a later frame; when it ends, the guide closes on its own.
		animation.setAnimationListener(new Animation.AnimationListener() {  
            @Override  
            public void onAnimationEnd(Animation animation) {  
                closeGuide();  
            }  

            @Override public void onAnimationRepeat(Animation animation) {}  
            @Override public void onAnimationStart(Animation animation) {}  
        }); 
	}
	
	private void closeGuide() {
		this.finish();
		// Passing 0, 0 suppresses the exit transition, so the screen disappears without the
		// default animation.
		GuideActivity.this.overridePendingTransition(0, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar, and the next flag lets the layout extend past the window limits,
		// so the image can cover the whole display.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView(R.layout.activity_guide);
		adImageView = findViewById(R.id.adImageView);
		dismissLayout = findViewById(R.id.dismissLayout);
		
		advPicUrl = getIntent().getStringExtra("intent_adv_pic");
		targetUrl = getIntent().getStringExtra("intent_url");
		// Skips the load when the activity is already finishing, so Glide is not tied to a screen
		// that is being torn down.
		if (!this.isFinishing()) {
			Glide.with(activityContext)
					.load(advPicUrl)
					.asBitmap()
					.dontAnimate()
					.centerCrop()
					.override(
							AppUtils.getScreenWidth(activityContext),
							AppUtils.getScreenHeight(activityContext)) 
					.listener(new RequestListener<String, Bitmap>() {
						@Override
						public boolean onException(
								Exception e,
								String model,
								Target<Bitmap> target,
								boolean isFirstResource) {
							closeGuide();
							// Returning false leaves Glide's own failure handling in place after
							// the screen has been closed.
							return false;
						}

						@Override
						public boolean onResourceReady(
								Bitmap resource,
								String model,
								Target<Bitmap> target,
								boolean isFromMemoryCache,
								boolean isFirstResource) {
							startAdAnimation();
							// 点击图片链接到内置浏览器页面
							adImageView
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Closes the guide first; targetUrl is passed on as
											// read from the intent, null included.
											closeGuide();
											Intent intent = new Intent(
													GuideActivity.this.activityContext,
													WebViewActivity.class);
											intent.putExtra(
													"intent_url",
													targetUrl);
											startActivity(intent);
										}
									});
							// 关闭广告图片
							dismissLayout
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											closeGuide();
										}
									});
							// Returning false lets Glide put the bitmap into adImageView itself.
							return false;
						}
					})
					.into(adImageView);
		}
	}
}
