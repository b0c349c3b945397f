// Stand-in for Google Play services (location): how often and after how far to tell a new location.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long _interval;
    float _smallestDisplacement;

    /** Both the GPS and the network provider are asked, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        _interval = millis;
        return this;
    }

    /** LocationManager has no fastest interval: the interval alone is used. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        _smallestDisplacement = meters;
        return this;
    }
}
