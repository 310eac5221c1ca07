package com.zennovan.photoalbum.dview.popup;

import android.content.Context;
import android.view.View;

import com.zennovan.photoalbum.R;

/**
 * Shoot menu: take a photo (rl_pic_action) or record a video (rl_video_action).
 */
public class FolderActionPopup extends BottomPopup {

    public FolderActionPopup(Context context, View.OnClickListener listener) {
        // Photo and video rows share this listener; it tells them apart by view id.
        super(context, R.layout.popup_folder_action, listener);
    }
}
