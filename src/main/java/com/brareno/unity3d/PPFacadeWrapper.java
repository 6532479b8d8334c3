/*
 * Each override turns a facade call into an explicit Intent that starts PPUnityActivity on top of
 * the activity returned by PPUnityReflection.getUnityActivity(). The Intent carries an integer
 * command code under KEY_COMMAND, the caller's request key under KEY_REQUEST, and the call's other
 * arguments as extras under literal string keys. PPUnityActivity.onCreate reads those same keys
 * back and runs the matching SDK call, so a key or code changed on one side must be changed on the
 * other. A key that does not match reads back as null for strings and false for booleans. No state
 * is kept here between calls; the request key travels inside each Intent.
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.content.Intent;

import com.brareno.unity.PPUnityReflection;

public class PPFacadeWrapper extends PPFacade {
    /**
     * This is the pattern every method below repeats: log, build the Intent against the Unity
     * activity, add the command and request key, then start it. The Unity activity must be
     * non-null, because both the Intent constructor and startActivity use it.
     */
    @Override
    void login(String requestKey) {
        logger.d("login");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_LOGIN);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        activity.startActivity(intent);
    }

    /**
     * COMMAND_MERGE reaches PPUnityActivity.openMergeToPmangId, which calls the SDK's merge, so
     * the facade name and the activity name differ.
     */
    @Override
    void openMergeToPmangID(String requestKey) {
        logger.d("openMergeToPmangID");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_MERGE);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        activity.startActivity(intent);
    }

    @Override
    void logout(String requestKey) {
        logger.d("logout");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_LOGOUT);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        activity.startActivity(intent);
    }

    @Override
    void unregisterAnonymousUser(String requestKey) {
        logger.d("unregisterAnonymousUser");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_UNREGISTER);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        activity.startActivity(intent);
    }

    /**
     * The "eventCode" extra is read back under the same literal key, and the activity passes it to
     * certifyValidAccount ahead of the request id.
     */
    @Override
    void certifyValidAccount(String eventCode, String requestKey) {
        logger.d("certifyValidAccount");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_CERTIFY_VALID_ACCOUNT);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        intent.putExtra("eventCode", eventCode);
        activity.startActivity(intent);
    }

    @Override
    void checkMaintenanceBanner(String requestKey) {
        logger.d("checkMaintenanceBanner");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_MAINTENANCE);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        activity.startActivity(intent);
    }

    /**
     * The payload string is handed through unchanged and reaches the SDK's openPromotionBanner as
     * its payload argument.
     */
    @Override
    void openPromotionBanner(String requestKey, String payload) {
        logger.d("openPromotionBanner");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_BANNER);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        intent.putExtra("payload", payload);
        activity.startActivity(intent);
    }

    @Override
    void checkPublisherPolicy(String requestKey) {
        logger.d("checkPublisherPolicy");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_CHECK_PUBLISHER_POLICY);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        activity.startActivity(intent);
    }

    @Override
    void openTermsAndPolicy(String requestKey) {
        logger.d("openTermsAndPolicy");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_TERMS_AND_POLICY);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        activity.startActivity(intent);
    }

    /**
     * Extras are looked up by key, not by position, so putting KEY_REQUEST before KEY_COMMAND here
     * changes nothing on the receiving side.
     */
    @Override
    void openPersonCert(String requestKey, String eventCode) {
        logger.d("openPersonCert");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_PERSON_CERT);
        intent.putExtra("eventCode", eventCode);
        activity.startActivity(intent);
    }

    @Override
    void openDashboard(String requestKey) {
        logger.d("openDashboard");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_DASHBOARD);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        activity.startActivity(intent);
    }

    /**
     * isReview is stored as a boolean extra. The activity reads it with a default of false, so
     * false is also what it gets if the extra is lost.
     */
    @Override
    void shareInvitation(boolean isReview, String requestKey) {
        logger.d("shareInvitation");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_SHARE_INVITATION);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        intent.putExtra("isReview", isReview);
        activity.startActivity(intent);
    }

    /**
     * profileType is forwarded to the SDK. When the profile call succeeds, the activity also
     * appends it to the JSON it reports.
     */
    @Override
    void openProfile(String profileType, String requestKey) {
        logger.d("openProfile:" + profileType);

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_OPEN_PROFILE);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        intent.putExtra("profileType", profileType);
        activity.startActivity(intent);
    }

    /**
     * Both values are passed to the SDK's openProfileImage unchanged. The message string is only
     * logged here.
     */
    @Override
    void openProfileImage(boolean isPermissionAllow, String noPermissionMessage, String requestKey) {
        logger.d("openProfileImage:" + isPermissionAllow + ", " + noPermissionMessage);

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_OPEN_PROFILE_IMAGE);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        intent.putExtra("isPermissionAllow", isPermissionAllow);
        intent.putExtra("noPermissionMessage", noPermissionMessage);
        activity.startActivity(intent);
    }

    @Override
    void openCustomerCenter(String category, String requestKey) {
        logger.d("openCustomerCenter");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_CUSTOMER_CENTER);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        intent.putExtra("category", category);
        activity.startActivity(intent);
    }

    /**
     * This overload and the one below share a method name. They reach different SDK overloads only
     * through their separate command codes, COMMAND_PURCHASE and COMMAND_PURCHASE_CI.
     */
    @Override
    void purchase(String storeInAppId, boolean isFirstPay, String userPayload, String requestKey) {
        logger.d("purchase");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_PURCHASE);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        intent.putExtra("storeInAppId", storeInAppId);
        intent.putExtra("isFirstPay", isFirstPay);
        intent.putExtra("userPayload", userPayload);
        activity.startActivity(intent);
    }

    /**
     * This overload adds the "ci" and "ciIssueDate" extras. The activity passes them to the
     * six-argument SDK purchase.
     */
    @Override
    void purchase(String storeInAppId, boolean isFirstPay, String userPayload, String ci, String ciIssueDate, String requestKey) {
        logger.d("purchase ci");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_PURCHASE_CI);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        intent.putExtra("storeInAppId", storeInAppId);
        intent.putExtra("isFirstPay", isFirstPay);
        intent.putExtra("userPayload", userPayload);
        intent.putExtra("ci", ci);
        intent.putExtra("ciIssueDate", ciIssueDate);
        activity.startActivity(intent);
    }

    /**
     * The provider string is passed as is to PPSdk.Global().loginBySns. Any check on its value
     * happens in the SDK.
     */
    @Override
    void loginBySNS(String requestKey, String provider) {
        logger.d("loginBySNS");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_LOGIN_SNS);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        intent.putExtra("provider", provider);
        activity.startActivity(intent);
    }

    /**
     * This method carries only the command and request key. The activity then calls
     * PPSdk.Global().logout.
     */
    @Override
    void logoutWithSNS(String requestKey) {
        logger.d("logoutWithSNS");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_LOGOUT_SNS);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        activity.startActivity(intent);
    }

    /**
     * permissionString must hold one or more permission names joined by ':', such as "A:B". The
     * activity splits it and calls split on it without a null check.
     */
    @Override
    void checkPPPermissions(String requestKey, String permissionString) {
        logger.d("checkPermissions");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_CHECK_PERMISSION);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        intent.putExtra("permission", permissionString);
        activity.startActivity(intent);
    }

    /**
     * popupMessage must be non-null, because the activity calls replace on it. Any literal
     * backslash-n in it is turned into a real line break there.
     */
    @Override
    void grantPermissions(String requestKey, String permissionString, boolean required, String popupMessage) {
        logger.d("grantPermissions");

        Activity activity = PPUnityReflection.getUnityActivity();
        Intent intent = new Intent(activity, PPUnityActivity.class);
        intent.putExtra(PPUnityActivity.KEY_COMMAND, PPUnityActivity.COMMAND_GRANT_PERMISSION);
        intent.putExtra(PPUnityActivity.KEY_REQUEST, requestKey);
        intent.putExtra("permission", permissionString);
        intent.putExtra("required", required);
        intent.putExtra("popupMessage", popupMessage);
        activity.startActivity(intent);
    }
}
