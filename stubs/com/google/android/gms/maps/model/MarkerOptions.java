// Stand-in for Google Play services (maps): the settings of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng _position;
    String _title;
    String _snippet;
    BitmapDescriptor _icon;
    float _anchorU = 0.5f;
    float _anchorV = 1f;
    float _rotation;
    boolean _visible = true;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        _anchorU = u;
        _anchorV = v;
        return this;
    }

    /** The stand-in puts every info window above the marker's position. */
    public MarkerOptions infoWindowAnchor(float u, float v) {
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        _rotation = rotation;
        return this;
    }

    /** The stand-in draws every marker facing the screen. */
    public MarkerOptions flat(boolean flat) {
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        _visible = visible;
        return this;
    }

    public float getAnchorU() {
        return _anchorU;
    }

    public float getAnchorV() {
        return _anchorV;
    }
}
