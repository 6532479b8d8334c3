/*
 * Adapter base that adds a "load more" footer to a PPListView. setMoreFooterView builds the footer
 * and one shared callback that shows progress while loading, stores the next page parameter on
 * success and hands each page to OnMoreListener.onAddItem; a footer click requests the next page
 * through onMore only when one is known. The first load goes through callback when the caller
 * passes it to its own request, because nextPaging stays null until a success. remove keeps the
 * stored page start in step with removed rows.
 */
package com.brareno.member.widget.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.member.widget.PPListView;
import com.brareno.network.PPNetworkError;
import com.brareno.network.api.model.PagingList;
import com.brareno.network.api.model.PagingParam;

import java.util.List;

public abstract class PPMoreAdapter<Result, Item> extends PPAdapter<Item> {

	public OnMoreListener<Result> onMoreListener = null;
	/**
	 * Null before the first success and after the last page; footer clicks do nothing while it is
	 * null.
	 */
	private PagingParam nextPaging = null;
	public PPCallback<PagingList<Result>> callback;

	public PPMoreAdapter(Context context, int resource) {
		super(context, resource);
	}

	public PPMoreAdapter(Context context, int resource, List<Item> objects) {
		super(context, resource, objects);
	}

	/**
	 * The footer is added to the list in onPrepare, when the first load starts through this
	 * callback. It is not added here.
	 */
	public void setMoreFooterView(final PPListView listView, final OnMoreListener<Result> onMoreListener) {
		this.onMoreListener = onMoreListener;
		final View vMoreFooter = inflater.inflate(R.layout.pp_row_more, listView, false);
		final TextView tvMore = (TextView) vMoreFooter.findViewById(R.id.pp_tv_more);
		final ProgressBar pProgress = (ProgressBar) vMoreFooter.findViewById(R.id.pp_progress);
		callback = new PPCallback<PagingList<Result>>() {

			@Override
			public void onPrepare() {
				tvMore.setVisibility(View.INVISIBLE);
				pProgress.setVisibility(View.VISIBLE);
				vMoreFooter.setEnabled(false);
				// The footer from an earlier load is taken off first, so the list holds it once.
				listView.removeFooterView(vMoreFooter);
				listView.addFooterView(vMoreFooter);
			}

			@Override
			public void onComplete() {
				tvMore.setVisibility(View.VISIBLE);
				pProgress.setVisibility(View.GONE);
				vMoreFooter.setEnabled(true);
			}

			@Override
			public void onSuccess(PagingList<Result> result) {
				// Only the assignment matters: a null next page ends further requests, though the
				// footer stays in the list.
				if ((nextPaging = result.nextPageParam()) == null) {
				}
				if (onMoreListener != null) {
					onMoreListener.onAddItem(result);
				}
			}

			@Override
			public void onFail(PPException e) {
				PPNetworkError.showErrorDialog(getContext(), e);
			}
		};
		vMoreFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both checks are needed, since clicks can arrive before the first page loads or
				// after the last one.
				if (onMoreListener != null && nextPaging != null) {
					onMoreListener.onMore(nextPaging, callback);
				}
			}
		});
	}

	@Override
	public void remove(Item object) {
		super.remove(object);
		if (nextPaging != null) {
			// one item fewer on the server side shifts the next page start back by one
			nextPaging = new PagingParam(nextPaging.start - 1L, nextPaging.size);
			// When a removal leaves exactly one row, the next page is requested at once through
			// the same callback.
			if (onMoreListener != null && getCount() == 1) {
				onMoreListener.onMore(nextPaging, callback);
			}
		}
	}

	/**
	 * onAddItem receives every fetched page; onMore receives the page to fetch and the callback
	 * that updates the footer and the stored next page.
	 */
	public interface OnMoreListener<Result> {

		void onAddItem(PagingList<Result> result);

		void onMore(PagingParam paging, PPCallback<PagingList<Result>> callback);

	}

}
