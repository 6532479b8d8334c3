/*
 * Google logout: run asks for a silent sign-in to learn whether a session exists, and calls
 * signOut only if that succeeds. run returns true at once, and the outcome arrives later in the
 * callbacks. Every shown path, including a connection failure, ends in onSuccess(null).
 */
package com.brareno.sns.fragment.google;

import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

public class PPGoogleLogoutFragment extends PPGoogleFragment {
    protected static PPLogger logger = PPLoggerFactory.getLogger(PPGoogleLogoutFragment.class);

    @Override
    protected boolean run() {
        logger.d("run");

        // check if the user is signed in, and then call signOut().
        OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
            @Override
            public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                // With no existing session there is nothing to sign out, so success is reported at
                // once.
                if (!googleSignInResult.isSuccess()) {
                    onSuccess(null);
                } else {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            // The signOut status is not inspected; completion alone is reported as
                            // success.
                            onSuccess(null);
                        }
                    });
                }
            }
        });
        return true;
    }

    // A connection failure is reported as a successful logout.
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        logger.d("onConnectionFailed");
        onSuccess(null);
    }
}
