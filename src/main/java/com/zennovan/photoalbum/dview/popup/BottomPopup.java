package com.zennovan.photoalbum.dview.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Bottom popup menu: every clickable view of the layout (the cancel row included) reports to the
 * caller's listener, which dismisses the popup and acts on the id.
 */
class BottomPopup extends PopupWindow {

    BottomPopup(Context context, int layoutRes, View.OnClickListener listener) {
        // Focusable, so the back key closes the popup.
        super(LayoutInflater.from(context).inflate(layoutRes, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Older Android versions dismiss on outside touches only when a background is set;
        // transparent keeps the layout's own look.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        bindClicks(getContentView(), listener);
    }

    private static void bindClicks(View view, View.OnClickListener listener) {
        // A clickable ViewGroup itself gets no listener; only clickable views without children do.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindClicks(group.getChildAt(i), listener);
            }
        } else if (view.isClickable()) {
            view.setOnClickListener(listener);
        }
    }

    void hide(int viewId) {
        // The id must exist in this layout, or findViewById returns null and this throws.
        getContentView().findViewById(viewId).setVisibility(View.GONE);
    }
}
