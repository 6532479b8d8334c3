/*
 * Shared Google sign-in setup for the login and logout fragments below. It reports the GOOGLE
 * provider and resource key, and decides availability from the Play Services check. initialize
 * builds mGoogleApiClient, which subclasses hand to the sign-in API in run. This fragment is
 * registered as the client's failure listener, so connection failures reach onConnectionFailed.
 */
package com.brareno.sns.fragment.google;

import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.sns.exception.PPSnsException;
import com.brareno.sns.fragment.PPSnsFragment;
import com.brareno.sns.model.SnsProvider;

import java.util.Locale;

/**
 * Sns google base fragment
 */
abstract class PPGoogleFragment extends PPSnsFragment implements GoogleApiClient.OnConnectionFailedListener {
    protected static PPLogger logger = PPLoggerFactory.getLogger(PPGoogleFragment.class);

    /**
     * Built in initialize and used by subclasses in run; it is null until initialize has been
     * called.
     */
    protected GoogleApiClient mGoogleApiClient;

    @Override
    public SnsProvider getSnsProvider() {
        logger.d("getSnsProvider");
        return SnsProvider.GOOGLE;
    }

    @Override
    protected String getLibClassName() {
        logger.d("getLibClassName");
        // google-play-services signin lib.
        return "com.google.android.gms.auth.api.Auth";
    }

    @Override
    public boolean isAvailable() {
        logger.d("isAvailable" + super.isAvailable());
        // Availability needs both the base check and a SUCCESS code from Play Services. Any other
        // code returns false and is only logged, split by whether the user could resolve it.
        if (super.isAvailable()) {
            boolean result = false;
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(getContext());
            logger.d("isAvailable" + (resultCode == ConnectionResult.SUCCESS));
            if (resultCode != ConnectionResult.SUCCESS) {
                if (googleApiAvailability.isUserResolvableError(resultCode)) {
                    logger.w("check GooglePlayService resultCode : %d", resultCode);
                } else {
                    logger.w("check GooglePlayService This device is not supported.");
                }
            } else {
                result = true;
            }
            return result;
        }
        return false;
    }

    @Override
    protected String getResourceAppId() {
        logger.d("getResourceAppId");
        return "pp_google_app_id";
    }

    @Override
    protected void initialize() {
        logger.d("initialize");
        // mSnsAppId serves as the server client ID for both the one-time server auth code and the
        // ID token, so the login subclass can read both from the signed-in account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(mSnsAppId)
            .requestIdToken(mSnsAppId)
            .requestEmail()
            .build();
        // enableAutoManage ties the client's connect and disconnect to the activity's lifecycle
        // and registers this fragment as the failure listener.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
            .enableAutoManage(getActivity(), this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        logger.d("onConnectionFailed");
        // The error code and message are formatted into a provider-tagged exception passed to
        // onFail.
        onFail(new PPSnsException(getSnsProvider(), String.format(Locale.getDefault(), "Google onConnectionFailed errorCode : %d, errorMessage %s", connectionResult.getErrorCode(), connectionResult.getErrorMessage())));
    }
}
