/*
 * Inflates popup_delete as a bottom popup; each clickable non-group view in it reports to the
 * listener, which acts on btnConfirm by its id.
 */
package com.zennovan.photoalbum.dview.popup;

import android.content.Context;
import android.view.View;

import com.zennovan.photoalbum.R;

/**
 * Delete-all confirmation (btnConfirm).
 */
public class DeletePopup extends BottomPopup {

    public DeletePopup(Context context, View.OnClickListener listener) {
        super(context, R.layout.popup_delete, listener);
    }
}
