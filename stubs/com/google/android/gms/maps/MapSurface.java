// Stand-in for Google Play services (maps): the view of a SupportMapFragment; draws the map and turns touches into its gestures.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class MapSurface extends View {

    private final GoogleMap _map;
    private final float _density;
    private final int _touchSlop;
    /** The default info window frame. */
    private final FrameLayout _infoFrame;
    private float _downX;
    private float _downY;
    private float _lastX;
    private float _lastY;
    private float _lastSpan;
    private float _lastAngle;
    private boolean _moved;
    private boolean _longPressed;
    private Marker _dragged;
    private final Runnable _longPress = new Runnable() {
        @Override
        public void run() {
            onLongPress();
        }
    };

    MapSurface(Context context, GoogleMap map) {
        super(context);
        _map = map;
        _density = context.getResources().getDisplayMetrics().density;
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _infoFrame = new FrameLayout(context);
        _infoFrame.setBackgroundColor(Color.WHITE);
        int padding = Math.round(8 * _density);
        _infoFrame.setPadding(padding, padding, padding, padding);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        _map.fetchTiles();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Projection projection = _map.getProjection();
        float zoom = _map.getCameraPosition().zoom;
        // Only a plain background colour stands in for the base map here, whereas the real map
        // draws its own map imagery beneath every overlay.
        canvas.drawColor(0xffe8e4dc);
        List<TileOverlay> tileOverlays = _map.getTileOverlays();
        Collections.sort(tileOverlays, new Comparator<TileOverlay>() {
            @Override
            public int compare(TileOverlay a, TileOverlay b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        for (TileOverlay tileOverlay : tileOverlays) {
            tileOverlay.draw(canvas, projection, zoom);
        }
        List<Object> shapes = new ArrayList<>();
        shapes.addAll(_map._groundOverlays);
        shapes.addAll(_map._polygons);
        shapes.addAll(_map._polylines);
        shapes.addAll(_map._circles);
        Collections.sort(shapes, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Float.compare(zIndex(a), zIndex(b));
            }
        });
        for (Object shape : shapes) {
            if (shape instanceof GroundOverlay) {
                ((GroundOverlay) shape).draw(canvas, projection, getContext());
            } else if (shape instanceof Polygon) {
                ((Polygon) shape).draw(canvas, projection);
            } else if (shape instanceof Polyline) {
                ((Polyline) shape).draw(canvas, projection);
            } else {
                ((Circle) shape).draw(canvas, projection);
            }
        }
        // Markers are drawn in list order with no z-index sort, whereas the real map stacks
        // markers by their z-index.
        for (Marker marker : _map.getMarkers()) {
            marker.draw(canvas, projection, getContext());
        }
        Marker shown = infoWindowMarker();
        View window = shown == null ? null : infoWindow(shown);
        if (window != null) {
            Rect rect = infoWindowRect(projection, shown, window);
            canvas.save();
            canvas.translate(rect.left, rect.top);
            window.draw(canvas);
            canvas.restore();
        }
    }

    private static float zIndex(Object shape) {
        return shape instanceof GroundOverlay ? ((GroundOverlay) shape).getZIndex()
                : shape instanceof Polygon ? ((Polygon) shape).getZIndex()
                : shape instanceof Polyline ? ((Polyline) shape).getZIndex() : ((Circle) shape).getZIndex();
    }

    private Marker infoWindowMarker() {
        for (Marker marker : _map._markers) {
            if (marker.isInfoWindowShown()) {
                return marker;
            }
        }
        return null;
    }

    /** The adapter's window, its contents in the default frame, or the title and snippet; null for none. */
    private View infoWindow(Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = _map._infoWindowAdapter;
        View window = adapter == null ? null : adapter.getInfoWindow(marker);
        if (window == null) {
            View contents = adapter == null ? null : adapter.getInfoContents(marker);
            if (contents == null) {
                if (marker.getTitle() == null) {
                    return null;
                }
                TextView text = new TextView(getContext());
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            _infoFrame.removeAllViews();
            if (contents.getParent() instanceof ViewGroup) {
                ((ViewGroup) contents.getParent()).removeView(contents);
            }
            _infoFrame.addView(contents);
            window = _infoFrame;
        }
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        window.measure(MeasureSpec.makeMeasureSpec(width * 4 / 5, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        return window;
    }

    /** Centred above the marker's position, clear of a usual icon. */
    private Rect infoWindowRect(Projection projection, Marker marker, View window) {
        Point point = projection.toScreenLocation(marker.getPosition());
        int left = point.x - window.getWidth() / 2;
        int bottom = point.y - Math.round(40 * _density);
        return new Rect(left, bottom - window.getHeight(), left + window.getWidth(), bottom);
    }

    /** The visible marker nearest to the point, within 24 dp of its position. */
    private Marker markerAt(Projection projection, float x, float y) {
        Marker nearest = null;
        double nearestDistance = 24 * _density;
        for (Marker marker : _map._markers) {
            if (marker.isVisible() && marker.getPosition() != null) {
                Point point = projection.toScreenLocation(marker.getPosition());
                double distance = Math.hypot(point.x - x, point.y - y);
                if (distance <= nearestDistance) {
                    nearest = marker;
                    nearestDistance = distance;
                }
            }
        }
        return nearest;
    }

    /**
     * A tap is a click on the shown info window, a marker or the map; a long press is a long click,
     * or on a draggable marker starts its drag; any other move pans, and two fingers also zoom and rotate.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Without the finger going up, so the focus and span are those of the fingers left.
        int skipped = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0, span = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipped) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        x /= count;
        y /= count;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipped) {
                span += Math.hypot(event.getX(i) - x, event.getY(i) - y) / count;
            }
        }
        // The direction of the line through the first two fingers left, in degrees.
        int first = skipped == 0 ? 1 : 0, second = skipped == 0 || skipped == 1 ? 2 : 1;
        float angle = second < event.getPointerCount() ? (float) Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first), event.getX(second) - event.getX(first))) : 0;
        // Only tap, long press, one-finger pan and two-finger pinch and rotate are handled: a
        // double tap does not zoom and a two-finger vertical drag does not tilt, unlike on the
        // real map.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                _downX = x;
                _downY = y;
                _moved = false;
                _longPressed = false;
                _dragged = null;
                postDelayed(_longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                _moved = true;
                removeCallbacks(_longPress);
                break;
            case MotionEvent.ACTION_MOVE:
                if (_dragged != null) {
                    _dragged.setPosition(_map.getProjection().fromScreen(x, y));
                    if (_map._onMarkerDrag != null) {
                        _map._onMarkerDrag.onMarkerDrag(_dragged);
                    }
                } else if (_moved || Math.hypot(x - _downX, y - _downY) >= _touchSlop) {
                    _moved = true;
                    removeCallbacks(_longPress);
                    moveCamera(x, y, span, angle);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Panning stops where the finger lifts, with no fling carrying the camera on as
                // the real map does.
                removeCallbacks(_longPress);
                if (_dragged != null) {
                    if (_map._onMarkerDrag != null) {
                        _map._onMarkerDrag.onMarkerDragEnd(_dragged);
                    }
                    _dragged = null;
                } else if (action == MotionEvent.ACTION_UP && !_moved && !_longPressed) {
                    onClick(x, y);
                }
                break;
        }
        _lastX = x;
        _lastY = y;
        _lastSpan = span;
        _lastAngle = angle;
        return true;
    }

    /** Pans by the focus's move since the last event, zooms by the change of the fingers' span and turns with them. */
    private void moveCamera(float x, float y, float span, float angle) {
        Projection projection = _map.getProjection();
        CameraPosition camera = _map.getCameraPosition();
        LatLng target = projection.fromScreen(projection._centerX - (x - _lastX), projection._centerY - (y - _lastY));
        float zoom = camera.zoom;
        float bearing = camera.bearing;
        if (span > 0 && _lastSpan > 0) {
            zoom += (float) (Math.log(span / _lastSpan) / Math.log(2));
            bearing += _lastAngle - angle;
        }
        _map.setCamera(new CameraPosition(target, zoom, camera.tilt, bearing));
    }

    private void onClick(float x, float y) {
        Projection projection = _map.getProjection();
        Marker shown = infoWindowMarker();
        View window = shown == null ? null : infoWindow(shown);
        if (window != null && infoWindowRect(projection, shown, window).contains((int) x, (int) y)) {
            if (_map._onInfoWindowClick != null) {
                _map._onInfoWindowClick.onInfoWindowClick(shown);
            }
            return;
        }
        Marker marker = markerAt(projection, x, y);
        if (marker != null) {
            if (_map._onMarkerClick == null || !_map._onMarkerClick.onMarkerClick(marker)) {
                _map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                marker.showInfoWindow();
            }
        } else {
            if (shown != null) {
                shown.hideInfoWindow();
            }
            if (_map._onMapClick != null) {
                _map._onMapClick.onMapClick(projection.fromScreen(x, y));
            }
        }
    }

    private void onLongPress() {
        _longPressed = true;
        Projection projection = _map.getProjection();
        Marker marker = markerAt(projection, _downX, _downY);
        if (marker != null && marker.isDraggable()) {
            _dragged = marker;
            if (_map._onMarkerDrag != null) {
                _map._onMarkerDrag.onMarkerDragStart(marker);
            }
        } else if (_map._onMapLongClick != null) {
            _map._onMapLongClick.onMapLongClick(projection.fromScreen(_downX, _downY));
        }
    }
}
