// Stand-in for Google Play services (maps): the map of a SupportMapFragment; keeps what is added and the camera.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what is added in plain lists and the camera as a value, and redraws by invalidating the
 * fragment's view after each change. Unlike the real map, calls are not checked to come from the
 * main thread, and the lists can be read back through getters the real class lacks.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /**
     * The top zoom is fixed for every place and map type, while the real map's maximum varies with
     * both.
     */
    private static final float MAX_ZOOM = 21f;

    final List<Marker> _markers = new ArrayList<>();
    final List<Polyline> _polylines = new ArrayList<>();
    final List<Polygon> _polygons = new ArrayList<>();
    final List<Circle> _circles = new ArrayList<>();
    final List<GroundOverlay> _groundOverlays = new ArrayList<>();
    final List<TileOverlay> _tileOverlays = new ArrayList<>();
    private final UiSettings _uiSettings = new UiSettings();
    private CameraPosition _camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int _mapType = MAP_TYPE_NORMAL;
    private final int[] _padding = new int[4];
    private int _markerCount;
    private int _polylineCount;
    /** The fragment's view while it exists. */
    volatile View _view;
    OnCameraChangeListener _onCameraChange;
    OnMapClickListener _onMapClick;
    OnMapLongClickListener _onMapLongClick;
    OnMarkerClickListener _onMarkerClick;
    OnMarkerDragListener _onMarkerDrag;
    OnInfoWindowClickListener _onInfoWindowClick;
    InfoWindowAdapter _infoWindowAdapter;
    /** Redraws the view; may run on any thread. */
    final Runnable _changed = new Runnable() {
        @Override
        public void run() {
            View view = _view;
            if (view != null) {
                view.postInvalidate();
            }
        }
    };

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(_markers, _changed, "m" + _markerCount++, options);
        _markers.add(marker);
        _changed.run();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(_polylines, _changed, "pl" + _polylineCount++, options);
        _polylines.add(polyline);
        _changed.run();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(_polygons, _changed, options);
        _polygons.add(polygon);
        _changed.run();
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(_circles, _changed, options);
        _circles.add(circle);
        _changed.run();
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay groundOverlay = new GroundOverlay(_groundOverlays, _changed, options);
        _groundOverlays.add(groundOverlay);
        _changed.run();
        return groundOverlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay tileOverlay = new TileOverlay(_tileOverlays, _changed, options);
        _tileOverlays.add(tileOverlay);
        tileOverlay.fetch(getProjection(), _camera.zoom);
        _changed.run();
        return tileOverlay;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(_markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(_polylines);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(_polygons);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(_circles);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<>(_groundOverlays);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(_tileOverlays);
    }

    public CameraPosition getCameraPosition() {
        return _camera;
    }

    public void moveCamera(CameraUpdate update) {
        DisplayMetrics metrics = metrics();
        setCamera(update.apply(_camera, width(metrics), height(metrics), metrics.density));
    }

    /** The move is made at once: the camera-change listener, then the callback, are told before this returns. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** Sets the camera, within the zoom range, and asks the tile overlays for the tiles now in view. */
    void setCamera(CameraPosition camera) {
        _camera = new CameraPosition(camera.target, Math.max(0, Math.min(MAX_ZOOM, camera.zoom)), Math.max(0, Math.min(90, camera.tilt)), (camera.bearing % 360 + 360) % 360);
        fetchTiles();
        if (_onCameraChange != null) {
            _onCameraChange.onCameraChange(_camera);
        }
        _changed.run();
    }

    void fetchTiles() {
        Projection projection = getProjection();
        for (TileOverlay tileOverlay : new ArrayList<>(_tileOverlays)) {
            tileOverlay.fetch(projection, _camera.zoom);
        }
    }

    /** Over the view's size, or the screen's while the view has none. */
    public Projection getProjection() {
        DisplayMetrics metrics = metrics();
        return new Projection(_camera, width(metrics), height(metrics), metrics.density, _padding);
    }

    private DisplayMetrics metrics() {
        View view = _view;
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    private int width(DisplayMetrics metrics) {
        View view = _view;
        return view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
    }

    private int height(DisplayMetrics metrics) {
        View view = _view;
        return view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    public int getMapType() {
        return _mapType;
    }

    /** The stand-in draws no map of its own: every type shows only the tile overlays and shapes. */
    public void setMapType(int mapType) {
        _mapType = mapType;
        _changed.run();
    }

    /** The stand-in has no indoor maps; returns true as the setting is taken. */
    public boolean setIndoorEnabled(boolean enabled) {
        return true;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        _padding[0] = left;
        _padding[1] = top;
        _padding[2] = right;
        _padding[3] = bottom;
        _changed.run();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        _infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        _onCameraChange = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        _onMapClick = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        _onMapLongClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _onMarkerClick = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        _onMarkerDrag = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        _onInfoWindowClick = listener;
    }

    /**
     * onCancel is never called here, because every move finishes before animateCamera returns.
     */
    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {

        /** The whole window, or null for the default frame around getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The inside of the default frame, or null for the title and snippet. */
        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng position);
    }

    public interface OnMapLongClickListener {

        void onMapLongClick(LatLng position);
    }

    public interface OnMarkerClickListener {

        /** True when the click was handled; false lets the map centre on the marker and show its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {

        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }
}
