/*
 * Sends game events to the platform: Factory lazily builds the one PPAnalytics shared by the
 * process, and logTrackingEvent forwards each category and action to it.
 */
package com.brareno.analytics;

import android.content.Context;

import com.brareno.analytics.internal.PPAnalytics;

/**
 * Game events for the platform's statistics.
 */
public interface PPTracking {

    class Factory {
        private volatile static PPTracking instance = null;

        public static PPTracking getInstance() {
            // The volatile field and second null check let later calls skip the lock while still
            // creating only one instance.
            if (instance == null) {
                synchronized (PPTracking.class) {
                    if (instance == null)
                        instance = new PPAnalytics();
                }
            }

            return instance;
        }
    }

    void logTrackingEvent(Context context, String category, String action);
}
