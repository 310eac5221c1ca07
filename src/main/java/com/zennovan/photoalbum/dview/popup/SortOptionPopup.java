package com.zennovan.photoalbum.dview.popup;

import android.content.Context;
import android.view.View;

import com.zennovan.photoalbum.R;

/**
 * Folder menu: rename (td_edit), cover (td_pic) and delete (td_delete).
 */
public class SortOptionPopup extends BottomPopup {

    /**
     * Only the value 1 hides delete; 0 or any other value keeps the delete row.
     */
    public SortOptionPopup(Context context, int isDefault, View.OnClickListener listener) {
        super(context, R.layout.popup_sort_option, listener);
        // The default folder cannot be deleted.
        if (isDefault == 1) {
            hide(R.id.td_delete);
        }
    }
}
