/*
 * Checks that a PPConfig, built either from one JSON string or through the fluent per-area
 * builders, sets on apply the values read back through the app, network, screen, purchase, EULA,
 * member and external static accessors. It also checks that the chosen server, timeout and secret
 * survive a singleton reset and re-initialization, and that dev server addresses come from the
 * config map.
 */
package com.brareno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.brareno.app.PPApp;
import com.brareno.base.PPBase;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.util.PPSecureUtil;
import com.brareno.device.PPDevice;
import com.brareno.eula.PPEulaConfig;
import com.brareno.external.PPExternalConfig;
import com.brareno.external.model.Platform;
import com.brareno.member.PPMemberConfig;
import com.brareno.network.PPNetwork;
import com.brareno.network.PPNetworkConfig;
import com.brareno.network.model.PPApiServer;
import com.brareno.purchase.PPPurchaseConfig;
import com.brareno.purchase.model.PPStore;

import org.junit.Test;

public class PPConfigTest extends SdkTest {

    @Test
    public void oneJsonStringSetsEverySubConfig() throws Exception {
        // The app id is given as the string "2002" but read back as the number 2002, and the
        // orientation is embedded as its integer constant.
        new PPConfig.Builder(context).setConfigJsonString("{\"target_server\":\"REAL\", \"request_timeout\":2500,"
                + " \"app_id\":\"2002\", \"app_key\":\"key-2\", \"app_secret\":\"secret-2\","
                + " \"android_screen_orientation\":" + ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE + ","
                + " \"android_target_market\":\"TSTORE\", \"android_tstore_application_id\":\"OA001\","
                + " \"use_marketing_night\":true, \"enable_camera_gallery_profile\":true,"
                + " \"external_platform_code\":\"BAND\", \"external_platform_session_id\":\"s-9\"}").build().apply();

        assertEquals(PPApiServer.REAL, PPNetwork.getApiServer());
        assertEquals(2500, PPNetworkConfig.getRequestTimeout());
        assertEquals(2002, PPApp.getAppId());
        assertEquals("key-2", PPApp.getAppKey());
        assertEquals("secret-2", PPApp.getAppSecret());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, PPScreenConfig.getOrientation());
        assertEquals(PPStore.TSTORE, PPPurchaseConfig.getStore());
        // The android_tstore_application_id value is read back through getOnestoreAppId.
        assertEquals("OA001", PPPurchaseConfig.getOnestoreAppId());
        assertTrue(PPEulaConfig.useMarketingNight());
        assertTrue(PPMemberConfig.enableCameraGalleryProfile());
        assertEquals(Platform.BAND, PPExternalConfig.getPlatform());
        // The external UDID hashes the app id of the same config: App is applied first.
        assertEquals(PPSecureUtil.getMd5("band_id" + 2002 + "s-9"), PPDevice.Factory.getInstance().getUdid());
    }

    @Test
    public void fluentBuildersAndThePersistedServerChoice() throws Exception {
        // Each area builder returns to the top-level builder through and(), so several areas chain
        // into one build().
        new PPConfig.Builder(context)
                .App().setAppId(3003).setAppKey("k3").setAppSecret("s3")
                .and().Network().setApiServer(PPApiServer.TQ).setRequestTimeout(4000)
                .and().Eula().setUseMarketingNight(true)
                .and().build().apply();
        assertEquals(3003, PPApp.getAppId());
        assertTrue(PPEulaConfig.useMarketingNight());

        // A new process reads the stored choice back.
        resetSingletons();
        // After the reset, initialize has to restore the server, timeout and secret from storage,
        // since no builder is applied again.
        PPBase.Factory.getInstance().initialize(context);
        assertEquals(PPApiServer.TQ, PPNetwork.getApiServer());
        assertEquals(4000, PPNetworkConfig.getRequestTimeout());
        assertEquals("s3", PPApp.getAppSecret());
    }

    @Test
    public void devAddressesComeFromTheConfigMap() {
        // target_server is given as the number 0 here, which the assertion below expects to select
        // DEV.
        new PPConfig.Builder(context).setConfigJsonString("{\"target_server\":0,"
                + " \"develop_env_api_server_address\":\"127.0.0.1:1234\","
                + " \"develop_env_web_server_address\":\"127.0.0.1:5678\"}").build().apply();
        assertEquals(PPApiServer.DEV, PPNetwork.getApiServer());
        // The dev addresses are read back from the DEV constant itself rather than from the config
        // object.
        assertEquals("127.0.0.1:1234", PPApiServer.DEV.getAddress());
        assertEquals("127.0.0.1:5678", PPApiServer.DEV.getWebAddress());
    }
}
