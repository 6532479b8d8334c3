/*
 * Collects device options in a Builder, from setters or from a config map, and writes them to
 * shared storage when apply is called. An option left unset stays null and is skipped, so the
 * stored value is kept, and a stored value that is absent reads as true. The share option goes
 * through the device singleton so that its cached UDID is reset; the IMEI option is written
 * directly and read back by useImei.
 */
package com.brareno.device;

import com.brareno.base.config.PPConfigAdapter;
import com.brareno.base.config.PPConfigBuilder;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.device.internal.PPDeviceImpl;

import java.util.Map;

public class PPDeviceConfig implements PPConfigAdapter {

    public static final String SHARE_UDID = "share_udid"; // default true
    public static final String USE_IMEI = "use_imei"; // default true
    private final Builder configBuilder;

    PPDeviceConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    @Override
    public void apply() {
        // Routed through PPDeviceImpl rather than written here, because its setter also clears the
        // in-memory UDID when the value changes; the cast relies on the factory returning that
        // class.
        if (configBuilder.mShareUdid != null) {
            PPDevice device = PPDevice.Factory.getInstance();
            ((PPDeviceImpl) device).setShareUdid(configBuilder.mShareUdid);
        }
        if (configBuilder.mUseImei != null) {
            PPDataCacheManager.putBoolean(PPDeviceConfig.USE_IMEI, configBuilder.mUseImei);
        }
    }

    public static boolean useImei() {
        return PPDataCacheManager.getBoolean(PPDeviceConfig.USE_IMEI, true);
    }

    public static class Builder extends PPConfigBuilder<PPDeviceConfig> {
        private Boolean mShareUdid; // default true
        private Boolean mUseImei; // default true

        public Builder setShareUdid(boolean value) {
            mShareUdid = value;
            return this;
        }

        public Builder setUseImei(boolean value) {
            mUseImei = value;
            return this;
        }

        @Override
        public Builder setConfigMap(Map<String, Object> configMap) {
            // A key that is present with a null or non-Boolean value throws, either on the cast or
            // on unboxing.
            if (configMap.containsKey(PPDeviceConfig.SHARE_UDID)) {
                setShareUdid((Boolean) configMap.get(PPDeviceConfig.SHARE_UDID));
            }
            if (configMap.containsKey(PPDeviceConfig.USE_IMEI)) {
                setUseImei((Boolean) configMap.get(PPDeviceConfig.USE_IMEI));
            }
            return this;
        }

        @Override
        public PPDeviceConfig build() {
            return new PPDeviceConfig(this);
        }
    }
}
