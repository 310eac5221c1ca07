/*
 * Inflates jc_video_player, passes the three extras to setUp and starts playback at once. The
 * activity's lifecycle then drives the player: onPause pauses it and onDestroy releases its
 * MediaPlayer.
 */
package com.zennovan.photoalbum.dview.jcvideoplayer;

import android.os.Bundle;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.activity.BaseActivityForPrivacy;

/**
 * Full-screen player started by JCVideoPlayer.play; extras "url", "thumb", "title".
 */
public class JCFullScreenActivity extends BaseActivityForPrivacy {
    private JCVideoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jc_video_player);
        player = findViewById(R.id.jc_player);
        player.setUp(getIntent().getStringExtra("url"), getIntent().getStringExtra("thumb"),
                getIntent().getStringExtra("title"));
        // setUp must come first because start reads the url that setUp stored.
        player.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
