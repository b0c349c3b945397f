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

import java.util.List;

/**
 * Wraps the fused location provider. Each reading passes through isBetterLocation before it
 * reaches the listener, and PROVIDERS_CHANGED broadcasts are turned into enabled and disabled
 * events.
 */
public class GpsHelper implements LocationListener
{
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	private int _ignoredLocations;
	private Double _lastSpeed;
	private GPSHelperListener _listener;
	private Context _context;
    private BroadcastReceiver _providerStatusChangedBroadcastReceiver;
    private LocationManager _locationManager;
	private Location _userLocation;
	private GoogleApiClient _googleApiClient;
	private boolean _mustStartRequestingUpdatesOnGoogleApiClientConnected;
	private long _minTime;
	private float _minDistance;
	
	
	/**
	 * If a provider is already enabled, this calls the listener synchronously, so the listener
	 * must be usable before construction returns. The receiver is created here but is only
	 * registered by startRequestingProvidersStatusChanges.
	 */
	public GpsHelper(Context context, GoogleApiClient googleApiClient, GPSHelperListener listener)
    {
		_userLocation = null;
		_mustStartRequestingUpdatesOnGoogleApiClientConnected = false;
		_lastSpeed = null;
		_ignoredLocations = 0;
        _context = context;
		_googleApiClient = googleApiClient;
        _listener = listener;

		// Location manager
        _locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);

        // check if device has at least one GPS provider enabled and fire events if any
        if (isAnyProviderEnabled())
			_listener.onAnyProviderEnabled();

        // Anonymous broadcast receiver that will listen to provider changed events
        // When this events is fired, passive provider is excluded
        _providerStatusChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onProvidersChanged();
            }
        };
    }


	public Location getUserLocation()
	{
		return _userLocation;
	}
	

    /**
     * The passive provider is skipped, so a device where only passive is enabled reports false.
     */
    public boolean isAnyProviderEnabled()
    {
		boolean res = false;
		
		List<String> providers = _locationManager.getAllProviders();
		for (String provider : providers)
		{
			// Skip passive provider
			if (provider.equals(LocationManager.PASSIVE_PROVIDER))
				continue;
			
			if (_locationManager.isProviderEnabled(provider))
			{
				res = true;
				break;
			}
		}

		
        return res;
    }

    
	/**
	 * The owner must call this when the client connects. It replays a start request that was
	 * deferred while the client was disconnected, using the stored _minTime and _minDistance.
	 */
	public void onGoogleApiClientConnected() throws SecurityException
	{		
		if (_mustStartRequestingUpdatesOnGoogleApiClientConnected)
		{
			startRequestingLocationUpdates(_minTime, _minDistance);
			_mustStartRequestingUpdatesOnGoogleApiClientConnected = false;
		}
	}
	

    /**
     * This runs on every PROVIDERS_CHANGED broadcast, so the listener can receive
     * onAnyProviderEnabled several times in a row with no disabled event in between.
     */
    private void onProvidersChanged()
    {
    	if (isAnyProviderEnabled())
			_listener.onAnyProviderEnabled();
		else
			_listener.onAllProvidersDisabled();
    }

    
    /**
     * Only accepted readings are reported. The first goes to onFirstLocationUpdate and later ones
     * go to onLocationUpdate.
     */
    @Override
	public void onLocationChanged(Location newLocation)
	{
		if (isBetterLocation(newLocation, _userLocation))
		{
			// if first location set, dispatch first location update event
			if (_userLocation == null)
			{
				_userLocation = newLocation;
				_listener.onFirstLocationUpdate(newLocation);
			}

			// all other location updates
			else
			{
				_userLocation = newLocation;
				_listener.onLocationUpdate(newLocation);
			}
		}
	}

    
    public void startRequestingProvidersStatusChanges()
    {
        _context.registerReceiver(
                _providerStatusChangedBroadcastReceiver , 
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
            );
    }
    

    /**
     * Call this only after startRequestingProvidersStatusChanges, on the same context.
     */
    public void stopRequestingProvidersStatusChanges()throws IllegalStateException
    {
        _context.unregisterReceiver(_providerStatusChangedBroadcastReceiver);
    }
    
    
    /**
     * Both intervals are set to minTime. The last known location goes to its own callback and is
     * not stored in _userLocation, so it never counts as the first update.
     */
    public void startRequestingLocationUpdates(long minTime, float minDistance) throws SecurityException
    {
        // In order to start listening location updates, Google API client must be connected first
		_minTime = minTime;
		_minDistance = minDistance;

		if (_googleApiClient.isConnected())
		{
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(minTime);
			locationRequest.setFastestInterval(minTime);
			locationRequest.setSmallestDisplacement(minDistance);

			LocationServices.FusedLocationApi.requestLocationUpdates(
					_googleApiClient,
					locationRequest,
					this
			);


			// Try to get last known location before first location update is received
			Location location = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
			if (location != null)
				_listener.onLastKnowLocationRetrieved(location);
		}

		// Postpone location updates requesting until the Google API client connects
		else
			_mustStartRequestingUpdatesOnGoogleApiClientConnected = true;
    }
	
	
    /**
     * _lastSpeed and _ignoredLocations are kept, so the jump test and the ignore counter carry
     * over into the next session.
     */
    public void stopRequestingLocationUpdates()
    {
    	// Reset user location so that the next update is handled as a first location update
    	_userLocation = null;
		_mustStartRequestingUpdatesOnGoogleApiClientConnected = false;

		if (_googleApiClient.isConnected())
        	LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
    }


    /** Determines whether one Location reading is better than the current Location fix
     * @param location The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to
     * compare the new one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        boolean isBetter = false;
		boolean lessAccurate = false;
		boolean moreAccurate = false;
		boolean isJumping = false;
		boolean fromSameProvider = false;

		// Indicates if signal quality is good enough
		boolean isQuiteAccurate = location.getAccuracy() <= 20; // in meters
    	// A reading within 20 m is good enough for an initial fix. A reading within 10 m overrides
    	// the jump rejection.
    	boolean isVeryAccurate = location.getAccuracy() <= 10; // in meters

    	// Accepting locations while searching initial position
		if (currentBestLocation == null && (isQuiteAccurate || _ignoredLocations > 5))
		{
			// Once more than five readings have been dropped, the next one is accepted whatever
			// its accuracy. The seventh inaccurate reading in a row gets through, and the counter
			// restarts at 0.
			_ignoredLocations = 0;			
			isBetter = true;
		}
		
		// Don't process locations while waiting for precise initial position
		else if (currentBestLocation == null)
		{
			_ignoredLocations++;
		}
    	
    	
    	// Determine if time is respected
    	else
    	{
    		// The speed is computed before the filters so it can be saved into _lastSpeed at the
    		// end. A reading older than the current fix is always rejected below, because a
    		// negative delta is less than any non-negative _minTime.
    		double distance = location.distanceTo(currentBestLocation);
    		// The millisecond delta is divided as a double, so fractions of a second are kept:
    		// 1500 ms gives 1.5.
    		double elapsedTimeInSeconds =  (location.getTime() - currentBestLocation.getTime())/1000.0;
    		// Converts m/s to km/h. For example, 100 m in 20 s is 5 m/s, which is 18 km/h.
    		double currentSpeedInKmH = distance / elapsedTimeInSeconds * 3.6;
    		// Check time respect
	        if (location.getTime() - currentBestLocation.getTime() < _minTime)
	        {
	        	// Discarded time is too short
	        	isBetter = false;
	        }
	        // Check distance respect
	        else if (distance < _minDistance)
	        {
	    	    // Discarded position is too close to previous reading
	        	isBetter = false;
	        }
    	
    	
	    	// Comparing locations is needed after respecting time and distance conditions
	    	else 
	    	{
		        long timeDelta = location.getTime() - currentBestLocation.getTime();
		        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		        boolean isNewer = timeDelta > 0;
		
		        // A reading more than two minutes newer and within 20 m is accepted without the
		        // jump check.
		        if (isSignificantlyNewer && isQuiteAccurate)
		            isBetter = true;
		        else    // Check accuracy if location is not too old
		        {	
			        // check if the new location is more or less accurate
			        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			        // The int cast truncates, so a 0.6 m difference counts as neither more nor
			        // less accurate.
			        lessAccurate = accuracyDelta > 0;
			        moreAccurate = accuracyDelta < 0;
			        
			        // check if the location is vastly less accurate
			        boolean significantlyLessAccurate = accuracyDelta > 200;
			        
			        // check if the new location is from the same provider
			        fromSameProvider = isSameProvider(location.getProvider(), 
			                currentBestLocation.getProvider());
			        
			        // check if location is jumping (needs too much speed to be reached)
			        isJumping = false;
			        // _lastSpeed stays null until a second fix is accepted, so that fix skips this
			        // test. Example: last speed 5 km/h and 2 s elapsed, so anything above 105 km/h
			        // counts as jumping.
			        if (_lastSpeed != null)
			        	isJumping = currentSpeedInKmH > _lastSpeed+50*elapsedTimeInSeconds;

			        // Reject jumping locations unless they are very accurate
			        if (isJumping && !isVeryAccurate)
			        	isBetter = false;				        
			        // Determine location quality using a combination of timeliness and accuracy
			        else if (moreAccurate)
			            isBetter = true;
			        else if (isNewer && !lessAccurate)
			            isBetter = true;
			        else if (isNewer && !significantlyLessAccurate && fromSameProvider)
			            isBetter = true;
		    	}
		    
		        // If locations are sufficiently different and supposed to be correct, 
		        // save current speed
		        if (isBetter)
		        	_lastSpeed = currentSpeedInKmH;		    	
	    	}
        }
    	
        return isBetter;
    }
    

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) 
    {
        // Two null providers count as the same provider.
        if (provider1 == null) 
        	return provider2 == null;

        return provider1.equals(provider2);
    }


    /**
     *  Listener for GpsHelper class
     */
    public interface GPSHelperListener
	{
		void onLastKnowLocationRetrieved(Location location);
		void onFirstLocationUpdate(Location location);
		void onLocationUpdate(Location location);

		void onAllProvidersDisabled();
		void onAnyProviderEnabled();
	}
 }
