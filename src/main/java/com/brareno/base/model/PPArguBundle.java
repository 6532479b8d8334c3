/*
 * Wraps an Android Bundle so arguments can be added through chained calls: each put method stores
 * into the one wrapped bundle and returns the same wrapper, and getBundle hands that bundle back
 * for use.
 */
package com.brareno.base.model;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

public class PPArguBundle {
    /**
     * Never null after construction, since both constructors assign it.
     */
    private Bundle bundle;

    public PPArguBundle() {
        bundle = new Bundle();
    }

    /**
     * Keeps the caller's bundle itself rather than a copy, so later puts change that bundle; a
     * null argument yields a fresh empty one.
     */
    public PPArguBundle(Bundle bundle) {
        if (bundle != null) {
            this.bundle = bundle;
        } else {
            this.bundle = new Bundle();
        }
    }

    public PPArguBundle putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public PPArguBundle putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public PPArguBundle putChar(String key, char value) {
        bundle.putChar(key, value);
        return this;
    }

    public PPArguBundle putLong(String key, long value) {
        bundle.putLong(key, value);
        return this;
    }

    public PPArguBundle putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public PPArguBundle putStringArray(String key, String[] value) {
        bundle.putStringArray(key, value);
        return this;
    }

    public PPArguBundle putParcelable(String key, Parcelable value) {
        bundle.putParcelable(key, value);
        return this;
    }

    public PPArguBundle putSerializable(String key, Serializable value) {
        bundle.putSerializable(key, value);
        return this;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
