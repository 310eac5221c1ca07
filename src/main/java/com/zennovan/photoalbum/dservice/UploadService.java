/*
 * Runs a foreground service that works through the stored upload queue one item at a time. It
 * loads LoadInfoForDB rows with loadtype 1 and status 2, 1 or 7, takes the first, checks the
 * user's remaining space, gives the item a storage key, encrypts the file into a per-user folder
 * and puts it through the storage SDK's UploadManager. A successful put leads to
 * reportUploadToServer, which registers the file with the app server, stores a FileInfo row, marks
 * the item done and moves on. Fields such as currentLoad, the tokens and the uploaded keys are
 * shared by the SDK callbacks, the encryption thread and the pause handling in onStartCommand. The
 * service stops itself when the queue empties, space runs out, permissions are denied or an intent
 * asks it to end.
 */
package com.zennovan.photoalbum.dservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.activity.MainTabActivity;
import com.zennovan.photoalbum.activity.PrivacyFolderActivity;
import com.zennovan.photoalbum.dapplication.MyApplication;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.FileInfo;
import com.zennovan.photoalbum.data.LoadInfoForDB;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.dutil.PermissionHelper;
import com.zennovan.photoalbum.dutil.FileCrypto;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.FileUtils;
import com.zennovan.photoalbum.dutil.BitmapUtils;
import com.zennovan.photoalbum.dutil.StringUtils;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.Permissions;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.persistent.FileRecorder;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 上传服务，先加密文件，再依次上传到七牛并在服务器登记
 */
public class UploadService extends Service {

    /**
     * Static handle set in onCreate and cleared in onDestroy, so other code can reach the running
     * service through getInstance. It is null whenever no instance is alive.
     */
    private static UploadService instance;
    /**
     * Read from the "pre_calc" preferences in onCreate. It names the per-user cache folder and is
     * sent and signed with each server report. It is an empty string if no user id is stored.
     */
    private String userId;

    /**
     * Upload tokens for images and for video/audio. prepareUpload takes them from the current item
     * when it carries one, and otherwise from preferences.
     */
    private String upTokenPic;
    private String upTokenVideo;

    /**
     * The item being handled, set in processNextLoad from the head of pendingLoads. Every callback
     * reads and updates this same object, so status and progress writes all go to its database
     * row.
     */
    private LoadInfoForDB currentLoad;
    /**
     * Polled by the SDK through UpCancellationSignal. It is set true by pause, stop or lack of
     * space and reset at each startUpload. The put failure handler checks it so a cancelled put is
     * not recorded as a failure.
     */
    private boolean cancelled;
    private SharedPreferences prefs;
    /**
     * Built once in initUploadManager and reused for both the main file and the thumbnail puts.
     */
    private UploadManager uploadManager;
    /**
     * Rebuilt from the database by loadPendingLoads before each processNextLoad, so statuses
     * changed since the last pick are honoured.
     */
    private List<LoadInfoForDB> pendingLoads;
    /**
     * Key returned by the last successful main-file put. It is sent to the server as "key" for
     * images, "key2" for video and "key3" for audio.
     */
    private String uploadedPicKey;
    /**
     * Key of the video snapshot image, set by uploadVideoThumbnail and cleared as each server
     * response arrives.
     */
    private String uploadedVideoKey;
    /**
     * Time of the previous progress callback, used as the start of the interval for the speed
     * estimate.
     */
    private long lastProgressTime;
    /**
     * Per-user folder under the app's files directory. It holds the encrypted copy before upload
     * and the kept copy of the original afterwards.
     */
    private File cacheDir;
    /**
     * Every state change is written to the database and announced on the "com.zennovan.photoalbum
     * .load" local broadcast, so the upload list screen can redraw from the stored LoadInfoForDB
     * rows. Status values used here: 1, 2 and 7 are picked up for upload, 3 is paused, 4 is failed
     * with a reason, 6 is done.
     */
    private int pauseState;//0-在运行，1-上传暂停（后面会继续上传），2-上传终止（后面不会继续上传）
    /**
     * Token id copied from the current item and sent to the server as "uptokenid".
     */
    private String upTokenId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only control intents matter here. The queue itself is started by onCreate, so a null
        // intent or a pause value of 0 changes nothing.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // The extra defaults to 0, so an intent without it leaves the running upload alone.
        pauseState = intent.getIntExtra("intent_load_pause",0);
        if (pauseState == 1) { //暂停当前上传
            if (currentLoad != null) {
                // Saving the item as paused before cancelling keeps it out of the reloaded queue.
                // Clearing the speed stops the list from showing a stale rate.
                currentLoad.setStatus(3);
                currentLoad.setUploadSpeed("");
                currentLoad.update(currentLoad.getId());
            }
            cancelled = true;
            // The 100 ms delay gives the SDK time to see the cancellation and run its completion
            // callback before the queue is reloaded and the next item is picked. A paused item
            // (status 3) is no longer in the status 1/2/7 queries, so it is skipped.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    loadPendingLoads();
                    processNextLoad();
                }
            }, 100);
        } else if (pauseState == 2) { //终止上传
            // Stop stores the item the same way as pause (status 3), but the service then ends
            // instead of picking the next item.
            if (currentLoad != null) {
                currentLoad.setStatus(3);
                currentLoad.setUploadSpeed("");
                currentLoad.update(currentLoad.getId());
            }
            cancelled = true;
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null before onCreate runs and after onDestroy.
     */
    public static UploadService getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        // Order matters here. The notification goes first so the service is in the foreground
        // before any work starts. userId must be read before cacheDir is built from it, and
        // uploadManager must exist before processNextLoad can put anything.
        super.onCreate();
        instance = this;

        showForegroundNotification();

        prefs = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        userId = prefs.getString(AppConstants.keyUserId, "");
        // For a user id of "42", the folder is "<files dir>/42/". mkdirs also creates any missing
        // parents.
        cacheDir = new File(getFilesDir() + "/" + userId + "/");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        initUploadManager();
        loadPendingLoads();
        processNextLoad();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        // Passing true also removes the upload notification.
        stopForeground(true);
    }

    private void showForegroundNotification() {
        String channelName = getResources().getString(R.string.app_name);
        // Tapping the notification relaunches the app's launcher activity. FLAG_IMMUTABLE is
        // required for PendingIntents on recent Android releases.
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName launcher = new ComponentName(getPackageName(),
                AppUtils.getLauncherActivityName(this, getPackageName()));
        notificationIntent.setComponent(launcher);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        Notification notification;
        // Notification channels exist only from Android 8.0. This channel is high importance but
        // has vibration and sound turned off, so it stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "UPLOAD_01";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(this, channelId).
                    setContentText(getResources().getString(R.string.loadmanage_running)).
                    setContentTitle(getResources().getString(R.string.uploadservice_title)).
                    setSmallIcon(getApplicationInfo().icon).
                    setWhen(System.currentTimeMillis()).
                    setContentIntent(pendingIntent).build();
        } else {
            notification = new Notification.Builder(getApplicationContext()).
                    setContentText(getResources().getString(R.string.loadmanage_running)).
                    setContentTitle(getResources().getString(R.string.uploadservice_title)).
                    setSmallIcon(getApplicationInfo().icon).
                    setWhen(System.currentTimeMillis()).
                    setContentIntent(pendingIntent).build();

        }
        // Promotes the service to the foreground with notification id 1, which onDestroy removes
        // again.
        startForeground(1, notification);
    }

    //加载待上传的项目
    private void loadPendingLoads() {
        // A fresh list is filled in status order 2, then 1, then 7, so an item caught mid-upload
        // is resumed before the others. Within one status, the order is whatever the query
        // returns.
        pendingLoads = new ArrayList<>();
        List<LoadInfoForDB> pending = LitePal.where("loadtype = ? and status = ?", "1", "2").find(LoadInfoForDB.class);
        pendingLoads.addAll(pending);
        pending = LitePal.where("loadtype = ? and status = ?", "1", "1").find(LoadInfoForDB.class);
        pendingLoads.addAll(pending);
        pending = LitePal.where("loadtype = ? and status = ?", "1", "7").find(LoadInfoForDB.class);
        pendingLoads.addAll(pending);
    }

    //初始化上传管理器
    private void initUploadManager() {
        // If the temp directory cannot be found, the recorder stays null and the configuration is
        // built with it anyway.
        FileRecorder fileRecorder = null;
        try {
            // A temp file is created only to locate the system temp directory, where the SDK's
            // FileRecorder keeps progress so interrupted chunked uploads can resume; it is then
            // deleted.
            File tempFile = File.createTempFile("load_cache", ".tmp");
            // getParent gives the folder the temp file was created in. The directory is created
            // again only if it has vanished after the delete.
            String dir = tempFile.getParent();
            tempFile.delete();
            if (!new File(dir).exists()) {
                new File(dir).mkdirs();
            }
            fileRecorder = new FileRecorder(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        KeyGenerator keyGen = new KeyGenerator() {
            public String gen(String key, File file) {
                return key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
            }
        };
        // Files above 2 MB are sent in 2 MB chunks, and smaller ones in a single request.
        // The up host is this app's own server (server_url); the 7.3.15 zone takes host:port.
        Configuration config = new Configuration.Builder()
                .zone(new com.qiniu.android.common.FixedZone(new String[]{getString(R.string.server_url).replaceAll("^https?://|/+$", "")}))
                .recorder(fileRecorder, null)
                .chunkSize(2 * 1024 * 1024)
                .putThreshhold(2 * 1024 * 1024)
                .build();
        uploadManager = new UploadManager(config);
    }

    //开始上传,此时文件和上传参数均有
    private void startUpload(final String uptoken) {
        // Resetting here makes the first speed sample measure from the start of this put.
        lastProgressTime = new Date().getTime();
        // Saving status 2 before the put puts this item first in the queue if the service is
        // restarted.
        currentLoad.setStatus(2);
        currentLoad.update(currentLoad.getId());
        // intent_space_type 0, mirrored into preferences, tells listeners that space is not the
        // problem. prepareUpload sets 1 when it is. commit writes synchronously.
        Intent intent = new Intent("com.zennovan.photoalbum .load");
        intent.putExtra("intent_broadcast", 1);
        intent.putExtra("intent_space_type", 0);
        intent.putExtra("intent_typeid", currentLoad.getId());
        prefs.edit().putInt(AppConstants.spaceTypeKey(), 0).commit();
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Cleared only now, after any earlier pause, so the new put is not cancelled as soon as it
        // starts.
        cancelled = false;
        // Puts the encrypted file under the item's key. Completion and progress arrive later on
        // SDK callback threads.
        uploadManager.put(currentLoad.getFileEncryptPath(), currentLoad.getQiuNiuKey(), uptoken,
                new UpCompletionHandler() {
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);
                        if (info.isOK()) {
                            uploadedPicKey = key;
                            // The queue advances only after the server answers the report, not at
                            // the end of the put.
                            reportUploadToServer();
                        } else {
                            //避免暂停转为失败状态
                            if (cancelled) {
                                return;
                            }
                            // A real failure saves the SDK's error text as the reason, then moves
                            // on to the next item.
                            currentLoad.setStatus(4);
                            currentLoad.setFailedReason(info.error);
                            currentLoad.update(currentLoad.getId());
                            Intent intent = new Intent("com.zennovan.photoalbum .load");
                            intent.putExtra("intent_broadcast", 1);
                            intent.putExtra("intent_typeid", currentLoad.getId());
                            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                            loadPendingLoads();
                            processNextLoad();
                        }
                    }
                }, new UploadOptions(null, null, false,
                        new UpProgressHandler() {
                            public void progress(String key, double percent) {
                                Log.i("qiniu", key + ": " + percent);
                                // The SDK's fraction 0..1 becomes per-mille 0..1000, the unit
                                // stored as progress.
                                int percentCount = (int) (percent * 1000);
                                long timeDiff = new Date().getTime() - lastProgressTime;
                                lastProgressTime = new Date().getTime();
                                // Speed is sampled only if at least 200 ms have passed and
                                // progress grew. lastProgressTime is still updated on skipped
                                // calls, so the interval always runs from the previous callback.
                                if (timeDiff >= 200 && percentCount > currentLoad.getProgress()) {
                                    // Per-mille gain times size in bytes, divided by elapsed ms,
                                    // gives bytes per second. Example: a gain of 50 on a
                                    // 10,000,000-byte file over 500 ms gives 50*10,000,000/500 =
                                    // 1,000,000 B/s, which matches 500,000 bytes in half a second.
                                    long newSpeed = (percentCount - currentLoad.getProgress()) * currentLoad.getSize() / timeDiff;
                                    String speed = FileUtils.formatFileSize(newSpeed) + "/s";
                                    currentLoad.setUploadSpeed(speed);
                                }
                                currentLoad.setProgress(percentCount);
                                // Progress is saved and broadcast on every callback, so the list
                                // always reflects the stored row.
                                currentLoad.update(currentLoad.getId());
                                Intent intent = new Intent("com.zennovan.photoalbum .load");
                                intent.putExtra("intent_broadcast", 1);
                                intent.putExtra("intent_typeid", currentLoad.getId());
                                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                            }
                        }, new UpCancellationSignal() {
                    public boolean isCancelled() {
                        // The SDK polls this during the put; true makes it abandon the transfer.
                        return cancelled;
                    }
                }));
    }

    private void prepareUpload() {
        //当前还有空间
        UserInfo userInfo = LitePal.findFirst(UserInfo.class);
        // Space is compared in KB: available*1024 against the size in bytes. With 500 KB left
        // (512,000 bytes), a 600,000-byte file fails. With no UserInfo row, available is 0, so any
        // non-empty file fails.
        long available = 0;
        if (userInfo != null) {
            available = userInfo.getAvailable();
        }
        if (available * 1024 < currentLoad.getSize()) {
            //所有等待均修改为失败
            LoadInfoForDB lo = new LoadInfoForDB();
            lo.setStatus(4);
            lo.setFailedReason(getResources().getString(R.string.common_failreason_100));
            lo.updateAll("loadtype = ? and (status = ? or status = ?)", "1", "2", "1");
            cancelled = true;
            // stopSelf does not return early, so the space-type-1 broadcast below still goes out
            // before the method ends.
            stopSelf();
            Intent intent = new Intent("com.zennovan.photoalbum .load");
            intent.putExtra("intent_broadcast", 1);
            intent.putExtra("intent_space_type", 1);
            prefs.edit().putInt(AppConstants.spaceTypeKey(), 1).commit();
            intent.putExtra("intent_typeid", currentLoad.getId());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;
        }
        //產生七牛Key
        if (TextUtils.isEmpty(currentLoad.getQiuNiuKey())) {
            // The suffix starts at the last dot, so "IMG_1.jpg" gives "DD.<unique id>.jpg". A name
            // without a dot gets no suffix. Saving the key at once means a retried item reuses the
            // same key and encrypted file name.
            int index = currentLoad.getFileName().lastIndexOf(".");
            String suffix = "";
            if (index >= 0) {
                suffix = currentLoad.getFileName().substring(index);
            }
            String qiuNiuKey = "DD." + AppUtils.generateUniqueId() + suffix;
            currentLoad.setQiuNiuKey(qiuNiuKey);
            currentLoad.update(currentLoad.getId());
        }

        // A token stored on the item wins over the default in preferences. The same rule applies
        // to the video token.
        if (!TextUtils.isEmpty(currentLoad.getUpTokenPic())) {
            upTokenPic = currentLoad.getUpTokenPic();
        } else {
            upTokenPic = prefs.getString(AppConstants.keyUptokenPic, "");
        }
        if (!TextUtils.isEmpty(currentLoad.getUpTokenVideo())) {
            upTokenVideo = currentLoad.getUpTokenVideo();
        } else {
            upTokenVideo = prefs.getString(AppConstants.keyUptokenVideo, "");
        }
        upTokenId = currentLoad.getUpTokenID();
        // Type 0 uses the image token and starts the thumbnail upload. Type 1 uses the video token
        // and starts the snapshot upload. Type 2 uses the video token with no preview. Any other
        // type keeps the image token. The preview puts run asynchronously and are not awaited.
        String uptoken = upTokenPic;
        if (currentLoad.getPicType() == 0) {
            uptoken = upTokenPic;
            //手动上传缩略图
            uploadThumbnail();
        } else if (currentLoad.getPicType() == 1) {
            uptoken = upTokenVideo;
            uploadVideoThumbnail();
        }else if(currentLoad.getPicType() == 2){
            uptoken = upTokenVideo;
        }
        //如果還沒有加密，先進行加密
        final String encryptPath = cacheDir.getAbsolutePath() + "/" + currentLoad.getQiuNiuKey();
        // An encrypted copy left by an earlier attempt is uploaded directly, without encrypting
        // again.
        if (!new File(currentLoad.getFileEncryptPath()).exists()) {
            // With no source file, the item fails with a not-found reason and the queue moves on.
            if (!new File(currentLoad.getFilePath()).exists()) {
                currentLoad.setStatus(4);
                currentLoad.setFailedReason(getResources().getString(R.string.setting_file_notexist));
                currentLoad.update(currentLoad.getId());
                Intent intent = new Intent("com.zennovan.photoalbum .load");
                intent.putExtra("intent_broadcast", 1);
                intent.putExtra("intent_typeid", currentLoad.getId());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                loadPendingLoads();
                processNextLoad();
            } else {
                // Status 7 is saved before encrypting, so a restart during encryption still finds
                // the item in the queue.
                currentLoad.setStatus(7);
                currentLoad.update(currentLoad.getId());
                Intent intent = new Intent("com.zennovan.photoalbum .load");
                intent.putExtra("intent_broadcast", 1);
                intent.putExtra("intent_space_type", 0);
                intent.putExtra("intent_typeid", currentLoad.getId());
                prefs.edit().putInt(AppConstants.spaceTypeKey(), 0).commit();
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                final String uploadToken = uptoken;
                // The thread keeps its own reference to the item, so a later change of currentLoad
                // does not switch which file it encrypts.
                final LoadInfoForDB encryptingLoad = currentLoad;
                // Encryption runs off the calling thread. startUpload is then called from this
                // worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileCrypto.encryptFile(new File(encryptingLoad.getFilePath()), new File(encryptPath));
                            // The encrypted path is set on the in-memory item only. startUpload
                            // then saves it through its update call. An item paused meanwhile
                            // (no longer current, or status 3) is left alone and encrypted again
                            // when it is continued.
                            encryptingLoad.setFileEncryptPath(encryptPath);
                            if (encryptingLoad == currentLoad && encryptingLoad.getStatus() == 7) {
                                startUpload(uploadToken);
                            }
                        } catch (Exception e) {
                            // If encryption throws, the item is failed with the encryption reason
                            // and the queue moves on.
                            Intent intent = new Intent("com.zennovan.photoalbum .load");
                            currentLoad.setStatus(4);
                            currentLoad.setFailedReason(getResources().getString(R.string.loadservice_encrypt_failed));
                            currentLoad.update(currentLoad.getId());
                            intent.putExtra("intent_broadcast", 1);
                            intent.putExtra("intent_typeid", currentLoad.getId());
                            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                            loadPendingLoads();
                            processNextLoad();
                        }
                    }
                }).start();

            }
        } else {
            startUpload(uptoken);
        }
    }

    private void processNextLoad() {
        if (pendingLoads.size() > 0) {
            // The head is read but not removed. The list is rebuilt from the database before every
            // call, and the finished, failed or paused head drops out by its new status.
            currentLoad = pendingLoads.get(0);

            // Permissions are requested through the main tab activity's instance. Uploading begins
            // only after they are granted, and a denial ends the service.
            PermissionHelper.requestPermissions(MainTabActivity.getInstance(), Permissions.PERMISSIONS, new PermissionHelper.PermissionListener() {
                @Override
                public void onGranted(List<String> grantedList, boolean isAllGranted) {
                    prepareUpload();
                }

                @Override
                public void onDenied(List<String> deniedList, boolean alwaysDenied) {
                    //终止服务
                    UploadService.this.stopSelf();
                }
            });
        } else {
            // An empty queue ends the service, which removes the notification.
            stopSelf();
        }
    }

    //上传缩略图
    private void uploadThumbnail() {
        // Skips the thumbnail if this item already has one uploaded, for example on a retry.
        if (currentLoad.isThumb_Success()) {
            return;
        }
        String key = currentLoad.getQiuNiuKey();
        // Every "DD." becomes "DD.320", so "DD.abc.png" is stored as "DD.320abc.png".
        key = key.replace("DD.", "DD.320");
        Bitmap original = BitmapUtils.decodeFile(currentLoad.getFilePath());
        final Bitmap thumb = BitmapUtils.scaleBitmap(original, 320);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // A file that yields no scaled bitmap simply gets no thumbnail. The main upload still goes
        // ahead.
        if(thumb == null){
            return;
        }
        // JPEG quality 60, encrypted in memory with the same FileCrypto as the main file and
        // uploaded as bytes with the image token.
        thumb.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] encrypted = FileCrypto.encrypt(baos.toByteArray());
        uploadManager.put(encrypted, key, upTokenPic,
                new UpCompletionHandler() {
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        if (info.isOK()) {
                            // The flag is set on the in-memory item only; the bitmap is recycled
                            // once the put has finished with it.
                            currentLoad.setThumb_Success(true);
                            thumb.recycle();
                        }
                    }
                }, null);
    }

    //新增服务器记录
    private void reportUploadToServer() {
        // The timestamp is sent as-is and also signed together with userId into "token".
        long timestamp = new Date().getTime();
        Map<String, String> paramList = new HashMap<>();
        paramList.put("timestamp", timestamp + "");
        paramList.put("userid", userId);
        paramList.put("key1", currentLoad.getFileName());
        paramList.put("folderid", "" + currentLoad.getFolderID());
        paramList.put("uptokenid", upTokenId);
        paramList.put("token", TokenUtils.sign(timestamp + "", userId));
        String endpoint = "";
        if (currentLoad.getPicType() == 0) {
            paramList.put("key", uploadedPicKey);
            // Sizes go to the server in KB by integer division, so 1,500,000 bytes is sent as
            // 1464.
            paramList.put("picsize", "" + currentLoad.getSize() / 1024);
            endpoint = "DDAXMAddPic.ashx";
        } else if (currentLoad.getPicType() == 1) {
            paramList.put("key", uploadedVideoKey);
            paramList.put("key2", uploadedPicKey);
            paramList.put("videosize", "" + currentLoad.getSize() / 1024);
            // Duration in ms becomes whole seconds, with a minimum of 1: 800 ms gives 0 and is
            // raised to 1, while 2,500 ms gives 2.
            int sec = currentLoad.getDuration() / 1000;
            sec = sec == 0 ? 1 : sec;
            paramList.put("videosec", "" + sec);
            endpoint = "DDAXMAddVideo.ashx";
        }
        else if (currentLoad.getPicType() == 2) {
            paramList.put("key3", uploadedPicKey);
            paramList.put("audiosize", "" + currentLoad.getSize() / 1024);
            int sec = currentLoad.getDuration() / 1000;
            sec = sec == 0 ? 1 : sec;
            paramList.put("audiosec", "" + sec);
            endpoint = "DDAXMAddAudio.ashx";
        }
        // The endpoint is chosen by type. A type outside 0 to 2 leaves it empty.
        HttpClient2.post(this, endpoint, paramList, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // Cleared for every response, so the next item never reuses this snapshot key.
                uploadedVideoKey = "";
                try {
                    JSONObject jo;
                    long available = 0;
                    int code = -999;
                    String des = "";
                    String availableToken = "";
                    int fileId = 0;
                    int folderId = 0;
                    String fileName = "";
                    String picName = "";
                    try {
                        jo = new JSONObject(response);
                        // A missing "code" counts as 1, which is success. A parse error leaves
                        // -999, which goes to the failure branch.
                        code = jo.optInt("code", 1);
                        des = jo.optString("des");
                        JSONObject Result = jo.optJSONObject("result");
                        if (Result != null) {
                            available = Result.optLong("Available");
                            availableToken = Result.optString("AvailableToken");
                            fileId = Result.optInt("FileID");
                            folderId = Result.optInt("FolderID");
                            fileName = Result.optString("FileName");
                            picName = Result.optString("Pic");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {  //代表服务器返回成功
                        // Status 6 marks the item done. The flags tell the folder screen to reload
                        // photos or videos.
                        currentLoad.setStatus(6);
                        currentLoad.update(currentLoad.getId());
                        if (currentLoad.getPicType() == 0) {
                            PrivacyFolderActivity.needRefreshPhotos = true;
                        } else if (currentLoad.getPicType() == 1 || currentLoad.getPicType() == 2) {
                            PrivacyFolderActivity.needRefreshVideos = true;
                        }

                        //删除加密后的文件
                        if (new File(currentLoad.getFileEncryptPath()).exists()) {
                            new File(currentLoad.getFileEncryptPath()).delete();
                        }
                        //复制此文件到隐藏的App目录
                        String newFilePath = cacheDir.toString() + "/" + StringUtils.sanitizeName(currentLoad.getFileName());

                        boolean copied = FileUtils.copyFile(currentLoad.getFilePath(), newFilePath);
                        if (copied) {
                            SharedPreferences preferences = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
                            boolean delOriginal = preferences.getBoolean("is_del_pic", false);
                            if ((delOriginal || currentLoad.isMustDelLocalPath()) && new File(currentLoad.getFilePath()).delete()) {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.parse("file://" + currentLoad.getFilePath())));

                            }
                        }
                        // From here on, the item's path points at the kept copy, which FileInfo
                        // records below.
                        currentLoad.setFilePath(newFilePath);
                        currentLoad.update(currentLoad.getId());

                        //修改剩余空间
                        String checkToken = TokenUtils.sign(userId, available+"");
                        if (checkToken.equals(availableToken)) {
                            UserInfo userInfo = LitePal.findFirst(UserInfo.class);
                            userInfo.setAvailable(available);
                            userInfo.update(userInfo.getID());
                        }
                        //加入服务器文件列表
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setFileID(fileId);
                        fileInfo.setFileNameNew(fileName);
                        fileInfo.setPicNew(picName);
                        fileInfo.setFolderID(folderId);
                        fileInfo.setFileSize(currentLoad.getSize() / 1024);
                        fileInfo.setLocalName(currentLoad.getFileName());
                        fileInfo.setSaveLocalName(currentLoad.getFilePath());
                        fileInfo.save();

                        //加入内存网络缓存
                        String imageUrl = "";
                        if (currentLoad.getPicType() == 0) {
                            imageUrl = fileInfo.getFileNameNew();
                        } else if (currentLoad.getPicType() == 1) {
                            imageUrl = fileInfo.getPicNew();
                        }
                        Glide.with(MyApplication.getInstance()).load(imageUrl).asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                                    }
                                });

                        // Broadcast type 2, sent without an item id, signals a completed upload.
                        // Then the next item starts.
                        Intent intent = new Intent("com.zennovan.photoalbum .load");
                        intent.putExtra("intent_broadcast", 2);
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                        loadPendingLoads();
                        processNextLoad();
                    } else {
                        // The server's "des" text becomes the reason, or a generic message is used
                        // if it is empty.
                        currentLoad.setStatus(4);
                        if(!TextUtils.isEmpty(des)){
                            currentLoad.setFailedReason(des);
                        }else{
                            currentLoad.setFailedReason(getResources().getString(R.string.common_failreason_003));
                        }
                        currentLoad.update(currentLoad.getId());
                        Intent intent = new Intent("com.zennovan.photoalbum .load");
                        intent.putExtra("intent_broadcast", 1);
                        intent.putExtra("intent_typeid", currentLoad.getId());
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                        loadPendingLoads();
                        processNextLoad();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //上传视频截图
    private void uploadVideoThumbnail() {

        // The snapshot key swaps the extension for ".jpg", so "DD.abc.mp4" becomes "DD.abc.jpg". A
        // key without a dot is used unchanged.
        String key = currentLoad.getQiuNiuKey();
        int dotIndex = key.lastIndexOf(".");
        if (dotIndex > 0) {
            key = key.substring(0, dotIndex) + ".jpg";
        }
        // Even when the snapshot is already uploaded, its key is restored so the server report can
        // include it.
        if (currentLoad.isThumb_Success()) {
            uploadedVideoKey = key;
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A MINI_KIND frame is taken from the video. A null result (no readable frame) means no
        // snapshot is sent.
        Bitmap image = ThumbnailUtils.createVideoThumbnail(currentLoad.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if(image == null){
           return;
        }
        image.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] encrypted = FileCrypto.encrypt(baos.toByteArray());
        // Uploaded with the video token. Only a successful put records the key and sets the flag.
        uploadManager.put(encrypted, key, upTokenVideo,
                new UpCompletionHandler() {
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);
                        if (info.isOK()) {
                            uploadedVideoKey = key;
                            currentLoad.setThumb_Success(true);
                        }
                    }
                }, null);

    }


}
