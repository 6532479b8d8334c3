/*
 * Static checks used by PPSdk.initialize, each throwing PPInitException with a setup message when
 * a requirement is unmet: a non-null argument, the app id, key and secret, and manifest entries
 * for PPActivity, PPProvider and PPReceiver. The component checks look each entry up through
 * PackageManager and treat a failed lookup the same as a missing entry.
 */
package com.brareno;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.text.TextUtils;

import com.brareno.app.PPApp;
import com.brareno.base.exception.PPInitException;

public class PPValidate {
    private static final String PP_ACTIVITY_NOT_FOUND_REASON = "PPActivity is not declared in the AndroidManifest.xml, please add com.brareno.PPActivity to your AndroidManifest.xml file.";

    private static final String PP_PROVIDER_NOT_FOUND_REASON = "PPProvider is not declared in the AndroidManifest.xml, please add com.brareno.PPProvider to your AndroidManifest.xml file.";

    private static final String PP_RECEIVER_NOT_FOUND_REASON = "PPReceiver is not declared in the AndroidManifest.xml, please add com.brareno.PPReceiver to your AndroidManifest.xml file.";

    private static final String PP_APP_ID_NOT_FOUND_REASON = "PPAppId is not declared in the String.xml, please add pp_app_id to your string.xml file or App().setAppId to PPConfig";

    private static final String PP_APP_KEY_NOT_FOUND_REASON = "PPAppKey is not declared in the String.xml, please add pp_app_id to your string.xml file or App().setAppKey to PPConfig";

    private static final String PP_APP_SECRET_NOT_FOUND_REASON = "PPAppSecret is not declared in the String.xml, please add pp_app_id to your string.xml file or App().setAppSecret to PPConfig";


    /**
     * name only labels the message, e.g. notNull(null, "Context") throws "Argument 'Context'
     * cannot be null".
     */
    static void notNull(final Object arg, final String name) {
        if (arg == null) {
            throw new PPInitException("Argument '" + name + "' cannot be null");
        }
    }

    /**
     * A null PackageManager or a NameNotFoundException both leave the info null; the stack trace
     * is printed and the descriptive PPInitException is thrown instead.
     */
    static void hasPPActivity(Context context) {
        PackageManager pm = context.getPackageManager();
        ActivityInfo ppActivityInfo = null;

        if (pm != null) {
            ComponentName cn = new ComponentName(context, PPActivity.class);
            try {
                ppActivityInfo = pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (ppActivityInfo == null) {
            throw new PPInitException(PP_ACTIVITY_NOT_FOUND_REASON);
        }
    }

    /**
     * Same flow as hasPPActivity, using getProviderInfo for PPProvider.
     */
    static void hasPPProvider(Context context) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo ppProviderInfo = null;

        if (pm != null) {
            ComponentName cn = new ComponentName(context, PPProvider.class);
            try {
                ppProviderInfo = pm.getProviderInfo(cn, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (ppProviderInfo == null) {
            throw new PPInitException(PP_PROVIDER_NOT_FOUND_REASON);
        }
    }

    /**
     * Same lookup as the other component checks, using getReceiverInfo; PPReceiver reads this same
     * entry's meta-data for its forward list.
     */
    static void hasPPReceiver(Context context) {
        ActivityInfo ppReceiverInfo = null;

        ComponentName cn = new ComponentName(context, PPReceiver.class);
        try {
            ppReceiverInfo = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (ppReceiverInfo == null) {
            throw new PPInitException(PP_RECEIVER_NOT_FOUND_REASON);
        }
    }

    /**
     * Checked in the order id, key, secret, so only the first missing value is reported; an id of
     * 0 counts as missing, and a null or empty key or secret fails through TextUtils.isEmpty.
     */
    static void checkApplicationInfo() {
        if (PPApp.getAppId() == 0) {
            throw new PPInitException(PP_APP_ID_NOT_FOUND_REASON);
        }

        if (TextUtils.isEmpty(PPApp.getAppKey())) {
            throw new PPInitException(PP_APP_KEY_NOT_FOUND_REASON);
        }

        if (TextUtils.isEmpty(PPApp.getAppSecret())) {
            throw new PPInitException(PP_APP_SECRET_NOT_FOUND_REASON);
        }
    }
}
