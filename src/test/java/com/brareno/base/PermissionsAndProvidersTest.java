/*
 * Tests the permission flow started from a PluginMainActivity host, plus the two content
 * providers. PPPermissionManager reports an already granted permission at once. After a denial it
 * goes through a guide dialog, a PPActivity that makes the runtime request, a settings dialog and
 * a second prompt after returning from system settings, and in the end fails with
 * PPPermissionException. For apps that target below API 23, a consent popup replaces the runtime
 * request and its answer can be stored and reused. The last test reads the stored UUID through
 * PPProvider and checks the URI PPFileProvider builds for a temporary file.
 */
package com.brareno.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.brareno.PPActivity;
import com.brareno.PPFileProvider;
import com.brareno.R;
import com.brareno.ScreensTest;
import com.brareno.SdkTest;
import com.tortara.games.casino.plugins.activity.PluginMainActivity;
import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.base.dialog.PPPermissionGuideDialog;
import com.brareno.base.dialog.PPPermissionSettingDialog;
import com.brareno.base.exception.PPPermissionException;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.device.PPDevice;
import com.brareno.device.util.PPDeviceUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class PermissionsAndProvidersTest extends SdkTest {

    /**
     * The single permission every check in this class asks for.
     */
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS};

    private PluginMainActivity host;

    @Before
    public void startHost() {
        // A new host activity is built before each test, so no dialog or started intent carries
        // over.
        host = Robolectric.buildActivity(PluginMainActivity.class).setup().get();
    }

    @Test
    public void grantedPermissionsPassAtOnce() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(PPPermissionManager.hasPermission(host, Manifest.permission.READ_CONTACTS));
        Recorder<Void> callback = new Recorder<>();
        PPPermissionManager.checkPPPermissions(host, CONTACTS, callback);
        // The result is read right after the call, so a granted permission is reported
        // synchronously as a single success.
        assertEquals("[success]", callback.events.toString());
    }

    @Test
    public void aDenialLeadsToTheSettingsOrFails() throws Exception {
        shadowOf(context).denyPermissions(Manifest.permission.READ_CONTACTS);
        Recorder<Object> callback = new Recorder<>();
        // The raw cast lets a Recorder<Object> be passed where the method declares its own
        // callback type.
        PPPermissionManager.checkPPPermissions(host, CONTACTS, (Recorder) callback);
        PPPermissionGuideDialog guide = (PPPermissionGuideDialog) ShadowDialog.getLatestDialog();
        // For READ_CONTACTS the guide dialog shows the contacts row.
        assertTrue(guide.findViewById(R.id.pp_contact).getVisibility() == android.view.View.VISIBLE);
        guide.findViewById(R.id.pp_btn_allow).performClick();

        // Allow does not ask from the host. It starts a PPActivity, which makes the runtime
        // request.
        Intent asked = shadowOf(host).getNextStartedActivity();
        PPActivity screen = Robolectric.buildActivity(PPActivity.class, asked).setup().get();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is fed back with the request code the screen itself used, so the screen
        // accepts it as its own result.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, CONTACTS,
                new int[]{PackageManager.PERMISSION_DENIED});
        PPPermissionSettingDialog settings = (PPPermissionSettingDialog) ShadowDialog.getLatestDialog();
        // The settings dialog names the denied permission's group in square brackets.
        assertTrue(settings.tvMessage.getText().toString().contains("[Contacts]"));
        settings.btnPositive.performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The settings intent opens this app's details page through a package: URI.
        assertEquals("package:" + context.getPackageName(), details.getDataString());

        // Back from the settings with the permission still off: asked again, then cancelled.
        shadowOf(screen).receiveResult(details, 0, null);
        ((PPConfirmDialog) ShadowDialog.getLatestDialog()).btnNegative.performClick();
        // The outcome reaches the host's callback as a PPPermissionException whose message names
        // the denied permission.
        PPPermissionException denied = (PPPermissionException) ScreensTest.deliver(host, screen, callback).error;
        assertTrue(denied.getMessage(), denied.getMessage().contains(Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void belowMarshmallowTheConsentPopupIsRemembered() throws Exception {
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Lowering targetSdkVersion to 22 and installing the package again makes the manager use
        // the pre-runtime popup path.
        app.applicationInfo.targetSdkVersion = 22;
        shadowOf(context.getPackageManager()).installPackage(app);

        Recorder<Void> first = new Recorder<>();
        // Saving is turned on so the refusal below is stored for later checks.
        new PPPermissionManager(host).setPermission(CONTACTS).setPopupMessageFor23Less("Share contacts?")
                .setSavePermissionFor23Less(true).checkPermission(first);
        PPConfirmDialog popup = (PPConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("Share contacts?", popup.tvMessage.getText().toString());
        assertEquals("Allow", popup.btnPositive.getText().toString());
        // Declining the popup fails the check with PPPermissionException.
        popup.btnNegative.performClick();
        assertTrue(first.error instanceof PPPermissionException);

        // Reset so the null check at the end proves the second check showed no popup.
        ShadowDialog.reset();
        Recorder<Void> again = new Recorder<>();
        // This manager does not turn saving on, yet the answer stored by the first one still
        // decides the result.
        new PPPermissionManager(host).setPermission(CONTACTS).setPopupMessageFor23Less("Share contacts?").checkPermission(again);
        assertTrue("the stored answer decides", again.error instanceof PPPermissionException);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void providersShareTheUuidAndTempFiles() throws Exception {
        // Getting the UDID first puts the UUID in the data cache, where the provider reads it.
        PPDevice.Factory.getInstance().getUdid();
        String uuid = com.brareno.base.manager.PPDataCacheManager.getString(PPDeviceUtil.KEY_DEVICE_UUID, null);
        // Registers the provider under the app package plus ".PPProvider", the authority queried
        // below.
        Robolectric.setupContentProvider(com.brareno.PPProvider.class, context.getPackageName() + ".PPProvider");
        try (Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://" + context.getPackageName() + ".PPProvider/uuid"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The first column of the first row carries the same UUID the cache holds.
            assertEquals(uuid, cursor.getString(0));
        }
        // Rules out both sides matching only because both are empty.
        assertFalse(uuid.isEmpty());

        File temp = new File(context.getExternalFilesDir("pp_temp"), "shot.jpg");
        Uri uri = PPFileProvider.getUriForFile(context, context.getPackageName() + ".PPFileProvider", temp);
        // A file under the external "pp_temp" directory maps to a pp_temp path segment under the
        // PPFileProvider authority.
        assertEquals("content://" + context.getPackageName() + ".PPFileProvider/pp_temp/shot.jpg", uri.toString());
    }
}
