/* Stand-in for the AppBrain ad SDK: the ad targeting. */
package com.appbrain;

import android.location.Location;

import java.util.Date;
import java.util.Set;

/** Ad targeting: an option, a date, a location and key words. */
public class h {

    private a_2 option;
    private Date date;
    private Location location;
    private Set<String> words;

    public static h e() {
        return new h();
    }

    /** A targeting option the callers pass back. */
    public static class a_2 {
    }

    public Date a() {
        return date;
    }

    public a_2 b() {
        return option;
    }

    public Location d() {
        return location;
    }

    public void a(a_2 option) {
        this.option = option;
    }

    public void a(Date date) {
        this.date = date;
    }

    public void a(Location location) {
        this.location = location;
    }

    public void a(Set<String> words) {
        this.words = words;
    }
}
