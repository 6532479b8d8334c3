/*
 * Bridges Unity script calls to the PPSdk modules and carries results back to Unity as text
 * messages. Most methods pass their arguments to one PPSdk module, along with the Unity activity
 * from PPUnityReflection and a PPUnityCallback built from the caller's request key, so the answer
 * arrives later through that callback rather than as a return value; a few getters return
 * directly. Several calls, mostly ones that open screens, are posted to the main looper first. The
 * static UnityMessage helpers frame each reply as key|method|part|count|body and split long bodies
 * into 850-character pieces before handing them to UnityPlayer.UnitySendMessage. Subclasses supply
 * the abstract login, policy, profile, purchase and permission operations.
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brareno.PPConfig;
import com.brareno.PPSdk;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.base.util.PPJsonUtil;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.unity.PPUnityReflection;
import com.brareno.unity.callback.PPUnityCallback;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class PPFacade {

    /**
     * Shared by every facade instance and, being protected, also by subclasses such as
     * PPFacadeDirect, so all bridge calls log under this class.
     */
    protected static PPLogger logger = PPLoggerFactory.getLogger(PPFacade.class);

    /**
     * Largest body length per UnitySendMessage part; longer bodies are sent as several numbered
     * parts.
     */
    private static final int MESSAGE_LIMIT_LENGTH = 850;
    /**
     * Separator joined between the request key, method name, part number, part count and body, so
     * a receiver can split the header fields on it.
     */
    private static final String MESSAGE_SPLIT = "|";

    // Splits a message into chunks no longer than MESSAGE_LIMIT_LENGTH
    private static List<String> makeUnityMsgBody(String msg) {
        // A null message is treated as empty, so the length checks below never see null; an empty
        // message then yields an empty list.
        if (TextUtils.isEmpty(msg)) msg = "";
        String baseMsg = msg;
        List<String> unityMsgBodyList = new ArrayList<>();
        // Peels off full 850-character pieces while more than that remains; e.g. 2000 characters
        // give 850, 850 and a 300-character remainder, while exactly 1700 give two pieces because
        // the loop stops once 850 or fewer are left.
        while (baseMsg.length() > MESSAGE_LIMIT_LENGTH) {
            unityMsgBodyList.add(baseMsg.substring(0, MESSAGE_LIMIT_LENGTH));
            baseMsg = baseMsg.substring(MESSAGE_LIMIT_LENGTH);
        }
        // Tests the original message rather than the remainder, so the last piece is added
        // whenever the input was non-empty, and inputs of 850 characters or fewer become a single
        // piece.
        if (msg.length() > 0)
            unityMsgBodyList.add(baseMsg);
        return unityMsgBodyList;
    }

    // Sends each chunk as "head + partNo|partCount|body"
    private static void sendUnitySplitsMessage(String unityMsgHead, List<String> unityMsgBodyList) {
        // Part numbers are 1-based and every part carries the total, e.g. head "k1|login|" with
        // three pieces sends "k1|login|1|3|...", "k1|login|2|3|..." and "k1|login|3|3|...",
        // letting the receiver reassemble them in order.
        for (int msgNo = 0; msgNo < unityMsgBodyList.size(); msgNo++) {
            String unitySplitsMsg = unityMsgHead + (msgNo + 1) + MESSAGE_SPLIT + unityMsgBodyList.size() + MESSAGE_SPLIT + unityMsgBodyList.get(msgNo);
            logger.d("[UnitySplitMessage]" + unitySplitsMsg);
            // Each part goes to the OnEvent2 method of the Unity GameObject named BrareNo.
            UnityPlayer.UnitySendMessage("BrareNo", "OnEvent2", unitySplitsMsg);
        }
    }

    /**
     * Public entry point for replies: prefixes the body with the request key and method name, then
     * delivers it in one or more parts.
     */
    public static void UnityMessage(String requestKey, String method, String msg) {
        String unityMsgHead = requestKey + MESSAGE_SPLIT + method + MESSAGE_SPLIT;
        String unitySplitsMsg;
        // An empty or null body would produce no pieces and therefore no message at all, so this
        // branch sends a single part "1|1|" with an empty body and the receiver still gets a
        // reply.
        if (TextUtils.isEmpty(msg)) {
            unitySplitsMsg = unityMsgHead + "1|1|";
            UnityPlayer.UnitySendMessage("BrareNo", "OnEvent2", unitySplitsMsg);
        } else {
            List<String> unityMsgBodyList = makeUnityMsgBody(msg);
            sendUnitySplitsMessage(unityMsgHead, unityMsgBodyList);
        }
    }

    /**
     * Uses the fixed request key "main", the same key the listeners in initialize are created
     * with, for events that answer no particular request.
     */
    public static void UnityMessageToMain(String method, String msg) {
        UnityMessage("main", method, msg);
    }

    /**
     * Initializes PPSdk with the activity from PPUnityReflection and only afterwards attaches the
     * push-received, push-clicked, newbie and retry-purchase listeners, each a PPUnityCallback
     * under the "main" key with its own method name.
     */
    public void initialize(Activity activity) {
        logger.d("initialize");
        PPSdk.initialize(PPUnityReflection.getUnityActivity());
        PPSdk.setOnPushReceivedListener(new PPUnityCallback<>("main", "onPushReceived"));
        PPSdk.setOnPushClickedListener(new PPUnityCallback<>("main", "onPushClicked"));
        PPSdk.setOnNewbieListener(new PPUnityCallback<>("main", "onNewbie"));
        PPSdk.setOnRetryPurchaseListener(new PPUnityCallback<>("main", "onRetryPurchase"));
    }

    /**
     * Builds a PPConfig from the Unity activity and the raw JSON text, then installs it as the SDK
     * configuration.
     */
    void setProperties(final String jsonString) {
        logger.d("setProperties");
        PPSdk.setConfig(new PPConfig.Builder(PPUnityReflection.getUnityActivity()).setConfigJsonString(jsonString).build());
    }

    /**
     * Posting to the main looper means that on releases before Jelly Bean the AsyncTask class, if
     * not yet loaded, is first loaded on the main thread; on later releases the runnable does
     * nothing.
     */
    private void errorHandlingForUnity() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    try {
                        Class.forName("android.os.AsyncTask");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Uses the Member module's autoLogin, while autologinWithSNS below calls the Global module's;
     * either result returns under requestKey.
     */
    void autoLogin(String requestKey) {
        logger.d("autoLogin");
        PPSdk.Member().autoLogin(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
    }

    /**
     * Implemented by subclasses; the three-argument loginBySNS further down instead passes a
     * provider access token straight to the Global module.
     */
    abstract void loginBySNS(String requestKey, String provider);

    void autologinWithSNS(String requestKey) {
        logger.d("autologinWithSNS");
        PPSdk.Global().autoLogin(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
    }

    abstract void login(String requestKey);

    abstract void logout(String requestKey);

    abstract void logoutWithSNS(String requestKey);

    abstract void unregisterAnonymousUser(String requestKey);

    abstract void certifyValidAccount(String eventCode, String requestKey);

    void setPublisherPolicy(boolean policyResponse) {
        logger.d("setPublisherPolicy");
        PPSdk.Eula().setPublisherPolicy(policyResponse);
    }

    void setAgreeAllPolicy(boolean allAgree) {
        logger.d("setAgreeAllPolicy");
        PPSdk.Eula().setAgreeAllPolicy(allAgree);
    }

    /**
     * Posted to the main looper, so the check starts after this method returns and its outcome
     * reaches Unity only through the callback.
     */
    void checkImeiTerms(final String requestKey) {
        logger.d("checkImeiTerms");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Eula().checkImeiTerms(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
            }
        });
    }

    abstract void checkPublisherPolicy(String requestKey);

    abstract void openTermsAndPolicy(String requestKey);

    /**
     * The two flags are captured as finals and applied together on the main thread; because the
     * update is queued, isAdvertiseTerm and isAdvertiseNightTerm read right after this call may
     * not reflect it yet.
     */
    void setAdvertisePolicy(final boolean adPolicyAgree, final boolean adNightPolicyAgree) {
        logger.d("setAdvertisePolicy");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Eula().updateAdvertiseAgree(adPolicyAgree, adNightPolicyAgree);
            }
        });
    }

    /**
     * Read synchronously from the Eula module and returned to the caller, unlike the
     * callback-based calls.
     */
    boolean isAdvertiseTerm() {
        return PPSdk.Eula().isAdvertiseTerm();
    }

    boolean isAdvertiseNightTerm() {
        return PPSdk.Eula().isAdvertiseNightTerm();
    }

    void setExternReferrer() {
    }

    abstract void openPersonCert(String requestKey, String eventCode);

    abstract void openDashboard(String requestKey);

    abstract void shareInvitation(boolean isReview, String requestKey);

    abstract void openMergeToPmangID(String requestKey);

    abstract void openProfile(String profileType, String requestKey);

    abstract void openProfileImage(boolean isPermissionAllow, String noPermissionMessage, String requestKey);

    void openFriendBlock(final String requestKey) {
        logger.d("openFriendBlock");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Member().openFriendBlock(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
            }
        });
    }

    abstract void openCustomerCenter(String category, String requestKey);

    /**
     * Uses a raw PPUnityCallback, so the full profile goes back under requestKey without the
     * profile_type text that getProfile appends.
     */
    void getProfileAll(String requestKey) {
        logger.d("getProfileAll");
        PPSdk.Member().getProfile(new PPUnityCallback(requestKey));
    }

    void getProfile(final String profileType, String requestKey) {
        logger.d("getProfile:" + profileType);
        PPSdk.Member().getProfile(profileType, new PPUnityCallback<Map<String, String>>(requestKey) {
            @Override
            public void onSuccess(Map<String, String> result) {
                String resultJson = PPGsonManager.getInstance().toJson(result);
                // Appends the requested type after the Gson text, e.g. a map serialized as
                // {"nick":"a"} with type "basic" becomes {"nick":"a"}, "profile_type":"basic",
                // which sendSuccessMessage then reports under requestKey.
                resultJson = resultJson + String.format(Locale.getDefault(), ", \"profile_type\":\"%s\"", profileType);
                sendSuccessMessage(resultJson);
            }
        });
    }

    /**
     * Remote push permission, kept apart from the local-push flag handled by setLocalPushAllow.
     */
    void setPushAllow(boolean flag) {
        logger.d("setPushAllow : " + flag);
        PPSdk.PushRemote().updatePushAllow(flag);
    }

    boolean isPushAllow() {
        logger.d("isPushAllow");
        return PPSdk.PushRemote().isPushAllow();
    }

    void getPushToken(String requestKey) {
        logger.d("getPushToken");
        PPSdk.PushRemote().getPushToken(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
    }

    void getSubscribedToTopicPush(String requestKey) {
        PPSdk.PushRemote().getSubscribedToTopicPush(new PPUnityCallback<>(requestKey));
    }

    /**
     * Topic changes report nothing back to Unity; getSubscribedToTopicPush is the callback-based
     * way to read the subscription state.
     */
    void subscribeToTopicPush(String topicName) {
        PPSdk.PushRemote().subscribeToTopic(topicName);
    }

    void unsubscribeFromTopicPush(String topicName) {
        PPSdk.PushRemote().unsubscribeFromTopic(topicName);
    }

    void setLocalPushAllow(boolean flag) {
        logger.d("setLocalPushAllow : " + flag);
        PPSdk.PushLocal().setPushAllow(flag);
    }

    boolean isLocalPushAllow() {
        logger.d("isLocalPushAllow");
        return PPSdk.PushLocal().isPushAllow();
    }

    /**
     * The same alarmId is what cancelAlarm takes for this local push; jsonMessage is passed on
     * unchanged.
     */
    void registerAlarm(int alarmId, long intervalTime, String jsonMessage) {
        logger.d("registerAlarm");
        PPSdk.PushLocal().registerPush(PPUnityReflection.getUnityActivity(), alarmId, intervalTime, jsonMessage);
    }

    void cancelAlarm(int alarmId) {
        logger.d("cancelAlarm");
        PPSdk.PushLocal().cancelPush(PPUnityReflection.getUnityActivity(), alarmId);
    }

    String getPushClickInfo() {
        logger.d("getPushClickInfo");
        return PPSdk.Push().getPushClickInfo();
    }

    void cancelNotification(String pushType) {
        logger.d("cancelNotification");
        PPSdk.Push().cancelNotification(PPUnityReflection.getUnityActivity(), pushType);
    }

    void setBadgeCount(int badgeCount, long intervalTime) {
        logger.d("setBadgeCount, count: %d, intervalTime: %d", badgeCount, intervalTime);
        PPSdk.Badge().setBadgeCount(PPUnityReflection.getUnityActivity(), badgeCount, intervalTime);
    }

    int getBadgeCount() {
        logger.d("getBadgeCount");
        return PPSdk.Badge().getBadgeCount();
    }

    /**
     * The three shorter overloads fill the missing arguments with false for isFirstPay and null
     * for userPayload and delegate to the abstract four-argument purchase, so subclasses implement
     * only that one plus the ci variant.
     */
    void purchase(String storeInAppId, String requestKey) {
        purchase(storeInAppId, false, null, requestKey);
    }

    void purchase(String storeInAppId, boolean isFirstPay, String requestKey) {
        purchase(storeInAppId, isFirstPay, null, requestKey);
    }

    void purchase(String storeInAppId, String userPayload, String requestKey) {
        purchase(storeInAppId, false, userPayload, requestKey);
    }

    abstract void purchase(String storeInAppId, boolean isFirstPay, String userPayload, String requestKey);

    abstract void purchase(String storeInAppId, boolean isFirstPay, String userPayload, String ci, String ciIssueDate, String requestKey);

    void finishPurchase(String purchaseId, String requestKey) {
        logger.d("finishPurchase");
        PPSdk.Purchase().finishPurchase(PPUnityReflection.getUnityActivity(), purchaseId, new PPUnityCallback<>(requestKey));
    }

    void retryUnfinishedPurchase(String requestKey) {
        logger.d("retryUnfinishedPurchase");
        PPSdk.Purchase().retryUnfinishedPurchase(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
    }

    void request(final String path, String paramsJson, String method, boolean authorization, String extraInfo, final String requestKey) {
        logger.d("request");
        // paramsJson is converted into a map before the call; path is final so the success handler
        // can echo it.
        final Map<String, Object> paramMap = PPJsonUtil.convertJSONString(paramsJson);
        PPSdk.Auth().request(path, method, paramMap, authorization, new PPUnityCallback<String>(requestKey) {
            @Override
            public void onSuccess(String result) {
                // The reply is the raw result text with ,"path":"<path>" appended, so it names the
                // endpoint besides arriving under requestKey.
                sendSuccessMessage(result + String.format(Locale.getDefault(), ",\"path\":\"%s\"", path));
            }

        });
    }

    /**
     * Subclasses receive the permissions as one string and split it themselves; PPFacadeDirect
     * splits on colons.
     */
    abstract void grantPermissions(String requestKey, String permissionsString, boolean requiredFor23More, String popupMessageFor23Less);

    abstract void checkPPPermissions(String requestKey, String permissionString);

    void exportContacts(final String requestKey) {
        logger.d("exportContacts");
        PPSdk.Member().exportContacts(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
    }

    /**
     * Unlike exportContacts, this check is posted to the main looper before it reaches the Member
     * module.
     */
    void checkDeviceContacts(final String requestKey) {
        logger.d("checkDeviceContacts");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PPSdk.Member().checkDeviceContacts(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
            }
        });
    }

    /**
     * Returns the device value for itemKey synchronously.
     */
    String getInfoFromDevice(final String itemKey) {
        logger.d("getInfoFromDevice:" + itemKey);
        return PPSdk.Device().getInfoFromDevice(itemKey);
    }

    /**
     * Computed by PPDeviceUtil from the Unity activity rather than through a PPSdk module.
     */
    boolean checkSMSEnable() {
        logger.d("checkSMSEnable");
        return PPDeviceUtil.isAvailableSMS(PPUnityReflection.getUnityActivity());
    }

    /**
     * ci and ciIssueDate go to the External module alongside the provider credentials; the result
     * returns under requestKey.
     */
    void loginByExternProvider(final String requestKey, String provider, String providerUserSrl, String providerAccessToken, String ci, String ciIssueDate) {
        logger.d("loginByExternProvider");
        PPSdk.External().login(PPUnityReflection.getUnityActivity(), provider, providerUserSrl, providerAccessToken, ci, ciIssueDate, new PPUnityCallback<>(requestKey));
    }

    public void unregisterMemberByExternProvider(final String requestKey, String provider) {
        logger.d("unregisterMemberByExternProvider");
        PPSdk.External().unregister(PPUnityReflection.getUnityActivity(), provider, new PPUnityCallback<>(requestKey));
    }

    public void logoutByExternProvider(final String requestKey, String provider) {
        logger.d("logoutByExternProvider");
        PPSdk.External().logout(PPUnityReflection.getUnityActivity(), provider, new PPUnityCallback<>(requestKey));
    }

    /**
     * Unlike the other External calls here, revoke takes no activity.
     */
    public void revokeMemberByExternProvider(final String requestKey, String provider) {
        logger.d("revokeMemberByExternProvider");
        PPSdk.External().revoke(provider, new PPUnityCallback<>(requestKey));
    }

    abstract void openPromotionBanner(String requestKey, String payload);

    abstract void checkMaintenanceBanner(String requestKey);

    void loginByGuest(String requestKey) {
        logger.d("loginByGuest");
        PPSdk.Global().loginByGuest(PPUnityReflection.getUnityActivity(), new PPUnityCallback<>(requestKey));
    }

    void loginByMemberChoice(String requestKey, long memberId) {
        logger.d("loginByMemberChoice target member_id:" + memberId);
        PPSdk.Global().loginByMemberChoice(PPUnityReflection.getUnityActivity(), memberId, new PPUnityCallback<>(requestKey));
    }

    /**
     * Overload of the abstract loginBySNS that also hands the provider access token to the Global
     * module.
     */
    void loginBySNS(String requestKey, String provider, String accessToken) {
        logger.d("loginBySNS with provider access token");
        PPSdk.Global().loginBySns(PPUnityReflection.getUnityActivity(), provider, accessToken, new PPUnityCallback(requestKey));
    }

    void loginByAccessToken(String requestKey, String accessToken) {
        logger.d("loginByAccessToken with access token");
        PPSdk.Global().loginByAccessToken(PPUnityReflection.getUnityActivity(), accessToken, new PPUnityCallback<>(requestKey));
    }

    void unregisterBySNS(String requestKey) {
        logger.d("unregisterBySNS");
        PPSdk.Global().unregister(new PPUnityCallback<>(requestKey));
    }

    void revokeBySNS(String requestKey) {
        logger.d("revokeBySNS");
        PPSdk.Global().revoke(new PPUnityCallback<>(requestKey));
    }

    boolean isAvailableGuestLogin() {
        return PPSdk.Global().isAvailableGuestLogin();
    }

    /**
     * Only checks the permission against the Unity activity and does not request it;
     * grantPermissions is the requesting path.
     */
    boolean hasPermission(String permissionName) {
        logger.d("hasPermission, permission: %s", permissionName);
        return PPPermissionManager.hasPermission(PPUnityReflection.getUnityActivity(), permissionName);
    }

    void logTrackingEvent(String category, String action) {
        logger.d("logTrackingEvent, category: %s, action: %s", category, action);
        PPSdk.Tracking().logTrackingEvent(PPUnityReflection.getUnityActivity(), category, action);
    }
}
