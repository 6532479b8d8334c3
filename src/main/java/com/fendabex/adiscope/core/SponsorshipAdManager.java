/*
 * Forwards the app's CloudFront proxy option to the shared AdiscopeManager instance, keeping no
 * state of its own.
 */
package com.fendabex.adiscope.core;

import com.fendabex.adiscope.OptionSetter;

/**
 * The app's option object (Adiscope.getOptionSetterInstance).
 */
public class SponsorshipAdManager implements OptionSetter {
    @Override
    public void setUseCloudFrontProxy(boolean enable) {
        AdiscopeManager.getInstance().setUseCloudFrontProxy(enable);
    }
}
