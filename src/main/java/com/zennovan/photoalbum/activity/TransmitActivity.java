/*
 * Lists upload and download rows from LoadInfoForDB, newest first, and lets the user pause,
 * resume, retry or delete them one by one or all at once. State lives in the database: each action
 * sets a row status through setStatus, then starts UploadService or DownloadService, or sends it a
 * pause command. reload then reads the table again to redraw the list, the all-action button and
 * the main screen's count of unfinished rows. The services report through a local broadcast: type
 * 1 refreshes one row in place, other broadcasts reload the whole list, and type 0 also starts
 * services for queued rows.
 */
package com.zennovan.photoalbum.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.base.SimpleListAdapter;
import com.zennovan.photoalbum.adapter.base.ViewHolder;
import com.zennovan.photoalbum.data.LoadInfoForDB;
import com.zennovan.photoalbum.dservice.DownloadService;
import com.zennovan.photoalbum.dservice.UploadService;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.FileUtils;

import java.util.List;

import org.litepal.LitePal;

/**
 * 传输列表（主界面第三个标签）：上传和下载记录及其进度、状态，暂停与继续。
 * Status codes: 1 waiting, 2 running, 3 paused, 4 failed, 6 done, 7 encrypting, 8 decrypting.
 */
public class TransmitActivity extends BaseActivityForPrivacy {

    /** Set by other screens (e.g. clearing the cache) to reload the list on the next resume. */
    public static boolean needsReload;

    private ListView listView;
    private SimpleListAdapter<LoadInfoForDB> adapter;

    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("intent_broadcast", -1);
            // Rows with space type 1 are not patched in place; those broadcasts take the full
            // reload path.
            if (type == 1 && intent.getIntExtra("intent_space_type", 0) != 1) {
                // One row changed: refresh it alone, as progress arrives often.
                Object idExtra = intent.getExtras().get("intent_typeid");
                // The id extra may arrive as any Number type. A non-number becomes -1, which
                // matches no row.
                long id = idExtra instanceof Number ? ((Number) idExtra).longValue() : -1;
                List<LoadInfoForDB> items = adapter.getItems();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getId() == id) {
                        // Only the matching row is read again, and the loop stops at the first
                        // match.
                        adapter.replace(i, LitePal.find(LoadInfoForDB.class, id));
                        break;
                    }
                }
                updateActionButton();
            } else {
                reload();
                // Type 0 also starts a service for any rows still waiting.
                if (type == 0) {
                    startQueued();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmit);
        titleText.setText(R.string.transmit_title);
        listView = findViewById(R.id.transmit_list);
        listView.setEmptyView(findViewById(R.id.transmit_empty));
        // The list starts empty; reload fills it.
        adapter = new SimpleListAdapter<LoadInfoForDB>(activityContext, null) {
            @Override
            public View createItemView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView : inflater.inflate(R.layout.item_transmit, parent, false);
                bindItem(view, getItems().get(position));
                return view;
            }
        };
        adapter.setOnItemClickListener(R.id.transmit_action, new SimpleListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View itemView, View view, Integer position, Object data) {
                onItemAction((LoadInfoForDB) data);
            }
        });
        listView.setAdapter(adapter);
        actionButton.setOnClickListener(v -> onAllAction());
        // Receives only this action sent through LocalBroadcastManager; it is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver,
                new IntentFilter("com.zennovan.photoalbum .load"));
        reload();
        // Starts services for rows left waiting since the screen was last open.
        startQueued();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so one request causes only one reload.
        if (needsReload) {
            needsReload = false;
            reload();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
    }

    private void reload() {
        // Ordering by id descending puts the newest transfers first.
        List<LoadInfoForDB> items = LitePal.order("id desc").find(LoadInfoForDB.class);
        adapter.setItems(items);
        updateActionButton();
        int unfinished = 0;
        for (LoadInfoForDB item : items) {
            // Every status except done (6) counts as unfinished, including paused and failed rows.
            if (item.getStatus() != 6) {
                unfinished++;
            }
        }
        if (MainTabActivity.getInstance() != null) {
            MainTabActivity.getInstance().updateBadge(unfinished);
        }
    }

    private void bindItem(View view, LoadInfoForDB item) {
        TextView nameText = ViewHolder.findView(view, R.id.transmit_name);
        TextView infoText = ViewHolder.findView(view, R.id.transmit_info);
        TextView statusText = ViewHolder.findView(view, R.id.transmit_status);
        TextView actionText = ViewHolder.findView(view, R.id.transmit_action);
        ProgressBar progressBar = ViewHolder.findView(view, R.id.transmit_progress);

        int status = item.getStatus();
        nameText.setText(item.getFileName());
        infoText.setText(getString(item.getLoadType() == 1 ? R.string.transmit_upload : R.string.transmit_download)
                + "  " + FileUtils.formatFileSize(item.getSize()));
        // Done rows force 1000; a running row shows progress / 10 as a percent, so 457 reads
        // "45%".
        progressBar.setProgress(status == 6 ? 1000 : item.getProgress());
        String[] statusNames = getResources().getStringArray(R.array.transmit_status);
        // A status outside the names array gets an empty label.
        String statusName = status >= 0 && status < statusNames.length ? statusNames[status] : "";
        if (status == 2) {
            statusName = item.getProgress() / 10 + "%  " + (item.getUploadSpeed() == null ? "" : item.getUploadSpeed());
        } else if (status == 4 && item.getFailedReason() != null) {
            statusName += "：" + item.getFailedReason();
        }
        statusText.setText(statusName);
        // Done rows offer delete, paused rows resume, failed rows retry, and all others pause.
        actionText.setText(status == 6 ? R.string.transmit_action_delete : status == 3 ? R.string.transmit_action_resume
                : status == 4 ? R.string.transmit_action_retry : R.string.transmit_action_pause);
    }

    private void onItemAction(LoadInfoForDB item) {
        int status = item.getStatus();
        if (status == 6) {
            // Removes only the database record.
            LitePal.delete(LoadInfoForDB.class, item.getId());
        } else if (status == 3 || status == 4) {
            // Paused and failed rows go back to waiting; the service is started only if it is not
            // already running.
            setStatus(item.getId(), 1);
            startLoadService(item.getLoadType());
        } else {
            pause(item);
        }
        reload();
    }

    /** Pauses one row; the row in work is paused by its service, which then goes on with the queue. */
    private void pause(LoadInfoForDB item) {
        boolean upload = item.getLoadType() == 1;
        boolean running = upload ? UploadService.getInstance() != null : DownloadService.getInstance() != null;
        setStatus(item.getId(), 3);
        // item still holds the status from before setStatus. A waiting row needs no command; any
        // other row of a running service gets the single-row pause (mode 1).
        if (running && item.getStatus() != 1) {
            sendPause(upload, 1);
        }
    }

    /** "全部暂停" pauses every waiting or running row and stops both services; "全部开始" queues the paused rows again. */
    private void onAllAction() {
        // Waiting rows are paused directly in the database; rows in work are left to the mode-2
        // pause sent to each running service.
        if (hasRows(1, 2, 7, 8)) {
            for (LoadInfoForDB item : LitePal.where("status = ?", "1").find(LoadInfoForDB.class)) {
                setStatus(item.getId(), 3);
            }
            sendPause(true, 2);
            sendPause(false, 2);
        } else {
            // Paused rows go back to waiting, then the services are started for them.
            for (LoadInfoForDB item : LitePal.where("status = ?", "3").find(LoadInfoForDB.class)) {
                setStatus(item.getId(), 1);
            }
            startQueued();
        }
        reload();
    }

    private void sendPause(boolean upload, int mode) {
        // No running service means there is nothing to pause.
        if (upload ? UploadService.getInstance() == null : DownloadService.getInstance() == null) {
            return;
        }
        Intent intent = new Intent(activityContext, upload ? UploadService.class : DownloadService.class);
        intent.putExtra("intent_load_pause", mode);
        startService(intent);
        // The service marks its current row paused when it gets the command; show that state.
        listView.postDelayed(this::reload, 500);
    }

    /** Starts the services for queued rows (UploadService for uploads, DownloadService for downloads). */
    private void startQueued() {
        // Counts waiting rows per type, with 1 for upload and 2 for download, and starts only the
        // service that has work.
        if (LitePal.where("loadtype = ? and status = ?", "1", "1").count(LoadInfoForDB.class) > 0) {
            startLoadService(1);
        }
        if (LitePal.where("loadtype = ? and status = ?", "2", "1").count(LoadInfoForDB.class) > 0) {
            startLoadService(2);
        }
    }

    private void startLoadService(int loadType) {
        // A running service takes the new rows from the database after its current one.
        if (loadType == 1 ? UploadService.getInstance() == null : DownloadService.getInstance() == null) {
            AppUtils.startServiceCompat(activityContext,
                    new Intent(activityContext, loadType == 1 ? UploadService.class : DownloadService.class));
        }
    }

    private static void setStatus(long id, int status) {
        // Reads the row back first, so the update writes its current values plus the new status.
        LoadInfoForDB row = LitePal.find(LoadInfoForDB.class, id);
        if (row != null) {
            row.setStatus(status);
            // Clearing the speed text keeps a stale speed from showing on a paused or queued row.
            row.setUploadSpeed("");
            row.update(id);
        }
    }

    /**
     * Checks the adapter's list, so it reflects the last reload rather than the database right
     * now.
     */
    private boolean hasRows(int... statuses) {
        for (LoadInfoForDB item : adapter.getItems()) {
            for (int status : statuses) {
                if (item.getStatus() == status) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pause-all wins whenever any row is waiting, running, encrypting or decrypting. Start-all
     * shows only when paused rows remain, and the button hides when neither applies.
     */
    private void updateActionButton() {
        if (hasRows(1, 2, 7, 8)) {
            actionButton.setText(R.string.transmit_pause_all);
            actionButton.setVisibility(View.VISIBLE);
        } else if (hasRows(3)) {
            actionButton.setText(R.string.transmit_start_all);
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }
}
