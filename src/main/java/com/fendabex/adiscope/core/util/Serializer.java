/*
 * Holds one shared Gson-backed instance for JSON, plus static helpers that build the UserAgent
 * sent to the server and read or write string values in a private shared-preferences file.
 */
package com.fendabex.adiscope.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fendabex.adiscope.core.model.UserAgent;
import com.google.gson.Gson;

/**
 * JSON for the SDK's requests and files, its stored values, and what it tells the server about
 * itself.
 */
public class Serializer {
    private static final String SDK_VERSION = "1.0.0";
    private static final String PREFERENCES = "adiscope";
    /**
     * Created when the class loads, so getInstance needs no locking and every caller shares one
     * Gson.
     */
    private static final Serializer INSTANCE = new Serializer();

    private final Gson gson = new Gson();

    public static Serializer getInstance() {
        return INSTANCE;
    }

    public <T> T deserialize(String data, Class<T> type) {
        return gson.fromJson(data, type);
    }

    public String serialize(Object object) {
        return gson.toJson(object);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static UserAgent createUserAgent(Activity activity) {
        // Stays empty when the package lookup fails, so a UserAgent is still built.
        String appVersion = "";
        try {
            appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("no package info", e);
        }
        return new UserAgent("android", Build.VERSION.RELEASE, Build.MODEL, activity.getPackageName(), appVersion, SDK_VERSION);
    }

    /** The stored value, or null. */
    public static String getValue(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putValue(Context context, String key, String value) {
        // apply() writes to disk in the background; getValue on the same file sees the new value
        // at once, but it may not be on disk yet.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
