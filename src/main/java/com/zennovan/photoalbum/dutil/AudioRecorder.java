package com.zennovan.photoalbum.dutil;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.zennovan.photoalbum.dapplication.AppConstants;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into AppConstants.recordDir with MediaRecorder (AAC in MPEG-4). While it
 * records, the listener hears the level (dB) and the elapsed time every 50 ms; stop() reports the
 * finished file and its length. Callbacks run on the main thread.
 */
public class AudioRecorder {
    private static final int TICK_MS = 50;
    private static final AudioRecorder instance = new AudioRecorder();

    public interface AmplitudeListener {
        void onAmplitude(double amplitude, int elapsedMs);

        void onRecordFinished(String audioPath, int durationMs);
    }

    private Handler handler;
    private MediaRecorder recorder;
    private String filePath;
    private long startTime;
    private AmplitudeListener listener;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) {
                return;
            }
            int amplitude = 0;
            try {
                amplitude = recorder.getMaxAmplitude();
            } catch (RuntimeException ignored) {
            }
            // Level in dB relative to 1. For example, 1000 gives 60 dB and 32767 gives about 90.3
            // dB; 0 or 1 gives 0.
            double db = amplitude > 1 ? 20 * Math.log10(amplitude) : 0;
            if (listener != null) {
                listener.onAmplitude(db, elapsed());
            }
            // Repeats every 50 ms until finish() removes it.
            handler.postDelayed(this, TICK_MS);
        }
    };

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        return instance;
    }

    public void setOnAudioStatusUpdateListener(AmplitudeListener listener) {
        this.listener = listener;
    }

    /**
     * Starts recording unless it already does; a failure is logged.
     */
    public void start() {
        try {
            startRecord();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioRecorder", "cannot record", e);
        }
    }

    /**
     * Starts recording unless it already does; throws when the microphone cannot be used.
     */
    public void startRecord() throws IOException {
        // A second start while recording is ignored, and the first file is kept.
        if (recorder != null) {
            return;
        }
        File dir = new File(AppConstants.recordDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Named by the wall-clock time in milliseconds, so recordings started in different
        // milliseconds get different files.
        filePath = new File(dir, System.currentTimeMillis() + ".m4a").getAbsolutePath();
        MediaRecorder mr = new MediaRecorder();
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setOutputFile(filePath);
            mr.prepare();
            mr.start();
        } catch (IOException | RuntimeException e) {
            // On any failure the half-set-up recorder is released and its file deleted before
            // rethrowing. recorder stays null, so a later start can try again.
            mr.release();
            new File(filePath).delete();
            throw e;
        }
        // Set only after start() succeeded: a non-null recorder means "recording" to every other
        // method.
        recorder = mr;
        // handler is non-null whenever recorder is, which finish() relies on.
        handler = new Handler(Looper.getMainLooper());
        startTime = SystemClock.elapsedRealtime();
        handler.post(ticker);
    }

    /**
     * Stops recording and reports the file.
     */
    public void stop() {
        if (recorder == null) {
            return;
        }
        // Taken before finish(), which clears the recorder state these come from.
        int duration = elapsed();
        String path = filePath;
        if (finish()) {
            if (listener != null) {
                listener.onRecordFinished(path, duration);
            }
        } else {
            new File(path).delete();
        }
    }

    /**
     * Stops recording and throws the file away, without a report.
     */
    public void cancel() {
        if (recorder == null) {
            return;
        }
        String path = filePath;
        finish();
        new File(path).delete();
    }

    /**
     * Stops a probe recording started by startRecord() and deletes it; throws when it failed.
     */
    public void stopRecord() {
        if (recorder == null) {
            return;
        }
        String path = filePath;
        boolean ok = finish();
        new File(path).delete();
        if (!ok) {
            throw new IllegalStateException("recording failed");
        }
    }

    private int elapsed() {
        // elapsedRealtime is monotonic, so clock changes do not affect the length. The int holds
        // up to about 24.8 days.
        return (int) (SystemClock.elapsedRealtime() - startTime);
    }

    /**
     * Clears recorder before stop() so that the state is reset even when stop() throws. Returns
     * false in that case, and the file is then not usable.
     */
    private boolean finish() {
        handler.removeCallbacks(ticker);
        MediaRecorder mr = recorder;
        recorder = null;
        boolean ok = true;
        try {
            mr.stop();
        } catch (RuntimeException e) {
            // Stopped before any data was written.
            ok = false;
        }
        mr.release();
        return ok;
    }
}
