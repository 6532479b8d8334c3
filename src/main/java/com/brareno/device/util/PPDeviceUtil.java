/*
 * Static helpers that gather device identity and environment facts. The UDID inputs are a UUID
 * shared among apps through an exported content provider or a file, a UUID private to this app,
 * and the telephony device id, each cached in PPDataCacheManager after the first lookup; getUdid
 * hashes them into a hex string. Other helpers read the phone number, country, email account and
 * locale, check SMS capability, and run heuristic emulator and root checks, mostly swallowing
 * exceptions and falling back to null, false or a default.
 */
package com.brareno.device.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.base.util.PPFileUtil;
import com.brareno.device.model.LocalCd;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class PPDeviceUtil {
    private static PPLogger logger = PPLoggerFactory.getLogger(PPDeviceUtil.class);

    /**
     * Format for the query URI; %s is replaced with the authority of a provider found in another
     * app.
     */
    private static final String PP_CONTENT_UUID_URI = "content://%s/uuid";

    public static final String KEY_DEVICE_UUID = "pp_uuid";
    private static final String KEY_DEVICE_ID = "pp_device_id";
    private static final String KEY_DEVICE_PHONE_NUMBER = "pp_phone_number";

    private static final String KEY_DEVICE_ALONE_UUID = "pp_alone_uuid";
    private static final String FILE_NAME_DEVICE_UUID = "brareno.uuid";

    private static final String DEVICE_ID_SALT = "BrareNo!";

    public static String getTelephonyDeviceId(Context ctx, String defaultValue) {
        // A cached id is returned without calling TelephonyManager; only a non-null result from
        // the service is stored, and any thrown error, such as a missing permission, yields
        // defaultValue without caching it.
        String deviceId = PPDataCacheManager.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            try {
                deviceId = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (deviceId != null) {
                    PPDataCacheManager.putString(KEY_DEVICE_ID, deviceId);
                }
            } catch (Throwable e) {
                logger.d("failed to get telephony device id", e);
                deviceId = defaultValue;
            }
        }
        return deviceId;
    }

    public static String getShareUuid(Context context) {
        // Lookup order is cache, another app's provider, this app's file, another app's file, then
        // a fresh random UUID. The result is always cached, and it is written to this app's file
        // only when it came from another app's file or was newly generated.
        String uuid = PPDataCacheManager.getString(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = getUuidFromOtherApp(context);
            if (uuid == null) {
                uuid = PPFileUtil.getFileStringFromAppContext(context, FILE_NAME_DEVICE_UUID);
                if (uuid == null) {
                    uuid = PPFileUtil.getFileStringFromOtherAppContext(context, FILE_NAME_DEVICE_UUID);
                    if (uuid == null) {
                        uuid = UUID.randomUUID().toString();
                        logger.d("generate new uuid");
                    }
                    PPFileUtil.writeStringToAppContextFile(context, FILE_NAME_DEVICE_UUID, uuid);
                }
            }

            PPDataCacheManager.putString(KEY_DEVICE_UUID, uuid);
        }
        return uuid;
    }

    public static String getUuidFromOtherApp(Context context) {
        String myPackage = context.getPackageName();

        List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        // Only non-system packages other than this one that declare providers are scanned; the
        // first exported provider with the expected class name that yields a non-empty first
        // column wins.
        for (PackageInfo pi : apps) {
            if (pi.providers == null) {
                continue;
            }
            // Don't use myself.
            if (myPackage.equals(pi.packageName)) {
                continue;
            }
            // system applications are excluded
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            for (ProviderInfo provider : pi.providers) {
                if (!"com.brareno.PPProvider".equals(provider.name)) {
                    continue;
                }

                if (!provider.exported) {
                    continue;
                }
                Uri uuidUri = Uri.parse(String.format(PP_CONTENT_UUID_URI, provider.authority));
                Cursor cursor;
                try {
                    // A failing query, for example a provider that refuses access, skips only this
                    // provider and does not end the scan.
                    cursor = context.getContentResolver().query(uuidUri, null, null, null, null);
                } catch (Exception e) {
                    logger.w(e);
                    continue;
                }

                if (cursor == null) {
                    continue;
                }

                try {
                    while (cursor.moveToNext()) {
                        String uuid = cursor.getString(0);
                        if (!TextUtils.isEmpty(uuid)) {
                            logger.d("getUuidFromOtherApp, %s", pi.packageName);
                            return uuid;
                        }
                    }
                } catch (Exception e) {
                    logger.w(e);
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    public static String getAloneUuid() {
        // Kept under its own key, separate from the shared UUID, so switching the share option
        // never overwrites either value.
        String uuid = PPDataCacheManager.getString(KEY_DEVICE_ALONE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            logger.d("generate new uuid");

            PPDataCacheManager.putString(KEY_DEVICE_ALONE_UUID, uuid);
        }
        return uuid;
    }

    /**
     * udid 가 바뀌지 않게끔 업데이트된 규칙을 지켜줘야 한다.
     */
    public static String getUdid(String uuid, String deviceId) {
        String udid = null;
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("SHA1"); // sha1
            // The parts are joined in a fixed order, so changing any input, such as the UUID
            // source or whether the telephony id is included, changes the resulting UDID.
            String toEncrypt = uuid + Secure.ANDROID_ID + deviceId + DEVICE_ID_SALT;
            byte[] enc = messagedigest.digest(toEncrypt.getBytes());
            // Each digest byte becomes two hex digits, so SHA-1's 20 bytes give a 40-character
            // lowercase string; the masks strip the sign of negative bytes, e.g. byte 0xA3 gives
            // 10 then 3, written as a3.
            StringBuilder sb = new StringBuilder(enc.length << 1);
            for (byte b : enc) {
                sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
                sb.append(Character.forDigit((b & 0x0f), 16));
            }
            udid = sb.toString();

        } catch (Exception e) {
            logger.e(e);
        }
        return udid;
    }

    public static String getCountryISO(Context context) {
        try {
            TelephonyManager telService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // SIM country is preferred, then network country, both upper-cased; with neither
            // available, or on error, the result is KR.
            String countryIso = telService.getSimCountryIso();
            if (!TextUtils.isEmpty(countryIso)) {
                return countryIso.toUpperCase(Locale.getDefault());
            }

            countryIso = telService.getNetworkCountryIso();
            if (!TextUtils.isEmpty(countryIso)) {
                return countryIso.toUpperCase(Locale.getDefault());
            }

            logger.i("countryIso is null in initContacts");

        } catch (Exception e) {
            logger.w(e);
        }

        return "KR";
    }

    public static String getMyNumber(Context context) {
        String returnNumber = null;
        try {
            returnNumber = PPDataCacheManager.getString(KEY_DEVICE_PHONE_NUMBER, null);
            if (returnNumber == null) {
                TelephonyManager telService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                returnNumber = telService.getLine1Number();
            }

            // Numbers that are empty or shorter than three characters are treated as unknown.
            if (TextUtils.isEmpty(returnNumber) || returnNumber.length() < 3) {
                return null;
            }

            String countryISO = getCountryISO(context);
            boolean isNeedTrim = "kr".equalsIgnoreCase(countryISO) || "kor".equalsIgnoreCase(countryISO);

            // For Korea, a number not starting with 01 is taken to carry a country code: with a
            // plus the first three characters are dropped, otherwise the first two, and a 0 is
            // prefixed, e.g. +821012345678 and 821012345678 both become 01012345678.
            if (isNeedTrim && !returnNumber.startsWith("01")) {
                if (returnNumber.startsWith("+")) {
                    returnNumber = "0" + returnNumber.substring(3, returnNumber.length());
                } else {
                    returnNumber = "0" + returnNumber.substring(2, returnNumber.length());
                }
            }
        } catch (Exception e) {
            logger.w(e);
            return null;
        }

        return returnNumber;
    }

    public static String getEmail(Context context) {
        if (!PPPermissionManager.hasPermission(context, "android.permission.GET_ACCOUNTS")) {
            return null;
        }

        String resultEmail = null;

        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;

            // Google-type accounts are searched first, then every account; the first name matching
            // the email pattern is returned, and null if none match or the lookup throws.
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    return account.name;
                }
            }

            accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (Exception e) {
            logger.w(e);
        }

        return resultEmail;
    }

    public static String getDeviceLanguage() {
        Locale locale = Locale.getDefault();
        // Only the first underscore becomes a hyphen, e.g. en_US becomes en-US.
        return locale.toString().replaceFirst("_", "-");
    }

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Language and country fall back separately, so a locale with only the language ko gives
        // ko_US.
        language = TextUtils.isEmpty(language) ? "en" : language;
        country = TextUtils.isEmpty(country) ? "US" : country;
        return language + "_" + country;
    }

    // LocalCd 참고
    public static LocalCd getLocaleCode() {
        // ENG is kept only when the default locale reports a null language; otherwise the lookup
        // result is returned as is.
        LocalCd localeCd = LocalCd.ENG;

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();

        if (language != null) {
            localeCd = LocalCd.getLocalCdByLangCd(language);
        }

        return localeCd;
    }

    /**
     * SIM 카드 상태를 검사해서 SMS 사용 가능한 여부 체크
     */
    public static boolean isAvailableSMS(Context ctx) {
        logger.i("isAvailableSMS");
        boolean result = false;
        try {
            if (PPPermissionManager.hasPermission(ctx, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                // An absent SIM or PHONE_TYPE_NONE counts as unable to send SMS; every other SIM
                // state, including unknown or locked, counts as available.
                if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                    logger.d("check phone fail, Sim state is SIM_STATE_ABSENT");
                } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                    logger.d("check phone fail, Sim state is PHONE_TYPE_NONE");
                } else {
                    result = true;
                }
            }
        } catch (Exception e) {
            logger.w("[isAvailableSMS]", e);
        }
        return result;
    }

    public static boolean isVM() {
        return isVmA() || isVmB() || isVmC();
    }

    private static boolean isVmA() {
        return "generic".equals(Build.BRAND.toLowerCase(Locale.getDefault()));
    }

    private static boolean isVmB() {
        // Product names are matched exactly for the sdk builds and by substring, after
        // lower-casing, for bluestacks.
        return "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.toLowerCase(Locale.getDefault()).contains("bluestacks");
    }

    /**
     * VM 에뮬레이터 판단 방법: x86 커널 버전 문자열 확인
     */
    private static boolean isVmC() {
        boolean result = false;
        String kernelVersion = System.getProperty("os.version");
        if (kernelVersion != null)
            logger.d("isVM kernelVersion:" + kernelVersion);
        if (kernelVersion != null && kernelVersion.contains("android-x86"))
            result = true;
        return result;
    }

    public static boolean isRootedDevice() {
        // Checks run in order and stop at the first positive, so su is executed only when the tag
        // and file checks are both negative.
        boolean isRooted = checkRootTag() || checkRootFiles() || checkRootRuntime();
        logger.d("RootedDevice : %s", Boolean.toString(isRooted));
        return isRooted;
    }

    /***
     * build tags 정보를 확인하여 루팅여부를 조사한다.
     */
    private static boolean checkRootTag() {
        String[] keyWords = {"test-keys"};
        boolean checked = false;
        String buildTags = Build.TAGS;
        if (buildTags != null) {
            for (String word : keyWords) {
                checked = buildTags.contains(word);
                if (checked)
                    return checked;
            }
        }
        return checked;
    }

    /***
     * build에 미리 정의된 파일 리스트를 확인하여 루팅여부를 조사한다.
     */
    private static boolean checkRootFiles() {
        boolean checked = false;
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/data/com.noshufou.android.su"};

        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                checked = true;
                break;
            }
        }

        return checked;
    }

    /***
     * Runtime이 제대로 작동하는지 테스트하여 루팅여부를 조사한다.
     */
    private static boolean checkRootRuntime() {
        boolean checked = false;
        try {
            // Success means only that su could be started; the process is destroyed at once
            // without waiting, and any exception, such as the binary not being found, counts as
            // not rooted.
            Runtime.getRuntime().exec("su").destroy();
            checked = true;
        } catch (Exception e) {
            // nop
        }
        return checked;
    }
}
