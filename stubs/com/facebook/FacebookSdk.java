/* Stand-in for the Facebook SDK: its entry point. The Facebook app is not on this device. */
package com.facebook;

import android.content.Context;

/** Entry point of the SDK: initializing does nothing. */
public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
