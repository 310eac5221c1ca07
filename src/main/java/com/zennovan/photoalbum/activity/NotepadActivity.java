/*
 * Keeps a paged list of the user's notes and lets the user create, edit and delete them. The title
 * icon sets editMode to 0 and opens an empty RenameDialog. Tapping a row sets editMode to 1,
 * stores the row in selectedPosition and opens the dialog with that note's text; the dialog's
 * result either saves or deletes. saveNote picks the add or edit endpoint from editMode, and its
 * reply inserts or replaces a row. deleteNote, reached from the dialog or a long-press confirm,
 * removes the row. loadNotes fetches page pageIndex and either replaces or appends rows, driven by
 * onRefresh and onLoadMore.
 */
package com.zennovan.photoalbum.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.NoteAdapter;
import com.zennovan.photoalbum.data.NoteInfo;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.zennovan.photoalbum.dutil.UnicodeEscaper;
import com.zennovan.photoalbum.dview.popup.RenameDialog;
import com.zennovan.photoalbum.dview.xlist.XListViewByAutoLoad;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NotepadActivity extends BaseActivityForPrivacy implements XListViewByAutoLoad.XListViewListener {

    private XListViewByAutoLoad listView;
    private NoteAdapter adapter;
    /**
     * Zero-based page number sent as pagenum. A failed later page steps it back so the same page
     * is requested again.
     */
    private int pageIndex = 0;
    /**
     * Holds only the page most recently parsed. It is null until the first successful load.
     */
    private List<NoteInfo> notes;
    //当前长按的位置
    private int selectedPosition;
    //编辑模式，0-新建，1-编辑
    private int editMode = 0;

    /**
     * 新建或编辑记事
     */
    private void saveNote(String content) {
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("timestamp", "" + timeStamp);
        params.put("token", TokenUtils.createToken("" + timeStamp, userId));
        // Note text is passed through UnicodeEscaper before it is sent. The note in the reply is
        // parsed and shown as returned.
        params.put("content", UnicodeEscaper.escapeUnicode(content));
        String actionName = "DDXMAddNote.ashx";
        // Mode and row are kept as they are now, for the reply.
        final int sentMode = editMode;
        final int sentPosition = selectedPosition;
        // Mode 0 keeps the add endpoint and sends no recid. Mode 1 adds the record id of the
        // selected row and switches to the edit endpoint. Any other value would post to the add
        // endpoint without a recid.
        switch (editMode) {
            case 0:
                break;
            case 1:
                params.put("recid", "" + adapter.getItems().get(selectedPosition).getRecID());
                actionName = "DDXMEditNote.ashx";
                break;
        }
        HttpClient2.post(activityContext, actionName, params, new ResponseCallback() {
            @Override
            public void onResponse(String data) {
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // A non-JSON reply leaves code at -999. A reply without "code" counts as
                    // success because optInt defaults to 1.
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                    if(code > 0) {
                        String result = jsonObject.optString("result");
                        NoteInfo note = JSON.parseObject(result, NoteInfo.class);
                        // The mode and row of the request are used, so opening another dialog
                        // before the reply does not change how the result is applied.
                        if(sentMode == 0) {
                            // A created note goes to the top of the list, and an edited one
                            // replaces its row in place, so the list is never reloaded after a
                            // save.
                            adapter.insert(0, note);
                        } else if (sentMode == 1) {
                            adapter.replace(sentPosition, note);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Failures show the server's des when present. A reply that could not be parsed
                // shows the connection-error text instead.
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
     * 删除记事
     */
    private void deleteNote() {
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("timestamp", "" + timeStamp);
        params.put("token", TokenUtils.createToken("" + timeStamp, userId));
        // The record id is taken from the row index right away; the callback removes that same
        // index later, even if another row was selected meanwhile.
        final int deletedPosition = selectedPosition;
        params.put("recid", "" + adapter.getItems().get(selectedPosition).getRecID());
        HttpClient2.post(activityContext, "XMDelNote.ashx", params, new ResponseCallback() {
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

                // The row is removed only on success, and des is shown either way.
                if(code > 0) {
                    adapter.remove(deletedPosition);
                }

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
        titleText.setText(R.string.my_notepad);
        titleIcon.setImageResource(R.drawable.write);
        titleIcon.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.VISIBLE);

        this.listView = findViewById(R.id.list);
        listView.setXListViewListener(this);
        // Load-more stays off until a page loads. notes is still null here, so the adapter is
        // created before any rows exist.
        listView.setPullLoadEnable(false);

        this.adapter = new NoteAdapter(activityContext, notes);
        listView.setAdapter(adapter);
    }

    /**
     * 加载记事列表
     */
    private void loadNotes() {
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("timestamp", "" + timeStamp);
        params.put("token", TokenUtils.createToken("" + timeStamp, userId));
        params.put("pagenum", "" + pageIndex);
        params.put("isaes", "1");
        HttpClient2.post(activityContext, "DDXMGetNoteList.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String data) {
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                    if(code > 0) {
                        String result = jsonObject.optString("result");
                        // notes holds only the rows of the page just received.
                        notes = JSON.parseArray(result, NoteInfo.class);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    if(code > 0) {
                        // Page 0 replaces all rows and ends the refresh state. Later pages are
                        // appended and end the load-more state. Every success turns load-more back
                        // on.
                        if(pageIndex == 0){
                            adapter.setItems(notes);
                            listView.stopRefresh();
                        }else{
                            adapter.addAll(notes);
                            listView.stopLoadMore();
                        }
                        listView.setPullLoadEnable(true);
                    } else {
                        if (!TextUtils.isEmpty(des)) {
                            ToastUtils.show(des);
                        }
                        if(code == -999) {
                            ToastUtils.show(R.string.connectError);
                        }
                        // On failure, load-more is turned off and a later page is rolled back; for
                        // example, a failed page 2 sets pageIndex back to 1. On page 0, only code
                        // 0 clears the list.
                        listView.setPullLoadEnable(false);
                        if(pageIndex > 0){
                            pageIndex--;
                        } else if(code == 0) {
                            adapter.setItems(null);
                        }
                        // Both states are stopped because either kind of request can end in this
                        // branch.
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
                // Sends a synthetic back key-down through onKeyDown, so the back icon behaves like
                // the back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        titleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editMode is set before the dialog is built, so both the dialog and a later
                // saveNote see create mode.
                editMode = 0;
                RenameDialog dialog = new RenameDialog();
                dialog.setup(activityContext, "", editMode, new RenameDialog.Listener() {
                    @Override
                    public void onResult(String text, boolean isDelete) {
                        // Empty text from the create dialog sends nothing.
                        if (!TextUtils.isEmpty(text)) {
                            saveNote(text);
                        }
                    }
                });
                dialog.show(getSupportFragmentManager(), "note");
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position runs one ahead of the adapter index and is shifted down by
                // one; tapping position 3, for example, opens the note at index 2. editMode 1
                // makes saveNote use the edit endpoint with this row's record id.
                editMode = 1;
                selectedPosition = --position;
                String content = adapter.getItems().get(selectedPosition).getContent();
                RenameDialog dialog = new RenameDialog();
                dialog.setup(activityContext, content, editMode, new RenameDialog.Listener() {
                    @Override
                    public void onResult(String text, boolean isDelete) {
                        // In edit mode the same dialog can ask for a delete instead of a save; the
                        // save path sends text without an emptiness check.
                        if (isDelete) {
                            deleteNote();
                        } else {
                            saveNote(text);
                        }
                    }
                });
                dialog.show(getSupportFragmentManager(), "note");
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same one-step shift as the item click and asks for confirmation before
                // deleting. Returning true consumes the long press, so no item click follows it.
                selectedPosition = --position;
                showDeleteDialog();
                return true;
            }
        });
    }

    private void showDeleteDialog(){
        // deleteNote runs only from the positive button, while cancel just closes the dialog.
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
        builder.setMessage(R.string.deleteMsg)
                .setPositiveButton(R.string.text_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteNote();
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
        loadNotes();
    }

    @Override
    public void onLoadMore() {
        // pageIndex advances before the request, and loadNotes undoes the step if the page fails.
        pageIndex++;
        loadNotes();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up R.id.list. bindListeners needs the
        // listView that initView assigns, so it must run after initView.
        setContentView(R.layout.notepad_layout);
        initView();
        bindListeners();
        loadNotes();
    }
}
