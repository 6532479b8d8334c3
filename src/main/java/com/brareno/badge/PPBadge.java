package com.brareno.badge;

import android.content.Context;

import com.brareno.badge.internal.PPBadgeImpl;

/**
 * The number on the app's launcher icon.
 */
public interface PPBadge {

    class Factory {
        private volatile static PPBadge instance = null;

        public static PPBadge getInstance() {
            if (instance == null) {
                synchronized (PPBadge.class) {
                    if (instance == null)
                        instance = new PPBadgeImpl();
                }
            }

            return instance;
        }
    }

    /**
     * Sets the icon's number now (intervalTime 0) or after intervalTime milliseconds; a new call
     * replaces one still waiting.
     */
    void setBadgeCount(Context context, int count, long intervalTime);

    /** The number last shown on the icon. */
    int getBadgeCount();
}
