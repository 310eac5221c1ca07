/*
 * Binds each stored intruder photo to a list row showing the image, loaded by Glide with a center
 * crop, and the time it was taken.
 */
package com.zennovan.photoalbum.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.base.SimpleListAdapter;
import com.zennovan.photoalbum.adapter.base.ViewHolder;
import com.zennovan.photoalbum.data.CaptureInfoDB;

import java.io.File;
import java.util.List;

/**
 * Intruder photos: picture, time taken and a delete control (imageView_doll).
 */
public class CaptureAdapter extends SimpleListAdapter<CaptureInfoDB> {

    public CaptureAdapter(Context _context, List<CaptureInfoDB> _list) {
        super(_context, _list);
    }

    @Override
    public View createItemView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.item_capture, parent, false);

        ImageView image = ViewHolder.findView(view, R.id.item_capture_image);
        TextView time = ViewHolder.findView(view, R.id.item_capture_time);

        CaptureInfoDB info = getItems().get(position);
        // A CreateTime of 0 or below falls back to the file's modification time; File.lastModified
        // returns 0 for a missing file, so such a row shows the epoch start in local time.
        long taken = info.getCreateTime() > 0 ? info.getCreateTime() : new File(info.getPath()).lastModified();
        // Formatted in the device's time zone with a 24-hour clock, to the second.
        time.setText(DateFormat.format("yyyy-MM-dd HH:mm:ss", taken));
        Glide.with(context).load(new File(info.getPath())).centerCrop().into(image);
        return view;
    }
}
