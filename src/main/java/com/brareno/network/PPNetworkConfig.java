/*
 * Collects network settings in a Builder, either through setters or a config map, and writes them
 * into shared state when apply is called. apply only overwrites what was actually set: a null
 * server, empty DEV addresses or a null timeout leave earlier persisted values in place. The API
 * server goes through PPNetwork.setApiServer and the timeout into PPDataCacheManager, where
 * getRequestTimeout reads it for every new request task. DEV addresses are stored on the DEV enum
 * constant itself, so they apply process-wide.
 */
package com.brareno.network;

import android.text.TextUtils;

import com.brareno.base.config.PPConfigAdapter;
import com.brareno.base.config.PPConfigBuilder;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.network.model.PPApiServer;

import java.util.Map;

public class PPNetworkConfig implements PPConfigAdapter {

    public static final String API_SERVER = "target_server";
    public static final String DEVELOP_ENV_API_SERVER_ADDRESS = "develop_env_api_server_address";
    public static final String DEVELOP_ENV_WEB_SERVER_ADDRESS = "develop_env_web_server_address";
    public static final String REQUEST_TIMEOUT = "request_timeout";

    private final Builder configBuilder;

    PPNetworkConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    @Override
    public void apply() {

        if (configBuilder.mApiServer != null) {
            PPNetwork.setApiServer(configBuilder.mApiServer);
        }
        if (!TextUtils.isEmpty(configBuilder.mDevApiServerAddress)) {
            PPApiServer.DEV.setAddress(configBuilder.mDevApiServerAddress);
        }
        if (!TextUtils.isEmpty(configBuilder.mDevWebServerWebAddress)) {
            PPApiServer.DEV.setWebAddress(configBuilder.mDevWebServerWebAddress);
        }
        if (configBuilder.mRequestTimeout != null) {
            // The boxed Long lets null mean "not configured", so an explicit timeout of 0 is still
            // persisted.
            PPDataCacheManager.putLong(REQUEST_TIMEOUT, configBuilder.mRequestTimeout);
        }
    }

    public static long getRequestTimeout() {
        // Falls back to 10 * 1000 = 10000 when no timeout was ever applied.
        return PPDataCacheManager.getLong(REQUEST_TIMEOUT, 10 * 1000);
    }

    public static class Builder extends PPConfigBuilder<PPNetworkConfig> {
        private PPApiServer mApiServer;
        private String mDevApiServerAddress;
        private String mDevWebServerWebAddress;
        private Long mRequestTimeout;

        /**
         * API 서버 설정
         *
         * @param value 서버 CODE
         */
        public Builder setApiServer(PPApiServer value) {
            mApiServer = value;
            return this;
        }

        /**
         * API 서버 설정
         *
         * @param value 서버 CODE
         */
        public Builder setApiServer(int value) {
            // The int is an ordinal into PPApiServer.values(); an index outside the constant count
            // throws ArrayIndexOutOfBoundsException.
            mApiServer = PPApiServer.values()[value];
            return this;
        }

        /**
         * Local 의 주소를 설정해주세요
         *
         * @param value host:port
         */
        public Builder setDevApiServerAddress(String value) {
            mDevApiServerAddress = value;
            return this;
        }

        /**
         * Web 주소를 설정해주세요
         *
         * @param value http://host:port
         */
        public Builder setDevWebServerWebAddress(String value) {
            mDevWebServerWebAddress = value;
            return this;
        }

        /**
         * Request Timeout 설정
         */
        public Builder setRequestTimeout(long value) {
            mRequestTimeout = value;
            return this;
        }

        @Override
        public Builder setConfigMap(Map<String, Object> configMap) {
            // The server value may be an Integer ordinal, a constant name or a PPApiServer itself;
            // anything else fails the cast with ClassCastException.
            if (configMap.containsKey(API_SERVER)) {
                Object apiServerObj = configMap.get(API_SERVER);
                PPApiServer apiServer;
                if (apiServerObj instanceof Integer) {
                    int apiServerIndex = (Integer) apiServerObj;
                    apiServer = PPApiServer.values()[apiServerIndex];
                } else if (apiServerObj instanceof String) {
                    apiServer = PPApiServer.valueOf((String) apiServerObj);
                } else {
                    apiServer = (PPApiServer) apiServerObj;
                }

                // Unlike the builder setters, these DEV address writes happen right away while the
                // map is read, not later in apply.
                if (apiServer == PPApiServer.DEV) {
                    if (configMap.containsKey(DEVELOP_ENV_API_SERVER_ADDRESS)) {
                        PPApiServer.DEV.setAddress((String) configMap.get(DEVELOP_ENV_API_SERVER_ADDRESS));
                    }
                    if (configMap.containsKey(DEVELOP_ENV_WEB_SERVER_ADDRESS)) {
                        PPApiServer.DEV.setWebAddress((String) configMap.get(DEVELOP_ENV_WEB_SERVER_ADDRESS));
                    }
                    PPApiServer.DEV.setStaticAddress("qa-static.example");
                }
                // The chosen server itself is only kept in the builder and persisted by apply.
                setApiServer(apiServer);
            }

            if (configMap.containsKey(REQUEST_TIMEOUT)) {
                // Any number: the JSON config gives an Integer for small values.
                setRequestTimeout(((Number) configMap.get(REQUEST_TIMEOUT)).longValue());
            }

            return this;
        }

        @Override
        public PPNetworkConfig build() {
            return new PPNetworkConfig(this);
        }
    }
}
