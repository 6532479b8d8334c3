/*
 * Shows image URLs in a grid and gives every cell a height equal to the grid's column width. The
 * width is computed once on the first non-empty item and kept in columnWidth; calculateColumnWidth
 * asks the grid on newer platforms and derives it from the grid width, spacing and column count on
 * older ones, with getNumGridColumns doing the same for the count.
 */
package com.brareno.member.widget.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareno.R;
import com.brareno.base.util.PPImageUtil;
import com.brareno.member.util.PPWidgetUtil;
import com.brareno.member.widget.PPGridView;

import java.util.List;

public class PPImageAdapter extends PPAdapter<String> {

	/**
	 * WRAP_CONTENT is negative, so the first bind triggers the calculation; a positive result is
	 * cached for good, while -1 from an unlaid grid is retried on the next bind.
	 */
	private int columnWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
	private final PPGridView gridView;

	public PPImageAdapter(Context context, PPGridView gridView, List<String> items) {
		super(context, R.layout.pp_row_image, items);
		this.gridView = gridView;
	}

	@Override
	protected void setItemView(ViewHolder viewHolder, String item) {
		PPImageHolder imageHolder = (PPImageHolder) viewHolder;
		if (!TextUtils.isEmpty(item)) {
			// Empty URLs leave the cell untouched, so a recycled cell keeps its earlier image and
			// height.
			PPImageUtil.displayImageUser(item, imageHolder.image, null);
			if (columnWidth <= 0) {
				columnWidth = calculateColumnWidth();
			}
			// The cast needs the image's layout params to be AbsListView.LayoutParams.
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) imageHolder.image.getLayoutParams();
			params.height = columnWidth;
			imageHolder.image.requestLayout();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	private int calculateColumnWidth() {
		int columnWidth;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			columnWidth = gridView.getColumnWidth();
		} else {
			// Before layout the grid width is 0 and -1 is returned, which the caller retries
			// later.
			if (gridView.getWidth() == 0) {
				columnWidth = -1;
			} else {
				int hspace = getContext().getResources().getDimensionPixelSize(R.dimen.pp_white_base_grid_hspace);
				int nColumn = getNumGridColumns();
				// Example: width 400, spacing 10 and 3 columns give (400 − 2 × 10) / 3 = 126 px.
				columnWidth = (gridView.getWidth() - (nColumn - 1) * hspace) / nColumn;
			}
		}
		return columnWidth;
	}

	private int getNumGridColumns() {
		int numColumns;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			numColumns = gridView.getNumColumns();
		} else {
			if (gridView.getWidth() == 0) {
				numColumns = -1;
			} else {
				int hSpace = getContext().getResources().getDimensionPixelSize(R.dimen.pp_white_base_grid_hspace);
				int columnWidth = PPWidgetUtil.getDpToPixel(getContext(), 80.0f);
				// Fits columns of 80 dp: a 400 px grid where 80 dp is 160 px and spacing is 10
				// gives (400 − 160) / 170 + 1 = 2.
				numColumns = (gridView.getWidth() - columnWidth) / (columnWidth + hSpace) + 1;
			}
		}
		return numColumns;
	}

	@Override
	protected ViewHolder getViewHolder(View v) {
		return new PPImageHolder(v);
	}

	private class PPImageHolder extends ViewHolder {

		private final ImageView image;

		private PPImageHolder(View v) {
			super(v);
			image = (ImageView) v.findViewById(R.id.pp_image);
		}
	}

}
