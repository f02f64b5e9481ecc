/* Stand-in for the Facebook SDK: the dialog base. The Facebook app is not on this device. */
package com.facebook.internal;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

/** A dialog of the SDK: it can never show, and nothing is sent. */
public abstract class FacebookDialogBase<CONTENT, RESULT> {

    public boolean canShow(CONTENT content) {
        return false;
    }

    public void show(CONTENT content) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
    }
}
