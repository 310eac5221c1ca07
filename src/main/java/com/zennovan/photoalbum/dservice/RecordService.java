/*
 * Runs a foreground service whose only work is starting the shared AudioRecorder each time a start
 * command arrives. onCreate shows the notification on the "RECORD_01" channel before
 * onStartCommand calls AudioRecorder.getInstance().start(), and onDestroy only removes that
 * notification without any call on the recorder.
 */
package com.zennovan.photoalbum.dservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.AudioRecorder;

/**
 * onBind returns null, so the service is controlled only by start and stop requests.
 */
public class RecordService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Both API paths build the same notification apart from the channel; tapping it brings the
     * launcher activity forward with NEW_TASK and SINGLE_TOP.
     */
    private void showNotification() {
        String id;
        String name = getResources().getString(R.string.notification_channel_name_6);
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
        // From API 26 a high-importance channel with no sound or vibration is created; creating it
        // again with the same id on a later start keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            id = "RECORD_01";
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            notification = (new Notification.Builder(this, id))
                    .setContentText(getResources().getString(R.string.notification_msg_6))
                    .setContentTitle(getResources().getString(R.string.notification_name_6))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pi)
                    .build();
        } else {
            notification = new Notification.Builder(getApplicationContext())
                    .setContentText(getResources().getString(R.string.notification_msg_6))
                    .setContentTitle(getResources().getString(R.string.notification_name_6))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pi)
                    .build();
        }

        // Notification id 3, separate from the 2 that DownloadService uses.
        startForeground(3, notification);

    }


    @Override
    public void onCreate() {
        super.onCreate();
        showNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on every start command, so starting a service that is already running calls start()
        // again on the same recorder instance.
        AudioRecorder.getInstance().start();

        return super.onStartCommand(intent, flags, startId);
    }
}
