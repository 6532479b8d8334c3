/*
 * Checks how PPApp reports the app's identity and how it reacts to installed packages that the
 * platform server lists. The identity getters return the values SdkTest registers until a
 * PPAppConfig is applied, and that config overrides only the fields it sets. The crack-tool check
 * compares the server's list with the package manager. On a match it shows an exit dialog, and
 * only that dialog's positive button kills the process.
 */
package com.brareno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.SdkTest;
import com.brareno.app.request.api.PPAppApi;
import com.brareno.app.request.api.model.App;
import com.brareno.base.dialog.PPConfirmDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class PPAppTest extends SdkTest {

    /**
     * ShadowProcess only records kills, so they are cleared to keep one test's kill from showing
     * up in the next.
     */
    @After
    public void clearKills() {
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void identityComesFromTheStringsUnlessConfigured() throws Exception {
        assertEquals(APP_ID, PPApp.getAppId());
        assertEquals(APP_KEY, PPApp.getAppKey());
        assertEquals(APP_SECRET, PPApp.getAppSecret());
        assertEquals("Vegas Baccarat", PPApp.getAppName());
        assertEquals("1.0", PPApp.getAppVersionName());

        Recorder<App> info = new Recorder<>();
        PPAppApi.requestAppInfo(info);
        assertEquals("Vegas Baccarat", await(info).value.getAppTitle());
        assertEquals(APP_ID, info.value.getAppId());

        // Only the id and the secret are set; the key keeps its earlier value.
        new PPAppConfig.Builder().setAppId(42).setAppSecret("s42").build().apply();
        assertEquals(42, PPApp.getAppId());
        assertEquals(APP_KEY, PPApp.getAppKey());
        assertEquals("s42", PPApp.getAppSecret());
    }

    @Test
    public void anInstalledCrackToolEndsTheAppAfterTelling() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server's list is replaced by a single package name that is not installed yet.
        server.crackTools.clear();
        server.crackTools.add("com.cheat.engine");
        PPApp.checkCrackApp(activity);
        // Awaits a fresh request for the same list, which gives the check's own request time to be
        // answered before the test asserts that no dialog appeared.
        awaitServerCall();
        assertNull("nothing listed is installed", ShadowDialog.getLatestDialog());

        PackageInfo cheat = new PackageInfo();
        cheat.packageName = "com.cheat.engine";
        shadowOf(activity.getPackageManager()).installPackage(cheat);
        // The listed package is now installed, so the check shows the exit dialog with the exit
        // message, and nothing is killed until its positive button is pressed.
        PPApp.checkCrackApp(activity);
        PPConfirmDialog dialog = (PPConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.pp_app_exit_message), ((TextView) dialog.findViewById(R.id.pp_tv_message)).getText().toString());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        dialog.btnPositive.performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private void awaitServerCall() throws InterruptedException {
        Recorder<java.util.List<String>> list = new Recorder<>();
        PPAppApi.requestCrackApps(list);
        await(list);
    }
}
