/*
 * Initializes the MobVista SDK for one app id and sets a network operator. It then passes two
 * fresh l objects to a and checks the params the test expects on each. The first gets the app id,
 * package, version name, mcc and mnc, and the advertising id, but no dvi. The second is filled
 * after settings with deviceIds = 1 are stored for the app, and must carry dvi: a URL-safe Base64
 * string of UTF-8 JSON.
 */
package com.mobvista.msdk.video.module.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.base.common.net.l;
import com.mobvista.msdk.out.MobVistaSDKFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {

    @Test
    public void deviceAndAppParamsAndTheDeviceBlockTheSettingsSwitchOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
        sdk.init(sdk.getMVConfigurationMap("mv-app", "mv-key"), Robolectric.buildActivity(Activity.class).get());
        com.mobvista.msdk.base.b.a.c().appId = "mv-app";
        // The operator code is expected back split in two: its first three digits as mcc (450) and
        // the remaining two as mnc (05).
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("45005");
        l plain = new l();
        new a(context).a(plain);
        assertEquals("mv-app", plain.params.get("app_id"));
        assertEquals(context.getPackageName(), plain.params.get("package_name"));
        assertEquals("1.0", plain.params.get("app_version_name"));
        assertEquals("450", plain.params.get("mcc"));
        assertEquals("05", plain.params.get("mnc"));
        // The advertising id is read on another thread, because the client refuses calls made on
        // the main thread. That value must equal gaid.
        String adid = Executors.newSingleThreadExecutor().submit(() -> AdvertisingIdClient.getAdvertisingIdInfo(context).getId()).get();
        assertEquals(adid, plain.params.get("gaid"));
        assertFalse("no settings, no device block", plain.params.containsKey("dvi"));

        // Settings are stored under the same app id the SDK was initialized with; with deviceIds
        // set to 1, the next call is expected to add dvi.
        com.mobvista.msdk.b.a settings = new com.mobvista.msdk.b.a();
        settings.deviceIds = 1;
        com.mobvista.msdk.b.b.settings.put("mv-app", settings);
        l withDevice = new l();
        new a(context).a(withDevice);
        JSONObject device = new JSONObject(new String(Base64.decode(withDevice.params.get("dvi"), Base64.URL_SAFE), "UTF-8"));
        // Even with device ids switched on, the decoded block must carry the mac shown and must
        // leave android_id out.
        assertEquals("02:00:00:00:00:00", device.getString("mac"));
        assertFalse("the android id stays off", device.has("android_id"));
    }
}
