package com.at.ewalk.activity;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.handler.BulkDownloadModeHandler;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.handler.MapHandlerListener;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.service.TrackingService;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.ui.IconListDialog;
import com.at.ewalk.ui.SaveAsDialog;
import com.at.ewalk.utils.GpsHelper;
import com.at.ewalk.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.melnykov.fab.FloatingActionButton;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends CustomActivity implements MapHandlerListener, BulkDownloadModeHandler.BulkDownloadModeListener,
        SharedPreferences.OnSharedPreferenceChangeListener, IconListDialog.IconListDialogListener, FilePickerDialog.FilePickerDialogListener,
        SaveAsDialog.SaveAsDialogListener, GoogleApiClient.ConnectionCallbacks, GpsHelper.GPSHelperListener {

    /**
     * Position of the marker whose additional infos are shown. The reverse geocoding tasks below
     * read these fields when they run, not the coordinates they were started with.
     */
    private double _additionalInfosMarkerLatitude;
    private double _additionalInfosMarkerLongitude;
    private WebView _attributionWebView;
    private UserLocationState _userLocationRequestedState = UserLocationState.OFF;
    private MapHandler _mapHandler;
    private FloatingActionButton _userLocationButton;
    private FloatingActionButton _trackingButton;
    private TextView _zoomLevelTextView;
    /**
     * Set at the end of onPostExecute. onCustomResume is deferred until this is true, because the
     * views and handlers it needs are only ready by then.
     */
    private boolean _isInitDone = false;
    /**
     * Records that a resume arrived while init was still running, so onPostExecute can replay
     * onCustomResume once.
     */
    private boolean _hasOnResumeBeenCalled = false;

    /**
     * OFF means no location display. SHOW_USER_POSITION shows the user without the camera
     * following. TRACK_USER_POSITION keeps following.
     */
    private enum UserLocationState { OFF, SHOW_USER_POSITION, TRACK_USER_POSITION }

    /**
     * Two-stage startup: the init* calls run on a pool thread, then the view changes and the
     * incoming intent are handled on the UI thread in onPostExecute.
     */
    @Override
    public void onMapReady(final Bundle savedInstanceState) {
        AsyncTask<Void, Void, Void> init = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                initTempFolder();
                initGoogleApiClient();
                // initSearch is passed as a callback instead of being called in sequence, so it
                // runs whenever initW3W invokes it.
                initW3W(new Runnable() {
                    @Override
                    public void run() {
                        initSearch();
                    }
                });
                initHUD();
                initCompass();
                initUserLocation();
                initTracking();
                initAdditionalInfos();
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                initBulkDownloadModeHandler();
                initDrawer();
                initPluginsMarkers();
                invalidateOptionsMenu();
                ((FrameLayout) findViewById(R.id.map_loading_progressbar).getParent()).setVisibility(View.GONE);
                ((CardView) _zoomLevelTextView.getParent().getParent()).setVisibility(View.VISIBLE);
                _trackingButton.setVisibility(View.VISIBLE);
                _userLocationButton.setVisibility(View.VISIBLE);
                findViewById(R.id.search_button).setVisibility(View.VISIBLE);
                if (_mapHandler.getBaseMapSource().getAttribution() != null) {
                    int accentColor = Utils.getColor(MainActivity.this, R.color.colorPrimary);
                    // Drops the first two hex characters (the alpha), e.g. "FF3F51B5" becomes
                    // "3F51B5", because the CSS "#" colour below takes six digits.
                    String accentColorStr = Utils.androidColorToArgb(accentColor).substring(2);
                    _attributionWebView.setVisibility(View.VISIBLE);
                    // The attribution string is inserted into the HTML as is, so any links in it
                    // are rendered and styled with the accent colour.
                    _attributionWebView.loadData("<html><head><style>html, body { height: 100%; width: 100%; display: table; margin: 0px; padding: 0px; font-size: 10px; color: black; text-align: right; }#attribution { height: 100%; width: 100%; display: table-cell; vertical-align: middle; line-height: 12px; }a { color: #"
                            + accentColorStr + "; text-decoration: none; }</style></head><body><div id=\"attribution\">"
                            + _mapHandler.getBaseMapSource().getAttribution() + "</div></body></html>", "text/html", "UTF-8");
                }
                // Registered only after init, so preference changes are not delivered before the
                // map and views exist.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).registerOnSharedPreferenceChangeListener(MainActivity.this);
                /* handling intents */
                Intent intent = getIntent();
                Uri intentData = intent.getData();
                // The intent is handled only on first creation. After a recreation,
                // savedInstanceState is non-null, so the trek is not reloaded and the import
                // dialog does not reappear.
                if (intentData != null && savedInstanceState == null) {
                    switch (intentData.getScheme()) {
                        case "file":
                            File file = new File(intentData.getPath());
                            // The check is case-sensitive on exactly ".gpx" or ".GPX". A mixed
                            // case like "walk.Gpx" is not converted and goes to loadTrek as is.
                            if (file.getName().endsWith(".gpx") || file.getName().endsWith(".GPX")) {
                                // Every "gpx" or "GPX" in the name is replaced, not only the
                                // extension. For example, "walk.gpx" becomes "walk.kmz" and
                                // "gpxday.gpx" becomes "kmzday.kmz".
                                String fileName = file.getName().replaceAll("gpx|GPX", "kmz");
                                // If the read permission is not yet granted, the request is issued
                                // with code 3 and no dialog is shown here.
                                if (Utils.checkOrRequestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3)) {
                                    SaveAsDialog dialog = SaveAsDialog.newInstance(MainActivity.this, R.string.main_activity_gpx_file_handling_import_and_convert_trek_title,
                                            R.string.main_activity_gpx_file_handling_import_and_convert_trek_message, FileSystemHelper.getTreksFolder(MainActivity.this), fileName);
                                    dialog.show(getFragmentManager(), "IMPORT_AND_CONVERT_GPX_FILE_DIALOG");
                                }
                            } else {
                                _mapHandler.loadTrek(file, true);
                            }
                            break;
                        case "content":
                            String fileName = getUriDisplayName(intentData);
                            String mimeType = getIntentMimeType(intentData);
                            // KML and KMZ streams load directly. GPX streams go through a save
                            // dialog first. Any other MIME type is ignored.
                            if (isKmlMimeType(mimeType) || isKmzMimeType(mimeType)) {
                                _mapHandler.loadTrek(intentData, true);
                            } else if (isGpxMimeType(mimeType)) {
                                SaveAsDialog dialog = SaveAsDialog.newInstance(getString(R.string.main_activity_gpx_stream_intent_handling_import_trek_title), getString(R.string.main_activity_gpx_stream_intent_handling_import_trek_message), FileSystemHelper.getTreksFolder(MainActivity.this), fileName);
                                dialog.show(getFragmentManager(), "STREAM_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG");
                            }
                            break;
                        case "http":
                        case "https":
                            String fileNameHttp, mimeTypeHttp;

                            fileNameHttp = getUriDisplayName(intentData);
                            mimeTypeHttp = getIntentMimeType(intentData);

                            if (isKmlMimeType(mimeTypeHttp) || isKmzMimeType(mimeTypeHttp)) {
                                URL url;
                                try {
                                    // The URL is rebuilt from scheme, host and path only. Port,
                                    // query and fragment are dropped. The multi-argument URI
                                    // constructor quotes characters that are illegal in a path,
                                    // such as spaces.
                                    url = new URI(intentData.getScheme(), intentData.getHost(), intentData.getPath(), null).toURL();
                                    _mapHandler.loadTrek(url, true);
                                } catch (MalformedURLException | URISyntaxException e) {
                                    // On a malformed URL the trek is simply not loaded and nothing
                                    // is shown to the user.
                                    e.printStackTrace();
                                }
                            } else if (isGpxMimeType(mimeTypeHttp)) {
                                SaveAsDialog dialog = SaveAsDialog.newInstance(getString(R.string.main_activity_gpx_stream_intent_handling_import_trek_title), getString(R.string.main_activity_gpx_stream_intent_handling_import_trek_message), FileSystemHelper.getTreksFolder(MainActivity.this), fileNameHttp);
                                dialog.show(getFragmentManager(), "HTTP_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG");
                            }
                            break;
                        case "geo":
                            String uriStr = intentData.toString();
                            // Matches only a bare "geo:lat,lon" with no query. An optional minus
                            // and an optional fraction are accepted, e.g. "geo:-33.86,151.2".
                            Pattern geoIntentPatternLatLon = Pattern.compile("geo:(-?[0-9]+(\\.[0-9]+)?)\\s*,\\s*(-?[0-9]+(\\.[0-9]+)?)");
                            // The zoom form, e.g. "geo:48.85,2.35?z=15", with group 5 holding the
                            // zoom. The zoom accepts only the digits 1 to 9 before an optional
                            // fraction.
                            Pattern geoIntentPatternLatLonZoom = Pattern.compile("geo:(-?[0-9]+(\\.[0-9]+)?)\\s*,\\s*(-?[0-9]+(\\.[0-9]+)?)\\?z=([1-9]+(\\.[0-9]+)?)");
                            // The labelled form "geo:0,0?q=lat,lon(label)". Group 5 keeps the
                            // parentheses, so "(Home)" is shown as the title with them.
                            Pattern geoIntentPatternLatLonLabel = Pattern.compile("geo:0,0\\?q=(-?[0-9]+(\\.[0-9]+)?)\\s*,\\s*(-?[0-9]+(\\.[0-9]+)?)\\s*(\\(.+\\))");
                            // Catch-all for any other "geo:0,0?q=" query, treated as a free-text
                            // address. It also matches the labelled form, so the label check has
                            // to come first.
                            Pattern geoIntentPatternAddress = Pattern.compile("geo:0,0\\?q=(.*)");
                            Matcher geoIntentMatcherLatLon = geoIntentPatternLatLon.matcher(uriStr);
                            Matcher geoIntentMatcherLatLonZoom = geoIntentPatternLatLonZoom.matcher(uriStr);
                            Matcher geoIntentMatcherLatLonLabel = geoIntentPatternLatLonLabel.matcher(uriStr);
                            Matcher geoIntentMatcherAddress = geoIntentPatternAddress.matcher(uriStr);
                            // Each matches() requires the whole string to match. A zoom URI
                            // therefore fails the plain pattern and falls through to the zoom
                            // branch.
                            if (geoIntentMatcherLatLon.matches()) {
                                final double lat = Double.parseDouble(geoIntentMatcherLatLon.group(1));
                                final double lon = Double.parseDouble(geoIntentMatcherLatLon.group(3));
                                _mapHandler.showPointOfInterestMarker(lat, lon, null, null);
                                // The plain and labelled forms use a fixed zoom of 14.
                                _mapHandler.animateToPosition(lat, lon, 14);
                                showAdditionalInfosForMarker(_mapHandler.getPointOfInterestMarkerId(), lat, lon);
                                // The marker is first shown without text, then replaced with the
                                // reverse-geocoded address once the lookup returns. If the lookup
                                // fails or finds nothing, it stays as first shown.
                                AsyncTask<Void, Void, Address> loadAddress = new AsyncTask<Void, Void, Address>() {
                                    @Override
                                    protected Address doInBackground(Void... voids) {
                                        Address address = null;
                                        List<Address> addresses = null;
                                        try {
                                            addresses = new Geocoder(MainActivity.this).getFromLocation(_additionalInfosMarkerLatitude, _additionalInfosMarkerLongitude, 1);
                                            // At most one result is requested. An empty list
                                            // yields null, and onPostExecute leaves the marker
                                            // unchanged.
                                            address = addresses.size() > 0 ? addresses.get(0) : null;
                                        } catch (IOException ignored) {
                                        }
                                        return address;
                                    }
                                    @Override
                                    protected void onPostExecute(Address address) {
                                        if (address != null) {
                                            int maxAddressLineIndex = address.getMaxAddressLineIndex() + 1;
                                            String addressHeader = null;
                                            String addressSnippet = null;
                                            if (maxAddressLineIndex == 0) {
                                                addressHeader = address.getAddressLine(0);
                                            } else if (maxAddressLineIndex > 0) {
                                                addressHeader = address.getAddressLine(0);
                                                addressSnippet = "";
                                                // Newlines are placed only between lines, so the
                                                // snippet never ends with one. With a single line
                                                // the snippet is "".
                                                for (int i = 1; i < maxAddressLineIndex; ++i) {
                                                    addressSnippet += address.getAddressLine(i);
                                                    if (i < maxAddressLineIndex - 1) {
                                                        addressSnippet += "\n";
                                                    }
                                                }
                                            }
                                            _mapHandler.showPointOfInterestMarker(lat, lon, addressHeader, addressSnippet);
                                        }
                                    }
                                };
                                loadAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else if (geoIntentMatcherLatLonZoom.matches()) {
                                final double lat = Double.parseDouble(geoIntentMatcherLatLonZoom.group(1));
                                final double lon = Double.parseDouble(geoIntentMatcherLatLonZoom.group(3));
                                float zoom = Float.parseFloat(geoIntentMatcherLatLonZoom.group(5));
                                _mapHandler.showPointOfInterestMarker(lat, lon, null, null);
                                _mapHandler.animateToPosition(lat, lon, zoom);
                                showAdditionalInfosForMarker(_mapHandler.getPointOfInterestMarkerId(), lat, lon);
                                AsyncTask<Void, Void, Address> loadAddress = new AsyncTask<Void, Void, Address>() {
                                    @Override
                                    protected Address doInBackground(Void... voids) {
                                        Address address = null;
                                        List<Address> addresses = null;
                                        try {
                                            addresses = new Geocoder(MainActivity.this).getFromLocation(_additionalInfosMarkerLatitude, _additionalInfosMarkerLongitude, 1);
                                            address = addresses.size() > 0 ? addresses.get(0) : null;
                                        } catch (IOException ignored) {
                                        }
                                        return address;
                                    }
                                    @Override
                                    protected void onPostExecute(Address address) {
                                        if (address != null) {
                                            int maxAddressLineIndex = address.getMaxAddressLineIndex() + 1;
                                            String addressHeader = null;
                                            String addressSnippet = null;
                                            if (maxAddressLineIndex == 0) {
                                                addressHeader = address.getAddressLine(0);
                                            } else if (maxAddressLineIndex > 0) {
                                                addressHeader = address.getAddressLine(0);
                                                addressSnippet = "";
                                                for (int i = 1; i < maxAddressLineIndex; ++i) {
                                                    addressSnippet += address.getAddressLine(i);
                                                    if (i < maxAddressLineIndex - 1) {
                                                        addressSnippet += "\n";
                                                    }
                                                }
                                            }
                                            _mapHandler.showPointOfInterestMarker(lat, lon, addressHeader, addressSnippet);
                                        }
                                    }
                                };
                                loadAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else if (geoIntentMatcherLatLonLabel.matches()) {
                                final double lat = Double.parseDouble(geoIntentMatcherLatLonLabel.group(1));
                                final double lon = Double.parseDouble(geoIntentMatcherLatLonLabel.group(3));
                                String label = geoIntentMatcherLatLonLabel.group(5);
                                // The geo label is used as the initial title until the geocoded
                                // address replaces it.
                                _mapHandler.showPointOfInterestMarker(lat, lon, label, null);
                                _mapHandler.animateToPosition(lat, lon, 14);
                                showAdditionalInfosForMarker(_mapHandler.getPointOfInterestMarkerId(), lat, lon);
                                AsyncTask<Void, Void, Address> loadAddress = new AsyncTask<Void, Void, Address>() {
                                    @Override
                                    protected Address doInBackground(Void... voids) {
                                        Address address = null;
                                        List<Address> addresses = null;
                                        try {
                                            addresses = new Geocoder(MainActivity.this).getFromLocation(_additionalInfosMarkerLatitude, _additionalInfosMarkerLongitude, 1);
                                            address = addresses.size() > 0 ? addresses.get(0) : null;
                                        } catch (IOException ignored) {
                                        }
                                        return address;
                                    }
                                    @Override
                                    protected void onPostExecute(Address address) {
                                        if (address != null) {
                                            int maxAddressLineIndex = address.getMaxAddressLineIndex() + 1;
                                            String addressHeader = null;
                                            String addressSnippet = null;
                                            if (maxAddressLineIndex == 0) {
                                                addressHeader = address.getAddressLine(0);
                                            } else if (maxAddressLineIndex > 0) {
                                                addressHeader = address.getAddressLine(0);
                                                addressSnippet = "";
                                                for (int i = 1; i < maxAddressLineIndex; ++i) {
                                                    addressSnippet += address.getAddressLine(i);
                                                    if (i < maxAddressLineIndex - 1) {
                                                        addressSnippet += "\n";
                                                    }
                                                }
                                            }
                                            _mapHandler.showPointOfInterestMarker(lat, lon, addressHeader, addressSnippet);
                                        }
                                    }
                                };
                                loadAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else if (geoIntentMatcherAddress.matches()) {
                                try {
                                    // The query is percent-decoded as UTF-8, and any '+' left over
                                    // is turned into a space, e.g. "10+Main+St" becomes "10 Main
                                    // St".
                                    final String address = URLDecoder.decode(geoIntentMatcherAddress.group(1), "UTF-8").replace("+", " ");
                                    final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                                    progressDialog.setMessage(getString(R.string.main_activity_geo_intent_handling_loading_address_progress_dialog_message));
                                    // Shown before the forward lookup and dismissed in
                                    // onPostExecute whatever the result, so it cannot stay open
                                    // after the task completes.
                                    progressDialog.show();
                                    AsyncTask<Void, Void, Address> loadAddress = new AsyncTask<Void, Void, Address>() {
                                        @Override
                                        protected Address doInBackground(Void... voids) {
                                            Address addressObj = null;
                                            List<Address> addresses = null;
                                            try {
                                                addresses = new Geocoder(MainActivity.this).getFromLocationName(address, 1);
                                                addressObj = addresses.size() > 0 ? addresses.get(0) : null;
                                            } catch (IOException ignored) {
                                            }
                                            return addressObj;
                                        }
                                        @Override
                                        protected void onPostExecute(Address address) {
                                            progressDialog.dismiss();
                                            if (address != null) {
                                                StringBuilder addressSnippet = new StringBuilder();
                                                for (int i = 1; i <= address.getMaxAddressLineIndex(); ++i) {
                                                    addressSnippet.append(address.getAddressLine(i));
                                                }
                                                _mapHandler.showPointOfInterestMarker(address.getLatitude(), address.getLongitude(), address.getAddressLine(0), addressSnippet.toString());
                                                _mapHandler.animateToPosition(address.getLatitude(), address.getLongitude(), 14);
                                                showAdditionalInfosForMarker(_mapHandler.getPointOfInterestMarkerId(), address.getLatitude(), address.getLongitude());
                                            } else {
                                                Toast.makeText(MainActivity.this, R.string.main_activity_geo_intent_handling_loading_address_failed_toast_message, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    };
                                    loadAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                /* do not manage that kind of geo intent */
                                Toast.makeText(MainActivity.this, R.string.main_activity_geo_intent_handling_loading_address_failed_toast_message, Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                } else {
                    // Reached only without intent data or on recreation. -1 means the activity was
                    // not opened from a notification.
                    switch (getIntent().getIntExtra("NOTIFICATION_TYPE", -1)) {
                        case 2:
                            // -1 means the notification carried no map id, and then nothing moves.
                            int bulkDownloadModeBaseMapId = getIntent().getIntExtra("EXTRA_MAP_ID", -1);
                            if (bulkDownloadModeBaseMapId != -1) {
                                OfflineMapSource offlineMapSource = SQLiteHelper.getInstance(MainActivity.this).getOfflineMapSourceWithId(bulkDownloadModeBaseMapId);
                                if (offlineMapSource != null) {
                                    boolean isDeviceWithHighRes = Utils.isHighDensityScreenDevice(MainActivity.this);
                                    boolean mustOptimiseForHighRes = PreferencesHelper.mustOptimiseMapDisplayingForHighResolutionDevices(MainActivity.this);
                                    // True only for 256x256 tiles on a high-density screen with
                                    // the optimisation preference on. The zoom is then lowered by
                                    // one, e.g. a min zoom of 10 becomes 9.
                                    boolean baseMapWithTileSize256ForRetinaOrHDPIDevice = offlineMapSource.getTileSize().getWidth() == 256 && offlineMapSource.getTileSize().getHeight() == 256 && isDeviceWithHighRes && mustOptimiseForHighRes;
                                    // Centre of the offline map's bounds, e.g. south 45.0 and
                                    // north 47.0 give latitude 46.0.
                                    double latitude = (offlineMapSource.getSouth() + offlineMapSource.getNorth()) / 2.0;
                                    double longitude = (offlineMapSource.getWest() + offlineMapSource.getEast()) / 2.0;
                                    _mapHandler.animateToPosition(latitude, longitude, offlineMapSource.getMinZoomLevel() - (baseMapWithTileSize256ForRetinaOrHDPIDevice ? 1 : 0));
                                    // A state other than OFF is lowered to SHOW_USER_POSITION
                                    // after the camera move. OFF stays OFF.
                                    if (_userLocationRequestedState != UserLocationState.OFF) {
                                        _userLocationRequestedState = UserLocationState.SHOW_USER_POSITION;
                                        updateLocationButtonImage();
                                    }
                                }
                            }
                            break;
                        case 3:
                            // Clicks the tracking button only while the tracking service is
                            // running. Otherwise the notification has no effect here.
                            if (TrackingService.isRunning(MainActivity.this)) {
                                _trackingButton.performClick();
                            }
                            break;
                    }
                }
                _isInitDone = true;
                if (_hasOnResumeBeenCalled) {
                    onCustomResume();
                }
            }
        };
        // The pool executor lets this run in parallel instead of queuing behind other AsyncTasks
        // on the default serial executor.
        init.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
