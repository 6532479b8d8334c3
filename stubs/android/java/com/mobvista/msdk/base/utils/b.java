/* Stand-in for MobVista's device helpers: the values as Android gives them. */
package com.mobvista.msdk.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

public class b {
    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    /** Package name. */
    public static String l(Context context) {
        return context.getPackageName();
    }

    /** Version name. */
    public static String i(Context context) {
        return info(context).versionName;
    }

    /** Version code. */
    public static int h(Context context) {
        return info(context).versionCode;
    }

    /** Orientation. */
    public static int f(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /** Model. */
    public static String c() {
        return Build.MODEL;
    }

    /** Brand. */
    public static String e() {
        return Build.BRAND;
    }

    /** Google ad id, as the advertising-id service gives it (asked off the main thread), or "". */
    public static String k() {
        FutureTask<String> id = new FutureTask<>(() -> AdvertisingIdClient.getAdvertisingIdInfo(context()).getId());
        new Thread(id).start();
        try {
            return id.get();
        } catch (Exception e) {
            return "";
        }
    }

    /** Mobile network code: the network operator's digits after the country code. */
    public static String b() {
        String operator = operator();
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    /** Mobile country code: the network operator's first three digits. */
    public static String a() {
        String operator = operator();
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    private static String operator() {
        String operator = ((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        return operator == null ? "" : operator;
    }

    private static Context context() {
        return com.mobvista.msdk.base.b.a.c().context;
    }

    /** Network type. */
    public static int n(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network == null ? -1 : network.getType();
    }

    /** Language. */
    public static String e(Context context) {
        return Locale.getDefault().getLanguage();
    }

    /** Time zone. */
    public static String h() {
        return TimeZone.getDefault().getID();
    }

    /** User agent. */
    public static String g() {
        return System.getProperty("http.agent", "");
    }

    /** Google Play's version name, or "". */
    public static String o(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.android.vending", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Screen width. */
    public static int j(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height. */
    public static int k(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Device id, or "" without the permission. */
    public static String b(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    /** MAC address (hidden by Android). */
    public static String g(Context context) {
        return "02:00:00:00:00:00";
    }

    /** ANDROID_ID. */
    public static String c(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
