/*
 * Moves the profile-image option from a builder into the persistent data cache. The Builder takes
 * the value from a setter or a config map, build() wraps the builder, and apply() stores the value
 * that enableCameraGalleryProfile() later reads.
 */
package com.brareno.member;

import com.brareno.base.config.PPConfigAdapter;
import com.brareno.base.config.PPConfigBuilder;
import com.brareno.base.manager.PPDataCacheManager;

import java.util.Map;

/**
 * Member options: whether the profile image can come from the camera or the gallery (default
 * false).
 */
public class PPMemberConfig implements PPConfigAdapter {
    public static final String ENABLE_CAMERA_GALLERY_PROFILE = "enable_camera_gallery_profile";

    private final Builder configBuilder;

    PPMemberConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    @Override
    public void apply() {
        // Skipping a null value means a builder that never set the option keeps the earlier stored
        // choice.
        if (configBuilder.mEnableCameraGalleryProfile != null) {
            PPDataCacheManager.putBoolean(ENABLE_CAMERA_GALLERY_PROFILE, configBuilder.mEnableCameraGalleryProfile);
        }
    }

    public static boolean enableCameraGalleryProfile() {
        // Returns false until some apply() has stored a value.
        return PPDataCacheManager.getBoolean(ENABLE_CAMERA_GALLERY_PROFILE, false);
    }

    public static class Builder extends PPConfigBuilder<PPMemberConfig> {
        /**
         * Boxed so that null can mean the option was never set.
         */
        private Boolean mEnableCameraGalleryProfile;

        public Builder setEnableCameraGalleryProfile(boolean value) {
            mEnableCameraGalleryProfile = value;
            return this;
        }

        @Override
        public Builder setConfigMap(Map<String, Object> configMap) {
            if (configMap.containsKey(ENABLE_CAMERA_GALLERY_PROFILE)) {
                // The map value must be a Boolean for this cast, and a missing key leaves the
                // builder's value alone.
                setEnableCameraGalleryProfile((Boolean) configMap.get(ENABLE_CAMERA_GALLERY_PROFILE));
            }
            return this;
        }

        @Override
        public PPMemberConfig build() {
            return new PPMemberConfig(this);
        }
    }
}
