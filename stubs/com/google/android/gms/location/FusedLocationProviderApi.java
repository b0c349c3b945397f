// Stand-in for Google Play services (location): locations from the device's GPS and network providers.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {

    /** The newest last known location of the providers, or null. */
    Location getLastLocation(GoogleApiClient client) throws SecurityException;

    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) throws SecurityException;

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
