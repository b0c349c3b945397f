/*
 * Runs the main map screen: it builds a map handler, hosts the drawer, HUD, compass, location and
 * tracking buttons and a sliding additional-infos panel, and answers the handler's listener
 * callbacks. onCreate checks Google Play services and creates the map handler. onMapReady then
 * builds the views, clients and helpers, handles the launching intent and sets _isInitDone, which
 * most callbacks test first. onCustomResume runs from onResume or at the end of init, whichever
 * comes later. Location display follows _userLocationRequestedState, trek editing runs in an
 * ActionMode with undo and redo stacks, and a TrackingService stop broadcast saves recorded points
 * into a KMZ trek.
 */
package com.at.ewalk.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.handler.BulkDownloadModeHandler;
import com.at.ewalk.handler.EditionModeAction;
import com.at.ewalk.handler.GoogleMapsMapHandler;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.handler.MapHandlerListener;
import com.at.ewalk.handler.SearchHandler;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.model.entity.PluginMarker;
import com.at.ewalk.preferences.PreferencesActivity;
import com.at.ewalk.service.BulkDownloadService;
import com.at.ewalk.service.TrackingService;
import com.at.ewalk.tileprovider.CacheHandler;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.ui.IconListAdapter;
import com.at.ewalk.ui.IconListDialog;
import com.at.ewalk.ui.KmlToKmzFileConversionDialog;
import com.at.ewalk.ui.MarkerAttributesEditionDialog;
import com.at.ewalk.ui.PolygonAttributesEditionDialog;
import com.at.ewalk.ui.PolylineAttributesEditionDialog;
import com.at.ewalk.ui.SaveAsDialog;
import com.at.ewalk.ui.WhatsUpDialog;
import com.at.ewalk.utils.Coordinate;
import com.at.ewalk.utils.GpsHelper;
import com.at.ewalk.utils.GpxHelper;
import com.at.ewalk.utils.Point;
import com.at.ewalk.utils.Utils;
import com.at.gmkl.model.KmlFileInfos;
import com.at.gmkl.source.FileSource;
import com.at.jkp.KmlFileParser;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melnykov.fab.FloatingActionButton;
import com.what3words.apiinstance.W3wPosition;
import com.what3words.common.LatLng;
import com.what3words.sdk.android.W3wAndroidSDK;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;
import org.xml.sax.SAXException;

/**
 * Main activity
 *
 * Main map screen. It hosts the navigation drawer and switches the options menu between normal,
 * external trek and bulk download modes.
 */
public class MainActivity extends CustomActivity implements MapHandlerListener,
		BulkDownloadModeHandler.BulkDownloadModeListener,
		SharedPreferences.OnSharedPreferenceChangeListener, IconListDialog.IconListDialogListener,
		FilePickerDialog.FilePickerDialogListener, SaveAsDialog.SaveAsDialogListener,
		GoogleApiClient.ConnectionCallbacks,
		GpsHelper.GPSHelperListener {
	/**
	 * Intent extra key read at the end of onMapReady when the launching intent carries no data;
	 * its value picks the bulk-download-finished or tracking-running branch, and -1 is the default
	 * when the extra is absent.
	 */
	public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
	/**
	 * Permission request codes; they must stay distinct from the location ones below.
	 */
	public static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_TO_LOAD_KML_TREK_FROM_EXTERNAL_STORAGE = 2;
	public static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_TO_LOAD_GPX_TREK_FROM_EXTERNAL_STORAGE = 3;
    /**
     * Used when a bulk download is entered on a PLUGIN base map source; on grant,
     * onRequestPermissionsResult starts bulk download mode itself, because the original click
     * handler already returned.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_DOWNLOAD_MAP = 4;

    /**
     * Codes for the activities this one opens: the drawer's action codes, and the request codes of
     * those started for a result. Each value must differ from the others in this group.
     */
    private static final int MIGRATION_ASSISTANT_ACTIVITY = 8;
    private static final int FEEDBACK_ACTIVITY = 7;
	private static final int ABOUT_ACTIVITY = 6;
    private static final int TUTORIAL_ACTIVITY = 5;
    private static final int PLUGINS_ACTIVITY = 4;
	private static final int PREFERENCES_ACTIVITY = 3;
	private static final int PICK_TREK_ACTIVITY = 2;
	private static final int TREKS_ACTIVITY = 1;
	private static final int MAPS_ACTIVITY = 0;
	/**
	 * Request code for the system location settings screen opened by askUserToTurnGPSOn;
	 * onActivityResult switches to TRACK_USER_POSITION if a provider was turned on there.
	 */
	private static final int ANDROID_GPS_SETTINGS_ACTIVITY = 10;

	/**
	 * Fragment tags for the dialogs this activity shows. The listener callbacks onItemClick,
	 * onFileSelected and onDestinationSelected switch on getTag(), so the tag passed to show()
	 * picks the branch and each string must be unique.
	 */
	private static final String OPEN_TREK_DIALOG = "OPEN_TREK_DIALOG";
	private static final String NEW_TREK_DIALOG = "NEW_TREK_DIALOG";
	private static final String IMPORT_AND_CONVERT_GPX_FILE_DIALOG = "IMPORT_AND_CONVERT_GPX_FILE_DIALOG";
	private static final String IMPORT_EXTERNAL_TREK_DIALOG = "IMPORT_EXTERNAL_TREK_DIALOG";
	private static final String STREAM_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG = "STREAM_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG";
	private static final String HTTP_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG = "HTTP_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG";
	private static final String SHARE_GPS_POSITION_DIALOG = "SHARE_GPS_POSITION_DIALOG";
	private static final String SAVE_TRACKING_IN_EXISTING_TREK_DIALOG = "SAVE_TRACKING_IN_EXISTING_TREK_DIALOG";
	private static final String SAVE_TRACKING_IN_NEW_TREK_DIALOG = "SAVE_TRACKING_IN_NEW_TREK_DIALOG";

	/**
	 * Bound on the undo stack enforced by addUndoAction: when a 101st action is pushed, the oldest
	 * one at index 0 is dropped.
	 */
	private static final int MAX_UNDO_ACTIONS = 100;
	/**
	 * Height in dp of the additional-infos slide. The show animations raise the panel and HUD
	 * margins by dpToPx of this value, and hideAdditionalInfos subtracts the same amount, so show
	 * and hide must use the same constant to restore the margins.
	 */
	private static final int ADDITIONNAL_INFOS_HEIGHT = 65;

	/**
	 * Result code MapsActivity can return; onActivityResult reacts by reloading maps, refreshing
	 * the attribution web view and forcing bulk download mode off.
	 */
	public static final int RESULT_MUST_RELOAD_MAPS = 2;

	/**
	 * Location permission request codes; onRequestPermissionsResult resumes with showUserLocation
	 * for this one.
	 */
	private static final int REQUEST_LOCATION_PERMISSION_TO_SHOW_USER_LOCATION = 0;
	/**
	 * With this code a granted location permission continues with startTracking.
	 */
	private static final int REQUEST_LOCATION_PERMISSION_TO_START_TRACKING = 1;

	/*==========================================================================================
	 * ENUMS
	 *=========================================================================================*/
    /**
     * OFF shows no position, SHOW_USER_POSITION shows it, TRACK_USER_POSITION also follows it.
     * SHOW_USER_POSITION moves the user marker only, while TRACK_USER_POSITION also recenters the
     * map on each location update.
     */
    private enum UserLocationState {
        /**
         * showUserLocation cycles OFF to TRACK, SHOW to TRACK and TRACK to OFF. SHOW is reached
         * only when the map is moved away from the user: a pan, a long click, opening a trek,
         * zooming to an offline map or a bulk download notification.
         */
        OFF,
        SHOW_USER_POSITION,
        TRACK_USER_POSITION
    }

	/*==========================================================================================
	 * PRIVATE FIELDS
	 *=========================================================================================*/
    private GpsHelper _gpsHelper;
	// Tracking service
    private File _trackingServiceTrekFile;
	/**
	 * False when appending to an existing trek file, the loaded one or one picked in the treks
	 * folder.
	 */
    private boolean _trackingServiceSaveTrackInNewTrekFile;
    /**
     * Shown when the user picks a destination for the recorded track, and dismissed by the
     * tracking-service-stopped receiver once saving is done.
     */
    private ProgressDialog _trackingServiceFinishedProgressDialog;

	private DrawerLayout _drawerLayout;
	private ListView _drawerList;
	/**
	 * Consulted first in onOptionsItemSelected so the home icon opens and closes the drawer;
	 * lockDrawer and unlockDrawer toggle its indicator.
	 */
	private ActionBarDrawerToggle _drawerToggle;

	/**
	 * Reference kept from onCreateOptionsMenu; onPrepareOptionsMenu clears and refills it
	 * according to the current mode, and clearMenu empties it.
	 */
	private Menu _menu;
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
	/**
	 * Maps drawer positions to internal action codes.
	 * Both maps are keyed by drawer position. The first gives the action code handled in
	 * onDrawerItemSelected, and the second gives the package name for plugin entries
	 * (PICK_TREK_ACTIVITY).
	 */
	private final Map<Integer, Integer> _menuItemsInternalActions = new HashMap<>();
	// Map holding plugin menu items with the package name of the plugin providing the action
	private final Map<Integer, String> _menuItemsPluginActions = new HashMap<>();

	// MapHandler / Handlers
	// the MapHandler responsible for managing the map
	private MapHandler _mapHandler;
	// Search fragment
	private SearchHandler _searchHandler;
    /**
     * Created only in the onPostExecute of onMapReady, so it is null before init;
     * isInBulkDownloadMode guards for that, while onConfigurationChanged and onBackPressed rely on
     * _isInitDone instead.
     */
    private BulkDownloadModeHandler _bulkDownloadModeHandler;
	// W3W
	// W3W SDK entry point
    private W3wAndroidSDK _w3w;

	/**
	 * Built and connected in the background part of onMapReady, passed to GpsHelper and
	 * SearchHandler, disconnected in onPause and reconnected in onCustomResume.
	 */
	private GoogleApiClient _googleApiClient;

	/**
	 * The record button; its icon is set to red while TrackingService runs and to grey when it is
	 * stopped from this screen.
	 */
	private FloatingActionButton _trackingButton;
    private FloatingActionButton _userLocationButton;

	// HUD
	// container of the HUD view
	private LinearLayout _hudContainer;
	/**
	 * Shows the integer part of the camera zoom, updated in onCameraChange; its grandparent
	 * CardView is made visible at the end of init.
	 */
	private TextView _zoomLevelTextView;
	/**
	 * Its alpha doubles as state: 1 means the compass is shown and clickable, and after the
	 * reset-to-north animation it fades to 0 until the user rotates or tilts the map again.
	 */
	private ImageButton _compassButton;
	/**
	 * Shows the HTML attribution of the current base map source, or is hidden when the source has
	 * none.
	 */
	private WebView _attributionWebView;
	/**
	 * Built in onCreate from a localized pattern resource; it formats the time stamp of a clicked
	 * polyline point.
	 */
	private SimpleDateFormat _df;
	/**
	 * Set whenever edition mode starts; the edition callbacks and undo/redo invalidate it so
	 * onPrepareActionMode rebuilds the contextual menu.
	 */
	private ActionMode _actionMode;
	/**
	 * Undo and redo stacks with the top at the end of each list; both belong to one edition
	 * session and are cleared in onDestroyActionMode.
	 */
	private ArrayList<EditionModeAction> _undoActions = new ArrayList<>();
	private ArrayList<EditionModeAction> _redoActions = new ArrayList<>();
	// Location states
	// can be OFF, SHOW_USER_POSITION or TRACK_USER_POSITION
	/**
	 * The requested location mode, OFF until the user asks for the position. onCustomResume resets
	 * it to OFF when no provider is enabled.
	 * The state the user asked for with the location button, which is not necessarily the current
	 * fix state.
	 */
    private UserLocationState _userLocationRequestedState = UserLocationState.OFF;
	// true while the user location is being searched (animated button)
    private boolean _userLocationSearching = false;
	// container of the additional infos view
    private LinearLayout _additionalInfosContainer;
	/**
	 * Views of the additional-infos panel, shared by the marker and polyline variants; each show
	 * method sets visibility for the lines and buttons it uses.
	 */
	private ImageView _additionalInfosImageView;
    private TextView _additionalInfosLabelTextView;
    private TextView _additionalInfosLine1ValueTextView;
    private TextView _additionalInfosLine2ValueTextView;
    private TextView _additionalInfosLine3ValueTextView;
    private ImageButton _additionalInfosTrackingStatisticsButton;
    private ImageButton _additionalInfosShareMarkerPositionButton;
    private ImageButton _additionalInfosPhoneCallButton;
    private ImageButton _additionalInfosWebsiteButton;
    private AdView _adView;
    private BroadcastReceiver _networkConnectionReceiver;
	/**
	 * Last known internet state; the network receiver compares the new state with it so acquired
	 * and lost handlers fire only on a change.
	 */
	private boolean _hasInternetAccess = false;
    /**
     * Guards the slide animations: show animates the margins up only when this is false, and hide
     * assumes it was true, so callers check it before hiding.
     */
    private boolean _isAdditionalInfosVisible = false;
    /**
     * True when the panel describes part of the loaded trek: a non-tracking polyline or a marker
     * other than the point-of-interest and user markers. Closing a trek hides the panel only in
     * that case.
     */
    private boolean _isAdditionalInfosRelativeToTrek;
    /**
     * Id of the marker described by the panel, or null when it describes a polyline.
     */
    private String _additionalInfosMarkerId;
	/**
	 * Position of the marker whose additional infos are shown.
	 */
    private double _additionalInfosMarkerLatitude;
    /**
     * Coordinates of the marker in the panel; the share dialog substitutes them into the chosen
     * app's URI or SMS body. Both are reset to -1 when a polyline is shown.
     */
    private double _additionalInfosMarkerLongitude;
    private String _additionalInfosMarkerPhoneNumber;
    private Uri _additionalInfosMarkerWebsiteUri;
    /**
     * Non-null exactly while the panel shows a polyline; the panel click then toggles the polyline
     * display mode instead of copying coordinates, and the statistics button reads it.
     */
    private String _additionalInfosPolylineId;
    /**
     * Index of the polyline point nearest to the click, reused when the panel is redrawn after a
     * mode toggle; set to -1 for markers.
     */
    private int _additionalInfosPolylineNearestPointIndex;
    /**
     * Upright compass image, redrawn rotated into a fresh bitmap by setCompassBearingAndTilt.
     */
    private Bitmap _compassBitmap;
    /**
     * Local broadcast receivers registered in onCustomResume and unregistered in onPause, so they
     * only act while the screen is resumed.
     */
    private BroadcastReceiver _bulkDownloadFinishedBroadcastReceiver;
    private BroadcastReceiver _trackingServiceDestroyedBroadcastReceiver;
    private BroadcastReceiver _trackingServiceUpdateBroadcastReceiver;
	// Set once initialization is done; callbacks that use views or handlers check it first
	// true when EWalk is started and ready for the mapHandler to be used
    private boolean _isInitDone = false;
	/**
	 * True from onResume until onPause; the end of onMapReady checks it so onCustomResume still
	 * runs if the activity resumed before init was done.
	 */
	private boolean _hasOnResumeBeenCalled = false;
	// Others
    private int _geoAppsCount;

	/**
	 * Contextual menu of trek edition mode. Its menu depends on what is selected in the map
	 * handler and is rebuilt each time the mode is invalidated.
	 */
	private ActionMode.Callback _actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Returning true lets the mode start with an empty menu; it is filled in
			// onPrepareActionMode, which startSupportActionMode triggers right away.
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// the drawer stays closed while editing
			_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			// onPrepareActionMode runs on every invalidate, so the old items are removed before
			// inflating to avoid duplicates.
			menu.clear();

			// The first matching selection wins: polyline, then polygon, then marker, otherwise
			// the plain edition menu.
			if (_mapHandler.isPolylineSelectedInEditionMode()) {
				getMenuInflater().inflate(R.menu.main_activity_menu_trek_file_edition_mode_polyline_selected, menu);
			} else if (_mapHandler.isPolygonSelectedInEditionMode()) {
				getMenuInflater().inflate(R.menu.main_activity_menu_trek_file_edition_mode_polygon_selected, menu);
			} else if (_mapHandler.isMarkerSelectedInEditionMode()) {
				getMenuInflater().inflate(R.menu.main_activity_menu_trek_file_edition_mode_marker_selected, menu);
			} else {
				getMenuInflater().inflate(R.menu.main_activity_menu_trek_file_edition_mode, menu);
			}

			MenuItem undoButton = menu.findItem(R.id.main_activity_menu_action_undo);
			MenuItem redoButton = menu.findItem(R.id.main_activity_menu_action_redo);

			// Undo and redo are greyed out, with dimmed icons, when their stack is empty.
			setMenuItemEnabled(undoButton, !_undoActions.isEmpty());
			setMenuItemEnabled(redoButton, !_redoActions.isEmpty());

			// The options menu is re-prepared as well, so it matches the edition state.
			invalidateOptionsMenu();

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Each item delegates to a handler method; returning true below marks the click as
			// consumed even for an id not listed.
			int id = item.getItemId();

			if (id == R.id.main_activity_menu_action_add_marker) {
				onAddMarkerButtonClicked();
			} else if (id == R.id.main_activity_menu_action_add_polyline) {
				onAddPolylineButtonClicked();
			} else if (id == R.id.main_activity_menu_action_add_polygon) {
				onAddPolygonButtonClicked();
			} else if (id == R.id.main_activity_menu_action_undo) {
				onUndoButtonClicked();
			} else if (id == R.id.main_activity_menu_action_redo) {
				onRedoButtonClicked();
			} else if (id == R.id.main_activity_menu_action_edit_polyline_attributes) {
				onEditPolylineAttributesButtonClicked();
			} else if (id == R.id.main_activity_menu_action_edit_polygon_attributes) {
				onEditPolygonAttributesButtonClicked();
			} else if (id == R.id.main_activity_menu_action_edit_marker_attributes) {
				onEditMarkerAttributesButtonClicked();
			} else if (id == R.id.main_activity_menu_action_delete_marker) {
				onDeleteMarkerButtonClicked();
			} else if (id == R.id.main_activity_menu_action_delete_polyline) {
				onDeletePolylineButtonClicked();
			} else if (id == R.id.main_activity_menu_action_delete_polygon) {
				onDeletePolygonButtonClicked();
			} else if (id == R.id.main_activity_menu_action_help) {
				onEditionModeHelpButtonClicked();
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Undoes the LOCKED_CLOSED mode set in onPrepareActionMode.
			_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

			// The recorded actions refer to indices in the trek as it was edited, so they are
			// dropped when the session ends.
			_undoActions.clear();
			_redoActions.clear();

			// Every way of ending the mode (done button, back press, stopActionMode) passes here,
			// so edition mode in the handler ends with it.
			_mapHandler.stopEditionMode();
		}
	};

    /**
     * False before the search handler exists, that is, until init has run.
     */
    public boolean isInSearchMode() {
	    return _searchHandler != null && _searchHandler.isInSearchMode();
    }

    public boolean isInBulkDownloadMode() {
        return _bulkDownloadModeHandler != null && _bulkDownloadModeHandler.isInBulkDownloadMode();
    }

    public boolean isInitDone() {
		return _isInitDone;
	}

	public boolean hasOnResumeBeenCalled() {
		return _hasOnResumeBeenCalled;
	}

    public boolean isAdditionalInfosVisible() {
        return _isAdditionalInfosVisible;
    }

    public boolean isAdditionalInfosRelativeToTrek() {
        return _isAdditionalInfosRelativeToTrek;
    }

	public boolean hasInternetAccess() {
		return _hasInternetAccess;
	}

	public ArrayList<EditionModeAction> getUndoActions() {
		return _undoActions;
	}

	public ArrayList<EditionModeAction> getRedoActions() {
		return _redoActions;
	}

    /**
     * Returns the enum constant name, such as "TRACK_USER_POSITION", rather than the enum itself.
     */
    public String getUserLocationRequestedState() {
        return _userLocationRequestedState.name();
    }

    /**
     * True from a location request until the first fix arrives, or until all providers are
     * disabled.
     */
    public boolean isSearchingUserLocation() {
        return _userLocationSearching;
    }

    /**
     * Shows the what's-new dialog only when the stored build number is lower than the installed
     * versionCode, then stores the current build number.
     */
    private void initWhatsUpDialog() {
        int lastLaunchBuildNumber = PreferencesHelper.getAppBuildNumber(this);

        // -1 means no build number was stored. If the assets flag is set the app ran before, so
        // build 20 is assumed: with current build 25 the dialog shows, while a fresh install (flag
        // not set) stays at -1 and shows nothing.
        if (lastLaunchBuildNumber == -1 && PreferencesHelper.isAssetsInstallationDone(this)) {
            // no stored build number but assets already installed: assume build 20
            lastLaunchBuildNumber = 20;
        }

        int currentBuildNumber = -1;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentBuildNumber = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the versionCode can't be read, no dialog is shown and nothing is stored.
        if (currentBuildNumber != -1) {
            if (lastLaunchBuildNumber != -1) {
                if (lastLaunchBuildNumber < currentBuildNumber) {
                    WhatsUpDialog dialog = new WhatsUpDialog();
                    dialog.show(getFragmentManager(), null);
                }
            }

            // Stored on every launch, not only when the dialog shows, so the next launch compares
            // against this build.
            PreferencesHelper.setAppBuildNumber(this, currentBuildNumber);
        }
    }

	private void initAssets() {
		if (!PreferencesHelper.isAssetsInstallationDone(this)) {
			// The sample trek is copied into the treks folder once; the flag is set only after the
			// copy.
			FileSystemHelper.copyAssetsFile(this, "sample.kmz", new File(FileSystemHelper.getTreksFolder(this), "sample.kmz"));

			PreferencesHelper.setAssetsInstallationDone(this, true);
		}
	}

	private void initAds() {
		// Ads are loaded only in the free build.
		if (Utils.isRunningFreeVersion(this)) {
			loadAd();
		}
	}

    private void initShowcase() {
        // The migration assistant part of the tutorial is requested only in the paid build, when
        // the free package is installed and migration is not yet done.
        if (PreferencesHelper.mustShowTutorial(this)) {
            boolean showMigrationAssistantTutorial = false;

            if (!Utils.isRunningFreeVersion(getApplicationContext())) {
                if (Utils.isAppInstalled(getApplicationContext(), "com.at.ewalk.free")) {
                    if (!PreferencesHelper.isMigrationDone(getApplicationContext())) {
                        showMigrationAssistantTutorial = true;
                    }
                }
            }

            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("EXTRA_MUST_SHOW_MIGRATION_ASSISTANT_TUTORIAL", showMigrationAssistantTutorial);
            startActivity(intent);
        }
    }

    private void initTilesCache() {
	    try {
		    // A cache setup failure is only logged; the map is still created afterwards.
		    CacheHandler.initCache(this);
	    } catch (IOException e) {
		    e.printStackTrace();
	    }
    }

	private void initMapHandler(final Bundle savedInstanceState) {
		// The handler gets this activity as context and as listener, plus the saved state; the
		// rest of the setup happens in onMapReady.
		_mapHandler = new GoogleMapsMapHandler(this, this, savedInstanceState);
	}

	private void initTempFolder() {
		// Clears whatever earlier runs left in the temp folder, which holds files such as the
		// polyline statistics dump.
		FileSystemHelper.deleteRecursively(FileSystemHelper.getTempFolder(this));
	}

	/**
	 * Registers the Places geo data and location services APIs; connect() is asynchronous, and
	 * onConnected forwards to the GPS helper once it exists.
	 */
	private void initGoogleApiClient() {
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
		builder.addApi(Places.GEO_DATA_API);
		builder.addApi(LocationServices.API);
		builder.addConnectionCallbacks(this);
		_googleApiClient = builder.build();
		_googleApiClient.connect();
	}

	private void initHUD() {
		_hudContainer = (LinearLayout) findViewById(R.id.hud_container);
		_zoomLevelTextView = (TextView) findViewById(R.id.zoom_level_textview);
		_attributionWebView = (WebView) findViewById(R.id.attribution_webview);
		// Transparent background so the attribution text sits directly over the map.
		_attributionWebView.setBackgroundColor(Color.TRANSPARENT);
	}

	private void initCompass() {
		_compassButton = (ImageButton) findViewById(R.id.compass_button);
		// Decoded once; each compass update draws a transformed copy of it.
		_compassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass);

		_compassButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored once the compass has faded out, since its alpha is then 0.
				if (_compassButton.getAlpha() == 1.0f) {
					// rotate to north the shortest way, then fade the compass out
					float endBearing = (_mapHandler.getMapBearing() < 180) ? 0 : 360;

					// endBearing is chosen so the rotation takes the short way: at bearing 350 the
					// animation goes to 360 (10 degrees) instead of back to 0 (350 degrees).
					final PropertyValuesHolder propertyBearing = PropertyValuesHolder.ofFloat("bearing", _mapHandler.getMapBearing(), endBearing);
					final PropertyValuesHolder propertyTilt = PropertyValuesHolder.ofFloat("tilt", _mapHandler.getMapTilt(), 0);

					// Bearing and tilt are animated together over 300 ms, and each frame applies
					// both to the map and redraws the compass to match.
					final ValueAnimator animation = ValueAnimator.ofPropertyValuesHolder(propertyBearing, propertyTilt);
					animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							float bearing = (Float) animation.getAnimatedValue("bearing");
							float tilt = (Float) animation.getAnimatedValue("tilt");

							_mapHandler.setMapBearing(bearing);
							_mapHandler.setMapTilt(tilt);

							setCompassBearingAndTilt(bearing, tilt);
						}
					});
					animation.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// The fade starts 300 ms after the rotation ends and lasts 300 ms,
							// leaving the alpha at 0, which disables the click handler above.
							final ValueAnimator fadeOut = ValueAnimator.ofFloat(1.0f, 0f);
							fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								@Override
								public void onAnimationUpdate(ValueAnimator animation) {
									_compassButton.setAlpha((float) fadeOut.getAnimatedValue());
								}
							});
							fadeOut.setDuration(300);
							fadeOut.setStartDelay(300);
							fadeOut.start();
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					});
					animation.setDuration(300);
					animation.start();
				}
			}
		});
	}

    /**
     * Runs the callback at once on the calling thread and sets nothing, so the search handler is
     * built with the current _w3w.
     */
    private void initW3W(Runnable callback) {
        callback.run();
    }

	private void initAdditionalInfos() {
		_additionalInfosContainer = (LinearLayout) findViewById(R.id.additional_infos_container);
		_additionalInfosImageView = (ImageView) findViewById(R.id.additional_infos_imageview);
		_additionalInfosLabelTextView = (TextView) findViewById(R.id.additional_infos_label_textview);
		_additionalInfosLine1ValueTextView = (TextView) findViewById(R.id.additional_infos_line1_value_textview);
		_additionalInfosLine2ValueTextView = (TextView) findViewById(R.id.additional_infos_line2_value_textview);
		_additionalInfosLine3ValueTextView = (TextView) findViewById(R.id.additional_infos_line3_value_textview);
		_additionalInfosShareMarkerPositionButton = (ImageButton) findViewById(R.id.additional_infos_share_marker_position_button);
		_additionalInfosPhoneCallButton = (ImageButton) findViewById(R.id.additional_infos_phone_call_button);
		_additionalInfosWebsiteButton = (ImageButton) findViewById(R.id.additional_infos_website_button);
		_additionalInfosTrackingStatisticsButton = (ImageButton) findViewById(R.id.additional_infos_tracking_statistics_button);

		_additionalInfosContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks do nothing while the panel is hidden.
				if (_isAdditionalInfosVisible) {
					// For a polyline, a click flips between the two display modes stored in
					// preferences, then redraws the panel for the same nearest point.
					if (_additionalInfosPolylineId != null) {
						switch (PreferencesHelper.getTrackingPolylineAdditionalInfoMode(MainActivity.this)) {
							case LENGTH_AND_DURATION_AND_AVERAGE_SPEED:
								PreferencesHelper.setTrackingPolylineAdditionalInfoMode(MainActivity.this, PreferencesHelper.TrackingPolylineAdditionalInfoMode.CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED);
								break;
							case CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED:
								PreferencesHelper.setTrackingPolylineAdditionalInfoMode(MainActivity.this, PreferencesHelper.TrackingPolylineAdditionalInfoMode.LENGTH_AND_DURATION_AND_AVERAGE_SPEED);
								break;
						}

						// The same nearest point index is reused, so the clicked-point mode shows
						// the same point after the toggle.
						showAdditionalInfosForPolyline(_additionalInfosPolylineId, _additionalInfosPolylineNearestPointIndex);
					}
					else {
						// For a marker, the formatted latitude and longitude lines are copied as
						// "latitude, longitude".
						ClipboardManager clipboard = (ClipboardManager) MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("E-walk", _additionalInfosLine1ValueTextView.getText().toString() + ", " + _additionalInfosLine2ValueTextView.getText().toString());
						clipboard.setPrimaryClip(clip);
						Toast.makeText(MainActivity.this, R.string.main_activity_additional_infos_position_copied_in_clipboard, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		ArrayList<Intent> apps = new ArrayList<Intent>();
		apps.addAll(Utils.getSmsApps(this));
		apps.addAll(Utils.getGeoApps(this));

		// Counted once at init from the SMS and geo intents Utils finds; a count of 0 hides the
		// share button, and showAdditionalInfosForMarker then leaves it hidden.
		_geoAppsCount = apps.size();

		if (_geoAppsCount == 0) {
			// This runs inside the background part of onMapReady, so the visibility change is
			// posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_additionalInfosShareMarkerPositionButton.setVisibility(View.GONE);
				}
			});
		}
		else {
			_additionalInfosShareMarkerPositionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The app list is rebuilt on every click, so it reflects the apps installed at
					// that moment; each intent carries its label and icon in shortcut extras.
					ArrayList<Intent> apps = new ArrayList<Intent>();
					apps.addAll(Utils.getSmsApps(MainActivity.this));
					apps.addAll(Utils.getGeoApps(MainActivity.this));

					IconListAdapter.IconListItem[] items = new IconListAdapter.IconListItem[apps.size()];
					for (int i = 0; i < apps.size(); i++) {
						Intent intent = apps.get(i);
						String appName = intent.getStringExtra("android.intent.extra.shortcut.NAME");
						Bitmap icon = (Bitmap) intent.getParcelableExtra("android.intent.extra.shortcut.ICON");
						// The intent is kept as the item tag; onItemClick reads it back to launch
						// the chosen app.
						items[i] = new IconListAdapter.IconListItem(appName, icon, true, intent);
					}

					IconListDialog dialog = IconListDialog.newInstance(MainActivity.this,
							R.string.main_activity_share_gps_position_dialog_title,
							R.string.common_cancel,
							items);
					dialog.show(getFragmentManager(), SHARE_GPS_POSITION_DIALOG);
				}
			});
		}

		_additionalInfosTrackingStatisticsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shows a progress dialog, gathers the polyline data in the background, then
				// starts PolylineStatisticsActivity with it and dismisses the dialog.
				AsyncTask<Void, Void, Intent> task = new AsyncTask<Void, Void, Intent>() {
					private ProgressDialog _dialog;

					@Override
					protected void onPreExecute() {
						_dialog = new ProgressDialog(MainActivity.this);
						_dialog.setMessage(getString(R.string.main_activity_additional_infos_loading_polyline_statistics_progress_dialog_message));
						_dialog.show();
					}

					@Override
					protected Intent doInBackground(Void... voids) {
						// Reads the polyline id field when the task runs, so it uses whatever
						// polyline the panel shows at that time.
						double length = _mapHandler.getPolylineLength(_additionalInfosPolylineId);
						int color = _mapHandler.getPolylineColor(_additionalInfosPolylineId);
						boolean isTrackingPolyline = _mapHandler.isTrackingPolyline(_additionalInfosPolylineId);

						Intent intent = new Intent(MainActivity.this, PolylineStatisticsActivity.class);
						intent.putExtra("length", length);
						intent.putExtra("color", color);
						intent.putExtra("isTrackingPolyline", isTrackingPolyline);

						// Locations of non-tracking polylines are dumped to a temp file for the statistics activity
						if (!isTrackingPolyline) {
							// Points are written one per line to a dump file that the statistics
							// activity is pointed to indirectly, since only length, color and the
							// tracking flag travel as extras.
							ArrayList<Location> locations = _mapHandler.getPolylineLocations(_additionalInfosPolylineId);
							File locationsDumpFile = FileSystemHelper.getPolylineStatisticsActivityLocationsDumpFile(MainActivity.this);

							try {
								// An existing dump is deleted first; a failed delete or create
								// throws, is caught below, and the intent is still returned.
								if (!locationsDumpFile.exists() || locationsDumpFile.delete()) {
									if (locationsDumpFile.createNewFile()) {
										FileOutputStream fos = new FileOutputStream(locationsDumpFile);
										BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
										try {
											for (Location location : locations) {
												// Each line is "latitude longitude altitude time"
												// separated by spaces, with "null" when there is no
												// altitude, such as "45.1 6.2 null 1000".
												bw.write(location.getLatitude() + " " +
														location.getLongitude() + " " +
														(location.hasAltitude() ? location.getAltitude() : "null") + " " +
														location.getTime());
												bw.newLine();
											}
										} finally {
											// The writer is closed before the stream, flushing
											// buffered text even when a write throws.
											bw.close();
											fos.close();
										}
									}
									else {
										throw new RuntimeException("Unable to create temp file: " + locationsDumpFile.getAbsolutePath());
									}
								}
								else {
									throw new RuntimeException("Unable to delete temp file: " + locationsDumpFile.getAbsolutePath());
								}
							}
							catch (RuntimeException | IOException e) {
								// Write errors are only logged; the statistics screen is opened
								// either way.
								e.printStackTrace();
							}
						}

						return intent;
					}

					@Override
					protected void onPostExecute(Intent intent) {
						_dialog.dismiss();
						startActivity(intent);
					}
				};

				// Runs on the thread pool executor so it does not queue behind other AsyncTasks on
				// the serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	private void initUserLocation() {
		_userLocationButton = (FloatingActionButton) findViewById(R.id.user_location_button);
		// The helper reports provider changes and locations back to this activity through its
		// listener callbacks.
		_gpsHelper = new GpsHelper(this, _googleApiClient, this);

		// Provider status changes are watched from init on; onPause stops them and onCustomResume
		// restarts them.
		_gpsHelper.startRequestingProvidersStatusChanges();
		_userLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns true when both location permissions are already granted; otherwise a
				// request is made and onRequestPermissionsResult later calls showUserLocation for
				// this request code.
				if (Utils.checkOrRequestPermissions(MainActivity.this, new String[]{
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION
				}, REQUEST_LOCATION_PERMISSION_TO_SHOW_USER_LOCATION)) {
					showUserLocation();
				}
			}
		});
	}

	private void initTracking() {
		_trackingButton = (FloatingActionButton) findViewById(R.id.tracking_button);
		_trackingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When no tracking runs, the click starts it after the permission check; when it
				// runs, the click opens the stop and save dialog.
				if (!TrackingService.isRunning(MainActivity.this)) {
					if (Utils.checkOrRequestPermissions(MainActivity.this, new String[] {
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION
					}, REQUEST_LOCATION_PERMISSION_TO_START_TRACKING)) {
						startTracking();
					}
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(R.string.main_activity_start_tracking_dialog_title);
					builder.setNegativeButton(R.string.common_cancel, null);

					FileSource fileSource = null;
					// Only a trek loaded from a file can be offered as a destination for the
					// recorded track.
					if (_mapHandler.isTrekFileLoaded() && _mapHandler.getKmlFile().getSource() instanceof FileSource) {
						fileSource = (FileSource) _mapHandler.getKmlFile().getSource();
					}

					String choices[];

					final FileSource source = fileSource;
					// The resource array has four choices; the third names the loaded trek through
					// "$1". Without an existing loaded file it is dropped, giving choices 0, 1 and
					// 3 at positions 0, 1 and 2.
					if (source != null && source.getFile().exists()) {
						choices = getResources().getStringArray(R.array.tracking_destination_choices);
						choices[2] = choices[2].replace("$1", source.getName());
					}
					else {
						String[] allChoices = getResources().getStringArray(R.array.tracking_destination_choices);
						// Positions shift here, so the click handler below uses items.length to
						// tell which list was shown.
						choices = new String[] {
								allChoices[0],
								allChoices[1],
								allChoices[3],
						};
					}

					final String[] items = choices;

					builder.setItems(choices, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// 0 asks for a new file name and 1 lets the user pick an existing
							// trek; both stop the service later, from the dialog callbacks.
							if (i == 0) {
								SaveAsDialog dialog = SaveAsDialog.newInstance(getString(R.string.ui_alertdialog_save_as_title), FileSystemHelper.getTreksFolder(MainActivity.this));
								dialog.show(getFragmentManager(), SAVE_TRACKING_IN_NEW_TREK_DIALOG);
							}
							else if (i == 1) {
								FilePickerDialog dialog = FilePickerDialog.newInstance("title", FileSystemHelper.getTreksFolder(MainActivity.this), new String[] { "kmz", "kml" });
								dialog.show(getFragmentManager(), SAVE_TRACKING_IN_EXISTING_TREK_DIALOG);
							}
							else if (i == 3 || (i == 2 && items.length == 3)) {
								// Stop without saving: the last choice is index 3 in the four-item
								// list and index 2 in the three-item one. A null destination makes
								// the stop receiver skip saving and only delete the temp files.
								_trackingServiceTrekFile = null;

								stopService(new Intent(MainActivity.this, TrackingService.class));
								_trackingButton.setImageResource(R.drawable.ic_action_rec_grey);
							}
							else if (i == 2 && items.length == 4 && source != null) {
								// Append to the loaded trek: the progress dialog stays until the
								// stop broadcast has been handled.
								_trackingServiceFinishedProgressDialog = ProgressDialog.show(MainActivity.this,
										getString(R.string.tracking_service_saving_dialog_title),
										getString(R.string.tracking_service_saving_dialog_message),
										true);
								// Copies the path into a new File for the stop receiver to use.
								_trackingServiceTrekFile = new File(source.getFile().getAbsolutePath());
								// False makes the stop receiver append with saveInKmz when the
								// file exists.
								_trackingServiceSaveTrackInNewTrekFile = false;

								stopService(new Intent(MainActivity.this, TrackingService.class));
								_trackingButton.setImageResource(R.drawable.ic_action_rec_grey);
							}
						}
					});
					builder.show();
				}
			}
		});

		// Runs when TrackingService broadcasts that it stopped; the extras point to the temp files
		// holding the recorded locations and time stamps.
		_trackingServiceDestroyedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				File locationsFile = (File) intent.getSerializableExtra("locations-file");
				File timeStampsFile = (File) intent.getSerializableExtra("time-stamps-file");

				// With a temp file missing, the only feedback is a toast, and only if the user had
				// chosen a destination.
				if (!locationsFile.exists() || !timeStampsFile.exists()) {
					if (_trackingServiceTrekFile != null) {
						Toast.makeText(MainActivity.this, R.string.tracking_service_empty_tracking_error, Toast.LENGTH_LONG).show();
					}
				}
				else {
					if (_trackingServiceTrekFile != null && locationsFile.exists() && timeStampsFile.exists()) {
						// A new trek, or a destination that doesn't exist, is written from scratch
						// with saveAsKmz; otherwise the track is added into the existing KMZ with
						// saveInKmz.
						if (_trackingServiceSaveTrackInNewTrekFile || _trackingServiceTrekFile == null || !_trackingServiceTrekFile.exists()){
							try {
								TrackingService.saveAsKmz(locationsFile, timeStampsFile, _trackingServiceTrekFile);
							}
							catch (IOException | ParserConfigurationException | TransformerException | SAXException e) {
								e.printStackTrace();
								Toast.makeText(MainActivity.this, R.string.tracking_service_saving_error, Toast.LENGTH_LONG).show();
							}
						}
						else {
							try {
								TrackingService.saveInKmz(locationsFile, timeStampsFile, _trackingServiceTrekFile);
							}
							catch (IOException | ParserConfigurationException | XPathExpressionException | SAXException | TransformerException | KmlFileParser.InvalidKmlFileException e) {
								e.printStackTrace();
								Toast.makeText(MainActivity.this, R.string.tracking_service_saving_error, Toast.LENGTH_LONG).show();
							}
						}

						// The trek is reloaded from the destination so the saved track appears,
						// even after a save error.
						_mapHandler.reloadTrek(_trackingServiceTrekFile, false);
					}

					// The temp files are deleted whether saving succeeded or not.
					if (!locationsFile.delete()) {
						Log.e("MainActivity", "Unable to delete locations file: " + locationsFile.getAbsolutePath());
					}

					if (!timeStampsFile.delete()) {
						Log.e("MainActivity", "Unable to time stamps file: " + timeStampsFile.getAbsolutePath());
					}
				}

				// The dialog is only shown on save paths; stopping without saving leaves it null
				// or from an earlier save.
				if (_trackingServiceFinishedProgressDialog != null) {
					_trackingServiceFinishedProgressDialog.dismiss();
				}

				// The live tracking polyline is hidden once recording has ended.
				_mapHandler.setTrackingPolylineVisible(false);
			}
		};

		_trackingServiceUpdateBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Location location = intent.getParcelableExtra("location");
				// Each location broadcast by the running service is appended to the live polyline.
				_mapHandler.addTrackingPolylinePoint(location);
			}
		};
	}

	private void initSearch() {
		// Built inside the initW3W callback, after the Google API client exists.
		_searchHandler = new SearchHandler(this, _mapHandler, _w3w, _googleApiClient);
	}

	private void initBulkDownloadModeHandler() {
		// The handler is given the map handler and this activity as listener for
		// onBulkDownloadStarted.
		_bulkDownloadModeHandler = new BulkDownloadModeHandler(this, _mapHandler, this);
		_bulkDownloadFinishedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reloading maps after a finished download makes the new offline map available.
				_mapHandler.reloadMaps();
			}
		};
	}

	private void initDrawer() {
		_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		_drawerList = (ListView) findViewById(R.id.left_drawer);
		_drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// Starts with an empty adapter; reloadDrawer fills it on every onCustomResume.
		_drawerList.setAdapter(new IconListAdapter(this, new ArrayList<IconListAdapter.IconListItem>()));
		_drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onDrawerItemSelected(position);
			}
		});

		// getSupportActionBar can be null when the theme has no action bar.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// Opening or closing the drawer re-prepares the options menu.
		_drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		_drawerLayout.setDrawerListener(_drawerToggle);
		// Syncs the hamburger indicator with the current drawer state.
		_drawerToggle.syncState();
	}

    /**
     * Asks each enabled plugin with PROVIDE_MARKERS for the markers inside the visible bounds; it
     * runs once, at the end of init.
     */
    private void initPluginsMarkers() {
        // Get points of interests and set new markers
        for (String pluginPackageName : PluginsHelper.getInstance(this).getEnabledPlugins()) {
            if (PluginsHelper.getInstance(this).getPluginCapabilities(pluginPackageName).contains(PluginsHelper.PluginCapability.PROVIDE_MARKERS)) {
                LatLngBounds bounds = _mapHandler.getBounds();
                // The corners are rebuilt from the bounds: top-left is (north, west), bottom-right
                // is (south, east).
                Coordinate topLeft = new Coordinate(bounds.northeast.latitude, bounds.southwest.longitude);
                Coordinate bottomRight = new Coordinate(bounds.southwest.latitude, bounds.northeast.longitude);

                _mapHandler.loadPluginMarkers(pluginPackageName, PluginsHelper.getInstance(this).getMarkers(pluginPackageName, topLeft, bottomRight));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without usable Play services the method returns before setContentView, leaving every
        // view and handler null; onPause catches the resulting NullPointerException.
        if (!(checkPlayServices())) {
            return;
        }

        setContentView(R.layout.activity_main);

        // Checked before any view exists; onInternetAccessAcquired skips the null handlers and
        // still notifies plugins.
        _hasInternetAccess = Utils.hasInternetAccess(this);
        if (_hasInternetAccess) {
            onInternetAccessAcquired();
        }
        // Registered in onCustomResume. It acts only on a change, with the new state stored
        // afterwards.
        _networkConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean hasInternetAccess = Utils.hasInternetAccess(MainActivity.this);
                if (!_hasInternetAccess && hasInternetAccess) {
                    onInternetAccessAcquired();
                } else if (_hasInternetAccess && !hasInternetAccess) {
                    onInternetAccessLost();
                }
                _hasInternetAccess = hasInternetAccess;
            }
        };

        // Pattern taken from a resource so the time stamp format follows the app's locale strings.
        _df = new SimpleDateFormat(getString(R.string.common_date_time_format), Locale.getDefault());

        initWhatsUpDialog();
        initAssets();
        initAds();
        initShowcase();
        initTilesCache();
        // Created last; the remaining setup waits for onMapReady.
        initMapHandler(savedInstanceState);
    }

    @Override protected void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        if (_mapHandler != null) {
            // The map handler's state goes into the bundle before the superclass saves the view
            // hierarchy; onCreate hands it back, and onMapReady skips intent handling when it is
            // non-null.
            _mapHandler.onSaveInstanceState(savedInstanceState);
        }
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (_isInitDone) {
            // The bulk download overlay gets the new configuration before the ad is rebuilt.
            _bulkDownloadModeHandler.onConfigurationChanged(newConfig);

            if (Utils.isRunningFreeVersion(this)) {
                // loadAd replaces the current AdView with a new one.
                loadAd();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Until initialization is done, the handlers and views used below may not exist yet
        if (_isInitDone) {
            // Back press precedence: bulk download mode, the info panel, the drawer, search mode,
            // edition mode, and only then the default back behavior.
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
        // Cleared first, so the end of onMapReady won't call onCustomResume while paused.
        _hasOnResumeBeenCalled = false;

        try {
            // The live polyline is dropped here; onCustomResume rebuilds it from the service's
            // recorded points when tracking still runs.
            _mapHandler.clearTrackingPolyline();
            _mapHandler.setTrackingPolylineVisible(false);
            if (Utils.isRunningFreeVersion(this)) {
                _adView.pause();
            }
            // Location updates stop while paused; onCustomResume restarts them if a location mode
            // was requested.
            _gpsHelper.stopRequestingLocationUpdates();
            _gpsHelper.stopRequestingProvidersStatusChanges();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_trackingServiceDestroyedBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_trackingServiceUpdateBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_bulkDownloadFinishedBroadcastReceiver);
            this.unregisterReceiver(_networkConnectionReceiver);
            // Disconnected here and reconnected in onCustomResume.
            _googleApiClient.disconnect();
        } catch (NullPointerException | IllegalArgumentException | IllegalStateException e) {
            // NullPointerException : a member is null because the activity is not properly launched
            // IllegalArgumentException : a broadcast/network receiver is not registered
            // IllegalStateException : a broadcast/network receiver is not registered
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before the check so the end of onMapReady can run onCustomResume itself when init
        // finishes later.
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
        // Receivers and clients released in onPause are registered again here, the counterpart of
        // each step there.
        this.registerReceiver(_networkConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        _googleApiClient.reconnect();
        _gpsHelper.startRequestingProvidersStatusChanges();

        // Updates restart only if a location mode was requested and a provider is enabled. The
        // marker is hidden until the first fix arrives through onFirstLocationUpdate; otherwise
        // the state falls back to OFF.
        if (_gpsHelper.isAnyProviderEnabled()
                && (_userLocationRequestedState == UserLocationState.SHOW_USER_POSITION || _userLocationRequestedState == UserLocationState.TRACK_USER_POSITION)) {
            _userLocationSearching = true;
            _gpsHelper.startRequestingLocationUpdates(PreferencesHelper.getGpsMinUpdateTime(this), PreferencesHelper.getGpsMinUpdateDistance(this));
            _mapHandler.hideUserLocationMarker();
        } else {
            _userLocationRequestedState = UserLocationState.OFF;
            _mapHandler.hideUserLocationMarker();
        }
        updateLocationButtonImage();
        // The action strings must match those broadcast by TrackingService and the bulk download
        // service.
        LocalBroadcastManager.getInstance(this).registerReceiver(_trackingServiceDestroyedBroadcastReceiver, new IntentFilter("tracking-service-stopped"));
        LocalBroadcastManager.getInstance(this).registerReceiver(_trackingServiceUpdateBroadcastReceiver, new IntentFilter("tracking-service-update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(_bulkDownloadFinishedBroadcastReceiver, new IntentFilter("BULK_DOWNLOAD_FINISHED_BROADCAST"));
        if (TrackingService.isRunning(this)) {
            Intent trackingServiceIntent = new Intent(this, TrackingService.class);
            // Flags 0 binds only to an already running service without creating it; binding and
            // unbinding both use the application context, as they must use the same one.
            getApplicationContext().bindService(trackingServiceIntent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    final TrackingService service = ((TrackingService.TrackingServiceBinder) binder).getService();
                    final ServiceConnection connection = this;

                    AsyncTask<Void, Void, ArrayList<Location>> init = new AsyncTask<Void, Void, ArrayList<Location>>() {
                        @Override
                        protected ArrayList<Location> doInBackground(Void... params) {
                            // Recorded points are flushed before reading, then the service is
                            // unbound as soon as they are copied.
                            service.flushLocations();
                            ArrayList<Location> locations = service.getLocations();
                            getApplicationContext().unbindService(connection);

                            return locations;
                        }

                        @Override
                        protected void onPostExecute(ArrayList<Location> locations) {
                            _trackingButton.setImageResource(R.drawable.ic_action_rec_red);
                            // Points are only drawn when some were recorded; the red icon is set
                            // either way since the service runs.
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

        // Rebuilt on every resume so plugin entries follow plugins installed or removed meanwhile.
        reloadDrawer();

        // Keep the screen on if requested
        if (PreferencesHelper.mustKeepScreenOn(this)) {
            // Only adds the flag; it is cleared by onSharedPreferenceChanged when the preference
            // is turned off.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDestroy() {
        if (Utils.isRunningFreeVersion(this)) {
            if (_adView != null) {
                // _adView is null if the free build never reached loadAd.
                _adView.destroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public ActionMode startSupportActionMode(@NonNull ActionMode.Callback callback) {
        ActionMode actionMode = super.startSupportActionMode(callback);
        if (actionMode != null) {
            // Invalidating at once runs onPrepareActionMode, which inflates the menu matching the
            // current selection.
            actionMode.invalidate();
        }
        return actionMode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission counts as granted only if every result is PERMISSION_GRANTED; an empty
        // results array leaves it true.
        boolean isPermissionGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isPermissionGranted = false;
                break;
            }
        }

        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION_TO_SHOW_USER_LOCATION:
                if (isPermissionGranted) {
                    showUserLocation();
                } else {
                    Toast.makeText(this, R.string.denied_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_LOCATION_PERMISSION_TO_START_TRACKING:
                if (isPermissionGranted) {
                    startTracking();
                } else {
                    Toast.makeText(this, R.string.denied_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_TO_LOAD_GPX_TREK_FROM_EXTERNAL_STORAGE:
                if (isPermissionGranted) {
                    // Re-reads the launching intent, whose file URI was set aside when the
                    // permission had to be requested.
                    Intent intent = getIntent();

                    Uri locationUri = intent.getData();
                    File locationFile = new File(locationUri.getPath());
                    // Every "gpx" in the name becomes "kmz": "walk.gpx" gives "walk.kmz", and
                    // "gpxtrek.gpx" gives "kmztrek.kmz".
                    String fileName = locationFile.getName().replace("gpx", "kmz");

                    SaveAsDialog dialog = SaveAsDialog.newInstance(MainActivity.this,
                            R.string.main_activity_gpx_file_handling_import_and_convert_trek_title,
                            R.string.main_activity_gpx_file_handling_import_and_convert_trek_message,
                            FileSystemHelper.getTreksFolder(MainActivity.this),
                            fileName);
                    dialog.show(this.getFragmentManager(), IMPORT_AND_CONVERT_GPX_FILE_DIALOG);
                } else {
                    Toast.makeText(this, R.string.denied_permission_write_external_storage, Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_DOWNLOAD_MAP:
                if (isPermissionGranted) {
                    _bulkDownloadModeHandler.startBulkDownloadMode();
                    invalidateOptionsMenu();
                } else {
                    Toast.makeText(this, R.string.denied_permission_write_external_storage, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // Other request codes belong to the map handler, which gets the computed grant
                // flag.
                _mapHandler.onRequestPermissionsResult(requestCode, permissions, grantResults, isPermissionGranted);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Until initialization is done, the handlers and views used below may not exist yet
        if (_isInitDone) {
            switch (requestCode) {
                // The trek screen may delete or rename the loaded file, so the trek is closed if
                // its file is gone; then the trek picked there, if any, is opened.
                case TREKS_ACTIVITY:
                    FileSource fileSource = null;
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

                    if (resultCode == TreksActivity.ACTIVITY_RESULT_OPEN_TREK) {
                        File selectedFile = (File) data.getSerializableExtra("EXTRA_TREK_FILE");
                        _mapHandler.loadTrek(selectedFile, true);
                    }
                    break;
                case MAPS_ACTIVITY:
                    // Only a result asking for a reload refreshes maps, attribution and bulk mode;
                    // other results change nothing.
                    if (resultCode == RESULT_MUST_RELOAD_MAPS) {
                        _mapHandler.reloadMaps();
                        BaseMapSource baseMapSource = _mapHandler.getBaseMapSource();
                        if (baseMapSource.getAttribution() != null) {
                            // Retrieve primary color and convert it into an hex ARGB code (e.g. F2357C)
                            // (we remove the two first letters as we'll not need to see Alpha)
                            int color = Utils.getColor(this, R.color.colorPrimary);
                            String colorStr = Utils.androidColorToArgb(color).substring(2);

                            _attributionWebView.setVisibility(View.VISIBLE);
                            // The attribution HTML is wrapped in a page right-aligning 10 px text
                            // vertically centered, with links in the primary color.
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
                case ANDROID_GPS_SETTINGS_ACTIVITY:
                    // If a location provider is enabled now, track the user position
                    if (_gpsHelper.isAnyProviderEnabled()) {
                        // Returning from settings with a provider on starts following the user
                        // right away.
                        _userLocationRequestedState = UserLocationState.TRACK_USER_POSITION;
                        updateLocationButtonImage();
                        _gpsHelper.startRequestingLocationUpdates(PreferencesHelper.getGpsMinUpdateTime(this), PreferencesHelper.getGpsMinUpdateDistance(this));
                    }
                    break;
                case PLUGINS_ACTIVITY:
                    // If no base map source is displayed anymore and no enabled plugin displays one, display the base map source with id 5
                    if (SQLiteHelper.getInstance(this).getDisplayedBaseMapSource() == null) {
                        boolean doesPluginProvideBasemapSources = false;
                        for (String pluginPackageName : PluginsHelper.getInstance(this).getPlugins()) {
                            // A plugin counts only if it can provide base map sources, is enabled
                            // and currently has a displayed one.
                            if (PluginsHelper.getInstance(this).getPluginCapabilities(pluginPackageName).contains(PluginsHelper.PluginCapability.PROVIDE_BASE_MAP_SOURCES) && PluginsHelper.getInstance(this).isPluginEnabled(pluginPackageName) && PluginsHelper.getInstance(this).getDisplayedBaseMapSourceFromPlugin(pluginPackageName) != null) {
                                doesPluginProvideBasemapSources = true;
                                break;
                            }
                        }
                        if (!doesPluginProvideBasemapSources) {
                            SQLiteHelper.getInstance(this).setDisplayedBaseMapSource(SQLiteHelper.getInstance(this).getBaseMapSourceWithId(5L));
                        }
                    }

                    // Maps are reloaded in any case, since plugins may have been enabled or
                    // disabled.
                    _mapHandler.reloadMaps();
                    break;
                // A plugin picker returns the trek as a URI in the result data; no URI means
                // nothing is loaded.
                case PICK_TREK_ACTIVITY:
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

    private ArrayList<IconListAdapter.IconListItem> getDrawerItems() {
        // Builds the items and the two position maps together. With no plugins: 0 maps, 1 treks, 2
        // separator, 3 settings, 4 plugins, 5 separator, 6 tutorial, 7 about, 8 feedback, then 9
        // separator and 10 migration when shown. Each plugin entry shifts later positions by one.
        int index = 0;
        ArrayList<IconListAdapter.IconListItem> items = new ArrayList<>();
        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_maps), R.drawable.ic_action_map_dark, true));
        _menuItemsInternalActions.put(index++, MAPS_ACTIVITY);

        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_treks), R.drawable.ic_action_trek_dark, true));
        _menuItemsInternalActions.put(index++, TREKS_ACTIVITY);

        ArrayList<String> plugins = PluginsHelper.getInstance(this).getPlugins();
        for (String pluginPackageName : plugins) {
            if (PluginsHelper.getInstance(this).getPluginCapabilities(pluginPackageName).contains(PluginsHelper.PluginCapability.PICK_TREK)) {
                Object[] pluginItemMenu = PluginsHelper.getInstance(this).getPickTrekMenuEntry(pluginPackageName);
                if (pluginItemMenu != null) {
                    final String title = (String) pluginItemMenu[0];
                    final byte[] icon = (byte[]) pluginItemMenu[1];
                    // The plugin supplies its icon as encoded image bytes, decoded into a bitmap
                    // here.
                    Bitmap iconBitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                    items.add(new IconListAdapter.IconListItem(title, iconBitmap, true));
                    _menuItemsInternalActions.put(index++, PICK_TREK_ACTIVITY);
                    // index - 1 is the position just assigned, so both maps share the key.
                    _menuItemsPluginActions.put(index - 1, pluginPackageName);
                }
            }
        }

        // Add separator
        items.add(new IconListAdapter.IconListItem());
        // A separator takes a list position but gets no action entry.
        index++;

        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_settings), R.drawable.ic_action_settings_dark, true));
        _menuItemsInternalActions.put(index++, PREFERENCES_ACTIVITY);

        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_plugins), R.drawable.ic_action_plugin_dark, true));
        _menuItemsInternalActions.put(index++, PLUGINS_ACTIVITY);

        // Add separator
        items.add(new IconListAdapter.IconListItem());
        index++;

        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_tutorial), R.drawable.ic_action_tutorial_dark, true));
        _menuItemsInternalActions.put(index++, TUTORIAL_ACTIVITY);

        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_about), R.drawable.ic_action_about_dark, true));
        _menuItemsInternalActions.put(index++, ABOUT_ACTIVITY);

        items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_feedback), R.drawable.ic_action_star_filled_dark, true));
        _menuItemsInternalActions.put(index++, FEEDBACK_ACTIVITY);

        if (!Utils.isRunningFreeVersion(this) && Utils.isAppInstalled(this, "com.at.ewalk.free")) {
            items.add(new IconListAdapter.IconListItem());
            index++;

            items.add(new IconListAdapter.IconListItem(getString(R.string.drawer_menu_item_migration_assistant), R.drawable.ic_action_migration_dark, true));
            // Last entry, so index is not advanced.
            _menuItemsInternalActions.put(index, MIGRATION_ASSISTANT_ACTIVITY);
        }

        return items;
    }

    private void onDrawerItemSelected(int position) {
        // The position is mapped to an action code by the table getDrawerItems built.
        int activity = _menuItemsInternalActions.get(position);
        switch (activity) {
            case MAPS_ACTIVITY:
                Intent intentMap = new Intent(this, MapsActivity.class);
                startActivityForResult(intentMap, MAPS_ACTIVITY);
                break;
            case TREKS_ACTIVITY:
                Intent intentTreks = new Intent(this, TreksActivity.class);
                startActivityForResult(intentTreks, TREKS_ACTIVITY);
                break;
            case PICK_TREK_ACTIVITY:
                String packageName = _menuItemsPluginActions.get(position);

                try {
                    // The plugin is targeted by package with a fixed action; the extra tells it
                    // that it was started from this app, and a plugin without a matching activity
                    // gets a toast.
                    Intent pickTrekIntent = new Intent("com.at.ewalk.PICK_TREK");
                    pickTrekIntent.setPackage(packageName);
                    pickTrekIntent.putExtra("started-from-ewalk", true);
                    startActivityForResult(pickTrekIntent, PICK_TREK_ACTIVITY);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, R.string.main_activity_pick_activity_intent_not_found_for_plugin_toast_message, Toast.LENGTH_LONG).show();
                }
                break;
            case PREFERENCES_ACTIVITY:
                Intent intentPreferences = new Intent(this, PreferencesActivity.class);
                startActivityForResult(intentPreferences, PREFERENCES_ACTIVITY);
                break;
            case PLUGINS_ACTIVITY:
                Intent intentPlugins = new Intent(this, PluginsActivity.class);
                startActivityForResult(intentPlugins, PLUGINS_ACTIVITY);
                break;
            case TUTORIAL_ACTIVITY:
                Intent intentTutorial = new Intent(this, TutorialActivity.class);
                intentTutorial.putExtra("EXTRA_MUST_SHOW_MIGRATION_ASSISTANT_TUTORIAL", false);
                startActivity(intentTutorial);
                break;
            case ABOUT_ACTIVITY:
                Intent webviewIntent = new Intent(this, WebViewActivity.class);
                webviewIntent.putExtra("title", getString(R.string.webview_activity_title_about));
                webviewIntent.putExtra("html-file", "html/pages/about.html");
                startActivity(webviewIntent);
                break;
            case FEEDBACK_ACTIVITY:
                Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
                startActivity(feedbackIntent);
                break;
            case MIGRATION_ASSISTANT_ACTIVITY:
                Intent intentMigrationAssistant = new Intent(this, MigrationAssistantActivity.class);
                startActivityForResult(intentMigrationAssistant, MIGRATION_ASSISTANT_ACTIVITY);
                break;
        }

        // clear the selection, then close the drawer
        _drawerList.clearChoices();
        // The selection is cleared and the drawer closed whatever entry was picked.
        _drawerList.requestLayout();
        _drawerLayout.closeDrawer(_drawerList);
    }



    // Called to lock the drawer (disables Navigation drawer)
    public void lockDrawer() {
        _drawerToggle.setDrawerIndicatorEnabled(false); // disable "hamburger to arrow" drawable
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); // disable "gesture"
    }


    // Called to unlock the drawer (enables Navigation drawer)
    public void unlockDrawer() {
        _drawerToggle.setDrawerIndicatorEnabled(true);
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }


    private void reloadDrawer() {
        IconListAdapter adapter = (IconListAdapter)_drawerList.getAdapter();
        // Adapter contents are replaced wholesale; the position maps are overwritten entry by
        // entry in getDrawerItems.
        adapter.clear();
        adapter.addAll(getDrawerItems());
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The listener is registered at the end of init, so _mapHandler exists when this runs.
        if (key.equals(PreferencesHelper.MAP_OPTIMISE_MAP_DISPLAYING_FOR_HIGH_RESOLUTION_DEVICES)) {
            _mapHandler.reloadMaps();
        } else if (key.equals(PreferencesHelper.MAP_KEEP_SCREEN_ON)) {
            if (PreferencesHelper.mustKeepScreenOn(MainActivity.this)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated here; onPrepareOptionsMenu fills the menu once init is done.
        _menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before init the menu stays empty.
        if (_isInitDone) {
            _menu.clear();
            if (_bulkDownloadModeHandler.isInBulkDownloadMode()) {
                getMenuInflater().inflate(R.menu.main_activity_menu_in_bulk_download_mode, _menu);
                for (int i = 0; i < _menu.size(); i++) {
                    setMenuItemEnabled(_menu.getItem(i), true);
                }
            } else {
                if (_mapHandler.isTrekFileLoaded()) {
                    boolean internalTrek = false;
                    if (_mapHandler.getKmlFile().getSource() instanceof FileSource) {
                        FileSource fileSource = (FileSource)_mapHandler.getKmlFile().getSource();
                        // A trek is internal when its absolute path starts with the treks folder
                        // path; other files and non-file sources get the external-trek menu.
                        internalTrek = fileSource.getFile().getAbsolutePath().startsWith(FileSystemHelper.getTreksFolder(this).getAbsolutePath());
                    }
                    if (internalTrek) {
                        getMenuInflater().inflate(R.menu.main_activity_menu, _menu);
                        for (int i = 0; i < _menu.size(); i++) {
                            setMenuItemEnabled(_menu.getItem(i), true);
                        }
                    } else {
                        // external trek
                        getMenuInflater().inflate(R.menu.main_activity_menu_external_trek_loaded, _menu);
                        for (int i = 0; i < _menu.size(); i++) {
                            setMenuItemEnabled(_menu.getItem(i), true);
                        }
                    }
                } else {
                    getMenuInflater().inflate(R.menu.main_activity_menu, _menu);
                    for (int i = 0; i < _menu.size(); i++) {
                        setMenuItemEnabled(_menu.getItem(i), true);
                    }

                    // With no trek loaded, the close and edit items are shown greyed out.
                    MenuItem removeTrekFileItem = _menu.findItem(R.id.main_activity_menu_action_close_trek);
                    MenuItem editTrekFileItem = _menu.findItem(R.id.main_activity_menu_action_edit_trek);
                    setMenuItemEnabled(removeTrekFileItem, false);
                    setMenuItemEnabled(editTrekFileItem, false);
                }
            }
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle your other action bar items...
        // close drawer
        if (_drawerLayout.isDrawerOpen(Gravity.START)) {
            // Any action bar click also closes an open drawer.
            _drawerLayout.closeDrawer(Gravity.START);
        }

        // handle action bar items clicks
        int id = item.getItemId();
        // Each item delegates to a handler and returns true; unknown ids go to the superclass.
        if (id == R.id.main_activity_menu_action_load_trek) {
            onLoadTrekButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_enter_bulk_download_mode) {
            onEnterBulkDownloadModeButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_new_trek) {
            onNewTrekButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_edit_trek) {
            onEditTrekButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_import_trek) {
            onImportTrekButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_close_trek) {
            onCloseTrekButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_zoom_to_offline_map) {
            onZoomToAnOfflineMapButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_help) {
            onHelpButtonClicked();
            return true;
        } else if (id == android.R.id.home) {
            onHomeButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_cancel_bulk_download) {
            onCancelBulkDownloadButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_start_bulk_download) {
            onStartBulkDownloadButtonClicked();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void setMenuItemEnabled(MenuItem item, boolean enabled) {
        item.setEnabled(enabled);
        if (item.getIcon() != null) {
            // The icon is mutated first so changing its alpha does not affect other users of the
            // same drawable; 255 is opaque, 130 dims it.
            item.getIcon().mutate().setAlpha(enabled ? 255 : 130);
        }
    }


    public void clearMenu() {
        _menu.clear();
    }


    public void stopActionMode() {
        if (_actionMode != null) {
            _actionMode.finish();
        }
    }



    /**
     * Checks run in order, each showing a dialog and stopping: no base map, bulk download not
     * allowed, a download already running, the downloadable zoom range, then the source zoom
     * range. Only when all pass is the mode started.
     */
    private void onEnterBulkDownloadModeButtonClicked() {

        // Both refusal dialogs offer a button opening MapsActivity, whose result comes back to
        // onActivityResult.
        if (_mapHandler.getBaseMapSource().getType() == BaseMapSource.Type.NONE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.main_activity_start_bulk_download_no_base_map_alert_title);
            builder.setMessage(R.string.main_activity_start_bulk_download_no_base_map_alert_message);

            builder.setPositiveButton(R.string.common_ok, null);

            builder.setNegativeButton(R.string.main_activity_start_bulk_download_no_base_map_alert_negative_button_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intentMap = new Intent(MainActivity.this, MapsActivity.class);
                    startActivityForResult(intentMap, MAPS_ACTIVITY);
                }
            });

            builder.show();

        } else if (!_mapHandler.getBaseMapSource().isBulkDownloadAllowed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.main_activity_start_bulk_download_forbidden_alert_title);
            builder.setMessage(R.string.main_activity_start_bulk_download_forbidden_alert_message);

            builder.setPositiveButton(R.string.common_ok, null);

            builder.setNegativeButton(R.string.main_activity_start_bulk_download_forbidden_alert_negative_button_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intentMap = new Intent(MainActivity.this, MapsActivity.class);
                    startActivityForResult(intentMap, MAPS_ACTIVITY);
                }
            });

            builder.show();
        } else if (BulkDownloadService.isRunning(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_activity_start_bulk_download_already_running_alert_title);
            builder.setMessage(R.string.main_activity_start_bulk_download_already_running_alert_message);
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.show();

        } else {

            // check zoom level vs map source capabilities
            if (_mapHandler.getBaseMapSource().getMaxDownloadableZoomLevel() != null) {
                // Limits are lowered by one when mustShowTilesOfNextZoomLevel() is true. With a
                // downloadable maximum of 15 in that mode, zoom 15 is refused because 15 > 14, and
                // the message asks to zoom out to 14.
                int currentZoom = (int) _mapHandler.getCurrentZoomLevel();
                int maxZoom = _mapHandler.getBaseMapSource().getMaxDownloadableZoomLevel();
                if (currentZoom > maxZoom + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_for_download_at_this_zoom_level_alert_title);
                    // The number put in place of "$1" is the same adjusted limit that failed the
                    // test.
                    builder.setMessage(getString(R.string.main_activity_start_bulk_download_map_unavailable_for_download_at_this_zoom_level_alert_please_zoom_out_message).replaceAll("\\$1", "" + (_mapHandler.getBaseMapSource().getMaxDownloadableZoomLevel() + (!_mapHandler.mustShowTilesOfNextZoomLevel() ? 0 : -1))));
                    builder.setNegativeButton(R.string.common_cancel, null);
                    builder.show();
                    return;
                }
            }

            if (_mapHandler.getBaseMapSource().getMinDownloadableZoomLevel() != null) {
                int currentZoom = (int) _mapHandler.getCurrentZoomLevel();
                int minZoom = _mapHandler.getBaseMapSource().getMinDownloadableZoomLevel();
                // Same adjustment for the minimum: with minimum 8 in that mode, zoom 6 is refused
                // (6 < 7) and the message names 7.
                if (currentZoom < minZoom + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_for_download_at_this_zoom_level_alert_title);
                    builder.setMessage(getString(R.string.main_activity_start_bulk_download_map_unavailable_for_download_at_this_zoom_level_alert_please_zoom_in_message).replaceAll("\\$1", "" + (_mapHandler.getBaseMapSource().getMinDownloadableZoomLevel() + (!_mapHandler.mustShowTilesOfNextZoomLevel() ? 0 : -1))));
                    builder.setNegativeButton(R.string.common_cancel, null);
                    builder.show();
                    return;
                }
            }

            // The source's own zoom range is checked after the downloadable one.
            int currentZoom = (int) _mapHandler.getCurrentZoomLevel();
            int maxZoom = _mapHandler.getBaseMapSource().getMaxZoomLevel();
            if (currentZoom > maxZoom + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_title);
                builder.setMessage(getString(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_please_zoom_out_message).replaceAll("\\$1", "" + (_mapHandler.getBaseMapSource().getMaxZoomLevel() + (!_mapHandler.mustShowTilesOfNextZoomLevel() ? 0 : -1))));
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.show();

            } else {

                int currentZoom2 = (int) _mapHandler.getCurrentZoomLevel();
                int minZoom2 = _mapHandler.getBaseMapSource().getMinZoomLevel();
                if (currentZoom2 < minZoom2 + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_title);
                    builder.setMessage(getString(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_please_zoom_in_message).replaceAll("\\$1", "" + (_mapHandler.getBaseMapSource().getMinZoomLevel() + (!_mapHandler.mustShowTilesOfNextZoomLevel() ? 0 : -1))));
                    builder.setNegativeButton(R.string.common_cancel, null);
                    builder.show();

                } else {

                    // The panel is hidden first so it does not cover the bulk download overlay.
                    if (_isAdditionalInfosVisible) {
                        hideAdditionalInfos();
                        _mapHandler.hidePointOfInterestMarker();
                    }

                    // Storage permission is only required for PLUGIN base map sources; if it has
                    // to be requested, onRequestPermissionsResult starts the mode on grant.
                    if (_mapHandler.getBaseMapSource().getType() != BaseMapSource.Type.PLUGIN || Utils.checkOrRequestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_DOWNLOAD_MAP)) {
                        _bulkDownloadModeHandler.startBulkDownloadMode();
                        invalidateOptionsMenu();
                    }

                }
            }
        }
    }

    private void onNewTrekButtonClicked() {
        SaveAsDialog dialog = SaveAsDialog.newInstance(getString(R.string.ui_alertdialog_save_as_title),
                FileSystemHelper.getTreksFolder(this));
        // The chosen name comes back in onDestinationSelected, which creates the trek and starts
        // edition mode.
        dialog.show(getFragmentManager(), NEW_TREK_DIALOG);
    }

    private void onLoadTrekButtonClicked() {
        File rootFolder = FileSystemHelper.getTreksFolder(this);
        // With no KML or KMZ file in the treks folder, a message dialog replaces the picker.
        if (FileSystemHelper.getFilesInFolder(rootFolder, false, new String[]{"kml", "kmz"}).isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_activity_load_trek_file_alert_no_trek_title);
            builder.setMessage(R.string.main_activity_load_trek_file_alert_no_trek_message);
            builder.show();

        } else {
            FilePickerDialog dialog = FilePickerDialog.newInstance(this,
                    R.string.main_activity_load_trek_file_alert_root_folder_name,
                    rootFolder,
                    new String[]{"kml", "kmz"});
            dialog.show(getFragmentManager(), OPEN_TREK_DIALOG);
        }
    }

    private void onEditTrekButtonClicked() {
        // hide additional infos if they are visible
        if (_isAdditionalInfosVisible) {
            hideAdditionalInfos();
            _mapHandler.hidePointOfInterestMarker();
        }

        // must convert kml file to kmz ?
        boolean mustConvertToKmz = _mapHandler.getKmlFile().getSource() instanceof FileSource && !_mapHandler.getKmlFile().getSource().isKmz();
        // Editing works on KMZ files; a KML file must first be converted, in place or under a new
        // name, and an IOException leaves edition mode off.
        if (mustConvertToKmz) {
            KmlToKmzFileConversionDialog dialog = KmlToKmzFileConversionDialog.newInstance(((FileSource)_mapHandler.getKmlFile().getSource()).getFile());
            dialog.setListener(new KmlToKmzFileConversionDialog.KmlToKmzFileConversionListener() {
                @Override
                public void onPositiveButtonClick() {
                    try {
                        _mapHandler.getKmlFileInfos().convertSourceFileToKmz();
                        // The loaded trek is repointed at the converted KMZ so later saves go
                        // there.
                        _mapHandler.getKmlFile().setSource(_mapHandler.getKmlFileInfos().getSource());
                        // The action mode is started before the handler enters edition mode, in
                        // both conversion paths and the direct path.
                        _actionMode = startSupportActionMode(_actionModeCallback);
                        _mapHandler.startEditionMode();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPositiveButtonClickWithNewName(File destinationFile) {
                    try {
                        _mapHandler.getKmlFileInfos().convertSourceFileToKmz(destinationFile);
                        _mapHandler.getKmlFile().setSource(_mapHandler.getKmlFileInfos().getSource());
                        _actionMode = startSupportActionMode(_actionModeCallback);
                        _mapHandler.startEditionMode();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            dialog.show(getFragmentManager(), "");

        } else {
            _actionMode = startSupportActionMode(_actionModeCallback);
            _mapHandler.startEditionMode();
        }
    }

    private void onImportTrekButtonClicked() {
        // The external trek's own name is offered as the default name in the treks folder.
        String fileName = _mapHandler.getKmlFile().getSource().getName();
        SaveAsDialog dialog = SaveAsDialog.newInstance(getString(R.string.ui_alertdialog_save_as_title),
                null, FileSystemHelper.getTreksFolder(this), fileName);
        dialog.show(getFragmentManager(), IMPORT_EXTERNAL_TREK_DIALOG);
    }

    private void onCloseTrekButtonClicked() {
        if (_isAdditionalInfosVisible && _isAdditionalInfosRelativeToTrek)
            hideAdditionalInfos();

        // The menu is re-prepared since no trek is loaded now.
        _mapHandler.closeTrek();
        invalidateOptionsMenu();
    }

    private void onZoomToAnOfflineMapButtonClicked() {
        // The displayed offline maps from the database and from every plugin are merged into one
        // list whose order matches the dialog items.
        final ArrayList<OfflineMapSource> displayedOfflineMapSources = SQLiteHelper.getInstance(MainActivity.this).getDisplayedOfflineMapSources();
        for (String pluginPackageName : PluginsHelper.getInstance(this).getPlugins()) {
            displayedOfflineMapSources.addAll(PluginsHelper.getInstance(this).getDisplayedOfflineMapSourcesFromPlugin(pluginPackageName));
        }
        CharSequence[] sourcesTitles = new CharSequence[displayedOfflineMapSources.size()];
        for (int i = 0; i < displayedOfflineMapSources.size(); i++)
            sourcesTitles[i] = displayedOfflineMapSources.get(i).getTitle();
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
                    // This is the rule used elsewhere for mustShowTilesOfNextZoomLevel: 256x256
                    // tiles, a high-density screen and the optimisation preference all on.
                    if (source.getTileSize().getWidth() == 256 && source.getTileSize().getHeight() == 256
                            && isHighDensityScreenDevice
                            && mustOptimiseMapDisplayingForHighResolutionDevices)
                        mustShowTilesOfNextZoomLevel = true;
                    else
                        mustShowTilesOfNextZoomLevel = false;
                    // The target is the middle of the map bounds: south 45 and north 46 give
                    // latitude 45.5.
                    double centerLatitude = (source.getSouth() + source.getNorth()) / 2;
                    double centerLongitude = (source.getWest() + source.getEast()) / 2;
                    // The zoom is the source's minimum, one less in that mode: minimum 12 gives
                    // 11.
                    _mapHandler.animateToPosition(centerLatitude, centerLongitude, source.getMinZoomLevel() - (mustShowTilesOfNextZoomLevel ? 1 : 0));
                    // The map moved away from the user, so following stops but the position stays
                    // shown.
                    if (_userLocationRequestedState != UserLocationState.OFF) { // The map moved away from the user, so stop following the user position and only keep showing it
                        _userLocationRequestedState = UserLocationState.SHOW_USER_POSITION;
                        updateLocationButtonImage();
                    }
                }
            });
            builder.show();
        } else {
            // Offline maps exist but none is displayed: a plain message. No offline maps at all: a
            // message with the download icon.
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
                // The dialog is built only when the icon resolves; otherwise nothing is shown.
                if (icon != null) {
                    icon.setBounds(0, 0, messageTextView.getLineHeight(), messageTextView.getLineHeight());
                    ImageSpan imageSpan = new ImageSpan(icon);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                    int index = text.indexOf("$1"); // Look for "$1"
                    // The icon span replaces the two characters of "$1" in the message, sized to
                    // one text line.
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
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", getString(R.string.webview_activity_title_help));
        intent.putExtra("html-file", "html/pages/help_main_activity.html");
        startActivity(intent);
    }

    private void onHomeButtonClicked() {
        // The home button only leaves search mode; drawer toggling is handled earlier by
        // _drawerToggle.
        if (_searchHandler != null && _searchHandler.isInSearchMode())
            _searchHandler.stopSearchMode();
    }

    private void onCancelBulkDownloadButtonClicked() {
        _bulkDownloadModeHandler.stopBulkDownloadMode();
        invalidateOptionsMenu();
    }

    private void onStartBulkDownloadButtonClicked() {
        // Zoom is checked again because it may have changed since bulk mode was entered: source
        // maximum, source minimum, downloadable maximum, downloadable minimum, each lowered by one
        // in next-zoom-level mode. The first two messages name the downloadable limit when the
        // source sets one.
        if ((int)_mapHandler.getCurrentZoomLevel() > _mapHandler.getBaseMapSource().getMaxZoomLevel() + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
            // The current base map source doesn't have any tiles/is not available any more for the current zoom level => we can't download it
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_title);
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
            // Only when every range check passes does the download start.
            _bulkDownloadModeHandler.startBulkDownload();
        }
    }

    private void onUndoButtonClicked() {
        if (!_undoActions.isEmpty()) {
            // Pops the newest action, moves it onto the redo stack, and asks the handler to revert
            // it.
            EditionModeAction action = _undoActions.get(_undoActions.size() - 1);
            _undoActions.remove(_undoActions.size() - 1);
            _redoActions.add(action);
            _mapHandler.undoAction(action);
            // Invalidating updates the enabled state of the undo and redo items.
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
        // The width is truncated to an int for the dialog, such as 4.7 to 4.
        PolylineAttributesEditionDialog dialog = PolylineAttributesEditionDialog.newInstance(color, (int) width);
        dialog.setListener(new PolylineAttributesEditionDialog.PolylineAttributesEditionDialogListener() {
            @Override
            public void onPositiveButtonClicked(int color, int width) {
                // The handler setter takes the width before the color, unlike the dialog callback.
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
                // The setter order is fill color, stroke width, stroke color, unlike the dialog
                // order.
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
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", getString(R.string.webview_activity_title_help));
        intent.putExtra("html-file", "html/pages/help_main_activity_edition_mode.html");
        startActivity(intent);
    }

    private void showUserLocation() {
        // The info panel and point-of-interest marker are cleared before changing the location
        // mode.
        if (_isAdditionalInfosVisible) {
            hideAdditionalInfos();
            _mapHandler.hidePointOfInterestMarker();
        }

        switch (_userLocationRequestedState) {
            case OFF:
                if (_gpsHelper.isAnyProviderEnabled()) {
                    _userLocationRequestedState = UserLocationState.TRACK_USER_POSITION;
                    // The button shows the searching animation until a fix arrives; when a last
                    // location is already known, the marker moves and the map recenters at once.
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
                // From SHOW the updates are already running, so only the state changes and the map
                // recenters on a known fix.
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
                // A third press turns everything off: updates stop and the marker is hidden.
                _userLocationRequestedState = UserLocationState.OFF;
                _gpsHelper.stopRequestingLocationUpdates();
                _mapHandler.hideUserLocationMarker();
                break;
        }
        updateLocationButtonImage();
    }

    private void startTracking() {
        // Tracking needs an enabled provider; otherwise the user is asked to open location
        // settings.
        if (_gpsHelper.isAnyProviderEnabled()) {
            _trackingButton.setImageResource(R.drawable.ic_action_rec_red);
            _mapHandler.clearTrackingPolyline();
            _mapHandler.setTrackingPolylineVisible(true);
            Intent trackingServiceIntent = new Intent(this, TrackingService.class);
            // The service is started first so it outlives this activity; the bind below only reads
            // what it has recorded.
            startService(trackingServiceIntent);
            /** Defines callbacks for service binding, passed to bindService() */
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // We've bound to TrackingService, cast the IBinder and get the TrackingService instance
                    final TrackingService trackingService = ((TrackingService.TrackingServiceBinder) service).getService();
                    final ServiceConnection connection = this;
                    // Get the locations recorded from the tracking service and display them into a polyline.
                    AsyncTask<Void, Void, ArrayList<Location>> init = new AsyncTask<Void, Void, ArrayList<Location>>() {
                        @Override
                        protected ArrayList<Location> doInBackground(Void... params) {
                            trackingService.flushLocations();
                            ArrayList<Location> locations = trackingService.getLocations();
                            // Unbound right after reading, so the binding holds no longer than the
                            // copy.
                            getApplicationContext().unbindService(connection);
                            return locations;
                        }
                        @Override
                        protected void onPostExecute(ArrayList<Location> locations) {
                            // An empty result leaves the freshly cleared polyline as it is.
                            if (!locations.isEmpty())
                                _mapHandler.setTrackingPolylinePoints(locations);
                        }
                    };
                    init.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                @Override
                public void onServiceDisconnected(ComponentName className) {}
            };
            // Flags 0 binds without creating; the service was just started above.
            getApplicationContext().bindService(trackingServiceIntent, connection, 0);
        } else // No provider is enabled => Ask the user to turn GPS on
            askUserToTurnGPSOn();
    }

    @Override
    public void onBulkDownloadStarted() {
        invalidateOptionsMenu();
    }

    @Override
    public void onMapReady(final Bundle savedInstanceState) {
        // Phase one, in doInBackground, sets up the temp folder, API client, search, HUD, compass,
        // location, tracking and info panel. Phase two, in onPostExecute, builds the bulk handler,
        // drawer and plugin markers, shows the controls, handles the intent and marks init done.
        AsyncTask<Void, Void, Void> init = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                initTempFolder();
                initGoogleApiClient();
                // The callback runs synchronously, so the search handler exists before the next
                // steps.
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
                // Created here, after phase one, because it needs the map handler and is used by
                // the menu right after.
                initBulkDownloadModeHandler();
                initDrawer();
                initPluginsMarkers();
                invalidateOptionsMenu();
                ((FrameLayout) findViewById(R.id.map_loading_progressbar).getParent()).setVisibility(View.GONE);
                ((CardView) _zoomLevelTextView.getParent().getParent()).setVisibility(View.VISIBLE);
                // Controls stay hidden until init reaches this point, so they can't be used
                // half-built.
                _trackingButton.setVisibility(View.VISIBLE);
                _userLocationButton.setVisibility(View.VISIBLE);
                findViewById(R.id.search_button).setVisibility(View.VISIBLE);
                // Same attribution page as after MapsActivity returns, shown for the initial base
                // map.
                if (_mapHandler.getBaseMapSource().getAttribution() != null) {
                    int accentColor = Utils.getColor(MainActivity.this, R.color.colorPrimary);
                    String accentColorStr = Utils.androidColorToArgb(accentColor).substring(2);
                    _attributionWebView.setVisibility(View.VISIBLE);
                    _attributionWebView.loadData("<html><head><style>html, body { height: 100%; width: 100%; display: table; margin: 0px; padding: 0px; font-size: 10px; color: black; text-align: right; }#attribution { height: 100%; width: 100%; display: table-cell; vertical-align: middle; line-height: 12px; }a { color: #"
                            + accentColorStr + "; text-decoration: none; }</style></head><body><div id=\"attribution\">"
                            + _mapHandler.getBaseMapSource().getAttribution() + "</div></body></html>", "text/html", "UTF-8");
                }
                // Registered only now because onSharedPreferenceChanged uses _mapHandler.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).registerOnSharedPreferenceChangeListener(MainActivity.this);
                /* handling intents */
                Intent intent = getIntent();
                Uri intentData = intent.getData();
                // The intent is handled only on a fresh start; a recreated activity has a saved
                // bundle and skips it.
                if (intentData != null && savedInstanceState == null) {
                    switch (intentData.getScheme()) {
                        case "file":
                            File file = new File(intentData.getPath());
                            // A GPX file needs read permission before converting; when it has to
                            // be requested, onRequestPermissionsResult shows the same dialog.
                            if (file.getName().endsWith(".gpx") || file.getName().endsWith(".GPX")) {
                                // Both cases of the extension are replaced: "Walk.GPX" becomes
                                // "Walk.kmz".
                                String fileName = file.getName().replaceAll("gpx|GPX", "kmz");
                                if (Utils.checkOrRequestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_TO_LOAD_GPX_TREK_FROM_EXTERNAL_STORAGE)) {
                                    SaveAsDialog dialog = SaveAsDialog.newInstance(MainActivity.this, R.string.main_activity_gpx_file_handling_import_and_convert_trek_title,
                                            R.string.main_activity_gpx_file_handling_import_and_convert_trek_message, FileSystemHelper.getTreksFolder(MainActivity.this), fileName);
                                    dialog.show(getFragmentManager(), IMPORT_AND_CONVERT_GPX_FILE_DIALOG);
                                }
                            } else {
                                // Any other file is loaded directly as a trek.
                                _mapHandler.loadTrek(file, true);
                            }
                            break;
                        case "content":
                            String fileName = getUriDisplayName(intentData);
                            // The type decides between loading a KML or KMZ stream directly and
                            // importing a GPX stream through a save dialog; other types are
                            // ignored.
                            String mimeType = getIntentMimeType(intentData);
                            if (isKmlMimeType(mimeType) || isKmzMimeType(mimeType)) {
                                _mapHandler.loadTrek(intentData, true);
                            } else if (isGpxMimeType(mimeType)) {
                                SaveAsDialog dialog = SaveAsDialog.newInstance(getString(R.string.main_activity_gpx_stream_intent_handling_import_trek_title), getString(R.string.main_activity_gpx_stream_intent_handling_import_trek_message), FileSystemHelper.getTreksFolder(MainActivity.this), fileName);
                                dialog.show(getFragmentManager(), STREAM_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG);
                            }
                            break;
                        case "http":
                        case "https":
                            String fileNameHttp, mimeTypeHttp;

                            fileNameHttp = getUriDisplayName(intentData);
                            mimeTypeHttp = getIntentMimeType(intentData);

                            // Only KML and KMZ are loaded straight from the URL; GPX goes through
                            // a save dialog and a download in onDestinationSelected.
                            if (isKmlMimeType(mimeTypeHttp) || isKmzMimeType(mimeTypeHttp)) {
                                URL url;
                                try {
                                    // The URL is rebuilt from scheme, authority (host and port)
                                    // and path only. Query and fragment are dropped. The
                                    // multi-argument URI constructor quotes characters that are
                                    // illegal in a path, such as spaces.
                                    url = new URI(intentData.getScheme(), intentData.getAuthority(), intentData.getPath(), null, null).toURL();
                                    // Loaded straight from the network, not copied into the treks
                                    // folder.
                                    _mapHandler.loadTrek(url, true);
                                } catch (MalformedURLException | URISyntaxException e) {
                                    e.printStackTrace();
                                }
                            } else if (isGpxMimeType(mimeTypeHttp)) {
                                SaveAsDialog dialog = SaveAsDialog.newInstance(getString(R.string.main_activity_gpx_stream_intent_handling_import_trek_title), getString(R.string.main_activity_gpx_stream_intent_handling_import_trek_message), FileSystemHelper.getTreksFolder(MainActivity.this), fileNameHttp);
                                dialog.show(getFragmentManager(), HTTP_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG);
                            }
                            break;
                        case "geo":
                            // The patterns are tried in order with matches(), so each must cover
                            // the whole URI; the catch-all address form has to come last.
                            String uriStr = intentData.toString();
                            // Plain form such as "geo:48.85,2.35": groups 1 and 3 hold latitude
                            // and longitude. The zoom form below does not match here because
                            // matches() needs the whole string.
                            Pattern geoIntentPatternLatLon = Pattern.compile("geo:(-?[0-9]+(\\.[0-9]+)?)\\s*,\\s*(-?[0-9]+(\\.[0-9]+)?)");
                            // The zoom form, e.g. "geo:48.85,2.35?z=15", with group 5 holding the
                            // zoom. The zoom is a number not starting with 0, with an optional
                            // fraction.
                            Pattern geoIntentPatternLatLonZoom = Pattern.compile("geo:(-?[0-9]+(\\.[0-9]+)?)\\s*,\\s*(-?[0-9]+(\\.[0-9]+)?)\\?z=([1-9][0-9]*(\\.[0-9]+)?)");
                            // Labeled form such as "geo:0,0?q=48.85,2.35(Camp)"; group 5 keeps the
                            // parentheses, so the marker title is "(Camp)".
                            Pattern geoIntentPatternLatLonLabel = Pattern.compile("geo:0,0\\?q=(-?[0-9]+(\\.[0-9]+)?)\\s*,\\s*(-?[0-9]+(\\.[0-9]+)?)\\s*(\\(.+\\))");
                            // Any other "geo:0,0?q=" query is treated as a free-text address to
                            // geocode.
                            Pattern geoIntentPatternAddress = Pattern.compile("geo:0,0\\?q=(.*)");
                            Matcher geoIntentMatcherLatLon = geoIntentPatternLatLon.matcher(uriStr);
                            Matcher geoIntentMatcherLatLonZoom = geoIntentPatternLatLonZoom.matcher(uriStr);
                            Matcher geoIntentMatcherLatLonLabel = geoIntentPatternLatLonLabel.matcher(uriStr);
                            Matcher geoIntentMatcherAddress = geoIntentPatternAddress.matcher(uriStr);
                            if (geoIntentMatcherLatLon.matches()) {
                                final double lat = Double.parseDouble(geoIntentMatcherLatLon.group(1));
                                final double lon = Double.parseDouble(geoIntentMatcherLatLon.group(3));
                                _mapHandler.showPointOfInterestMarker(lat, lon, null, null);
                                // The plain form has no zoom, so 14 is used.
                                _mapHandler.animateToPosition(lat, lon, 14);
                                // The marker and panel appear at once; the reverse geocode below
                                // only fills in the marker's address later.
                                showAdditionalInfosForMarker(_mapHandler.getPointOfInterestMarkerId(), lat, lon);
                                AsyncTask<Void, Void, Address> loadAddress = new AsyncTask<Void, Void, Address>() {
                                    @Override
                                    protected Address doInBackground(Void... voids) {
                                        Address address = null;
                                        List<Address> addresses = null;
                                        try {
                                            addresses = new Geocoder(MainActivity.this).getFromLocation(lat, lon, 1);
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
                            } else if (geoIntentMatcherLatLonZoom.matches()) {
                                final double lat = Double.parseDouble(geoIntentMatcherLatLonZoom.group(1));
                                final double lon = Double.parseDouble(geoIntentMatcherLatLonZoom.group(3));
                                // The zoom is taken from group 5 as a float, so "z=15.5" is kept
                                // as 15.5.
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
                                            addresses = new Geocoder(MainActivity.this).getFromLocation(lat, lon, 1);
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
                                _mapHandler.showPointOfInterestMarker(lat, lon, label, null);
                                _mapHandler.animateToPosition(lat, lon, 14);
                                showAdditionalInfosForMarker(_mapHandler.getPointOfInterestMarkerId(), lat, lon);
                                AsyncTask<Void, Void, Address> loadAddress = new AsyncTask<Void, Void, Address>() {
                                    @Override
                                    protected Address doInBackground(Void... voids) {
                                        Address address = null;
                                        List<Address> addresses = null;
                                        try {
                                            addresses = new Geocoder(MainActivity.this).getFromLocation(lat, lon, 1);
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
                                    // The query is URL-decoded as UTF-8 before being geocoded by
                                    // name.
                                    final String address = URLDecoder.decode(geoIntentMatcherAddress.group(1), "UTF-8").replace("+", " ");
                                    final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                                    progressDialog.setMessage(getString(R.string.main_activity_geo_intent_handling_loading_address_progress_dialog_message));
                                    progressDialog.show();
                                    AsyncTask<Void, Void, Address> loadAddress = new AsyncTask<Void, Void, Address>() {
                                        @Override
                                        protected Address doInBackground(Void... voids) {
                                            Address addressObj = null;
                                            List<Address> addresses = null;
                                            try {
                                                // Forward geocoding of the text; the first result,
                                                // if any, drives the marker.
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
                                                // A failed lookup and an unhandled geo form give the
                                                // same toast.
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
                    // Without intent data, a notification tap may have started the screen; its
                    // type picks the action.
                    switch (getIntent().getIntExtra(NOTIFICATION_TYPE, -1)) {
                        case BulkDownloadService.BULK_DOWNLOAD_FINISHED_NOTIFICATION:
                            // The offline map id is -1 when the extra is missing, and nothing
                            // happens then.
                            long bulkDownloadModeBaseMapId = getIntent().getLongExtra("EXTRA_MAP_ID", -1);
                            if (bulkDownloadModeBaseMapId != -1) {
                                OfflineMapSource offlineMapSource = SQLiteHelper.getInstance(MainActivity.this).getOfflineMapSourceWithId(bulkDownloadModeBaseMapId);
                                if (offlineMapSource != null) {
                                    boolean isDeviceWithHighRes = Utils.isHighDensityScreenDevice(MainActivity.this);
                                    boolean mustOptimiseForHighRes = PreferencesHelper.mustOptimiseMapDisplayingForHighResolutionDevices(MainActivity.this);
                                    boolean baseMapWithTileSize256ForRetinaOrHDPIDevice = offlineMapSource.getTileSize().getWidth() == 256 && offlineMapSource.getTileSize().getHeight() == 256 && isDeviceWithHighRes && mustOptimiseForHighRes;
                                    double latitude = (offlineMapSource.getSouth() + offlineMapSource.getNorth()) / 2.0;
                                    double longitude = (offlineMapSource.getWest() + offlineMapSource.getEast()) / 2.0;
                                    // Same centering rule as the zoom-to-offline-map dialog:
                                    // middle of the bounds at the minimum zoom, one less in
                                    // next-zoom-level mode.
                                    _mapHandler.animateToPosition(latitude, longitude, offlineMapSource.getMinZoomLevel() - (baseMapWithTileSize256ForRetinaOrHDPIDevice ? 1 : 0));
                                    if (_userLocationRequestedState != UserLocationState.OFF) {
                                        _userLocationRequestedState = UserLocationState.SHOW_USER_POSITION;
                                        updateLocationButtonImage();
                                    }
                                }
                            }
                            break;
                        case TrackingService.TRACKING_RUNNING_NOTIFICATION:
                            if (TrackingService.isRunning(MainActivity.this)) {
                                // Simulates a click; since the service runs, this opens the stop
                                // and save dialog.
                                _trackingButton.performClick();
                            }
                            break;
                    }
                }
                // Set last so guarded callbacks only see a fully built screen.
                _isInitDone = true;
                // If onResume already ran during init, the deferred resume work happens now;
                // otherwise onResume will do it.
                if (_hasOnResumeBeenCalled) {
                    onCustomResume();
                }
            }
        };
        // Run on the thread pool executor so it is not queued behind other AsyncTasks.
        init.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	@Override
	public void onTrekFileLoaded() {
		// A newly loaded trek changes which options menu applies.
		invalidateOptionsMenu();
	}

	@Override
	public void onPolylineSelectedInEditionMode() {
		// A new selection changes the contextual menu, so it is rebuilt.
		_actionMode.invalidate();
	}

	@Override
	public void onPolygonSelectedInEditionMode() {
		_actionMode.invalidate();
	}

	@Override
	public void onMarkerSelectedInEditionMode() {
		_actionMode.invalidate();
	}

	@Override
	public void onNothingSelectedInEditionMode() {
		_actionMode.invalidate();
	}

	@Override
	public void onPolylineAdded(int polylineIndex) {
		// Each edit from the map handler is pushed as an undoable action; addUndoAction also
		// clears the redo stack.
		addUndoAction(EditionModeAction.AddPolyline(polylineIndex));
	}

	@Override
	public void onPolylineRemoved(int polylineIndex) {
		addUndoAction(EditionModeAction.RemovePolyline(polylineIndex));
		_actionMode.invalidate();
	}

	@Override
	public void onPolylinePointAdded(int polylineIndex, int pointIndex, Point position) {
		addUndoAction(EditionModeAction.AddPolylinePoint(polylineIndex, pointIndex, position));
	}

	@Override
	public void onPolylinePointRemoved(int polylineIndex, int pointIndex, Point position, Date timestamp, Double altitude) {
		// The removed point's time stamp and altitude are kept so undo can restore them.
		addUndoAction(EditionModeAction.RemovePolylinePoint(polylineIndex, pointIndex, position, timestamp, altitude));
	}

	@Override
	public void onPolylinePointMoved(int polylineIndex, int pointIndex, Point destinationBefore, Point destinationAfter) {
		// Both positions are stored: undo moves back to the first, redo to the second.
		addUndoAction(EditionModeAction.MovePolylinePoint(polylineIndex, pointIndex, destinationBefore, destinationAfter));
	}

	@Override
	public void onPolygonAdded(int polygonIndex) {
		addUndoAction(EditionModeAction.AddPolygon(polygonIndex));
	}

	@Override
	public void onPolygonRemoved(int polygonIndex) {
		addUndoAction(EditionModeAction.RemovePolygon(polygonIndex));
		_actionMode.invalidate();
	}

	@Override
	public void onPolygonPointAdded(int polygonIndex, int pointIndex, Point position) {
		addUndoAction(EditionModeAction.AddPolygonPoint(polygonIndex, pointIndex, position));
	}

	@Override
	public void onPolygonPointRemoved(int polygonIndex, int pointIndex, Point position) {
		addUndoAction(EditionModeAction.RemovePolygonPoint(polygonIndex, pointIndex, position));
	}

	@Override
	public void onPolygonPointMoved(int polygonIndex, int pointIndex, Point destinationBefore, Point destinationAfter) {
		addUndoAction(EditionModeAction.MovePolygonPoint(polygonIndex, pointIndex, destinationBefore, destinationAfter));

	}

	@Override
	public void onMarkerAdded(int markerIndex) {
		addUndoAction(EditionModeAction.AddMarker(markerIndex));
	}

	@Override
	public void onMarkerRemoved(int markerIndex) {
		addUndoAction(EditionModeAction.RemoveMarker(markerIndex));
	}

	@Override
	public void onMarkerMoved(int markerIndex, Point destinationBefore, Point destinationAfter) {
		addUndoAction(EditionModeAction.MoveMarker(markerIndex, destinationBefore, destinationAfter));
	}

	@Override
	public void onCameraChange(double latitude, double longitude, double zoomLevel, double tilt, double bearing) {
		if (_isInitDone) {
			// The zoom is truncated, not rounded: 14.7 shows "14".
			_zoomLevelTextView.setText(String.valueOf((int) zoomLevel));
		}
	}

	@Override
	public void onUserChangingMapPan() {
		// A manual pan stops following the user but keeps the position shown.
		if (_userLocationRequestedState != UserLocationState.OFF) {
			_userLocationRequestedState = UserLocationState.SHOW_USER_POSITION;
			updateLocationButtonImage();
		}
	}

	@Override
	public void onUserChangingMapZoom(float zoomLevel) {

	}

	@Override
	public void onUserChangingMapTilt(float tiltLevel) {
		// Any tilt or rotation makes the compass visible and clickable again.
		_compassButton.setAlpha(1f);
		float bearing = _mapHandler.getMapBearing();
		setCompassBearingAndTilt(bearing, tiltLevel);
	}

	@Override
	public void onUserChangingMapBearing(float bearing) {
		_compassButton.setAlpha(1f);
		float tilt = _mapHandler.getMapTilt();
		setCompassBearingAndTilt(bearing, tilt);
	}

	@Override
	public void onMapClick(double latitude, double longitude) {
		if (_isAdditionalInfosVisible) {
			hideAdditionalInfos();
		}
		// A map click always hides the point-of-interest marker, even with the panel closed.
		_mapHandler.hidePointOfInterestMarker();

	}

	@Override
	public void onMapLongClick(double latitude, double longitude) {
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);
		// A long click places a point of interest, so following the user stops.
		if (_userLocationRequestedState == UserLocationState.TRACK_USER_POSITION) {
			// stop centering the map on the last known user position since we wanted to show a POI at the place we long clicked
			_userLocationRequestedState = UserLocationState.SHOW_USER_POSITION;
			updateLocationButtonImage();
		}

		// The marker starts with empty texts until the reverse geocode below returns.
		_mapHandler.showPointOfInterestMarker(latitude, longitude, "", "");
		showAdditionalInfosForMarker(_mapHandler.getPointOfInterestMarkerId(), latitude, longitude);
		// The map is centered on the pressed point; the panel and its coordinates are already
		// shown.
		_mapHandler.centerToPosition(latitude, longitude, false, 300);

		AsyncTask<Void, Void, Address> loadAddress = new AsyncTask<Void, Void, Address>() {
			@Override
			protected Address doInBackground(Void... params) {
				Address address = null;
				try {
					Geocoder geocoder = new Geocoder(MainActivity.this);
					// IOException covers network and backend failures; the marker then keeps its
					// empty texts.
					List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
					if (addresses.size() > 0) {
						address = addresses.get(0);
					}
				} catch (IOException e) {
					// network error or Geocoder backend error occured -> Do nothing
				}
				return address;
			}

			@Override
			protected void onPostExecute(Address address) {
				// update the POI marker info window with the address
				if (address != null) {
					int linesCount = address.getMaxAddressLineIndex() + 1;
					String addressLine0 = null, addressContent = null;

					if (linesCount == 0) {
						addressLine0 = address.getAddressLine(0);
					} else if (linesCount > 0) {
						addressLine0 = address.getAddressLine(0);
						addressContent = "";
						for (int i = 1; i < linesCount; i++) {
							addressContent += address.getAddressLine(i);
							if (i < linesCount - 1) {
								addressContent += "\n";
							}
						}
					}
					_mapHandler.showPointOfInterestMarker(latitude, longitude, addressLine0, addressContent);
				}
			}
		};
		loadAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onPointOfInterestMarkerInfoWindowClick(String address0, String address) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the first address line, a newline, then the rest.
		ClipData clip = ClipData.newPlainText("address", address0 + "\n" + address);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(MainActivity.this, R.string.main_activity_additional_infos_address_copied_in_clipboard, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onUserLocationMarkerInfoWindowClick(String address0, String address) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("address", address0 + "\n" + address);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(MainActivity.this, R.string.main_activity_additional_infos_address_copied_in_clipboard, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onMarkerClick(String markerId, double latitude, double longitude, String address0, String address) {
		showAdditionalInfosForMarker(markerId, latitude, longitude);
	}

	@Override
	public void onPluginMarkerClick(String pluginPackageName, String markerId, PluginMarker marker) {
		// A marker with a custom popup opens that plugin's own activity instead of the panel.
		if (marker.hasCustomPopup()) {
			try {
				// the marker popup will be shown in MarkerPopupActivity, we launch the activity now
				Intent intent = new Intent();
				// The activity class name is built from the package name, so the plugin must put
				// MarkerPopupActivity in its "activity" subpackage.
				intent.setComponent(new ComponentName(pluginPackageName, pluginPackageName + ".activity.MarkerPopupActivity"));
				intent.putExtra("PLUGIN_MARKER_ID", marker.getId());
				startActivity(intent);
			} catch (Exception e) {
				// Any launch failure, such as a missing activity, is only logged.
				e.printStackTrace();
			}
		} else {
			showAdditionalInfosForMarker(markerId, marker.getLatitude(), marker.getLongitude());
		}
	}

	@Override
	public void onPolylineClick(String polylineId, int clickedPointIndex) {
		// zoom on the polyline unless the additional infos show the clicked point's time stamp, altitude and speed
		if (PreferencesHelper.getTrackingPolylineAdditionalInfoMode(MainActivity.this) != PreferencesHelper.TrackingPolylineAdditionalInfoMode.CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED) {
			_mapHandler.zoomOnPolyline(polylineId);
		}
		showAdditionalInfosForPolyline(polylineId, clickedPointIndex);
	}

	private void addUndoAction(EditionModeAction action) {
		_undoActions.add(action);
		// Any new edit invalidates the redo history.
		_redoActions.clear();

		// limit the undo stack length to 100
		if (_undoActions.size() > MAX_UNDO_ACTIONS) {
			// Keeps at most MAX_UNDO_ACTIONS entries by dropping the oldest.
			_undoActions.remove(0);
		}

		// Refreshes the enabled state of undo and redo.
		_actionMode.invalidate();
	}

	private void updateLocationButtonImage() {
		switch (_userLocationRequestedState) {
		case OFF:
			_userLocationButton.setImageResource(R.drawable.ic_action_location_off_light);
			// Alpha 255 is opaque; 153 dims the SHOW state to about 60 percent.
			_userLocationButton.getDrawable().setAlpha(255);
			break;
		case SHOW_USER_POSITION:
			if (_userLocationSearching) {
				_userLocationButton.setImageResource(R.drawable.ic_action_location_searching_animating_light);
				_userLocationButton.getDrawable().setAlpha(153);
				// The searching drawable is a frame animation and must be started explicitly.
				AnimationDrawable frameAnimation = (AnimationDrawable) _userLocationButton.getDrawable();
				frameAnimation.start();
			} else {
				_userLocationButton.setImageResource(R.drawable.ic_action_location_found_light);
				_userLocationButton.getDrawable().setAlpha(153);
			}
			break;
		case TRACK_USER_POSITION:
			if (_userLocationSearching) {
				_userLocationButton.setImageResource(R.drawable.ic_action_location_searching_animating_light);
				_userLocationButton.getDrawable().setAlpha(255);
				AnimationDrawable frameAnimation = (AnimationDrawable) _userLocationButton.getDrawable();
				frameAnimation.start();
			} else {
				_userLocationButton.setImageResource(R.drawable.ic_action_location_found_light);
				_userLocationButton.getDrawable().setAlpha(255);
			}
			break;
		}
	}


	@Override
	public void onLastKnowLocationRetrieved(Location location) {
		// A last known location is handled like a first fix.
		onFirstLocationUpdate(location);
	}

	@Override
	public void onFirstLocationUpdate(Location location) {
		// The first fix ends the searching animation and moves the marker; the map recenters only
		// while following, passing true here and false on later updates.
		_userLocationSearching = false;
		_mapHandler.moveUserLocationMarkerToLocation(location);
		if (_userLocationRequestedState == UserLocationState.TRACK_USER_POSITION) {
			_mapHandler.centerToPosition(location.getLatitude(), location.getLongitude(), true);
		}
		updateLocationButtonImage();
	}

	@Override
	public void onLocationUpdate(Location location) {
		_userLocationSearching = false;
		_mapHandler.moveUserLocationMarkerToLocation(location);
		if (_userLocationRequestedState == UserLocationState.TRACK_USER_POSITION) {
			// Later fixes move the marker and recenter only in TRACK mode.
			_mapHandler.centerToPosition(location.getLatitude(), location.getLongitude(), false);
		}
	}

	@Override
	public void onAnyProviderEnabled() {
	}

	@Override
	public void onAllProvidersDisabled() {
		// With no provider left, location display turns fully off.
		_userLocationSearching = false;
		_userLocationRequestedState = UserLocationState.OFF;
		_mapHandler.hideUserLocationMarker();
		updateLocationButtonImage();
	}

	public void askUserToTurnGPSOn() {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
 
		// Setting Dialog Title
		alertDialog.setTitle(R.string.main_activity_gps_disabled_alert_title);
 
		// Setting Dialog Message
		alertDialog.setMessage(R.string.main_activity_gps_disabled_alert_message);
 
		// On pressing Settings button
		alertDialog.setPositiveButton(R.string.main_activity_gps_disabled_alert_positive_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The settings screen is opened for a result so onActivityResult can start
				// following if a provider was enabled.
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, ANDROID_GPS_SETTINGS_ACTIVITY);
			}
		});
 
		// on pressing cancel button
		alertDialog.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
 
		// Showing Alert Message
		alertDialog.show();
	}

	private void setCompassBearingAndTilt(float bearing, float tilt) {
		Camera camera = new Camera();
		Matrix matrix = new Matrix();
		// The tilt is applied around X and the bearing around Z by the 3D Camera, which yields a
		// perspective matrix.
		camera.rotateX(tilt);
		camera.rotateY(0);
		camera.rotateZ(bearing);
		camera.getMatrix(matrix);
		// Shifts the image so the rotation is about its center: for a 100x100 bitmap, translate by
		// -50,-50 before and by 50,50 after.
		matrix.preTranslate(-_compassBitmap.getWidth() / 2, -_compassBitmap.getHeight() / 2);
		matrix.postTranslate(_compassBitmap.getWidth() / 2, _compassBitmap.getHeight() / 2);
		// A new ARGB_8888 bitmap is drawn on each call, leaving the source image untouched.
		Bitmap compass = Bitmap.createBitmap(_compassBitmap.getWidth(), _compassBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(compass);
		tempCanvas.setMatrix(matrix);
		tempCanvas.drawBitmap(_compassBitmap, 0, 0, null);
		_compassButton.setImageBitmap(compass);
	}

  public void showAdditionalInfosForPolyline(String polylineId, int nearestPointIndex) {
    // Fills the panel for a polyline. The content depends on whether the points have time stamps
    // and altitudes, and on the stored display mode.
    double polylineLength = _mapHandler.getPolylineLength(polylineId);
    int polylineColor = _mapHandler.getPolylineColor(polylineId);
    ArrayList<Date> polylineTimeStamps = _mapHandler.getPolylineTimeStamps(polylineId);
    ArrayList<Double> polylineAltitudes = _mapHandler.getPolylineAltitudes(polylineId);
    // Find the first and last non-null time stamps
    Date polylineFirstTimeStamp = null;
    Date polylineLastTimeStamp = null;
    // A null time stamp list leaves both bounds null, which selects the altitude-only or plain
    // branch.
    if (polylineTimeStamps != null) {
      for (int i = 0; i < polylineTimeStamps.size(); i++) {
        Date currentTimeStamp = polylineTimeStamps.get(i);
        if (currentTimeStamp != null) {
          polylineFirstTimeStamp = currentTimeStamp;
          break;
        }
      }
      // The backward scan stops before index 0, so a list whose only non-null stamp is the first
      // gets no last stamp.
      for (int i = polylineTimeStamps.size() - 1; i > 0; i--) {
        Date currentTimeStamp = polylineTimeStamps.get(i);
        if (currentTimeStamp != null) {
          polylineLastTimeStamp = currentTimeStamp;
          break;
        }
      }
    }

    // Check if is tracking polyline
    _isAdditionalInfosRelativeToTrek = !_mapHandler.isTrackingPolyline(polylineId);

    // Reset marker
    _additionalInfosMarkerId = null;
    // Marker fields are reset; -1 coordinates are not meant to be shown.
    _additionalInfosMarkerLatitude = -1;
    _additionalInfosMarkerLongitude = -1;
    _additionalInfosMarkerPhoneNumber = null;
    _additionalInfosMarkerWebsiteUri = null;
    // Set polyline
    _additionalInfosPolylineId = polylineId;
    _additionalInfosPolylineNearestPointIndex = nearestPointIndex;
    // Hide marker buttons
    _additionalInfosShareMarkerPositionButton.setVisibility(View.GONE);
    // Share, call and website buttons belong to markers, so they are hidden for polylines.
    _additionalInfosPhoneCallButton.setVisibility(View.GONE);
    _additionalInfosWebsiteButton.setVisibility(View.GONE);
    // Set image
    int drawableResourceId = PreferencesHelper.getTrackingPolylineAdditionalInfoMode(this)
        == PreferencesHelper.TrackingPolylineAdditionalInfoMode.CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED
        ? R.drawable.polyline_point : R.drawable.polyline;
    // The icon, a line or a point depending on the mode, is tinted with the polyline color.
    Bitmap polylineBitmap =
        com.at.gmkl.utils.Utils.changeBitmapColor(
            BitmapFactory.decodeResource(getResources(), drawableResourceId), polylineColor);
    _additionalInfosImageView.setImageBitmap(polylineBitmap);
    // Text
    StringBuilder stringBuilder = new StringBuilder();
    // "-" is kept for any value that can't be computed.
    String line1 = "-";
    String line2 = "-";
    String line3 = "-";
    // Polyline with time stamps and altitudes
    if (polylineFirstTimeStamp != null && polylineLastTimeStamp != null && polylineAltitudes != null) {
      // Show button
      _additionalInfosTrackingStatisticsButton.setVisibility(View.VISIBLE);
      // Show all
      _additionalInfosLine1ValueTextView.setVisibility(View.VISIBLE);
      _additionalInfosLine2ValueTextView.setVisibility(View.VISIBLE);
      _additionalInfosLine3ValueTextView.setVisibility(View.VISIBLE);
      // Additional infos mode
      switch (PreferencesHelper.getTrackingPolylineAdditionalInfoMode(this)) {
        // Summary mode: total length, the span between the first and last stamps, and the average
        // speed.
        case LENGTH_AND_DURATION_AND_AVERAGE_SPEED:
          // Set marker not visible
          _mapHandler.setClickedPolylinePointMarkerVisible(false);
          // Variables
          double polylineTimeSpan = polylineLastTimeStamp.getTime() - polylineFirstTimeStamp.getTime();
          // Speed in km/h is (metres / 1000) / (milliseconds / 3600000): 5000 m over 3600000 ms
          // gives 5 km/h.
          double averagePolylineSpeed = (polylineLength / 1000) / (polylineTimeSpan / 3600000);
          // Labels
          stringBuilder.append(getString(R.string.main_activity_additional_infos_polyline_distance_label_textview));
          // Labels go in one text view, one per line, matching the three value lines.
          stringBuilder.append("\n").append(getString(R.string.main_activity_additional_infos_polyline_duration_label_textview));
          stringBuilder.append("\n").append(getString(R.string.main_activity_additional_infos_polyline_average_speed_label_textview));
          // Values
          switch (PreferencesHelper.getLengthUnitsSystem(this)) {
            // Distance and duration use the length unit preference here; the clicked point speed
            // below uses the speed unit preference.
            case INTERNATIONAL:
              // Distance
              if (polylineLength < 1000) {
                // Under 1000 m the length is shown in whole metres; from 1000 m it is shown in
                // kilometres with two decimals, so 1234 m becomes 1234/1000 rounded.
                line1 = Utils.roundToXDecimals(polylineLength, 0) + " " + getString(R.string.common_unit_abbreviation_meter);
              } else {
                line1 = Utils.roundToXDecimals(polylineLength / 1000, 2) + " " + getString(R.string.common_unit_abbreviation_kilometer);
              }
              // Duration
              line2 = Utils.durationToString(polylineTimeSpan / 1000);
              // Average speed
              line3 =
                  Utils.roundToXDecimals(averagePolylineSpeed, 1) + " " + getString(R.string.common_unit_abbreviation_kilometer_per_hour);
              // The duration is passed to durationToString in seconds, the span divided by 1000.
              break;
            case IMPERIAL:
              // Distance
              double polylineLengthFeets = Utils.metersToFeets(polylineLength);
              // The switch to miles happens at 1000 feet, not at one mile.
              if (polylineLengthFeets < 1000) {
                line1 = Utils.roundToXDecimals(polylineLengthFeets, 0) + " " + getString(R.string.common_unit_abbreviation_feet);
              } else {
                // The average speed in mph converts km/h to metres per hour, times 1000, then to
                // miles.
                line1 = Utils.roundToXDecimals(Utils.metersToMiles(polylineLength), 2) + " " + getString(R.string.common_unit_abbreviation_mile);
              }
              // Duration
              line2 = Utils.durationToString(polylineTimeSpan / 1000);
              // Average speed
              line3 =
                  Utils.roundToXDecimals(Utils.metersToMiles(averagePolylineSpeed * 1000), 1) + " " + getString(R.string.common_unit_abbreviation_mile_per_hour);
              break;
            default:
              break;
          }
          break;
        // Point mode: the time stamp, altitude and speed of the point nearest the click, marked on
        // the map.
        case CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED:
          // Set marker visible
          _mapHandler.setClickedPolylinePointMarkerVisible(true);
          // Variables
          Date clickedPolylineTimeStamp = polylineTimeStamps.get(nearestPointIndex);
          // Time stamps and altitudes are indexed like the polyline points, so nearestPointIndex
          // selects the clicked one.
          Double clickedPolylineAltitude = polylineAltitudes.get(nearestPointIndex);
          Double clickedPolylineSpeed = null;
          ArrayList<Location> polylineLocations = _mapHandler.getPolylineLocations(polylineId);
          // Speed is measured between points further apart when points are dense, to smooth it
          // out. The default distance 1 applies to polylines with fewer than 5 points.
          int calculateSpeedPointsDistance = 1;
          if (polylineLocations.size() >= 5) {
            // Choose how many points apart the speed is measured from the average time between locations
            double averageTimeBetweenEachPolylineLocation = ((polylineLastTimeStamp.getTime() - polylineFirstTimeStamp.getTime()) / polylineLocations.size()) / 1000.0;
            // The average gap is the span over the point count in seconds: 600000 ms over 300
            // points is 2000 ms, 2.0 s, which is below 5, so points 3 apart are used.
            if (averageTimeBetweenEachPolylineLocation < 2) {
              calculateSpeedPointsDistance = 5;
            } else if (averageTimeBetweenEachPolylineLocation < 5) {
              calculateSpeedPointsDistance = 3;
            } else if (averageTimeBetweenEachPolylineLocation < 10) {
              calculateSpeedPointsDistance = 2;
            }
          }
          Location location1 = null;
          Location location2 = null;
          // Needs more points than the distance. Near the start the first pair is used instead:
          // with distance 3, index 2 and index 3 both measure between points 0 and 3.
          if (polylineLocations.size() > calculateSpeedPointsDistance) {
            if (nearestPointIndex > calculateSpeedPointsDistance) {
              location1 = polylineLocations.get(nearestPointIndex - calculateSpeedPointsDistance);
              location2 = polylineLocations.get(nearestPointIndex);
            } else {
              location1 = polylineLocations.get(0);
              location2 = polylineLocations.get(calculateSpeedPointsDistance);
            }
          }
          if (location1 != null && location2 != null) {
            // The speed helper is shared with the statistics screen, and its result is shown as
            // km/h below.
            clickedPolylineSpeed = PolylineStatisticsActivity.getSpeed(location1, location2);
          }
          // Labels
          stringBuilder.append(getString(R.string.main_activity_additional_infos_polyline_clicked_point_timestamp_label_textview));
          stringBuilder.append("\n").append(getString(R.string.main_activity_additional_infos_polyline_clicked_point_altitude_label_textview));
          stringBuilder.append("\n").append(getString(R.string.main_activity_additional_infos_polyline_clicked_point_speed_label_textview));
          // Values
          if (clickedPolylineTimeStamp == null) {
            line1 = "-";
          } else {
            // The clicked point's stamp is formatted with the localized date-time pattern.
            line1 = _df.format(clickedPolylineTimeStamp);
          }
          if (clickedPolylineAltitude != null) {
            switch (PreferencesHelper.getLengthUnitsSystem(this)) {
              case INTERNATIONAL:
                line2 = Utils.roundToXDecimals(clickedPolylineAltitude, 0) + " " + getString(R.string.common_unit_abbreviation_meter);
                break;
              case IMPERIAL:
                line2 = Utils.roundToXDecimals(Utils.metersToFeets(clickedPolylineAltitude), 0) + " " + getString(R.string.common_unit_abbreviation_feet);
                break;
              default:
                break;
            }
          } else {
            line2 = "-";
          }
          if (clickedPolylineSpeed != null) {
            switch (PreferencesHelper.getSpeedUnitsSystem(this)) {
              case INTERNATIONAL:
                line3 = Utils.roundToXDecimals(clickedPolylineSpeed, 1) + " " + getString(R.string.common_unit_abbreviation_kilometer_per_hour);
                break;
              case IMPERIAL:
                // mph is obtained the same way as above, via metres per hour.
                line3 = Utils.roundToXDecimals(Utils.metersToMiles(clickedPolylineSpeed * 1000), 1) + " " + getString(R.string.common_unit_abbreviation_mile_per_hour);
                break;
              default:
                break;
            }
          } else {
            line3 = "-";
          }
          break;
        default:
          break;
      }
    } else if (polylineAltitudes != null) {
      // Polyline with altitudes only
      // Show button
      _additionalInfosTrackingStatisticsButton.setVisibility(View.VISIBLE);
      // Show all
      _additionalInfosLine1ValueTextView.setVisibility(View.VISIBLE);
      // Altitudes without complete time stamps: the statistics button stays, but each mode shows a
      // single value.
      _additionalInfosLine2ValueTextView.setVisibility(View.VISIBLE);
      _additionalInfosLine3ValueTextView.setVisibility(View.VISIBLE);
      // Additional infos mode
      switch (PreferencesHelper.getTrackingPolylineAdditionalInfoMode(this)) {
        case LENGTH_AND_DURATION_AND_AVERAGE_SPEED:
          // Set marker not visible
          _mapHandler.setClickedPolylinePointMarkerVisible(false);
          // Labels
          stringBuilder.append(getString(R.string.main_activity_additional_infos_polyline_distance_label_textview));
          // Values
          switch (PreferencesHelper.getLengthUnitsSystem(this)) {
            case INTERNATIONAL:
              // Distance
              if (polylineLength < 1000) {
                line1 = Utils.roundToXDecimals(polylineLength, 0) + " " + getString(R.string.common_unit_abbreviation_meter);
              } else {
                line1 = Utils.roundToXDecimals(polylineLength / 1000, 2) + " " + getString(R.string.common_unit_abbreviation_kilometer);
              }
              break;
            case IMPERIAL:
              // Distance
              double polylineLengthFeets = Utils.metersToFeets(polylineLength);
              if (polylineLengthFeets < 1000) {
                line1 = Utils.roundToXDecimals(polylineLengthFeets, 0) + " " + getString(R.string.common_unit_abbreviation_feet);
              } else {
                line1 = Utils.roundToXDecimals(Utils.metersToMiles(polylineLength), 2) + " " + getString(R.string.common_unit_abbreviation_mile);
              }
              break;
            default:
              break;
          }
          // Hide other lines
          _additionalInfosLine2ValueTextView.setVisibility(View.GONE);
          _additionalInfosLine3ValueTextView.setVisibility(View.GONE);
          break;
        case CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED:
          // Set marker visible
          _mapHandler.setClickedPolylinePointMarkerVisible(true);
          // Variables
          Double clickedPolylineAltitude = polylineAltitudes.get(nearestPointIndex);
          // Labels
          stringBuilder.append(getString(R.string.main_activity_additional_infos_polyline_clicked_point_altitude_label_textview));
          // Values
          if (clickedPolylineAltitude != null) {
            // Point mode shows only the clicked point's altitude, in metres or feet.
            switch (PreferencesHelper.getLengthUnitsSystem(this)) {
              case INTERNATIONAL:
                line1 = Utils.roundToXDecimals(clickedPolylineAltitude, 0) + " " + getString(R.string.common_unit_abbreviation_meter);
                break;
              case IMPERIAL:
                line1 = Utils.roundToXDecimals(Utils.metersToFeets(clickedPolylineAltitude), 0) + " " + getString(R.string.common_unit_abbreviation_feet);
                break;
              default:
                break;
            }
          } else {
            line1 = "-";
          }
          // Hide other lines
          _additionalInfosLine2ValueTextView.setVisibility(View.GONE);
          // Single-value modes hide the other two lines.
          _additionalInfosLine3ValueTextView.setVisibility(View.GONE);
          break;
        default:
          break;
      }
    } else {
      // Set marker not visible
      _mapHandler.setClickedPolylinePointMarkerVisible(false);
      // Hide button
      _additionalInfosTrackingStatisticsButton.setVisibility(View.GONE);
      // Polyline without altitudes
      // Labels
      stringBuilder.append(getString(R.string.main_activity_additional_infos_polyline_distance_label_textview));
      // Values
      switch (PreferencesHelper.getLengthUnitsSystem(this)) {
        // No altitudes: only the length is shown, the clicked point marker is hidden and no
        // statistics are offered.
        case INTERNATIONAL:
          // Distance
          if (polylineLength < 1000) {
            line1 = Utils.roundToXDecimals(polylineLength, 0) + " " + getString(R.string.common_unit_abbreviation_meter);
          } else {
            line1 = Utils.roundToXDecimals(polylineLength / 1000, 2) + " " + getString(R.string.common_unit_abbreviation_kilometer);
          }
          break;
        case IMPERIAL:
          // Distance
          double polylineLengthFeets = Utils.metersToFeets(polylineLength);
          if (polylineLengthFeets < 1000) {
            line1 = Utils.roundToXDecimals(polylineLengthFeets, 0) + " " + getString(R.string.common_unit_abbreviation_feet);
          } else {
            line1 = Utils.roundToXDecimals(Utils.metersToMiles(polylineLength), 2) + " " + getString(R.string.common_unit_abbreviation_mile);
          }
          break;
        default:
          break;
      }
      // Hide other lines
      _additionalInfosLine2ValueTextView.setVisibility(View.GONE);
      _additionalInfosLine3ValueTextView.setVisibility(View.GONE);
    }
    // Set text
    _additionalInfosLabelTextView.setText(stringBuilder);
    // Values are set after every branch, so a line keeps "-" when its branch gave it nothing.
    _additionalInfosLine1ValueTextView.setText(line1);
    _additionalInfosLine2ValueTextView.setText(line2);
    _additionalInfosLine3ValueTextView.setText(line3);

    // Set visible
    if (!_isAdditionalInfosVisible) {
      // Set final margins
      final FrameLayout.LayoutParams hudContainerParams = (FrameLayout.LayoutParams) _hudContainer.getLayoutParams();
      final FrameLayout.LayoutParams additionalInfosContainerParams = (FrameLayout.LayoutParams) _additionalInfosContainer.getLayoutParams();
      // The margins at the start of the slide are captured so each frame adds the animated offset
      // to them instead of accumulating.
      final int hudContainerParamsInitialBottomMargin = hudContainerParams.bottomMargin;
      final int additionalInfosContainerParamsInitialBottomMargin = additionalInfosContainerParams.bottomMargin;
      // Set animator
      ValueAnimator valueAnimator = ValueAnimator.ofInt(Utils.dpToPx(this, 0), Utils.dpToPx(this, ADDITIONNAL_INFOS_HEIGHT));
      // Update every margin (hud, mapPadding, additionalInformation)
      valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        // Each frame raises the panel and the HUD by the same offset, and pads the map top and
        // bottom equally so its center stays put.
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
          // Additional infos
          additionalInfosContainerParams.bottomMargin = (Integer) valueAnimator.getAnimatedValue() + additionalInfosContainerParamsInitialBottomMargin;
          _additionalInfosContainer.setLayoutParams(additionalInfosContainerParams);
          // Hud
          hudContainerParams.bottomMargin = (Integer) valueAnimator.getAnimatedValue() + hudContainerParamsInitialBottomMargin;
          _hudContainer.setLayoutParams(hudContainerParams);
          // Map padding
          int verticalMapPadding = (Integer) valueAnimator.getAnimatedValue();
          // Top and bottom padding grow together from 0 to the panel height.
          _mapHandler.setMapPadding(0, verticalMapPadding, 0, verticalMapPadding);
        }
      });
      // A tension of 2 makes the panel overshoot slightly before settling, over 300 ms.
      OvershootInterpolator interpolator = new OvershootInterpolator(2);
      valueAnimator.setInterpolator(interpolator);
      valueAnimator.setDuration(300);
      valueAnimator.start();
      // Set visible
      _isAdditionalInfosVisible = true;
    }
  }

  public void showAdditionalInfosForMarker(String markerId, double markerLatitude, double markerLongitude) {
    // Markers without phone or website show neither button.
    showAdditionalInfosForMarker(markerId, markerLatitude, markerLongitude, null, null);
  }

    public void showAdditionalInfosForMarker(String markerId, double latitude, double longitude, String phoneNumber, Uri websiteUri) {
        // The panel counts as trek-related unless the marker is the point-of-interest or user
        // location marker.
        _isAdditionalInfosRelativeToTrek = !markerId.equals(_mapHandler.getPointOfInterestMarkerId()) && !markerId.equals(_mapHandler.getUserLocationMarkerId());
        _additionalInfosLine1ValueTextView.setVisibility(View.VISIBLE);
        _additionalInfosLine2ValueTextView.setVisibility(View.VISIBLE);
        _additionalInfosLine3ValueTextView.setVisibility(View.VISIBLE);

        _additionalInfosLine3ValueTextView.setVisibility(View.GONE);

        _additionalInfosMarkerId = markerId;
        _additionalInfosMarkerLatitude = latitude;
        _additionalInfosMarkerLongitude = longitude;
        _additionalInfosMarkerPhoneNumber = phoneNumber;
        _additionalInfosMarkerWebsiteUri = websiteUri;
        // Clearing the polyline id makes a panel click copy coordinates instead of toggling a
        // polyline mode.
        _additionalInfosPolylineId = null;
        _additionalInfosPolylineNearestPointIndex = -1;

        // The statistics button only applies to polylines.
        _additionalInfosTrackingStatisticsButton.setVisibility(View.GONE);
        // With no SMS or geo apps, the share button's visibility is left as it was.
        if (_geoAppsCount > 0)
            _additionalInfosShareMarkerPositionButton.setVisibility(View.VISIBLE);
        _additionalInfosLabelTextView.setText(R.string.main_activity_additional_infos_marker_position_label_textview);

        // The call button appears only for a non-empty number and opens the dialer with a tel:
        // URI.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            _additionalInfosPhoneCallButton.setVisibility(View.VISIBLE);
            _additionalInfosPhoneCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start call
                    Intent intent = new Intent(
                            Intent.ACTION_DIAL,
                            Uri.parse("tel:"+phoneNumber)
                    );
                    startActivity(intent);
                }
            });
        } else
            _additionalInfosPhoneCallButton.setVisibility(View.GONE);

        // The website button appears only with a URI, and opens it with ACTION_VIEW.
        if (websiteUri == null)
            _additionalInfosWebsiteButton.setVisibility(View.GONE);
        else {
            _additionalInfosWebsiteButton.setVisibility(View.VISIBLE);
            _additionalInfosWebsiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show website
                    Intent i = new Intent(Intent.ACTION_VIEW, websiteUri);
                    startActivity(i);
                }
            });
        }

        // set icon
        _additionalInfosImageView.setImageBitmap(com.at.gmkl.utils.Utils.getDefaultMarkerBitmap(this));
        // The default icon is shown first; other markers get their own icon once loaded
        // asynchronously, while a null bitmap keeps the default.
        if (!markerId.equals(_mapHandler.getPointOfInterestMarkerId())) {
            _mapHandler.loadMarkerIcon(markerId, new KmlFileInfos.MarkerIconLoadingListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap) {
                    if (bitmap != null) {
                        _additionalInfosImageView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        final Coordinate coordinate = new Coordinate(latitude, longitude);
        // Format and number of decimals come from preferences and are reused in the UI-thread
        // update below.
        final Coordinate.ToStringMode mode = PreferencesHelper.getCoordinatesFormat(this);
        final int decimals = PreferencesHelper.getCoordinatesFormatDecimals(this);

        _additionalInfosLine1ValueTextView.setText(coordinate.getLatitude(mode, decimals));
        _additionalInfosLine2ValueTextView.setText(coordinate.getLongitude(mode, decimals));
        _additionalInfosLine3ValueTextView.setText("-");

        final W3wPosition position;
        // When the what3words SDK object is present the position is reverse-geocoded here;
        // otherwise "-" is shown and an error logged.
        if (_w3w != null)
            position = _w3w.reverseGeocode(new LatLng(latitude, longitude));
        else {
            position = null;
            Log.e("MainActivity", "W3W SDK is null");
        }

        // Run on the UI thread; when already there, Activity.runOnUiThread runs it at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _additionalInfosLine1ValueTextView.setText(coordinate.getLatitude(mode, decimals));
                _additionalInfosLine2ValueTextView.setText(coordinate.getLongitude(mode, decimals));
                _additionalInfosLine3ValueTextView.setText(position == null ? "-" : position.threeWordAddr);
            }
        });

        // move bottom about 1cm
        if (!_isAdditionalInfosVisible) {

            final int hudContainerParamsBottomMargin;
            final int additionalInfosContainerParamsInitialBottomMargin;
            final FrameLayout.LayoutParams hudContainerParams = (FrameLayout.LayoutParams) _hudContainer.getLayoutParams();
            final FrameLayout.LayoutParams additionalInfosContainerParams = (FrameLayout.LayoutParams) _additionalInfosContainer.getLayoutParams();
            // Same capture-and-offset scheme as the polyline slide, so both show paths raise the
            // margins by the same amount.
            hudContainerParamsBottomMargin = hudContainerParams.bottomMargin;
            additionalInfosContainerParamsInitialBottomMargin = additionalInfosContainerParams.bottomMargin;

            ValueAnimator animation = ValueAnimator.ofInt(Utils.dpToPx(this, 0), Utils.dpToPx(this, ADDITIONNAL_INFOS_HEIGHT));
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    additionalInfosContainerParams.bottomMargin = (Integer) animation.getAnimatedValue() + additionalInfosContainerParamsInitialBottomMargin;
                    _additionalInfosContainer.setLayoutParams(additionalInfosContainerParams);
                    hudContainerParams.bottomMargin = (Integer) animation.getAnimatedValue() + hudContainerParamsBottomMargin;
                    _hudContainer.setLayoutParams(hudContainerParams);
                    // set map padding
                    int mapVerticalPadding = (int) animation.getAnimatedValue();
                    _mapHandler.setMapPadding(0, mapVerticalPadding, 0, mapVerticalPadding);
                }
            });
            // Same 300 ms overshoot as the polyline variant, so both panels slide alike.
            animation.setInterpolator(new OvershootInterpolator(2.f));
            animation.setDuration(300L);
            animation.start();

            // Set immediately, before the animation ends.
            _isAdditionalInfosVisible = true;
        }
    }

    public void hideAdditionalInfos() {
        // move bottom about 1cm
        final int hudContainerParamsBottomMargin;
        final int additionalInfosContainerParamsInitialBottomMargin;
        final FrameLayout.LayoutParams hudContainerParams = (FrameLayout.LayoutParams) _hudContainer.getLayoutParams();
        final FrameLayout.LayoutParams additionalInfosContainerParams = (FrameLayout.LayoutParams) _additionalInfosContainer.getLayoutParams();
        // The base margins are the current ones minus the panel height, and the offset runs from
        // that height to 0. Calling this while hidden would lower the margins by 65 dp, which is
        // why callers check _isAdditionalInfosVisible.
        hudContainerParamsBottomMargin = hudContainerParams.bottomMargin - Utils.dpToPx(this, ADDITIONNAL_INFOS_HEIGHT);
        additionalInfosContainerParamsInitialBottomMargin = additionalInfosContainerParams.bottomMargin - Utils.dpToPx(this, ADDITIONNAL_INFOS_HEIGHT);

        ValueAnimator animation = ValueAnimator.ofInt(Utils.dpToPx(this, ADDITIONNAL_INFOS_HEIGHT), Utils.dpToPx(this, 0));
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                additionalInfosContainerParams.bottomMargin = (Integer) animation.getAnimatedValue() + additionalInfosContainerParamsInitialBottomMargin;
                _additionalInfosContainer.setLayoutParams(additionalInfosContainerParams);
                hudContainerParams.bottomMargin = (Integer) animation.getAnimatedValue() + hudContainerParamsBottomMargin;
                _hudContainer.setLayoutParams(hudContainerParams);
                // set map padding
                int mapVerticalPadding = (int) animation.getAnimatedValue();
                // Padding shrinks along with the panel.
                _mapHandler.setMapPadding(0, mapVerticalPadding, 0, mapVerticalPadding);
                // The clicked polyline point marker is hidden on every frame, removing it
                // whichever variant was shown.
                _mapHandler.setClickedPolylinePointMarkerVisible(false);
            }
        });
        // The anticipate curve mirrors the overshoot of the show animation.
        animation.setInterpolator(new AnticipateInterpolator(2.f));
        animation.setDuration(300L);
        animation.start();

        _isAdditionalInfosVisible = false;
    }

    /*==========================================================================================
     * INTERNET ACCESS
     *=========================================================================================*/
    private void onInternetAccessAcquired() {
        // Called from onCreate too, before the search and map handlers exist, hence the null
        // checks.
        if (_searchHandler != null) {
            _searchHandler.onInternetAccessAcquired();
        }
        // Maps are reloaded so online tiles can load once the network is back.
        if (_mapHandler != null) {
            _mapHandler.reloadMaps();
        }

        // send event to plugins
        PluginsHelper.getInstance(this).broadcastEvent(PluginsHelper.Event.INTERNET_ACCESS_ACQUIRED);
    }
    /**
     * Only search is told; maps are not reloaded when access drops.
     */
    private void onInternetAccessLost() {
        if (_searchHandler != null) {
            _searchHandler.onInternetAccessLost();
        }

        // send event to plugins
        PluginsHelper.getInstance(this).broadcastEvent(PluginsHelper.Event.INTERNET_ACCESS_LOST);
    }

    /*==========================================================================================
     * INTERFACE | IconListDialogListener IMPLEMENTATION
     *=========================================================================================*/
    @Override
    public void onItemClick(IconListDialog iconListDialog, IconListAdapter.IconListItem iconListItem) {
        // Only the share dialog is handled; other tags are ignored.
        switch (iconListDialog.getTag()) {
            case SHARE_GPS_POSITION_DIALOG:
                iconListDialog.dismiss();
                Intent intent = (Intent) iconListItem.getTag();
                Uri uri = intent.getData();
                // Geo, navigation and street view intents carry "$lat", "$lon" and "$zoom"
                // markers, replaced with the marker position and the current zoom, which may have
                // decimals.
                if (uri.toString().startsWith("geo:") || uri.toString().startsWith("google.navigation:") || uri.toString().startsWith("google.streetview:")) {
                    uri = Uri.parse(uri.toString().replace("$lat", ""+ _additionalInfosMarkerLatitude).replace("$lon", ""+ _additionalInfosMarkerLongitude).replace("$zoom", ""+ _mapHandler.getCurrentZoomLevel()));
                    intent.setData(uri);
                }
                else if (uri.toString().startsWith("sms:")) {
                    // SMS apps get the coordinates as message body, formatted like the panel.
                    Coordinate coordinate = new Coordinate(_additionalInfosMarkerLatitude, _additionalInfosMarkerLongitude);
                    Coordinate.ToStringMode mode = PreferencesHelper.getCoordinatesFormat(this);
                    int decimals = PreferencesHelper.getCoordinatesFormatDecimals(this);

                    String smsBody = coordinate.getLatitude(mode, decimals)+", "+coordinate.getLongitude(mode, decimals);
                    intent.putExtra("sms_body", smsBody);
                }
                // The shared app is kept out of the history and may open as a separate task.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                );
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /*==========================================================================================
     * INTERFACE | FilePickerDialogListener IMPLEMENTATION
     *=========================================================================================*/
    @Override
    public void onFileSelected(FilePickerDialog filePickerDialog, File selectedFile) {
        switch (filePickerDialog.getTag()) {
            case OPEN_TREK_DIALOG:
                // Opening another trek stops following the user but keeps the position shown.
                if (_userLocationRequestedState == UserLocationState.TRACK_USER_POSITION) {
                    _userLocationRequestedState = UserLocationState.SHOW_USER_POSITION;
                    updateLocationButtonImage();
                }
                // The panel and both info windows are cleared since they may describe the old
                // trek.
                if (_isAdditionalInfosVisible) {
                    hideAdditionalInfos();
                    _mapHandler.hidePointOfInterestMarker();
                    _mapHandler.hideUserLocationInfoWindow();
                }
                _mapHandler.loadTrek(selectedFile, true);
                break;
            // Stops tracking and appends the track to the picked trek; saving happens in the stop
            // receiver.
            case SAVE_TRACKING_IN_EXISTING_TREK_DIALOG:
                // show progress dialog
                _trackingServiceFinishedProgressDialog = ProgressDialog.show(
                        this,
                        getString(R.string.tracking_service_saving_dialog_title),
                        getString(R.string.tracking_service_saving_dialog_message),
                        true
                );
                _trackingServiceTrekFile = selectedFile;
                // False selects saveInKmz in the stop receiver, since the file exists.
                _trackingServiceSaveTrackInNewTrekFile = false;

                stopService(new Intent(this, TrackingService.class));
                _trackingButton.setImageResource(R.drawable.ic_action_rec_grey);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestinationSelected(SaveAsDialog dialog, File destination) {
        // The dialog tag decides what the chosen file is for.
        switch (dialog.getTag()) {
            case SAVE_TRACKING_IN_NEW_TREK_DIALOG:
                _trackingServiceFinishedProgressDialog = ProgressDialog.show(this, getString(R.string.tracking_service_saving_dialog_title), getString(R.string.tracking_service_saving_dialog_message), true);
                _trackingServiceTrekFile = destination;
                // True makes the stop receiver write a new KMZ with saveAsKmz.
                _trackingServiceSaveTrackInNewTrekFile = true;
                stopService(new Intent(this, TrackingService.class));
                _trackingButton.setImageResource(R.drawable.ic_action_rec_grey);
                break;
            case NEW_TREK_DIALOG:
                // The current trek is closed before a new one is created and edited.
                _mapHandler.closeTrek();
                if (_isAdditionalInfosVisible == true) {
                    hideAdditionalInfos();
                    _mapHandler.hidePointOfInterestMarker();
                    _mapHandler.hideUserLocationInfoWindow();
                }
                // Started before the trek is created so edition callbacks find _actionMode set.
                _actionMode = startSupportActionMode(_actionModeCallback);
                _mapHandler.createNewTrek(destination);
                _mapHandler.startEditionMode();
                break;
            case STREAM_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG:
                Intent intent = getIntent();
                Uri uri = intent.getData();
                // ".gpx" in the chosen name becomes ".kmz": "walk.gpx" gives "walk.kmz", while
                // "walk.kmz" is kept.
                File kmzDestination = new File(destination.getParentFile(), destination.getName().replace(".gpx", ".kmz"));
                try {
                    // The content stream is converted on the UI thread, then the result is loaded
                    // as a trek.
                    GpxHelper.convertToKmz(getContentResolver().openInputStream(uri), kmzDestination);
                    _mapHandler.loadTrek(kmzDestination, true);
                } catch (ParserConfigurationException | XPathExpressionException | IOException | SAXException | TransformerException e) {
                    Toast.makeText(this, R.string.main_activity_gpx_stream_intent_handling_import_trek_error, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;
            case HTTP_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG: {
                // Same renaming as above; the conversion reads the URL in the background.
                final File kmzDestinationBis = new File(destination.getParentFile(), destination.getName().replace(".gpx", ".kmz"));
                final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.main_activity_gpx_file_handling_import_and_convert_trek_title), getString(R.string.main_activity_gpx_file_handling_import_and_convert_trek_message));
                AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
                    @Override
                    protected Exception doInBackground(Void... params) {
                        Intent intent = getIntent();
                        Uri uri = intent.getData();
                        try {
                            // The GPX is downloaded and converted in the background, and the
                            // exception, if any, is returned for the UI thread.
                            GpxHelper.convertToKmz(new URL(uri.toString()).openStream(), kmzDestinationBis);
                            return null;
                        } catch (ParserConfigurationException | XPathExpressionException | IOException | SAXException | TransformerException e) {
                            return e;
                        }
                    }

                    @Override
                    protected void onPostExecute(Exception exception) {
                        progressDialog.dismiss();
                        if (exception == null) {
                            _mapHandler.loadTrek(kmzDestinationBis, true);
                        } else {
                            Toast.makeText(MainActivity.this, R.string.main_activity_gpx_file_handling_import_and_convert_trek_error, Toast.LENGTH_LONG).show();
                            exception.printStackTrace();
                        }
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
            case IMPORT_AND_CONVERT_GPX_FILE_DIALOG:
                intent = getIntent();
                uri = intent.getData();
                // The file from the launching intent is converted; openInputStream also accepts
                // file URIs.
                kmzDestination = new File(destination.getParentFile(), destination.getName().replace(".gpx", ".kmz"));
                try {
                    GpxHelper.convertToKmz(getContentResolver().openInputStream(uri), kmzDestination);
                    _mapHandler.loadTrek(kmzDestination, true);
                } catch (ParserConfigurationException | XPathExpressionException | IOException | SAXException | TransformerException e) {
                    Toast.makeText(this, R.string.main_activity_gpx_file_handling_import_and_convert_trek_error, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;
            // The external trek is copied into the treks folder in the background, then the loaded
            // trek is repointed at the copy.
            case IMPORT_EXTERNAL_TREK_DIALOG: {
                final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.main_activity_trek_importation_progress_dialog_title), getString(R.string.main_activity_trek_importation_progress_dialog_title));
                AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
                    @Override
                    protected Exception doInBackground(Void... params) {
                        try {
                            if (_mapHandler.getKmlFile().getSource().isKmz()) {
                                // A KMZ source is copied as is, and both the KML file and its
                                // infos now point at the copy.
                                FileSystemHelper.copy(_mapHandler.getKmlFile().getSource().openStream(MainActivity.this), new FileOutputStream(destination));
                                _mapHandler.getKmlFile().setSource(new FileSource(destination));
                                _mapHandler.getKmlFileInfos().setSource(new FileSource(destination));
                            } else {
                                FileSystemHelper.copy(_mapHandler.getKmlFile().getSource().openStream(MainActivity.this), new FileOutputStream(destination));
                                _mapHandler.getKmlFileInfos().setSource(new FileSource(destination));
                                // A KML source is copied, converted to KMZ, and the KML file is
                                // repointed at the converted file.
                                _mapHandler.getKmlFileInfos().convertSourceFileToKmz();
                                _mapHandler.getKmlFile().setSource(_mapHandler.getKmlFileInfos().getSource());
                            }
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return e;
                        }
                    }

                    @Override
                    protected void onPostExecute(Exception exception) {
                        progressDialog.dismiss();
                        // The menu is re-prepared so it switches from the external-trek menu to
                        // the internal one.
                        invalidateOptionsMenu();
                        if (exception != null) {
                            Toast.makeText(MainActivity.this, R.string.main_activity_kml_stream_intent_handling_import_trek_error, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The client connects in phase one, before initUserLocation creates the helper, so a
        // connection can arrive while it is still null.
        if (_gpsHelper != null) {
            _gpsHelper.onGoogleApiClientConnected();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }


    private void loadAd() {
        final LinearLayout adContainerLayout = (LinearLayout) findViewById(R.id.ad_container_layout);
        final TextView noInternetAccessMessageTextView = (TextView) findViewById(R.id.no_internet_access_message_textview);
        // The message shown in place of the ad opens the paid app's store page, falling back to
        // the web page when no store app handles market URIs.
        noInternetAccessMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.at.ewalk.pro"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.at.ewalk.pro"));
                    startActivity(intent);
                }
            }
        });
        // A previous AdView is removed and destroyed, and the message shown again until the new ad
        // loads.
        if (_adView != null) {
            adContainerLayout.removeView(_adView);
            _adView.destroy();
            noInternetAccessMessageTextView.setVisibility(View.VISIBLE);
        }
        _adView = new AdView(this);
        _adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _adView.setAdUnitId("YOUR_AD_UNIT_ID");
        _adView.setAdSize(AdSize.SMART_BANNER);
        // The ad stays hidden until onAdLoaded; until then the container shows the message.
        _adView.setVisibility(View.GONE);
        _adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                _adView.setVisibility(View.VISIBLE);
                noInternetAccessMessageTextView.setVisibility(View.GONE);
            }
        });
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("YOUR_TEST_DEVICE_ID_1");
        builder.addTestDevice("YOUR_TEST_DEVICE_ID_2");
        AdRequest adRequest = builder.build();
        _adView.loadAd(adRequest);
        // The new view is added to the container and the container made visible even before an ad
        // has loaded.
        adContainerLayout.addView(_adView);
        adContainerLayout.setVisibility(View.VISIBLE);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS shows a dialog and returns false, so onCreate stops before
        // building anything.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_activity_google_play_services_problem_alert_title);
            // Both buttons finish the activity; the positive one opens the Play services store
            // page first.
            builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            });
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                    }
                    MainActivity.this.finish();
                }
            };
            switch (result) {
                case ConnectionResult.SERVICE_MISSING:
                    builder.setMessage(R.string.main_activity_google_play_services_missing_alert_message);
                    builder.setPositiveButton(R.string.main_activity_google_play_services_missing_alert_positive_button, listener);
                    builder.show();
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    builder.setMessage(R.string.main_activity_google_play_services_needs_update_alert_message);
                    builder.setPositiveButton(R.string.main_activity_google_play_services_needs_update_alert_positive_button, listener);
                    builder.show();
                    break;
                default:
                    // For other errors "$1" in the message is replaced with the service's error
                    // string.
                    builder.setMessage(getString(R.string.main_activity_google_play_services_problem_alert_message).replaceAll("\\$1", googleAPI.getErrorString(result)));
                    builder.setPositiveButton(R.string.main_activity_google_play_services_problem_alert_positive_button, listener);
                    builder.show();
                    break;
            }
            return false;
        } else {
            return true;
        }
    }

    private String getUriDisplayName(Uri uri) {
        String name = null;
        // The provider's DISPLAY_NAME may differ from the file name. With a cursor but no such
        // column the result is null; with no row it falls back to the last path segment, or ""
        // when there is none.
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Note it's called "Display Name".  This is
                // provider-specific, and might not necessarily be the file name.
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (columnIndex >= 0) {
                    name = cursor.getString(columnIndex);
                }
            } else {
                // Fallback to the last path segment if metadata isn't available.
                name = uri.getLastPathSegment();
                if (name == null) {
                    name = "";
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    private String getIntentMimeType(Uri uri) {
        String mimeType = null;
        String displayName = null;
        Cursor cursor = null;

        try {
            // The type is looked up in order: the provider's mime_type column, the display name's
            // extension via MimeTypeMap, fixed .kml, .kmz and .gpx suffixes, then the same on the
            // URI string, then ContentResolver.getType.
            cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, "mime_type"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Note it's called "Display Name".  This is
                // provider-specific, and might not necessarily be the file name.
                int nameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int mimeTypeColumnIndex = cursor.getColumnIndex("mime_type");
                if (nameColumnIndex >= 0) {
                    displayName = cursor.getString(nameColumnIndex);
                }
                if (mimeTypeColumnIndex >= 0) {
                    mimeType = cursor.getString(mimeTypeColumnIndex);
                }
                // A provider-supplied type wins outright.
                if (mimeType != null && !mimeType.isEmpty()) {
                    return mimeType;
                }
                if (displayName != null) {
                    mimeType = null;
                    // The display name's extension is mapped with the platform table first; names
                    // it doesn't know fall back to the fixed suffix table below.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(displayName);
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                    if (mimeType == null) {
                        if (displayName.endsWith(".kml")) {
                            mimeType = "application/vnd.google-earth.kml+xml";
                        } else if (displayName.endsWith(".kmz")) {
                            mimeType = "application/vnd.google-earth.kmz";
                        } else if (displayName.endsWith(".gpx")) {
                            mimeType = "application/gpx+xml";
                        }
                    }
                    if (mimeType != null && !mimeType.isEmpty()) {
                        return mimeType;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // A query that throws IllegalArgumentException is logged and the URI-based fallbacks
            // are tried.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Fallback to the uri itself, then to the content resolver
        mimeType = null;
        // The same two steps are repeated on the URI string itself.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mimeType == null) {
            String uriString = uri.toString();
            if (uriString.endsWith(".kml")) {
                mimeType = "application/vnd.google-earth.kml+xml";
            } else if (uriString.endsWith(".kmz")) {
                mimeType = "application/vnd.google-earth.kmz";
            } else if (uriString.endsWith(".gpx")) {
                mimeType = "application/gpx+xml";
            }
        }
        if (mimeType == null || mimeType.isEmpty()) {
            // Last resort: the resolver's type; if that is empty too the result is "", never null,
            // so the switches in the is*MimeType helpers can take it.
            mimeType = getContentResolver().getType(uri);
            if (mimeType == null || mimeType.isEmpty()) {
                mimeType = "";
            }
        }
        return mimeType;
    }

    private boolean isKmlMimeType(String mimeType) {
        // Exact, case-sensitive match against known KML type names.
        switch (mimeType) {
            case "application/vnd.google-earth.kml+xml":
            case "application/vnd.google-earth.kml":
            case "application/kml":
            case "text/kml":
            case "text/kml+xml":
            case "text/xml+kml":
                return true;
        }
        return false;
    }

    private boolean isKmzMimeType(String mimeType) {
        // Exact, case-sensitive match against known KMZ type names.
        switch (mimeType) {
            case "application/vnd.google-earth.kmz":
            case "application/kmz":
            case "application/vnd.google-earth.kmz+xml":
            case "text/kmz":
            case "text/kmz+xml":
            case "text/xml+kmz":
                return true;
        }
        return false;
    }

    private boolean isGpxMimeType(String mimeType) {
        // Exact, case-sensitive match against known GPX type names.
        switch (mimeType) {
            case "application/vnd.google-earth.gpx":
            case "application/gpx":
            case "application/vnd.google-earth.gpx+xml":
            case "application/gpx+xml":
            case "text/gpx":
            case "text/gpx+xml":
            case "text/xml+gpx":
                return true;
        }
        return false;
    }

}
