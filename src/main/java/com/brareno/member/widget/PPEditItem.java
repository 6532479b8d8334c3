/*
 * Builds a labelled text input row with a delete icon from an inflated layout, configured from the
 * text, hint and textSize attributes. The row acts as its own click, focus and text listener:
 * non-empty text shows the delete icon, clicking it clears the field, clicking elsewhere on the
 * row focuses the field, and focus changes swap the row background. Subclasses can supply another
 * layout through getWidgetLayout, but the constructor still looks up the same view ids in it.
 */
package com.brareno.member.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.member.util.PPWidgetUtil;

public class PPEditItem extends RelativeLayout implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {

	private LinearLayout llEdititem;
	private TextView tvLabel;
	protected EditText edit;
	private ImageView ivDel;

	/**
	 * Called from the constructor before any subclass fields are initialised, so an override must
	 * return a constant and not read subclass instance state.
	 */
	protected int getWidgetLayout() {
		return R.layout.pp_widget_edititem;
	}

	public PPEditItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is attached directly to this row; the ids below must exist in whatever layout
		// getWidgetLayout returns or the casts fail with null views.
		LayoutInflater.from(context).inflate(getWidgetLayout(), this);
		PPWidgetUtil.setGlobalFont(this);
		setFocusable(false);
		llEdititem = (LinearLayout) findViewById(R.id.pp_ll_edititem);
		tvLabel = (TextView) findViewById(R.id.pp_tv_label);
		edit = (EditText) findViewById(R.id.pp_edit);
		ivDel = (ImageView) findViewById(R.id.pp_iv_delete);
		edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		String label = PPWidgetUtil.getAttrString(getResources(), attrs, "text");
		if (TextUtils.isEmpty(label)) {
			// Removing the label rather than hiding it leaves getLabel returning a detached view.
			removeView(tvLabel);
		} else {
			tvLabel.setText(label);
			tvLabel.setVisibility(View.VISIBLE);
		}
		String hint = PPWidgetUtil.getAttrString(getResources(), attrs, "hint");
		edit.setHint(hint);
		String textSize = PPWidgetUtil.getAttrString(getResources(), attrs, "textSize");
		if (textSize != null) {
			// strip the two-character unit suffix (e.g. "sp") before parsing
			edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(textSize.substring(0, textSize.length() - 2)));
		}
		setOnClickListener(this);
		edit.addTextChangedListener(this);
		edit.setOnFocusChangeListener(this);
		ivDel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pp_iv_delete) {
			// Clearing the text also fires afterTextChanged, which hides the icon too.
			edit.setText("");
			ivDel.setVisibility(View.GONE);
		} else {
			edit.requestFocus();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// With no enable flag here, the icon follows the text alone.
		if (s.length() > 0) {
			ivDel.setVisibility(VISIBLE);
		} else {
			ivDel.setVisibility(GONE);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == R.id.pp_edit) {
			llEdititem.setBackgroundResource(hasFocus ? R.drawable.pp_edititem_bg_focused : R.drawable.pp_edititem_bg_normal);
		}
	}

	public EditText getEdit() {
		return edit;
	}

	public TextView getLabel() {
		return tvLabel;
	}

	public String getEditValue() {
		return edit.getEditableText().toString();
	}

}
