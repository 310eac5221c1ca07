/*
 * Lets the user pick a folder of the type passed in intent_type, or create a new one, and returns
 * the pick to the caller. loadFolders and createFolder each post a timestamp, the user id, the
 * folder type and a token derived from the timestamp and user id to a server endpoint. The folder
 * list replaces the adapter's items, and a successful create reloads that list. Tapping a folder
 * puts its id and name into the result with RESULT_OK and closes the screen.
 */
package com.zennovan.photoalbum.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.FolderAdapter;
import com.zennovan.photoalbum.data.FolderInfo;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseFolderActivity extends BaseActivityForPrivacy{
    private ListView listView;
    private FolderAdapter folderAdapter;
    private List<FolderInfo> folders;

    /**
     * Read from intent_type in onCreate, default 0, and sent as the type parameter in both
     * requests.
     */
    private int folderType = 0;

    private AlertDialog addFolderDialog;
    /**
     * Set from the dialog's input just before createFolder is called, which reads it when building
     * the request.
     */
    private String newFolderName;

    private void createFolder() {
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", "" + timestamp);
        params.put("userid", userId);
        params.put("type", "" + folderType);
        params.put("foldername", newFolderName);
        params.put("token", TokenUtils.generateToken("" + timestamp, userId));
        HttpClient2.post(activityContext, "XMAddFolder.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = null;
                    // Starts at -999, so a body that is not valid JSON shows the permission toast.
                    // A valid object with no code field reads as 1 and counts as success.
                    int code = -999;
                    String msg = "";

                    try {
                        jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                        msg = jsonObject.optString("des");

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Any positive code is success and reloads the list from the server. Example:
                    // code 0 with des "x" shows the toast x, while code 0 with an empty des shows
                    // nothing.
                    if(code > 0){
                        loadFolders();
                    }else if(code == -999) {
                        ToastUtils.show(R.string.toast_permission_tip);
                    }else if(!TextUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setupViews() {
        backIcon.setVisibility(View.VISIBLE);
        titleIcon.setImageResource(R.drawable.icon_folder_add);
        titleIcon.setVisibility(View.VISIBLE);

        listView = findViewById(R.id.listView_folder);
        // Built while folders is still null; loadFolders supplies the items once the server
        // responds.
        folderAdapter = new FolderAdapter(activityContext, folders);
        listView.setAdapter(folderAdapter);

        titleText.setText(R.string.zk_choose_folder_title);
    }

    private void loadFolders() {
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", "" + timestamp);
        params.put("userid", userId);
        params.put("type", "" + folderType);
        params.put("token", TokenUtils.generateToken("" + timestamp, userId));
        HttpClient2.post(activityContext, "DDAXMGetFolderList.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = null;
                    int code = -999;
                    String msg = "";

                    try {
                        jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                        msg = jsonObject.optString("des");
                        // Parsed before the code check, so folders is replaced even for a failure
                        // response, though the adapter only receives it when code is positive. A
                        // fastjson parse failure is not an org.json JSONException, so it falls to
                        // the outer catch and skips every toast.
                        folders = JSON.parseArray(jsonObject.optString("result"), FolderInfo.class);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(code > 0){
                        folderAdapter.setItems(folders);
                    }else if(code == -999) {
                        ToastUtils.show(R.string.toast_permission_tip);
                    }else if(!TextUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void bindListeners() {
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        titleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddFolderDialog();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Reads the tapped folder from the adapter's items. The caller receives
                // intent_folderid and intent_foldername with RESULT_OK; leaving by the back icon
                // sets no result here.
                FolderInfo folder  = folderAdapter.getItems().get(pos);
                Intent intent = new Intent();
                intent.putExtra("intent_folderid", folder.getFolderID());
                intent.putExtra("intent_foldername", folder.getFolderName());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    private void showAddFolderDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
        final View customView = LayoutInflater.from(activityContext).inflate(R.layout.gallery_dialog_content, null, false);
        builder.setView(customView);
        builder.setCancelable(false);

        final TextView titleView = customView.findViewById(R.id.titleView);
        final EditText inputEditText = customView.findViewById(R.id.inputEditText);

        TextView cancel = customView.findViewById(R.id.cancel);
        final TextView confirm = customView.findViewById(R.id.confirm);
        // Confirm starts disabled and grey, and the watcher enables it only while the trimmed text
        // is non-empty, so a name made only of spaces cannot be submitted.
        confirm.setEnabled(false);
        confirm.setTextColor(getResources().getColor(R.color.default_gary));
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if(TextUtils.isEmpty(editable.toString().trim())) {
                    confirm.setEnabled(false);
                    confirm.setTextColor(getResources().getColor(R.color.default_gary));
                }else{
                    confirm.setEnabled(true);
                    confirm.setTextColor(getResources().getColor(R.color.main_theme));
                }
            }
        });

        titleView.setText(R.string.zk_create_new_folder);
        inputEditText.setHint(R.string.placeholder_zk_folder_name);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFolderDialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The name is sent as typed: surrounding spaces are only checked when enabling the
                // button, not trimmed. The dialog closes at once, without waiting for the server's
                // reply.
                newFolderName = inputEditText.getText().toString();
                createFolder();

                addFolderDialog.dismiss();
            }
        });

        // Assigned before show, so the cancel and confirm listeners, which dismiss through this
        // field, find it set by the time either can be clicked.
        addFolderDialog = builder.create();
        addFolderDialog.show();

        AppUtils.showKeyboardDelayed(inputEditText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_folder);

        folderType = getIntent().getIntExtra("intent_type", 0);

        setupViews();
        bindListeners();

        // The first list request goes out after the adapter and listeners exist, so its response
        // has an adapter to fill.
        loadFolders();
    }

}
