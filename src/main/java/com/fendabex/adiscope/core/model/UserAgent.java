/*
 * Immutable: all six values are set once in the constructor and there are no getters, so the
 * object is only read through its fields when it is turned into JSON.
 */
package com.fendabex.adiscope.core.model;

/** The app and device, sent as JSON in the user-agent header. */
public class UserAgent {
    private final String os;
    private final String osVersion;
    private final String model;
    private final String packageName;
    private final String appVersion;
    private final String sdkVersion;

    public UserAgent(String os, String osVersion, String model, String packageName, String appVersion, String sdkVersion) {
        this.os = os;
        this.osVersion = osVersion;
        this.model = model;
        this.packageName = packageName;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
    }
}
