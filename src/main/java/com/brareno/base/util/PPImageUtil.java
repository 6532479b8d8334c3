/*
 * Wraps the Universal Image Loader singleton. It fills views asynchronously with either cached
 * (memory and disk) or uncached options, and it can draw a drawable into a square bitmap. Only the
 * two rectangle display methods call initialize first; the other loaders use the singleton as it
 * already stands.
 */
package com.brareno.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Loads images from URLs into views through Universal Image Loader.
 */
public class PPImageUtil {

    private static final DisplayImageOptions CACHED = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();
    private static final DisplayImageOptions NO_CACHE = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisk(false).build();

    /**
     * The method is synchronized and checks isInited, so concurrent first calls initialise the
     * loader once. The configuration is built from the application context rather than the
     * caller's context.
     */
    public static synchronized void initialize(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    public static void displayImageUserRectangle(Context context, String url, ImageView imageView) {
        initialize(context);
        ImageLoader.getInstance().displayImage(url, imageView, CACHED);
    }

    public static void displayImageAppRectangle(Context context, String url, ImageView imageView) {
        initialize(context);
        ImageLoader.getInstance().displayImage(url, imageView, CACHED);
    }

    public static void displayImageNoCache(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, NO_CACHE);
    }

    public static void displayImageUser(String url, ImageView imageView, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(url, imageView, CACHED, listener);
    }

    public static void displayImageBanner(String url, ImageView imageView, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(url, imageView, CACHED, listener);
    }

    /** Draws the drawable into a square bitmap of sizeDp density-independent pixels. */
    public static Bitmap drawableToBitmapWithResize(Context context, Drawable drawable, int sizeDp) {
        // Converts dp to pixels; for example, 48 dp at density 2.0 gives 96 px. Width and height
        // both become size, so a source that is not square is stretched.
        int size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        // A bitmap-backed drawable is scaled directly with filtering. Any other drawable, or one
        // with no bitmap, is drawn onto a new ARGB_8888 canvas.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), size, size, true);
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This changes the bounds of the drawable passed in, and they stay size by size after the
        // call.
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Downloads and decodes the image at url on the calling thread; null when that fails. */
    public static Bitmap getBitmapByUri(String url) {
        // Uses the no-cache options, so every call loads the image again.
        return ImageLoader.getInstance().loadImageSync(url, NO_CACHE);
    }
}
