// Stand-in for Google Play services (maps): a line on the map; the map hands this same object to its listeners.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> _owner;
    private final Runnable _changed;
    private final String _id;
    private List<LatLng> _points;
    private int _color;
    private float _width;
    private float _zIndex;
    private boolean _visible;

    /**
     * Made by the map: owner is the map's polyline list, changed redraws the map.
     */
    public Polyline(List<Polyline> owner, Runnable changed, String id, PolylineOptions options) {
        _owner = owner;
        _changed = changed;
        _id = id;
        _points = new ArrayList<>(options._points);
        _color = options._color;
        _width = options._width;
        _zIndex = options._zIndex;
        _visible = options._visible;
    }

    public String getId() {
        return _id;
    }

    /** A copy: changing it changes nothing until it is set back. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(_points);
    }

    public void setPoints(List<LatLng> points) {
        _points = new ArrayList<>(points);
        _changed.run();
    }

    public int getColor() {
        return _color;
    }

    public void setColor(int color) {
        _color = color;
        _changed.run();
    }

    public float getWidth() {
        return _width;
    }

    public void setWidth(float width) {
        _width = width;
        _changed.run();
    }

    public float getZIndex() {
        return _zIndex;
    }

    public void setZIndex(float zIndex) {
        _zIndex = zIndex;
        _changed.run();
    }

    public boolean isVisible() {
        return _visible;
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
        if (!_visible || _points.size() < 2) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Caps and joins are always round here, where the library defaults to butt caps and mitred
        // joins and lets both be set.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(_color);
        paint.setStrokeWidth(_width);
        canvas.drawPath(path(projection, _points, false), paint);
    }

    static Path path(Projection projection, List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point point = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }
}
