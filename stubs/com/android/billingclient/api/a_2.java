/* Stand-in for the Play billing library: the acknowledge parameters. */
package com.android.billingclient.api;

/** The token of the purchase to acknowledge. */
public class a_2 {

    final String token;

    a_2(String token) {
        this.token = token;
    }

    public static a_3 b() {
        return new a_3();
    }

    /** Builder of the acknowledge parameters. */
    public static class a_3 {

        private String token;

        public a_3 a(String token) {
            this.token = token;
            return this;
        }

        public a_2 a() {
            return new a_2(token);
        }
    }
}
