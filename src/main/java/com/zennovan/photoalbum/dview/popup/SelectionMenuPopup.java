package com.zennovan.photoalbum.dview.popup;

import android.content.Context;
import android.view.View;

import com.zennovan.photoalbum.R;

/**
 * Add menu: album picture, album video, shoot (only when shooting is switched on) and audio recorder.
 */
public class SelectionMenuPopup extends BottomPopup {

    public SelectionMenuPopup(Context context, boolean isOpenShoot, View.OnClickListener listener) {
        super(context, R.layout.popup_selection_menu, listener);
        if (!isOpenShoot) {
            // GONE, so the other rows close the gap and the hidden row takes no clicks.
            hide(R.id.rl_camear);
        }
    }
}
