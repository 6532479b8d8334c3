/*
 * Handles SDK broadcasts on a wakeful receiver: after setting up base state, onReceive dispatches
 * by action to the boot, local-push, push-click and badge handlers, and separately to
 * install-referrer handling. Until a referrer is saved, a non-empty referrer is first forwarded to
 * the receivers named in this receiver's "forward" meta-data and then stored. Every failure inside
 * the dispatch is logged rather than thrown back to the system.
 */
package com.brareno;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.brareno.app.util.PPAppUtil;
import com.brareno.badge.PPBadge;
import com.brareno.badge.internal.PPBadgeImpl;
import com.brareno.base.PPBase;
import com.brareno.base.exception.PPInitException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.push.internal.PPPushImpl;
import com.brareno.push.internal.PPPushLocalImpl;
import com.brareno.referrer.PPReferrer;

public class PPReceiver extends WakefulBroadcastReceiver {

    private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    /**
     * Action of the install referrer broadcast; its "referrer" extra is read in
     * onRegisterReferrer.
     */
    private static final String ACTION_REFERRER = "com.android.vending.INSTALL_REFERRER";

    static private PPLogger logger = PPLoggerFactory.getLogger(PPReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("receive action : %s", intent.getAction());

        // Runs before any action check so base state exists even if PPSdk.initialize has not run
        // in this process; it sits outside the try, so a failure here is not caught below.
        PPBase.Factory.getInstance().initialize(context);

        try {
            // The casts in these branches assume the factories return the Impl classes; a mismatch
            // throws and is only logged at the catch.
            if (ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                ((PPPushLocalImpl) PPPushLocal.Factory.getInstance()).reRegisterPush(context);
                ((PPBadgeImpl) PPBadge.Factory.getInstance()).reRegisterBadge(context);
            } else if ("com.brareno.push.local".equals(intent.getAction())) {

                ((PPPushImpl) PPPush.Factory.getInstance()).notifyPush(context, intent.getStringExtra("message"), "local");

                ((PPPushLocalImpl) PPPushLocal.Factory.getInstance()).removePushMsg(intent.getIntExtra("push_id", 0));

            } else if ("com.brareno.push.click".equals(intent.getAction())) {
                ((PPPushImpl) PPPush.Factory.getInstance()).clickPush(context, intent.getStringExtra("push_click_info"));
            } else if ("com.brareno.badge".equals(intent.getAction())) {
                ((PPBadgeImpl) PPBadge.Factory.getInstance()).notifyBadgeCount(context, intent.getIntExtra("badge_count", 0));
            }

            // A separate if rather than another branch of the chain above, though its action never
            // matches those branches.
            if (ACTION_REFERRER.equals(intent.getAction())) {
                onRegisterReferrer(context, intent);
            }
        } catch (Exception e) {
            logger.e("Receiver Error : ", e);
        }
    }

    /**
     * Returns early once PPReferrer reports a saved referrer; an empty or missing extra is only
     * logged and saves nothing.
     */
    private void onRegisterReferrer(Context context, Intent intent) {
        if (PPReferrer.haveEverSaved()) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (TextUtils.isEmpty(referrer)) {
            logger.d("install referrer received! no referrer data");
        } else {
            logger.d("install referrer received! %s", referrer);
            // Forwarding comes before saving, and executeReceiverChain catches everything, so a
            // failing target still lets the referrer be saved.
            executeReceiverChain(context, intent);
            PPReferrer.saveReferrer(referrer);
        }
    }

    /**
     * meta-data "forward"에 지정된 receiver들에게 intent를 전달한다.
     */
    private void executeReceiverChain(Context context, Intent intent) {
        try {
            ComponentName self = new ComponentName(context, PPReceiver.class);
            ActivityInfo receiver = context.getPackageManager().getReceiverInfo(self, PackageManager.GET_META_DATA);
            if (receiver == null || receiver.metaData == null) {
                logger.d("no meta-data");
                return;
            }
            String[] chains = getForwardClassArray(receiver.metaData);
            if (chains == null) {
                logger.e(new PPInitException("no forward value"));
                return;
            }
            // Targets run in array order with the same context and intent; each class is built
            // through its no-argument constructor and its onReceive is called directly.
            for (String val : chains) {
                if (TextUtils.isEmpty(val)) {
                    logger.e(new PPInitException("forward meta-data is empty"));
                    continue;
                }
                Class<BroadcastReceiver> clazz = (Class<BroadcastReceiver>) PPAppUtil.loadClass(val);
                if (clazz == null) {
                    logger.e(new PPInitException("no forward referrer class"));
                } else if (clazz.equals(PPReceiver.class)) {
                    logger.e(new PPInitException("self recursive chain found"));
                } else {
                    BroadcastReceiver chain = clazz.newInstance();
                    chain.onReceive(context, intent);
                }
            }
        } catch (Throwable e) {
            // Catching Throwable also covers the PPInitException from getForwardClassArray, cast
            // or instantiation errors and anything a target throws; one failure ends the remaining
            // targets.
            logger.e("executeReceiverChains", e);
        }
    }

    /**
     * Accepts a string array, or one string split on semicolons with whitespace around them
     * dropped, e.g. "com.a.X ; com.b.Y" gives ["com.a.X", "com.b.Y"]; an absent key gives null and
     * any other type throws.
     */
    private String[] getForwardClassArray(Bundle metaData) {
        Object metaObject = metaData.get("forward");
        if (metaObject == null) {
            logger.d("no meta-data object");
            return null;
        } else if (metaObject instanceof String[]) {
            return (String[]) metaObject;
        } else if (metaObject instanceof String) {
            return ((String) metaObject).split("\\s*;\\s*");
        } else {
            throw new PPInitException("forward value should be either string or string-array");
        }
    }
}
