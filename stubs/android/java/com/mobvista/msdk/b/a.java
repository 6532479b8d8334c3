/* Stand-in for MobVista's settings: which device fields the dvi block carries (1 = on). */
package com.mobvista.msdk.b;

public class a {
    public int deviceIds;
    public int androidId;
    public int location;

    /** Device ids (IMEI, MAC). */
    public int D() {
        return deviceIds;
    }

    /** ANDROID_ID. */
    public int E() {
        return androidId;
    }

    /** Location. */
    public int X() {
        return location;
    }
}
