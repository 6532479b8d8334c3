/*
 * Checks how the device module builds and keeps its UDID, reads the phone number and maps the
 * locale. The shared UDID is 40 lowercase hex characters. It survives re-initialisation, and comes
 * back even after its cached UUID entry is removed. Turning sharing off gives a separate value. An
 * external platform session replaces it with an MD5 of a fixed prefix, the app id and the session
 * id. The device id is mixed in unless use_imei is turned off. Tests change the default Locale,
 * which is process-wide, so it is reset to US after each test.
 */
package com.brareno.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.brareno.SdkTest;
import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.util.PPSecureUtil;
import com.brareno.device.internal.PPDeviceImpl;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.external.PPExternalConfig;
import com.brareno.external.model.Platform;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequestBase;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.Map;

public class PPDeviceTest extends SdkTest {

    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void udidIsStableAndTheExternalSessionsUdidWins() throws Exception {
        String udid = PPDevice.Factory.getInstance().getUdid();
        // Forty lowercase hex digits. The same value is returned when "udid" is asked for by name.
        assertTrue(udid, udid.matches("[0-9a-f]{40}"));
        assertEquals(udid, PPDevice.Factory.getInstance().getInfoFromDevice("udid"));
        // Resetting the singletons and initializing again stands in for a restart of the app.
        resetSingletons();
        PPBase.Factory.getInstance().initialize(context);
        assertEquals("kept across restarts", udid, PPDevice.Factory.getInstance().getUdid());
        // With the cached "pp_uuid" entry removed, the same value still comes back, from a store
        // other than the settings.
        PPDataCacheManager.remove("pp_uuid");
        resetSingletons();
        PPBase.Factory.getInstance().initialize(context);
        assertEquals("kept in the app's file when the settings are cleared", udid, PPDevice.Factory.getInstance().getUdid());

        // With sharing off, the UDID is built from the separate "pp_alone_uuid" value and the
        // telephony device id, as the expectation below rebuilds it.
        new PPDeviceConfig.Builder().setShareUdid(false).build().apply();
        String alone = PPDevice.Factory.getInstance().getUdid();
        assertNotEquals(udid, alone);
        assertEquals(PPDeviceUtil.getUdid(PPDataCacheManager.getString("pp_alone_uuid", null),
                PPDeviceUtil.getTelephonyDeviceId(context, "DEFAULT")), alone);

        new PPExternalConfig.Builder().setPlatform(Platform.KAKAO).setSessionId("kakao-77").build().apply();
        // An external platform session overrides both other kinds. Its UDID is the MD5 of a fixed
        // prefix, the app id and the session id, joined in that order.
        assertEquals(PPSecureUtil.getMd5("kakaoid" + APP_ID + "kakao-77"), PPDevice.Factory.getInstance().getUdid());
    }

    @Test
    public void theDeviceIdGoesIntoTheUdidUnlessUseImeiIsOff() throws Exception {
        // The device module reads the phone of the context its class was first loaded with.
        Context phone = ((PPBase) ReflectionHelpers.getStaticField(PPDeviceImpl.class, "Base")).getAppContext();
        shadowOf((android.app.Application) phone).grantPermissions("android.permission.READ_PRIVILEGED_PHONE_STATE");
        shadowOf((TelephonyManager) phone.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("350000000000007");
        new PPDeviceConfig.Builder().setShareUdid(false).build().apply();
        String withId = PPDevice.Factory.getInstance().getUdid();
        String uuid = PPDataCacheManager.getString("pp_alone_uuid", null);
        // The separate UUID is read back so the expected value can be built from it and the device
        // id.
        assertEquals(PPDeviceUtil.getUdid(uuid, "350000000000007"), withId);

        // The app started again with use_imei off.
        resetSingletons();
        PPBase.Factory.getInstance().initialize(context);
        // After the restart only use_imei is turned off, and the UUID stays the same.
        new PPDeviceConfig.Builder().setUseImei(false).build().apply();
        // With use_imei off, the device id is replaced by an empty string.
        assertEquals(PPDeviceUtil.getUdid(uuid, ""), PPDevice.Factory.getInstance().getUdid());
    }

    @Test
    public void phoneNumberIsReadInTheLocalForm() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("+821012345678");
        // A number with the +82 prefix is returned in local form, with that prefix replaced by a
        // leading 0.
        assertEquals("01012345678", PPDevice.Factory.getInstance().getInfoFromDevice("phone"));
    }

    @Test
    public void theLocaleCodeGoesOutAsLocalCd() throws Exception {
        Locale.setDefault(Locale.KOREA);
        // The echo endpoint sends back the parameters it received, so the test can see what every
        // request carries.
        PPRequestBase<JsonResult<Map<String, Object>>> request = new PPRequestBase<>(HttpScheme.HTTPS, HttpMethod.GET, "/echo",
                new TypeToken<JsonResult<Map<String, Object>>>() {
                });
        Recorder<Map<String, Object>> got = new Recorder<>();
        PPNetwork.requestCallback(request, got);
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) await(got).value.get("params");
        // A Korean default locale is sent as local_cd KOR.
        assertEquals("KOR", params.get("local_cd"));
        Locale.setDefault(Locale.JAPAN);
        assertEquals("JPN", PPDeviceUtil.getLocaleCode().name());
        Locale.setDefault(Locale.FRANCE);
        // A locale with no code of its own, such as French, falls back to ENG.
        assertEquals("ENG", PPDeviceUtil.getLocaleCode().name());
    }
}
