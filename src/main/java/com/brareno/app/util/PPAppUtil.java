/*
 * Static helpers for the running app and other installed apps, built on Android's PackageManager,
 * resources and ActivityManager. They read the app's own label, version, icon, manifest metadata,
 * string resources, signing-certificate hash and launcher activity, and they start another app or
 * its store page. Failed lookups are logged through the shared logger and turned into fallback
 * values ("", 0 or null) instead of propagating. Both version getters and the signature lookup go
 * through the private getPackageInfo overloads, which return null when the package cannot be
 * found.
 */
package com.brareno.app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import com.brareno.base.PPBase;
import com.brareno.base.exception.PPInitException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PPAppUtil {
    /**
     * The only shared state; every helper logs lookup failures through it.
     */
    private static PPLogger logger = PPLoggerFactory.getLogger(PPAppUtil.class);

    /**
     * @return 각각의 앱의 application name
     */
    public static String getAppName(Context context) {
        // Returned unchanged as "" when the app's own package cannot be resolved.
        String appName = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            appName = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            logger.w("Unable to get AppName e: ", e);
        }

        return appName;
    }

    /**
     * @return 각각의 앱 버전명
     */
    public static String getAppVerName(Context context) {
        PackageInfo pInfo = getPackageInfo(context);
        // Falls back to "" when the package info cannot be read.
        return (pInfo == null) ? "" : pInfo.versionName;
    }

    /**
     * @return 각각의 앱 버전코드 ex)13
     */
    public static int getAppVerCode(Context context) {
        PackageInfo pInfo = getPackageInfo(context);
        // 0 is the fallback when the package info cannot be read.
        return (pInfo == null) ? 0 : pInfo.versionCode;
    }

    public static Drawable getAppIcon(Context context) {
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            logger.w("Unable to get PackageInfo e: ", e);
            // Callers get null rather than an exception when the icon cannot be loaded.
            icon = null;
        }
        return icon;
    }

    public static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            logger.w(e);
        }
        // Reached only after a ClassNotFoundException, so null means the class is not on the
        // classpath.
        return null;
    }

    // ----------------- private ---------------------
    private static PackageInfo getPackageInfo(Context context) {
        // Flag 0 requests the basic version fields only; getAppSignature passes GET_SIGNATURES
        // through the other overload instead.
        return getPackageInfo(context, 0);
    }

    private static PackageInfo getPackageInfo(Context context, int flag) {
        PackageInfo pInfo = null;

        // Package Info 생성
        try {
            PackageManager pm = context.getPackageManager();
            pInfo = pm.getPackageInfo(context.getPackageName(), flag);
        } catch (PackageManager.NameNotFoundException e) {
            logger.w("Unable to get PackageInfo e: ", e);
        }
        return pInfo;
    }



    /**
     * Get metadata in <application> of AndroidManifest.xml
     * (a String value starting with "pp" is returned without that prefix)
     *
     * @param key metadata key
     * @return metadata value, or null if it cannot be read
     */
    public static String getAppMetadata(Context context, String key) {
        try {
            // GET_META_DATA is required, otherwise metaData is not filled in.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo && null != appInfo.metaData) {
                Object metadata = appInfo.metaData.get(key);
                // The exception thrown for a missing key is caught below, logged, and turned into
                // a null return.
                if (null == metadata) {
                    throw new PPInitException(String.format("Metadata['%s'] cannot be found, Please specify in the AndroidManiifest", key));
                }
                // The "pp" prefix is matched without regard to case and removed, so "PP1234" and
                // "pp1234" both give "1234", while non-String values such as numbers come back
                // through toString.
                return (metadata instanceof String) ?
                        ((String) metadata).toLowerCase(Locale.ROOT).startsWith("pp") ?
                                ((String) metadata).substring(2) :
                                (String) metadata :
                        metadata.toString();
            }
        } catch (Exception e) {
            logger.w("MetaData key Exception: %s", e, key);
        }
        return null;
    }

    /**
     * Get string in strings.xml
     *
     * @param key string resource name
     * @return string value, or null if it cannot be found
     */
    public static String getString(Context context, String key) {
        try {
            int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());

            // getIdentifier returns 0 when no string resource has that name; this path also ends
            // in a logged error and null.
            if (0 == resId) {
                throw new PPInitException(String.format("'%s' cannot be found, Please specify in the strings.xml", key));
            }

            return context.getString(resId);
        } catch (Exception e) {
            logger.e("'%s' import failed", e, key);
        }
        return null;
    }


    /**
     * App 서명을 리턴한다.
     */
    public static String getAppSignature(Context context) {
        String hash = null;
        // Null means the package info could not be read, and the method then returns null.
        PackageInfo pInfo = getPackageInfo(context, PackageManager.GET_SIGNATURES);

        if (pInfo != null) {
            // Only the first signature is hashed, because the loop returns on its first successful
            // digest; a later signature is tried only if the digest algorithm is unavailable.
            for (Signature signature : pInfo.signatures) {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    // "SHA" is SHA-1, and NO_WRAP gives a single line with no trailing newline.
                    return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                } catch (NoSuchAlgorithmException e) {
                    logger.w("Unable to get MessageDigest. signature: %s, e: ", e, signature);
                }
            }
        }
        return hash;
    }


    /**
     * pkgName의 app이 실행가능한지 판단해서 실행가능하면 pkgName을 실행하고, 아닐 경우 market intent를 통하여 다운로드 화면으로 이동
     */
    public static void runOtherApp(Context context, String pkgName, Map<String, String> params) {
        // Apps without a launcher activity count as not runnable and are sent to the store page
        // instead.
        if (isRunnableApp(context, pkgName)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            // NEW_TASK is needed when the context is not an Activity, for example an application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // params must not be null, since its keys are read on both branches; each entry
            // becomes a string extra on the launch intent.
            for (String key : params.keySet()) {
                intent.putExtra(key, params.get(key));
            }
            context.startActivity(intent);

        } else {
            Uri.Builder builderUri = new Uri.Builder();
            builderUri.scheme("market");
            builderUri.encodedAuthority("details");
            builderUri.appendQueryParameter("id", pkgName);
            for (String key : params.keySet()) {
                builderUri.appendQueryParameter(key, params.get(key));
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, builderUri.build());
            context.startActivity(intent);
        }
    }

    /**
     * 다른 app을 실행해야 하는 경우, 해당 app이 설치되었는지 확인하여 bool값을 return한다.
     *
     * @param context 다른 app을 실행하는 app에서의 Context
     * @param pkgName 실행할 App의 pkg name string
     * @return 해당 app이 설치되었는지 여부 bool
     */
    private static boolean isRunnableApp(Context context, String pkgName) {
        boolean isRunnableApp = false;
        // Only activities that handle MAIN with the LAUNCHER category are considered, so installed
        // packages without a launcher entry give false.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo i : apps) {
            if (i.activityInfo.packageName.equals(pkgName)) {
                isRunnableApp = true;
                break;
            }
        }

        return isRunnableApp;
    }

    public static String getLauncherClassName(Context context) {

        // create the launching activity
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // get a PackageManager instance
        PackageManager pm = context.getPackageManager();

        // get resolver list
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

        // now iterate over the resolvers to see which one is our application
        String packageName = context.getPackageName();
        // The first launcher activity whose package matches this app's name, ignoring case, is
        // returned; null means the app has no launcher activity.
        for (ResolveInfo ri : resInfo) {
            String resolverPackageName = ri.activityInfo.applicationInfo.packageName;
            if (resolverPackageName.equalsIgnoreCase(packageName)) {
                return ri.activityInfo.name;
            }
        }

        return null;
    }

    /**
     * @return true if foreground, otherwise false
     */
    public static boolean isAppForeground(Context context) {
        boolean appForeground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();

        // KITKAT_WATCH is API 20, so this branch covers API 21 and later.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) { // 5.0 and above
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            if (procInfos != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
                    // Only a process whose name equals the package name counts, which is the app's
                    // default process.
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && packageName.equals(appProcess.processName)) {
                        appForeground = true;
                        break;
                    }
                }
            }
        } else { // below 5.0
            // Below API 21 the answer comes from PPBase instead of the running-process list.
            appForeground = PPBase.Factory.getInstance().isAppForeground();
        }

        return appForeground;
    }
}
