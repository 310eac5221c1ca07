/*
 * Shows the device's pictures or videos as a grid to pick from. picType, fixed at construction,
 * decides whether each cell shows a video duration. Callers change the data through updateItem for
 * one cell or refreshData for the whole list, and each cell's check mark mirrors the item's select
 * flag at bind time.
 */
package com.zennovan.photoalbum.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.base.SimpleListAdapter;
import com.zennovan.photoalbum.adapter.base.ViewHolder;
import com.zennovan.photoalbum.data.PicInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Grid of the device's pictures (picType 0) or videos (1, with their duration); selected items
 * carry a check mark.
 */
public class ImageGridAdapter extends SimpleListAdapter<PicInfo> {
    /**
     * 1 means videos; any other value hides the duration label.
     */
    private final int picType;

    public ImageGridAdapter(Context _context, ArrayList<PicInfo> _list, int _picType) {
        super(_context, _list);
        picType = _picType;
    }

    public void updateItem(int position, PicInfo item) {
        replace(position, item);
    }

    public void refreshData(ArrayList<PicInfo> list) {
        setItems(list);
    }

    @Override
    public View createItemView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.item_image_grid, parent, false);

        ImageView image = ViewHolder.findView(view, R.id.item_grid_image);
        ImageView check = ViewHolder.findView(view, R.id.item_grid_check);
        TextView duration = ViewHolder.findView(view, R.id.item_grid_duration);

        PicInfo info = getItems().get(position);
        Glide.with(context).load(new File(info.getLocalPath())).centerCrop().into(image);
        // Set on every bind in both directions, because a recycled cell keeps the previous item's
        // visibility.
        check.setVisibility(info.isSelect() ? View.VISIBLE : View.GONE);
        if (picType == 1) {
            // Integer division drops the fraction: 125400 ms gives 125 s, shown as 02:05. There is
            // no hours field, so 3725 s shows as 62:05.
            int seconds = info.getDuration() / 1000;
            duration.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            duration.setVisibility(View.VISIBLE);
        } else {
            duration.setVisibility(View.GONE);
        }
        return view;
    }
}
