/*
 * Binds FileInfo items into item_photo rows, loading each row's picture with Glide and toggling
 * caption, date and selection overlays. The display mode is fixed at construction and picks which
 * fields fill the row. setSelectMode switches every row between plain and checkable, then redraws
 * them.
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
import com.zennovan.photoalbum.data.FileInfo;

import java.util.List;

/**
 * @Descr FileAdapter
 */
public class FileAdapter extends SimpleListAdapter<FileInfo> {

	/**
	 * Read only in createItemView: 0 shows the bare picture, and 1 adds the date plus, for
	 * non-zero types, a music icon and title.
	 */
	private int displayMode = 0;

    public FileAdapter(Context _context, List<FileInfo> _list, int _displayMode) {
        super(_context, _list);
        displayMode = _displayMode;
    }
    
    private boolean selectMode;
	/**
	 * The flag is shared by all rows; notifyDataSetChanged makes the list call getView again, so
	 * visible rows pick up the new state.
	 */
	public void setSelectMode(boolean _selectMode) {
		selectMode = _selectMode;
		notifyDataSetChanged();
	}
	
	@Override
	public View createItemView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = inflater.inflate(R.layout.item_photo, null);
		
		ImageView imgPic = ViewHolder.findView(view, R.id.imgPic);
		ImageView imgMask = ViewHolder.findView(view, R.id.img_mask);
		TextView txtPicName = ViewHolder.findView(view, R.id.txtPicName);
		TextView txtDate = ViewHolder.findView(view, R.id.txtDate);
		ImageView imgSelect = ViewHolder.findView(view, R.id.imgSelect);
		
		FileInfo info = getItems().get(position);
		if(displayMode == 0){
			Glide.with(context).load(info.getFileNameNew()).centerCrop().crossFade().dontAnimate().placeholder(R.drawable.bg_photo_def).into(imgPic);
			txtDate.setVisibility(View.GONE);
			txtPicName.setVisibility(View.GONE);
		}else if(displayMode == 1){
			// Type 0 loads the item's picture. Any other type shows the bundled music icon plus
			// the local name with ".mp3" removed, so "song.mp3" becomes "song".
			if(info.getType() == 0){
				Glide.with(context).load(info.getPicNew()).centerCrop().crossFade().dontAnimate().placeholder(R.drawable.bg_photo_def).into(imgPic);
				txtPicName.setVisibility(View.GONE);
			}else{
				Glide.with(context).load(R.drawable.music_icon_small).centerCrop().crossFade().dontAnimate().placeholder(R.drawable.bg_photo_def).into(imgPic);
				txtPicName.setVisibility(View.VISIBLE);
				txtPicName.setText(info.getLocalName().replace(".mp3",""));
			}
			txtDate.setVisibility(View.VISIBLE);
			txtDate.setText(info.getFileSec());
		}
		
		// Each branch sets both the check icon and the mask, so a recycled row never keeps the
		// previous item's selection look.
		if(selectMode){
	        	imgSelect.setVisibility(View.VISIBLE);
	        	if(info.isSelect()){
	        		imgSelect.setImageResource(R.drawable.panel_checkround_down);
					imgMask.setVisibility(View.VISIBLE);
	        	}else{
	        		imgSelect.setImageResource(R.drawable.panel_checkround_1);
					imgMask.setVisibility(View.GONE);
	        	}
        }else{
        	imgSelect.setVisibility(View.GONE);
			imgMask.setVisibility(View.GONE);
        }

		return view;
	}

}
