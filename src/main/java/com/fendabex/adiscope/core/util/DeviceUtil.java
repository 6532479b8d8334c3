/*
 * Produces a per-install device token that is cached in a static field and persisted through
 * Serializer under one key. A new token is the MD5 hex of the Wi-Fi MAC address when that can be
 * read. Otherwise it is a UUID built from ANDROID_ID and the telephony device ID.
 */
package com.fendabex.adiscope.core.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeviceUtil {

    /**
     * Cached for the life of the process; a null or empty value triggers a load or a regeneration.
     */
    private static String token;

    /**
     * Returns the cached token if there is one, else the stored one, else a newly generated token
     * that is stored for later processes.
     */
    public static String getDeviceToken(Context context) {
        if (TextUtils.isEmpty(token)) {
            token = Serializer.getValue(context, "SHARED_DEVICE_TOKEN");
            // stored tokens with these known values are discarded and regenerated
            if ("0f607264fc6318a92b9e13c65db7cd3c".equalsIgnoreCase(token)) {
                token = "";
            }
            else if ("cabed55e-76f9-1690-b37b-ff6867541abc".equalsIgnoreCase(token)) {
                token = "";
            }
            if (TextUtils.isEmpty(token)) {
                token = generateDeviceId(context);
                Serializer.putValue(context, "SHARED_DEVICE_TOKEN", token);
            }
        }
        Log.d("DeviceUtil", "device token: " + token);
        return token;
    }

    /**
     * The MAC-based value is 32 lowercase hex characters and the fallback is a 36-character UUID
     * string, so the format shows which source was used.
     */
    private static String generateDeviceId(Context context) {
        String deviceId;
        deviceId = getMacAddress(context);

        if (!TextUtils.isEmpty(deviceId)) {
            deviceId = DigestUtil.md5Hex(deviceId);
        }

        if (TextUtils.isEmpty(deviceId)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // When the telephony lookup throws, "default" is used, so uuidFromStrings still
            // receives a non-null second part.
            String tmSerialNumber = getTelephonyDeviceId(context, "default");
            deviceId = uuidFromStrings(androidId, tmSerialNumber);
        }

        return deviceId;
    }

    /**
     * Builds a UUID string from two input strings. If both are non-<code>null</code>,
     * their hashes form the UUID; if only one is non-<code>null</code>, a name-based
     * UUID of that one is used; if both are <code>null</code>, a random UUID is generated.
     *
     * @param first  first part of the UUID basis
     * @param second second part of the UUID basis
     * @return UUID
     */
    private static String uuidFromStrings(String first, String second) {
        UUID uuid = null;
        if (first != null && second != null) {
            // The two hashes fill the UUID's two 64-bit halves directly, so the same pair of
            // strings always yields the same token.
            uuid = new UUID(stringHash(first), stringHash(second));
        } else if (first != null) {
            try {
                // nameUUIDFromBytes gives a version 3, MD5-based UUID, which is also stable for
                // the same input.
                uuid = UUID.nameUUIDFromBytes(first.getBytes("utf8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (second != null) {
            try {
                uuid = UUID.nameUUIDFromBytes(second.getBytes("utf8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            uuid = UUID.randomUUID();
        }

        return uuid.toString();
    }


    // 64-bit polynomial string hash with a large prime seed
    private static long stringHash(String s) {
        if (s == null) {
            return 0;
        }
        // Example: for "a" the result is 31 × 1125899906842597 + 97 = 34902897112120604; longer
        // strings overflow and wrap as long arithmetic does, and an empty string returns the seed.
        long hash = 1125899906842597L;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            hash = 31 * hash + s.charAt(i);
        }
        return hash;
    }


    /**
     * Returns defaultValue only if getting the manager or the ID throws; a null from getDeviceId
     * is returned as is.
     */
    private static String getTelephonyDeviceId(Context context, String defaultValue) {
        String deviceId = defaultValue;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Throwable r) {
            Log.e("Adiscope", "failed to get telephony device id", r);
        }
        return deviceId;
    }

    private static String getMacAddress(Context context) {
        String macAddress = null;
        try {
            // Below Android M, the Wi-Fi manager's value is used as is; from M on, the address is
            // read from the wlan0 interface instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wInfo = wManager.getConnectionInfo();
                macAddress = wInfo.getMacAddress();
            } else {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : interfaces) {
                    if (nif.getName().equalsIgnoreCase("wlan0")) {
                        // An interface without a hardware address is skipped and the search goes
                        // on.
                        byte[] hwAddr = nif.getHardwareAddress();
                        if (hwAddr == null) {
                            continue;
                        }
                        StringBuilder result = new StringBuilder();
                        for (byte aHwAddr : hwAddr) {
                            // Bytes are written without zero padding, so 0x02 and 0x0A become
                            // "2:a" rather than "02:0a"; the trailing colon is removed below.
                            result.append(Integer.toHexString(aHwAddr & 0xFF) + ":");
                        }

                        if (result.length() > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        macAddress = result.toString();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // MAC address unavailable; fall back to null
        }
        return macAddress;
    }
}
