/*
 * Runs one Robolectric test from a plain main method: JUnit runs the nested Run class, each
 * failure's trace is printed, and the exit status is 0 only when the run succeeded. The test
 * registers an ActivityCallback that prints each lifecycle event, builds the launcher activity
 * from the package's launch intent with a deep-link URI, and drives it through pause, a new
 * intent, resume and teardown. Between resume and teardown it makes the game's calls on the facade
 * by reflection against a local PlatformServer. After each call it polls UnityPlayer.messages for
 * the reply tagged with that call's request id, running main-looper tasks while it waits.
 */
package com.tortara.playstudio.vegas.casino.baccarat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.brareno.PPReceiver;
import com.brareno.network.model.PPApiServer;
import com.brareno.unity3d.PPFacade;
import com.brareno.unity3d.PPFacadeDirect;

import com.tortara.games.casino.plugins.activity.ActivityCallback;
import com.tortara.games.casino.plugins.activity.CallbackHolder;
import com.tortara.games.casino.plugins.activity.PluginMainActivity;
import com.tortara.games.casino.plugins.misc.PluginUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import stubs.platform.PlatformServer;

/**
 * The start: Robolectric, the app's Android host here, launches the launcher activity from the
 * manifest's launch intent and drives it as Android would, then plays the game's part against the
 * stand-in platform server, printing what the app did and what the game was told.
 * Run with: mvn -q test-compile exec:exec@start
 */
public class AppStart {

    public static void main(String[] args) {
        // runClasses honours Run's @RunWith, so the Android environment exists only inside that
        // test, not in main itself.
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        // A nonzero status lets a build step see a failure, and System.exit also ends the JVM if
        // any thread the test started is still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            CallbackHolder.Instance().registerActivityCallback(new ActivityCallback() {
                @Override public void onCreate(Bundle savedInstanceState) { System.out.println("app: created"); }
                @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    System.out.println("app: activity result " + requestCode + "/" + resultCode);
                }
                @Override public void onNewIntent(Intent intent) { System.out.println("app: new intent " + intent.getData()); }
                @Override public void onDestroy() { System.out.println("app: destroyed"); }
                @Override public void onPause() { System.out.println("app: paused"); }
                @Override public void onResume() { System.out.println("app: resumed"); }
                @Override public void onConfigurationChanged(Configuration newConfig) {
                    System.out.println("app: configuration " + newConfig.orientation);
                }
            });

            Context context = RuntimeEnvironment.getApplication();
            // getLaunchIntentForPackage gives null when the manifest declares no launcher
            // activity, and setData would then throw NullPointerException.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launch.setData(Uri.parse("baccarat://open?room=7"));
            System.out.println("launch: " + launch.getComponent().getClassName() + " " + launch.getData());
            // setup() runs create, start, postCreate, resume and visible in that order, as Android
            // does for a fresh launch.
            ActivityController<PluginMainActivity> app = Robolectric.buildActivity(PluginMainActivity.class, launch).setup();
            System.out.println("unity activity: " + UnityPlayer.currentActivity.getClass().getSimpleName());
            System.out.println("open url: " + PluginUtil.GetOpenURL() + ", room=" + PluginUtil.GetExecParam("room"));
            System.out.println("version " + PluginUtil.GetVersionName() + " (" + PluginUtil.GetVersionCode() + ") of "
                    + PluginUtil.GetBundleID());

            // Pausing before newIntent follows Android's order: a running activity gets
            // onNewIntent while paused, then resumes.
            app.pause();
            app.newIntent(new Intent(launch).setData(Uri.parse("baccarat://open?room=9")));
            app.resume();
            // Shows whether the activity adopted the new intent; the room is still 7 unless
            // onNewIntent calls setIntent.
            System.out.println("intent data now: " + app.get().getIntent().getData());
            playTheGame();
            app.pause().stop().destroy();
        }

        /** The game's part at launch: its calls on the facade, and what came back on BrareNo/OnEvent2. */
        private void playTheGame() throws Exception {
            // start() returns the server itself, so creating and starting it chain into one
            // expression.
            PlatformServer server = new PlatformServer().start();
            server.addApp(1001, "baccarat-app-key", "baccarat-app-secret", "Vegas Baccarat");
            // Drops messages from the activity run so that each reply lookup and the final print
            // see only this game's messages.
            UnityPlayer.messages.clear();
            PPFacadeDirect game = new PPFacadeDirect();
            game.initialize(null);
            call(game, "setProperties", "{\"target_server\":\"DEV\",\"develop_env_api_server_address\":\"" + server.address()
                    + "\",\"develop_env_web_server_address\":\"" + server.address() + "\"}");
            PPApiServer.DEV.setStaticAddress(server.address());
            // The last argument is the request id; the awaitReply call that follows waits for the
            // reply tagged with that same id.
            call(game, "checkMaintenanceBanner", "1");
            awaitReply("1");
            call(game, "autoLogin", "2");
            // A timeout gives "", which has no "|onFail|", so a reply that never came counts as a
            // successful auto-login and guest login is skipped.
            if (awaitReply("2").contains("|onFail|")) {
                call(game, "loginByGuest", "3");
                awaitReply("3");
            }
            call(game, "getProfileAll", "4");
            awaitReply("4");
            // call matches by name and argument count only, so the boxed 1 and 1000L must fit the
            // declared parameter types or invoke throws IllegalArgumentException.
            call(game, "registerAlarm", 1, 1000L, "{\"type\":\"event\",\"title\":\"Bonus\",\"content\":\"Free chips\"}");
            AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
            // Rather than waiting 1000 ms for the alarm, this takes the PendingIntent of the next
            // scheduled alarm from Robolectric's shadow and hands its saved intent straight to the
            // receiver; with no alarm scheduled, getNextScheduledAlarm gives null and this throws.
            new PPReceiver().onReceive(RuntimeEnvironment.getApplication(),
                    shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
            awaitReply("main");
            // Prints every message, including any that no awaitReply matched.
            UnityPlayer.messages.forEach(m -> System.out.println("to game: " + m));
            server.stop();
        }

        /** JNI ignores Java access; so does this. */
        private static void call(Object facade, String name, Object... args) throws Exception {
            // Only PPFacade's own declared methods are searched: private ones are found, methods
            // declared only on PPFacadeDirect are not, and among overloads with the same count the
            // first one listed wins, in an order the JDK leaves unspecified.
            for (Method method : PPFacade.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    // An exception thrown by the facade method comes back wrapped in
                    // InvocationTargetException.
                    method.invoke(facade, args);
                    return;
                }
            }
            throw new NoSuchMethodException(name);
        }

        private static String awaitReply(String requestId) throws InterruptedException {
            // A 10-second wall-clock deadline; at 10 ms per poll that is at most about 1000
            // rounds.
            long deadline = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < deadline) {
                // Runs the tasks queued on the main looper, since this test thread is that
                // looper's thread and nothing else runs them while it waits; replies posted there
                // reach the list only here.
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (UnityPlayer.messages) {
                    for (String message : UnityPlayer.messages) {
                        // The trailing "|" keeps id "1" from matching a reply to "10", since
                        // "BrareNo/OnEvent2/10|" does not start with "BrareNo/OnEvent2/1|".
                        if (message.startsWith("BrareNo/OnEvent2/" + requestId + "|")) {
                            return message;
                        }
                    }
                }
                Thread.sleep(10);
            }
            // A timeout returns "" instead of throwing, so callers carry on and the test itself
            // does not fail.
            return "";
        }
    }
}
