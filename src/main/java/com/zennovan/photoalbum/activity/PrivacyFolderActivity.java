/*
 * Shows the user's private photo or video folders in a list under a header, chosen by the intent
 * type (0 photos, 1 videos), and lets the user add, rename and delete folders and set a folder's
 * picture. Rows cached in LitePal for the type are shown first. loadFolders then fetches the
 * server list, syncs it into the database, refreshes the adapter and records the default folder in
 * preferences. Every server request carries the user id, a millisecond timestamp and a token
 * generated from both. Setting a picture runs through activity results 103 (pick) and 107 (crop),
 * then compression, encryption, upload and an edit request carrying the uploaded key.
 */
package com.zennovan.photoalbum.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.FolderAdapter;
import com.zennovan.photoalbum.adapter.base.SimpleListAdapter.ItemClickListener;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.FolderInfo;
import com.zennovan.photoalbum.dutil.PermissionHelper;
import com.zennovan.photoalbum.dutil.UnicodeEscaper;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.BitmapUtils;
import com.zennovan.photoalbum.dutil.FileCrypto;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.Permissions;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.zennovan.photoalbum.dview.popup.SortOptionPopup;
import com.hjq.toast.ToastUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class PrivacyFolderActivity extends BaseActivityForPrivacy {
    private View headerView;
    private ImageView headerImage;
    private FolderAdapter folderAdapter;
    private ListView folderListView;
    private List<FolderInfo> folders;

    /**
     * 0 selects photo folders and 1 video folders, read from the intent in onCreate; any other
     * value leaves the title and upload token unset.
     */
    private int folderType = 0;
    /**
     * Id of the folder last chosen by long press or the row edit icon; editFolder and deleteFolder
     * send it as folderid, so a selection must come first.
     */
    private int selectedFolderId;
    private SortOptionPopup folderPopupMenu;
    private AlertDialog editDialog;
    /**
     * Shared by the dialog and the requests: prefilled before a rename, replaced by the typed text
     * on confirm, then read by addFolder or editFolder.
     */
    private String folderName;
    /**
     * Read from preferences in onCreate and reloaded when a token response arrives; it is an empty
     * string if nothing has been stored yet.
     */
    private String uploadToken;
    private UploadManager uploadManager;
    /**
     * Key returned by a completed upload, sent as value1 by editFolder("pic").
     */
    private String uploadedPicKey;
    /**
     * Path of the cropped image from result 107; the worker thread decodes it and the upload
     * callback deletes the file.
     */
    private String imagePath;
    private ProgressDialog progressDialog = null;
    /**
     * Re-read from preferences on each item tap, so it always reflects the last folder list
     * response.
     */
    private int folderMode;
    /**
     * Non-null while a promo dialog is on screen, which blocks a second one; both dialog buttons
     * reset it to null.
     */
    private AlertDialog promoDialog;
    private FolderInfo selectedFolder;
    /**
     * Set when addFolder succeeds, so the next folder load scrolls to the last row; cleared once
     * it has been used.
     */
    private boolean scrollToBottomPending;
    /**
     * Lets the server promo in loadFolders appear at most once per activity instance.
     */
    private boolean firstPromoPending = true;
    /**
     * Filled from the ext, ext1 and ext2 fields of each folder list response and reused by the
     * item tap handler.
     */
    private String promoTitle, promoText, promoUrl;

    /**
     * Process-wide flags that other screens can set; onResume clears the flag that matches this
     * instance's type and reloads.
     */
    public static boolean needRefreshPhotos = false;
    public static boolean needRefreshVideos = false;
    
    /**
     * Posts the token request. On a positive code it stores the processed photo and video tokens
     * and the token id, then reloads uploadToken for the current type. A non-positive code or an
     * unparseable body leaves the stored tokens unchanged, and the error is only printed. onCreate
     * calls it for photo folders only.
     */
    private void requestUploadTokens() {
        Long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        params.put("timestamp", timestamp + "");
        String token = TokenUtils.generateToken("" + timestamp, userId);
        params.put("token", token);

        HttpClient2.post(activityContext, "DDXMGetToken.ashx", params, new ResponseCallback() {
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // With a default of 1, a response that lacks a code counts as success.
                    int code = jsonObj.optInt("code", 1);
                    if (code > 0) {
                        JSONObject result = jsonObj.getJSONObject("result");
                        String picToken = result.optString("UpTokenPic");
                        String videoToken = result.optString("UpTokenVideo");
                        String tokenId = result.optString("UpTokenID");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(AppConstants.keyUptokenPic, TokenUtils.processToken(picToken));
                        editor.putString(AppConstants.keyUptokenVideo, TokenUtils.processToken(videoToken));
                        editor.putString(AppConstants.keyUptokenId, tokenId);
                        editor.commit();

                        // Read back from preferences so uploadToken holds the processed form that
                        // was just committed.
                        if (folderType == 0) {
                            uploadToken = prefs.getString(AppConstants.keyUptokenPic, "");
                        } else if (folderType == 1) {
                            uploadToken = prefs.getString(AppConstants.keyUptokenVideo, "");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds the title add icon, the list header and the adapter. The header sits at list position
     * 0, which is why the click handlers subtract one. The adapter is built from the folders
     * field, which is still unset here; onCreate fills it through setItems right after.
     */
    private void initContentViews() {
        titleIcon.setImageResource(R.drawable.ic_add_blue);
        titleIcon.setVisibility(View.VISIBLE);
        folderListView = findViewById(R.id.lv_list);

        headerView = LayoutInflater.from(activityContext).inflate(R.layout.header_folder, null);
        headerImage = headerView.findViewById(R.id.iv_header_image);

        folderListView.addHeaderView(headerView);
        folderAdapter = new FolderAdapter(activityContext, folders);
        folderListView.setAdapter(folderAdapter);

        if (folderType == 0) {
            titleText.setText(R.string.photos);
        } else if (folderType == 1) {
            titleText.setText(R.string.videos);
        }
    }
    
    /**
     * Wires the title icon to the add dialog and a row tap to the detail screen. A long press and
     * the per-row edit icon both open the same folder popup menu.
     */
    private void bindListeners() {
        titleIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showFolderEditDialog(false);
            }
        });

        folderListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view added in initContentViews, so list positions are
                // shifted by one before indexing the adapter items; a tap on the header gives -1
                // and is ignored.
                position = position - 1;
                if (position < 0) {
                    return;
                }

                // loadFolders stores this preference from the ext5 response field, and only for
                // photo folders.
                folderMode = prefs.getInt(AppConstants.keyVipExpire, 0);
                if (folderMode == 1) {
                    showPromoDialog(promoText, promoTitle, promoUrl, "", 0);
                    return;
                }

                // After the header shift, list position 3 maps to adapter item 2.
                FolderInfo folderInfo = folderAdapter.getItems().get(position);
                Intent intent = new Intent();
                intent.setClass(activityContext, PrivacyPicDetailActivity.class);
                intent.putExtra("intent_title", folderInfo.getFolderName());
                intent.putExtra("intent_folderid", folderInfo.getFolderID());
                intent.putExtra("intent_type", folderType);
                // Request code 101; when the detail screen returns RESULT_OK, onActivityResult
                // reloads the folders.
                startActivityForResult(intent, 101);
            }
        });

        folderListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Same header shift as the tap handler. Returning true even on the header still
                // consumes the long press.
                position = position - 1;
                if (position < 0) {
                    return true;
                }

                // Remembers the folder for the popup actions. The popup receives the folder's
                // isDefault value along with the shared menu listener.
                selectedFolder = folderAdapter.getItems().get(position);
                selectedFolderId = selectedFolder.getFolderID();
                folderPopupMenu = new SortOptionPopup(MainTabActivity.getInstance(), selectedFolder.getIsDefault(), menuClickListener);
                folderPopupMenu.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                return true;
            }
        });

        // The adapter's row callback passes the item position directly with no header offset, so
        // nothing is subtracted here.
        folderAdapter.setOnItemClickListener(R.id.iv_folder_edit, new ItemClickListener() {
            public void onItemClick(View parent, View view, Integer position, Object obj) {
                selectedFolder = folderAdapter.getItems().get(position);
                selectedFolderId = selectedFolder.getFolderID();
                folderPopupMenu = new SortOptionPopup(MainTabActivity.getInstance(), selectedFolder.getIsDefault(), menuClickListener);
                folderPopupMenu.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }
    
    /**
     * Shared by both popup entry points. It dismisses the popup first, then acts on the clicked
     * view's id: rename, delete, or pick a picture once permissions are granted.
     */
    private OnClickListener menuClickListener = new OnClickListener() {
        // Runs from the permission callback and opens the image grid with request code 103, whose
        // result is sent on to cropping.
        public void onGrantedPermissions(List<String> permissions, boolean all) {
            Intent intent = new Intent(activityContext, AlbumImageGridActivity.class);
            startActivityForResult(intent, 103);
        }
        
        public void onClick(View v) {
            if (folderPopupMenu != null) {
                folderPopupMenu.dismiss();
            }

            int id = v.getId();
            if (id == R.id.td_edit) {
                // Prefills the rename dialog with the selected folder's current name.
                folderName = selectedFolder.getFolderName();
                showFolderEditDialog(true);
            } else if (id == R.id.td_delete) {
                deleteFolder();
            } else if (id == R.id.td_pic) {
                PermissionHelper.requestPermissions(PrivacyFolderActivity.this, Permissions.PERMISSIONS,
                        (permissions, all) -> onGrantedPermissions(permissions, all));
            }
        }
    };
    
    /**
     * Keeps the stored default folder for this type valid. If the stored id is still in the list,
     * its current name is saved, so renames are picked up. Otherwise the last folder flagged
     * isDefault == 1 is saved, or id 0 with an empty name if none is flagged. Example: stored id 7
     * with list [3 (default), 5] saves 3 and its name; stored id 5 keeps 5.
     */
    private void saveDefaultFolder() {
        int needSaveId = 0;
        if (folderType == 0) {
            needSaveId = prefs.getInt("pic_folderid", 0);
        } else if (folderType == 1) {
            needSaveId = prefs.getInt("video_folderid", 0);
        }

        String needSaveName = "";
        int defaultId = 0;
        String defaultName = "";
        boolean savedIdListed = false;
        // The loop stops at the first match, so the default folder it tracks is only used when the
        // stored id is not found.
        for (FolderInfo folder : folderAdapter.getItems()) {
            if (folder.getFolderID() == needSaveId) {
                needSaveName = folder.getFolderName();
                savedIdListed = true;
                break;
            }

            if (folder.getIsDefault() == 1) {
                defaultId = folder.getFolderID();
                defaultName = folder.getFolderName();
            }
        }

        if (!savedIdListed) {
            needSaveId = defaultId;
            needSaveName = defaultName;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (folderType == 0) {
            editor.putInt("pic_folderid", needSaveId);
            editor.putString("pic_foldername", needSaveName);
        } else if (folderType == 1) {
            editor.putInt("video_folderid", needSaveId);
            editor.putString("video_foldername", needSaveName);
        }

        editor.commit();
    }

    /**
     * Plain one-button message dialog, used when a delete fails with a server description.
     */
    private void showErrorDialog(String errInfo) {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
        builder.setMessage(errInfo).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a non-cancelable name dialog whose confirm button stays disabled until the trimmed
     * text is non-empty. On confirm it renames the selected folder or adds a new one. The button
     * handlers reach the dialog through the editDialog field, which is assigned before show.
     */
    private void showFolderEditDialog(boolean isEdit) {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
        final View layout = LayoutInflater.from(activityContext).inflate(R.layout.dialog_folderedit, null);
        builder.setView(layout);
        builder.setCancelable(false);
        
        TextView dialogTitle = layout.findViewById(R.id.tv_dialog_title);
        EditText editName = layout.findViewById(R.id.et_input_name);
        TextView cancelTextView = layout.findViewById(R.id.tv_cancel);
        TextView confirmTextView = layout.findViewById(R.id.tv_confirm);
        // Starts disabled even in edit mode. The setText below fires the watcher, which enables
        // the button when the prefilled name is not blank.
        confirmTextView.setEnabled(false);
        confirmTextView.setTextColor(getResources().getColor(R.color.dimgray));

        editName.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                if (TextUtils.isEmpty(text)) {
                    confirmTextView.setEnabled(false);
                    confirmTextView.setTextColor(getResources().getColor(R.color.dimgray));
                } else {
                    confirmTextView.setEnabled(true);
                    confirmTextView.setTextColor(getResources().getColor(R.color.dodgerblue));
                }
            }
        });
        
        if (isEdit) {
            editName.setText(folderName);
            editName.setSelection(editName.length());
            dialogTitle.setText(R.string.iedit);
            editName.setHint(R.string.folder_name);
        } else {
            dialogTitle.setText(R.string.addto_folder);
            editName.setHint(R.string.folder_name);
        }

        cancelTextView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });
        confirmTextView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The button is enabled only for non-blank trimmed text, but the name is stored
                // untrimmed, so surrounding spaces are sent as typed.
                folderName = editName.getText().toString();
                if (TextUtils.isEmpty(folderName)) {
                    ToastUtils.show(R.string.folder_not_empty);
                    return;
                }

                editDialog.dismiss();
                if (isEdit) {
                    editFolder("foldername");
                } else {
                    addFolder();
                }
            }
        });
        
        editDialog = builder.create();
        editDialog.show();
        AppUtils.showKeyboardDelayed(editName);
    }

    /**
     * Shows at most one promo dialog at a time and returns at once if one is already open. Type 1
     * makes the button trigger the main tab's add action. Any other type opens btnLink in a web
     * view, or the VIP page when the link is empty. The content is sized to 2/3 of the screen
     * height and 3/4 of its width; on a 1920x1080 screen that gives 1280 by 810.
     */
    private void showPromoDialog(String title, String msg, String btnText, String btnLink, final int type) {
        if (promoDialog != null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext, R.style.simple_dialog);
        final View layout = LayoutInflater.from(activityContext).inflate(R.layout.dialog_pay, null);
        builder.setView(layout);
        builder.setCancelable(false);
        promoDialog = builder.create();

        TextView titleView = layout.findViewById(R.id.tv_dialog_title);
        TextView msgView = layout.findViewById(R.id.tv_msg);
        TextView buyButton = layout.findViewById(R.id.btn_buy);
        ImageView closeButton = layout.findViewById(R.id.img_dialog_close);
        LinearLayout contentLayout = layout.findViewById(R.id.llayout_content);

        // getLayoutParams returns the view's own params object, so these changes take effect when
        // the dialog is laid out.
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        params.height = AppUtils.getScreenHeight(activityContext) * 2 / 3;
        params.width = AppUtils.getScreenWidth(activityContext) * 3 / 4;
        
        titleView.setText(title);
        msgView.setText(msg);
        buyButton.setText(btnText);
        buyButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Clearing the field lets a later call show a new dialog.
                promoDialog.dismiss();
                promoDialog = null;

                if (type == 1) { // 首次运行提示，点击按钮执行主页的添加操作
                    if (MainTabActivity.getInstance() != null) {
                        MainTabActivity.getInstance().clickAddButton();
                    }
                } else {
                    Intent intent;
                    if (!TextUtils.isEmpty(btnLink)) {
                        intent = new Intent(activityContext, WebViewActivity.class);
                        intent.putExtra("intent_url", btnLink);
                    } else { // 默认跳入VIP付费页面
                        intent = new Intent(activityContext, VIPCenterFragmentActivty.class);
                        intent.putExtra("intent_buy_type", 2);
                    }
                    startActivity(intent);
                }
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                promoDialog.dismiss();
                promoDialog = null;
            }
        });
        promoDialog.show();
    }

    /**
     * The key selects value1: the escaped name for "foldername" or the uploaded key for "pic"; any
     * other key sends no value1. On success the folders are reloaded. The network error toast
     * appears only when the body could not be parsed. A non-empty server description is toasted
     * whatever the outcome.
     */
    private void editFolder(String key) {
        Long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", timestamp + "");
        params.put("userid", userId);
        params.put("type", folderType + "");
        params.put("folderid", selectedFolderId + "");
        params.put("key", key);
        if (key.equals("foldername")) {
            params.put("value1", UnicodeEscaper.escapeUnicode(folderName));
        } else if (key.equals("pic")) {
            params.put("value1", uploadedPicKey);
        }
        String token = TokenUtils.generateToken("" + timestamp, userId);
        params.put("token", token);

        HttpClient2.post(activityContext, "XMEditFolder.ashx", params, new ResponseCallback() {
            public void onResponse(String response) {
                try {
                    // -999 survives only when parsing fails, because a parsed body with no code
                    // gets the default 1.
                    int code = -999;
                    String des = "";
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        code = jsonObj.optInt("code", 1);
                        des = jsonObj.optString("des");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        loadFolders();
                    } else if (code == -999) {
                        ToastUtils.show(R.string.network_error);
                    }

                    if (!TextUtils.isEmpty(des)) {
                        ToastUtils.show(des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uploads the bytes under a fresh name of the form DD.<unique id>.jpg, using whichever
     * uploadToken is current when it is called.
     */
    private void uploadImage(byte[] imageData) {
        String identity = AppUtils.generateUniqueId();
        String fileName = "DD." + identity + ".jpg";
        uploadManager.put(imageData, fileName, uploadToken, new UpCompletionHandler() {
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // The progress dialog is dismissed whether or not the upload succeeded. The local
                // cropped file is deleted on success, after the folder edit request has been
                // started, and on failure, which is told to the user.
                AppUtils.dismissDialog(progressDialog, PrivacyFolderActivity.this);
                if (info.isOK()) {
                    uploadedPicKey = key;
                    editFolder("pic");
                    new File(imagePath).delete();
                } else {
                    ToastUtils.show(R.string.common_failreason_003);
                    new File(imagePath).delete();
                }
            }
        }, null);
    }

    /**
     * Creates the progress dialog on the calling thread, then decodes, compresses and encrypts on
     * a worker thread so the UI is not blocked. The image is re-encoded as JPEG at quality 60, and
     * the whole compressed byte array is encrypted before it is uploaded.
     */
    private void compressAndUpload() {
        progressDialog = AppUtils.createProgressDialog(activityContext, getResources().getString(R.string.folder_upload_pic), false);
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = BitmapUtils.decodeFile(imagePath);
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                // A null bitmap returns here, dismissing the progress dialog created above on the
                // main thread.
                if (bitmap == null) {
                    runOnUiThread(() -> AppUtils.dismissDialog(progressDialog, PrivacyFolderActivity.this));
                    return;
                }

                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bao);
                byte[] encryptedData = FileCrypto.encrypt(bao.toByteArray());
                uploadImage(encryptedData);
            }
        }).start();    
    }
    
    /**
     * Sends the stored token id (empty if tokens were never fetched) and the escaped name. On
     * success it marks the list to scroll to the bottom and reloads, so the new folder, expected
     * last, comes into view.
     */
    private void addFolder() {
        Long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", timestamp + "");
        params.put("userid", userId);
        params.put("type", folderType + "");
        params.put("uptokenid", prefs.getString(AppConstants.keyUptokenId, ""));
        params.put("foldername", UnicodeEscaper.escapeUnicode(folderName));

        String token = TokenUtils.generateToken("" + timestamp, userId);
        params.put("token", token);
        HttpClient2.post(activityContext, "XMAddFolder.ashx", params, new ResponseCallback() {
            public void onResponse(String response) {
                try {
                    int code = -999;
                    String des = "";
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        code = jsonObj.optInt("code", 1);
                        des = jsonObj.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        scrollToBottomPending = true;
                        loadFolders();
                    } else if (code == -999) {
                        ToastUtils.show(R.string.network_error);
                    }

                    if (!TextUtils.isEmpty(des)) {
                        ToastUtils.show(des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes the selected folder on the server. On success it also removes the local row by its
     * database id and reloads. A failure with a description is shown in a dialog rather than a
     * toast.
     */
    private void deleteFolder() {
        Long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", timestamp + "");
        params.put("userid", userId);
        params.put("type", folderType + "");
        params.put("folderid", selectedFolderId + "");
        String token = TokenUtils.generateToken("" + timestamp, userId);
        params.put("token", token);

        HttpClient2.post(activityContext, "XMDelFolder.ashx", params, new ResponseCallback() {
            public void onResponse(String response) {
                try {
                    int code = -999;
                    String des = "";
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        code = jsonObj.optInt("code", 1);
                        des = jsonObj.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        // The local delete is needed because loadFolders only updates or inserts
                        // rows and never removes ones missing from the server list.
                        LitePal.delete(FolderInfo.class, selectedFolder.getID());
                        loadFolders();
                    } else if (code == -999) {
                        ToastUtils.show(R.string.network_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        showErrorDialog(des);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the folder list for this type along with promo fields ext to ext6; ext5 is stored in
     * preferences for photo folders. On a positive code it shows the first-run and server promos,
     * syncs each folder into LitePal, updates the adapter, scrolls if a folder was just added, and
     * refreshes the saved default folder.
     */
    private void loadFolders() {
        Long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", timestamp + "");
        params.put("userid", userId);
        params.put("type", folderType + "");
        params.put("token", TokenUtils.generateToken("" + timestamp, userId));
        params.put("versionid", AppUtils.getVersionName(activityContext));

        HttpClient2.post(activityContext, "DDAXMGetFolderList.ashx", params, new ResponseCallback() {
            public void onResponse(String response) {
                try {
                    int code = -999;
                    String url = "";
                    String title = "";
                    String text = "";
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        code = jsonObj.optInt("code", 1);
                        promoTitle = jsonObj.optString("ext");
                        promoText = jsonObj.optString("ext1");
                        promoUrl = jsonObj.optString("ext2");
                        title = jsonObj.optString("ext3");
                        text = jsonObj.optString("ext4");
                        if (folderType == 0) {
                            prefs.edit().putInt(AppConstants.keyVipExpire, jsonObj.optInt("ext5")).commit();
                        }
                        url = jsonObj.optString("ext6");

                        // folders is reassigned before the code check, though the adapter receives
                        // it only on success.
                        folders = JSON.parseArray(jsonObj.optString("result"), FolderInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        // Shown once per install: the flag is cleared right after. It uses ext3
                        // and ext4 with string resources as fallbacks, and type 1 makes its button
                        // trigger the main tab's add action.
                        if (prefs.getBoolean(AppConstants.keyFirstStart, true) == true) {
                            String firstRunTitle = TextUtils.isEmpty(title) ? activityContext.getString(R.string.promo_video_title) : title;
                            String firstRunText = TextUtils.isEmpty(text) ? activityContext.getString(R.string.promo_video_text) : text;
                            showPromoDialog(firstRunTitle, firstRunText, activityContext.getString(R.string.promo_video_button), "", 1);
                            prefs.edit().putBoolean(AppConstants.keyFirstStart, false).commit();
                        }

                        // Photo folders only, once per instance, and only when ext is non-empty.
                        // If the first-run dialog is still open, showPromoDialog returns at once,
                        // and because the pending flag is already cleared this promo is not shown
                        // again.
                        if (!TextUtils.isEmpty(promoTitle) && folderType == 0 && firstPromoPending == true) {
                            firstPromoPending = false;
                            showPromoDialog(promoText, promoTitle, promoUrl, url, 0);
                        }

                        for (FolderInfo folderInfo : folders) {
                            // Rows are matched by the server folder id. An existing row keeps its
                            // local primary key and is overwritten in place; a new one is saved
                            // tagged with this folder type so onCreate's query finds it.
                            FolderInfo dbFolderInfo = LitePal.where("folderid = ?", folderInfo.getFolderID() + "").findFirst(FolderInfo.class);
                            if (dbFolderInfo != null) {
                                folderInfo.setID(dbFolderInfo.getID());
                                folderInfo.update(dbFolderInfo.getID());
                            } else {
                                folderInfo.setPicType(folderType);
                                folderInfo.save();
                            }
                        }

                        folderAdapter.setItems(folders);
                        if (scrollToBottomPending) {
                            scrollToBottomPending = false;
                            // getCount excludes the header, while setSelection counts it.
                            folderListView.setSelection(folderListView.getHeaderViewsCount() + folderAdapter.getCount() - 1);
                        }

                        // Runs after every successful load, so the stored default follows renames
                        // and deletions.
                        saveDefaultFolder();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 101:
                loadFolders();
                break;

            case 103:
                if (data != null && data.getExtras() != null) {
                    String path = data.getExtras().getString("intent_image");
                    Intent intent = new Intent(activityContext, ImageFilterCropActivity.class);
                    intent.putExtra("intent_path", path);
                    startActivityForResult(intent, 107);
                }
                break;

            case 107:
                if (data != null && data.getExtras() != null) {
                    imagePath = data.getExtras().getString("intent_path");
                    compressAndUpload();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folderlist);

        Intent intent = getIntent();
        folderType = intent.getIntExtra("intent_type", 0);
        initContentViews();
        bindListeners();
        folders = LitePal.where("pictype = ?", folderType + "").find(FolderInfo.class);
        folderAdapter.setItems(folders);

        loadFolders();  
        if (folderType == 0) {
            requestUploadTokens();
        }

        uploadManager = new UploadManager(new com.qiniu.android.storage.Configuration.Builder()
                .zone(new com.qiniu.android.common.FixedZone(new String[]{getString(R.string.server_url).replaceAll("^https?://|/+$", "")}))
                .build());
        if (folderType == 0) {
            uploadToken = prefs.getString(AppConstants.keyUptokenPic, "");
        } else if (folderType == 1) {
            uploadToken = prefs.getString(AppConstants.keyUptokenVideo, "");
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        if (folderType == 0 && needRefreshPhotos == true) {
            needRefreshPhotos = false;
            loadFolders();
        } else if (folderType == 1 && needRefreshVideos == true) {
            needRefreshVideos = false;
            loadFolders();
        }
    }
}
