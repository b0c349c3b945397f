// Stand-in for Google Play services (maps): a camera move made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * apply fits a bounds box to whatever size it is given, even before the map is laid out, when
 * GoogleMap passes the screen size, while the real map throws IllegalStateException.
 */
public final class CameraUpdate {

    private final CameraPosition _position;
    private final LatLng _target;
    /** NaN keeps the zoom. */
    private final float _zoom;
    private final LatLngBounds _bounds;
    private final int _padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        _position = position;
        _target = target;
        _zoom = zoom;
        _bounds = bounds;
        _padding = padding;
    }

    CameraPosition apply(CameraPosition camera, int width, int height, float density) {
        if (_position != null) {
            return _position;
        }
        if (_bounds == null) {
            return new CameraPosition(_target, Float.isNaN(_zoom) ? camera.zoom : _zoom, camera.tilt, camera.bearing);
        }
        // The highest zoom at which the box fits in the view less the padding, north up.
        double west = Projection.x(_bounds.southwest.longitude);
        double spanX = ((_bounds.northeast.longitude - _bounds.southwest.longitude) % 360 + 360) % 360 / 360;
        double north = Projection.y(_bounds.northeast.latitude);
        double south = Projection.y(_bounds.southwest.latitude);
        double tileSize = 256 * density;
        double zoom = Math.min(log2(Math.max(1, width - 2 * _padding) / (spanX * tileSize)), log2(Math.max(1, height - 2 * _padding) / ((south - north) * tileSize)));
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), (west + spanX / 2) * 360 - 180);
        return new CameraPosition(center, (float) zoom, 0, 0);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
