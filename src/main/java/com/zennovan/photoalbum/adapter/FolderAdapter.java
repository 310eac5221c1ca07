/*
 * Binds FolderInfo items into item_folder rows, showing a Glide-loaded cover, the folder name and
 * its file count. The icons on each row depend only on the row's position and the list size. The
 * same folder can therefore look different as rows are added or removed.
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
import com.zennovan.photoalbum.data.FolderInfo;

import java.util.List;

/**
 * @Descr FolderAdapter
 */
public class FolderAdapter extends SimpleListAdapter<FolderInfo> {
	
    public FolderAdapter(Context _context, List<FolderInfo> _list) {
        super(_context, _list);
    }
    
    private int selectedIndex = -1;

	@Override
	public View createItemView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = inflater.inflate(R.layout.item_folder, null);
		
		ImageView imgFolderPic = ViewHolder.findView(view, R.id.imgFolderPic);
		TextView txtFolderName = ViewHolder.findView(view, R.id.txtFolderName);
		TextView txtFileNum = ViewHolder.findView(view, R.id.txtFileNum);
		ImageView check = ViewHolder.findView(view, R.id.check);
		ImageView iconUp = ViewHolder.findView(view, R.id.iconUp);
		ImageView iconDown = ViewHolder.findView(view, R.id.iconDown);
        
		FolderInfo info = getItems().get(position);
		// The thumbnail request is made with Glide, falling back to bg_album_def.
		Glide.with(context).load(info.getPicNew()).centerCrop().crossFade().dontAnimate().placeholder(R.drawable.bg_album_def).into(imgFolderPic);
		
		txtFolderName.setText(info.getFolderName());
		// Appending an empty string turns the int count into text; passing the bare int to setText
		// would make Android read it as a string resource id.
		txtFileNum.setText(info.getCount()+"");
		
		// Worked example with three folders: row 0 shows the check and the down arrow, row 1 the
		// down arrow, and row 2 the up arrow. A single folder shows the check and the up arrow.
		if(position == 0 && getCount() == 1){//第一个且只有一项时
        	check.setVisibility(View.VISIBLE);
        	iconUp.setVisibility(View.VISIBLE);
        	iconDown.setVisibility(View.GONE);
        }else if(position == 0 && getCount() > 1){//第一个但不止一项时
        	check.setVisibility(View.VISIBLE);
        	iconUp.setVisibility(View.GONE);
        	iconDown.setVisibility(View.VISIBLE);
        }else{
        	check.setVisibility(View.GONE);
        	if(position == getCount()-1){//最后一个
        		iconUp.setVisibility(View.VISIBLE);
        		iconDown.setVisibility(View.GONE);
        	}else{//中间的
        		iconUp.setVisibility(View.GONE);
        		iconDown.setVisibility(View.VISIBLE);
        	}
        }

		return view;
	}

}
