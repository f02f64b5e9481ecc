/* Stand-in for the Play billing library: the connection listener. */
package com.android.billingclient.api;

/** Told when the client is connected or disconnected. */
public interface e_2 {

    void b(g result);

    void d();
}
