/*
 * Shared Naver setup: initialize reads the client secret, name and optional callback from string
 * resources and initializes the OAuthLogin singleton. run here only checks that the secret and
 * name were found. Subclasses call super.run and use mOAuthLoginInstance only when it returns
 * true. The instance is created only when both strings are non-null, so a true result means it was
 * initialized.
 */
package com.brareno.sns.fragment.naver;

import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginDefine;
import com.brareno.app.util.PPAppUtil;
import com.brareno.base.exception.PPInitException;
import com.brareno.base.logger.PPLoggerImpl;
import com.brareno.sns.fragment.PPSnsFragment;
import com.brareno.sns.model.SnsProvider;

/**
 * Sns naver base fragment
 */
abstract class PPNaverFragment extends PPSnsFragment {
    private String mAppSecret;
    private String mAppName;
    /**
     * Set only in initialize, and only when both the secret and the name are non-null.
     */
    OAuthLogin mOAuthLoginInstance;

	private String mAppCallback;

    @Override
    public SnsProvider getSnsProvider() {
        return SnsProvider.NAVER;
    }


    @Override
    protected String getResourceAppId() {
        return "pp_naver_app_id";
    }

    @Override
    protected String getLibClassName() {
        return "com.nhn.android.naverlogin.ui.OAuthLoginActivity";
    }

    protected void initialize() {
        mAppSecret = PPAppUtil.getString(getActivity(), "pp_naver_app_secret");
        mAppName = PPAppUtil.getString(getActivity(), "pp_naver_app_name");
        mAppCallback = PPAppUtil.getString(getActivity(), "pp_naver_app_callback");
        if (mAppSecret != null && mAppName != null) {
            // The library's developer mode follows whether debug logging is enabled.
            OAuthLoginDefine.DEVELOPER_VERSION = PPLoggerImpl.isLoggable(Log.DEBUG);
            mOAuthLoginInstance = OAuthLogin.getInstance();
			// A null or empty callback selects the four-argument init; otherwise the callback is
			// passed as a fifth argument.
			if(TextUtils.isEmpty(mAppCallback)){
				mOAuthLoginInstance.init(getContext(), mSnsAppId, mAppSecret, mAppName);
			}else{
				mOAuthLoginInstance.init(getContext(), mSnsAppId, mAppSecret, mAppName, mAppCallback);
			}
        }
    }

    public void onResume() {
        // The soft keyboard is hidden before the base resume runs.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
    }

    protected boolean run() {
        boolean result = false;
        if (mAppSecret == null) {
            onFail(new PPInitException("Invalid App Secret in AndroidMenifest.xml, insert meta-data com.brareno.sns.Naver.ClientSecret"));
        } else if (mAppName == null) {
            onFail(new PPInitException("Invalid App Name in AndroidMenifest.xml, insert meta-data com.brareno.sns.Naver.ClientName"));
        } else {
            result = true;
        }

        return result;
    }
}
