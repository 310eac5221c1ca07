package com.zennovan.photoalbum.dview.popup;

import android.content.Context;
import android.view.View;

import com.zennovan.photoalbum.R;

/**
 * Payment menu: Alipay (btn_pay_ali) and, when the server allows it, WeChat (btn_pay_wx).
 */
public class VisibilityMenuPopup extends BottomPopup {

    public VisibilityMenuPopup(Context context, int wxPayEnabled, View.OnClickListener listener) {
        super(context, R.layout.popup_visibility_menu, listener);
        // Only the exact value 1 shows WeChat; 0, negatives or any other server value hide it.
        if (wxPayEnabled != 1) {
            hide(R.id.btn_pay_wx);
        }
    }
}
