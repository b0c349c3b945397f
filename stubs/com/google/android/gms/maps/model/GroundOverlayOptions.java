// Stand-in for Google Play services (maps): the settings of a ground overlay to add.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

    BitmapDescriptor _image;
    LatLngBounds _bounds;
    float _transparency;
    float _zIndex;
    boolean _visible = true;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        _image = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        _bounds = bounds;
        return this;
    }

    /**
     * No range check here; the library's transparency rejects values outside 0 to 1.
     */
    public GroundOverlayOptions transparency(float transparency) {
        _transparency = transparency;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }

    public GroundOverlayOptions visible(boolean visible) {
        _visible = visible;
        return this;
    }
}
