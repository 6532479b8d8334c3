/*
 * A grey title bar that inflates its own child layout and lets callers wire up back and close
 * controls and set the title text. Each setter looks up its child view by id on every call. Giving
 * a listener shows that control and giving null hides it. setTitle picks a font size from the
 * title's length, and setTitleSize replaces that size until the next setTitle call.
 */
package com.brareno.base.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.R;

public class PPBarTitle extends LinearLayout {
	
	public PPBarTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Opaque, near-white grey, set on the bar itself before its children are inflated.
		setBackgroundColor(Color.argb(255, 245, 245, 246));
		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as the root attaches the inflated children directly to this LinearLayout,
		// so each setter's findViewById can find them.
		inflater.inflate(R.layout.pp_widget_bar_title, this);
	}
	
	/**
	 * The four listener setters share one rule: a null listener sets GONE, which also frees the
	 * control's layout space, and any non-null listener makes the control VISIBLE again.
	 */
	public void setPrevButtonListener(OnClickListener listener) {
		Button btnPrev = (Button)findViewById(R.id.pp_btn_prev);
		btnPrev.setVisibility(listener == null ? View.GONE : View.VISIBLE);
		btnPrev.setOnClickListener(listener);
	}
	
	public void setPrevImageListener(OnClickListener listener) {
		ImageView ivPrev = (ImageView)findViewById(R.id.pp_iv_prev);
		ivPrev.setVisibility(listener == null ? View.GONE : View.VISIBLE);
		ivPrev.setOnClickListener(listener);
	}
	
	public void setCloseButtonListener(OnClickListener listener) {
		Button btnClose = (Button)findViewById(R.id.pp_btn_close);
		btnClose.setVisibility(listener == null ? View.GONE : View.VISIBLE);
		btnClose.setOnClickListener(listener);
	}
	
	public void setCloseImageListener(OnClickListener listener) {
		ImageView ivClose = (ImageView)findViewById(R.id.pp_iv_close);
		ivClose.setVisibility(listener == null ? View.GONE : View.VISIBLE);
		ivClose.setOnClickListener(listener);
	}
	
	public void setTitle( CharSequence title) {
		TextView tvTitle = (TextView)findViewById(R.id.pp_tv_title);
		// A title of 11 or more characters gets 18sp and one of 10 or fewer gets 20sp. A null
		// title throws at length().
		if(title.length()>10)
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		else
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		tvTitle.setText(title);
	}
	
	/**
	 * The size set here lasts only until the next setTitle call, because setTitle always sets its
	 * own size.
	 */
	public void setTitleSize( int sizeSp ) {
		TextView tvTitle = (TextView)findViewById(R.id.pp_tv_title);
		tvTitle.setTextSize( TypedValue.COMPLEX_UNIT_SP, sizeSp );
	}
}
