/*
 * Copies a Bundle's entries into a LinkedHashMap in the bundle's key order; a null bundle gives an
 * empty map that can still be modified.
 */
package com.fendabex.adiscope.core.util;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class BundleUtil {
    /** The bundle's entries; empty for null. */
    public static Map<String, Object> toMap(Bundle bundle) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.get(key));
            }
        }
        return map;
    }
}
