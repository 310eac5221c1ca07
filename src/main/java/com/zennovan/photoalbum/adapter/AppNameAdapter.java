/*
 * Lists launcher disguises for a single-choice picker. Each row binds one ChangeAppInfo's icon and
 * label, and its radio button is checked only when the row's position equals the stored selection,
 * so at most one row shows as chosen.
 */
package com.zennovan.photoalbum.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.base.SimpleListAdapter;
import com.zennovan.photoalbum.adapter.base.ViewHolder;
import com.zennovan.photoalbum.data.ChangeAppInfo;

import java.util.List;

/**
 * Launcher disguises: icon and name per row, the chosen row marked.
 */
public class AppNameAdapter extends SimpleListAdapter<ChangeAppInfo> {
    /**
     * -1 checks no row, since list positions start at 0; a value past the end of the list also
     * checks nothing.
     */
    private int selectedPosition = -1;

    public AppNameAdapter(Context _context, List<ChangeAppInfo> _list) {
        super(_context, _list);
    }

    public void setSelectedPosition(int position) {
        // Without this notify the old row would stay checked until it happened to rebind, because
        // the checked state is only set inside createItemView.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View createItemView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.item_app_name, parent, false);

        ImageView icon = ViewHolder.findView(view, R.id.item_app_icon);
        TextView label = ViewHolder.findView(view, R.id.item_app_label);
        RadioButton check = ViewHolder.findView(view, R.id.item_app_check);

        ChangeAppInfo info = getItems().get(position);
        icon.setImageResource(info.getIconRes());
        label.setText(info.getLabel());
        check.setChecked(position == selectedPosition);
        return view;
    }
}
