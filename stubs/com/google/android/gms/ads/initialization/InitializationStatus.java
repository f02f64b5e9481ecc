/* Stand-in for the Google Mobile Ads SDK: the initialization status. */
package com.google.android.gms.ads.initialization;

/** The status handed to the initialization listener. */
public class InitializationStatus {
}
