/*
 * Requests the permissions listed in the launching intent's "Permission" extra, then broadcasts,
 * limited to this app's package, whether every one was granted, and finishes itself.
 */
package com.fendabex.adiscope.core.offerwall;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Asks for the permissions an ad needs ("Permission" extra), then broadcasts whether all were
 * granted ("Has_Permission") under OfferwallAdImpl's class name and closes.
 */
public class PermissionMgmtActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra("Permission");
        // The extra must be present: a missing list makes toArray throw here.
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is interrupted, counts as not granted; otherwise a
        // single denial turns the result false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        sendBroadcast(new Intent(OfferwallAdImpl.class.getName()).setPackage(getPackageName()).putExtra("Has_Permission", granted));
        finish();
    }
}
