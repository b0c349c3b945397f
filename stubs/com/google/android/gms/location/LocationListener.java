// Stand-in for Google Play services (location): told each new location, on the main thread.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
