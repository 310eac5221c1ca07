/*
 * Lets the user crop an image and hands the saved crop back to the caller. The image path arrives
 * in the "intent_path" extra, is decoded and shown in the crop view. On confirm, a worker thread
 * saves the crop and posts to resultHandler, which returns the new path under the same extra key.
 * onCreate must find the views and bind the listeners before loadSourceImage runs, because loading
 * either fills the crop view or finishes with RESULT_CANCELED. The back icon and the hardware back
 * key both go through onKeyDown to an exit dialog.
 */
package com.zennovan.photoalbum.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.BitmapUtils;
import com.zennovan.photoalbum.dview.cropper.CropImageView;
import com.hjq.toast.ToastUtils;

/**
 * 图片裁剪页面
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class ImageFilterCropActivity extends BaseActivityForPrivacy {

    // Decoded in loadSourceImage and recycled in onDestroy.
    private Bitmap sourceBitmap;
    // Holds the incoming path first, then the saved crop path that the worker thread writes before
    // it sends its message, so the handler reads the new value.
    private String resultPath;
    private CropImageView cropImageView;

    // Replaced with a name carrying the current time before each save.
    private String fileName = "pic.jpg";
    // Created on each confirm click and dismissed by resultHandler, which only runs after a click
    // has set it.
    private ProgressDialog progressDialog = null;

    /**
     * 退出对话框
     */
    private void showExitDialog() {
        // Confirming cancels the result and closes the page, while the negative button only closes
        // the dialog and leaves cropping open.
        final AlertDialog.Builder builder = AppUtils
                .createAlertDialogBuilder(activityContext);
        builder.setTitle(getResources().getString(R.string.alter_title));
        builder.setMessage(getResources().getString(R.string.alter_msg_exit));
        builder.setPositiveButton(
                getResources().getString(R.string.btn_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });
        builder.setNegativeButton(
                getResources().getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 裁剪后存储bitmap回调
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Built with the no-argument constructor while the activity is created, so this runs
            // on the main thread, where dialogs and finish may be used.
            progressDialog.dismiss();

            Intent intent = new Intent();
            intent.putExtra("intent_path", resultPath);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * 初始化UI
     */
    private void initContentViews() {
        // These header views come from the base activity, not from this class's layout lookup.
        backIcon.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);

        titleText.setText(getResources().getString(R.string.crop_title));
        actionButton.setText(getResources().getString(R.string.btn_confirm));
        cropImageView = findViewById(R.id.crop_view);
    }

    /**
     * 显示原始图片
     */
    private void showBitmap(Bitmap sourceBitmap) {
        cropImageView.setDrawable(new BitmapDrawable(sourceBitmap), 320, 320);
    }

    /**
     * 添加点击事件
     */
    private void bindListeners() {
        // 后退事件
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a back key-down with a repeat count of 0, so a tap opens the same exit
                // dialog as the hardware key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        // 确定裁剪
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = AppUtils.createProgressDialog(activityContext, activityContext.getResources().getString(R.string.tip_crop_doing), false);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // "crop" plus the millisecond clock value plus ".jpg", so each confirm
                        // writes to a file of its own.
                        fileName = "crop"
                                + System.currentTimeMillis()
                                + ".jpg";
                        // Runs off the main thread, and the returned path replaces the input path
                        // in resultPath.
                        resultPath = BitmapUtils.saveBitmap(cropImageView.getCropImage(),
                                60, fileName);
                        // The message content is unused; it only hands control back to the main
                        // thread.
                        resultHandler.sendEmptyMessage(0);
                    }
                }).start();
            }
        });
    }

    /**
     * 加载图片
     */
    private void loadSourceImage() {
        // 接受路径参数
        resultPath = getIntent().getStringExtra("intent_path");
        // A null bitmap and a thrown exception end the same way: a toast, RESULT_CANCELED, and
        // finish.
        try {
            sourceBitmap = BitmapUtils.loadBitmap(resultPath);

            if (sourceBitmap == null) {
                ToastUtils.show(R.string.tip_load_pic);

                // 设置返回并关闭界面
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                // 显示原始图片
                showBitmap(sourceBitmap);
            }
        } catch (Exception e) {
            ToastUtils.show(R.string.tip_load_pic);

            // 设置返回并关闭界面
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_img);

        // 初始化UI
        initContentViews();
        // 添加事件处理
        bindListeners();
        // 加载图片
        loadSourceImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycled only once the activity is torn down, because the view may still draw it until
        // then.
        if (sourceBitmap != null) {
            // Skipped when loading failed and sourceBitmap stayed null.
            sourceBitmap.recycle();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down opens the dialog; auto-repeats from a held key go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
