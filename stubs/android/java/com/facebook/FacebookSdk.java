/* Stand-in for the Facebook SDK (not served): holds the app id the app sets. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static String applicationId;
    private static boolean initialized;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
