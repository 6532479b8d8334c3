/* Stand-in for MobVista's app state: the app's context, its id and the last known location. */
package com.mobvista.msdk.base.b;

import android.content.Context;
import android.location.Location;

public class a {
    private static final a INSTANCE = new a();
    /** Set by the app (or a test). */
    public String appId = "";
    public Location location;
    /** The app's context, kept by MobVistaSDK.init. */
    public Context context;

    public static a c() {
        return INSTANCE;
    }

    /** The app id. */
    public String i() {
        return appId;
    }

    /** The last known location. */
    public Location f() {
        return location;
    }
}
