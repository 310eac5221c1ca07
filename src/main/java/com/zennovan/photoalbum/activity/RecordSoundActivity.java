/*
 * Runs one screen that either records a new audio clip or plays back an existing file, as chosen
 * by the intent's record type. Recording runs through RecordService and the shared AudioRecorder.
 * The recorder's callbacks are registered in onResume and cleared in onDestroy; they update the
 * timer and, when recording ends, prepare the new file for playback. One button moves the state
 * field through record, stop, play, pause and resume, while the seek bar and the player's progress
 * callback convert between milliseconds and percent. Saving asks for a name, stores an upload
 * record for the file, starts UploadService and closes; deleting or leaving a new recording
 * discards the file.
 */
package com.zennovan.photoalbum.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.data.LoadInfoForDB;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.dservice.RecordService;
import com.zennovan.photoalbum.dservice.UploadService;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.AudioPlayer;
import com.zennovan.photoalbum.dutil.AudioRecorder;
import com.zennovan.photoalbum.dutil.PermissionHelper;
import com.zennovan.photoalbum.dutil.Permissions;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The prefs and activityContext used below are not declared here, so they come from the base
 * class; prefs is read and written like SharedPreferences.
 */
public class RecordSoundActivity extends BaseActivityForPrivacy {
    private RelativeLayout titleBar;
    private ImageView backButton;
    private ImageView recordPlayButton;
    private TextView statusText;
    private LinearLayout recordLayout;
    private LinearLayout playLayout;
    private TextView timeText;
    private SeekBar progressBar;
    private TextView positionText;
    private TextView durationText;
    private TextView deleteButton;
    private TextView saveButton;

    /**
     * Obtained through getInstance, so this object is shared; this screen only attaches and
     * removes its listener and calls stop or cancel, while RecordService is what runs while
     * recording.
     */
    private AudioRecorder recorder;
    private AudioPlayer player;
    /**
     * Replaced by each player.prepare call; its getDuration, in milliseconds, drives the seek and
     * progress math, so it must always match the file that is loaded.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Every click of recordPlayButton branches on this value, and the recorder and player callbacks
     * also set it. Going from 1 to 2 happens only in onRecordFinished, not in the click handler.
     */
    private int state = 0; // 0-默认状态 1-录音状态 2-二次回放状态(未播放) 3-二次回放状态(播放) 4-二次回放状态(暂停播放)
    /**
     * Starts as the intent's path and is replaced by the recorder's output path once recording
     * ends; delete and back remove whatever file it names.
     */
    private String filePath;
    /**
     * Length in milliseconds, set only in onRecordFinished, so it stays 0 on the playback-only
     * path and is what the saved record stores.
     */
    private int duration;
    private int recordType; // 0-录音 1-回放

    private AlertDialog dialog;
    /**
     * Holds the numbered name suggested for the save dialog; confirm compares the input with it to
     * decide whether the name counter moves on.
     */
    private String defaultName = "";


    @Override
    protected ImmersionBar buildImmersionBar() {
        // Gives the status bar a fixed colour and dark icons to match the light title bar.
        return super.buildImmersionBar()
                .statusBarColor(R.color.status_bk_color)
                .statusBarDarkFont(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_sound);

        // A missing extra leaves filePath null and the type 0, so the screen opens in record mode.
        filePath = getIntent().getStringExtra("intent_path");
        recordType = getIntent().getIntExtra("intent_record_type", 0);

        initContentViews();
        initListeners();
    }

    @Override
    protected boolean isFullScreenImmersion() {
        return true;
    }

    private void initContentViews() {
        titleBar = findViewById(R.id.titleBar);
        backButton = findViewById(R.id.backButton);
        statusText = findViewById(R.id.statusText);
        recordLayout = findViewById(R.id.recordLayout);
        playLayout = findViewById(R.id.playLayout);
        timeText = findViewById(R.id.timeText);
        progressBar = findViewById(R.id.progressBar);
        positionText = findViewById(R.id.positionText);
        durationText = findViewById(R.id.durationText);
        deleteButton = findViewById(R.id.deleteButton);
        saveButton = findViewById(R.id.saveButton);
        recordPlayButton = findViewById(R.id.actionButton2);

        // The window draws full screen (isFullScreenImmersion returns true), so the title bar gets
        // a top margin equal to the status bar height to stay below it.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        layoutParams.topMargin = ImmersionBar.getStatusBarHeight(this);
        titleBar.setLayoutParams(layoutParams);

        recorder = AudioRecorder.getInstance();
        player = new AudioPlayer();

        // Type 0 waits for a recording in state 0. Type 1 starts playback at once in state 3, so
        // the first click pauses.
        if (recordType == 0) {
            state = 0;
            statusText.setText(R.string.audio_record);
            recordLayout.setVisibility(View.VISIBLE);
            playLayout.setVisibility(View.GONE);
            timeText.setText("00:00:00");
        } else if (recordType == 1) {
            state = 3;
            recordPlayButton.setImageResource(R.drawable.icon_record_pause);
            statusText.setText(R.string.audio_playing);
            recordLayout.setVisibility(View.GONE);
            playLayout.setVisibility(View.VISIBLE);

            mediaPlayer = player.prepare(filePath);
            player.play();

            positionText.setText("00:00");
            // getDuration gives milliseconds and formatTime is given whole seconds; for example,
            // 83500 ms is passed as 83.
            durationText.setText(AppUtils.formatTime(mediaPlayer.getDuration() / 1000));
        }
    }

    private void initRecorderListener() {
        recorder.setOnAudioStatusUpdateListener(new AudioRecorder.AmplitudeListener() {
            @Override
            public void onAmplitude(double amplitude, int time) {
                // time is in milliseconds. For 65432, formatTime gets 65 and the suffix is 432 /
                // 10 = 43, giving ":43". For 7 ms the suffix is 0, padded to "00", so it always
                // has two digits.
                int currentTime = time / 1000;
                String timeStr = AppUtils.formatTime(currentTime);
                int millSec = time % 1000;
                millSec = millSec / 10;
                timeStr = timeStr + ":" + (millSec < 10 ? "0" + millSec : millSec + "");
                timeText.setText(timeStr);
            }

            @Override
            public void onRecordFinished(String audioPath, int time) {
                // Recording is over, so the output is loaded into the player right away; the
                // state-2 click only calls play and relies on this prepare.
                state = 2;
                filePath = audioPath;
                mediaPlayer = player.prepare(filePath);
                duration = mediaPlayer.getDuration();
                recordPlayButton.setImageResource(R.drawable.icon_record_play);
                statusText.setText(R.string.audio_click_to_play);
                timeText.setText("00:00:00");
                recordLayout.setVisibility(View.GONE);
                playLayout.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);

                positionText.setText("00:00");
                durationText.setText(AppUtils.formatTime(duration / 1000));
            }
        });
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This KeyEvent constructor yields a repeat count of 0, so the title-bar back
                // button takes the same discard-and-finish path as the hardware key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        recordPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == 0) {
                    // 开始录音
                    PermissionHelper.requestPermissions(RecordSoundActivity.this, Permissions.RECORD_AUDIO,
                            (permissions, allGranted) -> startRecord(permissions, allGranted));
                } else if (state == 1) {
                    // 停止录音
                    recorder.stop();
                    // Stopping the recorder alone would leave RecordService running, so both are
                    // stopped.
                    Intent recordIntent = new Intent(activityContext, RecordService.class);
                    RecordSoundActivity.this.stopService(recordIntent);
                } else if (state == 2) {
                    // 开启回放
                    recordPlayButton.setImageResource(R.drawable.icon_record_pause);
                    statusText.setText(R.string.audio_playing);
                    state = 3;
                    player.play();
                } else if (state == 3) {
                    // 暂停回放
                    recordPlayButton.setImageResource(R.drawable.icon_record_play);
                    statusText.setText(R.string.audio_click_to_continue_play);
                    state = 4;
                    player.pause();
                } else if (state == 4) {
                    // 继续回放
                    recordPlayButton.setImageResource(R.drawable.icon_record_pause);
                    statusText.setText(R.string.audio_playing);
                    state = 3;
                    player.play();
                }
            }

            // Recording starts only when the permission was granted.
            private void startRecord(List permissions, boolean allGranted) {
                // When the permission is refused, state stays 0 and the next click asks again.
                if (!allGranted) {
                    return;
                }
                state = 1;
                // Recording is started by launching RecordService; this screen never calls a start
                // method on the recorder.
                Intent recordIntent = new Intent(activityContext, RecordService.class);
                AppUtils.startServiceCompat(activityContext, recordIntent);
                statusText.setText(R.string.audio_click_to_stop);
                recordPlayButton.setImageResource(R.drawable.icon_record_stop);
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // Progress is treated as a percent of the length in milliseconds. For 50 on an
                    // 80000 ms clip, seek = 50 * 80000 / 100 = 40000 ms, shown as 40 s.
                    // Multiplying before dividing keeps the precision, and any exception is
                    // printed and ignored.
                    int seek = seekBar.getProgress() * mediaPlayer.getDuration() / 100;
                    positionText.setText(AppUtils.formatTime(seek / 1000));
                    mediaPlayer.seekTo(seek);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the screen to the initial record state, so the next click records a
                // fresh clip.
                state = 0;
                player.stop();
                // filePath is cleared only when the file existed, so a path whose file is already
                // gone stays set.
                if (new File(filePath).exists()) {
                    new File(filePath).delete();
                    filePath = "";
                }
                duration = 0;
                playLayout.setVisibility(View.GONE);
                progressBar.setProgress(0);
                positionText.setText("00:00");
                durationText.setText("");
                recordPlayButton.setImageResource(R.drawable.icon_record_start);
                recordLayout.setVisibility(View.VISIBLE);
                timeText.setText("00:00:00");
                statusText.setText(R.string.audio_record);
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The counter holds how many default names have been used; the suggestion uses the
                // next number, so a counter of 2 suggests number 3.
                int num = prefs.getInt("audio_name_num", 0);
                defaultName = activityContext.getResources().getString(R.string.audio_default_name, num + 1);
                showSaveDialog();
            }
        });

        player.setOnAudioPlayListener(new AudioPlayer.PlaybackListener() {
            @Override
            public void onPause() {
            }

            @Override
            public void onProgress(int progress) {
                positionText.setText(AppUtils.formatTime(progress / 1000));
                // Converts milliseconds to a percent; 40000 ms of an 80000 ms clip gives 40000 *
                // 100 / 80000 = 50.
                progressBar.setProgress(progress * 100 / mediaPlayer.getDuration());
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onComplete() {
                state = 2;
                // The file is prepared again and the field is replaced, so the next click in state
                // 2 starts from the beginning and later seeks use the new player.
                mediaPlayer = player.prepare(filePath);
                recordPlayButton.setImageResource(R.drawable.icon_record_play);
                statusText.setText(R.string.audio_click_to_play);
                progressBar.setProgress(0);
                positionText.setText("00:00");
            }
        });
    }

    private void showSaveDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);

        final View view = LayoutInflater.from(activityContext).inflate(R.layout.dialog_input_title, null);
        builder.setView(view);
        // Back and outside touches are ignored, so only the cancel or confirm button closes the
        // dialog.
        builder.setCancelable(false);

        final TextView dialogTitle = view.findViewById(R.id.tv_title);
        final EditText nameInput = view.findViewById(R.id.et_input);
        final TextView cancelButton = view.findViewById(R.id.btn_cancel);
        final TextView confirmButton = view.findViewById(R.id.btn_ok);
        // Confirm starts disabled and grey; the watcher below is what turns it on.
        confirmButton.setEnabled(false);
        confirmButton.setTextColor(getResources().getColor(R.color.txt_color_c));

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.txt_color_c));
                } else {
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(getResources().getColor(R.color.color_normal));
                }
            }
        });

        // The watcher is attached before this setText, so a non-empty default name enables confirm
        // at once.
        nameInput.setText(defaultName);
        nameInput.setSelection(nameInput.length());
        dialogTitle.setText(R.string.audio_input_name);
        nameInput.setHint(R.string.audio_default_name_short);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputName = nameInput.getText().toString();
                // Whitespace-only input cannot reach this line, because the watcher keeps confirm
                // disabled when the trimmed text is empty.
                if (TextUtils.isEmpty(inputName)) {
                    ToastUtils.show(R.string.input_empty_warning);
                    return;
                }

                // The counter advances only when the suggested name is kept unchanged, so custom
                // names do not use up numbers. commit writes it before the screen finishes.
                if (inputName.equals(defaultName)) {
                    int num = prefs.getInt("audio_name_num", 0);
                    prefs.edit().putInt("audio_name_num", num + 1).commit();
                }

                defaultName = inputName;
                LoadInfoForDB info = new LoadInfoForDB();
                // The stored name always gets ".mp3" appended to what was typed, and the record
                // points at the recorded file in place rather than a copy.
                info.setFileName(defaultName + ".mp3");
                info.setFolderID(0);
                info.setFilePath(filePath);
                info.setLoadType(1);
                info.setPicType(2);
                info.setStatus(1);
                // Size is read from the file as it is on disk now; duration is in milliseconds and
                // creation time is epoch milliseconds.
                info.setSize(new File(filePath).length());
                info.setDuration(duration);
                info.setCreateTime(new Date().getTime());
                info.setIsMustDelLocalPath(true);
                // Each token defaults to an empty string when it is not stored in prefs.
                info.setUpTokenPic(prefs.getString(AppConstants.keyUptokenPic, ""));
                info.setUpTokenVideo(prefs.getString(AppConstants.keyUptokenVideo, ""));
                info.setUpTokenID(prefs.getString(AppConstants.keyUptokenId, ""));
                info.save();

                // The main screen is reached only through its static instance, so this step is
                // skipped when there is none.
                if (MainTabActivity.getInstance() != null) {
                    MainTabActivity.getInstance().showUploadTab();
                }
                Intent uploadIntent = new Intent(activityContext, UploadService.class);
                AppUtils.startServiceCompat(activityContext, uploadIntent);
                // Saving starts UploadService and sends a local broadcast with the extra set to 0,
                // then closes both the dialog and the screen.
                Intent intent = new Intent("com.zennovan.photoalbum .load");
                intent.putExtra("intent_broadcast", 0);
                LocalBroadcastManager.getInstance(activityContext).sendBroadcast(intent);
                dialog.dismiss();
                finish();
            }
        });

        dialog = builder.create();
        dialog.show();
        AppUtils.showKeyboardDelayed(nameInput);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The recorder is shared, so the listener is set again on every resume to point its
        // callbacks at this screen; onDestroy removes it.
        initRecorderListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback stops with the screen (a save while playing finishes it), and the shared
        // recorder lets go of this screen.
        player.stop();
        recorder.setOnAudioStatusUpdateListener(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press acts, so holding the key does not repeat the
        // cleanup.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // In record mode, back cancels any recording, stops its service and playback, and
            // deletes the file, so nothing unsaved is left.
            if (recordType == 0) {
                recorder.cancel();
                Intent recordIntent = new Intent(activityContext, RecordService.class);
                stopService(recordIntent);
                player.stop();
                // filePath is empty after a delete or null when no path was given, so either case
                // skips the file removal.
                if (!TextUtils.isEmpty(filePath)) {
                    try {
                        new File(filePath).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (recordType == 1) {
                player.stop();
            }
            finish();
        }
        // The base handler still runs after finish is called, so its default back handling also
        // applies.
        return super.onKeyDown(keyCode, event);
    }
}
