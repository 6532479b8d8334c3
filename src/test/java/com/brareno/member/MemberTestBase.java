/*
 * Gives member and purchase tests a host game activity, and the steps to move between the SDK
 * screens it starts. nextScreen waits for the next PPActivity started for a result, builds it, and
 * remembers its request code; finished then waits until that screen is finishing and delivers its
 * result to the starter with the remembered code. So each screen must come from nextScreen before
 * it is passed to finished. The other helpers type into the SDK's input widgets, log in with
 * e-mail, and register a gallery that can answer image picks.
 */
package com.brareno.member;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.SdkTest;
import com.brareno.member.widget.PPEditDropItem;
import com.brareno.member.widget.PPEditItem;
import com.tortara.games.casino.plugins.activity.PluginMainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game's activity as host of the member screens, and what a user does on them.
 */
public abstract class MemberTestBase extends SdkTest {
    protected PluginMainActivity host;

    @Before
    public void startHost() {
        // A new host is built before each test, so no started intents or results carry over.
        host = Robolectric.buildActivity(PluginMainActivity.class).setup().get();
    }

    /**
     * Maps each screen built by nextScreen to the request code it was started with; as a weak map
     * it holds no screen alive once the test drops it.
     */
    private static final java.util.Map<Activity, Integer> REQUEST_CODES = new java.util.WeakHashMap<>();

    /** The next screen the activity starts for a result, once it has started one. */
    protected static PPActivity nextScreen(final Activity from) throws InterruptedException {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Each poll takes one started intent off the queue, so an intent for another activity is
        // dropped while waiting, not kept for later.
        until(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null && started[0].intent.getComponent() != null
                && PPActivity.class.getName().equals(started[0].intent.getComponent().getClassName()));
        PPActivity screen = Robolectric.buildActivity(PPActivity.class, started[0].intent).setup().get();
        REQUEST_CODES.put(screen, started[0].requestCode);
        return screen;
    }

    /** Hands a screen's result back to the activity that started it, once it has finished. */
    protected static void finished(Activity from, PPActivity screen) throws InterruptedException {
        until(screen::isFinishing);
        // The screen must have come from nextScreen; otherwise the lookup gives null, and unboxing
        // it for the int parameter fails.
        result(from, REQUEST_CODES.get(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Android handing an activity a result. */
    protected static void result(Activity to, int requestCode, int resultCode, Intent data) {
        // onActivityResult is protected on Activity, so it is reached by reflection and called on
        // the main thread of the test directly.
        ReflectionHelpers.callInstanceMethod(Activity.class, to, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    /** The next activity started with that action, skipping others. */
    protected static Intent nextStarted(Activity from, String action) {
        Intent intent;
        // Every started intent with another action is consumed and lost; null comes back when no
        // started intent has the action.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null && !action.equals(intent.getAction())) {
            // not the one asked for
        }
        return intent;
    }

    protected static void type(Activity screen, int id, String text) {
        View field = screen.findViewById(id);
        // The SDK's input widgets wrap their real text field, so text goes to the inner view; any
        // other id is taken as a plain TextView.
        if (field instanceof PPEditDropItem) {
            ((PPEditDropItem) field).getAutoCompleteTextView().setText(text);
        } else if (field instanceof PPEditItem) {
            ((PPEditItem) field).getEdit().setText(text);
        } else {
            ((TextView) field).setText(text);
        }
    }

    /** A gallery app that picks content for ACTION_PICK. */
    protected void installGallery() {
        ComponentName gallery = new ComponentName("com.gallery", "com.gallery.Pick");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter pick = IntentFilter.create(Intent.ACTION_PICK, "image/*");
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataScheme("content");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(gallery, pick);
    }

    protected static void logIn(Activity screen, String email, String password) {
        type(screen, R.id.pp_edit_id, email);
        type(screen, R.id.pp_edit_pass, password);
        screen.findViewById(R.id.pp_btn_login).performClick();
    }
}
