package com.brareno.member.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Helpers for the member widgets.
 */
public class PPWidgetUtil {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The SDK ships no font of its own, so views keep the system font. */
    public static void setGlobalFont(View view) {
    }

    /**
     * An android: attribute of a layout tag as text: a string resource it names is resolved, a
     * dimension such as 14sp comes back as "14.0sp". Null when it is not set.
     */
    public static String getAttrString(Resources resources, AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        if (resId != 0) {
            return resources.getString(resId);
        }
        return attrs.getAttributeValue(ANDROID_NS, name);
    }

    /** Hides the soft keyboard; true when it was showing. */
    public static boolean isHideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static int getDpToPixel(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
