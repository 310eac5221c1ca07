/*
 * Base for the entry screen. It shows an agreement bar whose text carries two tappable links, one
 * to the user agreement page and one to the privacy page. The phone-number and cipher-disk buttons
 * work only while the bar's box is checked; an unchecked tap shakes the bar, and when the shake
 * ends a short tip popup appears at the bar. Subclasses get the agreed flag and the local
 * password, both read from prefs in onCreate. They also get showAgreementDialog, which stores
 * acceptance and then runs initUmeng, or finishes the activity on refusal. A static field exposes
 * the live instance and is cleared in onDestroy.
 */
package com.zennovan.photoalbum.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.widget.tip.TipPopup;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.PackageUtils;
import com.zennovan.photoalbum.openudid.DeviceIdUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.commonsdk.UMConfigure;

public class StartBaseActivity extends BaseActivity {
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns the instance that last ran
	 * onCreate, or null after onDestroy.
	 */
	private static StartBaseActivity instance;
	
	private LinearLayout			bottomBar;					//底部栏
	private ImageView				checkIcon;					//选中图标
	private TextView				cipherDiskButton;			//密码分区按钮
	private TextView				phoneNumButton;				//手机号按钮
	private TextView				agreementText;				//协议文本
	protected boolean				agreed;						//是否已同意协议
	private boolean					checkedState;				//选中状态
	
	//本地密码
	protected String localPwd;
	
	
	/**
	 * Non-null only while a shake runs; shakeBottomBar uses it to ignore taps during the
	 * animation.
	 */
	private TranslateAnimation shakeAnimation;
	
	private TipPopup						tipPopup;					//提示弹窗
	
	private void initContentViews() {
		bottomBar = findViewById(R.id.rl_bottom_bar);
		checkIcon = findViewById(R.id.check_icon);
		cipherDiskButton = findViewById(R.id.btn_cipherdisk);
		phoneNumButton = findViewById(R.id.btn_phone_num);
		agreementText = findViewById(R.id.tv_agreement);
		
		
		
		//同意用户协议
		SpannableStringBuilder agreement = new SpannableStringBuilder();
		//添加说明文本
		agreement.append(getResources().getString(R.string.agreement_bottom));
		//设置隐私政策点击事件
		ClickableSpan privacySpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activityContext, WebViewActivity.class);
				intent.putExtra("intent_url", "http://docs.vaultapp.example/rule_ys.html");
				startActivity(intent);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setFakeBoldText(true);
				ds.setColor(activityContext.getResources().getColor(R.color.link_text));
			}
		};
		//设置用户协议点击事件
		ClickableSpan userSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activityContext, WebViewActivity.class);
				intent.putExtra("intent_url", "http://docs.vaultapp.example/rule_yh.html");
				startActivity(intent);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setFakeBoldText(true);
				ds.setColor(activityContext.getResources().getColor(R.color.link_text));
			}
		};
		// The spans are placed by counting back from the end of the agreement_bottom string, so
		// they depend on its exact wording. The privacy link covers the last 6 characters and the
		// user link the 6 before those, with one character between. For a text of length 40, that
		// is 34 to 40 for privacy and 27 to 33 for the user link.
		agreement.setSpan(privacySpan, agreement.length() - 6, agreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		agreement.setSpan(userSpan, agreement.length() - 13, agreement.length() - 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// LinkMovementMethod makes the ClickableSpans respond to taps; without it the text only
		// draws them.
		agreementText.setMovementMethod(LinkMovementMethod.getInstance());
		agreementText.setText(agreement);
		
	}
	
	
	public static StartBaseActivity getInstance(){
		return instance;
	}
	
	
	/**
	 * Flips checkedState and swaps the check icon. This state is held in memory only and is never
	 * written to prefs.
	 */
	private void toggleChecked(View view){
		checkedState = !checkedState;
		if(checkedState){
			checkIcon.setImageResource(R.drawable.check_agree_on);
		}else{
			checkIcon.setImageResource(R.drawable.check_agree_off);
		}
		
	}
	
	/**
	 * Lets a tap on the agreement text toggle the box too, by forwarding it to the bar's click
	 * listener.
	 */
	private void clickBottomBar(View view){
		bottomBar.performClick();
	}
	
	private void bindListeners() {
		
		bottomBar.setOnClickListener(view -> toggleChecked(view));
		
		agreementText.setOnClickListener(view -> clickBottomBar(view));
		
		phoneNumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断是否同意协议
				if(!checkedState){
					//开始抖动并提示同意
					shakeBottomBar();
					return;
				}
				Intent intent = new Intent(activityContext, PhoneNumActivity.class);
				intent.putExtra("intent_type", 2);
				startActivity(intent);
			}
		});
		
		cipherDiskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!checkedState){
					//开始抖动并提示同意
					shakeBottomBar();
					return;
				}
				Intent intent = new Intent(activityContext, CipherDiskActivity.class);
				intent.putExtra("intent_type", 0);
				startActivity(intent);
			}
		});
		
	}
	
	
	//按钮提示
	private void showTip(){
		// Returns early while a tip is still showing, so repeated taps do not stack popups. Each
		// tip lasts 2000 ms and is anchored at the top of the bottom bar.
		if(tipPopup != null && tipPopup.isShowing()){
			return;
		}
		tipPopup = new TipPopup<>(this)
			.setStyle(R.style.TipPopupAnimation)
			.setDuration(2000)
			.setLayout(R.layout.tip_agreement);
		tipPopup.show(bottomBar,Gravity.TOP,0,AppUtils.dpToPx(activityContext, 7.0F));
		
	}
	
	
	//按钮抖动
	private void shakeBottomBar(){
		if(shakeAnimation != null){
			return;
		}
		// Moves the bar 10 px along x. CycleInterpolator(5) turns this into 5 back-and-forth
		// swings over 600 ms, about 120 ms each.
		shakeAnimation = new TranslateAnimation(0, 10, 0, 0);
		shakeAnimation.setInterpolator(new CycleInterpolator(5));
		shakeAnimation.setDuration(600);
		shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Cleared before the tip is shown, so the next unchecked tap can shake the bar
				// again.
				shakeAnimation = null;
				
				showTip();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			
			}
			
		});
		bottomBar.startAnimation(shakeAnimation);
	}
	
	
	@Override
	protected ImmersionBar buildImmersionBar() {
		return super.buildImmersionBar().barColor(R.color.start_bar_bg).statusBarDarkFont(false);
	}
	
	
	//友盟初始化
	protected void initUmeng(){
		//先进行基础库初始化
		UMConfigure.init(activityContext, UMConfigure.DEVICE_TYPE_PHONE, "");
	}
	
	
	/**
	 * Builds a non-cancelable dialog that only its two buttons close. Agree stores
	 * key_is_agreement as true and then calls initUmeng; disagree closes the dialog and finishes
	 * the activity.
	 */
	protected void showAgreementDialog(){
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
		View contentView = LayoutInflater.from(activityContext).inflate(R.layout.layout_agreement_dialog, null);
		builder.setView(contentView);
		builder.setCancelable(false);
		Dialog dialog = builder.create();
		
		TextView agreeButton = contentView.findViewById(R.id.tv_agree);
		TextView disagreeButton = contentView.findViewById(R.id.tv_disagree);
		TextView textView = contentView.findViewById(R.id.tv_agreement_dialog_text);
		
		
		
		//同意用户协议
		SpannableStringBuilder agreement = new SpannableStringBuilder();
		//添加说明文本
		agreement.append(getResources().getString(R.string.agreement_dialog));
		//设置隐私政策点击事件
		ClickableSpan privacySpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activityContext, WebViewActivity.class);
				intent.putExtra("intent_url", "http://docs.vaultapp.example/rule_ys.html");
				startActivity(intent);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setFakeBoldText(true);
				ds.setColor(activityContext.getResources().getColor(R.color.link_text));
			}
		};
		//设置用户协议点击事件
		ClickableSpan userSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activityContext, WebViewActivity.class);
				intent.putExtra("intent_url", "http://docs.vaultapp.example/rule_yh.html");
				startActivity(intent);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setFakeBoldText(true);
				ds.setColor(activityContext.getResources().getColor(R.color.link_text));
			}
		};
		// Offsets again count from the end of agreement_dialog. The privacy link covers the 6
		// characters ending 20 from the end, and the user link the 6 ending 27 from the end. For
		// length 100, these are 74 to 80 and 67 to 73.
		agreement.setSpan(privacySpan, agreement.length() - 26, agreement.length() - 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		agreement.setSpan(userSpan, agreement.length() - 33, agreement.length() - 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(agreement);
		
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				agreed = true;
				prefs.edit().putBoolean("key_is_agreement", agreed).commit();
				dialog.dismiss();
				
				//初始化友盟
				StartBaseActivity.this.initUmeng();
			}
		});
		
		disagreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		
		dialog.show();
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		agreed = prefs.getBoolean("key_is_agreement", false);
		
		
		// finish only schedules the activity to close, so the rest of onCreate still runs after
		// this check.
		if (!PackageUtils.validatePackage(this, getPackageName())) {
			finish();
		}
		instance = this;
		//读取本地密码
		localPwd = prefs.getString(AppConstants.keyLocalPwd, "");
		//初始化控件
		initContentViews();
		//绑定事件
		bindListeners();
		//尝试初始化设备id
		DeviceIdUtils.initDeviceId(activityContext);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}
}
