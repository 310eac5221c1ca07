/*
 * Shows the user's recycled pictures or videos in a selectable grid, chosen by the "intent_type"
 * extra, and lets them restore or permanently delete some or all of them through the server.
 * onCreate reads the type, builds the views, paints the zero-selection state, binds listeners and
 * then fetches the list. Selection lives in each FileInfo's select flag, mirrored by selectedCount
 * and allSelected. The item-click and select-all handlers keep these in step, and they drive the
 * subtitle, the button states and the select-all label. Confirming a popup copies ids into
 * selectedIds before the request, and a successful reply reloads the list and clears the
 * selection.
 */
package com.zennovan.photoalbum.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.FileAdapter;
import com.zennovan.photoalbum.data.FileInfo;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.zennovan.photoalbum.dview.popup.DeletePopup;
import com.zennovan.photoalbum.dview.popup.RenamePopup;
import com.zennovan.photoalbum.dview.popup.SharePopup;
import com.hjq.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Uses subtitleText, actionButton, userId and activityContext inherited from
 * BaseActivityForPrivacy. actionButton is the delete-all trigger and is hidden while the list is
 * empty.
 */
public class PicRecoverActivity extends BaseActivityForPrivacy {


    private GridView picGrid;
    /**
     * Handlers read items and their select flags through adapter.getItems() rather than the files
     * field.
     */
    private FileAdapter adapter;

    private TextView selectAllButton;

    private TextView restoreButton;
    private TextView deleteButton;

    /**
     * True when every listed item is selected. The select-all button flips it, and item taps and
     * reloads recompute it; it picks the button's label and icon.
     */
    private boolean allSelected;

    /**
     * Count of items whose select flag is set. A tap adds or subtracts one, and applySelectAll
     * resets it to the item count or to zero.
     */
    private int selectedCount = 0;

    /**
     * Replaced whenever a load response parses, even if its code is not positive.
     */
    private List<FileInfo> files;
    private int recycleType = 0; // 0:表示图片 1:表示视频

    /**
     * Each popup is kept in a field so its own click listener can dismiss it; a new one is built
     * on every button press.
     */
    private SharePopup restoreDialog;
    private RenamePopup deleteDialog;
    private DeletePopup deleteAllDialog;

    /**
     * Permanently deletes the ids in selectedIds for the current type. Callers fill selectedIds
     * and call only when it is non-empty, because with no ids the substring end would be -1 and
     * throw.
     */
    private void deleteSelected() {
        long nowMillis = (new Date()).getTime();
        Map map = new HashMap();
        StringBuffer stringBuffer = new StringBuffer();
        // Joins ids with trailing commas, then drops the last one: ids 12 and 7 give "12,7," and
        // then "12,7".
        for (int id : selectedIds) {
            stringBuffer.append(id + ",");
        }
        String pics = stringBuffer.substring(0, stringBuffer.length() - 1);

        map.put("timestamp", nowMillis+"");
        map.put("userid",userId);
        map.put("type",recycleType + "");
        map.put("id",pics);
        // The token signs the same timestamp string sent above together with the user id, so both
        // must come from nowMillis.
        map.put("token", TokenUtils.sign(nowMillis + "", userId));

        HttpClient2.post(activityContext, "XMDelRecycle.ashx", map, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = null;
                    // -999 survives only when the body is not valid JSON; a body without "code"
                    // yields 1 and counts as success.
                    int code = -999;
                    String des = "";
                    try {
                        obj = new JSONObject(response);
                        code = obj.optInt("code", 1);
                        des = obj.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        // The reload is asynchronous, so the click below clears the flags on the
                        // current items and zeroes selectedCount before the new list arrives.
                        // Setting allSelected to true first makes the click toggle it to false.
                        loadRecycleFiles();
                        allSelected = true;
                        selectAllButton.performClick();
                    } else if (code == -999) {
                        ToastUtils.show(R.string.wait_a_while);
                    }

                    // Any server message is shown, on success and failure alike.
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
     * Ids a confirmed popup acts on; cleared and refilled right before each restore or delete
     * request.
     */
    private List<Integer> selectedIds = new ArrayList<>();

    /**
     * Needs setContentView and recycleType to be set first. The adapter is built with the type and
     * put in select mode so tiles show their check state.
     */
    private void initContentViews() {
        subtitleText.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);

        actionButton.setText(R.string.delete_all);

        selectAllButton = findViewById(R.id.file_check_all);
        restoreButton = findViewById(R.id.restore_button);
        deleteButton = findViewById(R.id.delete_button);
        picGrid = findViewById(R.id.file_grid);

        adapter = new FileAdapter(activityContext, files, recycleType);
        adapter.setSelectMode(true);

        picGrid.setAdapter(adapter);
    }

    private void loadRecycleFiles() {
        long nowMillis = (new Date()).getTime();
        Map map = new HashMap();
        map.put("timestamp", nowMillis+"");
        map.put("userid",userId);
        map.put("token", TokenUtils.sign(nowMillis + "", userId));

        // Pictures and videos use different endpoints; only the signed user identity is sent.
        String url = "DDXMGetPicRecycle.ashx";
        if (recycleType == 1) {
            url = "DDXMGetVideoRecycle.ashx";
        }
        HttpClient2.post(activityContext, url, map, new ResponseCallback() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject obj = null;
                    int code = -999;
                    try {
                        obj = new JSONObject(response);
                        code = obj.optInt("code", 1);
                        obj.optString("des");

                        // fastjson turns the "result" array into FileInfo objects.
                        files = JSON.parseArray(obj.optString("result"), FileInfo.class);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {

                        // allSelected is recomputed against the new list because selectedCount
                        // carries over from before the reload.
                        adapter.setItems(files);

                        if (selectedCount == adapter.getCount()) {
                            allSelected = true;
                        } else {
                            allSelected = false;
                        }
                        updateSelectAllButton();
                    } else {
                        // A non-positive code, including an unparsable body, empties the grid.
                        adapter.setItems(null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Outside the try, so the delete-all button tracks the list size even if handling
                // above threw.
                if (adapter.getCount() > 0) {
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    actionButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so they are set to its minimum
     * size before it is placed above the label.
     */
    private void updateSelectAllButton() {
        Drawable drawable = null;
        if (allSelected) {
            selectAllButton.setText(R.string.cancel_all);
            drawable = activityContext.getResources().getDrawable(R.mipmap.ic_vcr_remove_red_eye);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        } else {
            selectAllButton.setText(R.string.select_all);
            drawable = activityContext.getResources().getDrawable(R.mipmap.ic_select_all);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }

        selectAllButton.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * The subtitle shows the count through a format string when anything is selected, and
     * otherwise the plain title for the type. Restore and delete are enabled at full opacity only
     * with at least one selection; otherwise they are disabled, in the ordinary text color and at
     * half opacity.
     */
    private void refreshCountAndButtons() {
        if (recycleType == 0) {
            if (selectedCount > 0) {
                subtitleText.setText(getResources().getString(R.string.picture_recovery_format_survive, selectedCount));
            } else {
                subtitleText.setText(R.string.picture_recovery);
            }
        } else if (recycleType == 1) {
            if (selectedCount > 0) {
                subtitleText.setText(getResources().getString(R.string.video_recovery_format_survive, selectedCount));
            } else {
                subtitleText.setText(R.string.video_recovery);
            }
        }

        if (selectedCount > 0) {
            restoreButton.setEnabled(true);
            deleteButton.setEnabled(true);

            restoreButton.setTextColor(getResources().getColor(R.color.default_color));
            deleteButton.setTextColor(getResources().getColor(R.color.default_color));

            restoreButton.setAlpha(1f);
            deleteButton.setAlpha(1f);
        } else {
            restoreButton.setEnabled(false);
            deleteButton.setEnabled(false);

            restoreButton.setTextColor(getResources().getColor(R.color.ordinary_text));
            deleteButton.setTextColor(getResources().getColor(R.color.ordinary_text));

            restoreButton.setAlpha(0.5f);
            deleteButton.setAlpha(0.5f);
        }
    }

    private void bindListeners() {
        // The subtitle doubles as a back control.
        subtitleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        picGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped item's flag and writes it back so the tile redraws.
                FileInfo info = adapter.getItems().get(position);
                info.setSelect(!info.isSelect());

                adapter.replace(position, info);

                if (info.isSelect()) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }

                refreshCountAndButtons();

                // With 3 items and 2 selected, tapping the third makes selectedCount 3, equal to
                // the count, so the button switches to cancel-all.
                if (selectedCount == adapter.getCount()) {
                    allSelected = true;
                } else {
                    allSelected = false;
                }

                updateSelectAllButton();

            }
        });

        selectAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips first so applySelectAll sets every item to the new state and recounts; the
                // subtitle and buttons then reflect that count.
                allSelected = !allSelected;

                updateSelectAllButton();
                applySelectAll();
                refreshCountAndButtons();
            }
        });

        restoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreDialog = new SharePopup(activityContext, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (restoreDialog != null) {
                            restoreDialog.dismiss();
                        }

                        // Only OK proceeds; any other button just closes the popup. Ids come from
                        // the select flags, not from selectedCount.
                        if (v.getId() == R.id.btnOk) {
                            selectedIds.clear();
                            for (FileInfo info : adapter.getItems()) {
                                if (info.isSelect()) {
                                    selectedIds.add(info.getFileID());
                                }
                            }

                            if (selectedIds.size() > 0) {
                                restoreSelected();
                            }
                        }
                    }
                });
                restoreDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is confirmed through a RenamePopup whose btnEnter button proceeds.
                deleteDialog = new RenamePopup(activityContext, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteDialog != null) {
                            deleteDialog.dismiss();
                        }
                        if (v.getId() == R.id.btnEnter) {
                            //delete
                            selectedIds.clear();
                            for (FileInfo info : adapter.getItems()) {
                                if (info.isSelect()) {
                                    selectedIds.add(info.getFileID());
                                }
                            }

                            if (selectedIds.size() > 0) {
                                deleteSelected();
                            }
                        }
                    }
                });
                deleteDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete-all collects every listed item's id regardless of selection and reuses
                // deleteSelected.
                deleteAllDialog = new DeletePopup(activityContext, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteAllDialog != null) {
                            deleteAllDialog.dismiss();
                        }
                        if (v.getId() == R.id.btnConfirm) {
                            selectedIds.clear();
                            for (FileInfo info : adapter.getItems()) {
                                selectedIds.add(info.getFileID());
                            }

                            if (selectedIds.size() > 0) {
                                deleteSelected();
                            }
                        }
                    }
                });
                deleteAllDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    /**
     * Same request shape as deleteSelected, sent to the restore endpoint. On success it also
     * updates the locally stored available space when the reply's value comes with a matching
     * token.
     */
    private void restoreSelected() {
        long nowMillis = (new Date()).getTime();
        Map map = new HashMap();
        StringBuffer stringBuffer = new StringBuffer();
        for (int id : selectedIds) {
            stringBuffer.append(id + ",");
        }
        String pics = stringBuffer.substring(0, stringBuffer.length() - 1);
        map.put("timestamp", nowMillis + "");
        map.put("userid", userId);
        map.put("type", recycleType + "");
        map.put("id", pics);
        map.put("token", TokenUtils.sign(nowMillis + "", userId));

        HttpClient2.post(activityContext, "XMRestRecycle.ashx", map, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = null;
                    int code = -999;
                    String des = "";
                    long available = 0;
                    String availabletoken = "";
                    try {
                        obj = new JSONObject(response);
                        code = obj.optInt("code", 1);
                        des = obj.optString("des");
                        // A refusal carries no "result": its des must still show.
                        JSONObject result = obj.optJSONObject("result") != null ? obj.optJSONObject("result") : new JSONObject();
                        available = result.optLong("Available");
                        availabletoken = result.optString("AvailableToken");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Marks the privacy folder's photo or video list for refresh, matching the
                    // type just restored.
                    if (code > 0) {
                        loadRecycleFiles();
                        allSelected = true;
                        selectAllButton.performClick();

                        if (recycleType == 0) {
                            PrivacyFolderActivity.needRefreshPhotos = true;
                        } else if (recycleType == 1) {
                            PrivacyFolderActivity.needRefreshVideos = true;
                        }

                        // The check signs the user id with the available value, the reverse of the
                        // request token's argument order. Only on a match does the first stored
                        // UserInfo row get the new value.
                        String expectedToken = TokenUtils.sign(userId, available + "");
                        if (expectedToken.equals(availabletoken)) {
                            //校验通过后更新本地可用空间
                            UserInfo oldUser = LitePal.findFirst(UserInfo.class);
                            oldUser.setAvailable(available);
                            oldUser.update(oldUser.getID());
                        }
                    } else if (code == -999) {
                        ToastUtils.show(R.string.wait_a_while);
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
     * Sets every flag to allSelected and recounts from zero, so selectedCount ends at the item
     * count or at zero. The same list goes back to the adapter so the grid redraws.
     */
    private void applySelectAll() {
        List<FileInfo> items = adapter.getItems();
        selectedCount = 0;
        for (FileInfo info : items) {
            info.setSelect(allSelected);

            if (allSelected) {
                selectedCount++;
            }
        }

        adapter.setItems(items);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_recovery);

        // Must be read before initContentViews because the adapter is created with it; a missing
        // extra means pictures.
        recycleType = getIntent().getIntExtra("intent_type", 0);

        initContentViews();
        // Paints the zero-selection subtitle and disabled buttons before any data arrives.
        refreshCountAndButtons();
        bindListeners();

        // Fetched last, once views and listeners exist, so the reply can update them.
        loadRecycleFiles();
    }

}
