/*
 * Builds the ID-and-password login screen. getTask turns the two edit fields into a
 * PPLoginApi.requestLogin call reported to ppCallback, and onViewCreated wires the find-ID,
 * find-password and sign-up links plus three social login buttons. The social buttons go through a
 * PPSnsLoginHelper created in onCreate, so they depend on onCreate having run before any click.
 * Their shared snsLoginCallback returns the LoginResult to the caller with RESULT_OK and finishes
 * the screen.
 */
package com.brareno.member.fragment.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.util.PPWebUtil;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.helper.PPSnsLoginHelper;

import java.util.Locale;

public class PPLoginFragment extends PPLoginBaseFragment {

	@Override
	public String getTitle() {
		return getString(R.string.pp_login_pmang);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.pp_frag_login;
	}

	@Override
	protected AsyncTask<?, ?, ?> getTask() {
		// Reads both fields when the task is built, so the request carries whatever is typed at
		// that moment; results go to ppCallback, not snsLoginCallback.
		return PPLoginApi.requestLogin(context, editId.getEditValue(), editPw.getEditValue(), ppCallback);
	}

    /**
     * Null until onCreate builds it from the host activity; the social button listeners rely on it
     * being set by then.
     */
    protected PPSnsLoginHelper snsLoginHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        snsLoginHelper = new PPSnsLoginHelper(getActivity());
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// 아이디찾기 링크
		TextView tvFindId = (TextView) view.findViewById(R.id.pp_tv_find_id);
		// The text links are optional in the layout: each one is wired only when findViewById
		// finds it.
		if (tvFindId != null) {
			tvFindId.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The query is appended by plain concatenation, so the URL resource must not
					// already hold a query; the default locale's toString gives values such as
					// en_US.
					PPWebUtil.openUrlView(context, getString(R.string.pp_find_id_url) + "?from=ppsdk" + "&lang="
							+ Locale.getDefault().toString());
				}
			});
		}

		// 비밀번호찾기 링크
		TextView tvFindPw = (TextView) view.findViewById(R.id.pp_tv_find_pw);
		if (tvFindPw != null) {
			tvFindPw.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PPWebUtil.openUrlView(context, getString(R.string.pp_find_pw_url) + "?from=ppsdk" + "&lang="
							+ Locale.getDefault().toString());
				}
			});
		}

		// 가입링크
		TextView tvSignup = (TextView) view.findViewById(R.id.pp_tv_signup);
		if (tvSignup != null) {
			tvSignup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens PPSignupFragment with no arguments through addContent.
					addContent(Fragment.instantiate(context, PPSignupFragment.class.getName()));
				}
			});
		}

        // Unlike the text links, the three social buttons are not null-checked, so the layout must
        // contain each of these ids.
        View btnFacebook = view.findViewById(R.id.pp_btn_facebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The provider is picked by a literal name string, and every provider gets the
                // same callback.
                snsLoginHelper.loginBySns("facebook", snsLoginCallback);
            }
        });
        View btnGoogle = view.findViewById(R.id.pp_btn_google);
        btnGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snsLoginHelper.loginBySns("google", snsLoginCallback);
            }
        });
        View btnNaver = view.findViewById(R.id.pp_btn_naver);
        btnNaver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snsLoginHelper.loginBySns("naver", snsLoginCallback);
            }
        });
	}

    /**
     * Shared by all three social buttons; on success the LoginResult goes back under the "value"
     * extra with RESULT_OK, and the screen closes.
     */
    protected PPCallback<LoginResult> snsLoginCallback = new PPCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("value", loginResult));
            finish();
        }
    };

}
