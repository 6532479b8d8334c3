/*
 * Reads this app's platform identity and checks the device for crack tools. Id, key and secret are
 * first looked up among the values PPAppConfig stored in PPDataCacheManager. When a value is
 * missing, it falls back to a string resource read through the base app context, so PPBase must be
 * initialized for that fallback to find anything. checkCrackApp fetches a package list from the
 * platform and probes each name with PackageManager. On a match, or on a VM the option does not
 * allow, it shows a confirm dialog whose button ends the process.
 */
package com.brareno.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;

import com.brareno.R;
import com.brareno.app.request.api.PPAppApi;
import com.brareno.app.util.PPAppUtil;
import com.brareno.base.PPBase;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.config.PPOptionConfig;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.device.util.PPDeviceUtil;

import java.util.List;

/**
 * This app's identity on the platform. Id, key and secret come from PPConfig's App() settings,
 * else from the strings pp_app_id, pp_app_key and pp_app_secret.
 */
public final class PPApp {

    private PPApp() {
    }

    public static long getAppId() {
        // A stored 0 counts as unset, so the resource is read; for example, nothing stored and
        // pp_app_id " 42 " gives 42 after the trim.
        long appId = PPDataCacheManager.getLong(PPAppConfig.APP_ID, 0);
        if (appId == 0) {
            String value = getString("pp_app_id");
            try {
                // Empty, missing or non-numeric text yields 0, the same value as no id.
                appId = TextUtils.isEmpty(value) ? 0 : Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                appId = 0;
            }
        }
        return appId;
    }

    public static String getAppKey() {
        String appKey = PPDataCacheManager.getString(PPAppConfig.APP_KEY, null);
        // An empty stored key falls through to the resource, which is null when there is no app
        // context.
        return TextUtils.isEmpty(appKey) ? getString("pp_app_key") : appKey;
    }

    public static String getAppSecret() {
        String appSecret = PPDataCacheManager.getString(PPAppConfig.APP_SECRET, null);
        return TextUtils.isEmpty(appSecret) ? getString("pp_app_secret") : appSecret;
    }

    public static String getAppVersionName() {
        return PPAppUtil.getAppVerName(PPBase.Factory.getInstance().getAppContext());
    }

    public static String getAppName() {
        return PPAppUtil.getAppName(PPBase.Factory.getInstance().getAppContext());
    }

    /**
     * Fetches the list of crack tools; when one of them is installed, or the device is a VM and
     * the option does not allow it, tells the user and ends the app. Stays silent on failure.
     */
    public static void checkCrackApp(final Context context) {
        PPAppApi.requestCrackApps(new PPCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> packages) {
                // The VM check matters only when no listed package is installed, and the allowVm
                // option overrides it.
                if (hasInstalled(context, packages) || (PPDeviceUtil.isVM() && !PPOptionConfig.allowVm())) {
                    PPDialogUtil.makeConfirmDialog(context, context.getString(R.string.pp_app_exit_message),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Process.killProcess(Process.myPid());
                                }
                            });
                }
            }
        });
    }

    private static boolean hasInstalled(Context context, List<String> packages) {
        if (packages != null) {
            PackageManager pm = context.getPackageManager();
            for (String name : packages) {
                try {
                    // getPackageInfo throws NameNotFoundException for an absent package, so
                    // reaching the return means the name is installed; a null list counts as none
                    // installed.
                    pm.getPackageInfo(name, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not installed
                }
            }
        }
        return false;
    }

    private static String getString(String name) {
        Context context = PPBase.Factory.getInstance().getAppContext();
        return context == null ? null : PPAppUtil.getString(context, name);
    }
}
