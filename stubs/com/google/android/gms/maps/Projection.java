// Stand-in for Google Play services (maps): screen points to and from positions, Web Mercator on 256 dp tiles.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    /** World size in pixels at the camera's zoom. */
    private final double _scale;
    /** The camera target as fractions of the world, x eastward from 180°W, y southward from the top. */
    private final double _targetX;
    private final double _targetY;
    private final double _sin;
    private final double _cos;
    private final int _width;
    private final int _height;
    /** The screen point under the camera target: the middle of the view less its padding. */
    final double _centerX;
    final double _centerY;

    Projection(CameraPosition camera, int width, int height, float density, int[] padding) {
        _scale = 256 * density * Math.pow(2, camera.zoom);
        _targetX = x(camera.target.longitude);
        _targetY = y(camera.target.latitude);
        _sin = Math.sin(Math.toRadians(camera.bearing));
        _cos = Math.cos(Math.toRadians(camera.bearing));
        _width = width;
        _height = height;
        _centerX = (width + padding[0] - padding[2]) / 2.0;
        _centerY = (height + padding[1] - padding[3]) / 2.0;
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * Math.max(0, Math.min(1, y))))));
    }

    /** The map turns with the bearing: the camera's heading points up. */
    public Point toScreenLocation(LatLng position) {
        double dx = (x(position.longitude) - _targetX) * _scale;
        double dy = (y(position.latitude) - _targetY) * _scale;
        return new Point((int) Math.round(_centerX + dx * _cos + dy * _sin), (int) Math.round(_centerY - dx * _sin + dy * _cos));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double screenX, double screenY) {
        double[] world = world(screenX, screenY);
        return new LatLng(latitude(world[1]), world[0] * 360 - 180);
    }

    /** The screen point as fractions of the world, x not wrapped. */
    private double[] world(double screenX, double screenY) {
        double rx = screenX - _centerX;
        double ry = screenY - _centerY;
        return new double[]{_targetX + (rx * _cos - ry * _sin) / _scale, _targetY + (rx * _sin + ry * _cos) / _scale};
    }

    /** The box around the view's four corners, the whole width of the world at most. */
    public VisibleRegion getVisibleRegion() {
        double west = Double.MAX_VALUE, east = -Double.MAX_VALUE, north = Double.MAX_VALUE, south = -Double.MAX_VALUE;
        for (int[] corner : new int[][]{{0, 0}, {_width, 0}, {0, _height}, {_width, _height}}) {
            double[] world = world(corner[0], corner[1]);
            west = Math.min(west, world[0]);
            east = Math.max(east, world[0]);
            north = Math.min(north, world[1]);
            south = Math.max(south, world[1]);
        }
        if (east - west >= 1) {
            west = 0;
            east = 1 - 1e-12;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(latitude(south), west * 360 - 180), new LatLng(latitude(north), east * 360 - 180)));
    }
}
