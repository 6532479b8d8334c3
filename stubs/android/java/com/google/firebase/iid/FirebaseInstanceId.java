/*
 * Stand-in for Firebase instance ids (not served): one random token per app install and sender,
 * kept in the app's own preferences until deleted.
 */
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    public String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // One token even when several threads ask at once.
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = prefs();
            String key = senderId + "|" + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + ":" + senderId;
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String senderId, String scope) throws IOException {
        prefs().edit().remove(senderId + "|" + scope).commit();
    }

    private SharedPreferences prefs() {
        return app.getApplicationContext().getSharedPreferences("firebase_iid", 0);
    }
}
