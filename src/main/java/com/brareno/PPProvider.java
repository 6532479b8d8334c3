package com.brareno;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.device.util.PPDeviceUtil;

/**
 * Shares this app's uuid with the platform's other apps: content://<authority>/uuid answers one
 * row whose first column is the uuid, so a device keeps one UDID across them.
 */
public class PPProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        PPDataCacheManager.initialize(getContext());
        MatrixCursor cursor = new MatrixCursor(new String[]{"uuid"});
        cursor.addRow(new Object[]{PPDataCacheManager.getString(PPDeviceUtil.KEY_DEVICE_UUID, null)});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
