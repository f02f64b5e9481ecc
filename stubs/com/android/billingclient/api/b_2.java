/* Stand-in for the Play billing library: the acknowledge listener. */
package com.android.billingclient.api;

/** Told the outcome of acknowledging a purchase. */
public interface b_2 {

    void a(g result);
}
