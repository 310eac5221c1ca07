/*
 * Shows the files of one privacy folder in a grid and lets the user view, select, move, delete or
 * queue them for download. onCreate reads the folder id, media type and title from the intent,
 * builds the views and listeners, fills the grid from the local LitePal table, then asks the
 * server for page 0. Each non-empty remote page is written to the database on a worker thread,
 * which then requests the next page. editMode, allSelected and selectedCount are shared by the
 * grid taps, the select-all button and the action bar, and they decide which buttons are enabled.
 * Move and delete post the selected ids, update local rows on success and reload from page 0;
 * download inserts LoadInfoForDB rows and starts DownloadService.
 */
package com.zennovan.photoalbum.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.FileAdapter;
import com.zennovan.photoalbum.data.FileInfo;
import com.zennovan.photoalbum.data.LoadInfoForDB;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.dservice.DownloadService;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.PermissionHelper;
import com.zennovan.photoalbum.dutil.Permissions;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.zennovan.photoalbum.dview.jcvideoplayer.JCVideoPlayer;
import com.zennovan.photoalbum.dview.popup.AlbumActionPopup;
import com.zennovan.photoalbum.dview.popup.AlbumEditPopup;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * The title-bar views subtitleText, actionButton, titleIcon and menuIcon, plus userId, prefs and
 * activityContext, come from BaseActivityForPrivacy and are used throughout the class.
 */
public class PrivacyPicDetailActivity extends BaseActivityForPrivacy {

    private LinearLayout actionBar;
    private TextView selectAllText;
    private TextView moreText;
    private TextView moveText;
    private TextView deleteText;
    private GridView fileGrid;

    /**
     * Read from "intent_folderid" with default 0; used as the folderid filter in every LitePal
     * query and sent with every request.
     */
    private int folderId;

    /**
     * Read from "intent_type" with default 0. The class checks 0 for pictures and 1 for videos:
     * the value picks the list endpoint, the subtitle string and what a tap opens.
     */
    private int mediaType;
    /**
     * Shown in the subtitle outside edit mode, and saved to prefs when the add icon is used.
     */
    private String title;
    /**
     * Holds the last list loaded, either the local query or the last parsed page. The worker
     * thread copies the reference first, because the next page replaces this field.
     */
    private List<FileInfo> fileList;
    private FileAdapter fileAdapter;

    /**
     * Index of the page to request, starting at 0 and reset to 0 after a move or delete. Page 0
     * replaces the adapter items; later pages are appended.
     */
    private int pageNum = 0;

    /**
     * Set by the titleIcon and actionButton handlers just before toggleEditMode, which reads it.
     */
    private boolean editMode;
    /**
     * Flipped by the select-all button, and recomputed as selectedCount equal to the adapter count
     * after each tap and each loaded page.
     */
    private boolean allSelected;
    /**
     * Kept in step by hand. selectAllFiles sets it to 0 or to the item count, and each grid tap in
     * edit mode adds or subtracts 1. updateActionState uses it to enable or disable the action
     * buttons.
     */
    private int selectedCount = 0;

    /**
     * Last tapped item. The download dialogs clear its selection on some cancel paths.
     */
    private FileInfo currentFile;

    /**
     * Filled by the move and delete handlers just before the request. The response callbacks read
     * it again to update local rows, so it has to stay unchanged until the response arrives.
     */
    private List<Integer> selectedIds  = new ArrayList<>();

    /**
     * morePopup is built once in setListeners; deletePopup is rebuilt on every press of the delete
     * button.
     */
    private AlbumEditPopup morePopup;
    private AlbumActionPopup deletePopup;

    /**
     * Copied into each new LoadInfoForDB. It is false for the plain download action, and true for
     * add-to-cache and for the prompt after a video tap.
     */
    private boolean onlyAppCache;
    /**
     * True only after a video tap leads to the download prompt. downloadSelected then switches the
     * main screen to its upload tab and closes this one. Cancelling the mobile-data warning then
     * unselects the tapped file.
     */
    private boolean finishAfterDownload;


    //全选或全不选
    private void selectAllFiles() {
        // The caller sets allSelected first. Every item takes that flag and the count is rebuilt:
        // 12 items give 12 when true and 0 when false. setItems hands the changed list back so the
        // grid redraws.
        List<FileInfo> originList = fileAdapter.getItems();
        selectedCount = 0;
        for (FileInfo origin : originList) {
            origin.setSelect(allSelected);
            if (allSelected) {
                selectedCount++;
            }
        }
        fileAdapter.setItems(originList);
    }

    //显示下载对话框
    private void showDownloadPrompt() {
        // Shown when a tapped video cannot be played locally and the tap has already selected it,
        // so downloadSelected will pick it up. Cancel undoes that selection.
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
        builder.setMessage(R.string.download_prompt)
                .setPositiveButton(R.string.prompt_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The prompt always queues as app-cache only, unlike the plain download
                        // action in the more popup.
                        onlyAppCache = true;
                        if (!AppUtils.isNetworkAvailable(activityContext)) {
                            AppUtils.showMessageDialog(activityContext);
                            return;
                        }

                        // On mobile data the warning comes first, unless AppConstants.loginFlag
                        // was set by an earlier "continue" in this process.
                        if (!AppUtils.isWifiConnected(activityContext) && !AppConstants.loginFlag) {
                            showCacheWarning();
                        } else {
                            downloadSelected();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        currentFile.setSelect(false);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //非WiFi网络时提示
    private void showCacheWarning() {
        // Warns before downloading over a non-Wi-Fi connection.
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
        builder.setMessage(R.string.mobile_data_warning)
                .setPositiveButton(R.string.continue_anyway, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Setting the static flag makes later downloads skip this warning for as
                        // long as it stays true.
                        AppConstants.loginFlag = true;
                        downloadSelected();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        //若要进入应用缓存区,则取消选中
                        if (finishAfterDownload) {
                            currentFile.setSelect(false);
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //删除选中文件
    private void deleteSelectedFiles() {
        // Requires a non-empty selectedIds: with no ids, substring(0, -1) throws. Both callers
        // check the size first.
        long timestamp = new Date().getTime();
        Map<String , String> params = new HashMap<>();

        StringBuffer sb = new StringBuffer();
        for (int fileId : selectedIds){
            // Ids 5, 9 and 12 build "5,9,12,"; the substring below drops the trailing comma to
            // give "5,9,12".
            sb.append(fileId + ",");
        }
        String strId = sb.substring(0, sb.length() - 1);
        params.put("timestamp", timestamp + "");
        params.put("userid",userId);
        params.put("type",mediaType + "");
        params.put("folderid", folderId + "");
        params.put("id", strId);
        // The token is computed from the same timestamp string that is sent as "timestamp",
        // together with userId.
        params.put("token",TokenUtils.createToken(timestamp + "", userId));

        String url = "XMDelFile.ashx";
        HttpClient2.post(activityContext ,url, params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject r = null;
                    // code defaults to 1, so a reply with no "code" field counts as success. A
                    // parse failure sets -999, which shows operation_failed; any other code of
                    // zero or below shows only des.
                    int code = 1;
                    String des = "";
                    long avilable = 0;
                    String avilableToken = "";
                    try {
                        r = new JSONObject(response);
                        code = r.optInt("code",1);
                        des = r.optString("des");
                        // a refusal carries no "result": its des must still show
                        JSONObject result = r.optJSONObject("result") != null ? r.optJSONObject("result") : new JSONObject();
                        avilable = result.optLong("Available");
                        avilableToken = result.optString("AvailableToken");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        code = -999;
                    }
                    // On success the local rows of each deleted id in this folder are removed.
                    // Then, with allSelected forced to true, the select-all click flips it to
                    // false, clearing every selection and the count and refreshing the buttons.
                    // The list is then reloaded from page 0.
                    if (code > 0){
                        for (int fileId : selectedIds) {
                            LitePal.deleteAll(FileInfo.class, "folderid = ? and fileid = ?",
                                    folderId + "", fileId + "");
                        }

                        allSelected = true;
                        selectAllText.performClick();
                        pageNum = 0;
                        loadRemoteFiles();
                        //更新可用空间
                        if (TokenUtils.createToken(userId,avilable + "").equals(avilableToken)){
                            UserInfo userInfo = LitePal.findFirst(UserInfo.class);
                            userInfo.setAvailable(avilable);
                            userInfo.update(userInfo.getID());
                        }
                        // Lets the activity that started this one see RESULT_OK after a change.
                        setResult(RESULT_OK);
                    } else if (code == -999){
                        ToastUtils.show(R.string.operation_failed);
                    }
                    // des is shown whatever the code, success included.
                    if (!TextUtils.isEmpty(des)){
                        ToastUtils.show(des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //下载选中文件
    private void downloadSelected() {
        // Only selected items are handled. A file gets a new row only if no LoadInfoForDB row
        // exists for it in this folder with a status other than "6", so a file already queued is
        // not added twice. File size is multiplied by 1024: a size of 350 becomes 358400.
        List<LoadInfoForDB> loadList = new ArrayList<LoadInfoForDB>();
        List<FileInfo> originList = fileAdapter.getItems();
        for (FileInfo file : originList) {
            if (file.isSelect()) { //只处理选中文件
                LoadInfoForDB loadInfo = LitePal.where("folderid = ? and fileid= ? and status <> ?",
                        folderId + "", file.getFileID() + "", "6").findFirst(LoadInfoForDB.class);
                if (loadInfo == null) {
                    loadInfo = new LoadInfoForDB();
                    loadInfo.setOnlyAppCache(onlyAppCache);
                    loadInfo.setFolderID(folderId);
                    loadInfo.setFileID(file.getFileID());
                    loadInfo.setFileName(file.getLocalName());
                    // The path is the saved local copy when that file exists, and otherwise the
                    // cleaned remote URL.
                    if (file.getSaveLocalName() != null && (new File(file.getSaveLocalName())).exists()){
                        loadInfo.setFilePath(file.getSaveLocalName());
                    } else {
                        loadInfo.setFilePath(AppUtils.cleanUrl(file.getFileNameNew()));//url
                    }
                    loadInfo.setLoadType(2);
                    // An item whose own type is 1 gets pic type 2; every other item takes
                    // mediaType.
                    if (file.getType()==1) {
                        loadInfo.setPicType(2);
                    }else {
                        loadInfo.setPicType(mediaType);//原图，视频
                    }
                    loadInfo.setStatus(1);
                    loadInfo.setDurationStr(file.getFileSec());
                    loadInfo.setVideoPicPath(file.getPicNew());//视频封面
                    loadInfo.setSize(file.getFileSize() * 1024L);
                    loadInfo.setCreateTime((new Date()).getTime());
                    loadList.add(loadInfo);
                }
            }
        }
        //写入数据库
        if (loadList.size() > 0) {
            LitePal.saveAll(loadList);

            Intent service = new Intent(activityContext, DownloadService.class);
            AppUtils.startServiceCompat(activityContext, service);

            // Leaving edit mode through the cancel button also clears all selections.
            actionButton.performClick();
            ToastUtils.show(R.string.added_to_download);

            // Sent locally with extra intent_broadcast 0. Only receivers registered for this exact
            // action string get it.
            Intent intent = new Intent("com.zennovan.photoalbum .load");
            intent.putExtra("intent_broadcast", 0);
            LocalBroadcastManager.getInstance(activityContext).sendBroadcast(intent);

            // Only on the path that started from a video tap, and only when a MainTabActivity
            // instance exists.
            if(finishAfterDownload && MainTabActivity.getInstance()!=null){
                MainTabActivity.getInstance().showUploadTab();
                finish();
            }
        }
    }

    /**
     * onCreate calls this before loadLocalFiles, so fileList is still null when the adapter is
     * built; the grid is filled later through setItems.
     */
    private void initContentViews() {
        subtitleText.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.cancel);
        actionButton.getPaint().setFakeBoldText(true);
        titleIcon.setImageResource(R.drawable.icon_edit);
        menuIcon.setImageResource(R.drawable.icon_add_file);
        menuIcon.setVisibility(View.VISIBLE);
        actionBar = findViewById(R.id.gridview_action_bar);
        selectAllText = findViewById(R.id.btn_select_all);
        moreText = findViewById(R.id.btn_more);
        moveText = findViewById(R.id.btn_move);
        deleteText = findViewById(R.id.btn_delete);

        fileGrid = findViewById(R.id.privacy_area_pic_gridview);

        fileAdapter = new FileAdapter(activityContext, fileList,mediaType);
        fileGrid.setAdapter(fileAdapter);
    }

    //加载本地图片
    private void loadLocalFiles() { //本地文件列表
        // Rows of this folder are sorted by fileid descending. The edit icon shows only when there
        // are items and edit mode is off, the cancel button only when there are items and edit
        // mode is on; an empty list hides both.
        fileList = LitePal.order("fileid desc").where("folderid = ?", folderId + "").find(FileInfo.class);
        fileAdapter.setItems(fileList);
        if (fileAdapter.getCount() > 0){
            if (editMode) {
                titleIcon.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
            }else{
                titleIcon.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
            }
        } else {
            titleIcon.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
        }
    }

    //加载远程图片
    private void loadRemoteFiles() { //远程文件列表
        // Requests one page of the folder; the video endpoint is used when mediaType is 1 and the
        // picture endpoint otherwise.
        long timestamp = new Date().getTime();
        Map<String , String> params = new HashMap<>();
        params.put("timestamp", timestamp + "");
        params.put("userid",userId);
        params.put("pagenum", pageNum + ""); //页码从0开始
        params.put("ispage","1");//是否分页
        params.put("folderid", folderId + "");
        params.put("token",TokenUtils.createToken(timestamp + "", userId));
        String url;
        if(mediaType==1){
            url="DDAXMGetVideoList.ashx";
        }else{
            url="DDAXMGetPicList.ashx";
        }
        HttpClient2.post(activityContext ,url, params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject r = null;
                    int code = 1;
                    try {
                        r = new JSONObject(response);
                        code = r.optInt("code",1);
                        // "result" is parsed with fastjson straight into FileInfo objects and
                        // replaces fileList.
                        fileList = JSON.parseArray(r.optString("result"), FileInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        code = -999;
                    }
                    // A parse error or a code of zero or below falls back to the local list
                    // instead.
                    if (code > 0){
                        //文件信息写入数据库
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Keeps this page's list, because fileList is replaced when
                                    // the next page arrives.
                                    final List<FileInfo> pageFiles = fileList;
                                    for (FileInfo file : pageFiles) {
                                        FileInfo storedFile = LitePal.where("folderid = ? and fileid= ?",
                                                folderId + "", file.getFileID() + "").findFirst(FileInfo.class);
                                        // The cleaned remote URL is the default saved name. An
                                        // existing stored row keeps its own local file and
                                        // download path when those files still exist, and is
                                        // updated in place by its id; a new file is inserted with
                                        // this folder's id.
                                        file.setSaveLocalName(AppUtils.cleanUrl(file.getFileNameNew()));
                                        if (storedFile != null){
                                            if (storedFile.getSaveLocalName() != null && (new File(storedFile.getSaveLocalName())).exists()){
                                                file.setSaveLocalName(storedFile.getSaveLocalName());
                                            }
                                            if ((new File(storedFile.getDownloadPath())).exists()) {
                                                file.setDownloadPath(storedFile.getDownloadPath());
                                            }
                                            file.setID(storedFile.getID());
                                            file.update(storedFile.getID());
                                        } else {
                                            file.setFolderID(folderId);
                                            file.save();
                                        }
                                    }
                                    // A page with files asks for the next one once it is stored
                                    // (page 0 is the adapter's own list), until an empty page.
                                    if (pageFiles.size() > 0) {
                                        // Posting to the UI thread keeps the pageNum changes and
                                        // the next request on the same thread as the code that
                                        // reads pageNum for the adapter.
                                        runOnUiThread(() -> {
                                            pageNum++;
                                            loadRemoteFiles();
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        // Example: three pages of 20 give one replace and two appends, 60 items in
                        // all.
                        if (pageNum == 0) {
                            fileAdapter.setItems(fileList);
                        } else {
                            fileAdapter.addAll(fileList);
                        }
                        // If 20 items were all selected and another 20 are appended, the count
                        // becomes 20 against 40, so select-all turns off.
                        allSelected = (selectedCount == fileAdapter.getCount() ? true : false);
                        updateSelectAllButton();
                        // Same visibility rule as in loadLocalFiles.
                        if (fileAdapter.getCount() > 0){
                            if (editMode) {
                                titleIcon.setVisibility(View.GONE);
                                actionButton.setVisibility(View.VISIBLE);
                            }else{
                                titleIcon.setVisibility(View.VISIBLE);
                                actionButton.setVisibility(View.GONE);
                            }
                        } else {
                            titleIcon.setVisibility(View.GONE);
                            actionButton.setVisibility(View.GONE);
                        }
                    } else {
                        loadLocalFiles();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //更新全选按钮状态
    private void updateSelectAllButton() {
        // The label and the top icon follow allSelected. setCompoundDrawables draws only drawables
        // that already have bounds, so each icon gets its minimum size as bounds first.
        Drawable drawableTop = null;
        if (allSelected) {
            selectAllText.setText(R.string.cancel_all);
            drawableTop = activityContext.getResources().getDrawable(R.drawable.icon_select_all_on);
            drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
        } else {
            selectAllText.setText(R.string.select_all);
            drawableTop = activityContext.getResources().getDrawable(R.drawable.icon_select_all_off);
            drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
        }
        selectAllText.setCompoundDrawables(null, drawableTop, null, null);
    }

    //更新移动、删除、更多按钮状态
    private void updateActionState() {
        // In edit mode the subtitle shows the selected count, with one string for pictures and one
        // for videos; any other mediaType leaves it unchanged. With at least one item selected the
        // more, move and delete buttons are enabled, link-coloured and opaque; otherwise they are
        // disabled, grey and at half opacity.
        if (editMode){
            if (mediaType == 0){
                subtitleText.setText(getResources().getString(R.string.selected_pic_count, selectedCount));
            } else if (mediaType == 1){
                subtitleText.setText(getResources().getString(R.string.selected_video_count, selectedCount));
            }
        } else {
            subtitleText.setText(title);
        }
        if (selectedCount > 0){
            moreText.setEnabled(true);
            moveText.setEnabled(true);
            deleteText.setEnabled(true);
            moreText.setTextColor(getResources().getColor(R.color.link_text));
            moveText.setTextColor(getResources().getColor(R.color.link_text));
            deleteText.setTextColor(getResources().getColor(R.color.link_text));
            moreText.setAlpha(1.0f);
            moveText.setAlpha(1.0f);
            deleteText.setAlpha(1.0f);
        } else {
            moreText.setEnabled(false);
            moveText.setEnabled(false);
            deleteText.setEnabled(false);
            moreText.setTextColor(getResources().getColor(R.color.action_disabled_text));
            moveText.setTextColor(getResources().getColor(R.color.action_disabled_text));
            deleteText.setTextColor(getResources().getColor(R.color.action_disabled_text));
            moreText.setAlpha(0.5f);
            moveText.setAlpha(0.5f);
            deleteText.setAlpha(0.5f);
        }
    }

    /**
     * Callers set editMode first. Entering shows the cancel button and the action bar and hides
     * the edit and add icons. Leaving reverses that and clears every selection through
     * selectAllFiles, which resets the count to 0 before updateActionState reads it.
     */
    private void toggleEditMode() {
        if (editMode){
            titleIcon.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
            actionBar.setVisibility(View.VISIBLE);
            menuIcon.setVisibility(View.GONE);
        } else {
            titleIcon.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
            actionBar.setVisibility(View.GONE);
            menuIcon.setVisibility(View.VISIBLE);
            //全选自动设为未选择
            allSelected = false;
            updateSelectAllButton();
            selectAllFiles();
        }
        fileAdapter.setSelectMode(editMode);
        updateActionState();
    }

    //移动选中文件
    private void moveSelectedFiles(final int idTo) {
        // The id string and token are built as in deleteSelectedFiles; idfrom is this folder and
        // idto is the chosen target.
        long timestamp = new Date().getTime();
        Map<String , String> params = new HashMap<>();

        StringBuffer sb = new StringBuffer();
        for (int fileId : selectedIds){
            sb.append(fileId + ",");
        }
        String strId = sb.substring(0, sb.length() - 1);
        params.put("timestamp", timestamp + "");
        params.put("userid",userId);
        params.put("type",mediaType + "");
        params.put("idfrom", folderId + "");
        params.put("idto", idTo + "");
        params.put("id", strId);
        params.put("token",TokenUtils.createToken(timestamp + "", userId));

        String url = "XMMoveFile.ashx";
        HttpClient2.post(activityContext ,url, params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject r = null;
                    int code = 1;
                    String des = "";
                    try {
                        r = new JSONObject(response);
                        code = r.optInt("code",1);
                        des = r.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        code = -999;
                    }
                    if (code > 0){
                        for (int fileId : selectedIds) {
                            // A new FileInfo with only the folder id set is used to move the rows.
                            // The condition matches the file id alone, not the folder.
                            FileInfo file = new FileInfo();
                            file.setFolderID(idTo);
                            file.updateAll("fileid = ?", fileId + "");
                        }
                        // Same clear-and-reload sequence as after a delete.
                        allSelected = true;
                        selectAllText.performClick();
                        pageNum = 0;
                        loadRemoteFiles();
                        setResult(RESULT_OK);
                    } else if (code == -999){
                        ToastUtils.show(R.string.operation_failed);
                    }
                    if (!TextUtils.isEmpty(des)){
                        ToastUtils.show(des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires the title bar, the grid, the action bar and both popups; it must run after
     * initContentViews has found the views.
     */
    private void setListeners() {
        //返回图片列表
        subtitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //切换编辑模式
        titleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // titleIcon enters edit mode and actionButton leaves it. downloadSelected and the
                // back key also leave edit mode by clicking actionButton.
                editMode = true;
                toggleEditMode();
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMode = false;
                toggleEditMode();
            }
        });

        // 添加
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the permission check returns, this folder's id and title are saved under
                // keys chosen by media type, and commit writes them before the picker opens.
                // Request 103 is handled in onActivityResult.
                PermissionHelper.verifyPermissions(PrivacyPicDetailActivity.this, Permissions.PERMISSIONS,
                        (granted, all) -> {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (mediaType == 0){
                                editor.putInt("pic_folderid", folderId);
                                editor.putString("pic_foldername", title);
                            } else if (mediaType == 1){
                                editor.putInt("video_folderid", folderId);
                                editor.putString("video_foldername", title);
                            }
                            editor.commit();
                            Intent intent = new Intent(activityContext, AlbumImageGridActivity.class);
                            intent.putExtra("intent_is_upload", true);
                            intent.putExtra("intent_type", mediaType);
                            startActivityForResult(intent, 103);
                        });

            }
        });

        //文件列表项
        fileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap toggles the item and moves the count by one. With 5 of 6
                // selected, tapping the sixth gives 6 equal to 6, so select-all switches on and
                // shows cancel-all.
                currentFile = fileAdapter.getItems().get(position);
                if (editMode){
                    currentFile.setSelect(!currentFile.isSelect());
                    fileAdapter.replace(position, currentFile);
                    if (currentFile.isSelect()){
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    updateActionState();
                    allSelected = (selectedCount == fileAdapter.getCount() ? true : false);
                    updateSelectAllButton();
                } else {
                    //点击文件读取本地缓存路径信息
                    FileInfo storedFile = LitePal.where("folderid = ? and fileid= ?", folderId + "", currentFile.getFileID() + "").findFirst(FileInfo.class);
                    currentFile.setSaveLocalName(AppUtils.cleanUrl(currentFile.getFileNameNew()));
                    if (storedFile != null){
                        if (storedFile.getSaveLocalName() != null && (new File(storedFile.getSaveLocalName())).exists()){
                            currentFile.setSaveLocalName(storedFile.getSaveLocalName());
                        }
                        if ((new File(storedFile.getDownloadPath())).exists()) {
                            currentFile.setDownloadPath(storedFile.getDownloadPath());
                        }
                        currentFile.setID(storedFile.getID());
                        currentFile.update(storedFile.getID());
                    }
                    // Pictures open the pager with the saved names of every item in the grid and
                    // the tapped position.
                    if (mediaType == 0){
                        Intent intent = new Intent(activityContext, GestureImagePagerActivity.class);
                        Bundle bundle = new Bundle();
                        int count =  fileAdapter.getItems().size();

                        String [] imageUrls = new String[count];
                        for(int i=0;i<count;i++){
                            imageUrls[i]= fileAdapter.getItems().get(i).getSaveLocalName();
                        }
                        bundle.putStringArray("intent_images", imageUrls);
                        bundle.putInt("intent_position", position);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    } else if (mediaType == 1){
                        // Videos play the downloaded file first, then the saved local file. Next,
                        // a saved name containing "DD." leads to the download prompt. Anything
                        // else is streamed from the saved path, which requires a network.
                        String downPath = currentFile.getDownloadPath();
                        if (downPath != null && (new File(downPath)).exists()) {
                            downPath = "file://" + downPath;
                            JCVideoPlayer.play(activityContext,downPath,currentFile.getPicNew(),currentFile.getLocalName());
                        } else {
                            String filePath = currentFile.getSaveLocalName();
                            // A null saved name ends the tap with nothing shown.
                            if (filePath == null) return;
                            if ((new File(filePath)).exists()) {
                                filePath = "file://" + filePath;
                                JCVideoPlayer.play(activityContext,filePath,currentFile.getPicNew(),currentFile.getLocalName());
                            } else {
                                if (filePath.contains("DD.")) {
                                    currentFile.setSelect(true);
                                    finishAfterDownload = true;
                                    showDownloadPrompt();
                                    return;
                                }
                                if (!AppUtils.isNetworkAvailable(activityContext)) {
                                    AppUtils.showMessageDialog(activityContext);
                                    return;
                                }
                                JCVideoPlayer.play(activityContext,filePath,currentFile.getPicNew(),currentFile.getLocalName());
                            }
                        }
                    }
                }
            }
        });

        //全选按钮
        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns select-all on or off for every item, and updates the count, the icon and
                // the action buttons.
                allSelected = !allSelected;
                updateSelectAllButton();
                selectAllFiles();
                updateActionState();
            }
        });
        //操作按钮：更多
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        //操作按钮：移动
        moveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the selected ids and, if there are any, lets the user pick a target
                // folder under request 104.
                selectedIds.clear();
                List<FileInfo> originList = fileAdapter.getItems();
                for (FileInfo origin : originList) {
                    if (origin.isSelect()){
                        selectedIds.add(origin.getFileID());
                    }
                }
                if (selectedIds.size() > 0) {
                    Intent intent = new Intent(activityContext, ChooseFolderActivity.class);
                    intent.putExtra("intent_type", mediaType);
                    startActivityForResult(intent, 104);
                }
            }
        });
        //操作按钮：删除
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm button in the popup deletes; any other click in it only
                // dismisses the popup.
                deletePopup = new AlbumActionPopup(activityContext, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (deletePopup != null){
                            deletePopup.dismiss();
                        }
                        switch (view.getId()) {
                            case R.id.btn_action_ok:
                                selectedIds.clear();
                                List<FileInfo> originList = fileAdapter.getItems();
                                for (FileInfo origin : originList) {
                                    if (origin.isSelect()){
                                        selectedIds.add(origin.getFileID());
                                    }
                                }
                                if (selectedIds.size() > 0) {
                                    deleteSelectedFiles();
                                }
                                break;
                        }
                    }
                });
                deletePopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        //更多弹出菜单：下载，加入缓存区
        morePopup = new AlbumEditPopup(activityContext, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (morePopup != null){
                    morePopup.dismiss();
                }
                switch (view.getId()) {
                    case R.id.btn_action_download:
                        onlyAppCache = false;
                        finishAfterDownload = false;
                        if (!AppUtils.isNetworkAvailable(activityContext)) {
                            AppUtils.showMessageDialog(activityContext);
                            return;
                        }

                        if (!AppUtils.isWifiConnected(activityContext) && !AppConstants.loginFlag) {
                            showCacheWarning();
                        } else {
                            downloadSelected();
                        }
                        break;
                    case R.id.btn_action_add_to_cache:
                        onlyAppCache = true;
                        finishAfterDownload = false;
                        if (!AppUtils.isNetworkAvailable(activityContext)) {
                            AppUtils.showMessageDialog(activityContext);
                            return;
                        }

                        if (!AppUtils.isWifiConnected(activityContext) && !AppConstants.loginFlag) {
                            showCacheWarning();
                        } else {
                            downloadSelected();
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 104:
                if (data != null) {
                    // The move is skipped when the chosen folder is this one. A missing extra
                    // gives 0, which is compared the same way.
                    int idTo = data.getIntExtra("intent_folderid", 0);
                    if (idTo != folderId) {
                        moveSelectedFiles(idTo);
                    }
                }
                break;
            case 103:
                // After the picker returns, this screen closes and the main screen, if present,
                // shows its upload tab.
                finish();
                if (MainTabActivity.getInstance()!=null){
                    MainTabActivity.getInstance().showUploadTab();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must exist before updateActionState and setListeners. The local list appears
        // first, and the remote page 0 then replaces it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_pic_detail);

        title = getIntent().getStringExtra("intent_title");
        folderId = getIntent().getIntExtra("intent_folderid",0);
        mediaType = getIntent().getIntExtra("intent_type",0);

        initContentViews();
        updateActionState();

        setListeners();

        loadLocalFiles();
        loadRemoteFiles();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press leaves edit mode instead of closing the screen; key repeats go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (editMode) {
                actionButton.performClick();
            }else {
                finish(); // finish current activity
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
