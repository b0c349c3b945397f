// Stand-in for Google Play services (maps): an image laid on the map over a latitude/longitude box.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class GroundOverlay {

    private final List<GroundOverlay> _owner;
    private final Runnable _changed;
    private final BitmapDescriptor _image;
    private final LatLngBounds _bounds;
    private final float _transparency;
    private float _zIndex;
    private boolean _visible;

    /**
     * Made by the map: owner is the map's ground overlay list, changed redraws the map.
     */
    public GroundOverlay(List<GroundOverlay> owner, Runnable changed, GroundOverlayOptions options) {
        _owner = owner;
        _changed = changed;
        _image = options._image;
        _bounds = options._bounds;
        _transparency = options._transparency;
        _zIndex = options._zIndex;
        _visible = options._visible;
    }

    public LatLngBounds getBounds() {
        return _bounds;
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

    public void draw(Canvas canvas, Projection projection, Context context) {
        // Without an image or bounds this just draws nothing, where the library refuses options
        // without an image or position when the overlay is added.
        Bitmap bitmap = _image == null ? null : _image.getBitmap(context);
        if (_visible && _bounds != null && bitmap != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(Math.round((1 - _transparency) * 255));
            drawImage(canvas, projection, bitmap, _bounds.northeast.latitude, _bounds.southwest.longitude, _bounds.southwest.latitude, _bounds.northeast.longitude, paint);
        }
    }

    /** Draws the bitmap stretched over the box, turned with the camera's bearing. */
    static void drawImage(Canvas canvas, Projection projection, Bitmap bitmap, double north, double west, double south, double east, Paint paint) {
        Point northWest = projection.toScreenLocation(new LatLng(north, west));
        Point northEast = projection.toScreenLocation(new LatLng(north, east));
        Point southWest = projection.toScreenLocation(new LatLng(south, west));
        canvas.save();
        canvas.translate(northWest.x, northWest.y);
        canvas.rotate((float) Math.toDegrees(Math.atan2(northEast.y - northWest.y, northEast.x - northWest.x)));
        RectF cell = new RectF(0, 0, (float) Math.hypot(northEast.x - northWest.x, northEast.y - northWest.y), (float) Math.hypot(southWest.x - northWest.x, southWest.y - northWest.y));
        canvas.drawBitmap(bitmap, null, cell, paint);
        canvas.restore();
    }
}
