/*
 * Runs a foreground service that works through queued LoadInfoForDB rows of load type 2 one at a
 * time, writing progress and status to the LitePal database and announcing each change with local
 * broadcasts. onCreate builds the queue with reloadTaskList and calls loadNext, which takes the
 * head, asks for storage permission and runs startDownload. startDownload either reuses a local
 * file that already exists or starts an OkDownload task whose TaskListener reports progress,
 * failure and completion. Completion decrypts files whose path contains "DD.", copies results to
 * the gallery folder on worker threads, then posts back to the main thread to mark the row and
 * start the next one. Pause requests come through onStartCommand and share currentLoad and
 * downloader with these callbacks.
 */
package com.zennovan.photoalbum.dservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.activity.MainTabActivity;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.FileInfo;
import com.zennovan.photoalbum.data.LoadInfoForDB;
import com.zennovan.photoalbum.dutil.FileCrypto;
import com.zennovan.photoalbum.dutil.AndroidVersion;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.PermissionHelper;
import com.zennovan.photoalbum.dutil.Permissions;
import com.zennovan.photoalbum.dutil.FileUtils;
import com.zennovan.photoalbum.dutil.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * Status codes as this class writes them: 2 when a task starts, 3 on pause, 4 on error or failed
 * copy, 6 when finished, and 8 while a downloaded "DD." file is decrypted; 1 is only read here, as
 * a queued state.
 */
public class DownloadService extends Service {

    /**
     * The last OkDownload task started; it is never cleared, so pause and onDestroy act on
     * whichever task ran last.
     */
    private DownloadTask downloader;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static DownloadService instance;

    /**
     * loadNext reads only element 0 and never removes it; the next task is chosen by the current
     * row's status changing so that a reload leaves it out.
     */
    private List<LoadInfoForDB> loadList;
    /**
     * The row being processed; listener callbacks read it directly, while worker paths capture it
     * in a local so a later loadNext can replace it safely.
     */
    private LoadInfoForDB currentLoad;
    /**
     * Brings worker-thread results back to the main thread, where pauses from onStartCommand and
     * loadNext also run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private int pauseMode;  // 1: pause current task and continue with the queue, 2: pause and stop the service


    /**
     * Registered under the tag "DesListener"; pause and onDestroy detach it by that tag.
     */
    private class TaskListener extends DownloadListener {

        TaskListener(Object tag) {
            super(tag);
        }

        @Override
        public void onStart(Progress progress) {

        }

        // progress update
        @Override
        public void onProgress(Progress progress) {
            // Fraction runs from 0 to 1 and is stored in thousandths, e.g. 0.4567 times 1000 is
            // 456.7, which the int cast truncates to 456.
            currentLoad.setProgress((int) (progress.fraction * 1000));
            currentLoad.setCurrentSize(progress.currentSize);
            currentLoad.setSize(progress.totalSize);
            currentLoad.setUploadSpeed(FileUtils.formatFileSize(progress.speed) + "/s");
            // The row is written before the broadcast, so a receiver that reloads it by id sees
            // the new values.
            currentLoad.update(currentLoad.getId());

            // Type 1 broadcasts carry the changed row id in intent_typeid; receivers must register
            // this exact action string, space included.
            Intent intent = new Intent("com.zennovan.photoalbum .load");
            intent.putExtra("intent_broadcast", 1);
            intent.putExtra("intent_typeid", currentLoad.getId());
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
        }

        // download failed
        @Override
        public void onError(Progress progress) {
            // The task is found by the file path, which startDownload also uses as the URL and
            // task tag.
            OkDownload.getInstance().getTask(currentLoad.getFilePath()).pause();
            currentLoad.setStatus(4);
            currentLoad.setFailedReason(getResources().getString(R.string.server_error));
            currentLoad.update(currentLoad.getId());

            Intent intent = new Intent("com.zennovan.photoalbum .load");
            intent.putExtra("intent_broadcast", 1);
            intent.putExtra("intent_typeid", currentLoad.getId());
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

            // Status 4 is not among the statuses reloadTaskList reads, so the failed row leaves
            // the queue and the next one starts.
            reloadTaskList();
            loadNext();
        }

        @Override
        public void onRemove(Progress progress) {

        }

        /**
         * Runs on a worker thread: decryptFile, then the gallery copy, then the posted status
         * change, in that order.
         */
        private void decryptAndComplete(LoadInfoForDB load, File file) {
            FileCrypto.decryptFile(file);
            onFileSaved(load, file);
            onDownloadComplete(load, file);
        }

        /**
         * The same sequence without decryption, for paths lacking "DD.".
         */
        private void completeDownload(LoadInfoForDB load, File file) {
            onFileSaved(load, file);
            onDownloadComplete(load, file);
        }

        // download finished
        @Override
        public void onFinish(File file, Progress progress) {
            // The workers below finish this task even if a pause moves currentLoad on meanwhile.
            final LoadInfoForDB load = currentLoad;

            // Four cases: app-cache-only or not, crossed with whether the path contains "DD.";
            // cache-only rows only have their FileInfo entry pointed at the file, the others are
            // also copied to the gallery.
            if (currentLoad.isOnlyAppCache()) {
                if (currentLoad.getFilePath().contains("DD.")) {
                    // Status 8 and a type 1 broadcast mark the row before the decryption starts on
                    // a new thread.
                    currentLoad.setStatus(8);
                    currentLoad.update(currentLoad.getId());

                    Intent intent = new Intent("com.zennovan.photoalbum .load");
                    intent.putExtra("intent_broadcast", 1);
                    intent.putExtra("intent_typeid", currentLoad.getId());
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileCrypto.decryptFile(file);
                            FileInfo fileInfo = new FileInfo();
                            fileInfo.setSaveLocalName(file.getAbsolutePath());
                            // Every FileInfo row whose fileid equals this task's file id gets the
                            // new local name; no row is created when none match.
                            fileInfo.updateAll("fileid= ?",  load.getFileID() + "");
                            onDownloadComplete(load, file);
                        }
                    }).start();
                } else {
                    // Without decryption this case updates FileInfo on the callback's own thread
                    // and posts only the final status change.
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setSaveLocalName(file.getAbsolutePath());
                    fileInfo.updateAll("fileid= ?",  currentLoad.getFileID() + "");
                    onDownloadComplete(load, file);
                }

            } else {
                if (currentLoad.getFilePath().contains("DD.")) {
                    currentLoad.setStatus(8);
                    currentLoad.update(currentLoad.getId());

                    Intent intent = new Intent("com.zennovan.photoalbum .load");
                    intent.putExtra("intent_broadcast", 1);
                    intent.putExtra("intent_typeid", currentLoad.getId());
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

                    new Thread(() -> decryptAndComplete(load, file)).start();
                } else {
                    // The gallery copy in onFileSaved runs on a new thread, after which
                    // onDownloadComplete posts the finish back to the main thread.
                    new Thread(() -> completeDownload(load, file)).start();
                }
            }



        }
    }


    /**
     * Shows the foreground notification; tapping it brings the app's launcher activity forward.
     */
    private void showNotification() {
        String id;
        String name = getResources().getString(R.string.notification_channel_name_4);
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.setComponent(new ComponentName(getPackageName(),
                AppUtils.getLauncherActivityName(this, getPackageName())));
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from API 26; older versions build the notification without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            id = "DOWNLOAD_01";
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            notification = (new Notification.Builder(this,id))
                    .setContentText(getResources().getString(R.string.notification_msg_4))
                    .setContentTitle(getResources().getString(R.string.notification_name_4))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pi)
                    .build();
        } else {
            notification = new Notification.Builder(getApplicationContext())
                    .setContentText(getResources().getString(R.string.notification_msg_4))
                    .setContentTitle(getResources().getString(R.string.notification_name_4))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pi)
                    .build();
        }
        // Notification id 2; RecordService uses 3.
        startForeground(2, notification);

    }


    private void startDownload() {
        // From Android 10 on, the app's pictures folder replaces the DCIM camera folder as the
        // gallery target; onFileSaved chooses it the same way.
        String galleryDir = AppConstants.dcimCameraDir;
        if(AndroidVersion.isQOrLater()){
            galleryDir = AppConstants.picturesAppDir;
        }
        currentLoad.setStatus(2);
        currentLoad.update(currentLoad.getId());

        Intent intent = new Intent("com.zennovan.photoalbum .load");
        intent.putExtra("intent_broadcast", 1);
        intent.putExtra("intent_typeid", currentLoad.getId());
        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

        // When the stored path names a local file that exists, nothing is downloaded; a URL path
        // fails this check and goes to the network branch.
        if (currentLoad.getFilePath() != null && new File(currentLoad.getFilePath()).exists()) {

            if (currentLoad.isOnlyAppCache()) {
                // Cache-only rows need no gallery copy, so the row is finished at once with a type
                // 2 broadcast.
                currentLoad.setStatus(6);
                currentLoad.update(currentLoad.getId());

                Intent finishedIntent = new Intent("com.zennovan.photoalbum .load");
                finishedIntent.putExtra("intent_broadcast", 2);
                LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(finishedIntent);

                reloadTaskList();
                loadNext();
            } else {
                File folder = new File(galleryDir);
                if (!folder.exists())
                    folder.mkdirs();

                // Gallery name is fileID, underscore, fileName, e.g. id 42 and "a.jpg" give
                // "42_a.jpg", the same name onFileSaved writes.
                String newName = currentLoad.getFileID() + "_" + currentLoad.getFileName();
                String newPath = galleryDir + newName;

                // Captured so the worker finishes this row even if a pause replaces currentLoad.
                final LoadInfoForDB load = currentLoad;
                new Thread(() -> copyAndScan(load, newPath)).start();
            }
            return;
        }

        // The private file name is a hash of the same id_name string the gallery copy uses.
        String storedName = StringUtils.hash(currentLoad.getFileID() + "_" + currentLoad.getFileName());

        SharedPreferences preferences = getSharedPreferences("pre_calc", MODE_PRIVATE);
        String userId = preferences.getString(AppConstants.keyUserId, "");
        // Downloads land in a per-user folder under the app's private files directory, named from
        // the user id stored in "pre_calc".
        String destPath = getFilesDir() + "/" + userId + "/";

        // The URL doubles as the OkDownload tag, which is how onError finds the task; save()
        // records it in OkDownload's database, which onCreate restores from.
        downloader = OkDownload.request(
                currentLoad.getFilePath(), OkGo.get(currentLoad.getFilePath()))
                .fileName(storedName)
                .folder(destPath)
                .save()
                .register(new TaskListener("DesListener"));

        // Deleting any leftover file before restart makes each attempt download from the start
        // instead of resuming.
        if (new File(destPath, storedName).exists()) {
            new File(destPath, storedName).delete();
        }

        downloader.restart();
    }

    /**
     * Copies the finished file to the gallery; FileInfo is updated and the media scan sent only
     * when the copy succeeds, yet the caller still marks the row finished either way.
     */
    private void onFileSaved(LoadInfoForDB load, File file) {

        String galleryDir = AppConstants.dcimCameraDir;
        if(AndroidVersion.isQOrLater()){
            galleryDir = AppConstants.picturesAppDir;
        }

        String newPath = galleryDir + load.getFileID() + "_" + load.getFileName();

        if (FileUtils.copyFile(file.getAbsolutePath(), newPath)) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setSaveLocalName(file.getAbsolutePath());
            fileInfo.setDownloadPath(newPath);
            fileInfo.updateAll("fileid= ?",  load.getFileID() + "");
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + newPath)));
        }

    }

    /**
     * Handles rows whose file already exists locally; the result is posted to the main thread like
     * a download completion.
     */
    private void copyAndScan(LoadInfoForDB load, String newPath) {
        // A failed copy (no space, no write access) marks the task failed instead of finished.
        boolean copied = FileUtils.copyFile(load.getFilePath(), newPath);
        load.setFilePath(load.getFilePath());

        if (copied) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + newPath)));
        } else {
            load.setFailedReason(getResources().getString(R.string.download_copy_failed));
        }

        mainHandler.post(() -> {
            // On the main thread, like a pause: a task paused while it was copied has already
            // let the pause start the next one.
            boolean paused = load.getStatus() == 3;
            load.setStatus(copied ? 6 : 4);
            load.update(load.getId());

            Intent intent = new Intent("com.zennovan.photoalbum .load");
            intent.putExtra("intent_broadcast", 2);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

            if (!paused) {
                reloadTaskList();
                loadNext();
            }
        });
    }

    /**
     * Each new task asks for storage permission again through MainTabActivity.getInstance();
     * granted starts the head row, denied stops the whole service.
     */
    private void loadNext() {

        // An empty queue stops the service, which is how it ends after the last task.
        if (loadList.size() > 0) {
            currentLoad = loadList.get(0);
                PermissionHelper.requestPermissions(MainTabActivity.getInstance(), Permissions.STORAGE, new PermissionHelper.PermissionListener() {
                    @Override
                    public void onGranted(List<String> grantedList, boolean isAllGranted) {
                        startDownload();
                    }

                    @Override
                    public void onDenied(List<String> deniedList, boolean alwaysDenied) {
                        stopSelf();
                    }
                });
        } else
            stopSelf();
    }

    /**
     * Marks the row finished and records where the downloaded file now lives.
     */
    private void onDownloadComplete(LoadInfoForDB load, File file) {
        // On the main thread, like a pause: a task paused while its file was decrypted or copied
        // is still finished, but the pause has already started the next one.
        mainHandler.post(() -> {
            boolean paused = load.getStatus() == 3;
            load.setStatus(6);
            // The path switches from the URL to the local file, so a later startDownload on this
            // row would find it and skip the network.
            load.setFilePath(file.getAbsolutePath());
            load.update(load.getId());

            Intent intent = new Intent("com.zennovan.photoalbum .load");
            intent.putExtra("intent_broadcast", 2);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

            // Calling loadNext here as well would start a second task beside the one the pause
            // scheduled.
            if (!paused) {
                reloadTaskList();
                loadNext();
            }
        });
    }

    /**
     * The order of the three queries puts status 2 rows first, then 1, then 8; e.g. status 1 rows
     * A and B plus status 2 row C give [C, A, B], so an interrupted row resumes first.
     */
    private void reloadTaskList() {
        loadList = new ArrayList<>();
        loadList.addAll(LitePal.where("loadtype = ? and status = ?", "2", "2").find(LoadInfoForDB.class));
        loadList.addAll(LitePal.where("loadtype = ? and status = ?", "2", "1").find(LoadInfoForDB.class));
        loadList.addAll(LitePal.where("loadtype = ? and status = ?", "2", "8").find(LoadInfoForDB.class));
    }

    public static DownloadService getInstance() {
        return instance;
    }


    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        showNotification();
        // Reloads the tasks that OkDownload saved earlier before the queue is processed.
        OkDownload.restore(DownloadManager.getInstance().getAll());
        reloadTaskList();
        loadNext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        // Null when no download has started in this run.
        if (downloader != null) {
            // Only the listener is detached here; the task itself is not paused.
            downloader.unRegister("DesListener");
        }
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, carries no pause request.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // A missing extra gives 0, which matches neither branch, so a plain start relies on
        // onCreate having begun the queue.
        pauseMode = intent.getIntExtra("intent_load_pause", 0);
        if (pauseMode == 1) {
            if (downloader != null) {
                if (currentLoad != null) {
                    // The row is marked 3 first, so completion code posted later sees the pause
                    // and does not start another task.
                    currentLoad.setStatus(3);
                    currentLoad.setUploadSpeed("");
                    currentLoad.update(currentLoad.getId());
                }
                // Unregistering before pause keeps late callbacks from the paused task from
                // writing to currentLoad.
                downloader.unRegister("DesListener");
                downloader.pause();
            }
            // After 100 ms the queue is read again; the paused row, now status 3, is left out, so
            // the next queued row starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadTaskList();
                    loadNext();
                }
            }, 100);
        } else if (pauseMode == 2) {
            if (downloader != null) {
                if (currentLoad != null) {
                    currentLoad.setStatus(3);
                    currentLoad.setUploadSpeed("");
                    currentLoad.update(currentLoad.getId());
                }
                downloader.unRegister("DesListener");
                downloader.pause();
            }
            // Mode 2 stops the service without picking another task; onDestroy then removes the
            // notification.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
