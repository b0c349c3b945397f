package com.at.ewalk.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.handler.BulkDownloadModeHandler;
import com.at.ewalk.handler.EditionModeAction;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.handler.MapHandlerListener;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.entity.PluginMarker;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.ui.IconListDialog;
import com.at.ewalk.ui.SaveAsDialog;
import com.at.ewalk.utils.GpsHelper;
import com.at.ewalk.utils.Point;
import com.google.android.gms.common.api.GoogleApiClient;
import com.melnykov.fab.FloatingActionButton;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends CustomActivity implements MapHandlerListener, BulkDownloadModeHandler.BulkDownloadModeListener, SharedPreferences.OnSharedPreferenceChangeListener, IconListDialog.IconListDialogListener, FilePickerDialog.FilePickerDialogListener, SaveAsDialog.SaveAsDialogListener, GoogleApiClient.ConnectionCallbacks, GpsHelper.GPSHelperListener {
	/**
	 * SHOW_USER_POSITION moves the user marker only, while TRACK_USER_POSITION also recenters the
	 * map on each location update.
	 */
	private enum UserLocationState { OFF, SHOW_USER_POSITION, TRACK_USER_POSITION }

	private ActionMode _actionMode;
	private MapHandler _mapHandler;
	private FloatingActionButton _userLocationButton;
	private TextView _zoomLevelTextView;
	private ArrayList<EditionModeAction> _undoActions = new ArrayList<>();
	private ArrayList<EditionModeAction> _redoActions = new ArrayList<>();
	private UserLocationState _userLocationRequestedState = UserLocationState.OFF; // can be OFF, SHOW_USER_POSITION or TRACK_USER_POSITION
	private boolean _userLocationSearching = false; // true while the user location is being searched (animated button)
	private boolean _isAdditionalInfosVisible = false;
	private double _additionalInfosMarkerLatitude, _additionalInfosMarkerLongitude;

	// true when EWalk is started and ready for the mapHandler to be used
	private boolean _isInitDone = false;

	private Bitmap _compassBitmap;
	private ImageButton _compassButton;

	@Override
	public void onTrekFileLoaded() {
		invalidateOptionsMenu();
	}

	@Override
	public void onPolylineSelectedInEditionMode() {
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
		addUndoAction(EditionModeAction.RemovePolylinePoint(polylineIndex, pointIndex, position, timestamp, altitude));
	}

	@Override
	public void onPolylinePointMoved(int polylineIndex, int pointIndex, Point destinationBefore, Point destinationAfter) {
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
		// Camera callbacks can arrive before init, when the text view may not be set yet. The cast
		// truncates, so a zoom of 14.7 shows as "14".
		if (_isInitDone) {
			_zoomLevelTextView.setText(String.valueOf((int) zoomLevel));
		}
	}

	@Override
	public void onUserChangingMapPan() {
		// Panning drops tracking to SHOW_USER_POSITION so later updates stop pulling the map back.
		// OFF stays OFF.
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
		// The compass is made fully opaque as soon as the user tilts or rotates the map.
		_compassButton.setAlpha(1f);
		float bearing = _mapHandler.getMapBearing();
		// The compass is always redrawn from both angles, so the current bearing is read back from
		// the map here.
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
		_mapHandler.hidePointOfInterestMarker();

	}

	@Override
	public void onMapLongClick(double latitude, double longitude) {
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);
		if (_userLocationRequestedState == UserLocationState.TRACK_USER_POSITION) {
			// stop centering the map on the last known user position since we wanted to show a POI at the place we long clicked
			_userLocationRequestedState = UserLocationState.SHOW_USER_POSITION;
			updateLocationButtonImage();
		}

		// The marker is shown at once with empty texts so it appears before the address lookup
		// ends; onPostExecute shows it again with the address.
		_mapHandler.showPointOfInterestMarker(latitude, longitude, "", "");
		showAdditionalInfosForMarker(_mapHandler.getPointOfInterestMarkerId(), latitude, longitude);
		_mapHandler.centerToPosition(latitude, longitude, false, 300);

		AsyncTask<Void, Void, Address> loadAddress = new AsyncTask<Void, Void, Address>() {
			@Override
			protected Address doInBackground(Void... params) {
				Address address = null;
				try {
					Geocoder geocoder = new Geocoder(MainActivity.this);
					// Geocoder does a blocking lookup, which is why it runs in doInBackground;
					// only the first result is requested and used.
					List<Address> addresses = geocoder.getFromLocation(_additionalInfosMarkerLatitude, _additionalInfosMarkerLongitude, 1);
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
							// The newline goes only between lines, so the content never ends with
							// a line break.
							if (i < linesCount - 1) {
								addressContent += "\n";
							}
						}
					}
					_mapHandler.showPointOfInterestMarker(latitude, longitude, addressLine0, addressContent);
				}
			}
		};
		// THREAD_POOL_EXECUTOR lets the lookup run in parallel instead of waiting behind other
		// AsyncTasks on the default serial executor.
		loadAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onPointOfInterestMarkerInfoWindowClick(String address0, String address) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text puts the two address parts on separate lines.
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
		if (marker.hasCustomPopup()) {
			try {
				// the marker popup will be shown in MarkerPopupActivity, we launch the activity now
				Intent intent = new Intent();
				// The target activity name is derived from the plugin package, so a plugin
				// offering custom popups must provide ".activity.MarkerPopupActivity" in that
				// package. A failed start is caught and printed instead of closing the map.
				intent.setComponent(new ComponentName(pluginPackageName, pluginPackageName + ".activity.MarkerPopupActivity"));
				intent.putExtra("PLUGIN_MARKER_ID", marker.getId());
				startActivity(intent);
			} catch (Exception e) {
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

	/**
	 * Any new edit empties the redo stack, since redo entries only follow the last undone step.
	 * _actionMode must be non-null here, which is why edition callbacks are expected only while
	 * the action mode is active.
	 */
	private void addUndoAction(EditionModeAction action) {
		_undoActions.add(action);
		_redoActions.clear();

		// limit the undo stack length to 100
		if (_undoActions.size() > 100) {
			_undoActions.remove(0);
		}

		_actionMode.invalidate();
	}

	/**
	 * TRACK_USER_POSITION uses full alpha (255) and SHOW_USER_POSITION uses 153, so the two states
	 * differ only in opacity. The searching drawable must be an AnimationDrawable, or the cast
	 * fails.
	 */
	private void updateLocationButtonImage() {
		switch (_userLocationRequestedState) {
		case OFF:
			_userLocationButton.setImageResource(R.drawable.ic_action_location_off_light);
			_userLocationButton.getDrawable().setAlpha(255);
			break;
		case SHOW_USER_POSITION:
			if (_userLocationSearching) {
				_userLocationButton.setImageResource(R.drawable.ic_action_location_searching_animating_light);
				_userLocationButton.getDrawable().setAlpha(153);
				AnimationDrawable _frameAnimation = (AnimationDrawable) _userLocationButton.getDrawable();
				_frameAnimation.start();
			} else {
				_userLocationButton.setImageResource(R.drawable.ic_action_location_found_light);
				_userLocationButton.getDrawable().setAlpha(153);
			}
			break;
		case TRACK_USER_POSITION:
			if (_userLocationSearching) {
				_userLocationButton.setImageResource(R.drawable.ic_action_location_searching_animating_light);
				_userLocationButton.getDrawable().setAlpha(255);
				AnimationDrawable _frameAnimation = (AnimationDrawable) _userLocationButton.getDrawable();
				_frameAnimation.start();
			} else {
				_userLocationButton.setImageResource(R.drawable.ic_action_location_found_light);
				_userLocationButton.getDrawable().setAlpha(255);
			}
			break;
		}
	}


	/**
	 * A last known location is handled the same way as a first fix.
	 */
	@Override
	public void onLastKnowLocationRetrieved(Location location) {
		onFirstLocationUpdate(location);
	}

	/**
	 * Unlike later updates, the first fix refreshes the button image, which ends the searching
	 * animation.
	 */
	@Override
	public void onFirstLocationUpdate(Location location) {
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
			_mapHandler.centerToPosition(location.getLatitude(), location.getLongitude(), false);
		}
	}

	@Override
	public void onAnyProviderEnabled() {
	}

	@Override
	public void onAllProvidersDisabled() {
		// With no provider left, the state is reset to OFF and the marker is hidden, whatever was
		// requested before.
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
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, 10);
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

	/**
	 * Camera rotates around the origin, so the matrix is shifted by minus half the bitmap size
	 * first and back by half after, which turns the compass about its center. For a 100x100 bitmap
	 * that is (-50,-50), then (+50,+50); integer division rounds an odd 101 down to 50.
	 */
	private void setCompassBearingAndTilt(float bearing, float tilt) {
		Camera mCamera = new Camera();
		Matrix matrix = new Matrix();
		mCamera.rotateX(tilt);
		mCamera.rotateY(0);
		mCamera.rotateZ(bearing);
		mCamera.getMatrix(matrix);
		matrix.preTranslate(-_compassBitmap.getWidth() / 2, -_compassBitmap.getHeight() / 2);
		matrix.postTranslate(_compassBitmap.getWidth() / 2, _compassBitmap.getHeight() / 2);
		// A new ARGB_8888 bitmap is allocated on every tilt or bearing change, so the corners left
		// uncovered by the rotated image stay transparent.
		Bitmap compass = Bitmap.createBitmap(_compassBitmap.getWidth(), _compassBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(compass);
		tempCanvas.setMatrix(matrix);
		tempCanvas.drawBitmap(_compassBitmap, 0, 0, null);
		_compassButton.setImageBitmap(compass);
	}

}
