/* Stand-in for the Play billing library: the product query listener. */
package com.android.billingclient.api;

import java.util.List;

/** Told the products found by a product query. */
public interface l {

    void a(g result, List<j> products);
}
