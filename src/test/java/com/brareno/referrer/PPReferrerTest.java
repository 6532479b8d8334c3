/*
 * Tests install referrer handling against the stub server: a saved referrer is sent once with the
 * app id and an advertising id, registering with nothing saved retries on a timer and then stops,
 * and an invitation referrer reaches the newbie listener once. Retries are scheduled on the main
 * looper, so the tests drive them with Robolectric's idle and idleFor rather than waiting in real
 * time.
 */
package com.brareno.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brareno.SdkTest;
import com.brareno.base.manager.PPDataCacheManager;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

public class PPReferrerTest extends SdkTest {

    /**
     * Runs pending main-looper tasks and sleeps 10 ms per round, at most 500 rounds (about 5
     * seconds), stopping early once done holds; it never fails on its own, the asserts after it
     * do.
     */
    private void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aSavedInstallReferrerIsRegisteredOnce() throws Exception {
        assertFalse(PPReferrer.haveEverSaved());
        PPReferrer.saveReferrer("utm_source=friend&code=ABC");
        assertTrue(PPReferrer.haveEverSaved());

        // No store here: the Install Referrer API answers SERVICE_UNAVAILABLE and the referrer
        // goes without its details.
        PPReferrer.registerReferrer(context, 1);
        // The cached "pp_referrer" entry is cleared once the registration has gone through.
        idleUntil(() -> PPDataCacheManager.getString("pp_referrer", null) == null);
        assertEquals(1, server.referrers.size());
        Map<String, String> saved = server.referrers.get(0);
        assertEquals("utm_source=friend&code=ABC", saved.get("referrer"));
        assertEquals(String.valueOf(APP_ID), saved.get("app_id"));
        // Thirty-six characters of lowercase hex and dashes, the layout of a UUID.
        assertTrue(saved.get("adid").matches("[0-9a-f-]{36}"));
        assertFalse(saved.containsKey("referrer2"));
        assertTrue("the timestamp stays", PPReferrer.haveEverSaved());

        PPReferrer.registerReferrer(context, 1);
        // Thirty seconds of looper time would run any retry still pending; the count staying at 1
        // shows none was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("registered once, and no retry after a registration", 1, server.referrers.size());
    }

    @Test
    public void withNothingSavedItRetriesFourTimesThenStops() {
        // The call is attempt 1; the loop checks that a task is pending before attempts 2, 3 and
        // 4, each 5 seconds later.
        PPReferrer.registerReferrer(context, 1);
        for (int attempt = 2; attempt <= 4; attempt++) {
            assertFalse(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds after the fourth attempt nothing is left scheduled.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void anInvitationTellsTheNewbieListenerOnce() throws Exception {
        login(server.addMember("new@example.com", "Newbie"));
        PPReferrer.saveReferrer("invite-77");
        Recorder<Map<String, Object>> newbie = new Recorder<>();
        PPReferrer.setOnNewbieListener(newbie);
        PPReferrer.registerInvitationReferrer(context, true);
        await(newbie);
        assertEquals("invite-77", newbie.value.get("referrer"));
        // The count comes back in the map as a Double, so it is compared with 1.0.
        assertEquals(1.0, newbie.value.get("invited_count"));
        assertEquals(1, server.invitations.size());

        PPReferrer.registerInvitationReferrer(context, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sent once", 1, server.invitations.size());
        // The listener is static; clearing it keeps this recorder from hearing later tests.
        PPReferrer.setOnNewbieListener(null);
    }
}
