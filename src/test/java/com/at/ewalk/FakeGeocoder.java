/*
 * Robolectric shadow standing in for the platform Geocoder: tests put addresses in a static list
 * with add(), and lookups answer from that list instead of a real service. A position lookup
 * returns the single nearest address, while a name lookup returns case-insensitive matches on the
 * feature name. Setting error makes every lookup fail with that message, and reset() clears both
 * between tests.
 */
package com.at.ewalk;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Test shadow of Geocoder: answers from the addresses a test adds (by name, and the nearest for a
 * position); an error message set by the test makes every lookup fail.
 */
@Implements(Geocoder.class)
public class FakeGeocoder {
	/**
	 * Static and shared by every Geocoder instance, so what one test adds stays until reset()
	 * runs.
	 */
	public static final List<Address> ADDRESSES = new ArrayList<>();
	public static String error;

	public static Address add(String name, double latitude, double longitude) {
		Address address = new Address(Locale.getDefault());
		address.setFeatureName(name);
		address.setAddressLine(0, name);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		ADDRESSES.add(address);
		return address;
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		// Checked before the list is read, so a set error fails even when matching addresses
		// exist.
		if (error != null) throw new IOException(error);
		Address nearest = null;
		for (Address a : ADDRESSES) {
			// Nearness is the plain distance in degrees, not ground distance; on a tie the earlier
			// address stays. maxResults is ignored, so at most one address comes back, and an
			// empty list if none were added.
			if (nearest == null || Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude) < Math.hypot(nearest.getLatitude() - latitude, nearest.getLongitude() - longitude)) nearest = a;
		}
		List<Address> found = new ArrayList<>();
		if (nearest != null) found.add(nearest);
		return found;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
		if (error != null) throw new IOException(error);
		List<Address> found = new ArrayList<>();
		for (Address a : ADDRESSES) {
			// Case-insensitive substring test on the feature name; for example "ref" matches
			// "Refuge". Stops adding once maxResults are found, keeping insertion order.
			if (found.size() < maxResults && a.getFeatureName().toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) found.add(a);
		}
		return found;
	}

	@Implementation
	protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
		try {
			// The listener form reuses the blocking lookup and turns its IOException into onError
			// with the same message.
			listener.onGeocode(getFromLocationName(name, maxResults));
		} catch (IOException e) {
			listener.onError(e.getMessage());
		}
	}

	@org.robolectric.annotation.Resetter
	public static void reset() {
		ADDRESSES.clear();
		error = null;
	}
}
