/*
 * Shows a map fragment with several layers. A base layer sits at the bottom, then offline tile
 * layers, then overlay tile layers, then a trek file drawn from a KML source, and on top the
 * tracking polyline, user-location marker, point-of-interest marker and plugin markers. The
 * constructor requests the map asynchronously, and onMapReady builds every layer and restores the
 * saved state. Most other methods use _map, the edition handler or the fixed markers without null
 * checks, so they assume onMapReady has run. Map clicks are hit-tested against trek and tracking
 * polylines before they reach the listener. Raw touches from the map layer are checked for
 * gestures, then passed to either the edition handler or the map container.
 */
package com.at.ewalk.handler;

import android.Manifest;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.model.entity.OverlayMapSource;
import com.at.ewalk.model.entity.PluginMarker;
import com.at.ewalk.model.entity.WebMapSource;
import com.at.ewalk.tileprovider.MbTilesTileProvider;
import com.at.ewalk.tileprovider.WmsTileProvider;
import com.at.ewalk.tileprovider.XyzTileProvider;
import com.at.ewalk.tileprovider.ZipTilesTileProvider;
import com.at.ewalk.ui.TrekLoadingCrashedDialog;
import com.at.ewalk.utils.Point;
import com.at.ewalk.utils.Utils;
import com.at.gmkl.GmklKmlFile;
import com.at.gmkl.KmlFileInfosLoader;
import com.at.gmkl.Restrictions;
import com.at.gmkl.model.KmlFileInfos;
import com.at.gmkl.model.MarkerInfos;
import com.at.gmkl.model.PolylineInfos;
import com.at.gmkl.source.FileSource;
import com.at.gmkl.source.Source;
import com.at.gmkl.source.UriSource;
import com.at.gmkl.source.UrlSource;
import com.at.gmkl.ui.HtmlInfoWindowAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMapsMapHandler implements MapHandler, GoogleMap.OnCameraChangeListener, View.OnTouchListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Sits well above the z-indexes handed to the tile layers and the trek file, so the tracking
     * line draws over them. The accuracy circle is placed one above it.
     */
    private static final float TRACKING_POLYLINE_ZINDEX = 1000000f;
    private static final float TRACKING_POLYLINE_WIDTH = 10.0f;
    private static final int TRACKING_POLYLINE_COLOR = Color.RED;
    /**
     * Passed to the permission request in reloadTrek and matched again in
     * onRequestPermissionsResult, which handles only this code.
     */
    private static final int REQUEST_ACCESS_READ_EXTERNAL_STORAGE = 2;

    private AppCompatActivity _context;
    private MapHandlerListener _listener;
    private Bundle _savedInstanceState;

    private SupportMapFragment _mapFragment;
    private FrameLayout _mapContainer;
    private ProgressBar _progressBar;
    /**
     * Single reusable marker that highlights the polyline vertex nearest the last map click. It is
     * created hidden in onMapReady and moved rather than recreated.
     */
    private Marker _clickedPolylinePointMarker;
    /**
     * Set by setClickedPolylinePointMarkerVisible. onPolylineClick moves the marker only while
     * this is true.
     */
    private boolean _mustShowClickedPolylinePoint = false;
    /**
     * Color of the last clicked polyline, used to tint the clicked-point marker icon.
     */
    private int _clickedPolylineColor;
    /**
     * Vertex chosen by the last polyline click. It is null until the first click, and closeTrek
     * resets it to null.
     */
    private LatLng _clickedPolylineNearestPoint = null;
    /**
     * Camera zoom captured on the first finger down. onTouch compares later values against it to
     * detect pinch zoom.
     */
    private float _zoomLevelOnFirstTouch;
    /**
     * Camera bearing captured on the first finger down, used to detect rotation gestures.
     */
    private float _bearingOnFirstTouch;
    /**
     * Camera tilt captured on the first finger down, used to detect tilt gestures.
     */
    private float _tiltOnFirstTouch;
    /**
     * True while an animation started by centerToPosition is running. It blocks new centering
     * requests until the animation finishes, is cancelled, or any camera change arrives.
     */
    private boolean _isZooming = false;
    /**
     * Stack of pointer-down positions for the current gesture. Pointer-up pops the top entry and
     * the last finger up clears it, so its size is the number of fingers down.
     */
    private ArrayList<Point> _touches = new ArrayList<>();

    private GoogleMap _map;
    private GoogleMapsEditionModeHandler _editionModeHandler;
    // sources
    private String _baseMapSourcePackage;
    /**
     * Chosen by loadBaseMapSource. mustShowTilesOfNextZoomLevel reads its tile size, so it must
     * not be null once the map is ready.
     */
    private BaseMapSource _baseMapSource;
    /**
     * The one tile overlay for a custom or plugin base source. It is removed before a new base
     * source is applied.
     */
    private TileOverlay _baseMapSourceTileOverlay;
    /**
     * Offline tile overlays. Their highest z-index sets the floor for the overlay sources.
     */
    private ArrayList<TileOverlay> _offlineMapSourcesTileOverlays;
    /**
     * Overlay tile layers, all placed one z-index above the highest offline layer.
     */
    private ArrayList<TileOverlay> _overlayMapSourcesTileOverlays;
    // trek
    private GmklKmlFile _kmlFile;
    /**
     * Parsed trek data that parallels _kmlFile. Index i of its polyline and marker lists describes
     * drawn object i of _kmlFile, so both are set and cleared together.
     */
    private KmlFileInfos _kmlFileInfos;
    private Polyline _trackingPolyline;
    private boolean _isTrackingPolylineVisible = true;
    /**
     * Raw fixes behind the tracking polyline, kept in the same order as its points. They supply
     * the timestamps and altitudes that the drawn LatLng list lacks.
     */
    private ArrayList<Location> _trackingPoints = new ArrayList<>();
    /**
     * File whose load waits on the storage permission. It is set when the request is made and
     * replayed from onRequestPermissionsResult.
     */
    private File _trekFileToLoadAfterPermissionGranted = null;
    /**
     * Zoom flag that goes with the pending file. It is boxed so it can be cleared to null along
     * with the file.
     */
    private Boolean _zoomOnLoadingCompleteAfterPermissionGranted = null;
    // user location marker
    private Marker _userLocationMarker;
    /**
     * Circle showing location uncertainty, drawn only when accuracy is worse than 15 m.
     */
    private Circle _userLocationAccuracyCircle;
    // poi marker
    private Marker _pointOfInterestMarker;
    // plugins markers
    private Map<String, ArrayList<Object[]>> _pluginsMarkers = new HashMap<>();

    // ************************************************************************
    // **************************************************** LIFECYCLE METHODS *
    // ************************************************************************

    @SuppressWarnings("deprecation")
    public GoogleMapsMapHandler(AppCompatActivity context, MapHandlerListener listener, Bundle savedInstanceState) {
        // Keeps the bundle so that onMapReady, which runs later, can restore the camera and the
        // trek.
        _context = context;
        _listener = listener;
        _savedInstanceState = savedInstanceState;
        // Touch events are later forwarded to this container so the map fragment still receives
        // gestures intercepted by the map layer.
        _mapContainer = (FrameLayout) _context.findViewById(R.id.map_container);

        // load map
        _mapFragment = SupportMapFragment.newInstance();
        // Attaches a new map fragment inside map_container. The transaction is committed here, but
        // the map object is not available yet.
        FragmentTransaction fragmentTransaction = _context.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_container, _mapFragment);
        fragmentTransaction.commit();

        // The map is delivered to onMapReady on a later callback. Until then _map is null, and
        // every method that touches the map depends on this having happened.
        _mapFragment.getMapAsync(this);
    }

    /**
     * Builds all layers in a fixed order. Tile sources come first so that z-index floors exist,
     * then the fixed markers, circle and polylines. Saved state is restored after that, because
     * restoring may load a trek whose z-indexes depend on the tile layers. The listener is told
     * last, when everything is usable.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        _map = googleMap;

        // init listeners
        _map.setOnCameraChangeListener(this);
        // The built-in toolbar and compass are switched off. The info window adapter renders
        // marker snippets as HTML.
        _map.getUiSettings().setMapToolbarEnabled(false);
        _map.getUiSettings().setCompassEnabled(false);
        _map.setInfoWindowAdapter(new HtmlInfoWindowAdapter(_context.getLayoutInflater()));
        _map.setOnMapClickListener(this);
        _map.setOnMapLongClickListener(this);
        _map.setOnInfoWindowClickListener(this);
        _map.setOnMarkerClickListener(this);

        // progress bar
        _progressBar = (ProgressBar) _context.findViewById(R.id.progressbar);

        // edition mode
        _editionModeHandler = new GoogleMapsEditionModeHandler(_context, this, _mapFragment, _map, (MainActivity) _context);

        // load map sources
        loadBaseMapSource();
        // Offline sources must load before overlay sources, because each overlay z-index is
        // derived from the highest offline z-index.
        loadOfflineMapSources();
        loadOverlayMapSources();

        // user location marker
        MarkerOptions userLocationMarkerOptions = new MarkerOptions();
        // Created hidden at 0,0 and reused. moveUserLocationMarkerToLocation makes it visible and
        // moves it on each fix. The centered anchors keep the dot and its info window on the exact
        // position.
        userLocationMarkerOptions.visible(false);
        userLocationMarkerOptions.flat(true);
        userLocationMarkerOptions.position(new LatLng(0, 0));
        userLocationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location_marker));
        userLocationMarkerOptions.anchor(0.5f, 0.5f);
        userLocationMarkerOptions.infoWindowAnchor(0.5f, 0.5f);
        _userLocationMarker = _map.addMarker(userLocationMarkerOptions);

        // user location accuracy circle
        CircleOptions circleOptions = new CircleOptions();
        // The circle's z-index puts it just above the tracking polyline, so the uncertainty area
        // is never hidden by the route.
        circleOptions.fillColor(Color.parseColor("#7782beda"));
        circleOptions.strokeColor(Color.parseColor("#771b5c7a"));
        circleOptions.strokeWidth(2.0f);
        circleOptions.visible(false);
        circleOptions.zIndex(TRACKING_POLYLINE_ZINDEX + 1f);
        circleOptions.center(new LatLng(0, 0));
        _userLocationAccuracyCircle = _map.addCircle(circleOptions);

        // tracking polyline
        PolylineOptions polylineOptions = new PolylineOptions();
        // The polyline starts with no points. Points are added later through
        // addTrackingPolylinePoint or setTrackingPolylinePoints.
        polylineOptions.color(TRACKING_POLYLINE_COLOR);
        polylineOptions.zIndex(TRACKING_POLYLINE_ZINDEX);
        polylineOptions.width(TRACKING_POLYLINE_WIDTH);
        _trackingPolyline = _map.addPolyline(polylineOptions);

        // clicked polyline point marker
        MarkerOptions clickedPolylinePointMarkerOptions = new MarkerOptions();
        userLocationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.polyline_point_marker));
        // Starts hidden with no icon of its own. setClickedPolylinePointMarkerVisible assigns a
        // tinted icon each time it shows the marker.
        clickedPolylinePointMarkerOptions.visible(false);
        clickedPolylinePointMarkerOptions.flat(true);
        clickedPolylinePointMarkerOptions.position(new LatLng(0, 0));
        clickedPolylinePointMarkerOptions.anchor(0.5f, 0.5f);
        _clickedPolylinePointMarker = _map.addMarker(clickedPolylinePointMarkerOptions);

        // Touches are captured on the layer above the map and then passed on by onTouch. This lets
        // gestures be measured before the map or the edition handler reacts.
        FrameLayout mapLayer = (FrameLayout) _context.findViewById(R.id.map_layer);
        mapLayer.setOnTouchListener(this);

        // Does nothing on a fresh start, when the bundle is null. On recreation it restores the
        // camera and reloads the previous trek.
        onRestoreInstanceState(_savedInstanceState);

        // The listener receives the same bundle, so it can restore its own state once the map
        // exists.
        _listener.onMapReady(_savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved until the map exists, so a restore after such a save only restores a
        // trek if one was saved earlier.
        if (_map != null) {
            // save map position and zoom
            outState.putFloat("map.cameraposition.zoom", _map.getCameraPosition().zoom);
            outState.putDouble("map.cameraposition.target.latitude", _map.getCameraPosition().target.latitude);
            outState.putDouble("map.cameraposition.target.longitude", _map.getCameraPosition().target.longitude);
            outState.putFloat("map.cameraposition.bearing", _map.getCameraPosition().bearing);
            outState.putFloat("map.cameraposition.tilt", _map.getCameraPosition().tilt);

            // save kml file
            if (this.isTrekFileLoaded()) {
                // Only the trek source is saved, not its drawn objects. onRestoreInstanceState
                // rebuilds the trek from this source.
                outState.putParcelable("map.kmlfile.source", _kmlFile.getSource());
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && _map != null) {
            // Bundle getters return 0 for missing keys, so a bundle without camera entries moves
            // the camera to 0,0 at zoom 0.
            float zoom = savedInstanceState.getFloat("map.cameraposition.zoom");
            double latitude = savedInstanceState.getDouble("map.cameraposition.target.latitude");
            double longitude = savedInstanceState.getDouble("map.cameraposition.target.longitude");
            float bearing = savedInstanceState.getFloat("map.cameraposition.bearing");
            float tilt = savedInstanceState.getFloat("map.cameraposition.tilt");

            Source source = savedInstanceState.getParcelable("map.kmlfile.source");

            LatLng target = new LatLng(latitude, longitude);

            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.zoom(zoom);
            builder.target(target);
            builder.bearing(bearing);
            builder.tilt(tilt);

            _map.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));

            // Passes false for the zoom flag so the camera just restored is not replaced by a fit
            // to the trek bounds.
            if (source != null) {
                loadTrek(source, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, boolean allGranted) {
        switch (requestCode) {
            case REQUEST_ACCESS_READ_EXTERNAL_STORAGE:
                if (allGranted) {
                    if (_trekFileToLoadAfterPermissionGranted != null) {
                        // Replays the deferred load with the stored flag. It goes through the File
                        // overload, which rebuilds a FileSource and checks the permission again,
                        // and this time the check passes.
                        reloadTrek(_trekFileToLoadAfterPermissionGranted, _zoomOnLoadingCompleteAfterPermissionGranted);
                    }
                } else {
                    Toast.makeText(_context, R.string.denied_permission_read_external_storage, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    // ************************************************************************
    // ********************************************************* MAP METHODS *
    // ************************************************************************

    private void loadBaseMapSource() {
        // Resolves the base source in three steps. First the one marked displayed in the app
        // database, credited to the app's own package. Then the first enabled plugin that provides
        // base sources and returns a displayed one. Last, the source with id 5 from the database,
        // which is also stored as displayed so later calls find it in the first step.
        _baseMapSourcePackage = _context.getApplicationContext().getPackageName();
        _baseMapSource = SQLiteHelper.getInstance(_context).getDisplayedBaseMapSource();

        if (_baseMapSource == null) {
            for (String plugin : PluginsHelper.getInstance(_context).getPlugins()) {
                if (PluginsHelper.getInstance(_context).getPluginCapabilities(plugin).contains(PluginsHelper.PluginCapability.PROVIDE_BASE_MAP_SOURCES) //
                        && PluginsHelper.getInstance(_context).isPluginEnabled(plugin)) {
                    BaseMapSource source = PluginsHelper.getInstance(_context).getDisplayedBaseMapSourceFromPlugin(plugin);

                    if (source != null) {
                        _baseMapSource = source;
                        _baseMapSourcePackage = plugin;
                        break;
                    }
                }
            }
        }

        if (_baseMapSource == null) {
            _baseMapSource = SQLiteHelper.getInstance(_context).getBaseMapSourceWithId(5L);

            SQLiteHelper.getInstance(_context).setDisplayedBaseMapSource(_baseMapSource);
        }

        // Removes the previous custom tile overlay so that switching sources never stacks two base
        // layers.
        if (_baseMapSourceTileOverlay != null) {
            _baseMapSourceTileOverlay.clearTileCache();
            _baseMapSourceTileOverlay.remove();
        }

        // Built-in map types are used directly, with indoor maps on for every type except NONE.
        switch (_baseMapSource.getType()) {
            case NONE:
                _map.setMapType(GoogleMap.MAP_TYPE_NONE);
                _map.setIndoorEnabled(false);
                break;
            case GOOGLE_MAPS_NORMAL:
                _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                _map.setIndoorEnabled(true);
                break;
            case GOOGLE_MAPS_HYBRID:
                _map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                _map.setIndoorEnabled(true);
                break;
            case GOOGLE_MAPS_SATELLITE:
                _map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                _map.setIndoorEnabled(true);
                break;
            case GOOGLE_MAPS_TERRAIN:
                _map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                _map.setIndoorEnabled(true);
                break;
            // Custom and plugin sources draw tiles over an empty map. The z-index of 0 keeps them
            // under offline layers, at 1, and overlay layers, at least 2. Protocols other than XYZ
            // and WMS leave no base overlay.
            case CUSTOM:
            case PLUGIN:
                TileProvider tileProvider = null;

                // in case of custom map source
                _map.setMapType(GoogleMap.MAP_TYPE_NONE);
                _map.setIndoorEnabled(false);

                // web map source type
                if (_baseMapSource.getProtocol() == WebMapSource.Protocol.XYZ) {
                    tileProvider = new XyzTileProvider(_context, _baseMapSource, _baseMapSourcePackage);
                    TileOverlayOptions options = new TileOverlayOptions();
                    options.zIndex(0f);
                    options.fadeIn(true);
                    options.tileProvider(tileProvider);
                    _baseMapSourceTileOverlay = _map.addTileOverlay(options);
                } else if (_baseMapSource.getProtocol() == WebMapSource.Protocol.WMS) {
                    tileProvider = new WmsTileProvider(_context, _baseMapSource, _baseMapSourcePackage);
                    TileOverlayOptions options = new TileOverlayOptions();
                    options.zIndex(0f);
                    options.fadeIn(true);
                    options.tileProvider(tileProvider);
                    _baseMapSourceTileOverlay = _map.addTileOverlay(options);
                }
                break;
        }
    }

    /**
     * Replaces every overlay tile layer. Sources from the app database are loaded first, then
     * those of each enabled plugin that provides overlays.
     */
    private void loadOverlayMapSources() {
        if (_overlayMapSourcesTileOverlays != null) {
            for (TileOverlay tileOverlay : _overlayMapSourcesTileOverlays) {
                tileOverlay.clearTileCache();
                tileOverlay.remove();
            }

            _overlayMapSourcesTileOverlays.clear();
        }

        _overlayMapSourcesTileOverlays = new ArrayList<>();

        for (OverlayMapSource source : SQLiteHelper.getInstance(_context).getDisplayedOverlayMapSources()) {
            loadOverlayMapSource(source, _context.getApplicationContext().getPackageName());
        }

        for (String plugin : PluginsHelper.getInstance(_context).getPlugins()) {
            if (PluginsHelper.getInstance(_context).getPluginCapabilities(plugin).contains(PluginsHelper.PluginCapability.PROVIDE_OVERLAY_MAP_SOURCES) //
                    && PluginsHelper.getInstance(_context).isPluginEnabled(plugin)) {
                for (OverlayMapSource source : PluginsHelper.getInstance(_context).getDisplayedOverlayMapSourcesFromPlugin(plugin)) {
                    loadOverlayMapSource(source, plugin);
                }
            }
        }

        // Pushes the trek above every tile layer. For example, with offline layers at 1 and
        // overlays at 2, the trek's lowest z-index becomes max(2, 3) = 3.
        if (_kmlFile != null) {
            _kmlFile.trimZIndexesWithNewMinZIndex(Math.max((int) getMaxOfflineMapSourceZIndex() + 1, (int) getMaxOverlayMapSourceZIndex() + 1));
        }
    }

    /**
     * Every overlay gets the same z-index, one above the highest offline layer, so overlays never
     * draw under offline tiles. Sources whose protocol is neither XYZ nor WMS are skipped without
     * error.
     */
    private void loadOverlayMapSource(OverlayMapSource source, String sourceOriginPackage) {
        TileProvider tileProvider;

        if (source.getProtocol() == WebMapSource.Protocol.XYZ) {
            tileProvider = new XyzTileProvider(_context, source, sourceOriginPackage);
            TileOverlayOptions options = new TileOverlayOptions();
            options.zIndex(getMaxOfflineMapSourceZIndex() + 1f);
            options.tileProvider(tileProvider);
            TileOverlay tileOverlay = _map.addTileOverlay(options);
            _overlayMapSourcesTileOverlays.add(tileOverlay);
        } else if (source.getProtocol() == WebMapSource.Protocol.WMS) {
            tileProvider = new WmsTileProvider(_context, source, sourceOriginPackage);
            TileOverlayOptions options = new TileOverlayOptions();
            options.zIndex(getMaxOfflineMapSourceZIndex() + 1f);
            options.tileProvider(tileProvider);
            TileOverlay tileOverlay = _map.addTileOverlay(options);
            _overlayMapSourcesTileOverlays.add(tileOverlay);
        }
    }

    /**
     * Rebuilds the offline layers from the app database and from each enabled plugin that provides
     * offline sources. The combined list is sorted before any layer is added.
     */
    private void loadOfflineMapSources() {
        if (_offlineMapSourcesTileOverlays != null) {
            for (TileOverlay tileOverlay : _offlineMapSourcesTileOverlays) {
                tileOverlay.clearTileCache();
                tileOverlay.remove();
            }

            _offlineMapSourcesTileOverlays.clear();
        }

        _offlineMapSourcesTileOverlays = new ArrayList<>();

        ArrayList<OfflineMapSource> sources = new ArrayList<>();
        sources.addAll(SQLiteHelper.getInstance(_context).getDisplayedOfflineMapSources());

        for (String plugin : PluginsHelper.getInstance(_context).getPlugins()) {
            if (PluginsHelper.getInstance(_context).getPluginCapabilities(plugin).contains(PluginsHelper.PluginCapability.PROVIDE_OFFLINE_MAP_SOURCES) //
                    && PluginsHelper.getInstance(_context).isPluginEnabled(plugin)) {
                sources.addAll(PluginsHelper.getInstance(_context).getDisplayedOfflineMapSourcesFromPlugin(plugin));
            }
        }

        // sort offline map sources by index, so that they will be added as tile overlays the same index order
        Collections.sort(sources, new Comparator<OfflineMapSource>() {
            @Override
            public int compare(OfflineMapSource s1, OfflineMapSource s2) {
                // Ascending by the source's own z-index, so lower-index sources are added to the
                // map first.
                return s1.getZIndex() - s2.getZIndex();
            }
        });

        for (OfflineMapSource source : sources) {
            // A failing source is skipped so the rest still load. SQLiteDatabaseLockedException
            // extends SQLiteException, so locked databases are caught here too.
            try {
                loadOfflineMapSource(source);
            } catch (SQLiteException ignored) {
                // unreadable offline map source: skip it
            }
        }

        // Same re-stacking as after overlay loading, since the highest offline z-index may have
        // changed.
        if (_kmlFile != null) {
            _kmlFile.trimZIndexesWithNewMinZIndex(Math.max((int) getMaxOfflineMapSourceZIndex() + 1, (int) getMaxOverlayMapSourceZIndex() + 1));
        }
    }

    /**
     * Chooses the tile provider by file type, MBTiles or a zip of tiles. Each offline overlay is
     * given z-index 1.
     */
    private void loadOfflineMapSource(OfflineMapSource source) throws SQLiteDatabaseLockedException {
        TileProvider tileProvider = null;

        switch (source.getType()) {
            case MBTILES:
                tileProvider = new MbTilesTileProvider(_context, source);
                break;
            case ZIP:
                tileProvider = new ZipTilesTileProvider(_context, source);
                break;
            default:
                break;
        }

        TileOverlayOptions options = new TileOverlayOptions();
        options.fadeIn(true);
        options.zIndex(1f);
        options.tileProvider(tileProvider);
        TileOverlay tileOverlay = _map.addTileOverlay(options);
        _offlineMapSourcesTileOverlays.add(tileOverlay);
    }

    /**
     * Returns 0 when no offline layer exists. For example, with no offline sources, overlays are
     * placed at 1.
     */
    private float getMaxOfflineMapSourceZIndex() {
        float max = 0f;

        for (TileOverlay tileOverlay : _offlineMapSourcesTileOverlays) {
            if (tileOverlay.getZIndex() > max) {
                max = tileOverlay.getZIndex();
            }
        }

        return max;
    }

    @Override
    public BaseMapSource getBaseMapSource() {
        return _baseMapSource;
    }

    @Override
    public String getBaseMapSourcePackage() {
        return _baseMapSourcePackage;
    }

    @Override
    public float getCurrentZoomLevel() {
        return _map.getCameraPosition().zoom;
    }

    @Override
    public boolean isTrekFileLoaded() {
        return _kmlFile != null;
    }

    @Override
    public boolean isInEditionMode() {
        return _editionModeHandler.isEditing();
    }

    @Override
    public GmklKmlFile getKmlFile() {
        return _kmlFile;
    }

    @Override
    public KmlFileInfos getKmlFileInfos() {
        return _kmlFileInfos;
    }


    @Override
    public float getMaxOverlayMapSourceZIndex() {
        // Starts from the highest offline z-index plus one, so the result is never below that
        // floor. With no layers at all it returns 1, and trek layers are then trimmed to start at
        // 2.
        float max = getMaxOfflineMapSourceZIndex() + 1f;

        for (TileOverlay tileOverlay : _overlayMapSourcesTileOverlays) {
            if (tileOverlay.getZIndex() > max) {
                max = tileOverlay.getZIndex();
            }
        }

        return max;
    }

    // ************************************************************************
    // ***************************************************** TREK METHODS *
    // ************************************************************************

    @Override
    public LatLngBounds getBounds() {
        // The region currently on screen, which reflects any padding set through setMapPadding.
        return _map.getProjection().getVisibleRegion().latLngBounds;
    }

    @Override
    public void reloadMaps() {
        // Same order as in onMapReady, because overlay and trek z-indexes depend on the offline
        // layers.
        loadBaseMapSource();
        loadOfflineMapSources();
        loadOverlayMapSources();
    }

    @Override
    public void loadTrek(File file, boolean zoomOnLoadingComplete) {
        loadTrek(new FileSource(file), zoomOnLoadingComplete);
    }

    @Override
    public void reloadTrek(File file, boolean zoomOnLoadingComplete) {
        reloadTrek(new FileSource(file), zoomOnLoadingComplete);
    }

    /**
     * The UrlSource is built on a background thread. onPostExecute then runs on the main thread,
     * where loadTrek may touch the map.
     */
    @Override
    public void loadTrek(final URL url, final boolean zoomOnLoadingComplete) {
        AsyncTask<URL, Void, UrlSource> task = new AsyncTask<URL, Void, UrlSource>() {
            @Override
            protected UrlSource doInBackground(URL... params) {
                return new UrlSource(params[0]);
            }

            @Override
            protected void onPostExecute(UrlSource urlSource) {
                loadTrek(urlSource, zoomOnLoadingComplete);
            }
        };

        // The thread pool lets this run alongside other AsyncTasks instead of waiting in the
        // default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    @Override
    public void reloadTrek(final URL url, final boolean zoomOnLoadingComplete) {
        AsyncTask<URL, Void, UrlSource> task = new AsyncTask<URL, Void, UrlSource>() {
            @Override
            protected UrlSource doInBackground(URL... params) {
                return new UrlSource(params[0]);
            }

            @Override
            protected void onPostExecute(UrlSource urlSource) {
                reloadTrek(urlSource, zoomOnLoadingComplete);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    @Override
    public void loadTrek(Uri uri, boolean zoomOnLoadingComplete) {
        loadTrek(new UriSource(_context, uri), zoomOnLoadingComplete);
    }

    @Override
    public void reloadTrek(Uri uri, boolean zoomOnLoadingComplete) {
        reloadTrek(new UriSource(_context, uri), zoomOnLoadingComplete);
    }

    /**
     * If the same source is already shown, this only animates to its bounds with 70 dp padding,
     * whatever the zoom flag says. Any other source is fully reloaded. Sameness is decided by
     * Source.equals.
     */
    @Override
    public void loadTrek(Source source, boolean zoomOnLoadingComplete) {
        if (_kmlFile != null && _kmlFile.getSource() != null && _kmlFile.getSource().equals(source)) {
            _map.animateCamera(CameraUpdateFactory.newLatLngBounds(_kmlFile.getBounds(), Utils.dpToPx(_context, 70)));
        } else {
            reloadTrek(source, zoomOnLoadingComplete);
        }
    }

    /**
     * Only a file outside the app's treks folder needs the storage permission. The test is whether
     * the file's absolute path contains the folder's path. Without the permission, a request is
     * made and the file and flag are stored, and nothing loads until onRequestPermissionsResult.
     * Other source types load at once.
     */
    @Override
    public void reloadTrek(Source source, boolean zoomOnLoadingComplete) {
        boolean hasRequiredPermissions = true;

        if (source instanceof FileSource) {
            FileSource fileSource = (FileSource) source;

            if (!fileSource.getFile().getAbsolutePath().contains(FileSystemHelper.getTreksFolder(_context).getAbsolutePath())) {
                if (!Utils.checkOrRequestPermissions(_context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_ACCESS_READ_EXTERNAL_STORAGE)) {
                    _trekFileToLoadAfterPermissionGranted = fileSource.getFile();
                    _zoomOnLoadingCompleteAfterPermissionGranted = zoomOnLoadingComplete;
                    hasRequiredPermissions = false;
                }
            }
        }

        if (hasRequiredPermissions) {
            // The current trek is closed before the new one loads, and any pending permission load
            // is dropped, because this call supersedes it.
            closeTrek();
            _trekFileToLoadAfterPermissionGranted = null;
            _zoomOnLoadingCompleteAfterPermissionGranted = null;

            // load file info
            KmlFileInfosLoader.loadKmlFileInfos(_context, source, new KmlFileInfosLoader.KmlFileInfosLoadingListener() {
                @Override
                public void onLoadingStarted() {
                    _progressBar.setVisibility(View.VISIBLE);
                    _progressBar.setIndeterminate(true);
                }

                @Override
                public void onLoadingComplete(KmlFileInfos kmlFileInfos) {
                    _kmlFileInfos = kmlFileInfos;
                    // The z-indexes are trimmed before drawing, so every drawn object lands above
                    // all tile layers.
                    _kmlFileInfos.trimZIndexesWithNewMinZIndex((int) getMaxOverlayMapSourceZIndex() + 1);

                    Restrictions restrictions = PreferencesHelper.getKmlLoaderRestrictions(_context);
                    _kmlFileInfos.loadOnMap(_context, _map, restrictions, new KmlFileInfos.KmlFileLoadingListener() {
                        @Override
                        public void onLoadingStarted() {
                            _progressBar.setProgress(0);
                        }

                        @Override @SuppressWarnings("ConstantConditions")
                        public void onLoadingUpdate(int percent) {
                            // The bar stays indeterminate while the file is parsed and switches to
                            // a percentage on the first progress update.
                            if (_progressBar.isIndeterminate()) {
                                _progressBar.setIndeterminate(false);
                            }
                            _progressBar.setProgress(percent);
                        }

                        @Override @SuppressWarnings("ConstantConditions")
                        public void onLoadingComplete(GmklKmlFile gmklKmlFile) {
                            _progressBar.setProgress(100);
                            _progressBar.setVisibility(View.GONE);

                            // set kml file
                            _kmlFile = gmklKmlFile;

                            // animate camera
                            if (zoomOnLoadingComplete) {
                                // When the bounds collapse to a single point, for example a file
                                // with one marker, the camera centers there at zoom 14 instead of
                                // fitting the bounds.
                                if (_kmlFile.getBounds().northeast.equals(_kmlFile.getBounds().southwest)) {
                                    _map.animateCamera(CameraUpdateFactory.newLatLngZoom(gmklKmlFile.getBounds().getCenter(), 14f));
                                } else {
                                    _map.animateCamera(CameraUpdateFactory.newLatLngBounds(gmklKmlFile.getBounds(), Utils.dpToPx(_context, 70)));
                                }
                            }

                            // Called only after _kmlFile is set, so the listener can query the
                            // trek right away.
                            _listener.onTrekFileLoaded();
                        }
                    });
                }

                @Override
                public void onLoadingError(Exception e) {
                    // The trek was already closed before loading started, so after an error no
                    // trek is loaded and isTrekFileLoaded returns false. The options menu is
                    // refreshed to match.
                    _progressBar.setProgress(100);
                    _progressBar.setVisibility(View.GONE);
                    _context.invalidateOptionsMenu();

                    TrekLoadingCrashedDialog.newInstance(e).show(_context.getFragmentManager(), null);
                }
            });
        }
    }

    /**
     * Removes the drawn objects and clears the trek, its parsed data and the clicked-point state
     * together. This keeps the parallel index lists consistent.
     */
    @Override
    public void closeTrek() {
        if (_kmlFile != null) {
            _kmlFile.remove();

            _kmlFile = null;
            _kmlFileInfos = null;
            setClickedPolylinePointMarkerVisible(false);
            _clickedPolylineNearestPoint = null;
        }
    }

    @Override
    public void createNewTrek(File file) {
        // Copies a bundled asset into the target file and wraps it. No loader or progress bar is
        // involved. The z-indexes are trimmed immediately so later edits draw above the tile
        // layers.
        FileSystemHelper.copyAssetsFile(_context, "empty_file.kmz", file);

        _kmlFile = new GmklKmlFile(new FileSource(file));
        _kmlFileInfos = new KmlFileInfos(new FileSource(file));
        _kmlFile.trimZIndexesWithNewMinZIndex((int) getMaxOverlayMapSourceZIndex() + 1);
    }

    // ************************************************************************
    // ******************************************* EDITION MODE METHODS *
    // ************************************************************************

    @Override
    public void startEditionMode() {
        // Each edition-mode call delegates to the handler created in onMapReady, so it may only be
        // called after the map is ready.
        _editionModeHandler.startEditionMode();
    }

    @Override
    public void stopEditionMode() {
        _editionModeHandler.stopEditionMode();
    }

    @Override
    public void addMarker() {
        _editionModeHandler.addMarker();
    }

    @Override
    public void addPolyline() {
        _editionModeHandler.addPolyline();
    }

    @Override
    public void addPolygon() {
        _editionModeHandler.addPolygon();
    }

    @Override
    public void removeSelectedMarker() {
        _editionModeHandler.removeSelectedMarker();
    }

    @Override
    public void removeSelectedPolyline() {
        _editionModeHandler.removeSelectedPolyline();
    }

    @Override
    public void removeSelectedPolygon() {
        _editionModeHandler.removeSelectedPolygon();
    }

    @Override
    public boolean isPolylineSelectedInEditionMode() {
        return _editionModeHandler.isPolylineSelectedInEditionMode();
    }

    @Override
    public boolean isPolygonSelectedInEditionMode() {
        return _editionModeHandler.isPolygonSelectedInEditionMode();
    }

    @Override
    public boolean isMarkerSelectedInEditionMode() {
        return _editionModeHandler.isMarkerSelectedInEditionMode();
    }

    @Override
    public void undoAction(EditionModeAction action) {
        _editionModeHandler.undoAction(action);
    }

    @Override
    public void redoAction(EditionModeAction action) {
        _editionModeHandler.redoAction(action);
    }

    @Override
    public double getSelectedPolylineWidth() {
        return _editionModeHandler.getSelectedPolylineWidth();
    }

    @Override
    public int getSelectedPolylineColor() {
        return _editionModeHandler.getSelectedPolylineColor();
    }

    @Override
    public void setSelectedPolylineAttributes(int width, int color) {
        _editionModeHandler.setSelectedPolylineAttributes(width, color);
    }

    @Override
    public int getSelectedPolygonFillColor() {
        return _editionModeHandler.getSelectedPolygonFillColor();
    }

    @Override
    public int getSelectedPolygonStrokeColor() {
        return _editionModeHandler.getSelectedPolygonStrokeColor();
    }

    @Override
    public double getSelectedPolygonStrokeWidth() {
        return _editionModeHandler.getSelectedPolygonStrokeWidth();
    }

    @Override
    public void setSelectedPolygonAttributes(int fillColor, double strokeWidth, int strokeColor) {
        _editionModeHandler.setSelectedPolygonAttributes(fillColor, strokeWidth, strokeColor);
    }

    @Override
    public String getSelectedMarkerTitle() {
        return _editionModeHandler.getSelectedMarkerTitle();
    }

    @Override
    public String getSelectedMarkerDescription() {
        return _editionModeHandler.getSelectedMarkerDescription();
    }

    @Override
    public void setSelectedMarkerAttributes(String title, String description, String iconUrl) {
        _editionModeHandler.setSelectedMarkerAttributes(title, description, iconUrl);
    }

    // ************************************************************************
    // *************************************************** USER ACTION
    // METHODS *
    // ************************************************************************

    @Override
    public Point getTileXYAtScreenPoint(Point screenPoint, int zoomLevel) {
        // Converts the screen pixel to a map coordinate through the current projection, then to
        // tile column and row indices at the requested zoom level.
        LatLng point = _map.getProjection().fromScreenLocation(new android.graphics.Point((int) screenPoint.getX(), (int) screenPoint.getY()));
        int tileX = Utils.longitudeToTileX(point.longitude, zoomLevel);
        int tileY = Utils.latitudeToTileY(point.latitude, zoomLevel);
        return new Point(tileX, tileY);
    }

    @Override
    public boolean mustShowTilesOfNextZoomLevel() {
        // True only when three things hold: the screen is high density, the user preference is on,
        // and the base source uses 256 by 256 tiles.
        return Utils.isHighDensityScreenDevice(_context) //
                && PreferencesHelper.mustOptimiseMapDisplayingForHighResolutionDevices(_context) //
                & (_baseMapSource.getTileSize().getWidth() == 256) //
                & (_baseMapSource.getTileSize().getHeight() == 256);
    }

    // ************************************************************************
    // ********************************************* GETTER AND SETTER METHODS *
    // ************************************************************************

    @Override
    @SuppressWarnings("deprecation")
    public void loadMarkerIcon(final String markerId, final KmlFileInfos.MarkerIconLoadingListener listener) {
        // Resolves the icon in order. The user-location marker gets its drawable. The
        // point-of-interest marker gets the default bitmap. Trek markers are looked up by index.
        // Plugin markers are checked only when no trek is loaded. The default bitmap is the final
        // fallback.
        if (_userLocationMarker != null && _userLocationMarker.getId().equals(markerId)) {
            Bitmap icon = BitmapFactory.decodeResource(_context.getResources(), R.drawable.user_location_marker);
            listener.onLoadingComplete(icon);
        } else if (_pointOfInterestMarker != null && _pointOfInterestMarker.getId().equals(markerId)) {
            listener.onLoadingComplete(com.at.gmkl.utils.Utils.getDefaultMarkerBitmap(_context));
        } else {
            if (_kmlFile != null) {
                Marker marker = null;
                Integer markerIndex = null;

                for (int i = 0; i < _kmlFile.getMarkers().size(); i++) {
                    Marker m = _kmlFile.getMarkers().get(i);

                    if (m.getId().equals(markerId)) {
                        marker = m;
                        markerIndex = i;
                        break;
                    }
                }

                if (marker != null) {
                    // Marker i in the trek lines up with MarkerInfos i. Capturing the current
                    // infos in a final variable lets the background load use them even if the trek
                    // changes meanwhile.
                    final KmlFileInfos kmlFileInfos = _kmlFileInfos;
                    final MarkerInfos markerInfos = kmlFileInfos.getMarkersInfos().get(markerIndex);

                    // Trek icons load on a new thread, so in this branch the listener is called
                    // off the main thread. Every other branch calls it synchronously on the
                    // caller's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            kmlFileInfos.loadIcon(_context, markerInfos, listener);
                        }
                    }).start();
                } else {
                    listener.onLoadingComplete(com.at.gmkl.utils.Utils.getDefaultMarkerBitmap(_context));
                }
            } else if (!_pluginsMarkers.keySet().isEmpty()) {
                for (String pluginPackageName : _pluginsMarkers.keySet()) {
                    for (Object[] pair : _pluginsMarkers.get(pluginPackageName)) {
                        Marker marker = (Marker) pair[1];

                        if (markerId.equals(marker.getId())) {
                            PluginMarker pluginMarker = (PluginMarker) pair[0];
                            listener.onLoadingComplete(getPluginMarkerIcon(pluginPackageName, pluginMarker));
                        }
                    }
                }
            } else {
                listener.onLoadingComplete(com.at.gmkl.utils.Utils.getDefaultMarkerBitmap(_context));
            }
        }
    }

    @Override
    public String getUserLocationMarkerId() {
        // Null until onMapReady has created the marker.
        return _userLocationMarker == null ? null : _userLocationMarker.getId();
    }

    @Override
    public String getPointOfInterestMarkerId() {
        // Null until the first call to showPointOfInterestMarker.
        return _pointOfInterestMarker == null ? null : _pointOfInterestMarker.getId();
    }

    /**
     * Sums the distances between consecutive vertices. For example, three points each 100 m apart
     * give 200. An unknown id, or a polyline with fewer than two points, gives 0.
     */
    @Override
    public double getPolylineLength(String polylineId) {
        Polyline polyline = getPolyline(polylineId);

        if (polyline == null) {
            return 0;
        } else {
            PolylineInfos infos = getPolylineInfos(polyline);
            double length = 0;

            List<LatLng> points = infos.getPoints();

            for (int i = 1; i < points.size(); i++) {
                LatLng previous = points.get(i - 1);
                LatLng current = points.get(i);

                length += Utils.distanceInMeters(previous, current);
            }

            return length;
        }
    }

    @Override
    public int getPolylineColor(String polylineId) {
        Polyline polyline = getPolyline(polylineId);

        if (polyline == null) {
            // Black is returned for an id that matches neither the tracking polyline nor any trek
            // polyline.
            return Color.BLACK;
        } else {
            PolylineInfos infos = getPolylineInfos(polyline);

            return infos.getColor();
        }
    }

    @Override
    public ArrayList<Date> getPolylineTimeStamps(String polylineId) {
        // Returns null when the polyline or its infos cannot be found, not an empty list.
        ArrayList<Date> timeStamps = null;

        Polyline polyline = getPolyline(polylineId);

        if (polyline != null) {
            PolylineInfos infos = getPolylineInfos(polyline);

            if (infos != null) {
                timeStamps = infos.getTimeStamps();
            }
        }

        return timeStamps;
    }

    @Override
    public ArrayList<Double> getPolylineAltitudes(String polylineId) {
        // Returns null when the polyline or its infos cannot be found.
        ArrayList<Double> altitudes = null;

        Polyline polyline = getPolyline(polylineId);

        if (polyline != null) {
            PolylineInfos infos = getPolylineInfos(polyline);

            if (infos != null) {
                altitudes = infos.getAltitudes();
            }
        }

        return altitudes;
    }

    @Override
    public ArrayList<Location> getPolylineLocations(String polylineId) {
        ArrayList<Location> locations = null;

        Polyline polyline = getPolyline(polylineId);

        if (polyline != null) {
            PolylineInfos infos = getPolylineInfos(polyline);

            if (infos != null) {
                locations = new ArrayList<>();

                // The altitude and timestamp lists may be shorter than the point list or missing.
                // For example, with 5 points and 3 altitudes, the last 2 locations get no
                // altitude.
                int altitudesCount = infos.getAltitudes() == null ? 0 : infos.getAltitudes().size();
                int timeStampsCount = infos.getTimeStamps() == null ? 0 : infos.getTimeStamps().size();

                for (int i = 0; i < infos.getPoints().size(); i++) {
                    LatLng latLng = infos.getPoints().get(i);
                    Double altitude = i < altitudesCount ? infos.getAltitudes().get(i) : null;
                    Date date = i < timeStampsCount ? infos.getTimeStamps().get(i) : null;

                    Location location = new Location("");
                    location.setLatitude(latLng.latitude);
                    location.setLongitude(latLng.longitude);
                    if (date != null) {
                        location.setTime(date.getTime());
                    }
                    if (altitude != null) {
                        location.setAltitude(altitude);
                    }

                    locations.add(location);
                }
            }
        }

        return locations;
    }

    @Override @SuppressWarnings("deprecation")
    public void moveUserLocationMarkerToLocation(Location location) {
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

        // The circle is shown only when accuracy is worse than 15 m, using the accuracy as its
        // radius. A fix at 40 m draws a 40 m circle, and a fix at 10 m hides it.
        if (location.getAccuracy() > 15) {
            _userLocationAccuracyCircle.setVisible(true);
            _userLocationAccuracyCircle.setRadius(location.getAccuracy());
            _userLocationAccuracyCircle.setCenter(position);
        } else {
            _userLocationAccuracyCircle.setVisible(false);
        }

        // Read before the icon and position change, so an info window that was open is reopened at
        // the new position.
        boolean isInfoWindowShown = _userLocationMarker.isInfoWindowShown();

        // The heading icon, rotated by the bearing, is used only when the fix carries a bearing.
        // Otherwise the plain dot icon is used.
        if (location.hasBearing()) {
            _userLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.user_location_heading_marker));
            _userLocationMarker.setRotation(location.getBearing());
        } else {
            _userLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.user_location_marker));
        }

        _userLocationMarker.setVisible(true);
        _userLocationMarker.setPosition(position);

        if (isInfoWindowShown) {
            _userLocationMarker.showInfoWindow();
        }
    }

    @Override
    public void hideUserLocationMarker() {
        // Both are only hidden, not removed, so the next fix reuses them.
        _userLocationMarker.setVisible(false);
        _userLocationAccuracyCircle.setVisible(false);
    }

    @Override
    public void hideUserLocationInfoWindow() {
        _userLocationMarker.hideInfoWindow();
    }

    @Override @SuppressWarnings("deprecation")
    public void centerToPosition(double latitude, double longitude, boolean mustZoom) {
        // Both branches of this condition reduce to not zooming, so the call is ignored while an
        // earlier centering animation runs. With mustZoom, a zoom below 10 is raised to 14;
        // otherwise the current zoom is kept. For example, zoom 8 becomes 14 and zoom 12 stays 12.
        if (mustZoom && !_isZooming || !mustZoom && !_isZooming) {
            float zoom = _map.getCameraPosition().zoom;

            if (mustZoom && zoom < 10) {
                zoom = 14;
            }

            _isZooming = true;
            // The flag is cleared when the animation finishes or is cancelled, and also on any
            // camera change through onCameraChange.
            _map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    _isZooming = false;
                }

                @Override
                public void onCancel() {
                    _isZooming = false;
                }
            });
        }
    }

    @Override @SuppressWarnings("deprecation")
    public void centerToPosition(double latitude, double longitude, boolean mustZoom, int duration) {
        // Same rules as the overload above, with an explicit animation duration in milliseconds.
        if (mustZoom && !_isZooming || !mustZoom && !_isZooming) {
            float zoom = _map.getCameraPosition().zoom;

            if (mustZoom && zoom < 10) {
                zoom = 14;
            }

            _isZooming = true;
            _map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom), duration, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    _isZooming = false;
                }

                @Override
                public void onCancel() {
                    _isZooming = false;
                }
            });
        }
    }

    @Override
    public void animateToPosition(double latitude, double longitude, float zoom) {
        // Unlike centerToPosition, this ignores and does not set the _isZooming flag.
        _map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
    }

    @Override
    public void zoomOnPolyline(String polylineId) {
        // The id must belong to the tracking polyline or a loaded trek polyline. The camera fits
        // all drawn vertices with 70 dp padding over 350 ms.
        Polyline polyline = getPolyline(polylineId);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : polyline.getPoints()) {
            builder.include(latLng);
        }

        _map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPx(_context, 70)), 350, null);

    }

    @Override
    public float getMapBearing() {
        return _map.getCameraPosition().bearing;
    }

    @Override
    public float getMapTilt() {
        return _map.getCameraPosition().tilt;
    }

    @Override
    public void setMapBearing(float bearing) {
        // Copies the whole current camera position and changes only the bearing, then moves
        // without animation.
        _map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(_map.getCameraPosition()).bearing(bearing).build()));
    }

    @Override
    public void setMapTilt(float tilt) {
        // Same as setMapBearing, but changes only the tilt.
        _map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(_map.getCameraPosition()).tilt(tilt).build()));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void showPointOfInterestMarker(double latitude, double longitude, String title, String description) {
        // Only one point-of-interest marker exists at a time. A new call removes the previous one
        // first.
        if (_pointOfInterestMarker != null) {
            _pointOfInterestMarker.remove();
        }

        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(latitude, longitude));
        if (title != null) {
            options.title(title);
        }
        if (description != null) {
            options.snippet(description);
        }
        // A bottom-center anchor puts the pin's tip on the coordinate. The info window opens right
        // away only when there is a title or a description to show.
        options.anchor(0.5f, 1.0f);
        options.icon(BitmapDescriptorFactory.fromBitmap(com.at.gmkl.utils.Utils.getDefaultMarkerBitmap(_context)));
        _pointOfInterestMarker = _map.addMarker(options);

        if (title != null || description != null) {
            _pointOfInterestMarker.showInfoWindow();
        }
    }

    @Override
    public void hidePointOfInterestMarker() {
        // The field keeps pointing at the removed marker until the next showPointOfInterestMarker
        // replaces it.
        if (_pointOfInterestMarker != null) {
            _pointOfInterestMarker.remove();
        }
    }

    @Override
    public void setMapPadding(int left, int top, int right, int bottom) {
        // Padding shifts the camera's center and the controls. getBounds reflects the padded view.
        _map.setPadding(left, top, right, bottom);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setClickedPolylinePointMarkerVisible(boolean visible) {
        // The flag is stored even when no point has been clicked yet, so the next polyline click
        // positions the marker.
        _mustShowClickedPolylinePoint = visible;

        if (visible) {
            if (_clickedPolylineNearestPoint != null) {
                // The icon is rebuilt on each show, tinted with the last clicked polyline's color
                // so the dot matches its line.
                Bitmap bitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.polyline_point_marker);
                Bitmap iconTinted = com.at.gmkl.utils.Utils.changeBitmapColor(bitmap, _clickedPolylineColor);

                _clickedPolylinePointMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconTinted));
                _clickedPolylinePointMarker.setAnchor(0.5f, 0.5f);
                _clickedPolylinePointMarker.setVisible(true);
                _clickedPolylinePointMarker.setPosition(_clickedPolylineNearestPoint);
            }
        } else {
            _clickedPolylinePointMarker.setVisible(false);
        }
    }

    @Override
    public void setTrackingPolylineVisible(boolean visible) {
        // The flag is kept separately so getPolylineInfos can report visibility for the tracking
        // polyline.
        _trackingPolyline.setVisible(visible);
        _isTrackingPolylineVisible = visible;
    }

    @Override
    public void clearTrackingPolyline() {
        // The drawn points and the raw fixes are cleared together to keep them index-aligned.
        _trackingPolyline.setPoints(new ArrayList<LatLng>());
        _trackingPoints = new ArrayList<>();
    }

    @Override
    public boolean isTrackingPolyline(String id) {
        // Lets callers tell the tracking polyline apart from trek polylines in click callbacks.
        return _trackingPolyline.getId().equals(id);
    }

    @Override
    public void addTrackingPolylinePoint(Location location) {
        // The fix is stored and its point appended in the same order, keeping both lists aligned.
        _trackingPoints.add(location);

        // getPoints returns a copy of the vertices, so the extended list has to be written back
        // with setPoints.
        List<LatLng> points = _trackingPolyline.getPoints();
        points.add(new LatLng(location.getLatitude(), location.getLongitude()));
        _trackingPolyline.setPoints(points);
    }

    @Override
    public void setTrackingPolylinePoints(ArrayList<Location> points) {
        // Keeps the caller's list itself. Later calls to addTrackingPolylinePoint append to that
        // same list.
        _trackingPoints = points;
        ArrayList<LatLng> positions = new ArrayList<>();

        for (Location location : _trackingPoints) {
            positions.add(new LatLng(location.getLatitude(), location.getLongitude()));
        }

        _trackingPolyline.setPoints(positions);
    }

    // ************************************************************************
    // ************************************************* CLICK LISTENER
    // METHODS *
    // ************************************************************************

    @Override
    public void onMapClick(LatLng clickLatLng) {
        // The hit tolerance is a 30-pixel square around the click, converted to a map distance
        // between its opposite corners. This keeps the tap area the same size on screen at any
        // zoom.
        android.graphics.Point clickPoint = _map.getProjection().toScreenLocation(clickLatLng);
        android.graphics.Point hitSquareTopLeft = new android.graphics.Point(clickPoint.x - 15, clickPoint.y - 15);
        android.graphics.Point hitSquareBottomRight = new android.graphics.Point(clickPoint.x + 15, clickPoint.y + 15);
        LatLng hitSquareTopLeftLatLng = _map.getProjection().fromScreenLocation(hitSquareTopLeft);
        LatLng hitSquareBottomRightLatLng = _map.getProjection().fromScreenLocation(hitSquareBottomRight);
        double distance = Utils.distance(hitSquareTopLeftLatLng, hitSquareBottomRightLatLng);

        // kml file polyline clicked
        if (isTrekFileLoaded()) {
            int index = -1;
            int nearestPointIndex = -1;

            // Trek polylines are checked in list order, and the first visible one with a segment
            // within tolerance wins. Polylines further down the list are never compared, even if
            // closer.
            ArrayList<PolylineInfos> polylinesInfos = _kmlFileInfos.getPolylinesInfos();

            for (int i = 0; i < polylinesInfos.size(); i++) {
                PolylineInfos infos = polylinesInfos.get(i);

                // A null visibility counts as visible.
                if (infos.isVisible() == null || infos.isVisible()) {
                    List<LatLng> points = infos.getPoints();

                    for (int j = 0; j < points.size() - 1; j++) {
                        LatLng v = points.get(j);
                        LatLng w = points.get(j + 1);

                        // Null vertices are skipped, so a gap in the point list never matches.
                        if (v != null && w != null) {
                            double vwDistance = Utils.distanceToSegment(clickLatLng, v, w);

                            if (vwDistance <= distance) {
                                index = i;

                                double minDistance = vwDistance;

                                // Starting at the matched segment, the loop walks forward while
                                // each next segment is no farther from the click. At each step it
                                // keeps the segment endpoint nearer the click. The first iteration
                                // repeats the matched segment, so nearestPointIndex is always set.
                                // For example, if segments j and j+1 are equally close and the
                                // click is nearer vertex j+2, the result is j+2.
                                for (int k = j; k < points.size() - 1; k++) {
                                    LatLng v_ = points.get(k);
                                    LatLng w_ = points.get(k + 1);

                                    if (v_ != null && w_ != null) {
                                        double v_w_Distance = Utils.distanceToSegment(clickLatLng, v_ , w_);

                                        if (v_w_Distance <= minDistance) {
                                            if (Utils.distance(clickLatLng, v_) < Utils.distance(clickLatLng, w_)) {
                                                minDistance = v_w_Distance;
                                                nearestPointIndex = k;
                                            } else {
                                                minDistance = v_w_Distance;
                                                nearestPointIndex = k + 1;
                                            }
                                        } else {
                                            // Stops at the first segment farther away than the
                                            // best one so far, because the closest part of the
                                            // line has been passed.
                                            break;
                                        }
                                    }
                                }

                                break;
                            }
                        }
                    }

                    if (index != -1) {
                        break;
                    }
                }
            }

            if (index != -1) {
                // The trek index i also indexes the drawn polylines, because the two lists are
                // parallel.
                Polyline polyline = _kmlFile.getPolylines().get(index);
                onPolylineClick(polyline, nearestPointIndex);
                return;
            }
        }

        // tracking polyline clicked
        if (_trackingPolyline.isVisible()) {
            // The tracking polyline is tested only when no trek polyline matched. It has no
            // refinement step: the reported index is the first vertex of the first segment within
            // tolerance.
            List<LatLng> points = _trackingPolyline.getPoints();

            for (int j = 0; j < points.size() - 1; j++) {
                LatLng v = points.get(j);
                LatLng w = points.get(j + 1);

                double vwDistance = Utils.distanceToSegment(clickLatLng, v, w);

                if (vwDistance <= distance) {
                    onPolylineClick(_trackingPolyline, j);
                    return;
                }
            }
        }

        // nothing clicked
        _listener.onMapClick(clickLatLng.latitude, clickLatLng.longitude);
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // Long clicks are passed straight on with no hit-testing.
        _listener.onMapLongClick(latLng.latitude, latLng.longitude);
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Any camera movement clears the centering lock, including movements the user makes.
        _isZooming = false;

        _listener.onCameraChange(position.target.latitude, position.target.longitude, position.zoom, position.tilt, position.bearing);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Only the point-of-interest and user-location info windows are reported. Other markers'
        // info windows are ignored.
        if (marker.equals(_pointOfInterestMarker)) {
            _listener.onPointOfInterestMarkerInfoWindowClick(_pointOfInterestMarker.getTitle(), _pointOfInterestMarker.getSnippet());
        } else if (marker.equals(_userLocationMarker)) {
            _listener.onUserLocationMarkerInfoWindowClick(_userLocationMarker.getTitle(), _userLocationMarker.getSnippet());
        }
    }

    @Override @SuppressWarnings("ConstantConditions")
    public boolean onMarkerClick(final Marker marker) {
        // Clears the old text and starts a reverse geocode of the marker's position in the
        // background. The info window opens only if an address comes back. The method still falls
        // through to the listener call at the end and returns false.
        if (marker.equals(_userLocationMarker)) {
            marker.setTitle(null);
            marker.setSnippet(null);

            final double latitude = marker.getPosition().latitude;
            final double longitude = marker.getPosition().longitude;

            AsyncTask<Void, Void, Address> loadAddress = new AsyncTask<Void, Void, Address>() {
                @Override
                protected Address doInBackground(Void... params) {
                    Address address = null;
                    try {
                        List<Address> addresses = new Geocoder(_context).getFromLocation(latitude, longitude, 1);
                        // Only one result is requested. An empty result list or an IOException
                        // gives null, and nothing is shown.
                        address = addresses.size() > 0 ? addresses.get(0) : null;
                    } catch (IOException ignored) {
                    }
                    return address;
                }

                @Override
                protected void onPostExecute(Address address) {
                    if (address != null) {
                        int linesCount = address.getMaxAddressLineIndex() + 1;
                        String title = null;
                        String description = null;

                        if (linesCount == 0) {
                            title = address.getAddressLine(0);
                        } else if (linesCount > 0) {
                            title = address.getAddressLine(0);

                            description = "";

                            for (int i = 1; i < linesCount; i++) {
                                description += address.getAddressLine(i);

                                if (i < linesCount - 1) {
                                    description += "\n";
                                }
                            }
                        }

                        marker.setTitle(title);
                        marker.setSnippet(description);
                        marker.showInfoWindow();
                    }
                }
            };

            loadAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (marker.equals(_clickedPolylinePointMarker)) {
            // Returning false lets the map handle clicks on the highlight dot itself, with no
            // listener call.
            return false;
        } else if (!_pluginsMarkers.keySet().isEmpty()) {
            // Each plugin marker is found by comparing marker ids across all plugins. The search
            // stops at the first match.
            PluginMarker clickedPluginMarker = null;
            String clickedPluginPackageName = null;

            for (String pluginPackageName : _pluginsMarkers.keySet()) {
                for (Object[] pair : _pluginsMarkers.get(pluginPackageName)) {
                    Marker mapMarker = (Marker) pair[1];

                    if (mapMarker.getId().equals(marker.getId())) {
                        clickedPluginMarker = (PluginMarker) pair[0];
                        clickedPluginPackageName = pluginPackageName;
                        break;
                    }
                }

                if (clickedPluginMarker != null) {
                    break;
                }
            }

            final PluginMarker finalPluginMarker = clickedPluginMarker;
            final String finalPluginPackageName = clickedPluginPackageName;

            if (clickedPluginMarker != null) {
                // The camera centers on the marker over 200 ms, and the listener is told only when
                // the animation finishes. A cancelled animation sends no notification. Returning
                // true stops the map's own click handling.
                _map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 200, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        _listener.onPluginMarkerClick(finalPluginPackageName, marker.getId(), finalPluginMarker);
                    }

                    @Override
                    public void onCancel() {

                    }
                });

                return true;
            }
        }

        // Reached for every marker not handled above, including the user-location marker after its
        // geocode starts. Returning false leaves the map's own handling, centering and the info
        // window, in place.
        _listener.onMarkerClick(marker.getId(), marker.getPosition().latitude, marker.getPosition().longitude, marker.getTitle(), marker.getSnippet() == null ? null : marker.getSnippet());
        return false;
    }

    private void onPolylineClick(Polyline polyline, int nearestPointIndex) {
        // The vertex and line color are stored for setClickedPolylinePointMarkerVisible. The
        // marker is moved now only if it is currently meant to be shown.
        _clickedPolylineNearestPoint = polyline.getPoints().get(nearestPointIndex);
        _clickedPolylineColor = polyline.getColor();

        if (_mustShowClickedPolylinePoint) {
            _clickedPolylinePointMarker.setPosition(_clickedPolylineNearestPoint);
        }

        _listener.onPolylineClick(polyline.getId(), nearestPointIndex);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The event is always consumed, unless the edition handler returns false while it is
        // editing.
        boolean result = true;
        Point touchPoint = new Point(event.getX(), event.getY());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The camera state is captured on the first finger down. Later gesture checks
                // compare against this snapshot.
                _zoomLevelOnFirstTouch = _map.getCameraPosition().zoom;
                _bearingOnFirstTouch = _map.getCameraPosition().bearing;
                _tiltOnFirstTouch = _map.getCameraPosition().tilt;
                _touches.add(touchPoint);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                _touches.add(touchPoint);
                break;
            case MotionEvent.ACTION_UP:
                float zoomLevel = _map.getCameraPosition().zoom;
                float bearing = _map.getCameraPosition().bearing;
                float tilt = _map.getCameraPosition().tilt;

                // The most recent pointer-down position. The gesture counts as a pan only if zoom,
                // bearing and tilt are all unchanged and the finger lifted more than 30 pixels
                // from it. Target changes are not compared, so a plain drag qualifies.
                Point lastPoint = _touches.get(_touches.size() - 1);

                if (zoomLevel == _zoomLevelOnFirstTouch && bearing == _bearingOnFirstTouch && tilt == _tiltOnFirstTouch) {
                    if (Utils.distance(lastPoint, touchPoint) > 30) {
                        _listener.onUserChangingMapPan();
                    }
                }

                _touches.clear();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Pops the newest entry whichever finger lifted. Only the count matters for the
                // multi-touch check below.
                _touches.remove(_touches.size() - 1);
                break;
            case MotionEvent.ACTION_MOVE:
                // Zoom, bearing and tilt are checked only while two or more fingers are down. Each
                // one that differs from the first-touch snapshot is reported, on every move event.
                if (_touches.size() > 1) {
                    zoomLevel = _map.getCameraPosition().zoom;
                    bearing = _map.getCameraPosition().bearing;
                    tilt = _map.getCameraPosition().tilt;

                    if (zoomLevel != _zoomLevelOnFirstTouch) {
                        _listener.onUserChangingMapZoom(zoomLevel);
                    }

                    if (bearing != _bearingOnFirstTouch) {
                        _listener.onUserChangingMapBearing(bearing);
                    }

                    if (tilt != _tiltOnFirstTouch) {
                        _listener.onUserChangingMapTilt(tilt);
                    }
                }
                break;
        }

        if (_editionModeHandler.isEditing()) {
            result = _editionModeHandler.onTouch(v, event);
        } else {
            // When not editing, the event is re-dispatched to the map container so the map
            // fragment still pans and zooms.
            _mapContainer.dispatchTouchEvent(event);
        }

        return result;
    }

    // ************************************************************************
    // ******************************************** PLUGINS MARKERS METHODS *
    // ************************************************************************

    @SuppressWarnings("deprecation")
    private Bitmap getPluginMarkerIcon(String pluginPackageName, PluginMarker pluginMarker) {
        // The plugin's icon is a resource id resolved against that plugin package's own resources.
        // A missing id or any failure falls back to the default marker bitmap.
        Bitmap icon = null;

        if (pluginMarker.getIcon() != null) {
            try {
                Resources res = _context.getPackageManager().getResourcesForApplication(pluginPackageName);
                icon = BitmapFactory.decodeResource(res, pluginMarker.getIcon());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (icon == null) {
            icon = com.at.gmkl.utils.Utils.getDefaultMarkerBitmap(_context);
        }

        return icon;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void loadPluginMarkers(String pluginPackageName, ArrayList<PluginMarker> pluginMarkers) {
        // Each entry is a two-element array: the PluginMarker at index 0 and the drawn Marker at
        // index 1. loadMarkerIcon and onMarkerClick read these by casting. The list is stored
        // under the plugin package, replacing any earlier list for that package.
        ArrayList<Object[]> markers = new ArrayList<>();

        for (PluginMarker pluginMarker : pluginMarkers) {
            MarkerOptions options = new MarkerOptions();
            options.title(pluginMarker.getTitle());
            options.snippet(pluginMarker.getDescription());
            options.position(new LatLng(pluginMarker.getLatitude(), pluginMarker.getLongitude()));
            options.icon(BitmapDescriptorFactory.fromBitmap(getPluginMarkerIcon(pluginPackageName, pluginMarker)));

            Marker marker = _map.addMarker(options);
            markers.add(new Object[]{pluginMarker, marker});
        }

        _pluginsMarkers.put(pluginPackageName, markers);
    }

    public void removePluginMarkers(String pluginPackageName) {
        // Removes from the map each marker drawn for the package. The package must have been
        // loaded through loadPluginMarkers.
        for (Object[] pair : _pluginsMarkers.get(pluginPackageName)) {
            Marker marker = (Marker) pair[1];
            marker.remove();
        }
    }

    public void removePluginsMarkers() {
        // Applies removePluginMarkers to every plugin that has loaded markers.
        for (String pluginPackageName : _pluginsMarkers.keySet()) {
            removePluginMarkers(pluginPackageName);
        }
    }

    // ************************************************************************
    // ****************************************************** PRIVATE METHODS *
    // ************************************************************************

    private Polyline getPolyline(String polylineId) {
        // The tracking polyline is checked first, then trek polylines by id. The result is null
        // when neither matches or no trek is loaded.
        Polyline polyline = null;

        if (polylineId.equals(_trackingPolyline.getId())) {
            polyline = _trackingPolyline;
        } else {
            if (isTrekFileLoaded()) {
                for (int i = 0; i < _kmlFile.getPolylines().size(); i++) {
                    Polyline p = _kmlFile.getPolylines().get(i);

                    if (p.getId().equals(polylineId)) {
                        polyline = p;
                        break;
                    }
                }
            }
        }

        return polyline;
    }

    private PolylineInfos getPolylineInfos(Polyline polyline) {
        PolylineInfos infos = null;

        // For the tracking polyline, infos are built on the fly from the stored fixes, so callers
        // get the same form as for trek polylines. A fix without altitude contributes null, and
        // timestamps come from each fix's time.
        if (_trackingPolyline != null && polyline.getId().equals(_trackingPolyline.getId())) {
            ArrayList<LatLng> coordinates = new ArrayList<>();
            ArrayList<Date> timeStamps = new ArrayList<>();
            ArrayList<Double> altitudes = new ArrayList<>();

            for (Location location : _trackingPoints) {
                coordinates.add(new LatLng(location.getLatitude(), location.getLongitude()));
                timeStamps.add(new Date(location.getTime()));
                altitudes.add(location.hasAltitude() ? location.getAltitude() : null);
            }

            infos = new PolylineInfos(null, TRACKING_POLYLINE_COLOR, (double) TRACKING_POLYLINE_WIDTH, (int) TRACKING_POLYLINE_ZINDEX, _isTrackingPolylineVisible, coordinates, altitudes, timeStamps);
        } else {
            if (_kmlFile != null) {
                for (int i = 0; i < _kmlFile.getPolylines().size(); i++) {
                    Polyline p = _kmlFile.getPolylines().get(i);

                    if (p.equals(polyline)) {
                        // A trek polyline's infos are found at the same index as the drawn
                        // polyline. Null is returned when no trek is loaded or the polyline is not
                        // part of it.
                        infos = _kmlFileInfos.getPolylinesInfos().get(i);
                        break;
                    }
                }
            }
        }

        return infos;
    }
}
