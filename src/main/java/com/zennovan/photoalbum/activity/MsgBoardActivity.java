/*
 * Shows a paged message board where the user can post messages and, in one case, delete them.
 * onCreate builds the views, attaches the listeners and requests page 0. Pull-to-refresh resets
 * pageIndex to 0 and load-more advances it; both go through loadMessages, whose callback either
 * replaces or appends adapter rows depending on pageIndex. Posting runs from the title icon's
 * dialog into addMessage, which puts the new message at the top. Deleting runs from a long press
 * through a confirm dialog into deleteMessage, which removes the row at the stored index.
 */
package com.zennovan.photoalbum.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.MsgBoardAdapter;
import com.zennovan.photoalbum.data.MsgBoardInfo;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.zennovan.photoalbum.dview.popup.CreateNameDialog;
import com.zennovan.photoalbum.dview.xlist.XListViewByAutoLoad;
import com.zennovan.photoalbum.openudid.DeviceIdUtils;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 留言板
 */
public class MsgBoardActivity extends BaseActivityForPrivacy implements XListViewByAutoLoad.XListViewListener {

    private XListViewByAutoLoad listView;
    private MsgBoardAdapter adapter;
    /**
     * Zero-based page number sent as pagenum. A failed load-more steps it back, so the next
     * load-more asks for the same page again.
     */
    private int pageIndex = 0;
    /**
     * Holds only the page most recently parsed from the server, not the whole list. It is null
     * until the first successful load, and the adapter keeps the rows that are shown.
     */
    private List<MsgBoardInfo> messages;
    /**
     * Taken from the "ext" field of the first parsed reply in which it is non-zero, and kept after
     * that. The long-press delete opens only while it equals 1.
     */
    private int totalCount = 0;
    //当前长按的位置
    private int selectedIndex;

    /**
     * 添加留言
     */
    private void addMessage(String message) {
        // The token is built from the same millisecond string that is sent as timestamp, so both
        // fields come from this one value.
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("timestamp", "" + timeStamp);
        params.put("token", TokenUtils.createToken("" + timeStamp, userId));
        params.put("content", message);
        params.put("clientid", "2");
        params.put("clientModel", Build.MODEL);
        params.put("clientBrand", Build.MANUFACTURER);
        params.put("imei", DeviceIdUtils.getDeviceId());
        HttpClient2.post(activityContext, "XMAddMessage.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String data) {
                // Stays -999 when the reply cannot be parsed as JSON, which later triggers the
                // connection-error toast. A JSON reply without a "code" field counts as success
                // because optInt defaults to 1.
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                    if(code > 0) {
                        String result = jsonObject.optString("result");
                        MsgBoardInfo newMessage = JSON.parseObject(result, MsgBoardInfo.class);
                        // The new message is inserted at index 0 without reloading the list, so
                        // pageIndex and the loaded pages stay as they were.
                        adapter.insert(0, newMessage);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Failures show the server's des text when there is one. For a reply that could
                // not be parsed, code stays -999 and the connection-error message is shown
                // instead.
                if(code <= 0) {
                    if (!TextUtils.isEmpty(des)) {
                        ToastUtils.show(des);
                    }
                    if (code == -999) {
                        ToastUtils.show(R.string.connectError);
                    }
                }
            }
        });
    }

    /**
     * 删除留言
     */
    private void deleteMessage() {
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("timestamp", "" + timeStamp);
        params.put("token", TokenUtils.createToken("" + timeStamp, userId));
        // The record id is read from the adapter at selectedIndex now, before the request; the
        // callback later removes by that same index, even if another row was selected meanwhile,
        // which assumes the list did not change in between.
        final int deletedIndex = selectedIndex;
        params.put("recid", "" + adapter.getItems().get(selectedIndex).getRecID());
        HttpClient2.post(activityContext, "XMDelMsgAdmin.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String data) {
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Only a positive code removes the row. Any other result leaves the list
                // untouched.
                if(code > 0) {
                    adapter.remove(deletedIndex);
                }

                // Unlike addMessage, des is shown whether or not the delete succeeded.
                if (!TextUtils.isEmpty(des)) {
                    ToastUtils.show(des);
                }
                if (code == -999) {
                    ToastUtils.show(R.string.connectError);
                }
            }
        });
    }

    private void initView(){
        titleText.setText(R.string.streetBoard);
        titleIcon.setImageResource(R.drawable.write);
        titleIcon.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.VISIBLE);

        this.listView = findViewById(R.id.list);
        listView.setXListViewListener(this);
        // Load-more stays off until a page has loaded successfully.
        listView.setPullLoadEnable(false);

        // messages is still null here because loadMessages has not run yet. Rows arrive later
        // through setItems in the load callback.
        this.adapter = new MsgBoardAdapter(activityContext, messages);
        listView.setAdapter(adapter);
    }

    /**
     * 加载留言板的留言
     */
    private void loadMessages() {
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("timestamp", "" + timeStamp);
        params.put("token", TokenUtils.createToken("" + timeStamp, userId));
        params.put("pagenum", "" + pageIndex);
        HttpClient2.post(activityContext, "XMGetMessageList.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String data) {
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                    // totalCount is read from any parsed reply, whatever its code, but only while
                    // it is still 0.
                    if (totalCount == 0) {
                        totalCount = jsonObject.optInt("ext");
                    }
                    if(code > 0) {
                        String result = jsonObject.optString("result");
                        // Each reply overwrites messages with the rows of this page only.
                        messages = JSON.parseArray(result, MsgBoardInfo.class);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    if(code > 0) {
                        // Page 0 (the first load or a refresh) replaces all rows and ends the
                        // refresh state. Later pages are appended and end the load-more state. For
                        // example, onLoadMore from page 0 sets pageIndex to 1, so that reply is
                        // added below the rows already shown.
                        if(pageIndex == 0){
                            adapter.setItems(messages);
                            listView.stopRefresh();
                        }else{
                            adapter.addAll(messages);
                            listView.stopLoadMore();
                        }
                        // Any successful page turns load-more back on, including after onRefresh
                        // disabled it.
                        listView.setPullLoadEnable(true);
                    } else {
                        if (!TextUtils.isEmpty(des)) {
                            ToastUtils.show(des);
                        }
                        if(code == -999) {
                            ToastUtils.show(R.string.connectError);
                        }
                        listView.setPullLoadEnable(false);
                        // A failed later page rolls pageIndex back. For example, a failure on page
                        // 3 leaves pageIndex at 2, so the next load-more requests page 3 again. On
                        // page 0, only a reply with code exactly 0 clears the rows; -999 or a
                        // negative code keeps what is shown.
                        if(pageIndex > 0){
                            pageIndex--;
                        } else if (code == 0) {
                            adapter.setItems(null);
                        }
                        // Both states are stopped because either a refresh or a load-more can end
                        // in this branch.
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void bindListeners(){
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon sends a synthetic back key-down through onKeyDown, so it is
                // handled the same way a pressed back key would be in this activity.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        titleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with empty text, and its confirmed text is posted as a new
                // message.
                CreateNameDialog dialog = new CreateNameDialog();
                dialog.setup(activityContext, "", new CreateNameDialog.Callback() {
                    @Override
                    public void onConfirm(String message) {
                        addMessage(message);
                    }
                });
                dialog.show(getSupportFragmentManager(), "reply");
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position runs one ahead of the adapter index, so position 0 is ignored
                // and the others are shifted down by one; position 4, for example, selects adapter
                // item 3. Returning true consumes the long press even when no dialog opens.
                if(totalCount == 1 && position > 0) {
                    selectedIndex = --position;
                    showDeleteDialog();
                }
                return true;
            }
        });
    }

    private void showDeleteDialog(){
        // deleteMessage runs only from the positive button, while cancel just closes the dialog.
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
        builder.setMessage(R.string.deleteMsg)
                .setPositiveButton(R.string.text_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteMessage();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });// 创建按钮
        builder.create().show();
    }

    @Override
    public void onRefresh() {
        // Load-more is disabled while the list reloads from page 0, and only a successful reply
        // turns it back on.
        listView.setPullLoadEnable(false);
        pageIndex = 0;
        loadMessages();
    }

    @Override
    public void onLoadMore() {
        // pageIndex advances before the request is sent, and loadMessages undoes the step if the
        // page fails.
        pageIndex++;
        loadMessages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up R.id.list. initView must in turn run
        // before bindListeners, which attaches listeners to listView.
        setContentView(R.layout.msgboard_layout);
        initView();
        bindListeners();
        loadMessages();
    }
}
