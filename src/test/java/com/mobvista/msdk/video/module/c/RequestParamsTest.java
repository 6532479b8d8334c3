package com.mobvista.msdk.video.module.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.mobvista.msdk.base.common.net.l;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {

    @Test
    public void deviceAndAppParamsAndTheDeviceBlockTheSettingsSwitchOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        com.mobvista.msdk.base.b.a.c().appId = "mv-app";
        l plain = new l();
        new a(context).a(plain);
        assertEquals("mv-app", plain.params.get("app_id"));
        assertEquals(context.getPackageName(), plain.params.get("package_name"));
        assertEquals("1.0", plain.params.get("app_version_name"));
        assertFalse("no settings, no device block", plain.params.containsKey("dvi"));

        com.mobvista.msdk.b.a_2 settings = new com.mobvista.msdk.b.a_2();
        settings.deviceIds = 1;
        com.mobvista.msdk.b.b.settings.put("mv-app", settings);
        l withDevice = new l();
        new a(context).a(withDevice);
        JSONObject device = new JSONObject(new String(Base64.decode(withDevice.params.get("dvi"), Base64.URL_SAFE), "UTF-8"));
        assertEquals("02:00:00:00:00:00", device.getString("mac"));
        assertFalse("the android id stays off", device.has("android_id"));
    }
}
