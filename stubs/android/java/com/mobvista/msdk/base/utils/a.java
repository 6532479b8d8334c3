/* Stand-in for MobVista's encoder of outgoing device data: URL-safe Base64 of the UTF-8 text. */
package com.mobvista.msdk.base.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class a {
    public static String b(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
