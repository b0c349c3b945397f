// Stand-in for Google Play services (location): FusedLocationProviderApi over android.location.LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Each call reports success at once, even when the device has neither provider and so no update
 * will ever come, while the real fused provider picks its own sources.
 */
final class LocationManagerFusedLocationProvider implements FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> _listeners = new HashMap<>();

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client.getContext());
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = manager.getAllProviders().contains(provider) ? manager.getLastKnownLocation(provider) : null;
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Asks both providers for updates at the request's interval and smallest displacement, told on the main thread. */
    @Override
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager manager = locationManager(client.getContext());
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider)) {
                // Updates always arrive on the main looper, whatever thread calls this, while the
                // real API uses the calling thread's looper and throws on a thread that has none.
                manager.requestLocationUpdates(provider, request._interval, request._smallestDisplacement, forwarder, Looper.getMainLooper());
            }
        }
        synchronized (_listeners) {
            _listeners.put(listener, forwarder);
        }
        return success();
    }

    @Override
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder;
        synchronized (_listeners) {
            forwarder = _listeners.remove(listener);
        }
        if (forwarder != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forwarder);
        }
        return success();
    }

    /** Throws the SecurityException a missing location permission gives. */
    private static LocationManager locationManager(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("neither ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION is granted");
        }
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static PendingResult<Status> success() {
        final Status status = new Status(Status.SUCCESS, null);
        return new PendingResult<>(new Callable<Status>() {
            @Override
            public Status call() {
                return status;
            }
        }, status);
    }
}
