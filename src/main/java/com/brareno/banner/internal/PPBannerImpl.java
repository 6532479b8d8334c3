/*
 * Runs the banner flows: a maintenance check chained from the game's own notice to the platform
 * notice, and a promotion flow that filters server banners before showing them. Each screen is
 * opened by starting PPActivity with a fragment class name and an argument bundle, using the
 * request code returned when a result callback is registered with PPCallbackManager. Dismissed
 * banners are remembered in the data cache as a JSON map from banner id to the day the hide ends.
 * searchBanner reads that map and prunes expired entries, and addBannerTodayHide, called by the
 * banner fragment, writes to it.
 */
package com.brareno.banner.internal;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.brareno.PPActivity;
import com.brareno.app.PPApp;
import com.brareno.banner.PPBanner;
import com.brareno.banner.api.PPBannerApi;
import com.brareno.banner.api.model.Banner;
import com.brareno.banner.api.model.Inspection;
import com.brareno.banner.fragment.PPBannerFragment;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPWebCloseFragment;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.base.util.PPDateUtil;
import com.brareno.network.api.model.YN;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PPBannerImpl implements PPBanner {

    private static PPLogger logger = PPLoggerFactory.getLogger(PPBanner.class);

    // preference for setting banner today hide
    private static final String KEY_BANNER_TODAY_HIDE = "KEY_BANNER_TODAY_HIDE";

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkMaintenanceBanner(final Activity activity, final PPCallback<Void> callback) {
        logger.i("checkMaintenance");
        // The game check's outcome is reinterpreted here: a cancel means the game banner was
        // shown, and anything else moves on to the platform check.
        checkGameMaintenance(activity, new PPCallback<Void>(callback) {
            @Override
            public void onSuccess(Void result) {
                // No game maintenance banner: the platform's maintenance is checked next.
                onFail(new PPException(0, "No Game Maintenance Banner"));
            }

            @Override
            public void onFail(PPException e) {
                // 게임 점검 배너가 노출된 경우 바로 실패로 처리
                if (e instanceof PPCancelException) {
                    // Reports failure with code -1 without running the platform check.
                    super.onFail(new PPException(-1, "Game Maintenance Banner"));
                } else {
                    // The pmang check runs when the game check shows no banner or fails with
                    // anything but a cancel.
                    checkPmangMaintenance(activity, new PPCallback<Void>(mCallback) {
                        @Override
                        public void onFail(PPException e) {
                            // App 강제 종료
                            super.onFail(new PPException(-1, "PP Maintenance Banner"));
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void openPromotionBanner(final Activity activity, String payload, final PPCallback<Void> callback) {
        logger.i("openPromotionBanner, payload : %s", payload);

        requestPromotionBanner(payload, new PPCallbackWrapped<Void, List<Banner>>(callback) {

            @Override
            public void onSuccess(List<Banner> bannerList) {
                // A null or empty filtered list, like a failed request below, ends as success with
                // null, so a missing promotion never fails the caller.
                if (bannerList != null && !bannerList.isEmpty()) {
                    Intent intent = new Intent(activity, PPActivity.class);
                    intent.putExtra("content", PPBannerFragment.class.getName());
                    intent.putExtra("bundle", new PPArguBundle()
                            .putString("banners", PPGsonManager.getInstance().toJson(bannerList))
                            .getBundle());
                    // The registered callback wraps the caller's callback so the banner screen's
                    // result reaches it.
                    activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<Void, Object>(mOriginal)));
                } else {
                    super.onOriginalSuccess(null);
                }
            }

            @Override
            public void onFail(PPException e) {
                logger.e("cannot load banners : ", e);

                super.onOriginalSuccess(null);
            }

        });
    }

    private void requestPromotionBanner(String payload, final PPCallback<List<Banner>> callback) {

        PPBannerApi.requestBanner(payload, new PPCallback<List<Banner>>(callback) {
            @Override
            public void onSuccess(List<Banner> bannerList) {
                // Filters the server list through searchBanner before it reaches the caller.
                mCallback.onSuccess(searchBanner(bannerList));
            }
        });
    }

    private void checkPmangMaintenance(final Activity activity, final PPCallback<Void> callback) {
        logger.i("checkPmangMaintenance");
        PPBannerApi.requestPmangMaintenance(new PPCallbackWrapped<Void, Inspection>(callback) {

            @Override
            public void onSuccess(Inspection inspection) {
                // The notice page is shown only when openYn is Y and this app id is not listed as
                // disabled; every other case, including a failed request, succeeds with null.
                if (inspection != null && inspection.getOpenYn() == YN.Y) {
                    String appId = Long.toString(PPApp.getAppId());
                    if (!inspection.isDisableApps(appId)) {
                        // 노출
                        Intent intent = new Intent(activity, PPActivity.class);
                        // Uses the plain web fragment with the notice URL as its address, not the
                        // banner fragment.
                        intent.putExtra("content", PPWebCloseFragment.class.getName());
                        intent.putExtra("bundle", new PPArguBundle()
                                .putString("address", inspection.getNotiUrl())
                                .getBundle());
                        activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<Void, Object>(mOriginal)));
                        return;
                    }
                }

                super.onOriginalSuccess(null);
            }

            @Override
            public void onFail(PPException e) {
                super.onOriginalSuccess(null);
            }

        });

    }

    private void checkGameMaintenance(final Activity activity, final PPCallback<Void> callback) {
        logger.i("checkGameMaintenance");
        PPBannerApi.requestGameMaintenance(new PPCallbackWrapped<Void, Banner>(callback) {

            @Override
            public void onSuccess(Banner banner) {
                // A null banner or an id of 0 means there is no game maintenance banner.
                if (banner != null && banner.getAppBannerId() != 0) {
                    List<Banner> bannerList = new ArrayList<>();
                    bannerList.add(banner);

                    String bannerJsonArray = PPGsonManager.getInstance().toJson(bannerList);

                    Intent intent = new Intent(activity, PPActivity.class);
                    intent.putExtra("content", PPBannerFragment.class.getName());
                    intent.putExtra("bundle", new PPArguBundle()
                            .putString("banners", bannerJsonArray)
                            .getBundle());
                    // Wrapped as a one-item JSON array because the banner fragment reads a list. A
                    // successful close of that screen is turned into a PPCancelException, so
                    // checkMaintenanceBanner can tell a shown banner apart from no banner.
                    activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<Void, Object>(mOriginal) {

                        @Override
                        public void onSuccess(Object data) {
                            // original cancelled
                            super.onFail(new PPCancelException());
                        }

                    }));
                } else {
                    super.onOriginalSuccess(null);
                }
            }

        });

    }

    /**
     * 배너 목록에서 숨김 기간이 아닌 배너들을 찾기. 단일 배너가 있으면 그 배너만 반환.
     */
    private List<Banner> searchBanner(List<Banner> bannerList) {
        List<Banner> searchedBannerList = new ArrayList<>();
        if (bannerList != null && !bannerList.isEmpty()) {
            Map<Long, Long> bannerTodayHideList = getBannerTodayHideList();

            // Banners are checked in order; a single banner discards everything collected so far,
            // skips the hide check and ends the loop. For example, [A shown, B hidden, C single,
            // D] gives [C], while [A shown, B hidden, D] gives [A, D].
            for (Banner banner : bannerList) {
                if (banner.getSingleYn() == YN.Y) {
                    searchedBannerList.clear();
                    searchedBannerList.add(banner);
                    break;
                }

                // This check may also prune an expired entry from the stored hide map and save it.
                if (canPopupBanner(bannerTodayHideList, banner.getAppBannerId())) {
                    searchedBannerList.add(banner);
                }
            }

        }
        return searchedBannerList;
    }

    private Map<Long, Long> getBannerTodayHideList() {
        String bannerTodayHide = PPDataCacheManager.getString(KEY_BANNER_TODAY_HIDE, null);

        // A missing or empty stored string gives a new empty map, so callers can add to or remove
        // from the result.
        return !TextUtils.isEmpty(bannerTodayHide)
                ? PPGsonManager.getInstance().<Map<Long, Long>>fromJson(bannerTodayHide, new TypeToken<Map<Long, Long>>() {
        }.getType())
                : new HashMap<Long, Long>();

    }

    private boolean canPopupBanner(Map<Long, Long> bannerTodayHideList, long bannerId) {
        // Example: a stored end day of 5 with today being 5 counts as expired, so the entry is
        // removed and saved and the banner is shown, while a stored 6 keeps it hidden. Ids with no
        // entry are always shown.
        Long invalidDay = bannerTodayHideList.get(bannerId);
        if (invalidDay != null) {
            if (invalidDay <= PPDateUtil.getTodayDay()) {
                bannerTodayHideList.remove(bannerId);
                PPDataCacheManager.putString(KEY_BANNER_TODAY_HIDE, PPGsonManager.getInstance().toJson(bannerTodayHideList));
            } else {
                return false;
            }
        }
        return true;
    }

    public void addBannerTodayHide(long bannerId, long invalidDay) {
        // Read-modify-write of the stored map; a second call for the same id replaces its end day.
        Map<Long, Long> bannerTodayHideList = getBannerTodayHideList();

        bannerTodayHideList.put(bannerId, invalidDay);
        PPDataCacheManager.putString(KEY_BANNER_TODAY_HIDE, PPGsonManager.getInstance().toJson(bannerTodayHideList));
    }

}
