package com.brareno.unity;

import android.app.Activity;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

/**
 * Reaches Unity's player by reflection, so the SDK also loads where Unity is absent.
 */
public final class PPUnityReflection {
    private static final PPLogger logger = PPLoggerFactory.getLogger(PPUnityReflection.class);
    private static final String UNITY_PLAYER = "com.unity3d.player.UnityPlayer";

    private PPUnityReflection() {
    }

    /** The activity Unity runs in; null without Unity. */
    public static Activity getUnityActivity() {
        try {
            return (Activity) Class.forName(UNITY_PLAYER).getField("currentActivity").get(null);
        } catch (Throwable e) {
            logger.w("Unity activity not found", e);
            return null;
        }
    }

    /** Sends message to method of the Unity object gameObject; logged and dropped without Unity. */
    public static void sendMessage(String gameObject, String methodName, String message) {
        try {
            Class.forName(UNITY_PLAYER).getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, gameObject, methodName, message);
        } catch (Throwable e) {
            logger.e("UnitySendMessage failed", e);
        }
    }
}
