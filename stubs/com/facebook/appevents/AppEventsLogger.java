/* Stand-in for the Facebook SDK: the app events logger. */
package com.facebook.appevents;

import android.content.Context;

/** Logs app events: activating does nothing. */
public class AppEventsLogger {

    public static void activateApp(Context context) {
    }
}
