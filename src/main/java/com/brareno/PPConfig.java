package com.brareno;

import android.content.Context;

import com.brareno.app.PPAppConfig;
import com.brareno.base.PPBase;
import com.brareno.base.config.PPConfigBuilder;
import com.brareno.base.config.PPOptionConfig;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.util.PPJsonUtil;
import com.brareno.device.PPDeviceConfig;
import com.brareno.eula.PPEulaConfig;
import com.brareno.external.PPExternalConfig;
import com.brareno.member.PPMemberConfig;
import com.brareno.network.PPNetworkConfig;
import com.brareno.purchase.PPPurchaseConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The SDK's settings, made of one sub-config per module. Set them through the sub-builders
 * (new PPConfig.Builder(ctx).App().setAppId(1).and().Network()...) or all at once from one flat
 * JSON map (setConfigJsonString), then build() and apply().
 */
public class PPConfig {

    private final Context mContext;
    private final List<PPConfigBuilder<?>> mBuilders;

    private PPConfig(Builder builder) {
        mContext = builder.mContext;
        // App comes first: the external config hashes the app id into the manual UDID.
        mBuilders = Arrays.<PPConfigBuilder<?>>asList(builder.mApp, builder.mOption, builder.mScreen, builder.mNetwork,
                builder.mPurchase, builder.mDevice, builder.mExternal, builder.mEula, builder.mMember);
    }

    /**
     * Initializes the base first, since settings are stored through it, then applies every
     * sub-config; each stores only the values that were set.
     */
    public void apply() {
        PPBase.Factory.getInstance().initialize(mContext);
        for (PPConfigBuilder<?> builder : mBuilders) {
            builder.build().apply();
        }
    }

    public static class Builder {
        private final Context mContext;
        private final PPAppConfig.Builder mApp = new PPAppConfig.Builder();
        private final PPOptionConfig.Builder mOption = new PPOptionConfig.Builder();
        private final PPScreenConfig.Builder mScreen = new PPScreenConfig.Builder();
        private final PPNetworkConfig.Builder mNetwork = new PPNetworkConfig.Builder();
        private final PPPurchaseConfig.Builder mPurchase = new PPPurchaseConfig.Builder();
        private final PPDeviceConfig.Builder mDevice = new PPDeviceConfig.Builder();
        private final PPExternalConfig.Builder mExternal = new PPExternalConfig.Builder();
        private final PPEulaConfig.Builder mEula = new PPEulaConfig.Builder();
        private final PPMemberConfig.Builder mMember = new PPMemberConfig.Builder();

        public Builder(Context context) {
            mContext = context;
        }

        /** Hands the one flat map to every sub-builder; each takes its own keys. */
        public Builder setConfigJsonString(String json) {
            Map<String, Object> configMap = PPJsonUtil.convertJSONString(json);
            for (PPConfigBuilder<?> builder : Arrays.<PPConfigBuilder<?>>asList(mApp, mOption, mScreen, mNetwork,
                    mPurchase, mDevice, mExternal, mEula, mMember)) {
                builder.setConfigMap(configMap);
            }
            return this;
        }

        public PPAppConfig.Builder App() {
            return with(mApp);
        }

        public PPOptionConfig.Builder Option() {
            return with(mOption);
        }

        public PPScreenConfig.Builder Screen() {
            return with(mScreen);
        }

        public PPNetworkConfig.Builder Network() {
            return with(mNetwork);
        }

        public PPPurchaseConfig.Builder Purchase() {
            return with(mPurchase);
        }

        public PPDeviceConfig.Builder Device() {
            return with(mDevice);
        }

        public PPExternalConfig.Builder External() {
            return with(mExternal);
        }

        public PPEulaConfig.Builder Eula() {
            return with(mEula);
        }

        public PPMemberConfig.Builder Member() {
            return with(mMember);
        }

        private <B extends PPConfigBuilder<?>> B with(B builder) {
            builder.setBuilder(this);
            return builder;
        }

        public PPConfig build() {
            return new PPConfig(this);
        }
    }
}
