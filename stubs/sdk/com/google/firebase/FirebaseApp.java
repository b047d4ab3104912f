/*
 * Stand-in for Firebase's FirebaseApp (Firebase's dependencies are not served): the default app
 * holds the application context that Firebase services read their resources with.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp s_defaultApp = null;

    private final Context m_applicationContext;

    private FirebaseApp(Context applicationContext) {
        m_applicationContext = applicationContext;
    }

    /** Makes the default app for this context's application, replacing one of an earlier application. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (s_defaultApp == null || s_defaultApp.m_applicationContext != applicationContext) {
            s_defaultApp = new FirebaseApp(applicationContext);
        }
        return s_defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (s_defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return s_defaultApp;
    }

    public Context getApplicationContext() {
        return m_applicationContext;
    }
}
