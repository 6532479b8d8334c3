/*
 * Implements the abstract PPFacade operations by calling PPSdk modules and PPPermissionManager
 * directly, each with the Unity activity from PPUnityReflection and a PPUnityCallback that returns
 * the outcome to Unity under the caller's request key. Screen-showing operations such as Member
 * login, banners, policy and terms dialogs, profile, dashboard, customer center and permission
 * prompts are posted to the main looper and run after the method returns. SNS login, logout,
 * unregistration, account certification and purchase calls are made on the calling thread.
 * Permission lists arrive as one colon-separated string and are split before posting.
 */
package com.brareno.unity3d;

import android.os.Handler;
import android.os.Looper;

import com.brareno.PPSdk;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.unity.PPUnityReflection;
import com.brareno.unity.callback.PPUnityCallback;

import java.util.Locale;
import java.util.Map;

/**
 * PPSDK API 직접호출 방식의 Facade
 */
public class PPFacadeDirect extends PPFacade {

    /**
     * Member login is posted to the main looper, whereas loginBySNS and the logout calls below run
     * directly on the calling thread.
     */
    @Override
    void login(final String requestKey) {
        logger.d("login");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Member().login(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
            }
        });
    }

    /**
     * Provider-only variant; PPFacade's three-argument loginBySNS adds an access token to the same
     * Global call.
     */
    @Override
    void loginBySNS(String requestKey, String provider) {
        logger.d("loginBySNS");
        PPSdk.Global().loginBySns(PPUnityReflection.getUnityActivity(), provider, new PPUnityCallback(requestKey));
    }

    /**
     * Member logout, while logoutWithSNS calls the separate Global module; neither method calls
     * the other.
     */
    @Override
    void logout(final String requestKey) {
        logger.d("logout");
        PPSdk.Member().logout(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
    }

    @Override
    void logoutWithSNS(final String requestKey) {
        logger.d("logoutWithSNS");
        PPSdk.Global().logout(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
    }

    @Override
    void unregisterAnonymousUser(String requestKey) {
        logger.d("unregisterAnonymousUser");
        PPSdk.Member().unregisterAnonymous(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
    }

    /**
     * eventCode is passed to the Member module unchanged, with the result reported under
     * requestKey.
     */
    @Override
    void certifyValidAccount(String eventCode, String requestKey) {
        logger.d("certifyValidAccount");
        PPSdk.Member().certifyValidAccount(PPUnityReflection.getUnityActivity(), eventCode, new PPUnityCallback<>(requestKey));
    }

    /**
     * The check runs on the main thread after this method returns and reports only through the
     * callback.
     */
    @Override
    void checkMaintenanceBanner(final String requestKey) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Banner().checkMaintenanceBanner(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
            }
        });
    }

    /**
     * payload is captured final and handed unchanged to the banner call on the main thread.
     */
    @Override
    void openPromotionBanner(final String requestKey, final String payload) {
        logger.d("openPromotionBanner");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Banner().openPromotionBanner(PPUnityReflection.getUnityActivity(), payload, new PPUnityCallback<>(requestKey));
            }
        });
    }

    @Override
    void checkPublisherPolicy(final String requestKey) {
        logger.d("checkPublisherPolicy");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Eula().checkPublisherPolicy(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
            }
        });
    }

    @Override
    void openTermsAndPolicy(final String requestKey) {
        logger.d("openTermsAndPolicy");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Eula().openTermsAndPolicy(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
            }
        });
    }

    @Override
    void openPersonCert(final String requestKey, final String eventCode) {
        logger.d("openPersonCert");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Auth().openPersonCert(PPUnityReflection.getUnityActivity(), eventCode, new PPUnityCallback<>(requestKey));
            }
        });
    }

    @Override
    void openDashboard(final String requestKey) {
        logger.d("openDashboard");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Member().openDashboard(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
            }
        });
    }

    @Override
    void shareInvitation(final boolean isReview, final String requestKey) {
        logger.d("shareInvitation");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Member().shareInvitation(PPUnityReflection.getUnityActivity(), isReview, new PPUnityCallback<>(requestKey));
            }
        });
    }

    /**
     * Delegates to the Member module's merge operation on the main thread.
     */
    @Override
    void openMergeToPmangID(final String requestKey) {
        logger.d("openMergeToPmangID");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Member().merge(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
            }
        });
    }

    /**
     * Produces the same reply shape as PPFacade.getProfile, the Gson text followed by the
     * profile_type fragment, but through the Member openProfile screen posted to the main thread.
     */
    @Override
    void openProfile(final String profileType, final String requestKey) {
        logger.d("openProfile:" + profileType);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Member().openProfile(PPUnityReflection.getUnityActivity(), profileType, new PPUnityCallback<Map<String, String>>(requestKey) {
                    @Override
                    public void onSuccess(Map<String, String> result) {
                        String resultJson = PPGsonManager.getInstance().toJson(result);
                        resultJson = resultJson + String.format(Locale.getDefault(), ", \"profile_type\":\"%s\"", profileType);
                        sendSuccessMessage(resultJson);
                    }
                });
            }
        });
    }

    /**
     * Both the permission flag and the message come from Unity and are passed as they are; this
     * method does not check the permission itself.
     */
    @Override
    void openProfileImage(final boolean isPermissionAllow, final String noPermissionMessage, final String requestKey) {
        logger.d("openProfileImage:" + isPermissionAllow + ", " + noPermissionMessage);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Member().openProfileImage(PPUnityReflection.getUnityActivity(), isPermissionAllow, noPermissionMessage, new PPUnityCallback<>(requestKey));
            }
        });
    }

    @Override
    void openCustomerCenter(final String category, final String requestKey) {
        logger.d("openCustomerCenter");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.CustomerCenter().openCustomerCenter(PPUnityReflection.getUnityActivity(), category, new PPUnityCallback<>(requestKey));
            }
        });
    }

    /**
     * Target of PPFacade's shorter purchase overloads, which pass false and null for an omitted
     * isFirstPay and userPayload.
     */
    @Override
    void purchase(String storeInAppId, boolean isFirstPay, String userPayload, String requestKey) {
        logger.d("purchase");
        PPSdk.Purchase().purchase(PPUnityReflection.getUnityActivity(), storeInAppId, isFirstPay, userPayload, new PPUnityCallback(requestKey));
    }

    /**
     * Same purchase call with ci and ciIssueDate added; both purchase variants run on the calling
     * thread.
     */
    @Override
    void purchase(String storeInAppId, boolean isFirstPay, String userPayload, String ci, String ciIssueDate, String requestKey){
        logger.d("purchase ci");
        PPSdk.Purchase().purchase(PPUnityReflection.getUnityActivity(),storeInAppId,isFirstPay,userPayload,ci,ciIssueDate,new PPUnityCallback(requestKey));
    }

    /**
     * Splits the colon-separated list before posting, e.g.
     * "android.permission.CAMERA:android.permission.READ_CONTACTS" gives two names; String.split
     * drops trailing empty entries, and an empty string yields one empty name. permissionsString
     * and popupMessageFor23Less must be non-null, since split and replace are called on them.
     */
    @Override
    void grantPermissions(final String requestKey, String permissionsString, final boolean requiredFor23More, final String popupMessageFor23Less){
        logger.d("grantPermissions : " + permissionsString);
        final String[] permissions = permissionsString.split(":");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Turn escaped "\n" sequences from Unity into real line breaks
                PPPermissionManager.grantPermissions(PPUnityReflection.getUnityActivity(), permissions, requiredFor23More,
                        popupMessageFor23Less.replace("\\n", "\n"), new PPUnityCallback<>(requestKey));
            }
        });
    }

    /**
     * Same colon split as grantPermissions, but it only checks the listed permissions through
     * PPPermissionManager, with no popup message or 23-and-above flag.
     */
    @Override
    void checkPPPermissions(final String requestKey ,String permissionString){
        logger.d("checkPermissions : " + permissionString);

        final String[] permissions = permissionString.split(":");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPPermissionManager.checkPPPermissions(PPUnityReflection.getUnityActivity(), permissions, new PPUnityCallback<>(requestKey));
            }
        });
    }

}
