/* Stand-in for the Facebook SDK: the callback manager. */
package com.facebook;

import android.content.Intent;

/** Hands activity results to the SDK: there are none to handle. */
public class CallbackManager {

    /** Makes callback managers. */
    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
