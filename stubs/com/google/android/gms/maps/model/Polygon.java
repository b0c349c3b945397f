// Stand-in for Google Play services (maps): a filled area, with holes, on the map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<Polygon> _owner;
    private final Runnable _changed;
    private List<LatLng> _points;
    /**
     * Fixed once the polygon is made; unlike the library's Polygon, this one has no setHoles.
     */
    private final List<List<LatLng>> _holes;
    private int _fillColor;
    private int _strokeColor;
    private float _strokeWidth;
    private float _zIndex;
    private boolean _visible;

    /**
     * Made by the map: owner is the map's polygon list, changed redraws the map.
     */
    public Polygon(List<Polygon> owner, Runnable changed, PolygonOptions options) {
        _owner = owner;
        _changed = changed;
        _points = new ArrayList<>(options._points);
        _holes = new ArrayList<>(options._holes);
        _fillColor = options._fillColor;
        _strokeColor = options._strokeColor;
        _strokeWidth = options._strokeWidth;
        _zIndex = options._zIndex;
        _visible = options._visible;
    }

    /** A copy: changing it changes nothing until it is set back. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(_points);
    }

    public void setPoints(List<LatLng> points) {
        _points = new ArrayList<>(points);
        _changed.run();
    }

    public void setFillColor(int color) {
        _fillColor = color;
        _changed.run();
    }

    public void setStrokeColor(int color) {
        _strokeColor = color;
        _changed.run();
    }

    public void setStrokeWidth(float width) {
        _strokeWidth = width;
        _changed.run();
    }

    public float getZIndex() {
        return _zIndex;
    }

    public void setZIndex(float zIndex) {
        _zIndex = zIndex;
        _changed.run();
    }

    public void setVisible(boolean visible) {
        _visible = visible;
        _changed.run();
    }

    public void remove() {
        _owner.remove(this);
        _changed.run();
    }

    public void draw(Canvas canvas, Projection projection) {
        if (!_visible || _points.size() < 3) {
            return;
        }
        Path path = Polyline.path(projection, _points, true);
        for (List<LatLng> hole : _holes) {
            path.addPath(Polyline.path(projection, hole, true));
        }
        path.setFillType(Path.FillType.EVEN_ODD);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(_fillColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(_strokeColor);
        paint.setStrokeWidth(_strokeWidth);
        canvas.drawPath(path, paint);
    }
}
