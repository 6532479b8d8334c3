package com.brareno.member;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.ScreensTest;
import com.brareno.SdkTest;
import com.brareno.member.widget.PPEditDropItem;
import com.brareno.member.widget.PPEditItem;
import com.tortara.games.casino.plugins.activity.PluginMainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * The game's activity as host of the member screens, and what a user does on them.
 */
public abstract class MemberTestBase extends SdkTest {
    protected PluginMainActivity host;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(PluginMainActivity.class).setup().get();
    }

    /** The next screen the activity starts, once it has started one. */
    protected static PPActivity nextScreen(final Activity from) throws InterruptedException {
        final Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(PPActivity.class, started[0]).setup().get();
    }

    /** Hands a screen's result back once it has finished. */
    protected static void finished(Activity from, PPActivity screen) throws InterruptedException {
        until(screen::isFinishing);
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    protected static void type(Activity screen, int id, String text) {
        View field = screen.findViewById(id);
        if (field instanceof PPEditDropItem) {
            ((PPEditDropItem) field).getAutoCompleteTextView().setText(text);
        } else if (field instanceof PPEditItem) {
            ((PPEditItem) field).getEdit().setText(text);
        } else {
            ((TextView) field).setText(text);
        }
    }

    protected static void logIn(Activity screen, String email, String password) {
        type(screen, R.id.pp_edit_id, email);
        type(screen, R.id.pp_edit_pass, password);
        screen.findViewById(R.id.pp_btn_login).performClick();
    }
}
