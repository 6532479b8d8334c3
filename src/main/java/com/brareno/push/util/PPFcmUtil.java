/*
 * Fetches or deletes this app's Firebase Cloud Messaging token for the sender ID held in string
 * resources. Both public methods run the same guards in the same order: first a Play services
 * check, then a check that google_app_id and gcm_defaultSenderId are present, then setup of the
 * default FirebaseApp if none exists. Any failed guard or thrown exception is logged, and
 * getFcmToken then returns null.
 */
package com.brareno.push.util;

import android.content.Context;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.brareno.app.util.PPAppUtil;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

public class PPFcmUtil {
    private static PPLogger logger = PPLoggerFactory.getLogger(PPFcmUtil.class);

    /**
     * Marked for worker threads because the instance ID token call blocks until the token is
     * obtained.
     */
    @WorkerThread
    public static String getFcmToken(Context context) {
        String token = null;

        try {
            if (!checkPlayServices(context)) {
                logger.e("Firebase error, Google Play service is not available.");
                return null;
            }

            String firebaseAppId = PPAppUtil.getString(context, "google_app_id");
            if (TextUtils.isEmpty(firebaseAppId)) {
                logger.e("if you want use Firebase, set 'google_app_id' in the string.xml");
                return null;
            }

            String firebaseSenderId = PPAppUtil.getString(context, "gcm_defaultSenderId");
            if (TextUtils.isEmpty(firebaseSenderId)) {
                logger.e("if you want use Firebase, set 'gcm_defaultSenderId' in the string.xml");
                return null;
            }

            // Initializes only when no FirebaseApp exists yet, so an app already set up elsewhere
            // is reused.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context);
            }

            // The sender ID is passed as the authorized entity with scope "FCM"; deleteFcmToken
            // revokes the same pair.
            token = FirebaseInstanceId.getInstance().getToken(firebaseSenderId, "FCM");

        } catch (Exception e) {
            logger.e("Failed to complete fcm token", e);
        }

        return token;
    }

    @WorkerThread
    public static void deleteFcmToken(Context context) {
        try {
            if (!checkPlayServices(context)) {
                logger.e("Firebase error, Google Play service is not available.");
                return;
            }

            String firebaseAppId = PPAppUtil.getString(context, "google_app_id");
            if (TextUtils.isEmpty(firebaseAppId)) {
                logger.e("if you want use Firebase, set 'google_app_id' in the string.xml");
                return;
            }

            String firebaseSenderId = PPAppUtil.getString(context, "gcm_defaultSenderId");
            if (TextUtils.isEmpty(firebaseSenderId)) {
                logger.e("if you want use Firebase, set 'gcm_defaultSenderId' in the string.xml");
                return;
            }

            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context);
            }

            FirebaseInstanceId.getInstance().deleteToken(firebaseSenderId, "FCM");

        } catch (Exception e) {
            logger.e("Failed to delete gcm token", e);
        }
    }

    /**
     * Only non-resolvable errors return false. A user-resolvable code is just logged as a warning,
     * and the caller's token call still goes ahead.
     */
    private static boolean checkPlayServices(Context context) {
        boolean isSuccess = true;
        GoogleApiAvailability gApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = gApiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (gApiAvailability.isUserResolvableError(resultCode)) {
                logger.w("checkPlayService, resultCode : %d", resultCode);
            } else {
                logger.e("checkPlayService, This device is not supported.");
                isSuccess = false;
            }
        }

        return isSuccess;
    }
}
