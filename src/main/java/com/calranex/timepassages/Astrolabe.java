/*
 * Holds start-up code for the launcher activity; ActivityInitializer swaps the launch theme for
 * the app theme before any views inflate.
 */
package com.calranex.timepassages;

import android.app.Activity;

/**
 * Start-up hooks of the launcher activity.
 */
public final class Astrolabe {

    /**
     * The splash-screen install: it runs before super.onCreate, while the window still shows the
     * launch theme, and switches the activity to the app theme so its views inflate with it.
     */
    public static final class ActivityInitializer {
        public static void initialize(Activity activity) {
            activity.setTheme(R.style.AppTheme);
        }
    }
}
