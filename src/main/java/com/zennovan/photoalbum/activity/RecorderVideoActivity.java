/*
 * Records a video with the default camera into AppConstants.videoDir and returns its path to the
 * caller. The SurfaceHolder callbacks own the camera: surfaceCreated opens it and starts the
 * preview, and surfaceDestroyed releases it and drops any unfinished recording. The button calls
 * startRecord or stopRecord depending on whether recorder is set. releaseRecorder takes the camera
 * back after MediaRecorder has used it, and fail ends the screen with RESULT_CANCELED.
 */
package com.zennovan.photoalbum.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.Chronometer;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.hjq.toast.ToastUtils;

import java.io.File;

/**
 * 录像：相机预览，开始/停止录制；停止后以 RESULT_OK 返回视频路径 intent_path（MainTabActivity 请求码 112）。
 */
public class RecorderVideoActivity extends BaseActivityForPrivacy implements SurfaceHolder.Callback {

    private SurfaceView surfaceView;
    private Button recordButton;
    private Chronometer timeText;

    /**
     * Opened in surfaceCreated and released in surfaceDestroyed; startRecord treats null as
     * unusable.
     */
    private Camera camera;
    /**
     * Set only while recording; the button decides between start and stop by it.
     */
    private MediaRecorder recorder;
    /**
     * Set just before the recorder is created, so the delete calls on the failure paths always
     * have a path.
     */
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder_video);
        surfaceView = findViewById(R.id.recorder_surface);
        recordButton = findViewById(R.id.recorder_button);
        timeText = findViewById(R.id.recorder_time);
        surfaceView.getHolder().addCallback(this);
        recordButton.setOnClickListener(v -> {
            if (recorder == null) {
                startRecord();
            } else {
                stopRecord();
            }
        });
    }

    @Override
    protected boolean isFullScreenImmersion() {
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // Rotates the preview for portrait; setOrientationHint(90) tags the file to match.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Leaving the screen while recording drops the unfinished video.
        if (recorder != null) {
            releaseRecorder();
            new File(videoPath).delete();
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startRecord() {
        if (camera == null) {
            // The camera is null when the surface is not yet created or opening it failed.
            fail();
            return;
        }
        new File(AppConstants.videoDir).mkdirs();
        videoPath = AppConstants.videoDir + "video_" + System.currentTimeMillis() + ".mp4";
        try {
            // The camera must be unlocked before MediaRecorder can use it; releaseRecorder locks
            // it again.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // The sources are set first because MediaRecorder requires them before the profile,
            // which sets the output format and encoders in one step.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
                recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setOrientationHint(90);
            recorder.setOutputFile(videoPath);
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Frees a partly set-up recorder and returns the camera before leaving.
            releaseRecorder();
            fail();
            return;
        }
        recordButton.setText(R.string.recorder_stop);
        // The chronometer counts from the moment recording starts.
        timeText.setBase(SystemClock.elapsedRealtime());
        timeText.start();
    }

    private void stopRecord() {
        boolean saved = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after the start leaves no valid video.
            saved = false;
        }
        releaseRecorder();
        if (!saved) {
            // The broken file is removed and the button returns to start, so the user can record
            // again on this screen.
            new File(videoPath).delete();
            ToastUtils.show(R.string.recorder_error);
            recordButton.setText(R.string.recorder_start);
            return;
        }
        Intent intent = new Intent();
        // The caller reads the file path from "intent_path".
        intent.putExtra("intent_path", videoPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Accepts a null recorder, so the failure paths can call it at any point.
     */
    private void releaseRecorder() {
        timeText.stop();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            // Takes the camera back from MediaRecorder after the unlock in startRecord.
            camera.lock();
        }
    }

    private void fail() {
        ToastUtils.show(R.string.recorder_error);
        setResult(RESULT_CANCELED);
        finish();
    }
}
