/*
 * Resets a member's password and then signs in with it, reusing the login screen's email and
 * password fields plus a confirmation field. The AuthInfo argument supplies both the reset token
 * and the ids offered in the email drop-down. The button validates the fields and calls the reset
 * API. On a true result it runs the base task, a normal login with the new password, so a
 * successful reset ends in the base class's RESULT_OK with the LoginResult. A failure with result
 * code 107 fetches fresh AuthInfo and runs the whole reset again.
 */
package com.brareno.member.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.PPMemberError;
import com.brareno.member.api.PPAuthApi;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.api.model.AuthId;
import com.brareno.member.api.model.AuthInfo;
import com.brareno.member.api.model.MemberAttribute;
import com.brareno.member.fragment.login.PPLoginBaseFragment;
import com.brareno.member.util.PPValidatorUtil;
import com.brareno.member.widget.PPEditItem;
import com.brareno.network.exception.PPApiException;

public class PPPasswordResetFragment extends PPLoginBaseFragment {
	private LinearLayout llPassWarn;
	private PPEditItem editPwConfirm;
	private AuthInfo authInfo;

	@Override
	public String getTitle() {
		return getString(R.string.pp_reset_password);
	}

	@Override
	public int getContentLayout() {
		return R.layout.pp_frag_reset_password;
	}

	@Override
	protected AsyncTask<?, ?, ?> getTask() {
		return PPLoginApi.requestLogin(context, editId.getEditValue(), editPw.getEditValue(), ppCallback);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		authInfo = (AuthInfo) getArguments().getSerializable("authInfo");
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without AuthInfo there is no token for the reset, so the screen backs out.
		if(authInfo == null){
			onBackPressed();
		}else{
			llPassWarn = (LinearLayout) view.findViewById(R.id.pp_ll_reset_password_warn);
			editPwConfirm = (PPEditItem) view.findViewById(R.id.pp_edit_pass_confirm);
			
			// The warning starts visible because the new password starts empty; PasswordListener
			// hides it once the text passes the format check.
			llPassWarn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The confirmation field gets the same masking and input type that the base class gives
		// editPw.
		editPwConfirm.getEdit().setTransformationMethod(new PasswordTransformationMethod());
		editPwConfirm.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// This replaces the base editor-action listener on editPw, so Done or Enter there now goes
		// through PasswordListener.
		PasswordListener listener = new PasswordListener();
		editPw.getEdit().addTextChangedListener(listener);
		editPw.getEdit().setOnEditorActionListener(listener);

		// super.onActivityCreated already set a login click listener; this one replaces it, so the
		// button resets the password first instead of logging in directly.
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkEditTextField()) {
					resetPasswordProcess();
				}
			}
		});
	}

	private class PasswordListener implements TextWatcher, TextView.OnEditorActionListener {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (PPValidatorUtil.isValidMemberAttrFormat(MemberAttribute.PASSWORD, editable.toString())) {
				llPassWarn.setVisibility(View.GONE);
			} else {
				llPassWarn.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done or Enter clicks the button, which now runs the reset flow; returning false
			// leaves the key to default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				btnLogin.performClick();
			}
			return false;
		}
	}
	
	@Override
	protected boolean checkEditTextField() {
		// Checks stop at the first failure: an id must be chosen, the password must pass the
		// member format rule, and both password fields must match exactly.
		boolean isValid = false;

		if (TextUtils.isEmpty(editId.getEditValue())) {
			PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_login_select_email), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming the dialog opens the id drop-down so one of the offered ids can
					// be picked.
					editId.getAutoCompleteTextView().showDropDown();
				}
			});
		} else if (!PPValidatorUtil.isValidMemberAttrFormat(MemberAttribute.PASSWORD, editPw.getEditValue())) {
			editPw.requestFocus();
			PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_signup_pass_wrong_detail));
		} else if(!editPw.getEditValue().equals(editPwConfirm.getEditValue())){
			editPwConfirm.requestFocus();
			PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_reset_error_password_confirm));
		} else {
			isValid = true;
		}

		return isValid;
	}
	
	private void resetPasswordProcess(){
		// The task is attached to this dialog callback after the request is created, because the
		// request itself needs the callback.
		PPCallbackDialog<Boolean> callback = new PPCallbackDialog<Boolean>(getActivity(), new PPCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				// A false result shows the generic error and skips the login.
				if(!result){
					PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_base_error));
				}else{
					onTaskLoad();
				}
			}
			
			@Override
			public void onFail(PPException e) {
				// On result code 107 the token is refreshed. The new AuthInfo is stored in the
				// arguments, which setLastLoginId reads, and in the field that supplies the token.
				// The reset then reruns with the same field values.
				if(e instanceof PPApiException && "107".equals(((PPApiException)e).getResultCode())){
					PPAuthApi.requestMemberAuthInfo(new PPCallbackWrapped<Boolean, AuthInfo>(this) {
						@Override
						public void onSuccess(AuthInfo result) {
							getArguments().putSerializable("authInfo", result);
							authInfo = result;
							resetPasswordProcess();
						}
					});
				}else{
					PPMemberError.showErrorDialog(context, e);
				}
			}
		});
		callback.setTask(PPAuthApi.requestPasswordReset(authInfo.getToken(), editId.getEditValue(), editPw.getEditValue(), callback));
	}

	@Override
	protected void setLastLoginId() {//override - not last login id
		// The id is taken from the email argument and cannot be edited; the drop-down only offers
		// alternatives.
		editId.setEnabled(false);
		editId.getAutoCompleteTextView().setText(getArguments().getString("email"));
		AuthInfo authInfo = (AuthInfo) getArguments().getSerializable("authInfo");
		if (authInfo.getPmangids() != null && !authInfo.getPmangids().isEmpty()) {
			editId.getIconArrow().setVisibility(View.VISIBLE);
			final ArrayAdapter<String> ids = new ArrayAdapter<String>(context, R.layout.pp_row_dropdown);
			editId.getAutoCompleteTextView().setAdapter(ids);
			
			for(AuthId authId : authInfo.getPmangids()){
				// Only ids whose SNS code is PMANG are offered.
				if("PMANG".equals(authId.getSnsCd())) ids.add(authId.getPmangId());
			}
			// A threshold of 100 typed characters means typing practically never opens the list;
			// it appears through explicit showDropDown calls.
			editId.getAutoCompleteTextView().setThreshold(100);
			
			if(!ids.isEmpty()){
				// Posting to the main looper defers opening the drop-down until the current setup
				// work has returned.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						editId.getAutoCompleteTextView().showDropDown();
					}
				});
			}
		}
	}
}
