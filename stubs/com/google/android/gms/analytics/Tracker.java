// Stand-in for Google Play services (analytics): a tracker that sends nothing.
package com.google.android.gms.analytics;

public final class Tracker {

    Tracker() {
    }
}
