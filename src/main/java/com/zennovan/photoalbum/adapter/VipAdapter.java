/*
 * Binds VipBuyInfo plans into item_vip rows and highlights at most one of them.
 * setSelectedPosition stores the chosen row and redraws. createItemView then gives that row a
 * selected background with white text, and the others the default shape and color selectors.
 * Optional vision and summary texts are hidden when empty.
 */
package com.zennovan.photoalbum.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.base.SimpleListAdapter;
import com.zennovan.photoalbum.adapter.base.ViewHolder;
import com.zennovan.photoalbum.data.VipBuyInfo;

import java.util.List;

/**
 * @Descr VipAdapter
 */
public class VipAdapter extends SimpleListAdapter<VipBuyInfo> {

    public VipAdapter(Context _context, List<VipBuyInfo> _list) {
        super(_context, _list);
    }
    
    /**
     * -1 matches no row because positions start at 0, so nothing is highlighted until a position
     * is set.
     */
    private int selectedPosition = -1;
    public void setSelectedPosition(int _selectedPosition) {
    	selectedPosition = _selectedPosition;
    	notifyDataSetChanged();
    }

	@Override
	public View createItemView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = inflater.inflate(R.layout.item_vip, null);
		
		LinearLayout background = ViewHolder.findView(view, R.id.background);
		TextView txtTimesDesc = ViewHolder.findView(view, R.id.txtTimesDesc);
		TextView txtSum = ViewHolder.findView(view, R.id.txtSum);
		TextView txtMonth = ViewHolder.findView(view, R.id.txtMonth);
		TextView txtDiscount = ViewHolder.findView(view, R.id.txtDiscount);
		TextView txtDiscountPrice = ViewHolder.findView(view, R.id.txtDiscountPrice);
		
		VipBuyInfo info = getItems().get(position);
		// Both branches set the background and all three colors, so a recycled row that was
		// highlighted returns to the default look.
		if(selectedPosition == position){
			background.setBackgroundResource(R.drawable.vip_select_bg);
			txtTimesDesc.setTextColor(context.getResources().getColor(R.color.white));
			txtMonth.setTextColor(context.getResources().getColor(R.color.white));
			txtDiscountPrice.setTextColor(context.getResources().getColor(R.color.white));
		}else{
			background.setBackgroundResource(R.drawable.bg_vip_shape);
			txtTimesDesc.setTextColor(context.getResources().getColorStateList(R.color.selector_tip1));
			txtMonth.setTextColor(context.getResources().getColorStateList(R.color.selector_common_text));
			txtDiscountPrice.setTextColor(context.getResources().getColorStateList(R.color.selector_common_text));
		}
		txtMonth.setText(info.getVipTitle());
		txtDiscount.setText(info.getVipSale());
		txtDiscountPrice.setText(info.getVipPrice());
		
		// TextUtils.isEmpty is true for null or "", so plans without these texts collapse the
		// views with GONE rather than leaving empty space.
		if(!TextUtils.isEmpty(info.getVipVision())){
			txtTimesDesc.setVisibility(View.VISIBLE);
			txtTimesDesc.setText(info.getVipVision());
		}else{
			txtTimesDesc.setVisibility(View.GONE);
		}
		
		if(!TextUtils.isEmpty(info.getVipSummary())){
			txtSum.setVisibility(View.VISIBLE);
			txtSum.setText(info.getVipSummary());
		}else{
			txtSum.setVisibility(View.GONE);
		}
		
		return view;
	}

}
