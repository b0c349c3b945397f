// Stand-in for Google Play services (places): the places asked for by id, with the status of the lookup.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class PlaceBuffer implements Result {

    private final Status _status;
    private final List<Place> _places;

    PlaceBuffer(Status status, List<Place> places) {
        _status = status;
        _places = new ArrayList<>(places);
    }

    @Override
    public Status getStatus() {
        return _status;
    }

    public int getCount() {
        return _places.size();
    }

    public Place get(int index) {
        return _places.get(index);
    }

    /** The Geocoder asks for no attribution. */
    public CharSequence getAttributions() {
        return null;
    }

    /** Holds nothing that needs freeing. */
    public void release() {
    }
}
