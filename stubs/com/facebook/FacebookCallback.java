/* Stand-in for the Facebook SDK: the share callback. */
package com.facebook;

/** Told the outcome of a share. */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
