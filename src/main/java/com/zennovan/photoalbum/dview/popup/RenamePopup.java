/*
 * Inflates popup_rename as a bottom popup; each clickable non-group view in it reports to the
 * listener, which acts on btnEnter by its id.
 */
package com.zennovan.photoalbum.dview.popup;

import android.content.Context;
import android.view.View;

import com.zennovan.photoalbum.R;

/**
 * Delete-forever confirmation for the selected files (btnEnter).
 */
public class RenamePopup extends BottomPopup {

    public RenamePopup(Context context, View.OnClickListener listener) {
        super(context, R.layout.popup_rename, listener);
    }
}
