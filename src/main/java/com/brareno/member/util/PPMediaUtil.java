/*
 * Lets a member pick a picture and turns it into files the rest of the SDK can read.
 * openMediaChooser starts the hosting activity with the media fragment and uses a registered
 * callback to receive the outcome. getMediaFileFromUri turns a returned file or content URI into a
 * File, preferring the media store's own path and otherwise copying the bytes into a temporary
 * file. resizeWithCenterCropBitmapFile then makes a square, scaled copy of such a file. The
 * methods share no state and can be called in any order.
 */
package com.brareno.member.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.brareno.PPActivity;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.base.util.PPFileUtil;
import com.brareno.base.util.PPStreamUtil;
import com.brareno.member.fragment.PPMediaFragment;
import com.brareno.member.model.MediaType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picking pictures from the album or the camera, and making profile-sized copies of them.
 */
public class PPMediaUtil {

    /** Opens the album or the camera; the callback gets the picked file's absolute path. */
    public static void openMediaChooser(Activity activity, MediaType mediaType, PPCallback<Object> callback) {
        Intent intent = new Intent(activity, PPActivity.class);
        intent.putExtra("content", PPMediaFragment.class.getName());
        intent.putExtra("bundle", new PPArguBundle().putSerializable("mediaType", mediaType).getBundle());
        // The int returned by registerCallback serves as the request code, so the activity result
        // is tied to this callback by that code.
        activity.startActivityForResult(intent, PPCallbackManager.registerCallback(callback));
    }

    /**
     * Crops the picture to its centre square and scales it to size x size, into a new temporary
     * file with the same extension.
     */
    public static File resizeWithCenterCropBitmapFile(Context context, File file, int size) throws PPException {
        Bitmap original = BitmapFactory.decodeFile(file.getAbsolutePath());
        // decodeFile gives null for anything it cannot decode, which is reported as a PPException
        // with code -1.
        if (original == null) {
            throw new PPException(-1, "Not a picture: " + file.getName());
        }
        // The square's side is the shorter edge, taken from the centre: a 400x300 picture gives
        // side 300 at x offset 50 and y offset 0.
        int side = Math.min(original.getWidth(), original.getHeight());
        Bitmap square = Bitmap.createBitmap(original, (original.getWidth() - side) / 2, (original.getHeight() - side) / 2, side, side);
        // The true flag asks for filtering, which smooths the scaled result.
        Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
        String ext = PPFileUtil.getFileExt(file.getName());
        File out = PPFileUtil.createTempFile(context, ext);
        try {
            OutputStream stream = new FileOutputStream(out);
            try {
                // The check is an exact, case-sensitive match on the extension from getFileExt, so
                // only "png" stays PNG and everything else is written as JPEG at quality 90; PNG
                // ignores the quality value.
                scaled.compress("png".equals(ext) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            // Any I/O failure while writing becomes a PPException with code -1.
            throw new PPException(-1, e);
        }
        return out;
    }

    /** A readable file for a picked picture: its path in the media store, or a copy of its data. */
    public static File getMediaFileFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file URI is used as is; its path is not checked for existence or readability.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // The media-store path is used only if it is non-null and readable; otherwise the code
            // falls through to copying the data.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).canRead()) {
                return new File(cursor.getString(0));
            }
        } catch (Exception e) {
            // no media-store path: copy the data below
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // The copy's extension comes from the MIME type: a type ending in "png" gives png, and
            // anything else, including no type at all, gives jpg.
            String type = context.getContentResolver().getType(uri);
            File copy = PPFileUtil.createTempFile(context, type != null && type.endsWith("png") ? "png" : "jpg");
            // The temp file's directory may not exist yet, so it is created before the stream is
            // opened.
            copy.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(copy);
            try {
                PPStreamUtil.copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            return copy;
        } catch (Exception e) {
            // Any failure while opening, copying or closing gives null rather than an exception.
            return null;
        }
    }
}
