/* Stand-in for the Play billing library: a product. */
package com.android.billingclient.api;

/** A product, known by its id. */
public class j {

    final String id;

    j(String id) {
        this.id = id;
    }
}
