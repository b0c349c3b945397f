package com.at.ewalk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Receives fused location updates, keeps only fixes that pass the accuracy, time and distance
 * filters below, and reports provider on/off changes to a single listener.
 */
public class GpsHelperOld2 implements LocationListener {
 
    /**
     * Listener used to alert you when the location has been changed.
     */
    public interface GPSHelperListener {
 
        /**
         * Called when the last known location is retrieved, right after location updates
         * have been requested.
         * @param location   The last known location retrieved.
         */
        void onLastKnowLocationRetrieved(Location location);
        
        /**
         * Called when the first location is received.
         * @param location   The location received.
         */
        void onFirstLocationUpdate(Location location);
        
        /**
         * Called when a new location is received.
         * @param location   The location received.
         */
        void onLocationUpdate(Location location);
        
        void onAnyProviderEnabled();
        void onAllProvidersDisabled();
 
    }
 
    /***** Properties *****/
    private Context _context;
    private GoogleApiClient _googleApiClient;
    private GPSHelperListener _listener;
    private Location _userLocation = null;
    private boolean _mustStartRequestingUpdatesOnGoogleApiClientConnected = false;
    private long _minTime;
    private float _minDistance;
    private Double _lastSpeed = null;
    private int _ignoredLocations = 0;
    private LocationManager _locationManager;
    private BroadcastReceiver _providerStatusChangedBroadcastReceiver;
 
    /***** Methods *****/
    public GpsHelperOld2(Context context, GoogleApiClient googleApiClient, GPSHelperListener listener) {
        _context = context;
        _googleApiClient = googleApiClient;
        _listener = listener;
        
        _locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
        
        // Only the enabled state is reported here; changes after this point arrive only once
        // startRequestingProvidersStatusChanges has registered the receiver.
        if (isAnyProviderEnabled()) {
            _listener.onAnyProviderEnabled();
        }
        
        _providerStatusChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onProvidersChanged();
            }
        };
        
    }
    
    public Location getUserLocation() { 
        return _userLocation; 
    }
    
    /**
     * Checks if at least one provider is activated.
     * @return   TRUE if a provider is activated or FALSE if not.
     */
    public boolean isAnyProviderEnabled()
    {
        for (String provider : _locationManager.getAllProviders()) {
            // The passive provider is skipped because it only relays fixes requested by other
            // apps.
            if (!provider.equals(LocationManager.PASSIVE_PROVIDER))
                if (_locationManager.isProviderEnabled(provider))
                    return true;
        }
        
        return false;
    }
    
    public void onGoogleApiClientConnected() throws SecurityException
    {
        // Reuses the interval and distance stored by the last startRequestingLocationUpdates call;
        // the flag is cleared so a later reconnect does not request again.
        if (_mustStartRequestingUpdatesOnGoogleApiClientConnected) {
            startRequestingLocationUpdates(_minTime, _minDistance);
            _mustStartRequestingUpdatesOnGoogleApiClientConnected = false;
        }
    }
    
    /***** Listeners *****/
    private void onProvidersChanged()
    {
        if (isAnyProviderEnabled())
            _listener.onAnyProviderEnabled();
        else
            _listener.onAllProvidersDisabled();
    }
 
    @Override
    public void onLocationChanged(Location location) {
 
        // Whether a location is already held decides between the first-update and normal-update
        // callbacks.
        if(isBetterLocation(location, _userLocation)) {
            if (_userLocation == null) {
                _userLocation = location;
                _listener.onFirstLocationUpdate(location);
            }
            else {
                _userLocation = location;
                _listener.onLocationUpdate(location);
            }
        }
    }
    
    /***** Location update management *****/
    public void startRequestingProvidersStatusChanges()
    {
        _context.registerReceiver(_providerStatusChangedBroadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }
    
    public void stopRequestingProvidersStatusChanges() throws IllegalStateException {
        _context.unregisterReceiver(_providerStatusChangedBroadcastReceiver);
    }
    
    /**
     * Starts the location updates
     * @throws SecurityException
     */
    public void startRequestingLocationUpdates(long minTime, float minDistance) throws SecurityException {
        _minTime = minTime;
        _minDistance = minDistance;
        
        // When not connected, the request is only remembered; the owner must call
        // onGoogleApiClientConnected for it to start.
        if (_googleApiClient.isConnected()) {
            
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(minTime);
            // Setting the fastest interval to minTime stops the fused provider from delivering
            // faster than the requested interval.
            locationRequest.setFastestInterval(minTime);
            locationRequest.setSmallestDisplacement(minDistance);
            
            LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient, locationRequest, this);

            // The last known location is only passed to the listener, not stored, so it never
            // takes part in filtering.
            Location lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
            if (lastKnowLocation != null)
                _listener.onLastKnowLocationRetrieved(lastKnowLocation);
        }
        else
            _mustStartRequestingUpdatesOnGoogleApiClientConnected = true;
        
    }
    
    /**
     * Stop the location updates
     */
    public void stopRequestingLocationUpdates() {
        // Clearing the held fix makes the next accepted fix go through the first-fix rule and
        // onFirstLocationUpdate again.
        _userLocation = null;
        _mustStartRequestingUpdatesOnGoogleApiClientConnected = false;
        
        if (_googleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
    }
    
    /***** location management *****/
 
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Accuracy is a radius in metres. 20 m gates the first fix and late fixes; 10 m lets a fix
        // past the speed check.
        boolean accurate = location.getAccuracy() <= 20;
        boolean veryAccurate = location.getAccuracy() <= 10;
        
        if (currentBestLocation == null) {
            // The first location must be accurate, unless too many locations have already been ignored
            if (accurate || _ignoredLocations > 5) {
                // Inaccurate readings while no fix is held are counted, so at most six are ignored
                // and the seventh is accepted. The count restarts at every acceptance.
                _ignoredLocations = 0;
                return true;
            }
            else {
                _ignoredLocations++;
                return false;
            }
        }
        else {
            
            double diff = location.distanceTo(currentBestLocation);
            // Seconds, with fractions kept. Example: 100 m over 20 s gives 100 / 20 * 3.6 = 18 km/h.
            double time = (location.getTime() - currentBestLocation.getTime()) / 1000.0;
            double speed = (diff / time) * 3.6;
            
            // Fixes sooner than _minTime milliseconds or nearer than _minDistance metres are
            // dropped before any accuracy test.
            if (location.getTime() - currentBestLocation.getTime() < _minTime || diff < _minDistance) {
                return false;
            }
            
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // True when the new fix is more than two minutes after the held one.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isNewer = timeDelta > 0;
            
            // An accurate location received more than two minutes later is always accepted
            if (!isSignificantlyNewer || !accurate) {
                
                // Truncated to int, so accuracy gaps under one metre count as neither better nor
                // worse.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                
                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
                
                // A new location with an important speed than previous must be less accurate
                boolean isTooFastSpeed = _lastSpeed != null && speed > _lastSpeed + (50 * time);

                // Reject a too fast location that is not very accurate, or one not better in timeliness and accuracy
                if ((isTooFastSpeed && !veryAccurate) || !(isMoreAccurate || (isNewer && !isLessAccurate) ||
                        (isNewer && !isSignificantlyLessAccurate && isFromSameProvider))) {
                    // Too fast means more than 50 km/h per elapsed second above the last accepted
                    // speed. Example: 10 km/h last, 4 s elapsed, limit 210 km/h.
                    return false;
                }
            }
            
            // Updated only on acceptance, so the speed check always compares against the last
            // accepted fix.
            _lastSpeed = speed;
            return true;
        }
    }
 
    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // A null provider matches only another null.
        if (provider1 == null)
            return provider2 == null;
        return provider1.equals(provider2);
    }
}
