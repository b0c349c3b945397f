package com.at.ewalk.activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.handler.BulkDownloadModeHandler;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.handler.MapHandlerListener;
import com.at.ewalk.handler.SearchHandler;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.service.TrackingService;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.ui.IconListAdapter;
import com.at.ewalk.ui.IconListDialog;
import com.at.ewalk.ui.SaveAsDialog;
import com.at.ewalk.utils.Coordinate;
import com.at.ewalk.utils.GpsHelper;
import com.at.ewalk.utils.Utils;
import com.at.gmkl.source.FileSource;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melnykov.fab.FloatingActionButton;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends CustomActivity implements MapHandlerListener, BulkDownloadModeHandler.BulkDownloadModeListener, SharedPreferences.OnSharedPreferenceChangeListener, IconListDialog.IconListDialogListener, FilePickerDialog.FilePickerDialogListener, SaveAsDialog.SaveAsDialogListener, GoogleApiClient.ConnectionCallbacks, GpsHelper.GPSHelperListener {
    private ActionMode _actionMode;
    private AdView _adView;
    private DrawerLayout _drawerLayout;
    private FloatingActionButton _trackingButton;
    private MapHandler _mapHandler;
    private SearchHandler _searchHandler;
    private BulkDownloadModeHandler _bulkDownloadModeHandler;
    private GoogleApiClient _googleApiClient;
    private BroadcastReceiver _networkConnectionReceiver;
    private WebView _attributionWebView;
    private GpsHelper _gpsHelper;

    // Map holding menu items with their internal action :
    // - Maps
    // - Treks
    // - Pick a trek action for each plugin
    // - Settings
    // - Plugins
    // - Tutorial
    // - About
    // - Feedback
    // - Migration assistant
    private final Map<Integer, Integer> _menuItemsInternalActions = new HashMap<Integer, Integer>();
    // Map holding plugin menu items with the package name of the plugin providing the action
    private final Map<Integer, String> _menuItemsPluginActions = new HashMap<Integer, String>();

    private BroadcastReceiver _trackingServiceDestroyedBroadcastReceiver;
    private BroadcastReceiver _trackingServiceUpdateBroadcastReceiver;
    private BroadcastReceiver _bulkDownloadFinishedBroadcastReceiver;
    private SimpleDateFormat _df;

    private enum UserLocationState {OFF, SHOW_USER_POSITION, TRACK_USER_POSITION}
    /**
     * The requested location mode, OFF until the user asks for the position. onCustomResume resets
     * it to OFF when no provider is enabled.
     */
    private UserLocationState _userLocationRequestedState = UserLocationState.OFF;
    private boolean _userLocationSearching = false;

    private boolean _isAdditionalInfosVisible = false;
    private boolean _hasInternetAccess = false;
    // Set once initialization is done; callbacks that use views or handlers check it first
    private boolean _isInitDone = false;
    private boolean _hasOnResumeBeenCalled = false;

    private void initPluginsMarkers() {
        // Get points of interests and set new markers
        for (String pluginPackageName : PluginsHelper.getInstance(this).getEnabledPlugins()) {
            // Only enabled plugins that declare PROVIDE_MARKERS are queried, each with the current
            // visible bounds.
            if (PluginsHelper.getInstance(this).getPluginCapabilities(pluginPackageName).contains(PluginsHelper.PluginCapability.PROVIDE_MARKERS)) {
                LatLngBounds bounds = _mapHandler.getBounds();
                // Map bounds give southwest and northeast corners, and plugins take top-left and
                // bottom-right. Southwest (45.0, 5.0) with northeast (46.0, 6.0) gives topLeft
                // (46.0, 5.0) and bottomRight (45.0, 6.0).
                Coordinate topLeft = new Coordinate(bounds.northeast.latitude, bounds.southwest.longitude);
                Coordinate bottomRight = new Coordinate(bounds.southwest.latitude, bounds.northeast.longitude);

                _mapHandler.loadPluginMarkers(pluginPackageName, PluginsHelper.getInstance(this).getMarkers(pluginPackageName, topLeft, bottomRight));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips setContentView and every init step. Members stay null and
        // _isInitDone stays false, which is why the callbacks below check for null or for
        // _isInitDone.
        if (!(checkPlayServices())) {
            return;
        }

        setContentView(R.layout.activity_main);

        // The initial state is read here because the receiver below only reacts to changes from
        // it.
        _hasInternetAccess = Utils.hasInternetAccess(this);
        if (_hasInternetAccess) {
            onInternetAccessAcquired();
        }
        _networkConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean hasInternetAccess = Utils.hasInternetAccess(MainActivity.this);
                // Only a change of state triggers a callback. Repeated broadcasts with the same
                // state do nothing.
                if (!_hasInternetAccess && hasInternetAccess) {
                    onInternetAccessAcquired();
                } else if (_hasInternetAccess && !hasInternetAccess) {
                    onInternetAccessLost();
                }
                _hasInternetAccess = hasInternetAccess;
            }
        };

        // Date and time format from resources, using the device's default locale.
        _df = new SimpleDateFormat(getString(R.string.common_date_time_format), Locale.getDefault());

        initWhatsUpDialog();
        initAssets();
        initAds();
        initShowcase();
        initTilesCache();
        initMapHandler(savedInstanceState);
    }

    /**
     * The map handler is null when onCreate returned early.
     */
    @Override protected void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        if (_mapHandler != null) {
            _mapHandler.onSaveInstanceState(savedInstanceState);
        }
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The bulk download handler only exists once initialization is done.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (_isInitDone) {
            _bulkDownloadModeHandler.onConfigurationChanged(newConfig);

            // In the free version the ad is reloaded after a configuration change.
            if (Utils.isRunningFreeVersion(this)) {
                loadAd();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Until initialization is done, the handlers and views used below may not exist yet
        if (_isInitDone) {
            // The checks run in this order, so a back press closes only the innermost state: bulk
            // download, then additional infos, then the drawer, then search, then edition mode.
            // Only when none is active does the activity close.
            if (_bulkDownloadModeHandler.isInBulkDownloadMode()) {
                _bulkDownloadModeHandler.stopBulkDownloadMode();
                invalidateOptionsMenu();
            } else if (_isAdditionalInfosVisible) {
                hideAdditionalInfos();
                _mapHandler.hidePointOfInterestMarker();
            } else if (_drawerLayout.isDrawerOpen(GravityCompat.START)) {
                _drawerLayout.closeDrawer(GravityCompat.START);
            } else if (_searchHandler != null && _searchHandler.isInSearchMode()) {
                _searchHandler.stopSearchMode();
            } else if (_mapHandler.isInEditionMode()) {
                // Leave edit mode.
                _actionMode.finish();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        // Cleared first so the flag is already false if a step below throws.
        _hasOnResumeBeenCalled = false;

        // All steps share one try block, so the first exception skips every step after it in this
        // block.
        try {
            _mapHandler.clearTrackingPolyline();
            _mapHandler.setTrackingPolylineVisible(false);
            if (Utils.isRunningFreeVersion(this)) {
                _adView.pause();
            }
            _gpsHelper.stopRequestingLocationUpdates();
            _gpsHelper.stopRequestingProvidersStatusChanges();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_trackingServiceDestroyedBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_trackingServiceUpdateBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_bulkDownloadFinishedBroadcastReceiver);
            this.unregisterReceiver(_networkConnectionReceiver);
            _googleApiClient.disconnect();
        } catch (NullPointerException | IllegalArgumentException | IllegalStateException e) {
            // NullPointerException : a member is null because the activity is not properly launched
            // IllegalArgumentException : a broadcast/network receiver is not registered
            // IllegalStateException : a broadcast/network receiver is not registered
            e.printStackTrace();
        }

        // super.onPause always runs, even when a step above threw.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records that the activity is resumed, and onPause clears it.
        _hasOnResumeBeenCalled = true;

        // The custom resume code uses views, so it is delayed until initialization is done
        if (_isInitDone) {
            onCustomResume();
        }
    }

    private void onCustomResume() {
        if (Utils.isRunningFreeVersion(this)) {
            _adView.resume();
        }
        // Every receiver registered in this method is unregistered in onPause.
        this.registerReceiver(_networkConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        _googleApiClient.reconnect();
        _gpsHelper.startRequestingProvidersStatusChanges();

        // Location updates restart only when a provider is enabled and the user had asked to see
        // or track the position. Otherwise the request falls back to OFF.
        if (_gpsHelper.isAnyProviderEnabled()
                && (_userLocationRequestedState == UserLocationState.SHOW_USER_POSITION || _userLocationRequestedState == UserLocationState.TRACK_USER_POSITION)) {
            // Marks that a location fix is awaited.
            _userLocationSearching = true;
            _gpsHelper.startRequestingLocationUpdates(PreferencesHelper.getGpsMinUpdateTime(this), PreferencesHelper.getGpsMinUpdateDistance(this));
            _mapHandler.hideUserLocationMarker();
        } else {
            _userLocationRequestedState = UserLocationState.OFF;
            _mapHandler.hideUserLocationMarker();
        }
        updateLocationButtonImage();
        // Action names must match the ones used by the tracking service and the bulk downloader
        // when broadcasting locally.
        LocalBroadcastManager.getInstance(this).registerReceiver(_trackingServiceDestroyedBroadcastReceiver, new IntentFilter("tracking-service-stopped"));
        LocalBroadcastManager.getInstance(this).registerReceiver(_trackingServiceUpdateBroadcastReceiver, new IntentFilter("tracking-service-update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(_bulkDownloadFinishedBroadcastReceiver, new IntentFilter("BULK_DOWNLOAD_FINISHED_BROADCAST"));
        if (TrackingService.isRunning(this)) {
            Intent trackingServiceIntent = new Intent(this, TrackingService.class);
            // Flags 0 (no BIND_AUTO_CREATE) only connects to a running service and never creates
            // one. The application context is used so the binding does not belong to this
            // activity.
            getApplicationContext().bindService(trackingServiceIntent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    final TrackingService service = ((TrackingService.TrackingServiceBinder) binder).getService();
                    // The connection is kept so the background task can unbind once it has read
                    // the locations.
                    final ServiceConnection connection = this;

                    AsyncTask<Void, Void, ArrayList<Location>> init = new AsyncTask<Void, Void, ArrayList<Location>>() {
                        @Override
                        protected ArrayList<Location> doInBackground(Void... params) {
                            // Buffered locations are flushed first so that getLocations returns
                            // the full track.
                            service.flushLocations();
                            ArrayList<Location> locations = service.getLocations();
                            getApplicationContext().unbindService((ServiceConnection) connection);

                            return locations;
                        }

                        @Override
                        protected void onPostExecute(ArrayList<Location> locations) {
                            // The red record icon shows that tracking is running.
                            _trackingButton.setImageResource(R.drawable.ic_action_rec_red);
                            // With an empty list the polyline stays hidden, as onPause left it.
                            if (!locations.isEmpty()) {
                                _mapHandler.setTrackingPolylineVisible(true);
                                _mapHandler.setTrackingPolylinePoints(locations);
                            }
                        }
                    };

                    // Run on the thread pool executor rather than the default serial executor
                    init.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                }
            }, 0);
        }

        reloadDrawer();

        // Keep the screen on if requested
        if (PreferencesHelper.mustKeepScreenOn(this)) {
            // The flag is only added here and never cleared in this class.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDestroy() {
        // _adView is null when onCreate returned early.
        if (Utils.isRunningFreeVersion(this)) {
            if (_adView != null) {
                _adView.destroy();
            }
        }
        super.onDestroy();
    }

    /**
     * Invalidating right away makes the callback prepare the new action mode. The super call may
     * return null.
     */
    @Override
    public ActionMode startSupportActionMode(@NonNull ActionMode.Callback callback) {
        ActionMode actionMode = super.startSupportActionMode(callback);
        if (actionMode != null) {
            actionMode.invalidate();
        }
        return actionMode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // True only when every result is granted. An empty grantResults array leaves it true.
        boolean isPermissionGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isPermissionGranted = false;
                break;
            }
        }

        // Request codes: 0 shows the user location, 1 starts tracking, 3 imports the GPX file from
        // the launching intent, 4 starts bulk download mode. Any other code goes to the map
        // handler.
        switch (requestCode) {
            case 0:
                if (isPermissionGranted) {
                    showUserLocation();
                } else {
                    Toast.makeText(this, R.string.denied_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                if (isPermissionGranted) {
                    startTracking();
                } else {
                    Toast.makeText(this, R.string.denied_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                if (isPermissionGranted) {
                    Intent intent = getIntent();

                    Uri locationUri = intent.getData();
                    File locationFile = new File(locationUri.getPath());
                    // Every "gpx" in the name is replaced, e.g. "trek.gpx" becomes "trek.kmz" and
                    // "gpxwalk.gpx" becomes "kmzwalk.kmz".
                    String fileName = locationFile.getName().replace("gpx", "kmz");

                    SaveAsDialog dialog = SaveAsDialog.newInstance(MainActivity.this,
                            R.string.main_activity_gpx_file_handling_import_and_convert_trek_title,
                            R.string.main_activity_gpx_file_handling_import_and_convert_trek_message,
                            FileSystemHelper.getTreksFolder(MainActivity.this),
                            fileName);
                    dialog.show(this.getFragmentManager(), "IMPORT_AND_CONVERT_GPX_FILE_DIALOG");
                } else {
                    Toast.makeText(this, R.string.denied_permission_write_external_storage, Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                if (isPermissionGranted) {
                    _bulkDownloadModeHandler.startBulkDownloadMode();
                    invalidateOptionsMenu();
                } else {
                    Toast.makeText(this, R.string.denied_permission_write_external_storage, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                _mapHandler.onRequestPermissionsResult(requestCode, permissions, grantResults, isPermissionGranted);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Until initialization is done, the handlers and views used below may not exist yet
        if (_isInitDone) {
            switch (requestCode) {
                case 1:
                    FileSource fileSource = null;
                    // A trek loaded from a file that no longer exists on disk is closed.
                    if (_mapHandler.isTrekFileLoaded()) {
                        if (_mapHandler.getKmlFile() != null && _mapHandler.getKmlFile().getSource() != null) {
                            if (_mapHandler.getKmlFile().getSource() instanceof FileSource) {
                                fileSource = (FileSource) _mapHandler.getKmlFile().getSource();
                            }
                        }
                    }

                    if (fileSource != null) {
                        if (!fileSource.getFile().exists()) {
                            _mapHandler.closeTrek();
                        }
                    }

                    // Result code 2 means a trek file was selected and is passed as
                    // EXTRA_TREK_FILE.
                    if (resultCode == 2) {
                        File selectedFile = (File) data.getSerializableExtra("EXTRA_TREK_FILE");
                        _mapHandler.loadTrek(selectedFile, true);
                    }
                    break;
                case 0:
                    // Result code 2 means the map selection changed, so maps, attribution and menu
                    // are refreshed.
                    if (resultCode == 2) {
                        _mapHandler.reloadMaps();
                        BaseMapSource baseMapSource = _mapHandler.getBaseMapSource();
                        if (baseMapSource.getAttribution() != null) {
                            // Retrieve primary color and convert it into an hex ARGB code (e.g. F2357C)
                            // (we remove the two first letters as we'll not need to see Alpha)
                            int color = Utils.getColor(this, R.color.colorPrimary);
                            String colorStr = Utils.androidColorToArgb(color).substring(2);

                            _attributionWebView.setVisibility(View.VISIBLE);
                            _attributionWebView.loadData("<html><head><style>" +
                                    "html, body { height: 100%; width: 100%; display: table; margin: 0px; padding: 0px; font-size: 10px; color: black; text-align: right; }" +
                                    "#attribution { height: 100%; width: 100%; display: table-cell; vertical-align: middle; line-height: 12px; }" +
                                    "a { color: #" + colorStr + "; text-decoration: none; }" +
                                    "</style></head><body><div id=\"attribution\">" + _mapHandler.getBaseMapSource().getAttribution() + "</div></body></html>", "text/html", "UTF-8");
                            _attributionWebView.reload();
                        } else {
                            _attributionWebView.setVisibility(View.GONE);
                        }

                        // Force bulk download mode to stop
                        if (_bulkDownloadModeHandler.isInBulkDownloadMode()) {
                            _bulkDownloadModeHandler.stopBulkDownloadMode();
                        }
                        invalidateOptionsMenu();
                    }
                    break;
                case 10:
                    // If a location provider is enabled now, track the user position
                    if (_gpsHelper.isAnyProviderEnabled()) {
                        _userLocationRequestedState = UserLocationState.TRACK_USER_POSITION;
                        updateLocationButtonImage();
                        _gpsHelper.startRequestingLocationUpdates(PreferencesHelper.getGpsMinUpdateTime(this), PreferencesHelper.getGpsMinUpdateDistance(this));
                    }
                    break;
                case 4:
                    // If no base map source is displayed anymore and no enabled plugin displays one, display the base map source with id 5
                    if (SQLiteHelper.getInstance(this).getDisplayedBaseMapSource() == null) {
                        boolean doesPluginProvideBasemapSources = false;
                        for (String pluginPackageName : PluginsHelper.getInstance(this).getPlugins()) {
                            // A plugin counts only if it provides base map sources, is enabled and
                            // has one displayed.
                            if (PluginsHelper.getInstance(this).getPluginCapabilities(pluginPackageName).contains(PluginsHelper.PluginCapability.PROVIDE_BASE_MAP_SOURCES) && PluginsHelper.getInstance(this).isPluginEnabled(pluginPackageName) && PluginsHelper.getInstance(this).getDisplayedBaseMapSourceFromPlugin(pluginPackageName) != null) {
                                doesPluginProvideBasemapSources = true;
                                break;
                            }
                        }
                        if (!doesPluginProvideBasemapSources) {
                            SQLiteHelper.getInstance(this).setDisplayedBaseMapSource(SQLiteHelper.getInstance(this).getBaseMapSourceWithId(5L));
                        }
                    }

                    _mapHandler.reloadMaps();
                    break;
                case 2:
                    // The picker can return no data or no URI, and then nothing is loaded.
                    if (data != null) {
                        Uri trekUri = data.getData();
                        if (trekUri != null) {
                            _mapHandler.loadTrek(trekUri, true);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds the drawer list and records, by list position, the action code for each item: 0 maps,
     * 1 treks, 2 plugin trek pick, 3 settings, 4 plugins, 5 tutorial, 6 about, 7 feedback, 8
     * migration. Separators take a position but get no entry. With one plugin entry the positions
     * are 0 maps, 1 treks, 2 plugin, 3 separator, 4 settings, 5 plugins, 6 separator, 7 tutorial,
     * 8 about, 9 feedback.
     */
    private ArrayList<IconListAdapter.IconListItem> getDrawerItems() {
        int index = 0;
        ArrayList<IconListAdapter.IconListItem> items = new ArrayList<>();
        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_maps), R.drawable.ic_action_map_dark, true));
        _menuItemsInternalActions.put(index++, 0);

        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_treks), R.drawable.ic_action_trek_dark, true));
        _menuItemsInternalActions.put(index++, 1);

        ArrayList<String> plugins = PluginsHelper.getInstance(this).getPlugins();
        for (String pluginPackageName : plugins) {
            if (PluginsHelper.getInstance(this).getPluginCapabilities(pluginPackageName).contains(PluginsHelper.PluginCapability.PICK_TREK)) {
                Object[] pluginItemMenu = PluginsHelper.getInstance(this).getPickTrekMenuEntry(pluginPackageName);
                if (pluginItemMenu != null) {
                    final String title = (String) pluginItemMenu[0];
                    final byte[] icon = (byte[]) pluginItemMenu[1];
                    Bitmap iconBitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                    items.add(new IconListAdapter.IconListItem(title, iconBitmap, true));
                    _menuItemsInternalActions.put(index++, 2);
                    // index was already incremented by the put above, so index - 1 is the position
                    // of the plugin item just added. Every plugin item shares action 2, and this
                    // map tells them apart.
                    _menuItemsPluginActions.put(index - 1, pluginPackageName);
                }
            }
        }

        // Add separator
        items.add(new IconListAdapter.IconListItem());
        index++;

        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_settings), R.drawable.ic_action_settings_dark, true));
        _menuItemsInternalActions.put(index++, 3);

        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_plugins), R.drawable.ic_action_plugin_dark, true));
        _menuItemsInternalActions.put(index++, 4);

        // Add separator
        items.add(new IconListAdapter.IconListItem());
        index++;

        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_tutorial), R.drawable.ic_action_tutorial_dark, true));
        _menuItemsInternalActions.put(index++, 5);

        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_about), R.drawable.ic_action_about_dark, true));
        _menuItemsInternalActions.put(index++, 6);

        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_feedback), R.drawable.ic_action_star_filled_dark, true));
        _menuItemsInternalActions.put(index++, 7);

        // The migration entry shows only in the non-free build when the free app is also
        // installed.
        if (!Utils.isRunningFreeVersion(this) && Utils.isAppInstalled(this, "com.at.ewalk.free")) {
            items.add(new IconListAdapter.IconListItem());
            index++;

            items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_migration_assistant), R.drawable.ic_action_migration_dark, true));
            // This is the last item, so index is not incremented afterwards.
            _menuItemsInternalActions.put(index, 8);
        }

        return items;
    }

}
