/*
 * Stand-in for Google sign-in (not served). The sign-in intent is answered by the user's screen:
 * RESULT_OK data with the extras "id", "email", "id_token" and "server_auth_code" is a signed-in
 * account, an "status_code" extra a failure, no data a cancel (12501). The account stays signed
 * in until signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInAccount signedIn;

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms")
                .putExtra("server_client_id", options.serverClientId)
                .putExtra("request_email", options.email);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        if (data.hasExtra("status_code")) {
            return new GoogleSignInResult(null, new Status(data.getIntExtra("status_code", 8), data.getStringExtra("status_message")));
        }
        signedIn = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"),
                data.getStringExtra("id_token"), data.getStringExtra("server_auth_code"));
        return new GoogleSignInResult(signedIn, new Status(0));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(signedIn != null ? new GoogleSignInResult(signedIn, new Status(0))
                : new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED, "Sign in required")));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = null;
        return new PendingResult<>(new Status(0));
    }
}
