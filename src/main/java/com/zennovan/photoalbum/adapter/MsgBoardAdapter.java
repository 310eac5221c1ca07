/*
 * Binds MsgBoardInfo messages into item_msg_board rows, showing the message text and post time
 * and, when present, a reply in its own color. Content, time, reply color, reply text and reply
 * visibility are all set on every call, so recycled rows carry nothing from another message.
 */
package com.zennovan.photoalbum.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.base.SimpleListAdapter;
import com.zennovan.photoalbum.adapter.base.ViewHolder;
import com.zennovan.photoalbum.data.MsgBoardInfo;
import com.zennovan.photoalbum.dutil.AppUtils;

import java.util.List;

/**
 * @Descr MsgBoardAdapter
 */
public class MsgBoardAdapter extends SimpleListAdapter<MsgBoardInfo> {

    public MsgBoardAdapter(Context _context, List<MsgBoardInfo> _list) {
        super(_context, _list);
    }

	@Override
	public View createItemView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = inflater.inflate(R.layout.item_msg_board, null);
		
		TextView txtContent = ViewHolder.findView(view, R.id.txtContent);
		TextView txtReplyContent = ViewHolder.findView(view, R.id.txtReplyContent);
		TextView txtPostTime = ViewHolder.findView(view, R.id.txtPostTime);
		TextView footerView = ViewHolder.findView(view, R.id.footerView);
		
		MsgBoardInfo info = getItems().get(position);
		txtContent.setText(info.getContent());
		txtPostTime.setText(info.getPostTime());
		// The reply color is set when present; otherwise the layout's default color, so a
		// recycled row never keeps the previous row's color.
		if(!TextUtils.isEmpty(info.getReplyColor())){
			txtReplyContent.setTextColor(AppUtils.parseColor(info.getReplyColor()));
		}else {
			txtReplyContent.setTextColor(context.getResources().getColor(R.color.text_sub));
		}
		// TextUtils.isEmpty treats null and an empty string alike, so a missing reply hides the
		// reply view entirely instead of leaving a blank line.
		if(!TextUtils.isEmpty(info.getReplyContent())){
			txtReplyContent.setText(info.getReplyContent());
			txtReplyContent.setVisibility(View.VISIBLE);
		}else {
			// The text is cleared as well as hidden, so the recycled view holds no stale reply.
			txtReplyContent.setText("");
			txtReplyContent.setVisibility(View.GONE);
		}

		return view;
	}

}
