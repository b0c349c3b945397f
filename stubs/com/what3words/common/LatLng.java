// Stand-in for the what3words SDK's LatLng.
package com.what3words.common;

public class LatLng {

    public double lat;
    public double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
