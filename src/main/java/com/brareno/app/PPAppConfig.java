/*
 * Carries the app id, key and secret from the builder into PPDataCacheManager under the keys PPApp
 * reads. Each field stays null until it is set, either by its setter or by setConfigMap from the
 * flat JSON map, and apply() writes only the non-null fields.
 */
package com.brareno.app;

import com.brareno.base.config.PPConfigAdapter;
import com.brareno.base.config.PPConfigBuilder;
import com.brareno.base.manager.PPDataCacheManager;

import java.util.Map;

/**
 * The app's id, key and secret on the platform, read by PPApp. Unset values leave the stored
 * ones as they are.
 */
public class PPAppConfig implements PPConfigAdapter {
    public static final String APP_ID = "app_id";
    public static final String APP_KEY = "app_key";
    public static final String APP_SECRET = "app_secret";

    private final Builder configBuilder;

    PPAppConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    @Override
    public void apply() {
        if (configBuilder.mAppId != null) {
            PPDataCacheManager.putLong(APP_ID, configBuilder.mAppId);
        }
        if (configBuilder.mAppKey != null) {
            PPDataCacheManager.putString(APP_KEY, configBuilder.mAppKey);
        }
        if (configBuilder.mAppSecret != null) {
            PPDataCacheManager.putString(APP_SECRET, configBuilder.mAppSecret);
        }
    }

    public static class Builder extends PPConfigBuilder<PPAppConfig> {
        /**
         * This is Long rather than long so that null can mean not set; setAppId boxes the value.
         */
        private Long mAppId;
        private String mAppKey;
        private String mAppSecret;

        public Builder setAppId(long appId) {
            mAppId = appId;
            return this;
        }

        public Builder setAppKey(String appKey) {
            mAppKey = appKey;
            return this;
        }

        public Builder setAppSecret(String appSecret) {
            mAppSecret = appSecret;
            return this;
        }

        /** app_id may be a number or numeric text. */
        @Override
        public Builder setConfigMap(Map<String, Object> configMap) {
            if (configMap.containsKey(APP_ID)) {
                // String.valueOf followed by parseLong accepts 7 or "7". A value such as 7.0,
                // non-numeric text, or null (which becomes the text "null") throws
                // NumberFormatException out of setConfigMap.
                setAppId(Long.parseLong(String.valueOf(configMap.get(APP_ID))));
            }
            if (configMap.containsKey(APP_KEY)) {
                // The cast throws ClassCastException when the key holds a value that is not a
                // string.
                setAppKey((String) configMap.get(APP_KEY));
            }
            if (configMap.containsKey(APP_SECRET)) {
                setAppSecret((String) configMap.get(APP_SECRET));
            }
            return this;
        }

        @Override
        public PPAppConfig build() {
            return new PPAppConfig(this);
        }
    }
}
