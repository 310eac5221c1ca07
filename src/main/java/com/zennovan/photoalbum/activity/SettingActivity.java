/*
 * Builds the settings screen. onCreate reads two switch flags from prefs and the share text from
 * the launch intent, binds the views, paints the switch icons, and then attaches the click
 * handlers. Each switch handler writes its flag back under the same prefs key it was read from and
 * repaints its icon, so the stored value and the icon stay in step. Clearing storage goes through
 * a confirm dialog and a storage permission request. It then deletes the app's internal and
 * external directories on a worker thread and returns to the UI thread to reset the size label.
 * The other rows open web pages, the store listing, a share chooser or the recovery screens, or
 * log out by blanking the stored credentials and restarting the launcher activity.
 */
package com.zennovan.photoalbum.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.data.LoadInfoForDB;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.AudioRecorder;
import com.zennovan.photoalbum.dutil.FileUtils;
import com.zennovan.photoalbum.dutil.PermissionHelper;
import com.zennovan.photoalbum.dutil.Permissions;
import com.zennovan.photoalbum.dutil.UpdateChecker;
import com.zennovan.photoalbum.dview.popup.MovePopup;
import com.hjq.toast.ToastUtils;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.util.List;

import org.litepal.LitePal;

public class SettingActivity extends BaseActivityForPrivacy {
	private RelativeLayout			changeAppNameItem;				//更改应用名称
	private RelativeLayout			clearCacheItem;					//清除缓存
	private RelativeLayout			deletePicItem;					//删除原图开关
	private RelativeLayout			updateCheckItem;				//版本更新
	private RelativeLayout			aboutItem;						//关于我们
	private RelativeLayout			userAgreementItem;				//用户协议
	private RelativeLayout			privacyItem;					//隐私政策
	private RelativeLayout			accountDestroyItem;				//注销账号
	private RelativeLayout			rateItem;						//给我们评分
	private RelativeLayout			shareItem;						//分享给好友
	
	private RelativeLayout			logoutItem;						//退出当前账号
	
	private RelativeLayout			openShootItem;					//开启拍摄
	private RelativeLayout			recoverItem;					//图片找回
	
	private TextView				versionText;					//版本号
	private TextView				cacheSizeText;					//缓存大小
	private ImageView				deletePicIcon;					
	
	private ImageView				changeAppNameTipImage;				//更改应用名称角标
	
	private Dialog					progressDialog;
	
	/**
	 * Mirrors the is_del_pic preference: it is read in onCreate and written back on every change
	 * made through the delete-original switch.
	 */
	private boolean					deletePicEnabled;
	
	private ImageView				openShootIcon;					//开启拍摄图标
	private boolean					openShootEnabled;				//是否开启拍摄
	
	/**
	 * Kept in a field so that the popup's own click handler can dismiss it; each tap on the
	 * recover row replaces it with a new popup.
	 */
	private MovePopup recoverPopup;
	
	private String					shareText;					//分享的内容
	/**
	 * Only read in onCreate, where it is appended to a non-empty share subject.
	 */
	private String					shareUrl;
	
	
	/**
	 * Sums the sizes of the internal files and cache directories, and adds the external cache and
	 * files directories only when external storage is mounted. A total of zero leaves the label
	 * blank instead of showing a formatted zero.
	 */
	private void updateCacheSize() {
		File internalFileDir = activityContext.getFilesDir();
		File internalCacheDir = activityContext.getCacheDir();
		long totalSize = FileUtils.getFolderSize(internalFileDir) + FileUtils.getFolderSize(internalCacheDir);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File externalCacheDir = activityContext.getExternalCacheDir();
			File externalFileDir = activityContext.getExternalFilesDir(null);
			totalSize += FileUtils.getFolderSize(externalCacheDir) + FileUtils.getFolderSize(externalFileDir);
		}
		
		if (totalSize > 0) {
			String text = FileUtils.formatFileSize(totalSize);
			cacheSizeText.setText(text);
		} else {
			cacheSizeText.setText("");
		}
	}
	
	
	/**
	 * Runs on a worker thread from the clear-cache dialog, so it must not touch views. Files are
	 * deleted first. Then only LoadInfoForDB rows with status 6 are removed, the download records
	 * are cleared, and the downloads are paused. TransmitActivity is flagged to reload so it does
	 * not show stale state.
	 */
	private void clearAllData() {
		clearCacheDir(activityContext);
		clearFilesDir(activityContext);
		clearExternalCache(activityContext);
		clearExternalFiles(activityContext);
		//删除状态为6的记录
		LitePal.deleteAll(LoadInfoForDB.class, " status = ?", "6");
		DownloadManager.getInstance().clear();
		OkDownload.getInstance().pauseAll();
		TransmitActivity.needsReload = true;
	}
	
	
	
	/**
	 * Must run after setContentView, since every lookup searches the inflated layout. titleText,
	 * backIcon, prefs and activityContext are not declared in this class, so they come from a
	 * superclass.
	 */
	private void initContentViews() {
		titleText.setText(R.string.setting_title);
		backIcon.setVisibility(View.VISIBLE);
		changeAppNameItem = findViewById(R.id.rl_change_appname);
		clearCacheItem = findViewById(R.id.rl_clear_cache);
		deletePicItem = findViewById(R.id.rl_pic_del);
		updateCheckItem = findViewById(R.id.rl_update_check);
		aboutItem = findViewById(R.id.rl_aboutus);
		userAgreementItem = findViewById(R.id.rl_yhxy);
		privacyItem = findViewById(R.id.rl_yszc);
		accountDestroyItem = findViewById(R.id.rl_advice);
		rateItem = findViewById(R.id.rl_rate);
		shareItem = findViewById(R.id.rl_share);
		logoutItem = findViewById(R.id.rl_logout);
		openShootItem = findViewById(R.id.rl_open_shoot);
		recoverItem = findViewById(R.id.rl_pic_recover);
		versionText = findViewById(R.id.version_txt);
		cacheSizeText = findViewById(R.id.cache_size_txt);
		deletePicIcon = findViewById(R.id.pic_del_icon);
		changeAppNameTipImage = findViewById(R.id.iv_cache_tip);
		openShootIcon = findViewById(R.id.iv_open_shoot);
		versionText.setText("V" + AppUtils.getVersionName(activityContext));
		//更新缓存大小
		updateCacheSize();
		//未点击过更改应用名称时显示角标
		
		if (!prefs.getBoolean("change_app_click", false)) {
			changeAppNameTipImage.setVisibility(View.VISIBLE);
		} else {
			changeAppNameTipImage.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Paints the camera switch from openShootEnabled; call it after every change to that flag.
	 */
	private void updateOpenShootIcon() {
		if(openShootEnabled){
			openShootIcon.setImageResource(R.drawable.switch_on);
		}else{
			openShootIcon.setImageResource(R.drawable.switch_off);
		}
	}
	
	
	/**
	 * Same pattern as updateOpenShootIcon, driven by deletePicEnabled.
	 */
	private void updateDeletePicIcon() {
		if(deletePicEnabled){
			deletePicIcon.setImageResource(R.drawable.del_switch_on);
		}else{
			deletePicIcon.setImageResource(R.drawable.del_switch_off);
		}
	}
	
	/**
	 * Needs initContentViews to have run first; every listener targets a field it assigns.
	 */
	private void initListeners() {
		
		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a synthetic back key-down through onKeyDown, so the back arrow takes the
				// same path as the hardware back key.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});
		
		changeAppNameItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activityContext, ChangeAppnameActivity.class);
				startActivity(intent);
				//隐藏角标
				changeAppNameTipImage.setVisibility(View.GONE);
			}
		});
		
		updateCheckItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateChecker checker = new UpdateChecker(true, activityContext);
				checker.checkUpdate();
			}
		});
		
		
		clearCacheItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearCacheDialog();
			}
		});
		
		deletePicItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning the option on needs confirmation: showDeletePicDialog sets and stores
				// the flag only on confirm. Turning it off takes effect at once.
				if (!deletePicEnabled) {
					showDeletePicDialog();
				} else {
					deletePicEnabled = false;
					// commit writes synchronously, so the value is saved before the icon repaints.
					prefs.edit().putBoolean("is_del_pic", deletePicEnabled).commit();
					updateDeletePicIcon();
				}
			}
		});
		
		aboutItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activityContext, WebViewActivity.class);
				intent.putExtra("intent_url", "http://vaultapp.example/our.html");
				startActivity(intent);
			}
		});
		
		userAgreementItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activityContext, WebViewActivity.class);
				intent.putExtra("intent_url", "http://docs.vaultapp.example/rule_yh.html");
				startActivity(intent);
			}
		});
		privacyItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activityContext, WebViewActivity.class);
				intent.putExtra("intent_url", "http://docs.vaultapp.example/rule_ys.html");
				startActivity(intent);
			}
		});
		
		accountDestroyItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activityContext, AdviceActivity.class);
				intent.putExtra("intent_type", 1);//注销账号
				startActivity(intent);
			}
		});
		
		rateItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//评分
				try {
					// The market scheme needs a store app to handle it. If none is installed,
					// startActivity throws, and the catch swallows the error so the tap does
					// nothing.
					Uri uri = Uri.parse("market://details?id=" + getPackageName());
					Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
					goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(goMarket);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		shareItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);  
				intent.setType("text/plain");  
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.menu_share));
				// shareText was built in onCreate from the launch extras or a fixed default, so it
				// is never empty here.
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Wrapping the intent in a chooser makes the system ask which app to use each
				// time.
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_chooser_title)));
			}
		});
		
		updateCheckItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateChecker checker = new UpdateChecker(true, activityContext);
				checker.checkUpdate();
			}
		});
		
		logoutItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogoutDialog();
			}
		});
		
		recoverItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup is built on each tap. Its handler dismisses the popup first, then
				// opens PicRecoverActivity with intent_type 0 for the local tab or 1 for the cloud
				// tab, and ignores any other view id.
				recoverPopup = new MovePopup(activityContext, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (recoverPopup != null) {
							recoverPopup.dismiss();
						}
						Intent intent = new Intent();
						switch (view.getId()){
							case R.id.tv_tab_local:
								intent.setClass(activityContext, PicRecoverActivity.class);
								intent.putExtra("intent_type", 0);
								startActivity(intent);
								break;
							case R.id.tv_tab_cloud:
								intent.setClass(activityContext, PicRecoverActivity.class);
								intent.putExtra("intent_type", 1);
								startActivity(intent);
								break;
						}
					}
				});
				recoverPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0 ,0);
			}
		});
		
		openShootItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning the switch off needs no permission and applies at once; turning it on
				// depends on the platform version.
				if(openShootEnabled){
					openShootEnabled = false;
					prefs.edit().putBoolean("is_open_shoot", openShootEnabled).commit();
					updateOpenShootIcon();
				}else{
					// From API 23 permissions are granted at runtime. The switch turns on only
					// when every permission in Permissions.SHOOT is granted; a partial grant or a
					// denial stores false.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						PermissionHelper.requestPermissions(SettingActivity.this, Permissions.SHOOT, new PermissionHelper.PermissionListener() {
							@Override
							public void onGranted(List<String> granted, boolean all) {
								if(all){
									openShootEnabled = true;
									showCameraPermissionTip();
								}else{
									openShootEnabled = false;
								}
								prefs.edit().putBoolean("is_open_shoot", openShootEnabled).commit();
								updateOpenShootIcon();
							}
							
							@Override
							public void onDenied(List<String> denied, boolean never) {
								openShootEnabled = false;
								prefs.edit().putBoolean("is_open_shoot", openShootEnabled).commit();
								updateOpenShootIcon();
							}
						});
					}else{
						// Below API 23 there is no runtime request, so access is probed instead by
						// opening and releasing the camera and by starting and stopping a
						// recording. Any exception from either probe leaves the switch off.
						try {
							Camera		camera;
							camera = Camera.open();
							camera.release();
							
							AudioRecorder	audioRecorder;
							audioRecorder = AudioRecorder.getInstance();
							audioRecorder.startRecord();
							audioRecorder.stopRecord();
							
							openShootEnabled = true;
						} catch (Exception e) {
							openShootEnabled = false;
						}
						
						// The flag is stored and the icon repainted on both outcomes; the tip
						// dialog appears only when the probe succeeded.
						prefs.edit().putBoolean("is_open_shoot", openShootEnabled).commit();
						updateOpenShootIcon();
						
						if(openShootEnabled){
							showCameraPermissionTip();
						}
					}
				}
			}
		});
		
	}
	
	
	/**
	 * The storage permission is requested only after the user confirms. If it is denied, nothing
	 * happens and no message is shown.
	 */
	private void showClearCacheDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
		builder.setMessage(R.string.clear_cache_confirm)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					PermissionHelper.requestPermissions(SettingActivity.this, Permissions.STORAGE, new PermissionHelper.PermissionListener() {
						@Override
						public void onGranted(List<String> granted, boolean all) {
							// The loading dialog is created before the worker thread starts and is
							// dismissed inside runOnUiThread. The label is set to empty directly,
							// which matches what updateCacheSize shows for a zero total.
							progressDialog = AppUtils.createLoadingDialog(activityContext);
							new Thread(() -> {
								clearAllData();
								runOnUiThread(() -> {
									AppUtils.dismissDialog(progressDialog, SettingActivity.this);
									ToastUtils.show(R.string.cache_cleared);
									cacheSizeText.setText("");
								});
							}).start();
						}
						
						@Override
						public void onDenied(List<String> denied, boolean never) {
						
						}
					});
					
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		// A non-cancelable dialog ignores back presses and outside taps, so it closes only through
		// one of its buttons; the other dialogs here do the same.
		builder.setCancelable(false);
		builder.create().show();
	}
	
	
	private void showDeletePicDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
		builder.setMessage(R.string.del_original_tip)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					deletePicEnabled = true;
					prefs.edit().putBoolean("is_del_pic", deletePicEnabled).commit();
					updateDeletePicIcon();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		builder.setCancelable(false);
		builder.create().show();
	}
	
	private void showLogoutDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
		builder.setMessage(R.string.logout_confirm)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// All three credential keys are blanked in one editor, so a single commit
					// clears them together.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(AppConstants.keyUserId, "");
					editor.putString(AppConstants.keyLocalPwd, "");
					//清空伪装密码
					editor.putString(AppConstants.keyLocalFakePwd, "");
					editor.commit();
					
					//先判断主界面是否存在，如果存在，中止主界面
					if(MainTabActivity.getInstance() != null){
						MainTabActivity.getInstance().finish();
					}
					SettingActivity.this.finish();
					
					Intent	intent = new Intent();
					// The activity to restart is looked up by the class name stored under
					// launcher_classname. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an
					// existing instance of that activity.
					intent.setClassName(activityContext, prefs.getString("launcher_classname", ""));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		builder.setCancelable(false);
		builder.create().show();
	}
	
	
	/**
	 * For information only: it has one button that just dismisses it, and it is shown after the
	 * shoot switch turns on.
	 */
	private void showCameraPermissionTip(){
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
		builder.setMessage(R.string.open_shoot_tip)
			.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		builder.setCancelable(false);
		builder.create().show();
	}
	
	/**
	 * 清除外部缓存目录
	 * @param context
	 */
	public void clearExternalCache(Context context) {
		// Both external cleaners skip silently when storage is not mounted, which matches the
		// check in updateCacheSize.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			AppUtils.deleteRecursively(context.getExternalCacheDir(),activityContext);
		}
	}
	
	/**
	 * 清除外部文件目录
	 * @param context
	 */
	public void clearExternalFiles(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			AppUtils.deleteRecursively(context.getExternalFilesDir(null),activityContext);
		}
	}
	
	/**
	 * 清除内部文件目录
	 * @param context
	 */
	
	public void clearFilesDir(Context context)
	{
		AppUtils.deleteRecursively(context.getFilesDir(),activityContext);
	}
	
	/**
	 * 清除内部缓存目录
	 * @param context
	 */
	public void clearCacheDir(Context context)
	{
		AppUtils.deleteRecursively(context.getCacheDir(),activityContext);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		// Both flags are read before initContentViews and the icon updates, because the icon images
		// depend on them.
		deletePicEnabled = prefs.getBoolean("is_del_pic", false);
		
		openShootEnabled = prefs.getBoolean("is_open_shoot", false);
		
		//获取传入的分享内容
		shareText = getIntent().getStringExtra("ShareSubject");
		shareUrl = getIntent().getStringExtra("ShareUrl");
		// A non-empty ShareSubject is joined to ShareUrl with two spaces, e.g. subject "Album" and
		// url "u" give "Album  u". Otherwise a fixed default text is used and ShareUrl is ignored.
		if (!TextUtils.isEmpty(shareText)) {
			shareText = shareText + "  " + shareUrl;
		} else {
			shareText = "口袋相册 - 伪装成计算器的私人云盘";
		}
		
		
		
		// Must run before updateDeletePicIcon and initListeners, since both use the views it looks
		// up.
		initContentViews();
		updateDeletePicIcon();
		
		initListeners();
		
		//更新开启拍摄图标
		updateOpenShootIcon();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
