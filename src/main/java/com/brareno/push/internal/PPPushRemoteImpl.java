/*
 * Keeps push settings in step between the server, Firebase Messaging and the local cache. The
 * push-allow flag is cached as the string "true" or "false" and counts as allowed when absent. It
 * is rewritten from server responses to updatePushAllow and token registration. Topic names get a
 * suffix with the lowercased server name unless the server is REAL. registerPushToken fetches the
 * FCM token off the main thread through getPushToken, skips the server when the same token was
 * sent less than 24 hours ago, and otherwise registers it and caches the token with a timestamp in
 * seconds.
 */
package com.brareno.push.internal;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.task.PPTask;
import com.brareno.network.PPNetwork;
import com.brareno.network.model.PPApiServer;
import com.brareno.push.PPPushRemote;
import com.brareno.push.api.PPPushApi;
import com.brareno.push.api.model.PushTopic;
import com.brareno.push.api.model.RegisterTokenResult;
import com.brareno.push.util.PPFcmUtil;

import java.util.List;
import java.util.Locale;

public class PPPushRemoteImpl implements PPPushRemote {
    private static final String KEY_PUSH_ALLOW = "isPushAllow";
    private static final String KEY_PUSH_TOKEN = "pp_push_token";
    private static final String KEY_PUSH_TOKEN_UPT_DT = "pp_push_token_upt_dt";

    private static PPLogger logger = PPLoggerFactory.getLogger(PPPushRemote.class);

    @Override
    public void updatePushAllow(final boolean allow) {
        logger.i("updatePushAllow, allow : %b", allow);

        // The cache is updated only on success, and with the server's returned value rather than
        // the requested one.
        PPPushApi.updatePushAllow(allow, new PPCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean result) {
                setPushAllow(result);
            }
        });
    }

    @Override
    public boolean isPushAllow() {
        final String pushAllow = PPDataCacheManager.getString(KEY_PUSH_ALLOW, "true");
        // Any stored value other than exactly "true" reads as not allowed.
        return "true".equals(pushAllow);
    }

    @Override
    public void getSubscribedToTopicPush(final PPCallback<List<PushTopic>> callback) {
        PPPushApi.requestSubscribedToTopic(callback);
    }

    @Override
    public void subscribeToTopic(final String topic) {
        String topicName = null;
        final PPApiServer apiServer = PPNetwork.getApiServer();

        // Non-REAL servers get separate topics: if the constant were named TEST, "news" becomes
        // "news_test". The lowercasing uses the device locale.
        switch (apiServer) {
            case REAL:
                topicName = topic;
                break;
            default:
                topicName = topic + "_" + apiServer.name().toLowerCase(Locale.getDefault());
                break;
        }

        FirebaseMessaging.getInstance().subscribeToTopic(topicName);
    }

    @Override
    public void unsubscribeFromTopic(final String topic) {
        String topicName = null;
        final PPApiServer apiServer = PPNetwork.getApiServer();

        // Uses the same naming as subscribeToTopic, so an unsubscribe matches the topic that was
        // subscribed.
        switch (apiServer) {
            case REAL:
                topicName = topic;
                break;
            default:
                topicName = topic + "_" + apiServer.name().toLowerCase(Locale.getDefault());
        }

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
    }

    private void setPushAllow(final boolean allow) {
        PPDataCacheManager.putString(KEY_PUSH_ALLOW, Boolean.toString(allow));
    }

    public void removePushAllow() {
        PPDataCacheManager.remove(KEY_PUSH_ALLOW);
    }

    /**
     * An empty token reports false without calling the server. Timestamps are in seconds. Example:
     * last update 1000000, now 1080000; 1080000 - 86400 = 993600 < 1000000, so the call is skipped
     * and true is reported.
     */
    public void registerPushToken(final Context context, final PPCallback<Boolean> callback) {
        getPushToken(context, new PPCallbackWrapped<Boolean, String>(callback) {
            @Override
            public void onSuccess(final String pushToken) {
                logger.d("response fcm token : %s", pushToken);

                if (TextUtils.isEmpty(pushToken)) {
                    logger.d("fcm token null");
                    super.onOriginalSuccess(false);
                    return;
                }

                final long tokenUpdateDt = System.currentTimeMillis() / 1000L;
                final String curToken = PPDataCacheManager.getString(KEY_PUSH_TOKEN, null);

                if (pushToken.equals(curToken)) {
                    logger.d("fcm token compare");

                    final long lastUpdateDt = PPDataCacheManager.getLong(KEY_PUSH_TOKEN_UPT_DT, 0L);
                    if (tokenUpdateDt - 86400L < lastUpdateDt) {
                        logger.d("You have not updated your token in less than 24 hours.");
                        super.onOriginalSuccess(true);
                        return;
                    }
                }

                // The outer wrapper's mOriginal is passed on, so the inner success reports to the
                // caller's callback.
                PPPushApi.registerPushToken(pushToken, new PPCallbackWrapped<Boolean, RegisterTokenResult>(mOriginal) {
                    @Override
                    public void onSuccess(final RegisterTokenResult result) {
                        // Token and time are cached only after the server accepts them, so a
                        // failed registration is attempted again on the next call.
                        PPDataCacheManager.putString(KEY_PUSH_TOKEN, pushToken);
                        PPDataCacheManager.putLong(KEY_PUSH_TOKEN_UPT_DT, tokenUpdateDt);

                        // The server's notification flag overwrites the local allow setting on
                        // each successful registration.
                        setPushAllow(result.isC2dmNotificationYn());

                        super.onOriginalSuccess(true);
                    }
                });
            }
        });

    }

    /**
     * Clearing both keys makes the next registerPushToken reach the server even for an unchanged
     * token.
     */
    public void deletePushToken() {
        PPDataCacheManager.remove(KEY_PUSH_TOKEN);
        PPDataCacheManager.remove(KEY_PUSH_TOKEN_UPT_DT);
    }

    @Override
    public void getPushToken(final Context context, final PPCallback<String> callback) {
        // Fetches the token through PPFcmUtil on the default task pool; the result or failure
        // arrives through the given callback.
        final PPTask<Context, String> pushTask = new PPTask<Context, String>(callback) {
            @Override
            protected String doWork(final Context context) throws PPException {
                return PPFcmUtil.getFcmToken(context);
            }
        };

        pushTask.executeDefaultTaskPool(context);
    }

}
