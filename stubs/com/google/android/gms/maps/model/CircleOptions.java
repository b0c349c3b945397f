// Stand-in for Google Play services (maps): the settings of a circle to add.
package com.google.android.gms.maps.model;

/**
 * Has no radius setting, unlike the library's CircleOptions.
 */
public final class CircleOptions {

    LatLng _center;
    int _fillColor;
    int _strokeColor = 0xff000000;
    float _strokeWidth = 10f;
    float _zIndex;
    boolean _visible = true;

    public CircleOptions center(LatLng center) {
        _center = center;
        return this;
    }

    public CircleOptions fillColor(int color) {
        _fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        _strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        _strokeWidth = width;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        _visible = visible;
        return this;
    }
}
