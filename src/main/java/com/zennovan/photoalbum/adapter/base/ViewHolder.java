/*
 * Caches a row's child views in a SparseArray kept as the row's tag, so findViewById runs once per
 * id; the tag must not hold anything else.
 */
package com.zennovan.photoalbum.adapter.base;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {
	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View itemView, int id) {
		SparseArray<View> holder = (SparseArray<View>) itemView.getTag();
		if (holder == null) {
			holder = new SparseArray<View>();
			itemView.setTag(holder);
		}

		View childView = holder.get(id);
		if (childView == null) {
			childView = itemView.findViewById(id);
			holder.put(id, childView);
		}

		return (T) childView;
	}

}
