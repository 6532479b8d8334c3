/* Stand-in for MobVista's settings store: each app's settings. */
package com.mobvista.msdk.b;

import java.util.HashMap;
import java.util.Map;

public class b {
    /** App id to its settings; set by the app (or a test). */
    public static final Map<String, a> settings = new HashMap<>();

    /** Loads the settings. */
    public static void a() {
    }

    /** The app's settings, or null. */
    public static a b(String appId) {
        return settings.get(appId);
    }
}
