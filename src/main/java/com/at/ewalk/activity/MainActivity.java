package com.at.ewalk.activity;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.handler.BulkDownloadModeHandler;
import com.at.ewalk.handler.EditionModeAction;
import com.at.ewalk.handler.GoogleMapsMapHandler;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.handler.MapHandlerListener;
import com.at.ewalk.handler.SearchHandler;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.tileprovider.CacheHandler;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.ui.IconListDialog;
import com.at.ewalk.ui.SaveAsDialog;
import com.at.ewalk.ui.WhatsUpDialog;
import com.at.ewalk.utils.GpsHelper;
import com.at.ewalk.utils.Utils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.melnykov.fab.FloatingActionButton;
import com.what3words.sdk.android.W3wAndroidSDK;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends CustomActivity implements MapHandlerListener,
		BulkDownloadModeHandler.BulkDownloadModeListener,
		SharedPreferences.OnSharedPreferenceChangeListener, IconListDialog.IconListDialogListener,
		FilePickerDialog.FilePickerDialogListener, SaveAsDialog.SaveAsDialogListener,
		GoogleApiClient.ConnectionCallbacks,
		GpsHelper.GPSHelperListener {
	public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
	/**
	 * Permission request codes; they must stay distinct from the ones at 97 and 98.
	 */
	public static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_TO_LOAD_KML_TREK_FROM_EXTERNAL_STORAGE = 2;
	public static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_TO_LOAD_GPX_TREK_FROM_EXTERNAL_STORAGE = 3;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_DOWNLOAD_MAP = 4;

    /**
     * Codes for activities started for a result; each value must differ from the others in this
     * group.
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
	private static final int ANDROID_GPS_SETTINGS_ACTIVITY = 10;

	/**
	 * Fragment tags for the dialogs this activity shows.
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

	private static final int MAX_UNDO_ACTIONS = 100;
	private static final int ADDITIONNAL_INFOS_HEIGHT = 65;

	/**
	 * Result code an activity can return so that this one reloads its maps.
	 */
	public static final int RESULT_MUST_RELOAD_MAPS = 2;

	private static final int REQUEST_LOCATION_PERMISSION_TO_SHOW_USER_LOCATION = 0;
	private static final int REQUEST_LOCATION_PERMISSION_TO_START_TRACKING = 1;

    /**
     * OFF, show the position, or follow it.
     */
    private enum UserLocationState {
        OFF,
        SHOW_USER_POSITION,
        TRACK_USER_POSITION
    }

    private GpsHelper _gpsHelper;
    private File _trackingServiceTrekFile;
    private boolean _trackingServiceSaveTrackInNewTrekFile;
    private ProgressDialog _trackingServiceFinishedProgressDialog;

	private DrawerLayout _drawerLayout;
	private ListView _drawerList;
	private ActionBarDrawerToggle _drawerToggle;

	private Menu _menu;
	/**
	 * Maps menu item ids to internal action ids or plugin action names.
	 */
	private final Map<Integer, Integer> _menuItemsInternalActions = new HashMap<>();
	private final Map<Integer, String> _menuItemsPluginActions = new HashMap<>();

	private MapHandler _mapHandler;
	private SearchHandler _searchHandler;
    private BulkDownloadModeHandler _bulkDownloadModeHandler;
    private W3wAndroidSDK _w3w;

	private GoogleApiClient _googleApiClient;

	private FloatingActionButton _trackingButton;
    private FloatingActionButton _userLocationButton;

	private LinearLayout _hudContainer;
	private TextView _zoomLevelTextView;
	private ImageButton _compassButton;
	private WebView _attributionWebView;
	private SimpleDateFormat _df;
	private ActionMode _actionMode;
	private ArrayList<EditionModeAction> _undoActions = new ArrayList<>();
	private ArrayList<EditionModeAction> _redoActions = new ArrayList<>();
    private UserLocationState _userLocationRequestedState = UserLocationState.OFF;
    private boolean _userLocationSearching = false;
    private LinearLayout _additionalInfosContainer;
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
	private boolean _hasInternetAccess = false;
    private boolean _isAdditionalInfosVisible = false;
    private boolean _isAdditionalInfosRelativeToTrek;
    private String _additionalInfosMarkerId;
    private double _additionalInfosMarkerLatitude;
    private double _additionalInfosMarkerLongitude;
    private String _additionalInfosMarkerPhoneNumber;
    private Uri _additionalInfosMarkerWebsiteUri;
    private String _additionalInfosPolylineId;
    private int _additionalInfosPolylineNearestPointIndex;
    private Bitmap _compassBitmap;
    private BroadcastReceiver _bulkDownloadFinishedBroadcastReceiver;
    private BroadcastReceiver _trackingServiceDestroyedBroadcastReceiver;
    private BroadcastReceiver _trackingServiceUpdateBroadcastReceiver;
    private boolean _isInitDone = false;
	private boolean _hasOnResumeBeenCalled = false;
    private int _geoAppsCount;

	private ActionMode.Callback _actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// the drawer stays closed while editing
			_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			// Prepare can run more than once per action mode, so the menu is cleared to keep
			// inflated items from piling up.
			menu.clear();

			// Only one menu is used, in this order: polyline, then polygon, then marker, then none
			// selected.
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

			// Undo and redo are enabled only while their lists hold actions.
			setMenuItemEnabled(undoButton, !_undoActions.isEmpty());
			setMenuItemEnabled(redoButton, !_redoActions.isEmpty());

			// Rebuilds the activity menu so it matches the action mode that just changed.
			invalidateOptionsMenu();

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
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

			// Every click is reported as handled, including ids not listed above.
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

			// History is cleared on exit, so undo never reaches into an earlier editing session.
			_undoActions.clear();
			_redoActions.clear();

			_mapHandler.stopEditionMode();
		}
	};

    /**
     * The handlers are null until init, so both checks report false until then.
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

	/**
	 * Returns the live list, not a copy; callers that change it change the undo history.
	 */
	public ArrayList<EditionModeAction> getUndoActions() {
		return _undoActions;
	}

	public ArrayList<EditionModeAction> getRedoActions() {
		return _redoActions;
	}

    public String getUserLocationRequestedState() {
        // Returns the enum name, for example "OFF" or "TRACK_USER_POSITION".
        return _userLocationRequestedState.name();
    }

    public boolean isSearchingUserLocation() {
        return _userLocationSearching;
    }

    private void initWhatsUpDialog() {
        int lastLaunchBuildNumber = PreferencesHelper.getAppBuildNumber(this);

        // -1 means no build number has been stored yet.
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

        // If the package lookup failed, nothing is stored and no dialog is shown.
        if (currentBuildNumber != -1) {
            // A first install with no assets has no stored build, so it gets no dialog but still
            // records its build.
            if (lastLaunchBuildNumber != -1) {
                // Example: stored 20 and installed 25 shows the dialog once; the store below then
                // makes them equal.
                if (lastLaunchBuildNumber < currentBuildNumber) {
                    WhatsUpDialog dialog = new WhatsUpDialog();
                    dialog.show(getFragmentManager(), null);
                }
            }

            PreferencesHelper.setAppBuildNumber(this, currentBuildNumber);
        }
    }

	private void initAssets() {
		// The flag is set only here, and initWhatsUpDialog reads it. If this ran first on a fresh
		// install, that method would take the install as build 20.
		if (!PreferencesHelper.isAssetsInstallationDone(this)) {
			FileSystemHelper.copyAssetsFile(this, "sample.kmz", new File(FileSystemHelper.getTreksFolder(this), "sample.kmz"));

			PreferencesHelper.setAssetsInstallationDone(this, true);
		}
	}

	private void initAds() {
		if (Utils.isRunningFreeVersion(this)) {
			loadAd();
		}
	}

    private void initShowcase() {
        if (PreferencesHelper.mustShowTutorial(this)) {
            boolean showMigrationAssistantTutorial = false;

            // The migration tutorial is offered only in the non-free build, only when the free
            // package is installed, and only before migration is marked done.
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
	    // A cache setup failure is only logged, and startup goes on without it.
	    try {
		    CacheHandler.initCache(this);
	    } catch (IOException e) {
		    e.printStackTrace();
	    }
    }

	private void initMapHandler(final Bundle savedInstanceState) {
		_mapHandler = new GoogleMapsMapHandler(this, this, savedInstanceState);
	}

	private void initTempFolder() {
		// Deletes the temp folder recursively, so nothing in it lasts from one launch to the next.
		FileSystemHelper.deleteRecursively(FileSystemHelper.getTempFolder(this));
	}

	private void initGoogleApiClient() {
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
		builder.addApi(Places.GEO_DATA_API);
		builder.addApi(LocationServices.API);
		builder.addConnectionCallbacks(this);
		_googleApiClient = builder.build();
		// connect() returns at once; this activity is told of the connection through its
		// ConnectionCallbacks.
		_googleApiClient.connect();
	}

	private void initHUD() {
		_hudContainer = (LinearLayout) findViewById(R.id.hud_container);
		_zoomLevelTextView = (TextView) findViewById(R.id.zoom_level_textview);
		_attributionWebView = (WebView) findViewById(R.id.attribution_webview);
		// A transparent background lets the map show through behind the attribution text.
		_attributionWebView.setBackgroundColor(Color.TRANSPARENT);
	}

	private void initCompass() {
		_compassButton = (ImageButton) findViewById(R.id.compass_button);
		_compassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass);

		_compassButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only acts while the compass is fully opaque, so clicks during the fade-out or
				// once it is hidden do nothing.
				if (_compassButton.getAlpha() == 1.0f) {
					// rotate to north the shortest way, then fade the compass out
					float endBearing = (_mapHandler.getMapBearing() < 180) ? 0 : 360;

					final PropertyValuesHolder propertyBearing = PropertyValuesHolder.ofFloat("bearing", _mapHandler.getMapBearing(), endBearing);
					// Tilt is reset to flat in the same 300 ms animation as the bearing.
					final PropertyValuesHolder propertyTilt = PropertyValuesHolder.ofFloat("tilt", _mapHandler.getMapTilt(), 0);

					final ValueAnimator animation = ValueAnimator.ofPropertyValuesHolder(propertyBearing, propertyTilt);
					animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							float bearing = (Float) animation.getAnimatedValue("bearing");
							float tilt = (Float) animation.getAnimatedValue("tilt");

							_mapHandler.setMapBearing(bearing);
							_mapHandler.setMapTilt(tilt);

							// Keeps the compass icon in step with the map on every frame, not only
							// at the end.
							setCompassBearingAndTilt(bearing, tilt);
						}
					});
					animation.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// Starts only once north is reached, after a 300 ms pause, and fades
							// over 300 ms.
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

    private void initW3W(Runnable callback) {
        // Runs the callback at once on the calling thread.
        callback.run();
    }

}
