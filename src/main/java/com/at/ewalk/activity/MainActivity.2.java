package com.at.ewalk.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.handler.BulkDownloadModeHandler;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.handler.MapHandlerListener;
import com.at.ewalk.handler.SearchHandler;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.service.TrackingService;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.ui.IconListAdapter;
import com.at.ewalk.ui.IconListDialog;
import com.at.ewalk.ui.SaveAsDialog;
import com.at.ewalk.utils.GpsHelper;
import com.at.ewalk.utils.Utils;
import com.at.gmkl.source.FileSource;
import com.at.jkp.KmlFileParser;
import com.google.android.gms.common.api.GoogleApiClient;
import com.melnykov.fab.FloatingActionButton;
import com.what3words.sdk.android.W3wAndroidSDK;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * Main activity
 */
public class MainActivity extends CustomActivity implements MapHandlerListener, BulkDownloadModeHandler.BulkDownloadModeListener,
		SharedPreferences.OnSharedPreferenceChangeListener, IconListDialog.IconListDialogListener, FilePickerDialog.FilePickerDialogListener,
		SaveAsDialog.SaveAsDialogListener, GoogleApiClient.ConnectionCallbacks, GpsHelper.GPSHelperListener {
	private MapHandler _mapHandler;
	private SearchHandler _searchHandler;
	private BulkDownloadModeHandler _bulkDownloadModeHandler;
	private BroadcastReceiver _bulkDownloadFinishedBroadcastReceiver;
	private ActionBarDrawerToggle _drawerToggle;
	private DrawerLayout _drawerLayout;
	private ListView _drawerList;
	private FloatingActionButton _userLocationButton;
	private FloatingActionButton _trackingButton;
	private ProgressDialog _trackingServiceFinishedProgressDialog = null;
	/**
	 * Target trek for the finished recording. Null means stop without saving.
	 */
	private File _trackingServiceTrekFile;
	/**
	 * False when appending to the trek currently loaded in the map.
	 */
	private boolean _trackingServiceSaveTrackInNewTrekFile;
	private BroadcastReceiver _trackingServiceUpdateBroadcastReceiver;
	private BroadcastReceiver _trackingServiceDestroyedBroadcastReceiver;
	private GpsHelper _gpsHelper;
	private W3wAndroidSDK _w3w;
	private GoogleApiClient _googleApiClient;
	private boolean _isAdditionalInfosVisible = false;
	private LinearLayout _additionalInfosContainer;
	private ImageView _additionalInfosImageView;
	private TextView _additionalInfosLabelTextView;
	private TextView _additionalInfosLine1ValueTextView;
	private TextView _additionalInfosLine2ValueTextView;
	private TextView _additionalInfosLine3ValueTextView;
	private ImageButton _additionalInfosShareMarkerPositionButton;
	private ImageButton _additionalInfosPhoneCallButton;
	private ImageButton _additionalInfosWebsiteButton;
	private ImageButton _additionalInfosTrackingStatisticsButton;
	/**
	 * Null when the info panel shows a position rather than a polyline. This selects between mode
	 * toggling and copying to the clipboard.
	 */
	private String _additionalInfosPolylineId;
	/**
	 * Index of the polyline point nearest the click, used to redraw the clicked-point values.
	 */
	private int _additionalInfosPolylineNearestPointIndex;
	/**
	 * Counts SMS apps plus geo apps found at init.
	 */
	private int _geoAppsCount;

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
				if (_isAdditionalInfosVisible) {
					if (_additionalInfosPolylineId != null) {
						// Each tap on a polyline's info panel toggles between the two polyline
						// display modes and redraws the panel in the new mode.
						switch (PreferencesHelper.getTrackingPolylineAdditionalInfoMode(MainActivity.this)) {
							case LENGTH_AND_DURATION_AND_AVERAGE_SPEED:
								PreferencesHelper.setTrackingPolylineAdditionalInfoMode(MainActivity.this, PreferencesHelper.TrackingPolylineAdditionalInfoMode.CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED);
								break;
							case CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED:
								PreferencesHelper.setTrackingPolylineAdditionalInfoMode(MainActivity.this, PreferencesHelper.TrackingPolylineAdditionalInfoMode.LENGTH_AND_DURATION_AND_AVERAGE_SPEED);
								break;
						}

						showAdditionalInfosForPolyline(_additionalInfosPolylineId, _additionalInfosPolylineNearestPointIndex);
					}
					else {
						ClipboardManager clipboard = (ClipboardManager) MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("E-walk", _additionalInfosLine1ValueTextView.getText().toString() + ", " + _additionalInfosLine2ValueTextView.getText().toString());
						clipboard.setPrimaryClip(clip);
						Toast.makeText(MainActivity.this, R.string.main_activity_additional_infos_position_copied_in_clipboard, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// SMS apps and geo apps are counted together. The share button is hidden only when neither
		// kind exists.
		ArrayList<Intent> apps = new ArrayList<Intent>();
		apps.addAll(Utils.getSmsApps(this));
		apps.addAll(Utils.getGeoApps(this));

		_geoAppsCount = apps.size();

		if (_geoAppsCount == 0) {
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
					// The app lists are queried again at click time, so the dialog shows the apps
					// installed when it opens, not at init.
					ArrayList<Intent> apps = new ArrayList<Intent>();
					apps.addAll(Utils.getSmsApps(MainActivity.this));
					apps.addAll(Utils.getGeoApps(MainActivity.this));

					IconListAdapter.IconListItem[] items = new IconListAdapter.IconListItem[apps.size()];
					for (int i = 0; i < apps.size(); i++) {
						Intent intent = apps.get(i);
						// Name and icon come from the shortcut extras each app intent carries.
						String appName = intent.getStringExtra("android.intent.extra.shortcut.NAME");
						Bitmap icon = (Bitmap) intent.getParcelableExtra("android.intent.extra.shortcut.ICON");
						items[i] = new IconListAdapter.IconListItem(appName, icon, true, intent);
					}

					IconListDialog dialog = IconListDialog.newInstance(MainActivity.this,
							R.string.main_activity_share_gps_position_dialog_title,
							R.string.common_cancel,
							items);
					dialog.show(getFragmentManager(), "SHARE_GPS_POSITION_DIALOG");
				}
			});
		}

		_additionalInfosTrackingStatisticsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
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
						// Runs on a pool thread and reads _additionalInfosPolylineId when it runs,
						// so it uses whichever polyline is shown at that moment.
						double length = _mapHandler.getPolylineLength(_additionalInfosPolylineId);
						int color = _mapHandler.getPolylineColor(_additionalInfosPolylineId);
						boolean isTrackingPolyline = _mapHandler.isTrackingPolyline(_additionalInfosPolylineId);

						Intent intent = new Intent(MainActivity.this, PolylineStatisticsActivity.class);
						intent.putExtra("length", length);
						intent.putExtra("color", color);
						intent.putExtra("isTrackingPolyline", isTrackingPolyline);

						// Locations of non-tracking polylines are dumped to a temp file for the statistics activity
						if (!isTrackingPolyline) {
							ArrayList<Location> locations = _mapHandler.getPolylineLocations(_additionalInfosPolylineId);
							File locationsDumpFile = FileSystemHelper.getPolylineStatisticsActivityLocationsDumpFile(MainActivity.this);

							try {
								// An old dump is deleted first. If it cannot be deleted or
								// recreated, the error is logged and the statistics activity still
								// opens without fresh locations.
								if (!locationsDumpFile.exists() || locationsDumpFile.delete()) {
									if (locationsDumpFile.createNewFile()) {
										FileOutputStream fos = new FileOutputStream(locationsDumpFile);
										BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));

										for (Location location : locations) {
											// One line per location: "latitude longitude altitude
											// time", with the literal "null" when there is no
											// altitude, e.g. "45.1 6.2 null 1400000000000".
											bw.write(location.getLatitude() + " " +
													location.getLongitude() + " " +
													(location.hasAltitude() ? location.getAltitude() : "null") + " " +
													location.getTime());
											bw.newLine();
										}

										bw.close();
										fos.close();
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

				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	private void initUserLocation() {
		_userLocationButton = (FloatingActionButton) findViewById(R.id.user_location_button);
		_gpsHelper = new GpsHelper(this, _googleApiClient, this);

		_gpsHelper.startRequestingProvidersStatusChanges();
		_userLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Request code 0 is for the user-location button, distinct from code 1 for
				// tracking. The location is shown now only if permissions are already granted.
				if (Utils.checkOrRequestPermissions(MainActivity.this, new String[]{
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION
				}, 0)) {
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
				// The same button starts tracking when idle and, while tracking runs, offers where
				// to save the track or stopping without saving.
				if (!TrackingService.isRunning(MainActivity.this)) {
					if (Utils.checkOrRequestPermissions(MainActivity.this, new String[] {
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION
					}, 1)) {
						startTracking();
					}
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(R.string.main_activity_start_tracking_dialog_title);
					builder.setNegativeButton(R.string.common_cancel, null);

					FileSource fileSource = null;
					if (_mapHandler.isTrekFileLoaded() && _mapHandler.getKmlFile().getSource() instanceof FileSource) {
						fileSource = (FileSource) _mapHandler.getKmlFile().getSource();
					}

					String ss[];

					final FileSource source = fileSource;
					if (source != null && source.getFile().exists()) {
						ss = getResources().getStringArray(R.array.tracking_destination_choices);
						// The loaded trek's name fills the "$1" placeholder of the third choice,
						// giving four choices: new trek, existing trek, current trek, stop without
						// saving.
						ss[2] = ss[2].replace("$1", source.getName());
					}
					else {
						// With no loaded trek file on disk, the "current trek" choice is dropped,
						// so the stop choice moves from index 3 to index 2.
						String[] tempItems = getResources().getStringArray(R.array.tracking_destination_choices);
						ss = new String[] {
								tempItems[0],
								tempItems[1],
								tempItems[3],
						};
					}

					final String[] items = ss;

					builder.setItems(ss, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (i == 0) {
								SaveAsDialog dialog = SaveAsDialog.newInstance(getString(R.string.ui_alertdialog_save_as_title), FileSystemHelper.getTreksFolder(MainActivity.this));
								dialog.show(getFragmentManager(), "SAVE_TRACKING_IN_NEW_TREK_DIALOG");
							}
							else if (i == 1) {
								FilePickerDialog dialog = FilePickerDialog.newInstance("title", FileSystemHelper.getTreksFolder(MainActivity.this), new String[] { "kmz", "kml" });
								dialog.show(getFragmentManager(), "SAVE_TRACKING_IN_EXISTING_TREK_DIALOG");
							}
							else if (i == 3 || (i == 2 && items.length == 3)) {
								_trackingServiceTrekFile = null;

								stopService(new Intent(MainActivity.this, TrackingService.class));
								_trackingButton.setImageResource(R.drawable.ic_action_rec_grey);
							}
							else if (i == 2 && items.length == 4 && source != null) {
								_trackingServiceFinishedProgressDialog = ProgressDialog.show(MainActivity.this,
										getString(R.string.tracking_service_saving_dialog_title),
										getString(R.string.tracking_service_saving_dialog_message),
										true);
								// Takes its own File from the path rather than keeping the
								// source's File.
								_trackingServiceTrekFile = new File(source.getFile().getAbsolutePath());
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

		_trackingServiceDestroyedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The service passes two temp files. Both must exist for there to be anything to
				// save.
				File locationsFile = (File) intent.getSerializableExtra("locations-file");
				File timeStampsFile = (File) intent.getSerializableExtra("time-stamps-file");

				if (!locationsFile.exists() || !timeStampsFile.exists()) {
					// An empty recording is reported only when the user asked to save. Stopping
					// without saving gives no message.
					if (_trackingServiceTrekFile != null) {
						Toast.makeText(MainActivity.this, R.string.tracking_service_empty_tracking_error, Toast.LENGTH_LONG).show();
					}
				}
				else {
					if (_trackingServiceTrekFile != null && locationsFile.exists() && timeStampsFile.exists()) {
						// Writes a new KMZ when a new trek was requested or the target file has
						// gone. Otherwise the track is merged into the existing KMZ.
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

						// Reloads the trek even after a save error, so the map shows whatever the
						// file now holds.
						_mapHandler.reloadTrek(_trackingServiceTrekFile, false);
					}

					// Temp files are deleted after every stop, saved or not, so the next session
					// starts empty.
					if (!locationsFile.delete()) {
						Log.e("MainActivity", "Unable to delete locations file: " + locationsFile.getAbsolutePath());
					}

					if (!timeStampsFile.delete()) {
						Log.e("MainActivity", "Unable to time stamps file: " + timeStampsFile.getAbsolutePath());
					}
				}

				// Dismissed on every path, including an empty recording, so the saving dialog
				// cannot be left open.
				if (_trackingServiceFinishedProgressDialog != null) {
					_trackingServiceFinishedProgressDialog.dismiss();
				}

				_mapHandler.setTrackingPolylineVisible(false);
			}
		};

		_trackingServiceUpdateBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Location location = intent.getParcelableExtra("location");
				// Each location the service broadcasts is appended to the live tracking polyline.
				_mapHandler.addTrackingPolylinePoint(location);
			}
		};
	}

	private void initSearch() {
		_searchHandler = new SearchHandler(this, _mapHandler, _w3w, _googleApiClient);
	}

	private void initBulkDownloadModeHandler() {
		_bulkDownloadModeHandler = new BulkDownloadModeHandler(this, _mapHandler, this);
		_bulkDownloadFinishedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Once a bulk download finishes, the maps are reloaded so newly downloaded data
				// shows.
				_mapHandler.reloadMaps();
			}
		};
	}

	private void initDrawer() {
		_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		_drawerList = (ListView) findViewById(R.id.left_drawer);
		_drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// The drawer starts with an empty adapter. Items are selected by position through
		// onDrawerItemSelected.
		_drawerList.setAdapter(new IconListAdapter(this, new ArrayList<IconListAdapter.IconListItem>()));
		_drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onDrawerItemSelected(position);
			}
		});

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		_drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				// Rebuilds the options menu whenever the drawer opens or closes.
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		_drawerLayout.setDrawerListener(_drawerToggle);
		// Matches the toggle's indicator to the drawer's current open/closed state.
		_drawerToggle.syncState();
	}
}
