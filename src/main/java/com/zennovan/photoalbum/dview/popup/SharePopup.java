package com.zennovan.photoalbum.dview.popup;

import android.content.Context;
import android.view.View;

import com.zennovan.photoalbum.R;

/**
 * Restore confirmation for the selected files (btnOk).
 */
public class SharePopup extends BottomPopup {

    public SharePopup(Context context, View.OnClickListener listener) {
        // Cancel arrives here too; only btnOk should start the restore.
        super(context, R.layout.popup_share, listener);
    }
}
