/* Stand-in for the Google Mobile Ads SDK: the initialization listener. */
package com.google.android.gms.ads.initialization;

/** Told when initialization is complete. */
public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}
