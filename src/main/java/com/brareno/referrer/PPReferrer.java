/*
 * Keeps an install referrer string in the data cache and sends it to the server through two flows.
 * saveReferrer writes the referrer, a timestamp and an invitation copy. registerReferrer sends the
 * referrer together with Play install-referrer details, and registerInvitationReferrer sends the
 * invitation copy. Each flow removes only its own key on success, so the timestamp stays and
 * haveEverSaved keeps returning true. A static listener set by setOnNewbieListener is told when a
 * newbie's invitation registration succeeds.
 */
package com.brareno.referrer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.util.PPDateUtil;
import com.brareno.referrer.api.PPReferrerApi;

import java.util.Map;

public class PPReferrer {

    private static final PPLogger logger = PPLoggerFactory.getLogger(PPReferrer.class);
    private static final String KEY_REFERRER = "pp_referrer";
    private static final String KEY_REFERRER_TIMESTAMP = "pp_referrer_timestamp";
    private static final String KEY_REFERRER_INVITATION = "pp_referrer_invitation";
    private static final String KEY_NEWBIE = "pp_newbie";
    private static PPCallback<Map<String, Object>> newbieListener;

    /**
     * Empty or null input is ignored and earlier values are kept; otherwise all three keys are
     * overwritten together.
     */
    public static void saveReferrer(String referrer) {
        if (!TextUtils.isEmpty(referrer)) {
            PPDataCacheManager.putString(KEY_REFERRER, referrer);
            PPDataCacheManager.putString(KEY_REFERRER_TIMESTAMP, PPDateUtil.generateTimestamp());
            PPDataCacheManager.putString(KEY_REFERRER_INVITATION, referrer);
        }
    }

    /**
     * 저장된 리퍼러를 서버에 등록한다. 최대 4회까지 시도한다.
     */
    public static void registerReferrer(final Context context, final int tryCnt) {
        // Polling continues while tryCnt is at most 4, so a first call with 1 checks at most four
        // times.
        if (tryCnt <= 4) {
            final String referrer = PPDataCacheManager.getString(KEY_REFERRER, null);
            final String referrerTimestamp = PPDataCacheManager.getString(KEY_REFERRER_TIMESTAMP, null);

            // An empty referrer with a timestamp present means the referrer was already registered
            // and removed, so nothing is sent and no retry is scheduled.
            if (TextUtils.isEmpty(referrer)) {
                if (TextUtils.isEmpty(referrerTimestamp)) {
                    logger.d("no install referrer");
                    // 유입 데이터가 아직 저장되지 않았으면 5초 후에 다시 시도한다.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerReferrer(context, tryCnt + 1);
                        }
                    }, 5000);
                }

            } else {
                logger.d("referrer: %s, timestamp: %s", referrer, referrerTimestamp);

                // The referrer is sent even if the install details cannot be read; on failure,
                // null details are passed instead.
                getInstallReferrer(context, new PPCallback<ReferrerDetails>() {
                    @Override
                    public void onSuccess(ReferrerDetails result) {
                        registerReferrer(context, referrer, referrerTimestamp, result);
                    }

                    @Override
                    public void onFail(PPException e) {
                        registerReferrer(context, referrer, referrerTimestamp, null);
                    }
                });
            }
        }
    }

    /**
     * On success only KEY_REFERRER is removed. No failure handler is given, so the referrer stays
     * cached for a later registerReferrer call.
     */
    private static void registerReferrer(final Context context, String referrer
            , String timestamp, ReferrerDetails referrerDetails) {

        PPReferrerApi.registerReferrer(context, referrer, timestamp, referrerDetails, new PPCallback<String>() {
            @Override
            public void onSuccess(String result) {
                PPDataCacheManager.remove(KEY_REFERRER);
            }
        });
    }

    /**
     * The newbie flag is stored before sending, so it survives until an invitation registration
     * succeeds, even across later calls with isNewbie false.
     */
    public static void registerInvitationReferrer(final Context context, boolean isNewbie) {
        if (isNewbie) {
            PPDataCacheManager.putBoolean(KEY_NEWBIE, true);
        }

        final String referrerInvitation = PPDataCacheManager.getString(KEY_REFERRER_INVITATION, null);

        if (!TextUtils.isEmpty(referrerInvitation)) {
            PPReferrerApi.registerInvitationReferrer(context, referrerInvitation, new PPCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                    PPDataCacheManager.remove(KEY_REFERRER_INVITATION);

                    // The flag is cleared whether or not a listener is set, so the newbie event is
                    // reported at most once.
                    if (PPDataCacheManager.getBoolean(KEY_NEWBIE, false)) {
                        PPDataCacheManager.remove(KEY_NEWBIE);

                        if (newbieListener != null) {
                            newbieListener.onSuccess(result);
                        }
                    }
                }
            });
        }
    }

    /**
     * Each setup result calls the callback once and then ends the connection. A disconnect before
     * setup finishes only logs, and the callback is not called.
     */
    public static void getInstallReferrer(Context context, final PPCallback<ReferrerDetails> callback) {
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(  int responseCode) {
                logger.d("onInstallReferrerSetupFinished");

                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            callback.onSuccess(response);

                        } catch (RemoteException e) {
                            // A failed read is reported as a cancel, the same as an unsupported or
                            // unavailable service.
                            callback.onFail(new PPCancelException());
                        }

                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        callback.onFail(new PPCancelException());
                        referrerClient.endConnection();
                        break;
                    // Falls through to default, so an unavailable service and unknown codes share
                    // the failure path.
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                    default:
                        callback.onFail(new PPCancelException());
                        referrerClient.endConnection();
                        break;
                }
            }
            @Override
            public void onInstallReferrerServiceDisconnected() {
                logger.d("onInstallReferrerServiceDisconnected");
            }
        });
    }

    /**
     * A single static slot: a later call replaces the earlier listener, and null turns the notice
     * off.
     */
    public static void setOnNewbieListener(PPCallback<Map<String, Object>> callback) {
        newbieListener = callback;
    }

    /**
     * True once any non-empty referrer has been saved, since this class never removes the
     * timestamp key.
     */
    public static boolean haveEverSaved() {
        return PPDataCacheManager.getString(KEY_REFERRER_TIMESTAMP, null) != null;
    }
}
