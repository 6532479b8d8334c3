/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not served). It holds the activity
 * Unity runs in and keeps every message sent to the game, so a run or a test can read what the
 * game received.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message in the order it was sent, as "gameObject/method/message". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(gameObject + "/" + method + "/" + message);
    }
}
