/*
 * Runs social login and logout through PPActivity. Each call launches it with a provider-specific
 * class name in the "content" extra, using the id returned by PPCallbackManager.registerCallback
 * as the request code. Login stores the provider name and access token in PPDataCacheManager.
 * Logout reads both back to choose the provider's logout class, and removes only the token when it
 * completes. A logout without a cached login reports success without starting any activity.
 */
package com.brareno.sns;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.brareno.PPActivity;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.sns.model.SnsLoginInfo;
import com.brareno.sns.model.SnsProvider;

import java.util.Locale;

public class PPSns {

    /**
     * Cache keys that login writes and logout reads, which ties the two methods together.
     */
    public static final String KEY_SNS_OAUTH_PROVIDER = "snsOAuthProvider";
    public static final String KEY_SNS_OAUTH_PROVIDER_ACCESS_TOKEN = "snsOAuthProviderAccessToken";

    public static void loginSns(final Activity activity, final String snsProvider, final PPCallback<SnsLoginInfo> callback) {

        Intent intent = new Intent(activity, PPActivity.class);
        // Upper-casing with Locale.ENGLISH makes the match case-insensitive whatever the device
        // locale, so "facebook" finds FACEBOOK. An unknown name makes valueOf throw before any
        // activity starts.
        Class<?> clazz = SnsProvider.valueOf(snsProvider.toUpperCase(Locale.ENGLISH)).getLoginClass();
        String content = clazz.getName();
        intent.putExtra("content", content);
        activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<SnsLoginInfo, Object>(callback) {
            @Override
            public void onSuccess(Object value) {
                // The result is cast to String and parsed as JSON, the same form
                // PPSnsFragment.onSuccess puts in its result intent.
                SnsLoginInfo snsLoginInfo = (SnsLoginInfo) PPGsonManager.getInstance().fromJson((String) value, new TypeToken<SnsLoginInfo>() {}.getType());

                // The provider is stored lower-case, and logoutSns upper-cases it again to find
                // the enum.
                PPDataCacheManager.putString(KEY_SNS_OAUTH_PROVIDER, snsProvider.toLowerCase(Locale.ENGLISH));
                PPDataCacheManager.putString(KEY_SNS_OAUTH_PROVIDER_ACCESS_TOKEN, snsLoginInfo.getAccessToken());

                super.onOriginalSuccess(snsLoginInfo);
            }
        }));
    }

    public static void logoutSns(final Activity activity, final PPCallback<Void> callback) {
        String snsOAuthProvider = PPDataCacheManager.getString(KEY_SNS_OAUTH_PROVIDER, null);
        String snsOAuthProviderAccessToken = PPDataCacheManager.getString(KEY_SNS_OAUTH_PROVIDER_ACCESS_TOKEN, null);

        // Both values must be non-empty. Once a logout has removed the token, a second logout
        // takes the else branch even though the provider key remains.
        if (!TextUtils.isEmpty(snsOAuthProvider) && !TextUtils.isEmpty(snsOAuthProviderAccessToken)) {
            Intent intent = new Intent(activity, PPActivity.class);
            Class<?> clazz = SnsProvider.valueOf(snsOAuthProvider.toUpperCase(Locale.ENGLISH)).getLogoutClass();
            String content = clazz.getName();
            intent.putExtra("content", content);
            activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<Void, Object>(callback) {
                @Override
                public void onComplete() {
                    // The token is removed before the wrapped callback completes, so code run from
                    // the caller's onComplete already sees no cached token.
                    PPDataCacheManager.remove(KEY_SNS_OAUTH_PROVIDER_ACCESS_TOKEN);
                    super.onComplete();
                }
            }));
        } else {
            // These three calls run at once, in this order, on the calling thread, and success
            // carries null.
            callback.onPrepare();
            callback.onComplete();
            callback.onSuccess(null);
        }
    }

}
