/*
 * Supplies a BaseAdapter over a list in which subclasses only build each row, while this class
 * keeps the items, answers count and item lookups, and wires click handlers. getView calls the
 * subclass's createItemView, then attaches any click and long-click listeners registered by child
 * view id. Each listener receives the row, the clicked child, the position and the item. Each
 * mutating method changes the list and calls notifyDataSetChanged so the list redraws.
 */
package com.zennovan.photoalbum.adapter.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zennovan.photoalbum.dapplication.AppConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public abstract class SimpleListAdapter<E> extends BaseAdapter {
	public Context context;
	public List<E> items;
	public LayoutInflater inflater;
	protected String userId;

	/**
	 * The given list is kept by reference, not copied, so adding or removing through this adapter
	 * also changes the caller's list; null becomes a new empty list.
	 */
	public SimpleListAdapter(Context _context, List<E> _list) {
		context = _context;
		// userId is read once here; later changes to the stored user id are not seen by this
		// adapter.
		SharedPreferences settings = context.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
		userId = settings.getString(AppConstants.keyUserId, "");
		if (_list != null) {
			items = _list;
		} else {
			items = new ArrayList<>();
		}
		inflater = LayoutInflater.from(context);
	}

	public void insert(int _position, E _item) {
		if (items != null) {
			items.add(_position, _item);
			notifyDataSetChanged();
		}
	}

	/**
	 * A null item is accepted and stored like any other.
	 */
	public void add(E _item) {
		items.add(_item);
		notifyDataSetChanged();
	}

	public void addAll(List<E> _itemList) {
		if (_itemList != null) {
			items.addAll(_itemList);
			notifyDataSetChanged();
		}
	}

	public List<E> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The id is the position itself, so a row's id shifts whenever items are inserted or removed
	 * before it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = createItemView(position, convertView, parent);
		bindClickListeners(view, position, items.get(position));
		bindLongClickListeners(view, position, items.get(position));
		return view;
	}

	public abstract View createItemView(int position, View convertView, ViewGroup parent);

	/**
	 * Positions at or past the end are ignored, and no redraw is requested for them.
	 */
	public void remove(int _position) {
		if (items.size() > _position) {
			items.remove(_position);
			notifyDataSetChanged();
		}
	}

	/**
	 * A null item is ignored; an out-of-range position throws from List.set.
	 */
	public void replace(int _position, E _item) {
		if (_item != null) {
			items.set(_position, _item);
			notifyDataSetChanged();
		}
	}

	public void setItems(List<E> _items) {
		if (_items != null) {
			items = _items;
		} else {
			items = new ArrayList<E>();
		}
		notifyDataSetChanged();
	}

	public static interface ItemClickListener {
		/**
		 *
		 * itemView The view of the individual item You can use the
		 * ViewHolder.findView return this View. view The view of the click
		 * position The position of the item
		 * data The item data
		 */
		void onItemClick(final View itemView, final View view, Integer position, Object data);
	}

	/**
	 * item为整个条目，view为该条目内部单击的view，position为adapter位置，data为该条目绑定的数据
	 */
	public static interface ItemLongClickListener {
		void onItemLongClick(final View itemView, final View view, Integer position, Object data);
	}

	public Map<Integer, ItemClickListener> clickListeners;
	public Map<Integer, ItemLongClickListener> longClickListeners;

	/**
	 * 通过此方法绑定条目内部子控件的点击事件 示例 : setOnItemClickListener(R.id.xxxView,
	 * listener);
	 * 
	 */
	public void setOnItemClickListener(Integer id, ItemClickListener listener) {
		// The map is created on first registration, and registering a second listener for the same
		// id replaces the first. Rows drawn afterwards pick it up in getView.
		if (clickListeners == null) {
			clickListeners = new HashMap<Integer, ItemClickListener>();
		}
		clickListeners.put(id, listener);
	}

	private void bindClickListeners(final View view, final Integer position, final Object data) {
		if (clickListeners != null) {
			// traverse hashMap by iterator
			for (Integer viewId : clickListeners.keySet()) {
				View child = view.findViewById(viewId);
				final ItemClickListener listener = clickListeners.get(viewId);

				if (child != null && listener != null) {
					// A new listener is attached on every getView, capturing this call's position
					// and item. A recycled child therefore reports the row it now shows, not the
					// one it showed before.
					child.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onItemClick(view, v, position, data);
						}
					});
				}
			}
		}
	}

	private void bindLongClickListeners(final View view, final Integer position, final Object data) {
		Map<Integer, ItemLongClickListener> longClickListeners = this.longClickListeners;
		if (longClickListeners != null) {
			// traverse hashMap by iterator
			for (Integer viewId : longClickListeners.keySet()) {
				View child = view.findViewById(viewId);
				final ItemLongClickListener listener = this.longClickListeners.get(viewId);
				if (child != null) {
					if (listener != null) {
						child.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								listener.onItemLongClick(view, v, position, data);
								// Returning false reports the long press to Android as not
								// consumed, so the view's ordinary click handling can still run on
								// release.
								return false;
							}
						});
					}
				}
			}
		}
	}
}
