/*
 * Declares the remote-push operations and a lazily created shared instance; getInstance builds
 * PPPushRemoteImpl on first use with double-checked locking, so every caller gets the same object.
 */
package com.brareno.push;

import android.content.Context;

import com.brareno.base.callback.PPCallback;
import com.brareno.push.api.model.PushTopic;
import com.brareno.push.internal.PPPushRemoteImpl;

import java.util.List;

/**
 * Pushes the platform sends through Firebase.
 */
public interface PPPushRemote {

    class Factory {
        /**
         * volatile lets the unlocked first check see a fully constructed instance published by
         * another thread.
         */
        private volatile static PPPushRemote instance = null;

        public static PPPushRemote getInstance() {
            if (instance == null) {
                synchronized (PPPushRemote.class) {
                    // Rechecked under the lock so two threads that both saw null create only one
                    // instance.
                    if (instance == null)
                        instance = new PPPushRemoteImpl();
                }
            }

            return instance;
        }
    }

    /** Tells the platform whether the member wants pushes. */
    void updatePushAllow(boolean allow);

    boolean isPushAllow();

    void getSubscribedToTopicPush(PPCallback<List<PushTopic>> callback);

    void subscribeToTopic(String topic);

    void unsubscribeFromTopic(String topic);

    void getPushToken(Context context, PPCallback<String> callback);
}
