package com.zennovan.photoalbum.dview.popup;

import android.content.Context;
import android.view.View;

import com.zennovan.photoalbum.R;

/**
 * Recovery source menu: local (tv_tab_local) or cloud (tv_tab_cloud).
 */
public class MovePopup extends BottomPopup {

    public MovePopup(Context context, View.OnClickListener listener) {
        // The listener tells tv_tab_local and tv_tab_cloud apart by id.
        super(context, R.layout.popup_move, listener);
    }
}
