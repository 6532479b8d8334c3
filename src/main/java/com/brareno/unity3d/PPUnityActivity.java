/*
 * Runs as a short-lived activity that carries out one SDK request for the Unity side. onCreate
 * strips the window title, requests full-screen system UI, then reads the command code and extras
 * that PPFacadeWrapper packed. It dispatches to one PPSdk call, passing this activity as host and
 * a PPUnityWrapperCallback bound to the request id, so each result is reported against the
 * caller's key. onActivityResult forwards every result to PPCallbackManager, which lets SDK flows
 * started from here receive their answers. An Intent that has no command, or has an unmatched
 * code, makes the activity finish without doing anything.
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.brareno.PPSdk;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.unity.PPUnityReflection;
import com.brareno.unity.callback.PPUnityWrapperCallback;

import java.util.Locale;
import java.util.Map;

public class PPUnityActivity extends Activity {
    /*unity -> sdk*/
    protected static final String KEY_COMMAND = "command";
    /**
     * These keys and the literal extra names used in onCreate must match the ones PPFacadeWrapper
     * writes. A string extra that is missing reads as null.
     */
    protected static final String KEY_REQUEST = "request_id";

    /*command*/
    protected static final int COMMAND_MAINTENANCE = 1;
    /**
     * The codes are grouped by hundreds per area, but onCreate only needs them to be distinct. Two
     * equal values would not compile, because they would repeat a case label.
     */
    protected static final int COMMAND_LOGIN = 10;
    protected static final int COMMAND_MERGE = 20;
    protected static final int COMMAND_LOGOUT = 30;
    protected static final int COMMAND_UNREGISTER = 40;
    protected static final int COMMAND_CERTIFY_VALID_ACCOUNT = 50;
    protected static final int COMMAND_LOGIN_SNS = 60;
    protected static final int COMMAND_LOGOUT_SNS = 70;
    protected static final int COMMAND_CHECK_PUBLISHER_POLICY = 200;
    protected static final int COMMAND_TERMS_AND_POLICY = 210;
    protected static final int COMMAND_PERSON_CERT = 300;
    protected static final int COMMAND_BANNER = 400;
    protected static final int COMMAND_DASHBOARD = 500;
    protected static final int COMMAND_SHARE_INVITATION = 510;
    protected static final int COMMAND_OPEN_PROFILE = 520;
    protected static final int COMMAND_OPEN_PROFILE_IMAGE = 521;
    protected static final int COMMAND_CUSTOMER_CENTER = 600;
    protected static final int COMMAND_PURCHASE = 700;
    protected static final int COMMAND_PURCHASE_CI = 710;
    protected static final int COMMAND_GRANT_PERMISSION = 900;
    protected static final int COMMAND_CHECK_PERMISSION = 910;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature only works before any content is added to the window, so it runs
        // ahead of super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        hideSystemUI();

        Intent intent = getIntent();

        // Without KEY_COMMAND, dispatch is skipped and the else branch finishes the activity at
        // once.
        if (intent != null && intent.hasExtra(KEY_COMMAND)) {
            // An unknown code, including the 0 default, matches no case. Nothing is called and the
            // activity closes at once.
            int command = intent.getIntExtra(KEY_COMMAND, 0);

            //execute command
            switch (command) {
                case COMMAND_MAINTENANCE:
                    checkMaintenance(intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_LOGIN:
                    login(intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_MERGE:
                    openMergeToPmangId(intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_LOGOUT:
                    logout(intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_UNREGISTER:
                    unregisterAnonymousUser(intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_CERTIFY_VALID_ACCOUNT:
                    // The arguments follow each helper's own signature. Here eventCode comes
                    // first, while openPersonCert below takes the request id first.
                    certifyValidAccount(intent.getStringExtra("eventCode"), intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_CHECK_PUBLISHER_POLICY:
                    checkPublisherPolicy(intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_TERMS_AND_POLICY:
                    openTermsAndPolicy(intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_CUSTOMER_CENTER:
                    openCustomerCenter(intent.getStringExtra("category"), intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_PERSON_CERT:
                    openPersonCert(intent.getStringExtra(KEY_REQUEST), intent.getStringExtra("eventCode"));
                    break;
                case COMMAND_BANNER:
                    openPromotionBanner(intent.getStringExtra(KEY_REQUEST), intent.getStringExtra("payload"));
                    break;
                case COMMAND_DASHBOARD:
                    openDashboard(intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_SHARE_INVITATION:
                    // Boolean extras that are missing default to false in every case that reads
                    // one.
                    shareInvitation(intent.getBooleanExtra("isReview", false), intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_OPEN_PROFILE:
                    openProfile(intent.getStringExtra("profileType"), intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_OPEN_PROFILE_IMAGE:
                    openProfileImage(intent.getBooleanExtra("isPermissionAllow", false), intent.getStringExtra("noPermissionMessage"), intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_PURCHASE:
                    purchase(intent.getStringExtra("storeInAppId"), intent.getBooleanExtra("isFirstPay", false), intent.getStringExtra("userPayload"), intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_PURCHASE_CI:
                    // The six-argument call selects the purchase overload that also takes ci and
                    // ciIssueDate.
                    purchase(intent.getStringExtra("storeInAppId"), intent.getBooleanExtra("isFirstPay", false),
                             intent.getStringExtra("userPayload"), intent.getStringExtra("ci"), intent.getStringExtra("ciIssueDate"), intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_LOGIN_SNS:
                    loginBySNS(intent.getStringExtra(KEY_REQUEST), intent.getStringExtra("provider"));
                    break;
                case COMMAND_LOGOUT_SNS:
                    logoutWithSNS(intent.getStringExtra(KEY_REQUEST));
                    break;
                case COMMAND_GRANT_PERMISSION:
                    // The "required" extra defaults to false if absent. In checkPPPermissions that
                    // flag is always forced to true instead.
                    grantPermissions(intent.getStringExtra(KEY_REQUEST), intent.getStringExtra("permission"), intent.getBooleanExtra("required", false), intent.getStringExtra("popupMessage"));
                    break;
                case COMMAND_CHECK_PERMISSION:
                    checkPPPermissions(intent.getStringExtra(KEY_REQUEST), intent.getStringExtra("permission"));
                    break;
                default:
                    finish();
                    break;
            }
        } else {
            finish();
        }
    }

    private void checkMaintenance(String requestId) {
        PPSdk.Banner().checkMaintenanceBanner(PPUnityActivity.this, new PPUnityWrapperCallback<>(this, requestId));
    }

    /**
     * Each helper like this passes the activity and requestId into a new PPUnityWrapperCallback,
     * so the SDK outcome is routed back under the Unity request key.
     */
    private void login(String requestId) {
        PPSdk.Member().login(this, new PPUnityWrapperCallback<>(this, requestId));
    }

    private void openMergeToPmangId(String requestId) {
        PPSdk.Member().merge(this, new PPUnityWrapperCallback<>(this, requestId));
    }

    private void logout(String requestId) {
        PPSdk.Member().logout(this, new PPUnityWrapperCallback<>(this, requestId));
    }

    void unregisterAnonymousUser(String requestId) {
        PPSdk.Member().unregisterAnonymous(this, new PPUnityWrapperCallback<>(this, requestId));
    }

    void certifyValidAccount(String eventCode, String requestId) {
        PPSdk.Member().certifyValidAccount(this, eventCode, new PPUnityWrapperCallback<>(this, requestId));
    }

    private void checkPublisherPolicy(String requestId) {
        PPSdk.Eula().checkPublisherPolicy(this, new PPUnityWrapperCallback<>(this, requestId));
    }

    void openTermsAndPolicy(String requestId) {
        PPSdk.Eula().openTermsAndPolicy(this, new PPUnityWrapperCallback<>(this, requestId));
    }

    void openCustomerCenter(String category, String requestId) {
        PPSdk.CustomerCenter().openCustomerCenter(this, category, new PPUnityWrapperCallback<>(this, requestId));
    }

    private void openPersonCert(String requestId, String eventCode) {
        PPSdk.Auth().openPersonCert(this, eventCode, new PPUnityWrapperCallback<>(this, requestId));
    }

    private void openPromotionBanner(String requestId, String payload) {
        PPSdk.Banner().openPromotionBanner(this, payload, new PPUnityWrapperCallback<>(this, requestId));
    }

    void openDashboard(String requestId) {
        PPSdk.Member().openDashboard(this, new PPUnityWrapperCallback<>(this, requestId));
    }

    void shareInvitation(boolean isReview, String requestId) {
        PPSdk.Member().shareInvitation(this, isReview, new PPUnityWrapperCallback<>(this, requestId));
    }

    void openProfile(final String profileType, String requestId) {
        // profileType is final because the anonymous callback captures it. Only onSuccess is
        // overridden; other outcomes use the wrapper's default handling.
        PPSdk.Member().openProfile(this, profileType, new PPUnityWrapperCallback<Map<String, String>>(this, requestId) {
            @Override
            public void onSuccess(Map<String, String> result) {
                // The activity is finished before the message is sent, so the reply does not
                // depend on this activity staying open.
                PPUnityActivity.this.finish();

                String json = PPGsonManager.getInstance().toJson(result);
                // The text is appended after the Gson output. For example, a result map {"a":"b"}
                // with profileType "main" gives {"a":"b"}, "profile_type":"main". With only %s in
                // the format, the default locale does not change the output.
                json += String.format(Locale.getDefault(), ", \"profile_type\":\"%s\"", profileType);
                sendSuccessMessage(json);
            }
        });
    }

    void openProfileImage(boolean isPermissionAllow, String noPermissionMessage, String requestId) {
        PPSdk.Member().openProfileImage(this, isPermissionAllow, noPermissionMessage, new PPUnityWrapperCallback<>(this, requestId));
    }

    void purchase(String storeInAppId, boolean isFirstPay, String userPayload, String requestId) {
        // Unlike the other helpers, both purchase overloads give the SDK the Unity activity as
        // host, not this one. The callback is still bound to this activity and the request id.
        PPSdk.Purchase().purchase(PPUnityReflection.getUnityActivity(), storeInAppId, isFirstPay, userPayload, new PPUnityWrapperCallback(this, requestId));
    }

    void purchase(String storeInAppId, boolean isFirstPay, String userPayload, String ci, String ciIssueDate, String requestId) {
        PPSdk.Purchase().purchase(PPUnityReflection.getUnityActivity(), storeInAppId, isFirstPay, userPayload, ci, ciIssueDate, new PPUnityWrapperCallback(this, requestId));
    }

    void loginBySNS(String requestId, String provider) {
        PPSdk.Global().loginBySns(this, provider, new PPUnityWrapperCallback(this, requestId));
    }

    void logoutWithSNS(String requestId) {
        PPSdk.Global().logout(this, new PPUnityWrapperCallback<>(this, requestId));
    }

    private void checkPPPermissions(final String requestId, String permissionString) {
        // The permission names arrive joined by ':', so "A:B" becomes {"A", "B"}. A null string
        // throws here before any check runs.
        String[] permission = permissionString.split(":");
        PPPermissionManager permissionManager = new PPPermissionManager(this);
        permissionManager.setPermission(permission);
        // The check path always shows the guide dialog and treats the permissions as required,
        // whatever the caller wanted.
        permissionManager.setShowGuideDialogFor23More(true);
        permissionManager.setRequiredFor23More(true);
        permissionManager.checkPermission(new PPUnityWrapperCallback<>(this, requestId));
    }

    private void grantPermissions(final String requestId, String permissionString, boolean required, String popupMessage) {
        String[] permission = permissionString.split(":");
        PPPermissionManager permissionManager = new PPPermissionManager(this);
        permissionManager.setPermission(permission);
        // Unlike the check path, required comes from the caller, and the guide-dialog setting is
        // left at the manager's default.
        permissionManager.setRequiredFor23More(required);

        // The two characters backslash and n become a real newline. For example, Line1\nLine2 sent
        // as plain text shows as two lines in the popup.
        popupMessage = popupMessage.replace("\\n", "\n");
        permissionManager.setPopupMessageFor23Less(popupMessage);
        permissionManager.checkPermission(new PPUnityWrapperCallback<>(this, requestId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to PPCallbackManager, so the SDK screens started with this
        // activity as host can finish their flows.
        PPCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the flag set one API level at a time, and a device below Ice Cream Sandwich ends up
     * with 0. The flags are set only once, from onCreate.
     */
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        int options = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            options |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            options |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            options |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            options |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            options |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive mode keeps the navigation bar hidden while the user interacts, until they
            // swipe from the screen edge.
            options |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }

        decorView.setSystemUiVisibility(options);
    }
}
