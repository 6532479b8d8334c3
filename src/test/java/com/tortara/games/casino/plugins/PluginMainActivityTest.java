/*
 * Launches PluginMainActivity from the intent the launcher would use. It checks the startup
 * effects: Unity's current activity, immersive fullscreen and analytics sessions. It also checks
 * how each lifecycle event is passed on to every registered ActivityCallback. Recorder callbacks
 * write name:event lines into one list, so the order across all callbacks shows up as a single
 * string. The callback holder and UnityPlayer.currentActivity are static, so tearDown clears both
 * after every test.
 */
package com.tortara.games.casino.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.igaworks.IgawCommon;
import com.tortara.games.casino.plugins.activity.ActivityCallback;
import com.tortara.games.casino.plugins.activity.CallbackHolder;
import com.tortara.games.casino.plugins.activity.PluginMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginMainActivityTest {

    /** The launcher intent Android builds from the manifest, with a deep-link URI. */
    static Intent launchIntent(String uri) {
        // getLaunchIntentForPackage resolves the launcher activity from the manifest. The first
        // test checks this resolves to PluginMainActivity. A null uri leaves the intent's data
        // unset.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        return intent;
    }

    /**
     * Writes each hook as its name prefix plus the event. onActivityResult reads extra k, so it
     * needs a non-null data intent.
     */
    static class Recorder implements ActivityCallback {
        final String name;
        final List<String> events;

        Recorder(String name, List<String> events) {
            this.name = name;
            this.events = events;
        }

        @Override public void onCreate(Bundle savedInstanceState) { events.add(name + ":create"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
            events.add(name + ":result " + requestCode + "/" + resultCode + "/" + data.getStringExtra("k"));
        }
        @Override public void onNewIntent(Intent intent) { events.add(name + ":newIntent " + intent.getData()); }
        @Override public void onDestroy() { events.add(name + ":destroy"); }
        @Override public void onPause() { events.add(name + ":pause"); }
        @Override public void onResume() { events.add(name + ":resume"); }
        @Override public void onConfigurationChanged(Configuration newConfig) {
            events.add(name + ":config " + newConfig.orientation);
        }
    }

    @After
    public void tearDown() {
        // The holder and the Unity field are static, so without this registrations and the
        // activity would carry into the next test.
        CallbackHolder.Instance().callbacks.clear();
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void startFromLauncherSetsUnityActivityImmersiveAndSession() {
        List<String> events = new ArrayList<>();
        CallbackHolder.Instance().registerActivityCallback(new Recorder("a", events));
        // These IgawCommon counters are static and never reset, so the test compares against
        // values read before launch.
        int apps = IgawCommon.applicationsStarted;
        int sessions = IgawCommon.sessionsStarted;

        Intent intent = launchIntent(null);
        assertEquals(PluginMainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PluginMainActivity> controller =
                Robolectric.buildActivity(PluginMainActivity.class, intent).setup();
        PluginMainActivity activity = controller.get();

        // After setup, the new activity must be Unity's current activity, with the sticky
        // immersive UI flag and the fullscreen window flag set.
        assertSame(activity, UnityPlayer.currentActivity);
        View decor = activity.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(apps + 1, IgawCommon.applicationsStarted);
        assertEquals(sessions + 1, IgawCommon.sessionsStarted);
        // Only create and resume are expected to reach the callback during setup.
        assertEquals("[a:create, a:resume]", events.toString());

        // The app-wide resume hook hides the bars again.
        decor.setSystemUiVisibility(0);
        // The pause must end one session, and the resume must bring back hide-navigation after the
        // test cleared every flag.
        int ended = IgawCommon.sessionsEnded;
        controller.pause().resume();
        assertEquals(ended + 1, IgawCommon.sessionsEnded);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void everyCallbackGetsEachEventInRegistrationOrder() {
        List<String> events = new ArrayList<>();
        CallbackHolder.Instance().registerActivityCallback(new Recorder("a", events));
        CallbackHolder.Instance().registerActivityCallback(new Recorder("b", events));
        ActivityController<PluginMainActivity> controller =
                Robolectric.buildActivity(PluginMainActivity.class, launchIntent("baccarat://open?room=1")).setup();
        PluginMainActivity activity = controller.get();

        // The activity is paused before newIntent, matching the state in which Android delivers a
        // new intent.
        controller.pause();
        Intent relaunch = launchIntent("baccarat://open?room=2");
        controller.newIntent(relaunch);
        // getIntent must return the relaunch intent, so onNewIntent is expected to replace the
        // stored intent.
        assertSame(relaunch, activity.getIntent());
        // PPCallbackManager is looked up by name; the result reaches the callbacks either way.
        activity.onActivityResult(7, -1, new Intent().putExtra("k", "v"));
        // A landscape copy of the current configuration. Its orientation value, 2, appears in the
        // expected config lines.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(config);
        controller.destroy();

        // Each event reaches a, then b, in registration order, and both see it before the next
        // event arrives.
        assertEquals("[a:create, b:create, a:resume, b:resume, a:pause, b:pause,"
                + " a:newIntent baccarat://open?room=2, b:newIntent baccarat://open?room=2,"
                + " a:result 7/-1/v, b:result 7/-1/v, a:config 2, b:config 2, a:destroy, b:destroy]",
                events.toString());
    }
}
