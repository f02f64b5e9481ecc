/* Stand-in for the Play billing library: the billing client. It answers unpaid, always. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing client. Connecting succeeds, no purchase is ever owned, each product
 * asked for exists, and every purchase flow ends cancelled by the user.
 */
public class c_2 {

    private final i listener;

    c_2(i listener) {
        this.listener = listener;
    }

    /** Builder of the client. */
    public static class a_2 {

        private i listener;

        /** Sets the purchases listener. */
        public a_2 a(i listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases (nothing to do here). */
        public a_2 b() {
            return this;
        }

        public c_2 a() {
            return new c_2(listener);
        }
    }

    /**
     * Gives a builder. The caller passes an activity that is also the connection
     * listener; the bound keeps this call apart from {@link #a(e_2)}.
     */
    public static <C extends Context & e_2> a_2 a(C context) {
        return new a_2();
    }

    /** Connects: setup finished with code 0. */
    public void a(e_2 listener) {
        listener.b(new g(0));
    }

    /** Product query: one product for each id asked. */
    public void a(k params, l listener) {
        List<j> products = new ArrayList<j>();
        for (String id : params.ids) {
            products.add(new j(id));
        }
        listener.a(new g(0), products);
    }

    /** Purchase query: nothing is owned. */
    public h.a_2 a(String productType) {
        return new h.a_2();
    }

    /**
     * Purchase flow: returns code 0, then reports code 1 (cancelled by the user)
     * with no purchase, later on the main looper.
     */
    public g a(Activity activity, f_2 params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(new g(1), null);
            }
        });
        return new g(0);
    }

    /** Acknowledge: reports code 0. */
    public void a(com.android.billingclient.api.a_2 params, b_2 listener) {
        listener.a(new g(0));
    }

    /** Ends the connection (nothing to do here). */
    public void a() {
    }
}
