/*
 * Login screen shown after too many wrong passwords. The email is fixed from the captchaEmail
 * argument, and the user types the password plus the text from a captcha image loaded from the API
 * for that email. The task sends all three values, and the refresh button and every ordinary
 * failure load a new image. A restricted account with a URL leaves this screen by replacing the
 * content with the plain login screen.
 */
package com.brareno.member.fragment.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.base.exception.PPException;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPImageUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.widget.PPEditItem;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.network.util.PPUriUtil;

import java.util.Map;

public class PPLoginCaptchaFragment extends PPLoginBaseFragment {
	private ImageView ivCaptcha;
	private PPEditItem editCaptcha;
	
	@Override
	public String getTitle() {
		return getString(R.string.pp_login_captcha);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.pp_frag_login_captcha;
	}

	@Override
	protected AsyncTask<?, ?, ?> getTask() {
		return PPLoginApi.requestLoginCaptcha(context, editId.getEditValue(), editPw.getEditValue(), editCaptcha.getEditValue(), ppCallback);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		editCaptcha = (PPEditItem) view.findViewById(R.id.pp_edit_captcha);
		ivCaptcha = (ImageView) view.findViewById(R.id.pp_iv_captchar);
		
		// The id is locked because the captcha image is requested for this email.
		editId.setEnabled(false);
		((TextView)(view.findViewById(R.id.pp_tv_captcha))).setText(Html.fromHtml(getString(R.string.pp_login_captcha_guide)));
		
		view.findViewById(R.id.pp_btn_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateCaptchaImage();
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set after super.onActivityCreated, so the id is filled before the first image URL is
		// built from it.
		editId.getAutoCompleteTextView().setText((getArguments().getString("captchaEmail")));
		updateCaptchaImage();
	}
	
	@Override
	protected void onFail(PPException e) {
		if(e instanceof PPApiException){
			PPApiException ae = (PPApiException)e;
			if(ae.getResultCode().equals(ErrorCode.API_ERR_RESTRICTED_ABUSE_ACCOUNT.code)){
				Map<String, Object> errorParams = ae.getErrorParams();
				if(errorParams != null && !TextUtils.isEmpty((String)errorParams.get("url"))){
					PPWebUtil.openUrlView(context, (String)errorParams.get("url"));
					// setContent replaces rather than adds, returning to the plain login screen.
					setContent(Fragment.instantiate(context, PPLoginFragment.class.getName()));
					return;
				}
			}
		}
		super.onFail(e);
		// After the base handling, including its error dialog, a new image is fetched so the next
		// try uses a fresh captcha.
		updateCaptchaImage();
	}
	
	@Override
	protected boolean checkEditTextField() {
		// The captcha field is checked before the base empty-field checks, so a missing captcha is
		// reported first.
		if (TextUtils.isEmpty(editCaptcha.getEditValue())) {
			editCaptcha.requestFocus();
			PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_login_captcha_error));
			return false;
		}

		return super.checkEditTextField();
	}

	/**
	 * Left empty so the base class attaches no recent login ids to the locked id field.
	 */
	@Override
	protected void setLastLoginId() {//override - not last login id
	}
	
	private void updateCaptchaImage(){
		// The email is URL-encoded into the query; loading without cache makes each call fetch a
		// new image instead of a stored one.
		final String captchaImageUrl = PPUriUtil.makeApiUrl("/accounts/captcha?email="+PPUriUtil.encodeUrlUtf8(editId.getEditValue()));
		PPImageUtil.displayImageNoCache(captchaImageUrl, ivCaptcha);
	}
}
