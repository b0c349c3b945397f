package com.at.ewalk.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.handler.BulkDownloadModeHandler;
import com.at.ewalk.handler.EditionModeAction;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.handler.MapHandlerListener;
import com.at.ewalk.handler.SearchHandler;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.service.TrackingService;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.ui.IconListDialog;
import com.at.ewalk.ui.MarkerAttributesEditionDialog;
import com.at.ewalk.ui.PolygonAttributesEditionDialog;
import com.at.ewalk.ui.PolylineAttributesEditionDialog;
import com.at.ewalk.ui.SaveAsDialog;
import com.at.ewalk.utils.GpsHelper;
import com.at.ewalk.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.melnykov.fab.FloatingActionButton;
import java.util.ArrayList;

public class MainActivity extends CustomActivity implements MapHandlerListener, BulkDownloadModeHandler.BulkDownloadModeListener, SharedPreferences.OnSharedPreferenceChangeListener, IconListDialog.IconListDialogListener, FilePickerDialog.FilePickerDialogListener, SaveAsDialog.SaveAsDialogListener, GoogleApiClient.ConnectionCallbacks, GpsHelper.GPSHelperListener {
    
    private MapHandler _mapHandler;
    private SearchHandler _searchHandler;
    private BulkDownloadModeHandler _bulkDownloadModeHandler;
    private ActionMode _actionMode;
    private ArrayList<EditionModeAction> _undoActions = new ArrayList<>();
    private ArrayList<EditionModeAction> _redoActions = new ArrayList<>();
    private FloatingActionButton _trackingButton;
    private GpsHelper _gpsHelper;
    /**
     * The state the user asked for with the location button, which is not necessarily the current
     * fix state.
     */
    private UserLocationState _userLocationRequestedState = UserLocationState.OFF;
    private boolean _userLocationSearching = false;
    private boolean _isAdditionalInfosVisible = false;
    /**
     * Meaningful only while the info panel is visible: true when the panel concerns the open trek
     * rather than another point.
     */
    private boolean _isAdditionalInfosRelativeToTrek;

    private enum UserLocationState {OFF, SHOW_USER_POSITION, TRACK_USER_POSITION}

    private void onImportTrekButtonClicked() {
        // The save dialog proposes the trek's current file name inside the treks folder.
        String fileName = _mapHandler.getKmlFile().getSource().getName();
        SaveAsDialog dialog = SaveAsDialog.newInstance(getString(R.string.ui_alertdialog_save_as_title),
                null, FileSystemHelper.getTreksFolder(this), fileName);
        dialog.show(getFragmentManager(), "IMPORT_EXTERNAL_TREK_DIALOG");
    }

    private void onCloseTrekButtonClicked() {
        // The info panel is hidden only when it describes the trek being closed.
        if (_isAdditionalInfosVisible && _isAdditionalInfosRelativeToTrek)
            hideAdditionalInfos();

        _mapHandler.closeTrek();
    }

    private void onZoomToAnOfflineMapButtonClicked() {
        // Plugin sources are appended after the database ones. The dialog's "which" index maps
        // into this combined list, so titles must be built from the same list in the same order.
        final ArrayList<OfflineMapSource> displayedOfflineMapSources = SQLiteHelper.getInstance(MainActivity.this).getDisplayedOfflineMapSources();
        for (String pluginPackageName : PluginsHelper.getInstance(this).getPlugins()) {
            displayedOfflineMapSources.addAll(PluginsHelper.getInstance(this).getDisplayedOfflineMapSourcesFromPlugin(pluginPackageName));
        }
        CharSequence[] sourcesTitles = new CharSequence[displayedOfflineMapSources.size()];
        for (int i = 0; i < displayedOfflineMapSources.size(); i++)
            sourcesTitles[i] = displayedOfflineMapSources.get(i).getTitle();
        // With displayed sources the user picks one to zoom to. Otherwise a message explains
        // whether sources exist but are hidden, or none exist yet.
        if (displayedOfflineMapSources.size() > 0) { // We have some displayed offline map sources, so display a list of them
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_activity_zoom_to_offline_map_dialog_title);
            builder.setItems(sourcesTitles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    OfflineMapSource source = displayedOfflineMapSources.get(which);
                    boolean isHighDensityScreenDevice = Utils.isHighDensityScreenDevice(MainActivity.this);
                    boolean mustOptimiseMapDisplayingForHighResolutionDevices = PreferencesHelper.mustOptimiseMapDisplayingForHighResolutionDevices(MainActivity.this);
                    boolean mustShowTilesOfNextZoomLevel;
                    // 256x256 tiles on a high density screen, with the preference on, are shown
                    // one zoom level deeper. The target zoom is then lowered by one so the tiles
                    // stay readable: a source with min zoom 10 is opened at 9.
                    if (source.getTileSize().getWidth() == 256 && source.getTileSize().getHeight() == 256
                            && isHighDensityScreenDevice
                            && mustOptimiseMapDisplayingForHighResolutionDevices)
                        mustShowTilesOfNextZoomLevel = true;
                    else
                        mustShowTilesOfNextZoomLevel = false;
                    double centerLatitude = (source.getSouth() + source.getNorth()) / 2;
                    double centerLongitude = (source.getWest() + source.getEast()) / 2;
                    _mapHandler.animateToPosition(centerLatitude, centerLongitude, source.getMinZoomLevel() - (mustShowTilesOfNextZoomLevel ? 1 : 0));
                    // Moving the map away from the user drops from following to just showing the
                    // position.
                    if (_userLocationRequestedState != UserLocationState.OFF) { // The map moved away from the user, so stop following the user position and only keep showing it
                        _userLocationRequestedState = UserLocationState.SHOW_USER_POSITION;
                        updateLocationButtonImage();
                    }
                }
            });
            builder.show();
        } else {
            ArrayList<OfflineMapSource> offlineMapSources = SQLiteHelper.getInstance(this).getOfflineMapSources();
            if (offlineMapSources.size() > 0) { // We don't have any displayed offline map source, but we have some offline map sources
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.main_activity_zoom_to_offline_map_no_displayed_offline_maps_dialog_title);
                builder.setMessage(R.string.main_activity_zoom_to_offline_map_no_displayed_offline_maps_dialog_message);
                builder.show();
            } else { // We don't have any offline map source, display a dialog showing the download icon in its message
                TextView messageTextView = new TextView(this);
                messageTextView.setTextColor(Color.BLACK);
                messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                messageTextView.setPadding(Utils.dpToPx(this, 24), Utils.dpToPx(this, 20),
                        Utils.dpToPx(this, 24), Utils.dpToPx(this, 24));
                Drawable icon = Utils.getDrawable(this, R.drawable.ic_action_download_dark);
                String text = getString(R.string.main_activity_zoom_to_offline_map_no_offline_maps_dialog_message);
                if (icon != null) {
                    // The icon is made a square as tall as one text line, so it sits inline with
                    // the words.
                    icon.setBounds(0, 0, messageTextView.getLineHeight(), messageTextView.getLineHeight());
                    ImageSpan imageSpan = new ImageSpan(icon);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                    // The message must contain "$1": those two characters are covered by the icon
                    // span.
                    int index = text.indexOf("$1"); // Look for "$1"
                    ssb.setSpan(imageSpan, index, index + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    messageTextView.setText(ssb);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.main_activity_zoom_to_offline_map_no_offline_maps_dialog_title);
                    builder.setView(messageTextView);
                    builder.show();
                }
            }
        }
    }

    private void onHelpButtonClicked() {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("title", getString(R.string.webview_activity_title_help));
        intent.putExtra("html-file", "html/pages/help_main_activity.html");
        startActivity(intent);
    }

    private void onHomeButtonClicked() {
        // The home button only leaves search mode; outside search mode it does nothing.
        if (_searchHandler != null && _searchHandler.isInSearchMode())
            _searchHandler.stopSearchMode();
    }

    private void onCancelBulkDownloadButtonClicked() {
        _bulkDownloadModeHandler.stopBulkDownloadMode();
        // The options menu is rebuilt so it matches the state after leaving bulk download mode.
        invalidateOptionsMenu();
    }

    private void onStartBulkDownloadButtonClicked() {
        // The current zoom is truncated to an int before comparing, so 17.9 counts as 17. When
        // tiles of the next zoom level are shown, every bound is shifted down by one. For example,
        // with a max zoom of 18 and the shift active, zooms above 17 are refused.
        if ((int)_mapHandler.getCurrentZoomLevel() > _mapHandler.getBaseMapSource().getMaxZoomLevel() + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
            // The current base map source doesn't have any tiles/is not available any more for the current zoom level => we can't download it
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_title);
            // The zoom to suggest is the max downloadable level when the source sets one, else the
            // max zoom, with the same -1 shift. "\\$1" is escaped because replaceAll takes a
            // regex, where $ alone is an anchor.
            builder.setMessage(getString(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_please_zoom_out_message)
                    .replaceAll("\\$1", "" + ((_mapHandler.getBaseMapSource().getMaxDownloadableZoomLevel() != null ? _mapHandler.getBaseMapSource().getMaxDownloadableZoomLevel() : _mapHandler.getBaseMapSource().getMaxZoomLevel())
                    + ((_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)))));
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.show();
        } else if ((int)_mapHandler.getCurrentZoomLevel() < _mapHandler.getBaseMapSource().getMinZoomLevel() + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
            // The current base map source doesn't have any tiles/is not available any more for the current zoom level => we can't download it
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_title);
            builder.setMessage(getString(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_please_zoom_in_message)
                    .replaceAll("\\$1", "" + ((_mapHandler.getBaseMapSource().getMinDownloadableZoomLevel() != null ? _mapHandler.getBaseMapSource().getMinDownloadableZoomLevel() : _mapHandler.getBaseMapSource().getMinZoomLevel())
                    + ((_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)))));
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.show();
        } else if (_mapHandler.getBaseMapSource().getMaxDownloadableZoomLevel() != null && (int)_mapHandler.getCurrentZoomLevel() > _mapHandler.getBaseMapSource().getMaxDownloadableZoomLevel() + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
            // The current base map source doesn't allow for downloading tiles at this zoom level => we can't download it
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_for_download_at_this_zoom_level_alert_title);
            builder.setMessage(getString(R.string.main_activity_start_bulk_download_map_unavailable_for_download_at_this_zoom_level_alert_please_zoom_out_message)
                    .replaceAll("\\$1", "" + (_mapHandler.getBaseMapSource().getMaxDownloadableZoomLevel() + ((_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)))));
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.show();
        } else if (_mapHandler.getBaseMapSource().getMinDownloadableZoomLevel() != null && (int)_mapHandler.getCurrentZoomLevel() < _mapHandler.getBaseMapSource().getMinDownloadableZoomLevel() + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
            // The current base map source doesn't allow for downloading tiles at this zoom level => we can't download it
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_for_download_at_this_zoom_level_alert_title);
            builder.setMessage(getString(R.string.main_activity_start_bulk_download_map_unavailable_for_download_at_this_zoom_level_alert_please_zoom_in_message)
                    .replaceAll("\\$1", "" + (_mapHandler.getBaseMapSource().getMinDownloadableZoomLevel() + ((_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)))));
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.show();
        } else {
            _bulkDownloadModeHandler.startBulkDownload();
        }
    }

    /**
     * Both lists act as stacks whose last element is the most recent action. Undo moves the action
     * from the undo stack to the redo stack; redo does the reverse.
     */
    private void onUndoButtonClicked() {
        if (!_undoActions.isEmpty()) {
            EditionModeAction action = _undoActions.get(_undoActions.size() - 1);
            _undoActions.remove(_undoActions.size() - 1);
            _redoActions.add(action);
            _mapHandler.undoAction(action);
            // Invalidating rebuilds the action mode menu so it reflects the new stack contents.
            _actionMode.invalidate();
        }
    }

    private void onRedoButtonClicked() {
        if (!_redoActions.isEmpty()) {
            EditionModeAction action = _redoActions.get(_redoActions.size() - 1);
            _redoActions.remove(_redoActions.size() - 1);
            _undoActions.add(action);
            _mapHandler.redoAction(action);
            _actionMode.invalidate();
        }
    }

    private void onAddMarkerButtonClicked() {
        _mapHandler.addMarker();
    }

    private void onAddPolylineButtonClicked() {
        _mapHandler.addPolyline();
    }

    private void onAddPolygonButtonClicked() {
        _mapHandler.addPolygon();
    }

    private void onEditPolylineAttributesButtonClicked() {
        int color = _mapHandler.getSelectedPolylineColor();
        double width = _mapHandler.getSelectedPolylineWidth();
        // The width is truncated to an int for the dialog, so 4.7 shows as 4.
        PolylineAttributesEditionDialog dialog = PolylineAttributesEditionDialog.newInstance(color, (int) width);
        dialog.setListener(new PolylineAttributesEditionDialog.PolylineAttributesEditionDialogListener() {
            @Override
            public void onPositiveButtonClicked(int color, int width) {
                // The setter takes the width before the color, the reverse of the callback's
                // order.
                _mapHandler.setSelectedPolylineAttributes(width, color);
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    private void onEditPolygonAttributesButtonClicked() {
        int fillColor = _mapHandler.getSelectedPolygonFillColor();
        int strokeColor = _mapHandler.getSelectedPolygonStrokeColor();
        double strokeWidth = _mapHandler.getSelectedPolygonStrokeWidth();
        PolygonAttributesEditionDialog dialog = PolygonAttributesEditionDialog.newInstance(fillColor, strokeColor, (int) strokeWidth);
        dialog.setListener(new PolygonAttributesEditionDialog.PolygonAttributesEditionDialogListener() {
            @Override
            public void onPositiveButtonClicked(int fillColor, int strokeColor, int strokeWidth) {
                // The setter's order is fill color, stroke width, stroke color, unlike the
                // callback's.
                _mapHandler.setSelectedPolygonAttributes(fillColor, strokeWidth, strokeColor);
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    public void onEditMarkerAttributesButtonClicked() {
        String title = _mapHandler.getSelectedMarkerTitle();
        String description = _mapHandler.getSelectedMarkerDescription();
        MarkerAttributesEditionDialog dialog = MarkerAttributesEditionDialog.newInstance(title, description);
        dialog.setListener(new MarkerAttributesEditionDialog.MarkerAttributesEditionDialogListener() {
            @Override
            public void onPositiveButtonClicked(String title, String description, String iconUrl) {
                _mapHandler.setSelectedMarkerAttributes(title, description, iconUrl);
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    public void onDeleteMarkerButtonClicked() {
        _mapHandler.removeSelectedMarker();
    }

    public void onDeletePolygonButtonClicked() {
        _mapHandler.removeSelectedPolygon();
    }

    public void onDeletePolylineButtonClicked() {
        _mapHandler.removeSelectedPolyline();
    }

    private void onEditionModeHelpButtonClicked() {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("title", getString(R.string.webview_activity_title_help));
        intent.putExtra("html-file", "html/pages/help_main_activity_edition_mode.html");
        startActivity(intent);
    }

    private void showUserLocation() {
        // The info panel and its point of interest marker are hidden before the map recenters on
        // the user.
        if (_isAdditionalInfosVisible) {
            hideAdditionalInfos();
            _mapHandler.hidePointOfInterestMarker();
        }

        // Each press cycles OFF -> TRACK -> OFF, or SHOW -> TRACK. Location updates start only
        // when leaving OFF; SHOW is reached only while updates are already running, so it just
        // resumes following.
        switch (_userLocationRequestedState) {
            case OFF:
                if (_gpsHelper.isAnyProviderEnabled()) {
                    _userLocationRequestedState = UserLocationState.TRACK_USER_POSITION;
                    // Stays true until a first fix arrives; it is cleared at once when a location
                    // is already available.
                    _userLocationSearching = true;
                    _gpsHelper.startRequestingLocationUpdates(
                            PreferencesHelper.getGpsMinUpdateTime(this),
                            PreferencesHelper.getGpsMinUpdateDistance(this)
                    );
                    if (_gpsHelper.getUserLocation() != null) {
                        _userLocationSearching = false;
                        _mapHandler.moveUserLocationMarkerToLocation(_gpsHelper.getUserLocation());
                        _mapHandler.centerToPosition(_gpsHelper.getUserLocation().getLatitude(), _gpsHelper.getUserLocation().getLongitude(), true);
                    }
                } else // No provider is enabled => Ask the user to turn GPS on
                    askUserToTurnGPSOn();
                break;
            case SHOW_USER_POSITION:
                if (_gpsHelper.isAnyProviderEnabled()) {
                    _userLocationRequestedState = UserLocationState.TRACK_USER_POSITION;
                    if (_gpsHelper.getUserLocation() != null) {
                        _mapHandler.moveUserLocationMarkerToLocation(_gpsHelper.getUserLocation());
                        _mapHandler.centerToPosition(_gpsHelper.getUserLocation().getLatitude(), _gpsHelper.getUserLocation().getLongitude(), true);
                    }
                } else // No provider is enabled => Ask the user to turn GPS on
                    askUserToTurnGPSOn();
                break;
            case TRACK_USER_POSITION:
                // Stopping updates and hiding the marker return to a clean OFF state.
                _userLocationRequestedState = UserLocationState.OFF;
                _gpsHelper.stopRequestingLocationUpdates();
                _mapHandler.hideUserLocationMarker();
                break;
        }
        updateLocationButtonImage();
    }

    private void startTracking() {
        if (_gpsHelper.isAnyProviderEnabled()) {
            _trackingButton.setImageResource(R.drawable.ic_action_rec_red);
            // The previous session's track is cleared before a new one starts.
            _mapHandler.clearTrackingPolyline();
            _mapHandler.setTrackingPolylineVisible(true);
            Intent trackingServiceIntent = new Intent(this, TrackingService.class);
            // The service is started, not only bound, so it keeps recording after the binding
            // below is released.
            startService(trackingServiceIntent);
            /** Defines callbacks for service binding, passed to bindService() */
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // We've bound to TrackingService, cast the IBinder and get the TrackingService instance
                    final TrackingService trackingService = ((TrackingService.TrackingServiceBinder) service).getService();
                    // Inside the AsyncTask, "this" would be the task, so the connection is kept
                    // here for unbinding.
                    final ServiceConnection connection = this;
                    // Get the locations recorded from the tracking service and display them into a polyline.
                    AsyncTask<Void, Void, ArrayList<Location>> init = new AsyncTask<Void, Void, ArrayList<Location>>() {
                        @Override
                        protected ArrayList<Location> doInBackground(Void... params) {
                            // flushLocations runs before getLocations, off the main thread. The
                            // binding is released right after, since it only serves this one read.
                            trackingService.flushLocations();
                            ArrayList<Location> locations = trackingService.getLocations();
                            getApplicationContext().unbindService((ServiceConnection) connection);
                            return locations;
                        }
                        @Override
                        protected void onPostExecute(ArrayList<Location> locations) {
                            // With no recorded locations the polyline stays as cleared at start.
                            if (!locations.isEmpty())
                                _mapHandler.setTrackingPolylinePoints(locations);
                        }
                    };
                    init.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                @Override
                public void onServiceDisconnected(ComponentName className) {}
            };
            // Flag 0 means this binding never creates the service; it only attaches to the one
            // started above. Binding goes through the application context, which must also be used
            // to unbind.
            getApplicationContext().bindService(trackingServiceIntent, connection, 0);
        } else // No provider is enabled => Ask the user to turn GPS on
            askUserToTurnGPSOn();
    }

    @Override
    public void onBulkDownloadStarted() {
        // The options menu is rebuilt once a bulk download has started.
        invalidateOptionsMenu();
    }
}
