/*
 * Hosts four activity tabs (pictures, videos, transfer, account) in a TabHost, under bottom views
 * whose selected state follows currentTab. The add button opens a menu. That menu starts album
 * pickers or the sound recorder, or it opens a second popup that asks for permissions and then
 * starts the camera or the video recorder. Camera and recorder results become LoadInfoForDB rows
 * queued for upload; the page then switches to the transfer tab and sends a local broadcast. The
 * static instance is set in onCreate and cleared in onDestroy. The popups pass it to permission
 * requests, and other code reaches it through getInstance. The back key opens a lock screen
 * instead of leaving.
 */
package com.zennovan.photoalbum.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.LoadInfoForDB;
import com.zennovan.photoalbum.dutil.PermissionHelper;
import com.zennovan.photoalbum.dutil.Permissions;
import com.zennovan.photoalbum.dview.popup.FolderActionPopup;
import com.zennovan.photoalbum.dview.popup.SelectionMenuPopup;
import com.gyf.immersionbar.ImmersionBar;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

/**
 * 主界面
 */
public class MainTabActivity extends TabActivity implements View.OnClickListener {
	
	/** 实例对象 */
	private static MainTabActivity instance;
	/** Activity上下文 */
    private Context context;

	/** 界面控件 */
	private TabHost tabHost;
	/** 选中状态 */
	private int currentTab = 0;
	/** 布局 */
	private View tabPicView, tabVideoView, tabUploadView, tabAccountView;
	/**
	 * Tapping it opens the add menu; clickAddButton does the same from code.
	 */
	private LinearLayout addButton;
	/** 弹出菜单 */
	private SelectionMenuPopup addMenuPopup;
	/**
	 * Built once in initPopups and reused, while addMenuPopup is rebuilt on every add tap.
	 */
	private FolderActionPopup picVideoPopup;

	/** 配置类 */
    protected SharedPreferences prefs;

    /** 沉浸式布局对象 */
	private ImmersionBar immersionBar;

	/**
	 * Set just before the camera starts and read again when request 111 returns.
	 */
	private String tempPhotoPath = "";
	/**
	 * Filled from the recorder's "intent_path" result extra.
	 */
	private String tempVideoPath = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		// Must be set before initPopups, since the popup listeners pass getInstance() to
		// permission requests.
		instance = MainTabActivity.this;

	    // 获取Context
	    context = MainTabActivity.this;
		// 获取配置类对象
	    prefs = getSharedPreferences("pre_calc",
				MODE_PRIVATE);

	    // Order matters: initTabs sets tabHost and addButton, which addTabs and initPopups then
	    // use.
	    initTabs();
		addTabs();
		initPopups();
		// 初始化沉浸式
        getImmersionBar().init();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, getInstance returns null until a new instance is created.
        instance = null;
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consumes the back key-down by opening CipherDiskActivity when the lock type is 0 or
		// unset, or CalcActivity otherwise. Returning true keeps the tab activity from closing on
		// back.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = new Intent();
			if (prefs.getInt(AppConstants.keyLockType, 0) == 0) {
				intent.setClass(context, CipherDiskActivity.class);
			} else {
				intent.setClass(context, CalcActivity.class);
			}
			startActivity(intent);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
    
	@Override
	public void onClick(View v) {
		// Indices follow the order in addTabs: 0 pictures, 1 videos, 2 transfer, 3 account. A tap
		// on the tab already shown returns early.
		switch (v.getId()) {
			case R.id.tab_pic_view: {
				if (currentTab == 0) {
					return;
				}
				currentTab = 0;
				tabHost.setCurrentTab(currentTab);
				updateTabSelection(currentTab);
				break;
			}
			case R.id.tab_video_view: {
				if (currentTab == 1) {
					return;
				}
				currentTab = 1;
				tabHost.setCurrentTab(currentTab);
				updateTabSelection(currentTab);
				break;
			}
			case R.id.tab_upload_view: {
				if (currentTab == 2) {
					return;
				}
				currentTab = 2;
				tabHost.setCurrentTab(currentTab);
				updateTabSelection(currentTab);
				break;
			}
			case R.id.tab_account_view: {
				if (currentTab == 3) {
					return;
				}
				currentTab = 3;
				tabHost.setCurrentTab(currentTab);
				updateTabSelection(currentTab);
				break;
			}
			default:
				break;
		}
	}
   
	/**
	 * 初始化底部导航栏
	 */
	private void initTabs() {
		// 获取容器
		tabHost = this.getTabHost();
		// 获取布局
		tabPicView = findViewById(R.id.tab_pic_view);
		tabVideoView = findViewById(R.id.tab_video_view);
		tabUploadView = findViewById(R.id.tab_upload_view);
		tabAccountView = findViewById(R.id.tab_account_view);
		addButton = findViewById(R.id.add_button);

		// 初始化控件
		ImageView pic = tabPicView.findViewById(R.id.tab_image_view);
		// These bottom views come from the activity layout and are the ones users tap; the
		// indicators built in addTabView are separate views.
		pic.setImageResource(R.drawable.tabbar_privacy_selector);
		TextView picTitle = tabPicView.findViewById(R.id.tab_title_text);
		picTitle.setText(R.string.tab_label_pic);
		ImageView video = tabVideoView.findViewById(R.id.tab_image_view);
		video.setImageResource(R.drawable.tabbar_video_selector);
		TextView videoTitle = tabVideoView.findViewById(R.id.tab_title_text);
		videoTitle.setText(R.string.tab_label_video);
		ImageView upload = tabUploadView.findViewById(R.id.tab_image_view);
		upload.setImageResource(R.drawable.tabbar_cloud_selector);
		TextView uploadTitle = tabUploadView.findViewById(R.id.tab_title_text);
		uploadTitle.setText(R.string.tab_label_upload);
		ImageView account = tabAccountView.findViewById(R.id.tab_image_view);
		account.setImageResource(R.drawable.tabbar_account_selector);
		TextView accountTitle = tabAccountView.findViewById(R.id.tab_title_text);
		accountTitle.setText(R.string.tab_label_account);
		// 设置监听
		tabPicView.setOnClickListener(this);
		tabVideoView.setOnClickListener(this);
		tabUploadView.setOnClickListener(this);
		tabAccountView.setOnClickListener(this);
		// 设置默认选中项状态
		updateTabSelection(currentTab);
		// 设置角标
		int count = LitePal.where("status <> ?", "6").find(LoadInfoForDB.class).size();
		// The badge shows how many transfer records have a status other than "6"; this count is
		// taken once, when the screen is created.
		updateBadge(count);
	}

	/**
	 * 添加导航栏元素
	 */
	private void addTabs() {
		// 图片导航栏
		Intent picIntent = new Intent(this, PrivacyFolderActivity.class);
		// The pictures and videos tabs host the same activity, told apart by intent_type 0 or 1.
		picIntent.putExtra("intent_type", 0);
		addTab("pic", R.string.tab_label_pic, picIntent, R.drawable.tabbar_privacy_selector);
		// 视频导航栏
		Intent videoIntent = new Intent(this, PrivacyFolderActivity.class);
		videoIntent.putExtra("intent_type", 1);
		addTab("video", R.string.tab_label_video, videoIntent, R.drawable.tabbar_video_selector);
		// 传输导航栏
		Intent uploadIntent = new Intent(this, TransmitActivity.class);
		addTab("upload", R.string.tab_label_upload, uploadIntent, R.drawable.tabbar_cloud_selector);
		// 账号导航栏
		Intent accountIntent = new Intent(this, AccountActivity.class);
		addTab("account", R.string.tab_label_account, accountIntent, R.drawable.tabbar_account_selector);
		// 设置默认显示tab
		tabHost.setCurrentTab(currentTab);
	}

	/**
	 * 更新底部导航栏展示效果
	 */
	private void updateTabSelection(int currentTab) {
		// Keeps exactly one of the four views selected; a value outside 0 to 3 leaves all states
		// unchanged.
		if (currentTab == 0) {
			tabPicView.setSelected(true);
			tabVideoView.setSelected(false);
			tabUploadView.setSelected(false);
			tabAccountView.setSelected(false);
		} else if (currentTab == 1) {
			tabPicView.setSelected(false);
			tabVideoView.setSelected(true);
			tabUploadView.setSelected(false);
			tabAccountView.setSelected(false);
		} else if (currentTab == 2) {
			tabPicView.setSelected(false);
			tabVideoView.setSelected(false);
			tabUploadView.setSelected(true);
			tabAccountView.setSelected(false);
		} else if (currentTab == 3) {
			tabPicView.setSelected(false);
			tabVideoView.setSelected(false);
			tabUploadView.setSelected(false);
			tabAccountView.setSelected(true);
		}
	}

	/**
	 * 初始化底部弹出框
	 */
	private void initPopups() {
        // Each action first dismisses the popup, then asks for the needed permissions, and
        // continues in a callback once they are granted.
        picVideoPopup = new FolderActionPopup(context, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 关闭弹出菜单
                if (picVideoPopup != null) {
                    picVideoPopup.dismiss();
                }

				switch (v.getId()) {
                    // 相机图标点击事件
                    case R.id.rl_pic_action: {
						PermissionHelper.requestPermissions(MainTabActivity.getInstance(), Permissions.TAKE_PHOTO, new TakePhotoCallback());
						break;
                    }
                    // 录像图标点击事件
                    case R.id.rl_video_action: {
						PermissionHelper.requestPermissions(MainTabActivity.getInstance(), Permissions.RECORD_VIDEO, new RecordVideoCallback());
                        break;
                    }
                    default:
                        break;
                }
            }

			// A local class inside the anonymous listener, so it can use the activity's context,
			// startActivityForResult and tempPhotoPath.
			class TakePhotoCallback extends PermissionHelper.Callback {

                @Override
                public void onGranted(List<String> permissions, boolean all) {
                    openPicUpload(permissions, all);
                }

                /**
                 * 拍照上传
                 */
                private void openPicUpload(List<String> permissions, boolean all) {
                    // 初始化存储路径
                    File fileDir = new File(AppConstants.imageDir);
                    // Makes sure the image folder exists, then creates an empty "pic_<millis>.jpg"
                    // file there for the camera to write into.
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                    // 初始化文件名
                    String fileName = "pic_" + System.currentTimeMillis() + ".jpg";
                    // 初始化文件路径
                    tempPhotoPath = AppConstants.imageDir + fileName;
                    // 处理并保存图片信息
                    File pic = new File(tempPhotoPath);
                    // A failed creation is ignored here; the exists check below decides whether
                    // the camera starts.
                    try {
                        pic.createNewFile();
                    } catch (Exception e) {
                    }
                    if (pic.exists()) {
                        // 调用Android本地相机进行拍照
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // From Android N on, the file is shared through a content URI from the
                        // FileProvider with authority package name plus ".fileprovider", because
                        // plain file URIs can't be handed to other apps there. Older versions use
                        // the file URI directly.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?  FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", pic) : Uri.fromFile(pic));
                        // Request 111 is handled in onActivityResult. BaseActivity.initialized is
                        // then set to true, and it is cleared again 500 ms after the camera
                        // returns.
                        startActivityForResult(intent, 111);
                        // 回调onResume添加去锁屏控制变量
                        BaseActivity.initialized = true;
                    }
                }
            }

			class RecordVideoCallback extends PermissionHelper.Callback {

                // 申请成功
                @Override
                public void onGranted(List<String> permissions, boolean all) {
                    openVideoRecord(permissions, all);
                }

                /**
                 * 打开录像
                 */
                private void openVideoRecord(List<String> permissions, boolean all) {
                    // 仅在全部权限都已授予时启动录像界面
                    if (all) {
                        // Starts only when every requested permission was granted; the result
                        // comes back as request 112.
                        Intent intent = new Intent(context, RecorderVideoActivity.class);
                        startActivityForResult(intent, 112);
                    }
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Rebuilt on every tap so that it reflects the current "is_open_shoot" preference,
            	// which defaults to false.
            	addMenuPopup = new SelectionMenuPopup(context, prefs.getBoolean("is_open_shoot", false), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 关闭弹出菜单
						if (addMenuPopup != null) {
							addMenuPopup.dismiss();
						}

						// 整体栏目
						Intent intent = null;
						// intent is only used by the sound-recorder case.
						switch (v.getId()) {
							// 本地选择图片上传
							case R.id.rl_album_pic: {
								// Both album entries ask for the ALBUM permissions, then open
								// AlbumImageGridActivity in upload mode, with intent_type 0 for
								// pictures or 1 for videos, under request 103.
								PermissionHelper.requestPermissions(MainTabActivity.getInstance(), Permissions.ALBUM, new AlbumPicCallback());
								break;
							}
							// 本地选择视频上传
							case R.id.rl_album_video: {
								PermissionHelper.requestPermissions(MainTabActivity.getInstance(), Permissions.ALBUM, new AlbumVideoCallback());
								break;
							}
                            // 拍照片或视频上传
                            case R.id.rl_camear: {
                                // Opens the camera/video popup from initPopups, anchored at the
                                // bottom of the screen.
                                picVideoPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                break;
                            }
							// 录音上传
							case R.id.rl_audio_recorder: {
								// Started without a permission request and without waiting for a
								// result.
								intent = new Intent(context, RecordSoundActivity.class);
								startActivity(intent);
								break;
							}
							default:
								break;
						}
					}

					class AlbumPicCallback extends PermissionHelper.Callback {

						@Override
						public void onGranted(List<String> permissions, boolean all) {
							openPicUpload(permissions, all);
						}

						/**
						 * 本地选择图片上传
						 */
						private void openPicUpload(List<String> permissions, boolean all) {
							// 构建跳转Intent
							Intent intent = new Intent(context, AlbumImageGridActivity.class);
							// 设置为传输
							intent.putExtra("intent_is_upload", true);
							// 设置为图片
							intent.putExtra("intent_type", 0);
							// 启动跳转
							startActivityForResult(intent, 103);
						}
					}

					class AlbumVideoCallback extends PermissionHelper.Callback {

						@Override
						public void onGranted(List<String> permissions, boolean all) {
							openVideoUpload(permissions, all);
						}

						/**
						 * 本地选择视频上传
						 */
						private void openVideoUpload(List<String> permissions, boolean all) {
							// 构建跳转Intent
							Intent intent = new Intent(context, AlbumImageGridActivity.class);
							// 设置为传输
							intent.putExtra("intent_is_upload", true);
							// 设置为视频
							intent.putExtra("intent_type", 1);
							// 启动跳转
							startActivityForResult(intent, 103);
						}
					}
				});
            	// 显示自定义Popup
				addMenuPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }

        });
    }

	/**
	 * Resolves the label resource to a string, then builds the tab.
	 */
	private void addTab(String tabId, int labelId, Intent intent, int drawableId) {
		addTabView(
				tabId,
				getResources().getString(labelId),
				intent,
				drawableId);
	}

	/**
	 * Each tab's content is the activity that the intent launches inside the TabHost, and a
	 * freshly inflated tab_select_view serves as its indicator.
	 */
	private void addTabView(String tabId, String label, Intent intent, int drawable) {
		// 获取tab布局
		View tabView = LayoutInflater.from(this).inflate(
				R.layout.tab_select_view, null);		
		// 获取图片对象
		ImageView tabImageView = tabView.findViewById(R.id.tab_image_view);
		tabImageView.setImageResource(drawable);
		// 获取标题对象
		TextView titleText = tabView.findViewById(R.id.tab_title_text);
		titleText.setText(label);
		// 生成TabSpec对象
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabId).setIndicator(tabView)
				.setContent(intent);
		tabHost.addTab(tabSpec);
	}

	protected ImmersionBar createImmersionBar() {
		// Not full screen, dark status-bar text on the bg_status_bar color, and no keyboard
		// adjustment by the library.
		return ImmersionBar.with(this).fullScreen(false).statusBarDarkFont(true).statusBarColor(R.color.bg_status_bar).keyboardEnable(false);
	}
  
	public ImmersionBar getImmersionBar() {
        // Created on first use and then reused; onCreate calls init on it once.
        if (immersionBar == null) {
            immersionBar = createImmersionBar();
        }
        return immersionBar;
    }

	public static MainTabActivity getInstance() {
        return instance;
    }

	public void clickAddButton() {
		// performClick runs the listener set in initPopups, so the add menu opens as if the button
		// were tapped.
		addButton.performClick();
	}
	
	public void showUploadTab() {
		// Does the same as tapping the transfer tab, but without the already-selected check.
		currentTab = 2;
		tabHost.setCurrentTab(currentTab);
		updateTabSelection(currentTab);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		switch (requestCode) {
			// The delayed reset runs on every camera return, whatever the result code, so
			// BaseActivity.initialized is cleared 500 ms later.
			case 111: {
				// 控制从用户界面回来不会直接锁屏
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						BaseActivity.initialized = false;
					}

				}, 500);
				// 执行上传
				if (resultCode == Activity.RESULT_OK) {
					LoadInfoForDB loadInfoForDB = new LoadInfoForDB();
					// 处理文件名
					int picNameNum = prefs.getInt("pic_name_num", 0);
					picNameNum = picNameNum + 1;
					loadInfoForDB.setFileName(picNameNum + ".jpg");
					prefs.edit().putInt("pic_name_num", picNameNum).commit();
					// 文件夹ID，0为根目录
					loadInfoForDB.setFolderID(0);
					// 存储路径
					loadInfoForDB.setFilePath(tempPhotoPath);
					loadInfoForDB.setLoadType(1);
					// 图片类型
					loadInfoForDB.setPicType(0);
					// 处理状态，1为加入上传队列
					loadInfoForDB.setStatus(1);
					// 文件大小
					loadInfoForDB.setSize(new File(tempPhotoPath).length());
					// 创建时间
					loadInfoForDB.setCreateTime(new Date().getTime());
					// 删除源文件
					loadInfoForDB.setIsMustDelLocalPath(true);
					// 参数
					loadInfoForDB.setUpTokenPic(prefs.getString(AppConstants.keyUptokenPic, ""));
					// A missing token is stored as an empty string.
					loadInfoForDB.setUpTokenVideo(prefs.getString(AppConstants.keyUptokenVideo, ""));
					loadInfoForDB.setUpTokenID(prefs.getString(AppConstants.keyUptokenId, ""));
					// 保存记录
					loadInfoForDB.save();
					// 显示传输界面
					showUploadTab();
					// 启动对应传输功能
					Intent intent = new Intent("com.zennovan.photoalbum .load");
					// The broadcast goes only to receivers in this process, with extra 0 and the
					// same action for photo and video.
					intent.putExtra("intent_broadcast", 0);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}
				break;
			}
			case 112: {
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						// When data is null, the path from the previous recording stays in use.
						tempVideoPath = data.getStringExtra("intent_path");
					}
					LoadInfoForDB loadInfoForDB = new LoadInfoForDB();
					// 处理文件名
					int videoNameNum = prefs
							.getInt("video_name_num", 0) + 1;
					// Videos use their own counter, so "1.mp4" and "1.jpg" can both exist.
					loadInfoForDB.setFileName(videoNameNum + ".mp4");
					prefs.edit().putInt("video_name_num", videoNameNum)
							.commit();
					// 文件夹ID，0为根目录
					loadInfoForDB.setFolderID(0);
					// 存储路径
					loadInfoForDB.setFilePath(tempVideoPath);
					loadInfoForDB.setLoadType(1);
					// 视频类型
					loadInfoForDB.setPicType(1);
					// 处理状态，1为加入上传队列
					loadInfoForDB.setStatus(1);
					// 文件大小
					loadInfoForDB.setSize(new File(tempVideoPath).length());
					// 创建时间
					loadInfoForDB.setCreateTime(new Date().getTime());
					// 删除源文件
					loadInfoForDB.setIsMustDelLocalPath(true);
					// 参数
					loadInfoForDB.setUpTokenPic(prefs
							.getString(AppConstants.keyUptokenPic, ""));
					loadInfoForDB
							.setUpTokenVideo(prefs
									.getString(AppConstants.keyUptokenVideo, ""));
					loadInfoForDB.setUpTokenID(prefs
							.getString(AppConstants.keyUptokenId, ""));
					// 获取视频时长
					MediaPlayer mediaPlayer = new MediaPlayer();
					// The duration is read by preparing a MediaPlayer on the file. On an
					// IOException the record is saved without a duration, and the player is
					// released either way.
					try {
						mediaPlayer.setDataSource(tempVideoPath);
						mediaPlayer.prepare();
						loadInfoForDB.setDuration(mediaPlayer.getDuration());
					} catch (IOException e) {
						e.printStackTrace();
					}
					mediaPlayer.release();
					// 保存记录
					loadInfoForDB.save();
					// 显示传输界面
					showUploadTab();
					// 启动对应传输功能
					Intent intent = new Intent("com.zennovan.photoalbum .load");
					intent.putExtra("intent_broadcast", 0);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}
				break;
			}
			case 103: {
				// For album picks this only switches to the transfer tab; no record is created
				// here.
				if (resultCode == Activity.RESULT_OK) {
					// 显示传输界面
					showUploadTab();
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 更改TAB角标
	 */
	public void updateBadge(int count) {
		// Returns quietly when the upload tab view has no badge text.
		final TextView badgeText = tabUploadView.findViewById(R.id.tab_badge_text);
		if (badgeText == null) {
			return;
		}
		// Posted to the UI thread so callers off the main thread can update the badge.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A count of zero or less clears the text and hides the badge entirely.
				if (count > 0) {
					badgeText.setText(count + "");
					badgeText.setVisibility(View.VISIBLE);
				} else {
					badgeText.setText("");
					badgeText.setVisibility(View.GONE);
				}
			}
		});
	}

}
