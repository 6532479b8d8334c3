/*
 * Facebook login step. run registers this fragment with LoginManager, then reuses a current token
 * or starts a login. Results arrive through the FacebookCallback methods once onActivityResult
 * passes the activity result to the CallbackManager. Success becomes SnsLoginInfo as JSON, an SDK
 * error becomes PPSnsException, and cancel becomes the base cancel result.
 */
package com.brareno.sns.fragment.facebook;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.sns.exception.PPSnsException;
import com.brareno.sns.model.SnsLoginInfo;

import java.util.Collections;

public class PPFacebookLoginFragment extends PPFacebookFragment implements FacebookCallback<LoginResult> {

	private CallbackManager mCallbackManager;

	@Override
	protected void initialize() {
		super.initialize();
		// run is reached only on the path where initialize ran, so the manager exists whenever run
		// registers it.
		mCallbackManager = CallbackManager.Factory.create();
	}

	@Override
	protected boolean run() {

		LoginManager loginManager = LoginManager.getInstance();

		loginManager.registerCallback(mCallbackManager, this);

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// An existing token that has not expired is reused without showing a login screen. A fresh
		// login asks only for the "email" read permission.
		if (accessToken == null || accessToken.isExpired()) {
			loginManager.logInWithReadPermissions(this, Collections.singletonList("email"));
		}
		else {
			onSuccess(accessToken);
		}

		// Always true, and the base class ignores the value.
		return true;
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		onSuccess(loginResult.getAccessToken());
	}

	private void onSuccess(AccessToken accessToken) {
		// The app id here is the one already stripped of any "fb" prefix by initialize.
		SnsLoginInfo snsLoginInfo = new SnsLoginInfo(getSnsProvider(), mSnsAppId);
		snsLoginInfo.setId(accessToken.getUserId());
		snsLoginInfo.setAccessToken(accessToken.getToken());
		super.onSuccess(PPGsonManager.getInstance().toJson(snsLoginInfo));
	}

	@Override
	public void onError(FacebookException error) {
		// Keeps the SDK message and the original exception as cause, with the provider set to
		// FACEBOOK.
		onFail(new PPSnsException(getSnsProvider(), error.getMessage(), error));
	}

	@Override
	public void onCancel() {
		super.onCancel();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the result of Facebook's login activity would never reach this
		// fragment's callbacks.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

}
