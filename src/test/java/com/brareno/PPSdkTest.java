/*
 * Drives PPSdk and PPReceiver under Robolectric. The first test removes the PPReceiver declaration
 * so that initialize throws PPInitException without calling back. It then restores the declaration
 * and checks that initialization succeeds, shows the environment toast, answers later calls with
 * success even for null arguments, and exposes each area's implementation. The second test sets
 * PPReceiver's "forward" meta-data and checks that the first install referrer is saved and
 * forwarded to the game's receiver while a second one is not.
 */
package com.brareno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.brareno.analytics.internal.PPAnalytics;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.badge.internal.PPBadgeImpl;
import com.brareno.banner.internal.PPBannerImpl;
import com.brareno.base.exception.PPInitException;
import com.brareno.customercenter.internal.PPCustomerCenterImpl;
import com.brareno.device.internal.PPDeviceImpl;
import com.brareno.eula.internal.PPEulaImpl;
import com.brareno.external.internal.PPExternalImpl;
import com.brareno.global.internal.PPGlobalImpl;
import com.brareno.member.internal.PPMemberImpl;
import com.brareno.purchase.internal.PPPurchaseImpl;
import com.brareno.push.internal.PPPushImpl;
import com.brareno.push.internal.PPPushLocalImpl;
import com.brareno.push.internal.PPPushRemoteImpl;
import com.brareno.referrer.PPReferrer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PPSdkTest extends SdkTest {

    /** A receiver of the game's that also wants the install referrer. */
    public static class GameReferrerReceiver extends BroadcastReceiver {
        /**
         * Static, so the test reads the results without holding the receiver instance; it lasts
         * across tests, which is why it is cleared before use.
         */
        static final List<String> received = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getStringExtra("referrer"));
        }
    }

    @Test
    public void initializeChecksTheAppAndItsComponentsThenAnswers() throws Exception {
        ComponentName receiver = new ComponentName(context, PPReceiver.class);
        // Kept with its meta-data so the same declaration can be registered again after the
        // removal below.
        ActivityInfo declared = context.getPackageManager().getReceiverInfo(receiver, PackageManager.GET_META_DATA);
        shadowOf(context.getPackageManager()).removeReceiver(receiver);
        Recorder<Void> missing = new Recorder<>();
        try {
            PPSdk.initialize(context, new PPConfig.Builder(context).build(), missing);
            throw new AssertionError("initialized without PPReceiver");
        } catch (PPInitException e) {
            assertTrue(e.getMessage().contains("PPReceiver is not declared"));
        }
        // The failed check throws before any answer, so the recorder stays empty.
        assertTrue(missing.events.isEmpty());

        // The next call tries again.
        shadowOf(context.getPackageManager()).addOrUpdateReceiver(declared);
        Recorder<Void> ok = new Recorder<>();
        PPSdk.initialize(context, new PPConfig.Builder(context).setConfigJsonString("{\"log_level\":1}").build(), ok);
        assertEquals("[success]", ok.events.toString());
        // The toast is posted to the main looper, which is advanced by 300 ms of virtual time
        // before the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("P+ SDK Environment : DEV", ShadowToast.getTextOfLatestToast());
        Recorder<Void> later = new Recorder<>();
        // Once initialized, null context and config are accepted and only the callback is
        // answered.
        PPSdk.initialize(null, null, later);
        assertEquals("later calls only answer", "[success]", later.events.toString());

        assertTrue(PPSdk.Device() instanceof PPDeviceImpl);
        assertTrue(PPSdk.Auth() instanceof PPAuthImpl);
        assertTrue(PPSdk.Member() instanceof PPMemberImpl);
        assertTrue(PPSdk.Eula() instanceof PPEulaImpl);
        assertTrue(PPSdk.Banner() instanceof PPBannerImpl);
        assertTrue(PPSdk.Badge() instanceof PPBadgeImpl);
        assertTrue(PPSdk.CustomerCenter() instanceof PPCustomerCenterImpl);
        assertTrue(PPSdk.Purchase() instanceof PPPurchaseImpl);
        assertTrue(PPSdk.Push() instanceof PPPushImpl);
        assertTrue(PPSdk.PushLocal() instanceof PPPushLocalImpl);
        assertTrue(PPSdk.PushRemote() instanceof PPPushRemoteImpl);
        assertTrue(PPSdk.External() instanceof PPExternalImpl);
        assertTrue(PPSdk.Tracking() instanceof PPAnalytics);
        assertTrue(PPSdk.Global() instanceof PPGlobalImpl);
        // Repeated accessor calls must return the same instance, not a new one each time.
        assertSame(PPSdk.Member(), PPSdk.Member());
    }

    @Test
    public void theInstallReferrerIsSavedAndForwardedOnce() throws Exception {
        ComponentName receiver = new ComponentName(context, PPReceiver.class);
        ActivityInfo info = context.getPackageManager().getReceiverInfo(receiver, PackageManager.GET_META_DATA);
        info.metaData = new Bundle();
        // The list names the game receiver and PPReceiver itself, separated by "; "; the game
        // receiver must still get the referrer exactly once.
        info.metaData.putString("forward", GameReferrerReceiver.class.getName() + "; " + PPReceiver.class.getName());
        shadowOf(context.getPackageManager()).addOrUpdateReceiver(info);
        // The static list keeps entries from earlier runs in the same process, so it is emptied
        // first.
        GameReferrerReceiver.received.clear();

        // The intent targets PPReceiver explicitly and carries the referrer under the "referrer"
        // extra that GameReferrerReceiver reads.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setComponent(receiver).putExtra("referrer", "utm_source=ad");
        new PPReceiver().onReceive(context, referrer);
        // haveEverSaved confirms that the first referrer was stored, not only forwarded.
        assertTrue(PPReferrer.haveEverSaved());
        assertEquals("[utm_source=ad]", GameReferrerReceiver.received.toString());
        // putExtra replaces the referrer on the same intent, so this second delivery differs only
        // in its value.
        new PPReceiver().onReceive(context, referrer.putExtra("referrer", "second"));
        assertEquals("only the first referrer counts", 1, GameReferrerReceiver.received.size());
        assertFalse(GameReferrerReceiver.received.contains("second"));
    }
}
