/*
 * Inflates popup_album_action as a bottom popup; each clickable non-group view in it reports to
 * the listener, which picks out btn_action_ok by its id.
 */
package com.zennovan.photoalbum.dview.popup;

import android.content.Context;
import android.view.View;

import com.zennovan.photoalbum.R;

/**
 * Delete confirmation for the selected files (btn_action_ok).
 */
public class AlbumActionPopup extends BottomPopup {

    public AlbumActionPopup(Context context, View.OnClickListener listener) {
        super(context, R.layout.popup_album_action, listener);
    }
}
