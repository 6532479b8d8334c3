package com.brareno;

import android.app.Activity;

import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.member.helper.PPLoginHelper;
import com.brareno.purchase.PPPurchase;
import com.brareno.push.PPPushRemote;
import com.brareno.push.internal.PPPushRemoteImpl;
import com.brareno.purchase.PPPurchaseConfig;
import com.brareno.referrer.PPReferrer;

/**
 * Callback of every login. A successful login is stored first (token, member, this device as
 * used), the invitation referrer and the push token are registered, unfinished purchases are retried
 * when configured,
 * and only then does the flow after the login (onLoginComplete, by default onLoginSuccess) run.
 */
public class PPLoginCallback extends PPCallback<LoginResult> {
    protected final Activity mActivity;

    public PPLoginCallback(Activity activity, PPCallback<LoginResult> callback) {
        super(callback);
        mActivity = activity;
    }

    /** Marks the logins that callback receives as new accounts. */
    public static PPCallback<LoginResult> registration(PPCallback<LoginResult> callback) {
        return new PPCallback<LoginResult>(callback) {
            @Override
            public void onSuccess(LoginResult result) {
                if (result != null) {
                    result.setNewbie(true);
                }
                super.onSuccess(result);
            }
        };
    }

    @Override
    public void onSuccess(LoginResult result) {
        PPAuthImpl auth = (PPAuthImpl) PPAuth.Factory.getInstance();
        auth.setLoginResult(result);
        auth.setInstanceLogout(false);
        PPLoginHelper.setDeviceUsed(true);
        PPReferrer.registerInvitationReferrer(mActivity, result.isNewbie());
        // The platform sends pushes to this device for the member from now on.
        ((PPPushRemoteImpl) PPPushRemote.Factory.getInstance()).registerPushToken(mActivity, null);
        if (PPPurchaseConfig.useRetryUnfinishedPurchaseOnlogin()) {
            // A null callback hands the purchases to the retry listener.
            PPPurchase.Factory.getInstance().retryUnfinishedPurchase(mActivity, null);
        }
        onLoginComplete(result);
    }

    protected void onLoginComplete(LoginResult result) {
        onLoginSuccess(result);
    }

    protected void onLoginSuccess(LoginResult result) {
        super.onSuccess(result);
    }
}
