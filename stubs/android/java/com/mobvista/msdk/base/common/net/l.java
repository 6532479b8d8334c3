/* Stand-in for a MobVista request's parameters. */
package com.mobvista.msdk.base.common.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class l {
    /** The parameters in the order they were added. */
    public final Map<String, String> params = new LinkedHashMap<>();

    /** Adds a parameter. */
    public void a(String key, String value) {
        params.put(key, value);
    }
}
