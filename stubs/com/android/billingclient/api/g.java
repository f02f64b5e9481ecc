/* Stand-in for the Play billing library: a billing result. */
package com.android.billingclient.api;

/** A billing result: its response code (0 ok, 1 cancelled by the user). */
public class g {

    private final int responseCode;

    public g(int responseCode) {
        this.responseCode = responseCode;
    }

    public int a() {
        return responseCode;
    }
}
