/* Stand-in for the AppBrain ad SDK: the ad service. It keeps the targeting and shows no ad. */
package com.appbrain;

import android.app.Activity;

/** The ad service: keeps the targeting it is given; there is no ad to show. */
public class d_2 {

    private h targeting;

    d_2() {
    }

    public void a(h targeting) {
        this.targeting = targeting;
    }

    /** Shows an interstitial ad: none. */
    public void a(Activity activity) {
    }

    /** Shows the offer wall: none. */
    public void b(Activity activity) {
    }
}
