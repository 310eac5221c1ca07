/*
 * Keeps one MediaPlayer at a time: prepare() releases the previous player and builds a new one,
 * play() starts it and launches a main-thread ticker that reports the position every
 * PROGRESS_INTERVAL_MS, and pause(), stop() and completion cancel that ticker before telling the
 * listener. Call prepare() before play(), because play() does nothing while no player exists.
 */
package com.zennovan.photoalbum.dutil;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Plays one audio file with MediaPlayer and reports the position, pause, stop and end to its
 * listener on the main thread.
 */
public class AudioPlayer {
    private static final int PROGRESS_INTERVAL_MS = 200;

    public interface PlaybackListener {
        void onPause();

        void onProgress(int positionMs);

        void onStop();

        void onComplete();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private PlaybackListener listener;

    /**
     * The ticker reschedules itself only while the player is playing, so the loop ends on its own
     * once playback halts.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (listener != null) {
                    listener.onProgress(mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public void setOnAudioPlayListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Releases any earlier file and prepares this one, ready to play from the start.
     */
    public MediaPlayer prepare(String path) {
        // Releasing first frees the previous player and stops its ticker before a new one is made.
        release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (Exception e) {
            // A failure is only logged; the player is still kept and returned, unprepared.
            Log.w("AudioPlayer", "cannot prepare " + path, e);
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressTicker);
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
        return mediaPlayer;
    }

    public void play() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            Log.w("AudioPlayer", "cannot play", e);
            return;
        }
        // The pending tick is removed before posting, so repeated play() calls never run two
        // tickers and double the progress callbacks.
        handler.removeCallbacks(progressTicker);
        handler.post(progressTicker);
    }

    public void pause() {
        handler.removeCallbacks(progressTicker);
        // Only a playing player is paused, but the listener hears onPause either way.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (listener != null) {
            listener.onPause();
        }
    }

    /**
     * Stops and releases the player; safe when nothing was prepared.
     */
    public void stop() {
        release();
        if (listener != null) {
            listener.onStop();
        }
    }

    private void release() {
        handler.removeCallbacks(progressTicker);
        if (mediaPlayer != null) {
            // A player in a bad state may throw on stop(); that is ignored so release() still
            // runs.
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
            // With the field cleared, play() returns early and a second release() does nothing.
            mediaPlayer = null;
        }
    }
}
