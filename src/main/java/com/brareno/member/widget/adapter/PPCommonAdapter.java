/*
 * Paged list adapter whose rows show a PPCommonItem as an optional image, a title, an optional
 * subtitle and an arrow icon. It inherits the load-more footer from PPMoreAdapter, where Result is
 * the type of the fetched pages, separate from the PPCommonItem rows shown. Every field of the
 * recycled holder is reset on each bind, so no row keeps data from an earlier item.
 */
package com.brareno.member.widget.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.base.util.PPImageUtil;
import com.brareno.member.widget.adapter.model.PPCommonItem;

import java.util.ArrayList;
import java.util.List;

public class PPCommonAdapter<Result> extends PPMoreAdapter<Result, PPCommonItem> {

	/**
	 * One flag for all rows; rows already on screen keep their arrow until they are bound again.
	 */
	private boolean arrow = true;

	public PPCommonAdapter(Context context) {
		this(context, new ArrayList<PPCommonItem>());
	}

	public PPCommonAdapter(Context context, List<PPCommonItem> objects) {
		super(context, R.layout.pp_row_common, objects);
	}

	@Override
	protected void setItemView(ViewHolder viewHolder, PPCommonItem item) {
		PPCommonViewHolder commonViewHolder = (PPCommonViewHolder) viewHolder;
		// Hiding the image when there is no URL keeps a recycled row from showing an earlier
		// item's picture.
		if (!TextUtils.isEmpty(item.getImgUrl())) {
			commonViewHolder.ivImage.setVisibility(View.VISIBLE);
			PPImageUtil.displayImageAppRectangle(getContext(), item.getImgUrl(), commonViewHolder.ivImage);
		} else {
			commonViewHolder.ivImage.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(item.getTitle())) {
			commonViewHolder.tvTitle.setText(item.getTitle());
		} else {
			// The title stays visible but is cleared, unlike the subtitle, which collapses out of
			// the row.
			commonViewHolder.tvTitle.setText(null);
		}
		if (!TextUtils.isEmpty(item.getSub())) {
			commonViewHolder.tvSub.setText(item.getSub());
			commonViewHolder.tvSub.setVisibility(View.VISIBLE);
		} else {
			commonViewHolder.tvSub.setVisibility(View.GONE);
		}
		commonViewHolder.ivArrow.setVisibility(arrow ? View.VISIBLE : View.GONE);
	}

	@Override
	protected ViewHolder getViewHolder(View v) {
		// Supplies the holder type that setItemView casts to.
		return new PPCommonViewHolder(v);
	}

	public void setArrowShow(boolean arrow) {
		this.arrow = arrow;
	}

	private class PPCommonViewHolder extends ViewHolder {

		public final ImageView ivImage;
		public final TextView tvTitle;
		public final TextView tvSub;
		public final ImageView ivArrow;

		public PPCommonViewHolder(View v) {
			super(v);
			ivImage = (ImageView) v.findViewById(R.id.pp_image);
			tvTitle = (TextView) v.findViewById(R.id.pp_tv_title);
			tvSub = (TextView) v.findViewById(R.id.pp_tv_sub);
			ivArrow = (ImageView) v.findViewById(R.id.pp_iv_arrow);
		}
	}

}
