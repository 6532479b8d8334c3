/*
 * Runs rewarded video ads from several ad network adapters behind one load/show API, and passes
 * adapter callbacks on to one app listener on the main thread. A load fetches the server VideoInfo
 * once and caches it, creates adapters by reflection and asks every adapter to load. The load
 * succeeds when the first network of the requested unit loads, and fails when the last one fails.
 * A show fetches that unit's VideoUnitInfo, checks its server flags and runtime permissions, then
 * shows the first loaded network in the unit's order or waits for networks still loading. Boolean
 * flags guarded by one lock order these phases: a load asked for while a show is opening waits
 * until the ad opens or the show fails.
 */
package com.fendabex.adiscope.core.rewardvideo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.AdiscopeManager;
import com.fendabex.adiscope.core.network.ApiCall;
import com.fendabex.adiscope.core.network.ApiCallback;
import com.fendabex.adiscope.core.network.ApiResponse;
import com.fendabex.adiscope.core.cache.AnalyticsReporter;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.util.PermissionUtil;
import com.fendabex.adiscope.core.model.VideoInfo;
import com.fendabex.adiscope.core.model.VideoUnitInfo;
import com.fendabex.adiscope.core.offerwall.OfferwallAdImpl;
import com.fendabex.adiscope.core.offerwall.PermissionMgmtActivity;
import com.fendabex.adiscope.core.session.SessionManager;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdListener;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.reward.RewardedVideoAd;
import com.fendabex.adiscope.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the app-facing RewardedVideoAd and also as the listener given to every adapter it
 * creates, so adapter results come back here and drive the same flag state.
 */
public class RewardedVideoManager implements MediationRewardedVideoAdListener, RewardedVideoAd {

    /**
     * Used to initialize adapters, check permissions, register the permission receiver and start
     * the permission screen.
     */
    private final Activity activity;
    /**
     * Every listener callback is posted through this handler, so the app listener runs on the
     * activity's main looper whichever thread the adapter or network callback used.
     */
    private final Handler mainHandler;
    /**
     * True from an accepted loadUnit call until notifyAdLoaded or notifyLoadFailed; while it is
     * set, another load is rejected, and a show that opens or fails resumes a load that opening
     * held back.
     */
    private boolean loading;
    /**
     * Set and cleared together with loading; onAdLoaded reports success only while it is set, so
     * only the first qualifying load result reaches the listener.
     */
    private boolean loadPending;
    /**
     * Set only by notifyAdLoaded; a show uses it up by clearing it and a new load also clears it,
     * so each successful load allows at most one show.
     */
    private boolean loaded;
    /**
     * True from the moment show accepts a loaded ad until onAdOpened or a show failure; loadUnit
     * holds back adapter loading while it is set.
     */
    private boolean opening;
    /**
     * True from show until the ad closes or the show fails; while it is set, show returns false
     * without telling the listener.
     */
    private boolean showing;
    /**
     * Server list of networks and the unit-to-network mapping, fetched on the first load and
     * reused by every later load because nothing here clears it.
     */
    private VideoInfo videoInfo;
    private RewardedVideoAdListener listener;
    private final Object lock = new Object();
    /**
     * Created adapters keyed by the network name from VideoInfo; only adapters that report
     * initialized are kept, and a name already present is never created again.
     */
    private Map<String, MediationRewardedVideoAdAdapter> adapters = new HashMap<>();
    /**
     * Load-time parameters per network, taken from VideoInfo; the show paths build their own
     * bundles from the unit's VideoUnitInfo parameters instead.
     */
    private Map<String, Bundle> serverParams = new HashMap<>();
    /**
     * Per-unit data from the show-time query, kept so showAdapter, showPendingAdapter and
     * onRewarded can read its networks and reward values later.
     */
    private Map<String, VideoUnitInfo> unitInfos = new HashMap<>();
    /**
     * Networks of the current unit whose load result has not arrived yet; its size decides when a
     * load failure is final.
     */
    private Set<String> loadingNetworks = new HashSet<>();
    /**
     * Networks a show is waiting on because they were still loading when showAdapter walked the
     * unit; each load result removes one.
     */
    private Set<String> pendingNetworks = new HashSet<>();
    /**
     * Unit of the latest load call, empty after loadAll; isLoaded and show both compare against
     * it.
     */
    private String unitId = null;
    /** The unit of the show that is opening; a later load changes unitId, not this. */
    private String openingUnitId = null;

    /**
     * The handler is bound here to the activity's main looper, and the same activity is later
     * passed to every adapter.
     */
    public RewardedVideoManager(Activity activity) {
        this.activity = activity;
        this.mainHandler = new Handler(activity.getMainLooper());
    }

    ////////////////////////////////////////////////////////////// RewardedVideoAd API (input)
    //

    @Override
    public void loadAll() {
        Logger.logInfo("input.loadAll");
        synchronized (lock) {
            // An empty unit id marks a load for all created adapters; loadAdapters then treats
            // every adapter as part of the unit.
            loadUnit("");
        }
    }

    @Override
    public void load(String unitId) {
        Logger.logInfo("input.load : " + unitId);
        // The lock keeps the flag checks and updates of a load from interleaving with show or
        // isLoaded.
        synchronized (lock) {
            loadUnit(unitId);
        }

    }

    /**
     * Starts a load for one unit, or for all adapters when the id is empty; callers hold the lock.
     * A second load while one is running gets a failure through postLoadFailed, which leaves the
     * running load's flags untouched.
     */
    private void loadUnit(final String unitId) {
        if (loading) {
            postLoadFailed(AdiscopeError.INTERNAL_ERROR);
            return;
        }

        // The flags are set before the opening check so that a held-back load still counts as in
        // progress.
        loaded = false;
        loadPending = true;
        loading = true;
        this.unitId = unitId;
        // Returning here leaves loading set, and that is what notifyOpened and notifyShowFailed
        // check before they resume the load with this.unitId.
        if (opening) {
            return;
        }

        // Once VideoInfo is cached it is not fetched again, so later loads go straight to the
        // adapters.
        if (videoInfo != null) {
            loadAdapters(unitId);
            return;
        }
        // The request is queued until the session is ready; its callback passes the unit captured
        // here to loadAdapters.
        final ApiCall<VideoInfo> call = SessionManager.getApi().getVideoInfo();
        ApiCallback<VideoInfo> callback = new ApiCallback<VideoInfo>() {
            @Override
            public void onResponse(ApiCall<VideoInfo> call, ApiResponse<VideoInfo> response) {
                // A 401 is reported as an initialization failure, apart from other unsuccessful
                // responses.
                if (response.getCode() == 401) {
                    Logger.logDebug("Initialize failed.");
                    notifyLoadFailed(AdiscopeError.INITIALIZE_ERROR);
                    return;
                }

                if (!response.isSuccessful()) {
                    Logger.logDebug("Server response failed.");
                    notifyLoadFailed(AdiscopeError.INTERNAL_ERROR);
                    return;
                }

                // A successful response with no body means there is no server configuration, so
                // the load fails with a setting error and nothing is cached.
                if (response.getBody() == null) {
                    Logger.logDebug("Response body is empty");
                    notifyLoadFailed(AdiscopeError.SERVER_SETTING_ERROR);

                } else {
                    // Cached before the adapters load, so later loads skip this request even if
                    // this one ends in failure.
                    videoInfo = response.getBody();
                    loadAdapters(unitId);
                }
            }

            @Override
            public void onFailure(ApiCall<VideoInfo> call, Throwable t) {
                Logger.logDebug("Fail to query VideoInfo");
                notifyLoadFailed(AdiscopeError.NETWORK_ERROR);
            }
        };
        SessionManager.getInstance().runWhenSessionReady(call, callback);
    }

    @Override
    public boolean isLoaded(String unitId) {
        synchronized (lock) {
            // Only a load for a named unit can give true, because after loadAll the stored id is
            // empty. For example, after load("A") succeeds, isLoaded("A") is true and
            // isLoaded("B") is false until a show uses up the ad.
            boolean isLoaded = loaded && !TextUtils.isEmpty(unitId) && unitId.equals(this.unitId);
            Logger.logInfo("input.isLoaded : " + unitId + " : " + isLoaded);
            return isLoaded;
        }
    }

    /**
     * Returns false only when a show is already running; otherwise it returns true once a failure
     * has been posted or the unit query has been queued, so true does not mean an ad will play.
     */
    @Override
    public boolean show() {
        Logger.logInfo("input.show");
        boolean posted = false;
        synchronized (lock) {
            if (!showing) {
                // Captured now because the callbacks below run later, after a new load may have
                // replaced this.unitId.
                final String unitId = this.unitId;   // defensive copy
                // Without a loaded ad the show fails at once, before any flag is set.
                if (!loaded) {
                    notifyShowFailed(unitId, AdiscopeError.INTERNAL_ERROR);
                    posted = true;

                } else {
                    // The loaded ad is used up before the query, so another show needs a new load,
                    // and pending networks left by an earlier show are dropped.
                    opening = true;
                    openingUnitId = unitId;
                    showing = true;
                    loaded = false;
                    pendingNetworks.clear();

                    // A loadAll leaves the unit id empty, and the unit query needs a named unit,
                    // so the show fails here; notifyShowFailed clears the flags set just above.
                    if (TextUtils.isEmpty(unitId)) {
                        notifyShowFailed(unitId, AdiscopeError.INVALID_REQUEST);
                        posted = true;

                    } else {

                        // The unit's network order, server flags and reward values are fetched on
                        // every show, after the load has finished.
                        final ApiCall<VideoUnitInfo> call = SessionManager.getApi().getVideoUnitInfo(unitId);
                        ApiCallback<VideoUnitInfo> callback = new ApiCallback<VideoUnitInfo>() {
                            @Override
                            public void onResponse(ApiCall<VideoUnitInfo> call, ApiResponse<VideoUnitInfo> response) {
                                if (response.getCode() == 401) {
                                    Logger.logDebug("Initialize failed.");
                                    notifyShowFailed(unitId, AdiscopeError.INITIALIZE_ERROR);
                                    return;
                                }

                                if (!response.isSuccessful()) {
                                    Logger.logDebug("Server response failed.");
                                    notifyShowFailed(unitId, AdiscopeError.INTERNAL_ERROR);
                                    return;
                                }

                                VideoUnitInfo info = response.getBody();
                                if (info == null) {
                                    Logger.logDebug("Response body is empty");
                                    notifyShowFailed(unitId, AdiscopeError.INTERNAL_ERROR);
                                    return;
                                }
                                // Stored before the checks so that showAdapter, showPendingAdapter
                                // and onRewarded can find the unit's data later.
                                unitInfos.put(unitId, info);

                                // The checks run in this order, so an inactive unit reports a
                                // setting error even if it is also time limited or has no
                                // networks.
                                if (!info.isActive()) {
                                    notifyShowFailed(unitId, AdiscopeError.SERVER_SETTING_ERROR);
                                } else if (!info.isLive()) {
                                    notifyShowFailed(unitId, AdiscopeError.SERVER_SETTING_ERROR);
                                } else if (info.isTimeLimited()) {
                                    notifyShowFailed(unitId, AdiscopeError.TIME_LIMIT);
                                } else if (info.getNetworks().isEmpty()) {
                                    notifyShowFailed(unitId, AdiscopeError.NO_FILL);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                        && activity.getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {

                                    // Runtime permissions apply only on Android 6.0 or later with
                                    // a target above 5.1. The set joins the permissions of every
                                    // created adapter in the unit, so one missing permission sends
                                    // the user to the permission screen even when other networks
                                    // need none.
                                    Set<String> requiredPermissionSet = new HashSet<>();

                                    for (VideoUnitInfo.NetworkMeta networkMeta : info.getNetworks()) {
                                        // Networks with no created adapter add no permissions.
                                        if (adapters.containsKey(networkMeta.getName())) {
                                            MediationRewardedVideoAdAdapter adapter = adapters.get(networkMeta.getName());
                                            String[] permissions = adapter.getRequiredPermissions();
                                            for (String permission : permissions) {
                                                requiredPermissionSet.add(permission);
                                            }
                                        }
                                    }

                                    if (requiredPermissionSet.isEmpty()) {
                                        showAdapter(unitId);
                                    } else {
                                        String[] result = requiredPermissionSet.toArray(new String[requiredPermissionSet.size()]);
                                        // When every permission is already granted no screen is
                                        // shown; otherwise the request runs asynchronously and the
                                        // broadcast result leads to showAdapter or a failure.
                                        if (PermissionUtil.hasPermissions(activity, result)) {
                                            showAdapter(unitId);
                                        } else {
                                            ArrayList<String> permissionList = new ArrayList<>(requiredPermissionSet);
                                            requestPermissions(unitId, permissionList);
                                        }
                                    }
                                } else {
                                    // On older platforms or targets no permission request is made,
                                    // though showAdapter still checks each adapter's permissions.
                                    showAdapter(unitId);
                                }
                            }

                            @Override
                            public void onFailure(ApiCall<VideoUnitInfo> call, Throwable t) {
                                Logger.logDebug("Fail to query VideoUnitInfo");
                                notifyShowFailed(unitId, AdiscopeError.NETWORK_ERROR);
                            }
                        };
                        SessionManager.getInstance().runWhenSessionReady(call, callback);
                        posted = true;
                    }
                }
            }
            // Stays false only when showing was already set.
            return posted;
        }
    }

    /**
     * Passes the permission list to PermissionMgmtActivity and waits for a broadcast whose action
     * is the OfferwallAdImpl class name. That broadcast's Has_Permission extra decides between
     * showing and a no-fill failure, and an absent extra counts as false.
     */
    private void requestPermissions(final String unitId, ArrayList<String> permissions) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(OfferwallAdImpl.class.getName());
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (activity == null) {
                    Logger.logDebug("activity is null in requestPermission");
                    return;
                }

                // The receiver removes itself on the first broadcast, so each request handles a
                // single result.
                activity.unregisterReceiver(this);

                if (intent.getBooleanExtra("Has_Permission", false)) {
                    showAdapter(unitId);
                } else {
                    notifyShowFailed(unitId, AdiscopeError.NO_FILL);
                }

            }
        };
        // Registered before the activity starts, so the result broadcast cannot arrive before
        // anything is listening.
        activity.registerReceiver(receiver, intentFilter);
        Intent intent = new Intent(activity, PermissionMgmtActivity.class);
        intent.putStringArrayListExtra("Permission", permissions);
        // The outcome is read from the broadcast registered above.
        activity.startActivityForResult(intent, 0);

    }

    /**
     * Walks the unit's networks in server order and shows the first adapter that is loaded and has
     * its permissions; networks still loading are gathered so their load results can finish the
     * show. Example: with A failed, B still loading and C loaded, C is shown at once; had C failed
     * too, pendingNetworks would become {B} and B's onAdLoaded would show it.
     */
    private void showAdapter(String unitId) {
        VideoUnitInfo unitInfo = unitInfos.get(unitId);
        if (unitInfo != null) {
            Set<String> retrySet = new HashSet<>();
            for (VideoUnitInfo.NetworkMeta networkMeta : unitInfo.getNetworks()) {
                if (adapters.containsKey(networkMeta.getName())) {
                    // Holds this network's parameters from the unit data, not the load-time ones
                    // kept in the field of the same name.
                    Bundle serverParams = new Bundle();
                    for (Map.Entry<String, String> param : networkMeta.getServerParameters().entrySet()) {
                        serverParams.putString(param.getKey(), param.getValue());
                    }
                    MediationRewardedVideoAdAdapter adapter = adapters.get(networkMeta.getName());

                    // 5. 로드 된 어댑터를 확인하여 순서대로 보여준다
                    if (adapter.isLoaded(unitId, serverParams)) {
                        // A loaded adapter whose permissions are missing is skipped, not waited
                        // on.
                        String[] permissions = adapter.getRequiredPermissions();

                        if (PermissionUtil.hasPermissions(activity, permissions)) {
                            // The view is reported to the server just before the video starts, and
                            // the outcome of that report is ignored.
                            reportShow(unitId, networkMeta.getName());
                            Logger.logDebug("showVideo : " + adapter.getName());
                            adapter.showVideo(unitId, serverParams);
                            return;
                        } else {
                            Logger.logDebug("skip (because of permission) : " + networkMeta.getName());
                        }

                    } else {
                        // Only networks still loading are worth waiting for; networks whose load
                        // already failed are dropped.
                        if (loadingNetworks.contains(adapter.getName())) {
                            retrySet.add(adapter.getName());
                        } else {
                            Logger.logDebug("skip (because of failed to load) : " + networkMeta.getName());
                        }
                    }
                }
            }
            if (retrySet.size() > 0) {
                // From here only showPendingAdapter can finish this show, and opening and showing
                // stay set until a pending network shows or the last one fails.
                pendingNetworks = retrySet;
            } else {
                notifyShowFailed(unitId, AdiscopeError.NO_FILL);
            }
        } else {
            // Without the unit's data there is no network order, so the show fails as no fill.
            notifyShowFailed(unitId, AdiscopeError.NO_FILL);
        }
    }

    /**
     * Runs after every load result and acts only if that network is one the current show waits on:
     * it removes the network, tries to show it while still opening, and fails as no fill when none
     * remain pending. Example: with {A, B} pending, A failing leaves {B} and reports nothing; B
     * then loads and is shown, or fails and empties the set.
     */
    private void showPendingAdapter(MediationRewardedVideoAdAdapter adapter) {
        synchronized (lock) {
            if (pendingNetworks.contains(adapter.getName())) {
                pendingNetworks.remove(adapter.getName());
                if (opening) {   //광고 보여주기 시도 중인 경우에만
                    String unitId = openingUnitId;
                    VideoUnitInfo unitInfo = unitInfos.get(unitId);
                    for (VideoUnitInfo.NetworkMeta networkMeta : unitInfo.getNetworks()) {
                        // Names are compared here without regard to case, while adapters are
                        // looked up by exact name elsewhere.
                        if (networkMeta.getName().equalsIgnoreCase(adapter.getName())) {
                            Bundle serverParams = new Bundle();
                            for (Map.Entry<String, String> param : networkMeta.getServerParameters().entrySet()) {
                                serverParams.putString(param.getKey(), param.getValue());
                            }
                            if (adapter.isLoaded(unitId, serverParams)) {
                                String[] permissions = adapter.getRequiredPermissions();

                                if (PermissionUtil.hasPermissions(activity, permissions)) {
                                    reportShow(unitId, adapter.getName());
                                    Logger.logDebug("showVideo : " + adapter.getName());
                                    adapter.showVideo(unitId, serverParams);
                                    // Clearing the set makes load results from the other pending
                                    // networks do nothing, so only one video is shown.
                                    pendingNetworks.clear();

                                    return;
                                } else {
                                    Logger.logDebug("skip (because of permission) : " + networkMeta.getName());
                                }
                            } else {
                                Logger.logDebug("skip (because of failed to load) : " + networkMeta.getName());
                            }
                        }
                    }

                    // A failed candidate ends the show only when it was the last pending network;
                    // until then the others may still load.
                    if (pendingNetworks.size() == 0) {
                        notifyShowFailed(unitId, AdiscopeError.NO_FILL);
                    }
                }
            }
        }
    }

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        // Notify methods check the listener when a result comes in, so a listener set later gets
        // only the results that come after it is set.
        Logger.logInfo("input.setRewardedVideoAdListener");
        synchronized (lock) {
            this.listener = listener;
        }
    }

    ////////////////////////////////////////////////////////////// Mediation Internal (Network)
    //

    public void updateUserId() {
        // Sends the current encoded user id to every adapter already created; adapters created
        // later get it through initialize in loadAdapters.
        for (MediationRewardedVideoAdAdapter adapter : adapters.values()) {
            adapter.setUserId(AdiscopeManager.getInstance().getEncodedUserIdWithAdId());
        }
    }

    /**
     * Creates any missing adapters, finds which networks belong to the requested unit, marks them
     * as loading and asks every created adapter to load. Results then come through onAdLoaded and
     * onAdFailedToLoad; this method fails the load itself only for missing configuration, an
     * unknown unit or a unit with no created adapter.
     */
    private void loadAdapters(String unitId) {
        if (videoInfo == null) {
            notifyLoadFailed(AdiscopeError.SERVER_SETTING_ERROR);
            return;
        }

        if (videoInfo.getNetworks().isEmpty()) {
            notifyLoadFailed(AdiscopeError.SERVER_SETTING_ERROR);
            return;
        }

        // Cleared before the unit checks below, so an unknown or empty unit leaves nothing marked
        // as loading.
        loadingNetworks.clear();
        for (VideoInfo.NetworkMeta networkMeta : videoInfo.getNetworks()) {
            // Networks whose creation or initialization failed never enter the map, so each later
            // load tries them again.
            if (!adapters.containsKey(networkMeta.getName())) {
                // 1. 어댑터 인스턴스 생성
                Bundle params = new Bundle();
                for (Map.Entry<String, String> param : networkMeta.getServerParameters().entrySet()) {
                    params.putString(param.getKey(), param.getValue());
                }
                try {
                    // The network's package name is loaded as a class and built with its
                    // no-argument constructor; any exception, such as a missing class or a wrong
                    // type, only skips that network.
                    Class<?> adapterClass = RewardedVideoManager.class.getClassLoader().loadClass(networkMeta.getPackageName());
                    MediationRewardedVideoAdAdapter adapter = (MediationRewardedVideoAdAdapter) adapterClass.newInstance();
                    adapter.initialize(
                            activity,
                            AdiscopeManager.getInstance().getEncodedUserIdWithAdId(),
                            AdiscopeManager.getInstance().getCallbackTag(),
                            this,
                            params);
                    // Only adapters that report initialized are kept, together with their load
                    // parameters.
                    if (adapter.isInitialized()) {
                        adapters.put(networkMeta.getName(), adapter);
                        serverParams.put(networkMeta.getName(), params);
                    } else {
                        Logger.logError("initialize fail : " + adapter.getName());
                    }

                } catch (Exception e) {
                    Logger.logDebug("Adapter creation failed: " + networkMeta.getName() + ", " + e);
                }
            }
        }

        Logger.logDebug("adapterMap : " + adapters.keySet());

        List<String> unitNetworks;
        // For loadAll every created adapter counts as the unit; otherwise the unit's network list
        // comes from VideoInfo, and a unit missing there gives null.
        if (unitId.isEmpty()) {
            unitNetworks = new ArrayList<>();
            unitNetworks.addAll(adapters.keySet());
            Logger.logDebug("called loadAll");
        } else {
            unitNetworks = videoInfo.getUnitInfo().get(unitId);
        }
        // An unknown unit is an invalid request, while a known unit with no networks is a server
        // setting error.
        if (unitNetworks == null) {
            notifyLoadFailed(AdiscopeError.INVALID_REQUEST);
            return;
        }
        if (unitNetworks.isEmpty()) {
            notifyLoadFailed(AdiscopeError.SERVER_SETTING_ERROR);
            return;
        }

        // Networks listed for the unit that have no created adapter are left out, so the load
        // never waits on them.
        Set<String> initializedUnitNetworks = new HashSet<>();
        for (String networkName : unitNetworks) {
            if (adapters.containsKey(networkName)) {
                initializedUnitNetworks.add(networkName);
            }
        }

        Logger.logDebug("unitNetworks : " + unitNetworks);
        Logger.logDebug("initializedUnitNetworks : " + initializedUnitNetworks);

        // loadAd is called on every created adapter, not only the unit's, but only the unit's
        // networks are tracked, so results from other networks neither finish nor fail this load.
        loadingNetworks.addAll(initializedUnitNetworks);
        for (String networkName : adapters.keySet()) {
            Logger.logDebug("call loadAd : " + networkName);
            MediationRewardedVideoAdAdapter adapter = adapters.get(networkName);
            Bundle param = serverParams.get(networkName);
            adapter.loadAd(param);
        }

        // Adapters have already been asked to load, but with none of the unit's networks available
        // the load fails now; their later results find loadingNetworks empty and report nothing.
        if (initializedUnitNetworks.isEmpty()) {
            notifyLoadFailed(AdiscopeError.MEDIATION_ERROR);
        }

    }

    //////////////////////////////////////////////// MediationRewardedVideoAdListener (network callback)
    //

    @Override
    public void onInitializationSucceeded(MediationRewardedVideoAdAdapter adapter) {
        Logger.logDebug("onInitializationSucceeded: " + adapter.getName());
        // nothing to do
    }

    @Override
    public void onInitializationFailed(MediationRewardedVideoAdAdapter adapter, AdiscopeError error) {
        Logger.logError("onInitializationFailed: " + adapter.getName() + ", error: " + error);
        // already handled when isInitialized() returns false after initialize().
    }

    /**
     * The first load from one of the unit's networks finishes the load; later ones only shrink
     * loadingNetworks because notifyAdLoaded cleared loadPending. Every result, from any network,
     * is then offered to a waiting show.
     */
    @Override
    public void onAdLoaded(MediationRewardedVideoAdAdapter adapter) {
        Logger.logDebug("onAdLoaded: " + adapter.getName());
        if (loadPending) {
            if (loadingNetworks.contains(adapter.getName())) {
                notifyAdLoaded();
            }
        }
        loadingNetworks.remove(adapter.getName());
        showPendingAdapter(adapter);
    }

    @Override
    public void onAdFailedToLoad(MediationRewardedVideoAdAdapter adapter, AdiscopeError error) {
        Logger.logDebug("onAdFailedToLoad: " + adapter.getName() + ", error: " + error);
        // A failure is reported only when it comes from the last network still loading for the
        // unit. Example: with {A, B} loading, A failing leaves {B} and reports nothing; B failing
        // next, at size 1, fails the load.
        if (loading && loadingNetworks.size() == 1 && loadingNetworks.contains(adapter.getName())) {
            notifyLoadFailed(error);
        }
        // Removed after the size check, because that check counts this network among those still
        // loading.
        loadingNetworks.remove(adapter.getName());
        showPendingAdapter(adapter);
    }

    @Override
    public void onAdOpened(String unitId, MediationRewardedVideoAdAdapter adapter) {
        Logger.logDebug("onAdOpened: " + unitId + ", " + adapter.getName());

        Bundle params = new Bundle();
        // Analytics records the unit id in upper case with the network that opened the ad.
        params.putString("unitId", unitId.toUpperCase());
        params.putString("network", adapter.getName());
        AnalyticsReporter.getInstance().enqueue("rewardedVideoView", params);

        notifyOpened(unitId);
    }

    @Override
    public void onAdClosed(String unitId, MediationRewardedVideoAdAdapter adapter) {
        Logger.logDebug("onAdClosed: " + unitId + ", " + adapter.getName());
        notifyClosed(unitId);
    }

    @Override
    public void onRewarded(String unitId, MediationRewardedVideoAdAdapter adapter, RewardItem rewardItem) {
        Logger.logDebug("onRewarded: " + unitId + ", " + adapter.getName() + ", RewardItem: " + rewardItem.toString());
        // Reward type and amount come from the unit data stored during show, not from the
        // adapter's RewardItem, which is only logged.
        final String rewardUnit = unitInfos.get(unitId).getRewardUnit();
        final long rewardAmount = unitInfos.get(unitId).getRewardAmount();

        Bundle params = new Bundle();
        params.putString("unitId", unitId.toUpperCase());
        params.putString("network", adapter.getName());
        params.putString("rewardUnit", rewardUnit);
        params.putLong("rewardAmount", rewardAmount);
        AnalyticsReporter.getInstance().enqueue("rewardedVideoRewarded", params);
        // The listener gets a new item carrying those server values.
        notifyRewarded(unitId, new RewardItem() {
            /**
             * Returns the type associated with the reward item.
             */
            @Override
            public String getType() {
                return rewardUnit;
            }

            /**
             * Returns the amount associated with the reward item.
             */
            @Override
            public long getAmount() {
                return rewardAmount;
            }
        });
    }

    @Override
    public void onAdFailedToShow(String unitId, MediationRewardedVideoAdAdapter adapter, AdiscopeError error) {
        // Analytics is skipped when any argument is null, but the listener is still told of the
        // failure.
        if (unitId != null && adapter != null && error != null) {
            Logger.logDebug("onAdFailedToShow: " + unitId + ", " + adapter.getName() + ", error: " + error);

            Bundle params = new Bundle();
            params.putString("unitId", unitId.toUpperCase());
            params.putString("network", adapter.getName());
            params.putInt("errorCode", error.getCode());
            AnalyticsReporter.getInstance().enqueue("rewardedVideoFailToShow", params);
        }

        // A load deferred while opening resumes in notifyShowFailed, since onAdOpened will not
        // come for this show.
        notifyShowFailed(unitId, error);
    }


    //////////////////////////////////////////////// RewardedVideoAdListener (customer callback)
    //

    private void notifyAdLoaded() {
        // Clears both load flags and marks an ad ready to show; with no listener, the result lives
        // only in these flags.
        loadPending = false;
        loading = false;
        loaded = true;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo("output.onRewardedVideoAdLoaded");
                    listener.onRewardedVideoAdLoaded();
                }
            });
        }
    }

    private void notifyLoadFailed(final AdiscopeError error) {
        // loaded stays false as loadUnit left it, so isLoaded and show see no ad.
        loadPending = false;
        loading = false;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo("output.onRewardedVideoAdFailedToLoad : " + String.valueOf(error));
                    listener.onRewardedVideoAdFailedToLoad(error);
                }
            });
        }
    }

    /**
     * Reports a rejected load without touching any flag, so the load already running still
     * finishes normally.
     */
    private void postLoadFailed(final AdiscopeError error) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo("output.onRewardedVideoAdFailedToLoad : " + String.valueOf(error));
                    listener.onRewardedVideoAdFailedToLoad(error);
                }
            });
        }
    }

    private void notifyOpened(final String unitId) {
        // Clearing opening ends the period in which loads are held back; showing stays set until
        // the ad closes.
        opening = false;

        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo("output.onRewardedVideoAdOpened : " + unitId);
                    listener.onRewardedVideoAdOpened(unitId);
                }
            });
        }

        // A load asked for while the show was opening resumes for the latest requested unit, going
        // straight to loadAdapters because loadUnit already set its flags.
        if (loading) {
            loadAdapters(this.unitId);
        }
    }

    private void notifyClosed(final String unitId) {
        // Closing is what lets show run again after an ad has opened.
        showing = false;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo("output.onRewardedVideoAdClosed : " + unitId);
                    listener.onRewardedVideoAdClosed(unitId);
                }
            });
        }
    }

    private void notifyRewarded(final String unitId, final RewardItem item) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo("output.onRewarded : " + unitId + (item != null ? ", " + item.getType() + ", " + item.getAmount() : ""));
                    listener.onRewarded(unitId, item);
                }
            });
        }
    }

    private void notifyShowFailed(final String unitId, final AdiscopeError error) {
        // Both flags are cleared so show() can be called again after any failure. A load deferred
        // while this show was opening resumes below, as notifyOpened will not come.
        boolean resumeLoad = opening && loading;
        // resumeLoad was read before this point because clearing opening first would hide a
        // held-back load.
        opening = false;
        showing = false;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo("output.onRewardedVideoAdFailedToShow : " + unitId + ", " + String.valueOf(error));
                    listener.onRewardedVideoAdFailedToShow(unitId, error);
                }
            });
        }

        if (resumeLoad) {
            loadAdapters(this.unitId);
        }
    }

    /**
     * Sends the view report once the session is ready; both callbacks are empty, so a failed
     * report does not affect the show.
     */
    private void reportShow(String unitId, String network) {
        ApiCall<Void> call = SessionManager.getApi().sendVideoView(unitId, network);
        SessionManager.getInstance().runWhenSessionReady(call, new ApiCallback<Void>() {
            @Override
            public void onResponse(ApiCall<Void> call, ApiResponse<Void> response) {

            }

            @Override
            public void onFailure(ApiCall<Void> call, Throwable t) {

            }
        });
    }
}
