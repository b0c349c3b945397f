// Stand-in for Google Play services (maps): a circle of a radius in metres on the map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Circle {

    /** Metres in one degree of latitude on a sphere of the Earth's mean radius. */
    private static final double METRES_PER_DEGREE = 6371008.8 * Math.PI / 180;

    private final List<Circle> _owner;
    private final Runnable _changed;
    private LatLng _center;
    /**
     * Starts at 0 whatever the options hold, since CircleOptions here has no radius setting as the
     * library's has, so only setRadius changes it.
     */
    private double _radius;
    private final int _fillColor;
    private final int _strokeColor;
    private final float _strokeWidth;
    private final float _zIndex;
    private boolean _visible;

    /**
     * Made by the map: owner is the map's circle list, changed redraws the map.
     */
    public Circle(List<Circle> owner, Runnable changed, CircleOptions options) {
        _owner = owner;
        _changed = changed;
        _center = options._center;
        _fillColor = options._fillColor;
        _strokeColor = options._strokeColor;
        _strokeWidth = options._strokeWidth;
        _zIndex = options._zIndex;
        _visible = options._visible;
    }

    public LatLng getCenter() {
        return _center;
    }

    public void setCenter(LatLng center) {
        _center = center;
        _changed.run();
    }

    public double getRadius() {
        return _radius;
    }

    public void setRadius(double radius) {
        _radius = radius;
        _changed.run();
    }

    public float getZIndex() {
        return _zIndex;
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
        if (!_visible || _center == null) {
            return;
        }
        Point center = projection.toScreenLocation(_center);
        // The screen radius comes from one point due north of the centre, so this always draws a
        // round screen circle, where the library draws the circle on the Earth's surface.
        Point edge = projection.toScreenLocation(new LatLng(_center.latitude + _radius / METRES_PER_DEGREE, _center.longitude));
        float radius = (float) Math.hypot(edge.x - center.x, edge.y - center.y);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(_fillColor);
        canvas.drawCircle(center.x, center.y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(_strokeColor);
        paint.setStrokeWidth(_strokeWidth);
        canvas.drawCircle(center.x, center.y, radius, paint);
    }
}
