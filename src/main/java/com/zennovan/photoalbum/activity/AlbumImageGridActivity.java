/*
 * Shows device images or videos from MediaStore in a grid. It either returns the path of one
 * tapped image to the caller or, in upload mode, lets the user select several items and queue them
 * for upload into a chosen folder. onCreate reads the mode and media type, fills picList from the
 * matching query, builds the adapter from it and wires the listeners. Selection is tracked both on
 * each PicInfo and in selectedCount, which drives the upload button. The target folder is kept in
 * preferences per media type and changed through ChooseFolderActivity. While the screen is
 * resumed, media mount and scanner broadcasts reload the list.
 */
package com.zennovan.photoalbum.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.ImageGridAdapter;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.LoadInfoForDB;
import com.zennovan.photoalbum.data.PicInfo;
import com.zennovan.photoalbum.dservice.UploadService;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

@SuppressLint({"ShowToast", "NewApi"})
public class AlbumImageGridActivity extends BaseActivityForPrivacy {

    private GridView gridView;
    private LinearLayout bottomBar;
    private TextView folderText, uploadButton;
    // Target folder for uploads. 0 means none has been chosen, and the upload button then only
    // asks for one.
    private int folderId;
    // Kept in step with the selected flags by the item click handler, and reset to 0 when a media
    // broadcast reloads the list.
    private int selectedCount;
    private String folderName;
    private ImageGridAdapter imageAdapter;
    // Filled by loadPictures or loadVideos and handed to the adapter.
    private ArrayList<PicInfo> picList = new ArrayList<PicInfo>();

    private int picType = 0;// 0 图片 1 视频
    // Set from intent_is_upload. When false, picType stays 0, so only images are listed and a tap
    // returns a path.
    private boolean isUploadMode;

    private BroadcastReceiver mediaReceiver = null;

    // Runs after picList is loaded in onCreate, because the adapter is built from it. The title
    // and bottom bar depend on isUploadMode and picType.
    private void initGridViews() {
        gridView = findViewById(R.id.gridview);
        imageAdapter = new ImageGridAdapter(this, picList, picType);
        gridView.setAdapter(imageAdapter);
        backIcon.setVisibility(View.VISIBLE);
        bottomBar = findViewById(R.id.bottom_bar);
        folderText = findViewById(R.id.text_folder);
        uploadButton = findViewById(R.id.bt_send);
        if (isUploadMode) {
            bottomBar.setVisibility(View.VISIBLE);
            if (picType == 0) {
                titleText.setText(R.string.upload_select_image);
            } else if (picType == 1) {
                titleText.setText(R.string.upload_select_video);
            }
        } else {
            bottomBar.setVisibility(View.GONE);
            titleText.setText(R.string.choose_image);
        }
        loadFolderName();//获取相册id和名称，并显示
        updateSelectedCount();//判断被选中的图片个数，显示在文本框中，并设置上传键是否可用
    }

    // Reads the folder saved for the current media type under separate pic_ and video_ keys, so
    // images and videos each remember their own target. An empty name prompts the user to pick
    // one.
    private void loadFolderName() {
        if (picType == 0) {
            folderId = prefs.getInt("pic_folderid",0);
            folderName = prefs.getString("pic_foldername","");
        } else if(picType==1){
            folderId = prefs.getInt("video_folderid",0);
            folderName = prefs.getString("video_foldername","");
        }
        if (!TextUtils.isEmpty(folderName)) {
            folderText.setText(getResources().getString(R.string.upload_move_folder,folderName));
        } else {
            folderText.setText(R.string.upload_please_choose_folder);
        }
    }

    // Queries images, newest modification first. A null cursor or a query exception shows the
    // empty-album toast and leaves picList empty.
    private void loadPictures() {
        picList.clear();
        Cursor cursor=null;
        try {
            cursor = getContentResolver().query(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, MediaStore.Images.Media.DATE_MODIFIED+" desc "
            );
            if (cursor == null) {
                ToastUtils.show(R.string.info_album_empty);
                return;
            }
        }catch (Exception e){
            if (cursor != null) cursor.close();
            ToastUtils.show(R.string.info_album_empty);
            return;
        }


        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                String fileName=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                long picSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                PicInfo pic = null;
                // Rows whose file is missing or is a directory are skipped; for example, 10 rows
                // with one deleted file yield 9 items. Images get a duration of 0.
                if (new File(path).exists() && !new File(path).isDirectory())
                    pic = new PicInfo(id, path, picSize, 0);
                if (pic != null)
                    picList.add(pic);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    // Works like loadPictures for videos, but adds every row without checking the file on disk and
    // records DURATION as MediaStore reports it.
    private void loadVideos() {
        picList.clear();
        Cursor cursor=null;
        try{
            cursor = getContentResolver().query(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, MediaStore.Video.Media.DATE_MODIFIED+" desc "
            );
            if (cursor == null) {
                ToastUtils.show(R.string.info_album_empty);
                return;
            }
        }catch (Exception e){
            if (cursor != null) cursor.close();
            ToastUtils.show(R.string.info_album_empty);
            return;
        }
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                long picSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                PicInfo pic = new PicInfo(id, path, picSize, duration);
                picList.add(pic);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void bindListeners() {

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Items come from the adapter's list, so the position matches what is shown.
                PicInfo pic = imageAdapter.getItems().get(position);
                if (isUploadMode) {
                    // Flips the item's flag and moves the count by one in the same direction; for
                    // example, selecting two items and deselecting one leaves 1.
                    pic.setSelect(!pic.isSelect());
                    imageAdapter.updateItem(position, pic);
                    if (pic.isSelect()) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    updateSelectedCount();
                } else {
                    // Outside upload mode a tap returns the local path in intent_image and closes
                    // the screen.
                    Intent intent = new Intent();
                    intent.putExtra("intent_image",pic.getLocalPath());
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        });

        folderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, ChooseFolderActivity.class);
                intent.putExtra("intent_type", picType);
                // Request code 104 is matched in onActivityResult to store the chosen folder.
                startActivityForResult(intent, 104);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: first no folder, then no network (a message dialog), then
                // not on Wi-Fi while AppConstants.loginFlag is false (ask first). Otherwise the
                // upload starts at once.
                if (folderId == 0) {
                    ToastUtils.show(R.string.select_folder_first);
                } else {
                    if (!AppUtils.isNetworkAvailable(activityContext)) {
                        AppUtils.showMessageDialog(activityContext);
                    } else if (!AppUtils.isWifiConnected(activityContext)&&!AppConstants.loginFlag){
                        confirmAndUpload();
                    } else {
                        queueUploads();
                    }
                }
            }
        });

    }

    // Upload is enabled only for a positive count, which is shown in the label; for example, 3
    // selected gives the upload_num text with 3.
    private void updateSelectedCount() {
        if (selectedCount > 0) {
            uploadButton.setText(getResources().getString(R.string.upload_num,selectedCount));
            uploadButton.setEnabled(true);
        } else {
            uploadButton.setText(R.string.upload_imagesorvideos);
            uploadButton.setEnabled(false);
        }

    }

    // Confirming sets the static AppConstants.loginFlag, so later uploads without Wi-Fi skip this
    // dialog while the flag stays true.
    private void confirmAndUpload() {
        AlertDialog.Builder alertDialogBuilder = AppUtils.createAlertDialogBuilder(activityContext);
        alertDialogBuilder.setMessage(R.string.toast_network_flow)
                .setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        AppConstants.loginFlag = true;
                        queueUploads();
                    }

                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                });
        alertDialogBuilder.create().show();
    }

    // Turns each selected item into a LoadInfoForDB with status 1, load type 1, the current folder
    // and media type, the current time, and the three upload tokens from preferences (empty string
    // if absent).
    private void queueUploads() {
        final ArrayList<LitePalSupport> list = new ArrayList<LitePalSupport>();
        for (PicInfo pic : imageAdapter.getItems()) {
            if (pic.isSelect()) {
                LoadInfoForDB loadInfo = new LoadInfoForDB();
                loadInfo.setFileName(pic.getFileName());
                loadInfo.setFolderID(folderId);
                loadInfo.setFilePath(pic.getLocalPath());
                loadInfo.setLoadType(1);
                loadInfo.setPicType(picType);
                loadInfo.setStatus(1);
                // A size of 0 from MediaStore falls back to the file's length on disk.
                if(pic.getSize()==0){
                    loadInfo.setSize(new File(pic.getLocalPath()).length());
                }else {
                    loadInfo.setSize(pic.getSize());
                }
                loadInfo.setDuration(pic.getDuration());
                loadInfo.setCreateTime(new Date().getTime());
                loadInfo.setUpTokenPic(prefs.getString(AppConstants.keyUptokenPic, ""));
                loadInfo.setUpTokenVideo(prefs.getString(AppConstants.keyUptokenVideo, ""));
                loadInfo.setUpTokenID(prefs.getString(AppConstants.keyUptokenId, ""));
                list.add(loadInfo);
            }
        }
        // Nothing happens when no item is selected. Otherwise the screen finishes first, and the
        // posted runnable later saves all rows, starts UploadService and sends a local broadcast
        // with intent_broadcast 0.
        if (list.size() > 0) {
            setResult(RESULT_OK);
            finish();
            // 保存DB
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    LitePal.saveAll(list);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent serviceIntent = new Intent(activityContext, UploadService.class);
                            AppUtils.startServiceCompat(activityContext, serviceIntent);
                            // 通知UI刷新
                            Intent broadcastIntent = new Intent("com.zennovan.photoalbum .load");
                            broadcastIntent.putExtra("intent_broadcast", 0);
                            LocalBroadcastManager.getInstance(activityContext).sendBroadcast(broadcastIntent);
                        }
                    });
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only a RESULT_OK reply to request 104 that carries data is handled. The chosen id
            // and name go to the preference keys for the current type, and loadFolderName then
            // shows them.
            if (requestCode == 104 && data != null) {
                folderId = data.getIntExtra("intent_folderid", 0);
                folderName = data.getStringExtra("intent_foldername");
                SharedPreferences.Editor editor = prefs.edit();
                if (picType == 0) {
                    editor.putInt("pic_folderid", folderId);
                    editor.putString("pic_foldername", folderName);
                } else if (picType == 1) {
                    editor.putInt("video_folderid", folderId);
                    editor.putString("video_foldername", folderName);
                }
                editor.commit();
                loadFolderName();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagegrid);
        // picType is read only in upload mode; otherwise it stays 0 and images are listed.
        isUploadMode = getIntent().getBooleanExtra("intent_is_upload", false);
        if (isUploadMode) {
            picType = getIntent().getIntExtra("intent_type", 0);
        }
        if (picType == 0) {
            loadPictures();
        } else if (picType == 1) {
            loadVideos();
        }
        initGridViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        int count = picList.size();
        // Empties the list and notifies the adapter before dropping the references. This is
        // skipped when the grid was never built or the list is already empty.
        if (gridView!=null&&count > 0) {
            picList.clear();
            imageAdapter.notifyDataSetChanged();
            gridView = null;
            picList = null;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver registered in onResume, so media broadcasts are handled only
        // while the screen is resumed.
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.onResume();
        IntentFilter mediaScannerFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mediaScannerFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaScannerFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        mediaScannerFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        mediaScannerFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // These media actions carry a file URI, and an intent with data matches a filter only if
        // the filter lists that scheme.
        mediaScannerFilter.addDataScheme("file");
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads from MediaStore for the current type and hands the new list to the
                // adapter. Any failure shows the empty-album toast.
                try {
                    if (picType == 0) {
                        loadPictures();
                    } else if (picType == 1) {
                        loadVideos();
                    }
                    imageAdapter.refreshData(picList);
                    // The reloaded items start unselected, and so does the count.
                    selectedCount = 0;
                    updateSelectedCount();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.info_album_empty);
                }
            }
        };
        registerReceiver(mediaReceiver, mediaScannerFilter);
    }
}
