package com.zennovan.photoalbum.dview.popup;

import android.content.Context;
import android.view.View;

import com.zennovan.photoalbum.R;

/**
 * More menu: download (btn_action_download) or add to the app cache (btn_action_add_to_cache).
 */
public class AlbumEditPopup extends BottomPopup {

    public AlbumEditPopup(Context context, View.OnClickListener listener) {
        // Both actions and the cancel row reach the same listener; the view id tells them apart.
        super(context, R.layout.popup_album_edit, listener);
    }
}
