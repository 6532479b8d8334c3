package com.brareno.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.brareno.R;
import com.brareno.base.widget.PPBarTitle;

/**
 * <pre>
 * 대부분의 PP Dialog들의 기본 구형
 * 
 * 타이틀 정보 : 타이틀이 없으면 타이틀 바는 숨겨진다. 필요할 경우 setTitle 메소드로 title을 지정한다
 * 
 * getContentLayout()은 content에 추가할 layout의 Resource ID를 반환하며, 0이면 추가하지 않는다.
 * </pre>
 */
public abstract class PPDialog extends Dialog implements View.OnClickListener {

	protected final Context mContext;
	private String mTitle;
	protected PPBarTitle mBarTitle;

	public PPDialog(Context context) {
		super(context, R.style.pp_dialog_trans_notitle);
		mContext = context;
	}

	protected abstract int getContentLayout();

	protected int getMainLayout() {
		return R.layout.pp_dialog;
	}

	protected abstract void onCreateView();

	protected String getTitle() {
		return mTitle;
	}

	public void setTitle(int resId) {
		// Resource id 0 clears the title, which hides the title bar. The title is read only in
		// onCreate, so set it before the first show.
		mTitle = resId == 0 ? null : getContext().getString(resId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getMainLayout());

		mBarTitle = (PPBarTitle) findViewById(R.id.pp_bar_title);

		String title = getTitle();
		if (!TextUtils.isEmpty(title)) {
			mBarTitle.setTitle(title);
			mBarTitle.setVisibility(View.VISIBLE);
			mBarTitle.setCloseImageListener(this);
		} else {
			mBarTitle.setVisibility(View.GONE);
		}

		// Content is inflated before onCreateView so subclasses can find their views in it.
		if (getContentLayout() != 0) {
			FrameLayout content = (FrameLayout) findViewById(R.id.pp_content);
			LayoutInflater.from(getContext()).inflate(getContentLayout(), content); // pp_content에 content layout을 inflate
		}

		// The back key cancels the dialog; a touch outside does not.
		setCancelable(true);
		setCanceledOnTouchOutside(false);

		onCreateView(); // 하위 클래스에서 구현
	}

	@Override
	public void onClick(View v) {
		// Tapping the title bar's close icon lands here. cancel() then fires any registered cancel
		// listener.
		if (isShowing()) {
			cancel();
		}
	}
}
