package com.at.ewalk.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listens directly to LocationManager and keeps only the readings that its own isBetterLocation
 * accepts. While tracking, it follows provider changes by re-requesting updates from the best
 * enabled provider that meets _criteria.
 */
public class GpsHelperOld implements LocationListener
{
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	private GPSHelperListener _listener;
    private Location _userLocation;
	private long _minTime;
	private float _minDistance;
	private boolean _isRequestingUpdates;

	private Context _context;
    private Criteria _criteria;
	private LocationManager _locationManager;

	
	/**
	 * _locationManager is only assigned in startListeningProvidersStatus. That method must run
	 * before the provider checks, the request methods or the provider callbacks use it.
	 */
	public GpsHelperOld(Context context, GPSHelperListener listener)
    {
		_isRequestingUpdates = false;
        _listener = listener;
        _context = context;
        
        // Create criteria
    	_criteria = new Criteria();
        _criteria.setAccuracy(Criteria.ACCURACY_FINE);
    }


	public Location getUserLocation()
	{
		return _userLocation;
	}
	

    /**
     * Only the GPS and network providers are counted.
     */
    public boolean isGPSEnabled()
    {
        return isGPSProviderEnabled() || isNetworkProviderEnabled();
    }

    
    public boolean isRequestingUpdates()
    {
    	return _isRequestingUpdates;
    }
    
    
    private boolean isGPSProviderEnabled()
    {
        return _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    private boolean isNetworkProviderEnabled()
    {
        return _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    

	@Override
	public void onLocationChanged(Location newLocation)
	{
		// A new location is always better than no location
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

    
    @Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}


	/**
	 * While tracking, this re-requests from the best enabled provider with the stored _minTime and
	 * _minDistance. Otherwise it only notifies the listener.
	 */
	@Override
	public void onProviderEnabled(String provider)
	{
        // Ignore passive provider
		if (provider.equals(LocationManager.PASSIVE_PROVIDER))
			return;
        	
		// In case of provider changed during a tracking session, keep listening events
		if (_isRequestingUpdates)
		{
			String newProvider = _locationManager.getBestProvider(_criteria, true);
			
			_locationManager.requestLocationUpdates(newProvider, _minTime, _minDistance, this);	
		}
		
		else
			_listener.onGPSEnabled();
	}
    

	/**
	 * When both GPS and network are off, _userLocation is cleared so the next fix is reported as a
	 * first update. The update registration is left in place.
	 */
	@Override
	public void onProviderDisabled(String provider)
	{
        // Ignore passive provider
        if (provider.equals(LocationManager.PASSIVE_PROVIDER))
			return;
       
        // If all working providers are disabled, fire GPS disabled event
        if (!isGPSProviderEnabled() && !isNetworkProviderEnabled())
        {
			_userLocation = null;
            _listener.onGPSDisabled();
        }

        // Else fallback to another provider if one of them is enabled
		else if (_isRequestingUpdates)
		{
			String newProvider = _locationManager.getBestProvider(_criteria, true);
			
			_locationManager.requestLocationUpdates(newProvider, _minTime, _minDistance, this);
		}
	}

	
    public void startListeningProvidersStatus()
    {
        _locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
        
        // Get initial provider state manually
        if (isGPSEnabled())
        	_listener.onGPSEnabled();
    }
    
    
    /**
     * @param: 
     * minTime: minimum time (in milliseconds) between updates
     * minDistance: minimum distance (in meters) between updates
     */
    public void startRequestingLocationUpdates(long minTime, float minDistance)
    {
        _minTime = minTime;
        _minDistance = minDistance;
        
		// Get the best enabled provider
    	String provider = _locationManager.getBestProvider(_criteria, true);
        // Request location updates
        _locationManager.requestLocationUpdates(provider, _minTime, _minDistance, this);
		// The flag is set after the request, and the provider callbacks re-request only while it
		// is true.
		_isRequestingUpdates = true;
    }
	
	
    public void stopRequestingLocationUpdates()
    {
    	// Reset user location so that the next update is handled as a first location update
    	_userLocation = null;
		// This unregisters the listener from every provider it was requested on, including those
		// added by the provider callbacks.
		_locationManager.removeUpdates(this);
		_isRequestingUpdates = false;
    }


    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) 
    {
        // Unlike GpsHelper, the very first reading is accepted whatever its accuracy.
        if (currentBestLocation == null) 
            return true; // A new location is always better than no location
    	
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        // TWO_MINUTES is 120000 ms. A reading more than that behind the current fix is always
        // rejected.
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer)
            return true;
        // If the new location is more than two minutes older, it must be worse
        else if (isSignificantlyOlder)
            return false;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // The int cast truncates, so differences under 1 m count as equal accuracy.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A newer reading up to 200 m worse is still accepted, but only from the same provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the new location fix is from the same provider
        boolean isFromSameProvider = isSameProvider(	location.getProvider(), 
        											currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) return true;
        else if (isNewer && !isLessAccurate) return true;
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true;

        return false;
    }
    

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) 
    {
        if (provider1 == null) 
        	return provider2 == null;

        return provider1.equals(provider2);
    }

    
	/**
     *  Listener for GpsHelper class
     */
    public interface GPSHelperListener
	{
        void onGPSEnabled();
        void onGPSDisabled();
		void onFirstLocationUpdate(Location location);
		void onLocationUpdate(Location location);
	}
 }
