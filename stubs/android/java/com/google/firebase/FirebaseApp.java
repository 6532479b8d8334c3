/* Stand-in for Firebase (not served): the app's Firebase setup, made once per process. */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(APPS);
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        FirebaseApp app = new FirebaseApp(context);
        // Each call replaces the default app, unlike Firebase, which returns the one already
        // initialized.
        APPS.clear();
        APPS.add(app);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        if (APPS.isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return APPS.get(0);
    }

    public Context getApplicationContext() {
        return context;
    }
}
