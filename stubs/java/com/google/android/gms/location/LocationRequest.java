// Stand-in for Google Play services' LocationRequest, which cannot be had here. Only the
// interval reaches the platform LocationManager; GPS fixes are always of high accuracy.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    /**
     * Any value is kept here; the real setInterval rejects a negative one.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    long getInterval() {
        return interval;
    }
}
