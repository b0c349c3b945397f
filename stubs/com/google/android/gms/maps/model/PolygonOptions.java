// Stand-in for Google Play services (maps): the settings of a polygon to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    final List<LatLng> _points = new ArrayList<>();
    final List<List<LatLng>> _holes = new ArrayList<>();
    int _fillColor;
    int _strokeColor = 0xff000000;
    float _strokeWidth = 10f;
    float _zIndex;
    boolean _visible = true;

    /**
     * Points go in only through addAll here; the library's PolygonOptions also has add.
     */
    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            _points.add(point);
        }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<>();
        for (LatLng point : points) {
            hole.add(point);
        }
        _holes.add(hole);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        _fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        _strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        _strokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }

    public PolygonOptions visible(boolean visible) {
        _visible = visible;
        return this;
    }
}
