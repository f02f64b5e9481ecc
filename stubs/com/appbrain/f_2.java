/* Stand-in for the AppBrain ad SDK: its entry point. There is no ad network here. */
package com.appbrain;

import android.app.Activity;

/** Entry point of the ad SDK: one ad service for the app. */
public class f_2 {

    private static final d_2 service = new d_2();

    /** Passes an activity to the SDK (nothing to do here). */
    public static void a(Activity activity) {
    }

    public static d_2 a() {
        return service;
    }
}
