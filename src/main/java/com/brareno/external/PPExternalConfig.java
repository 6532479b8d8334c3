/*
 * Stores the identity of a user who signs in through an external platform (platform, session id,
 * access token, nickname, profile image URL) in PPDataCacheManager under the five public keys, and
 * reads it back through static getters. A Builder collects the values, either through setters or
 * from a config map, and build() wraps it. apply() then copies each non-empty value into the
 * cache. Once both a platform and a session id are cached, apply() derives an MD5 from them plus
 * the app id and installs it as the device's manual UDID. clean() removes all five keys.
 */
package com.brareno.external;

import android.text.TextUtils;

import com.brareno.app.PPApp;
import com.brareno.base.config.PPConfigAdapter;
import com.brareno.base.config.PPConfigBuilder;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.util.PPSecureUtil;
import com.brareno.device.PPDevice;
import com.brareno.device.internal.PPDeviceImpl;
import com.brareno.external.model.Platform;

import java.util.Map;

public class PPExternalConfig implements PPConfigAdapter {
    public static final String EXTERNAL_PLATFORM = "external_platform_code";
    public static final String EXTERNAL_PLATFORM_SESSION_ID = "external_platform_session_id";
    public static final String EXTERNAL_ACCESS_TOKEN = "external_access_token";
    public static final String EXTERNAL_NICKNAME = "external_nickname";
    public static final String EXTERNAL_PROFILE_IMG_URL = "external_profile_img_url";

    /**
     * Only non-null, non-empty values are written, so apply() can overwrite a cached value but
     * never clear one; clean() is the only way shown to remove them.
     */
    @Override
    public void apply() {
        // The enum name(), not its ordinal or code, is stored, so that getPlatform() can turn it
        // back with valueOf().
        if (configBuilder.mPlatform != null) {
            PPDataCacheManager.putString(EXTERNAL_PLATFORM, configBuilder.mPlatform.name());
            createUdid();
        }

        if (!TextUtils.isEmpty(configBuilder.mSessionId)) {
            PPDataCacheManager.putString(EXTERNAL_PLATFORM_SESSION_ID, configBuilder.mSessionId);
            // createUdid() reads both values back from the cache, so calling it again here makes
            // the hash use the session id just stored rather than whatever session was cached when
            // the platform branch ran.
            createUdid();
        }

        if (!TextUtils.isEmpty(configBuilder.mAccessToken)) {
            PPDataCacheManager.putString(EXTERNAL_ACCESS_TOKEN, configBuilder.mAccessToken);
        }

        if (!TextUtils.isEmpty(configBuilder.mNickname)) {
            PPDataCacheManager.putString(EXTERNAL_NICKNAME, configBuilder.mNickname);
        }

        if (!TextUtils.isEmpty(configBuilder.mProfileImageUrl)) {
            PPDataCacheManager.putString(EXTERNAL_PROFILE_IMG_URL, configBuilder.mProfileImageUrl);
        }
    }

    public static Platform getPlatform() {
        // With nothing cached this falls back to BAND; a cached string that is not a constant name
        // makes valueOf throw IllegalArgumentException.
        return Platform.valueOf(PPDataCacheManager.getString(EXTERNAL_PLATFORM, Platform.BAND.name()));
    }

    public static String getSessionId() {
        return PPDataCacheManager.getString(EXTERNAL_PLATFORM_SESSION_ID, null);
    }

    public static String getAccessToken() {
        return PPDataCacheManager.getString(EXTERNAL_ACCESS_TOKEN, null);
    }

    public static String getNickname() {
        return PPDataCacheManager.getString(EXTERNAL_NICKNAME, null);
    }

    public static String getProfileImgUrl() {
        return PPDataCacheManager.getString(EXTERNAL_PROFILE_IMG_URL, null);
    }

    /**
     * After this, getPlatform() returns BAND and the other getters return null.
     */
    public static void clean() {
        PPDataCacheManager.remove(EXTERNAL_PLATFORM);
        PPDataCacheManager.remove(EXTERNAL_PLATFORM_SESSION_ID);
        PPDataCacheManager.remove(EXTERNAL_ACCESS_TOKEN);
        PPDataCacheManager.remove(EXTERNAL_NICKNAME);
        PPDataCacheManager.remove(EXTERNAL_PROFILE_IMG_URL);
    }

    private void createUdid() {
        String exPlatform = PPDataCacheManager.getString(EXTERNAL_PLATFORM, null);
        // No UDID is set until both a platform and a session id are in the cache, whichever
        // apply() branch stored the second one.
        if (TextUtils.isEmpty(exPlatform)) {return;}
        String exSession = PPDataCacheManager.getString(EXTERNAL_PLATFORM_SESSION_ID, null);
        if (TextUtils.isEmpty(exSession)) {return;}

        // The hash input is the platform's code, then the app id, then the session, joined with no
        // separator; for KAKAO that is "kakaoid" followed by the app id and the session string.
        // The cast requires the device factory to return a PPDeviceImpl.
        String md5 = PPSecureUtil.getMd5(Platform.valueOf(exPlatform).code + PPApp.getAppId() + exSession);
        ((PPDeviceImpl) PPDevice.Factory.getInstance()).setManualUdid(md5);
    }

    /**
     * apply() reads the builder's fields when it runs, not when build() ran, so a change made to
     * the builder after build() still takes effect.
     */
    private final Builder configBuilder;

    PPExternalConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    public static class Builder extends PPConfigBuilder<PPExternalConfig> {
        private Platform mPlatform;
        private String mSessionId;
        private String mAccessToken;
        private String mNickname;
        private String mProfileImageUrl;

        public Builder setPlatform(Platform platform) {
            mPlatform = platform;
            return this;
        }

        public Builder setPlatform(int type) {
            // The int is an index into the declaration order, for example 3 gives NAVER; anything
            // outside 0 to 4 throws ArrayIndexOutOfBoundsException.
            mPlatform = Platform.values()[type];
            return this;
        }

        public Builder setSessionId(String sessionId) {
            mSessionId = sessionId;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            mAccessToken = accessToken;
            return this;
        }

        public Builder setNickName(String nickName) {
            mNickname = nickName;
            return this;
        }

        public Builder setProfileImgUrl(String profileImgUrl) {
            mProfileImageUrl = profileImgUrl;
            return this;
        }

        @Override
        public PPConfigBuilder setConfigMap(Map<String, Object> configMap) {
            if (configMap.containsKey(EXTERNAL_PLATFORM)) {
                Object code = configMap.get(EXTERNAL_PLATFORM);
                if (code instanceof Integer) {
                    int index = (Integer)code;
                    this.setPlatform(Platform.values()[index]);
                } else if (code instanceof String) {
                    this.setPlatform(Platform.valueOf((String)code));
                } else {
                    this.setPlatform((Platform)code);
                }
            }
            if (configMap.containsKey(EXTERNAL_PLATFORM_SESSION_ID)) {
                this.setSessionId((String) configMap.get(EXTERNAL_PLATFORM_SESSION_ID));
            }
            if (configMap.containsKey(EXTERNAL_ACCESS_TOKEN)) {
                this.setAccessToken((String) configMap.get(EXTERNAL_ACCESS_TOKEN));
            }
            if (configMap.containsKey(EXTERNAL_NICKNAME)) {
                this.setNickName((String) configMap.get(EXTERNAL_NICKNAME));
            }
            if (configMap.containsKey(EXTERNAL_PROFILE_IMG_URL)) {
                this.setProfileImgUrl((String) configMap.get(EXTERNAL_PROFILE_IMG_URL));
            }
            return this;
        }

        @Override
        public PPExternalConfig build() {
            return new PPExternalConfig(this);
        }
    }
}
