// Stand-in for Google Play services (places): a place found by GeoDataApi.
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    /** Null when unknown. */
    CharSequence getPhoneNumber();

    /** Null when unknown. */
    Uri getWebsiteUri();

    LatLng getLatLng();
}
