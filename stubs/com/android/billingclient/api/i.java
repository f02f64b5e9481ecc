/* Stand-in for the Play billing library: the purchases listener. */
package com.android.billingclient.api;

import java.util.List;

/** Told the outcome of a purchase flow. */
public interface i {

    void a(g result, List<h> purchases);
}
