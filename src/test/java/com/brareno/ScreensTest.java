/*
 * Drives SDK screens end to end under Robolectric. A game activity starts a PPActivity whose
 * intent carries a content fragment class and an arguments bundle. The screen is built from the
 * intent that was recorded as started, and its result is fed back to the game activity so the
 * registered callback fires. The tests cover a task screen that returns a value or shows an error
 * dialog, the title bar's previous, back and close controls ending in cancellation, and screens
 * with no content or with the appKill extra. The host activity is rebuilt before each test, after
 * SdkTest's own setup has run.
 */
package com.brareno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPTaskFragment;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.base.task.PPTask;
import com.tortara.games.casino.plugins.activity.PluginMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends SdkTest {

    /** A task screen whose task answers with the chips it was given, or fails on "bust". */
    public static class ChipsFragment extends PPTaskFragment<String> {
        /**
         * Returns 0 as the layout id; the assertions here only look at the task's result and its
         * error dialog.
         */
        @Override
        protected int getContentLayout() {
            return 0;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Starts loading as soon as the activity is created, so opening the screen is enough
            // to run the work, and the tests only wait for the outcome.
            onTaskLoad();
        }

        @Override
        protected AsyncTask<?, ?, ?> getTask() {
            // The task reports to the fragment's inherited ppCallback rather than to the test's
            // Recorder, so the outcome passes through PPTaskFragment's own handling: finish with a
            // result, or show an error.
            return new PPTask<String, String>(ppCallback) {
                @Override
                protected String doWork(String chips) {
                    // "bust" throws a PPException with code 9, and the screen shows an error
                    // dialog instead of finishing; "500" becomes "500 chips".
                    if ("bust".equals(chips)) {
                        throw new PPException(9, "No chips left");
                    }
                    return chips + " chips";
                }
            }.executePPTaskPool(getArguments().getString("chips"));
        }

    }

    /**
     * The game-side activity that starts each screen and receives its result.
     */
    protected PluginMainActivity host;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(PluginMainActivity.class).setup().get();
    }

    /** Starts a screen the way the SDK does and returns it running. */
    protected ActivityController<PPActivity> open(Bundle arguments, Class<?> content, Recorder<Object> callback) {
        // PPActivity reads the fragment class name from "content" and the fragment's arguments
        // from "bundle", the same extras the SDK sets.
        Intent intent = new Intent(host, PPActivity.class).putExtra("content", content.getName()).putExtra("bundle", arguments);
        // The value returned by registerCallback is used as the request code, so the result that
        // later comes back with that code reaches this callback.
        host.startActivityForResult(intent, PPCallbackManager.registerCallback(callback));
        // Robolectric only records the started intent and does not launch it, so the screen is
        // built from that intent and taken through setup.
        return Robolectric.buildActivity(PPActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    /** Hands the finished screen's result back to the game's activity, as Android does. */
    public static Recorder<Object> deliver(PluginMainActivity host, PPActivity screen, Recorder<Object> callback) throws Exception {
        // The screen must already have called finish; its result code and result intent are then
        // read from its shadow.
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        // receiveResult matches the screen's intent to the host's pending startActivityForResult
        // call and runs the host's onActivityResult with the result.
        shadowOf(host).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // The callback may be answered on the main looper, so await idles it until success or fail
        // has been recorded.
        return await(callback);
    }

    /**
     * Polls until the callable returns non-null, idling the main looper and sleeping 10 ms between
     * tries. After 500 tries (about 5 s) it returns whatever the last call gives, which may still
     * be null.
     */
    private static <T> T waitFor(java.util.concurrent.Callable<T> value) throws Exception {
        for (int i = 0; i < 500 && value.call() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return value.call();
    }

    @Test
    public void aTaskScreenReturnsItsValueOrShowsItsError() throws Exception {
        Recorder<Object> won = new Recorder<>();
        ActivityController<PPActivity> screen = open(new PPArguBundle().putString("chips", "500").getBundle(), ChipsFragment.class, won);
        // The task runs on a background pool, so the screen finishes only after the looper has
        // delivered the result; the lambda turns false into null so that waitFor keeps polling.
        waitFor(() -> screen.get().isFinishing() ? true : null);
        assertEquals("500 chips", deliver(host, screen.get(), won).value);
        assertEquals("[prepare, complete, success]", won.events.toString());
        // Delivering the same result a second time must not call the callback again, so the event
        // list stays at three entries.
        shadowOf(host).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a result is answered once", "[prepare, complete, success]", won.events.toString());

        Recorder<Object> bust = new Recorder<>();
        ActivityController<PPActivity> failing = open(new PPArguBundle().putString("chips", "bust").getBundle(), ChipsFragment.class, bust);
        // A failed task leaves the screen open with a PPConfirmDialog; waitFor polls the latest
        // dialog until one of that type appears.
        PPConfirmDialog error = waitFor(() -> ShadowDialog.getLatestDialog() instanceof PPConfirmDialog ? (PPConfirmDialog) ShadowDialog.getLatestDialog() : null);
        // The dialog shows the generic base error string, not the exception's own message.
        assertEquals(host.getString(R.string.pp_base_error), error.tvMessage.getText().toString());
        assertFalse("the screen stays open", failing.get().isFinishing());
    }

    @Test
    public void theBarFollowsTheScreensAndBackAndCloseCancel() throws Exception {
        Recorder<Object> callback = new Recorder<>();
        ActivityController<PPActivity> screen = open(new PPArguBundle().putString("title", "Baccarat")
                .putBoolean("isCloseButton", true).getBundle(), PPWebFragment.class, callback);
        PPActivity activity = screen.get();
        View prev = activity.findViewById(R.id.pp_iv_prev);
        assertEquals("Baccarat", ((TextView) activity.findViewById(R.id.pp_tv_title)).getText().toString());
        // With only one fragment there is nothing to return to, so the previous arrow is hidden.
        assertEquals(View.GONE, prev.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pp_iv_close).getVisibility());

        // Pushing a second fragment refreshes the bar from that fragment's arguments: its title, a
        // visible previous arrow, and no close button because its bundle lacks isCloseButton.
        activity.addContent(PPWebFragment.instantiate(activity, PPWebFragment.class.getName(),
                new PPArguBundle().putString("title", "Rules").getBundle()));
        assertEquals("Rules", ((TextView) activity.findViewById(R.id.pp_tv_title)).getText().toString());
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals("no close button asked", View.GONE, activity.findViewById(R.id.pp_iv_close).getVisibility());
        // The previous arrow pops back to the first fragment without finishing the screen, and the
        // arrow hides again.
        prev.performClick();
        assertEquals(View.GONE, prev.getVisibility());
        assertFalse(activity.isFinishing());

        // Back on the first fragment ends the screen, and the callback gets a PPCancelException.
        activity.onBackPressed();
        assertTrue(deliver(host, activity, callback).error instanceof PPCancelException);

        Recorder<Object> closed = new Recorder<>();
        activity = open(new PPArguBundle().putBoolean("isCloseButton", true).getBundle(), PPWebFragment.class, closed).get();
        // The close button ends the screen the same way, as a cancel.
        activity.findViewById(R.id.pp_iv_close).performClick();
        assertTrue(deliver(host, activity, closed).error instanceof PPCancelException);
    }

    @Test
    public void aScreenWithoutContentOrWithAppKillEnds() {
        // Without a "content" extra the screen finishes during setup, and because appKill is
        // absent the process is not killed.
        ActivityController<PPActivity> empty = Robolectric.buildActivity(PPActivity.class, new Intent(host, PPActivity.class)).setup();
        assertTrue(empty.get().isFinishing());
        assertFalse(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));

        Intent kill = new Intent(host, PPActivity.class).putExtra("content", PPWebFragment.class.getName()).putExtra("appKill", true)
                .putExtra("bundle", new PPArguBundle().putBoolean("isCloseButton", true).getBundle());
        // With appKill set, closing the screen kills the process; ShadowProcess only records the
        // kill.
        Robolectric.buildActivity(PPActivity.class, kill).setup().get().findViewById(R.id.pp_iv_close).performClick();
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Clears the recorded kill so that later tests do not see it.
        org.robolectric.shadows.ShadowProcess.clearKilledProcesses();
    }
}
