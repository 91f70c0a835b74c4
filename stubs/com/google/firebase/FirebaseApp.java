// Stand-in for the Firebase core app object (com.google.firebase.FirebaseApp).
package com.google.firebase;

import android.content.Context;

/**
 * The Firebase app of the running Application. Initialising with a different Application (a new
 * app start in the same JVM) makes a new FirebaseApp; database and auth listeners registered
 * under an earlier one are then no longer called.
 */
public class FirebaseApp {

    private static volatile FirebaseApp current;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (current == null || current.applicationContext != app) {
            current = new FirebaseApp(app);
        }
        return current;
    }

    /** The app made by the last initializeApp, or null before any. */
    public static FirebaseApp getInstance() {
        return current;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
