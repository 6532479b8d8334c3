/*
 * Base list adapter that inflates one row layout per position, applies the global font, and caches
 * a holder in the row's tag so recycled rows skip the view lookups. Subclasses create their holder
 * in getViewHolder and fill it from the item in setItemView, casting it to their own holder type.
 * setHeightBaseOnChildren resizes a ListView to the full height of its rows each time the data
 * changes.
 */
package com.brareno.member.widget.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brareno.member.util.PPWidgetUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class PPAdapter<Item> extends ArrayAdapter<Item> {

	protected final LayoutInflater inflater;
	private final int resource;

	public PPAdapter(Context context, int resource) {
		this(context, resource, new ArrayList<Item>());
	}

	public PPAdapter(Context context, int resource, List<Item> objects) {
		super(context, resource, objects);
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Item item = getItem(position);
		ViewHolder viewHolder;
		// A fresh row gets a new holder; a recycled row must come from this adapter so that its
		// tag holds a holder of the right type for the cast.
		if (v == null) {
			v = inflater.inflate(resource, parent, false);
			PPWidgetUtil.setGlobalFont(v);
			viewHolder = getViewHolder(v);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		setItemView(viewHolder, item);
		return v;
	}

	/**
	 * The default holder keeps no views; subclasses override this to return the holder their
	 * setItemView casts to.
	 */
	protected ViewHolder getViewHolder(View v) {
		return new ViewHolder(v);
	}

	protected abstract void setItemView(ViewHolder viewHolder, Item item);

	/**
	 * Each call registers one more observer, so calling it twice sums heights twice per change.
	 * Example: three rows measuring 40 px with a 2 px divider give 120 + 2 × 2 = 124 px.
	 */
	public void setHeightBaseOnChildren(final ListView listView) {
		registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				int totalHeight = 0;
				for (int i = 0; i < getCount(); i++) {
					// Passing null builds a new row per position just for measuring, separate from
					// the rows the list shows.
					View v = getView(i, null, listView);
					if (v != null) {
						if (v.getLayoutParams() == null) {
							AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									v.getHeight() < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : v.getHeight());
							v.setLayoutParams(params);
						}
						// A spec of 0 is UNSPECIFIED with size 0, so each row reports its natural
						// height.
						v.measure(0, 0);
						totalHeight += v.getMeasuredHeight();
					}
				}
				totalHeight += (listView.getDividerHeight() * Math.max(getCount() - 1, 0));
				// The list must already have layout params, or this dereference fails.
				ViewGroup.LayoutParams params = listView.getLayoutParams();
				params.height = totalHeight;
				listView.requestLayout();
			}
		});
	}

	protected class ViewHolder {

		public ViewHolder(View v) {
		}
	}

}
