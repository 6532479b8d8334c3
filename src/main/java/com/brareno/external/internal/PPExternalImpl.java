package com.brareno.external.internal;

import android.app.Activity;

import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPInitException;
import com.brareno.external.PPExternal;
import com.brareno.external.PPExternalConfig;
import com.brareno.external.model.Platform;
import com.brareno.global.api.PPGlobalApi;
import com.brareno.member.PPMember;

/**
 * External-platform logins: the platform's session becomes the external config (which also sets
 * the device's UDID from it), and the member login then takes its external path.
 */
public class PPExternalImpl implements PPExternal {

    /**
     * ci and ciIssueDate are not sent: the external login request takes no identity values.
     */
    @Override
    public void login(Activity activity, String provider, String providerUserSrl, String providerAccessToken, String ci,
                      String ciIssueDate, PPCallback<LoginResult> callback) {
        Platform platform = platform(provider);
        if (platform == null) {
            callback.onFail(new PPInitException("Unknown external platform: " + provider));
            return;
        }
        new PPExternalConfig.Builder().setPlatform(platform).setSessionId(providerUserSrl).setAccessToken(providerAccessToken)
                .build().apply();
        PPMember.Factory.getInstance().login(activity, callback);
    }

    @Override
    public void logout(Activity activity, String provider, PPCallback<Boolean> callback) {
        PPMember.Factory.getInstance().logout(activity, cleaned(callback));
    }

    @Override
    public void unregister(Activity activity, String provider, PPCallback<Boolean> callback) {
        PPGlobalApi.requestUnregister(cleaned(new PPCallback<Boolean>(callback) {
            @Override
            public void onSuccess(Boolean result) {
                ((PPAuthImpl) PPAuth.Factory.getInstance()).logout();
                super.onSuccess(result);
            }
        }));
    }

    @Override
    public void revoke(String provider, PPCallback<Boolean> callback) {
        Platform platform = platform(provider);
        PPGlobalApi.requestRevoke(platform == null ? provider : platform.code, cleaned(new PPCallback<Boolean>(callback) {
            @Override
            public void onSuccess(Boolean result) {
                ((PPAuthImpl) PPAuth.Factory.getInstance()).logout();
                super.onSuccess(result);
            }
        }));
    }

    /** Ends the external session once the server has answered. */
    private static PPCallback<Boolean> cleaned(PPCallback<Boolean> callback) {
        return new PPCallback<Boolean>(callback) {
            @Override
            public void onSuccess(Boolean result) {
                PPExternalConfig.clean();
                super.onSuccess(result);
            }
        };
    }

    /** The platform by constant name (any case) or by code; null when there is none. */
    private static Platform platform(String provider) {
        for (Platform platform : Platform.values()) {
            if (platform.name().equalsIgnoreCase(provider) || platform.code.equals(provider)) {
                return platform;
            }
        }
        return null;
    }
}
