/*
 * Stand-in for the Naver login SDK (not served): opens its login screen, keeps the signed-in
 * user's token and answers the profile API for that token.
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.ui.OAuthLoginActivity;

/**
 * One process-wide instance keeps the signed-in user in memory. Unlike the Naver SDK, init keeps
 * only the client id, and requestApi ignores its context and URL and builds the answer here, where
 * the SDK calls the profile API over the network.
 */
public class OAuthLogin {
    private static final OAuthLogin INSTANCE = new OAuthLogin();

    private String clientId;
    private OAuthLoginHandler pending;
    private String accessToken;
    private String userId;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc;

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName, String callbackIntentUrl) {
        init(context, clientId, clientSecret, clientName);
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        pending = handler;
        activity.startActivity(new Intent(activity, OAuthLoginActivity.class).putExtra("client_id", clientId));
    }

    /** Called by the login screen: signed in as user with token, failed with error, or cancelled. */
    public void onLoginScreenFinished(boolean success, String user, String token, String error) {
        if (success) {
            accessToken = token;
            userId = user;
            lastErrorCode = OAuthErrorCode.NONE;
            lastErrorDesc = null;
        } else if (error != null) {
            lastErrorCode = OAuthErrorCode.ERROR_NO_CATAGORIZED;
            lastErrorDesc = error;
        } else {
            lastErrorCode = OAuthErrorCode.USER_CANCEL;
            lastErrorDesc = "user cancelled";
        }
        OAuthLoginHandler handler = pending;
        pending = null;
        if (handler != null) {
            handler.run(success);
        }
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    /** The profile API's XML answer for the user signed in with this token. */
    public String requestApi(Context context, String token, String url) {
        if (token == null || !token.equals(accessToken)) {
            return "<data><result><resultcode>024</resultcode><message>Authentication failed</message></result></data>";
        }
        return "<data><result><resultcode>00</resultcode><message>success</message></result>"
                + "<response><id>" + userId + "</id></response></data>";
    }

    public void logout(Context context) {
        accessToken = null;
        userId = null;
    }
}
