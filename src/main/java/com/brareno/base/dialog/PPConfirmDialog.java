/*
 * Confirm dialog with a message and up to two buttons, built on PPDialog's content layout. Setters
 * only store text, background and listener; onCreateView copies them into the views when the
 * dialog is created, so they must be called before it is first shown.
 */
package com.brareno.base.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.R;

public class PPConfirmDialog extends PPDialog {

	public PPConfirmDialog(Context context) {
		super(context);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.pp_dialog_confirm;
	}

	public String mMessage;
	private String mBtnPositiveText;
	/**
	 * 0 means no custom background, and the layout's own is kept.
	 */
	private int mBtnPositiveBackground;
	private String mBtnNegativeText;
	private DialogInterface.OnClickListener mOnClickListener;

	public void setMessage(String message) {
		mMessage = message;
	}

	/**
	 * The string is resolved immediately through getContext(), so the resource id must be valid at
	 * call time.
	 */
	public void setPositiveButtonText(int id) {
		mBtnPositiveText = getContext().getString(id);
	}
	
	public void setPositiveButtonBackground(int id) {
		mBtnPositiveBackground = id;
	}

	public void setNegativeButtonText(int id) {
		mBtnNegativeText = getContext().getString(id);
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mOnClickListener = listener;
	}

	public TextView tvMessage;
	public Button btnPositive, btnNegative;

	@Override
	protected void onCreateView() {
		tvMessage = (TextView) findViewById(R.id.pp_tv_message);
		btnPositive = (Button) findViewById(R.id.pp_btn_positive);
		btnNegative = (Button) findViewById(R.id.pp_btn_negative);

		tvMessage.setText(mMessage);

		// A button is made visible and wired only when its text is non-empty; each click reports
		// BUTTON_POSITIVE or BUTTON_NEGATIVE to the listener, then dismisses the dialog even with
		// no listener.
		if (!TextUtils.isEmpty(mBtnPositiveText)) {
			btnPositive.setVisibility(View.VISIBLE);
			btnPositive.setText(mBtnPositiveText);
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnClickListener != null) {
						mOnClickListener.onClick(PPConfirmDialog.this, BUTTON_POSITIVE);
					}
					dismiss();
				}
			});
			
			if (mBtnPositiveBackground != 0) {
				btnPositive.setBackgroundResource(mBtnPositiveBackground);
			}
		}

		if (!TextUtils.isEmpty(mBtnNegativeText)) {
			btnNegative.setVisibility(View.VISIBLE);
			btnNegative.setText(mBtnNegativeText);
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnClickListener != null) {
						mOnClickListener.onClick(PPConfirmDialog.this, BUTTON_NEGATIVE);
					}
					dismiss();
				}
			});
		}
		
		// 버튼 텍스트 길이에 맞춰 버튼 너비 비율을 조정
		if (!TextUtils.isEmpty(mBtnPositiveText) && !TextUtils.isEmpty(mBtnNegativeText)) {
			// Weights follow text length, with one extra for the positive button; for example "OK"
			// (2) and "Cancel" (6) give weights 3 and 6. Equal lengths leave the layout's weights
			// untouched, and the casts require both buttons to sit in a LinearLayout.
			if (mBtnPositiveText.length() != mBtnNegativeText.length()) {
				LinearLayout.LayoutParams positiveLayout = (android.widget.LinearLayout.LayoutParams) btnPositive.getLayoutParams();
				positiveLayout.weight = mBtnPositiveText.length() + 1;
				btnPositive.setLayoutParams(positiveLayout);
				
				LinearLayout.LayoutParams negativeLayout = (android.widget.LinearLayout.LayoutParams) btnNegative.getLayoutParams();
				negativeLayout.weight = mBtnNegativeText.length();
				btnNegative.setLayoutParams(negativeLayout);
			}
		}
	}
}
