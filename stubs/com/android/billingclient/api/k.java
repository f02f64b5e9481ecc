/* Stand-in for the Play billing library: the product query parameters. */
package com.android.billingclient.api;

import java.util.List;

/** The product ids and product type to query. */
public class k {

    final List<String> ids;
    final String type;

    k(List<String> ids, String type) {
        this.ids = ids;
        this.type = type;
    }

    public static a_2 d() {
        return new a_2();
    }

    /** Builder of the query parameters. */
    public static class a_2 {

        private List<String> ids;
        private String type;

        public a_2 a(List<String> ids) {
            this.ids = ids;
            return this;
        }

        public a_2 a(String type) {
            this.type = type;
            return this;
        }

        public k a() {
            return new k(ids, type);
        }
    }
}
