/*
 * Builds a labelled auto-complete input row from an inflated layout, reading the text, hint and
 * textSize attributes once at construction. The row is its own click, focus and text listener:
 * typing shows or hides the delete icon, focus swaps the row background, and clicks on the delete
 * icon, the arrow icon or the row body clear the text, open the suggestion list or focus the
 * field. The enable flag is read both when text changes and in setEnabled to decide whether the
 * delete icon may appear.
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.member.util.PPWidgetUtil;

public class PPEditDropItem extends RelativeLayout implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {

	private LinearLayout llEditItem;
	private TextView tvLabel;
	private AutoCompleteTextView edit;
	private ImageView ivDel;
	private ImageView ivArrowDown;
	/**
	 * Starts true, so the constructor always attaches the delete icon's click listener;
	 * setEnabled(false) later only keeps the icon hidden through afterTextChanged and setEnabled.
	 */
	boolean enable = true;

	public PPEditDropItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.pp_widget_editdropitem, this, true);
		PPWidgetUtil.setGlobalFont(this);
		// The row itself takes no focus; a click on it is routed to the field by onClick instead.
		setFocusable(false);
		llEditItem = (LinearLayout) findViewById(R.id.pp_ll_editdropitem);
		tvLabel = (TextView) findViewById(R.id.pp_tv_label);
		edit = (AutoCompleteTextView) findViewById(R.id.pp_edit_auto);
		ivDel = (ImageView) findViewById(R.id.pp_iv_delete);
		ivArrowDown = (ImageView) findViewById(R.id.pp_iv_arrow_down);
		edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		edit.setDropDownVerticalOffset(-4);
		edit.setDropDownBackgroundResource(R.drawable.pp_edititem_bg_normal);

		String label = PPWidgetUtil.getAttrString(getResources(), attrs, "text");
		if (TextUtils.isEmpty(label)) {
			// With no label the view is removed rather than hidden, so getLabel then returns a
			// view no longer attached to this row.
			removeView(tvLabel);
		} else {
			tvLabel.setText(label);
			tvLabel.setVisibility(View.VISIBLE);
		}
		String hint = PPWidgetUtil.getAttrString(getResources(), attrs, "hint");
		edit.setHint(hint);
		String textSize = PPWidgetUtil.getAttrString(getResources(), attrs, "textSize");
		// The unit is dropped, not checked: "16sp" and "16dp" both become 16 sp, and a value
		// shorter than two characters or with a non-numeric prefix throws during construction.
		if (textSize != null) {
			// strip the two-character unit suffix (e.g. "sp") before parsing
			edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(textSize.substring(0, textSize.length() - 2)));
		}

		setOnClickListener(this);
		edit.addTextChangedListener(this);
		edit.setOnFocusChangeListener(this);
		if (enable) {
			ivDel.setOnClickListener(this);
		}
		ivArrowDown.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pp_iv_delete) {
			edit.setText("");
			ivDel.setVisibility(View.GONE);
		} else if (v.getId() == R.id.pp_iv_arrow_down) {
			// The drop-down opens only when PPWidgetUtil.isHideKeyboard returns false for this
			// window token.
			boolean hide = PPWidgetUtil.isHideKeyboard(getContext(), getWindowToken());
			if (!hide) {
				edit.showDropDown();
			}
		} else {
			// Any other click, in practice the row body, hands focus to the input field.
			edit.requestFocus();
		}
	}

	/**
	 * Replaces any item-click listener already on the field, so only the view from the latest call
	 * receives focus after a suggestion is picked.
	 */
	public void selectedNextFocus(final View v) {
		edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				v.requestFocus();
			}
		});
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both conditions are needed: a disabled row keeps the icon hidden even while text is
		// typed in or set.
		if (s.length() > 0 && enable) {
			ivDel.setVisibility(VISIBLE);
		} else {
			ivDel.setVisibility(GONE);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == R.id.pp_edit_auto) {
			llEditItem.setBackgroundResource(hasFocus ? R.drawable.pp_edititem_bg_focused : R.drawable.pp_edititem_bg_normal);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// super.setEnabled is not called, so the row keeps its own enabled state, and the arrow
		// icon's listener is untouched and still opens the drop-down.
		enable = enabled;
		edit.setEnabled(enabled);
		edit.setClickable(enabled);
		// Recomputes the icon at once, since afterTextChanged runs only on the next text change.
		ivDel.setVisibility(enabled && edit.length() > 0 ? VISIBLE : GONE);
	}

	public AutoCompleteTextView getAutoCompleteTextView() {
		return edit;
	}

	public TextView getLabel() {
		return tvLabel;
	}

	public ImageView getIconArrow() {
		return ivArrowDown;
	}

	public String getEditValue() {
		return edit.getEditableText().toString();
	}

	public void showDropDown() {
		edit.showDropDown();
	}

}
