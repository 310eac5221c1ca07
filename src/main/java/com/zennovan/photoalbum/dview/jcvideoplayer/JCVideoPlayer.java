/*
 * Wraps a MediaPlayer that lives from start to release. start creates the player and prepares it
 * asynchronously; onPrepared sizes the surface to the video, starts playback and begins a
 * half-second progressTask loop on the main thread; completion or an error stops that loop. The
 * SurfaceHolder callbacks attach and detach the display on their own, so preparation may finish
 * before or after the surface exists. The prepared flag guards the calls that need a ready player,
 * and the single button starts, pauses or resumes depending on the state.
 */
package com.zennovan.photoalbum.dview.jcvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zennovan.photoalbum.R;

import java.util.Locale;

/**
 * Video/audio player over MediaPlayer and a SurfaceView: play/pause button, seek bar, time and
 * title; the cover stays shown for audio. Used from its layout jc_video_player.
 */
public class JCVideoPlayer extends FrameLayout implements SurfaceHolder.Callback, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private SurfaceView surfaceView;
    private ImageView thumbView;
    private TextView titleText, startButton, timeText;
    private SeekBar seekBar;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    /**
     * True only from onPrepared until the next release; progress reads, seeks, pause and resume
     * all check it first.
     */
    private boolean prepared;
    private String url;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms while a prepared player exists; release and onCompletion remove
     * it, and it stops on its own once prepared turns false.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && prepared) {
                int position = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(position);
                timeText.setText(formatTime(position) + "/" + formatTime(mediaPlayer.getDuration()));
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Opens the full-screen player for a "file://" path or an http url.
     */
    public static void play(Context context, String url, String thumbUrl, String title) {
        Intent intent = new Intent(context, JCFullScreenActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("thumb", thumbUrl);
        intent.putExtra("title", title);
        // Starting an activity from a context that is not an activity needs NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        surfaceView = findViewById(R.id.jc_surface);
        thumbView = findViewById(R.id.jc_thumb);
        titleText = findViewById(R.id.jc_title);
        startButton = findViewById(R.id.jc_start);
        timeText = findViewById(R.id.jc_time);
        seekBar = findViewById(R.id.jc_progress);
        surfaceView.getHolder().addCallback(this);
        startButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void setUp(String url, String thumbUrl, String title) {
        this.url = url;
        titleText.setText(title);
        if (!TextUtils.isEmpty(thumbUrl)) {
            Glide.with(getContext()).load(thumbUrl).into(thumbView);
        }
    }

    /** Prepares the media and starts playing once it is ready. */
    public void start() {
        // Any previous MediaPlayer is freed first, so calling start again begins anew rather than
        // leaving a second player alive.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(getContext(), Uri.parse(url));
            // If the surface already exists it is attached now; otherwise surfaceCreated attaches
            // it later.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.prepareAsync();
            startButton.setText(R.string.jc_loading);
        } catch (Exception e) {
            // A failure in setDataSource or prepareAsync goes through the same path as a player
            // error: the player is released and a toast is shown.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            startButton.setText(R.string.jc_play);
        }
    }

    public void release() {
        handler.removeCallbacks(progressTask);
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        // No player means playback was never started or was released after an error, so a click
        // starts over; clicks while preparing do nothing.
        if (mediaPlayer == null) {
            start();
        } else if (prepared) {
            if (mediaPlayer.isPlaying()) {
                pause();
            } else {
                mediaPlayer.start();
                startButton.setText(R.string.jc_pause);
                handler.post(progressTask);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        seekBar.setMax(mp.getDuration());
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        // Audio reports a 0x0 size, so the surface is left as is and the cover stays visible; the
        // getWidth() check avoids a zero scale before the player is laid out.
        if (videoWidth > 0 && videoHeight > 0 && getWidth() > 0) {
            // Keep the video's aspect ratio inside the player.
            float scale = Math.min((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
            surfaceView.setLayoutParams(new LayoutParams((int) (videoWidth * scale), (int) (videoHeight * scale), Gravity.CENTER));
            thumbView.setVisibility(View.GONE);
        }
        mp.start();
        startButton.setText(R.string.jc_pause);
        handler.post(progressTask);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTask);
        // Moves the bar to the end, because the last progress tick may have come up to 500 ms
        // earlier.
        seekBar.setProgress(seekBar.getMax());
        startButton.setText(R.string.jc_play);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        startButton.setText(R.string.jc_play);
        Toast.makeText(getContext(), R.string.jc_play_error, Toast.LENGTH_SHORT).show();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // fromUser filters out the setProgress calls made by progressTask, which would otherwise
        // seek on every tick.
        if (fromUser && mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A destroyed holder must not be used, so the display is detached and the next
        // surfaceCreated supplies a new one.
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    private static String formatTime(int ms) {
        // Integer division drops the milliseconds, and minutes are not wrapped into hours: 3725000
        // ms shows as 62:05.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
