// Stand-in for Google Play services (maps): a marker on the map; the map hands this same object to its listeners.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Marker {

    private final List<Marker> _owner;
    private final Runnable _changed;
    private final String _id;
    private LatLng _position;
    private String _title;
    private String _snippet;
    private BitmapDescriptor _icon;
    private float _anchorU;
    private float _anchorV;
    private float _rotation;
    private boolean _visible;
    /**
     * Always starts false, as MarkerOptions here has no draggable setting, unlike the library's.
     */
    private boolean _draggable;
    private boolean _infoWindowShown;

    /**
     * Made by the map: owner is the map's marker list, changed redraws the map.
     */
    public Marker(List<Marker> owner, Runnable changed, String id, MarkerOptions options) {
        _owner = owner;
        _changed = changed;
        _id = id;
        _position = options._position;
        _title = options._title;
        _snippet = options._snippet;
        _icon = options._icon;
        _anchorU = options._anchorU;
        _anchorV = options._anchorV;
        _rotation = options._rotation;
        _visible = options._visible;
    }

    public String getId() {
        return _id;
    }

    public LatLng getPosition() {
        return _position;
    }

    public void setPosition(LatLng position) {
        _position = position;
        _changed.run();
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
        _changed.run();
    }

    public String getSnippet() {
        return _snippet;
    }

    public void setSnippet(String snippet) {
        _snippet = snippet;
        _changed.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        _icon = icon;
        _changed.run();
    }

    public void setAnchor(float u, float v) {
        _anchorU = u;
        _anchorV = v;
        _changed.run();
    }

    public void setRotation(float rotation) {
        _rotation = rotation;
        _changed.run();
    }

    public boolean isVisible() {
        return _visible;
    }

    public void setVisible(boolean visible) {
        _visible = visible;
        _infoWindowShown &= visible;
        _changed.run();
    }

    public boolean isDraggable() {
        return _draggable;
    }

    public void setDraggable(boolean draggable) {
        _draggable = draggable;
    }

    /** One info window at a time: showing this one hides the others. */
    public void showInfoWindow() {
        for (Marker marker : _owner) {
            marker._infoWindowShown = false;
        }
        _infoWindowShown = _visible;
        _changed.run();
    }

    public void hideInfoWindow() {
        _infoWindowShown = false;
        _changed.run();
    }

    public boolean isInfoWindowShown() {
        return _infoWindowShown;
    }

    public void remove() {
        _owner.remove(this);
        _infoWindowShown = false;
        _changed.run();
    }

    /** Draws the icon (or a plain red dot without one) with its anchor on the position. */
    public void draw(Canvas canvas, Projection projection, Context context) {
        if (!_visible || _position == null) {
            return;
        }
        Point point = projection.toScreenLocation(_position);
        Bitmap bitmap = _icon == null ? null : _icon.getBitmap(context);
        canvas.save();
        canvas.rotate(_rotation, point.x, point.y);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, point.x - _anchorU * bitmap.getWidth(), point.y - _anchorV * bitmap.getHeight(), null);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            // Where the library would show its default pin image, this draws a dot instead.
            canvas.drawCircle(point.x, point.y, 8 * context.getResources().getDisplayMetrics().density, paint);
        }
        canvas.restore();
    }
}
