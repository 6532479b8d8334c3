/*
 * Adds request parameters on top of what the parent class sets up. Fixed and device-derived values
 * go onto the given l request first. Then, if a settings object is found, optional identifiers and
 * the last known location are gathered into a JSON object. That object's string is passed through
 * a helper and sent as the dvi parameter. Three flags on the settings object, each compared with
 * 1, decide which optional fields go in.
 */
package com.mobvista.msdk.video.module.c;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.mobvista.msdk.base.common.net.l;
import com.mobvista.msdk.base.utils.b;

import org.json.JSONObject;

public final class a extends com.mobvista.msdk.base.common.net.a {

    @Override
    protected final void a(l request) {
        // The parent's setup runs first, and the parameters below are added to whatever it already
        // placed on the request.
        super.a(request);
        
        request.a("platform", "1");
        request.a("os_version", android.os.Build.VERSION.RELEASE);
        request.a("package_name", b.l(this.a));
        
        request.a("app_version_name", b.i(this.a));
        // Prefixing with an empty string turns the value into a String; the same idiom is used for
        // orientation, network type and the location numbers.
        request.a("app_version_code", "" + b.h(this.a));

        request.a("orientation", "" + b.f(this.a));
        request.a("model", b.c());
        request.a("brand", b.e());
        request.a("gaid", b.k());
        request.a("mnc", b.b());
        request.a("mcc", b.a());
        request.a("network_type", "" + b.n(this.a));
        request.a("language", b.e(this.a));
        request.a("timezone", b.h());
        request.a("useragent", b.g());
        request.a("sdk_version", "MAL_8.5.1");
        request.a("gp_version", b.o(a));
        // The two values are joined with an x, so 1080 and 1920 give 1080x1920.
        request.a("screen_size",
                b.j(this.a) + "x" + b.k(this.a));
    
        com.mobvista.msdk.b.b.a();
        com.mobvista.msdk.b.a setting = com.mobvista.msdk.b.b.b(com.mobvista.msdk.base.b.a.c().i());
        // Without a settings object the method stops here, so the request carries only the
        // parameters above and no dvi.
        if (setting == null) {
            return;
        }
    
        JSONObject deviceInfo = new JSONObject();
        try {
            // Each optional group is included only when its flag is exactly 1; any other value
            // leaves those keys out.
            if (setting.D() == 1) {
                deviceInfo.put("imei", b.b(this.a));
                deviceInfo.put("mac", b.g(this.a));
            }
            if (setting.E() == 1) {
                deviceInfo.put("android_id", b.c(this.a));
            }
            if (setting.X() == 1) {
                Location location = com.mobvista.msdk.base.b.a.c()
                        .f();
                // With the flag at 1 but no known location, all five location keys are simply
                // omitted.
                if (location != null) {
                    String latitude = "" + location.getLatitude();
                    String longitude = "" + location.getLongitude();
                    String time = "" + location.getTime();
                    String accuracy = "" + location.getAccuracy();
                    String provider = location.getProvider();
                    deviceInfo.put("lat", latitude);
                    deviceInfo.put("lng", longitude);
                    deviceInfo.put("gpst", time);
                    deviceInfo.put("gps_accuracy", accuracy);
                    deviceInfo.put("gps_type", provider);
                }
            }
            if (!TextUtils.isEmpty(deviceInfo.toString())) {
                // The serialized JSON goes through a helper, and dvi is added only when that
                // helper's output is non-empty.
                String encoded = com.mobvista.msdk.base.utils.a.b(deviceInfo.toString());
                if (!TextUtils.isEmpty(encoded))
                    request.a("dvi", encoded);
            }
        } catch (Exception e) {
            // Any exception from building the JSON or from the helpers is printed and swallowed,
            // and the parameters added so far stay on the request.
            e.printStackTrace();
        }
    }

    public a(Context context) {
        super(context);
    }
}
