/*
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook): remembers the application context
 * once initialized. Called members only.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {}

    public static synchronized void sdkInitialize(Context context) {
        if (applicationContext == null) applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
