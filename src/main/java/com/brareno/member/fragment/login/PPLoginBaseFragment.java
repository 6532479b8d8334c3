/*
 * Base for email login screens: finds the id field, password field and login button, sets their
 * input types, and runs the subclass's getTask through PPTaskFragment once checkEditTextField
 * passes. The button is disabled while a task runs, and Enter clicks it only when enabled, so one
 * submission runs at a time. A successful LoginResult goes back to the caller as the value extra
 * with RESULT_OK. Failures lead to captcha, account-merge, restricted or sleeping-account
 * handling, or to a generic error dialog. Subclasses override checkEditTextField and
 * setLastLoginId to change validation and id prefill.
 */
package com.brareno.member.fragment.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPTaskFragment;
import com.brareno.base.model.PPArguBundle;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.member.PPMemberError;
import com.brareno.member.fragment.PPMergeConfirmFragment;
import com.brareno.member.widget.PPEditDropItem;
import com.brareno.member.widget.PPEditItem;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;

import java.util.List;
import java.util.Map;

public abstract class PPLoginBaseFragment extends PPTaskFragment<LoginResult> implements TextView.OnEditorActionListener {
	protected PPEditDropItem editId;
	protected PPEditItem editPw;
	protected Button btnLogin;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		editId = (PPEditDropItem) view.findViewById(R.id.pp_edit_id);
		editPw = (PPEditItem) view.findViewById(R.id.pp_edit_pass);
		btnLogin = (Button) view.findViewById(R.id.pp_btn_login);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Email keyboard for the id; the password is masked by the transformation while its input
		// type turns keyboard suggestions off.
		editId.getAutoCompleteTextView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		editPw.getEdit().setTransformationMethod(new PasswordTransformationMethod());
		editPw.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		editId.selectedNextFocus(editPw);
		editPw.getEdit().setOnEditorActionListener(this);
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkEditTextField()) {
					onTaskLoad();
				}
			}
		});
		
		// Runs last so a subclass can fill the id field after all setup above; by default it
		// offers recent login ids.
		setLastLoginId();
	}
	
	@Override
	protected void onPrepare() {
		super.onPrepare();
		// The null guards let these run while the views are not yet bound.
		if(btnLogin != null) btnLogin.setEnabled(false);
	}
	
	@Override
	protected void onComplete() {
		super.onComplete();
		if(btnLogin != null) btnLogin.setEnabled(true);
	}
	
	@Override
	protected void onSuccess(LoginResult loginResult) {
		setResult(Activity.RESULT_OK, new Intent().putExtra("value", loginResult));
		finish();
	}
	
	@Override
	protected void onFail(PPException e) {
		if(e instanceof PPApiException){
			final PPApiException ae = (PPApiException)e;
			
			// The class check keeps a captcha screen from pushing another captcha screen over
			// itself; there this error falls through to the generic dialog.
			if(ae.getResultCode().equals(ErrorCode.API_ERR_WRONG_PASSWORD_COUNT_EXCEEDED.code) && !(this instanceof PPLoginCaptchaFragment)){
				// The captcha screen receives the typed email so it can lock the id field and
				// request its image.
				addContent(Fragment.instantiate(context, PPLoginCaptchaFragment.class.getName(),
						new PPArguBundle().putString("captchaEmail", editId.getEditValue()).getBundle()
						));
				return;
			}else if(ae.getResultCode().equals(ErrorCode.API_ERR_RESTRICTED_ABUSE_ACCOUNT.code)){
				Map<String, Object> errorParams = ae.getErrorParams();
				// A restricted account opens its URL only when the error parameters carry one;
				// either way no error dialog is shown.
				if(errorParams != null && !TextUtils.isEmpty((String)errorParams.get("url"))){
					PPWebUtil.openUrlView(context, (String)errorParams.get("url"));
				}
				return;
			}else if(ae.getResultCode().equals(ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE.code)){
				Bundle bundle = new Bundle();
				bundle.putString("email", editId.getEditValue());
				// etc carries the typed password to the merge request sent from
				// PPMergeConfirmFragment.
				bundle.putString("etc", editPw.getEditValue());
				// getErrorParams must not be null here; nickname and the apps JSON feed the
				// confirm screen's guide text and list.
				bundle.putString("nickname", (String)ae.getErrorParams().get("nickname"));
				bundle.putString("mergeApps", (String)ae.getErrorParams().get("apps"));
				addContent(Fragment.instantiate(context, PPMergeConfirmFragment.class.getName(), bundle));
				return;
			}else if(ae.getResultCode().equals(ErrorCode.API_ERR_SLEEP_ACCOUNT.code)){
				// A sleeping account shows the server's detail message, and confirming it opens
				// the portal login page in a web view.
				PPDialogUtil.makeConfirmDialog(context, ae.getErrorMessageDetail(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PPWebUtil.openUrlView(context, "https://login.portal.example/?view=user_login&hash=home");
					}
				});
				return;
			}
		}
		PPMemberError.showErrorDialog(context, e);
	}

	protected boolean checkEditTextField() {
		// Starts true, so a fragment not attached to an activity passes with no checks. Both
		// fields empty gives one combined message with focus on the id.
		boolean isValid = true;
		
		if (isAdded()) {
			boolean isIdEmpty = TextUtils.isEmpty(editId.getEditValue());
			boolean isPasswordEmpty = TextUtils.isEmpty(editPw.getEditValue());
			
			if (isIdEmpty && isPasswordEmpty) {
				editId.requestFocus();
				PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_login_blank));
				isValid = false;
			} else if (isIdEmpty) {
				editId.requestFocus();
				PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_login_blank_email));
				isValid = false;
			} else if (isPasswordEmpty) {
				editPw.requestFocus();
				PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_login_blank_password));
				isValid = false;
			}
		}
		
		return isValid;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Requiring ACTION_DOWN for Enter makes one key press click once rather than on both down
		// and up; DONE needs no key event.
		if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN)) {
			if(btnLogin != null && btnLogin.isEnabled()) btnLogin.performClick();
		}
		// Returning false lets the editor run its default handling as well.
		return false;
	}
	
	protected void setLastLoginId(){
		// The cast ties this to PPAuthImpl for the recent ids; with none saved the field gets no
		// adapter and no arrow.
		List<String> logins = ((PPAuthImpl)PPAuth.Factory.getInstance()).getLastLoginIds();
		if(logins != null && !logins.isEmpty()){
			editId.getIconArrow().setVisibility(View.VISIBLE);
			editId.getAutoCompleteTextView().setAdapter(new ArrayAdapter<String>(context, R.layout.pp_row_dropdown, logins));
		}
	}
}
