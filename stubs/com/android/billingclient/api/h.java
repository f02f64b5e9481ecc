/* Stand-in for the Play billing library: a purchase. The client never makes one. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** A purchase: its state (1 purchased), token and whether it is acknowledged. */
public class h {

    private final int state;
    private final String token;
    private final boolean acknowledged;

    public h(int state, String token, boolean acknowledged) {
        this.state = state;
        this.token = token;
        this.acknowledged = acknowledged;
    }

    public int b() {
        return state;
    }

    public String c() {
        return token;
    }

    public boolean e() {
        return acknowledged;
    }

    /** Result of the purchase query: always an empty list. */
    public static class a_2 {

        public List<h> a() {
            return new ArrayList<h>();
        }
    }
}
