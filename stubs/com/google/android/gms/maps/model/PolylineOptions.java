// Stand-in for Google Play services (maps): the settings of a polyline to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> _points = new ArrayList<>();
    int _color = 0xff000000;
    float _width = 10f;
    float _zIndex;
    boolean _visible = true;

    /**
     * Points go in only through addAll here; the library's PolylineOptions also has add.
     */
    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            _points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        _color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        _width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        _visible = visible;
        return this;
    }
}
