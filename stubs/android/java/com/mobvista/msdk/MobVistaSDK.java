/*
 * Stand-in for the MobVista ad SDK (not served; ad SDKs are not rebuilt here): it keeps the app's
 * id and key once initialized, and the app's context for its device helpers.
 */
package com.mobvista.msdk;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class MobVistaSDK {
    private Map<String, String> configuration;

    public Map<String, String> getMVConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", appId);
        map.put("app_key", appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Activity activity) {
        this.configuration = configuration;
        com.mobvista.msdk.base.b.a.c().context = activity.getApplicationContext();
    }

    public boolean isInitialized() {
        return configuration != null;
    }
}
