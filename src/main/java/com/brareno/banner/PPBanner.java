package com.brareno.banner;

import android.app.Activity;

import com.brareno.banner.internal.PPBannerImpl;
import com.brareno.base.callback.PPCallback;

/**
 * Maintenance notices and promotion banners.
 */
public interface PPBanner {

    class Factory {
        private volatile static PPBanner instance = null;

        public static PPBanner getInstance() {
            if (instance == null) {
                synchronized (PPBanner.class) {
                    if (instance == null)
                        instance = new PPBannerImpl();
                }
            }

            return instance;
        }
    }

    /** Shows the game's or the platform's maintenance notice if there is one, and then fails. */
    void checkMaintenanceBanner(Activity activity, PPCallback<Void> callback);

    /** Shows the promotion banners for payload one by one; succeeds when they are done. */
    void openPromotionBanner(Activity activity, String payload, PPCallback<Void> callback);
}
