/* Stand-in for the Play billing library: the purchase flow parameters. */
package com.android.billingclient.api;

/** The product to buy. */
public class f_2 {

    final j product;

    f_2(j product) {
        this.product = product;
    }

    public static a_2 j() {
        return new a_2();
    }

    /** Builder of the purchase flow parameters. */
    public static class a_2 {

        private j product;

        public a_2 a(j product) {
            this.product = product;
            return this;
        }

        public f_2 a() {
            return new f_2(product);
        }
    }
}
