/*
 * Shows area names as rows and marks as selected each item whose srl matches the district or
 * county srl of the MyArea given at construction. Rows are recycled through PPAreaHolder, so every
 * branch resets the text and background it sets.
 */
package com.brareno.member.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.member.api.model.AreaItem;
import com.brareno.member.api.model.MyArea;

public class PPAreaAdapter extends PPAdapter<AreaItem> {

	private final MyArea myArea;

	public PPAreaAdapter(Context context, MyArea myArea) {
		super(context, R.layout.pp_row_area);
		this.myArea = myArea;
	}

	@Override
	protected void setItemView(ViewHolder viewHolder, AreaItem item) {
		PPAreaHolder areaHolder = (PPAreaHolder) viewHolder;
		if (!TextUtils.isEmpty(item.getName())) {
			areaHolder.tvArea.setText(item.getName());
			// Either value can select a row, so a district row and a county row can be highlighted
			// together.
			if (myArea.getDistrictSrl() == item.getSrl() || myArea.getCountySrl() == item.getSrl()) {
				areaHolder.tvArea.setTextColor(Color.parseColor("#3b3b3b"));
				areaHolder.tvArea.setBackgroundResource(R.drawable.pp_profile_item_area_selected_bg);
			} else {
				areaHolder.tvArea.setTextColor(Color.parseColor("#838b97"));
				areaHolder.tvArea.setBackgroundResource(R.drawable.pp_profile_item_bg);
			}
		} else {
			// An empty name clears the text and background; the text colour keeps whatever the
			// recycled row last had.
			areaHolder.tvArea.setText(null);
			areaHolder.tvArea.setBackgroundResource(0);
		}
	}

	@Override
	protected ViewHolder getViewHolder(View v) {
		// Supplies the holder type that setItemView casts to.
		return new PPAreaHolder(v);
	}

	private class PPAreaHolder extends ViewHolder {

		private final TextView tvArea;

		private PPAreaHolder(View v) {
			super(v);
			tvArea = (TextView) v.findViewById(R.id.pp_tv_area);
		}
	}

}
