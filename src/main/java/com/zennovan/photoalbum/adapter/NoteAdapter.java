/*
 * Binds NoteInfo entries into item_notebook rows, writing only each note's title and post time.
 * Both are set on every call, so a recycled row shows no stale text.
 */
package com.zennovan.photoalbum.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.base.SimpleListAdapter;
import com.zennovan.photoalbum.adapter.base.ViewHolder;
import com.zennovan.photoalbum.data.NoteInfo;

import java.util.List;

/**
 * @Descr NoteAdapter
 */
public class NoteAdapter extends SimpleListAdapter<NoteInfo> {

    public NoteAdapter(Context _context, List<NoteInfo> _list) {
        super(_context, _list);
    }

	@Override
	public View createItemView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = inflater.inflate(R.layout.item_notebook, null);
		
		TextView txtTitle = ViewHolder.findView(view, R.id.txtTitle);
		TextView txtPostTime = ViewHolder.findView(view, R.id.txtPostTime);
		TextView footerView = ViewHolder.findView(view, R.id.footerView);
		
		// The position comes from the list view and indexes the shared item list directly, so it
		// must lie below getCount().
		NoteInfo info = getItems().get(position);
		txtTitle.setText(info.getTitle());
		txtPostTime.setText(info.getPostTime());

		return view;
	}

}
