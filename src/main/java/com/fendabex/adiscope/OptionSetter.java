package com.fendabex.adiscope;

/**
 * SDK-wide options the app may set.
 */
public interface OptionSetter {
    /** Routes the SDK's calls through the CloudFront edge. */
    void setUseCloudFrontProxy(boolean enable);
}
