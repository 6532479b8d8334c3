/*
 * Carries one terms setting from a builder into the persistent data cache. The Builder takes the
 * value from a setter or a config map, build() wraps it, and apply() writes it, after which
 * useMarketingNight() reads it back.
 */
package com.brareno.eula;

import com.brareno.base.config.PPConfigAdapter;
import com.brareno.base.config.PPConfigBuilder;
import com.brareno.base.manager.PPDataCacheManager;

import java.util.Map;

/**
 * Terms options: whether the night-time advertising consent is offered (default false).
 */
public class PPEulaConfig implements PPConfigAdapter {
    public static final String USE_MARKETING_NIGHT = "use_marketing_night";

    private final Builder configBuilder;

    PPEulaConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    @Override
    public void apply() {
        // An unset value leaves whatever is stored untouched, so applying an empty builder changes
        // nothing.
        if (configBuilder.mUseMarketingNight != null) {
            PPDataCacheManager.putBoolean(USE_MARKETING_NIGHT, configBuilder.mUseMarketingNight);
        }
    }

    public static boolean useMarketingNight() {
        return PPDataCacheManager.getBoolean(USE_MARKETING_NIGHT, false);
    }

    public static class Builder extends PPConfigBuilder<PPEulaConfig> {
        /**
         * Boxed so that null can mean not set.
         */
        private Boolean mUseMarketingNight;

        public Builder setUseMarketingNight(boolean value) {
            mUseMarketingNight = value;
            return this;
        }

        @Override
        public Builder setConfigMap(Map<String, Object> configMap) {
            if (configMap.containsKey(USE_MARKETING_NIGHT)) {
                // Only a key present in the map overrides the value; a missing key keeps what the
                // setter already set.
                setUseMarketingNight((Boolean) configMap.get(USE_MARKETING_NIGHT));
            }
            return this;
        }

        @Override
        public PPEulaConfig build() {
            return new PPEulaConfig(this);
        }
    }
}
