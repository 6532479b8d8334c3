/*
 * Google login: run checks the configured app ID, then starts the Play Services sign-in activity.
 * The result comes back through onActivityResult, which unpacks a GoogleSignInResult and hands it
 * to handleLoginResult. A success becomes a JSON SnsLoginInfo passed to onSuccess, a cancellation
 * calls onCancel, and other failures go to onFail with the status code and message.
 */
package com.brareno.sns.fragment.google;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.brareno.base.exception.PPInitException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.sns.exception.PPSnsException;
import com.brareno.sns.model.SnsLoginInfo;

public class PPGoogleLoginFragment extends PPGoogleFragment {
    protected static PPLogger logger = PPLoggerFactory.getLogger(PPGoogleLoginFragment.class);

    /**
     * Request code that ties the sign-in activity's result back to this fragment in
     * onActivityResult.
     */
    private final int RC_SIGN_IN = 9003;

    @Override
    protected boolean run() {
        boolean result = false;

        // A non-null message fails the run with an init exception and returns false without
        // launching the sign-in activity.
        String message = validateAppId();
        if (message != null) {
            onFail(new PPInitException(message));
        } else {
            logger.d("startActivityForResult");
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);

            result = true;
        }

        return result;
    }

    public void onResume() {
        super.onResume();
        // The host activity is asked for portrait orientation again on every resume.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void handleLoginResult(GoogleSignInResult result) {
        logger.d("handleLoginResult");
        if (result.isSuccess()) {
            // Signed in successfully
            GoogleSignInAccount acct = result.getSignInAccount();
            SnsLoginInfo loginInfo = new SnsLoginInfo(getSnsProvider(), mSnsAppId);
            // The ID token is stored in the access-token field, and the server auth code requested
            // by the options built in initialize is stored alongside it.
            loginInfo.setId(acct.getId());
            loginInfo.setAccessToken(acct.getIdToken());
            loginInfo.setAuthCode(acct.getServerAuthCode()); // one time code

            onSuccess(PPGsonManager.getInstance().toJson(loginInfo));
        } else {
            // Either a canceled status or code 12501 counts as user cancellation; every other
            // failing status is reported through onFail.
            if (result.getStatus().isCanceled() || result.getStatus().getStatusCode() == 12501) { // sign-in cancelled
                onCancel();
            } else {
                onFail(new PPSnsException(getSnsProvider(), String.format("Google handleLoginResult Status Code: %d, Message : %s", result.getStatus().getStatusCode(), result.getStatus().getStatusMessage())));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.d("onActivityResult" + requestCode);

        if (requestCode == RC_SIGN_IN) {
            logger.d("RC_SIGN_IN");
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleLoginResult(result);
        } else {
            // A result for any other request code is reported as a cancellation rather than
            // ignored.
            onCancel();
        }
    }

    /**
     * Returns null when the ID is valid, otherwise the error message. The ID is checked as the
     * sign-in options use it, so "123-abc.apps.googleusercontent.com " fails.
     */
    private String validateAppId() {
        final String appPostfix = ".apps.googleusercontent.com";
        String result = null;
        if (!mSnsAppId.endsWith(appPostfix)) {
            result = String.format("Invalid google App ID in AndroidMenifest.xml, must end with %s", appPostfix);
        }
        return result;
    }
}
