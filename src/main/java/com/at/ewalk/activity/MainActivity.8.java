package com.at.ewalk.activity;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.handler.BulkDownloadModeHandler;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.handler.MapHandlerListener;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.ui.IconListDialog;
import com.at.ewalk.ui.SaveAsDialog;
import com.at.ewalk.utils.GpsHelper;
import com.at.ewalk.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends CustomActivity implements MapHandlerListener,
    BulkDownloadModeHandler.BulkDownloadModeListener, SharedPreferences.OnSharedPreferenceChangeListener,
    IconListDialog.IconListDialogListener, FilePickerDialog.FilePickerDialogListener,
    SaveAsDialog.SaveAsDialogListener, GoogleApiClient.ConnectionCallbacks, GpsHelper.GPSHelperListener {

  private MapHandler _mapHandler;
  private boolean _isAdditionalInfosVisible = false;
  private SimpleDateFormat _df;
  private LinearLayout _additionalInfosContainer;
  private TextView _additionalInfosLabelTextView;
  private TextView _additionalInfosLine1ValueTextView;
  private TextView _additionalInfosLine2ValueTextView;
  private TextView _additionalInfosLine3ValueTextView;
  private ImageView _additionalInfosImageView;
  private ImageButton _additionalInfosTrackingStatisticsButton;
  private ImageButton _additionalInfosShareMarkerPositionButton;
  private ImageButton _additionalInfosPhoneCallButton;
  private ImageButton _additionalInfosWebsiteButton;
  private LinearLayout _hudContainer;
  private String _additionalInfosMarkerId;
  private double _additionalInfosMarkerLatitude;
  private double _additionalInfosMarkerLongitude;
  private String _additionalInfosMarkerPhoneNumber;
  private Uri _additionalInfosMarkerWebsiteUri;
  private String _additionalInfosPolylineId;
  private int _additionalInfosPolylineNearestPointIndex;
  private boolean _isAdditionalInfosRelativeToTrek;

  /**
   * Fills the bottom info panel for a tapped polyline and slides the panel in on first show.
   * nearestPointIndex must be a valid index into the polyline's time stamp, altitude and location
   * lists, because those lists are read at it directly.
   */
  public void showAdditionalInfosForPolyline(String polylineId, int nearestPointIndex) {
    double polylineLength = _mapHandler.getPolylineLength(polylineId);
    int polylineColor = _mapHandler.getPolylineColor(polylineId);
    ArrayList<Date> polylineTimeStamps = _mapHandler.getPolylineTimeStamps(polylineId);
    ArrayList<Double> polylineAltitudes = _mapHandler.getPolylineAltitudes(polylineId);
    // Find the first and last non-null time stamps
    Date polylineFirstTimeStamp = null;
    Date polylineLastTimeStamp = null;
    // A null list leaves both time stamps null, so the panel falls back to showing only the
    // distance.
    if (polylineTimeStamps != null) {
      for (int i = 0; i < polylineTimeStamps.size(); i++) {
        Date currentTimeStamp = polylineTimeStamps.get(i);
        if (currentTimeStamp != null) {
          polylineFirstTimeStamp = currentTimeStamp;
          break;
        }
      }
      // Scans from the end for the last non-null time stamp; this and the forward scan bracket the
      // time span used for duration and average speed.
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
    // Clears the marker state, so only the polyline fields below describe what the panel shows.
    _additionalInfosMarkerLatitude = -1;
    _additionalInfosMarkerLongitude = -1;
    _additionalInfosMarkerPhoneNumber = null;
    _additionalInfosMarkerWebsiteUri = null;
    // Set polyline
    _additionalInfosPolylineId = polylineId;
    _additionalInfosPolylineNearestPointIndex = nearestPointIndex;
    // Hide marker buttons
    _additionalInfosShareMarkerPositionButton.setVisibility(View.GONE);
    _additionalInfosPhoneCallButton.setVisibility(View.GONE);
    _additionalInfosWebsiteButton.setVisibility(View.GONE);
    // Set image
    int drawableResourceId = PreferencesHelper.getTrackingPolylineAdditionalInfoMode(this)
        == PreferencesHelper.TrackingPolylineAdditionalInfoMode.CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED
        ? R.drawable.polyline_point : R.drawable.polyline;
    // Tints the icon with the polyline's own color; the point variant is used when the panel
    // describes a single clicked point.
    Bitmap polylineBitmap =
        com.at.gmkl.utils.Utils.changeBitmapColor(
            BitmapFactory.decodeResource(getResources(), drawableResourceId), polylineColor);
    _additionalInfosImageView.setImageBitmap(polylineBitmap);
    // Text
    StringBuilder stringBuilder = new StringBuilder();
    // Each line stays "-" unless a branch sets it. The full three-line view needs both time stamps
    // and altitudes. Altitudes alone give one line. With no altitudes, only the distance is shown,
    // even when time stamps exist.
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
        case LENGTH_AND_DURATION_AND_AVERAGE_SPEED:
          // Set marker not visible
          _mapHandler.setClickedPolylinePointMarkerVisible(false);
          // Variables
          double polylineTimeSpan = polylineLastTimeStamp.getTime() - polylineFirstTimeStamp.getTime();
          // Meters to km over milliseconds to hours: 3000 m over 1,800,000 ms gives 3 / 0.5 = 6
          // km/h.
          double averagePolylineSpeed = (polylineLength / 1000) / (polylineTimeSpan / 3600000);
          // Labels
          stringBuilder.append(getString(R.string.main_activity_additional_infos_polyline_distance_label_textview));
          stringBuilder.append("\n").append(getString(R.string.main_activity_additional_infos_polyline_duration_label_textview));
          stringBuilder.append("\n").append(getString(R.string.main_activity_additional_infos_polyline_average_speed_label_textview));
          // Values
          switch (PreferencesHelper.getLengthUnitsSystem(this)) {
            case INTERNATIONAL:
              // Distance
              if (polylineLength < 1000) {
                // Below 1000 m the distance shows whole meters, otherwise km with two decimals, so
                // 1234.5 m is shown in km.
                line1 = Utils.roundToXDecimals(polylineLength, 0) + " " + getString(R.string.common_unit_abbreviation_meter);
              } else {
                line1 = Utils.roundToXDecimals(polylineLength / 1000, 2) + " " + getString(R.string.common_unit_abbreviation_kilometer);
              }
              // Duration
              line2 = Utils.durationToString(polylineTimeSpan / 1000);
              // Average speed
              line3 =
                  Utils.roundToXDecimals(averagePolylineSpeed, 1) + " " + getString(R.string.common_unit_abbreviation_kilometer_per_hour);
              break;
            case IMPERIAL:
              // Distance
              double polylineLengthFeets = Utils.metersToFeets(polylineLength);
              // The imperial switch happens at 1000 ft, roughly 305 m, and the distance is then
              // shown in miles from the meter value.
              if (polylineLengthFeets < 1000) {
                line1 = Utils.roundToXDecimals(polylineLengthFeets, 0) + " " + getString(R.string.common_unit_abbreviation_feet);
              } else {
                line1 = Utils.roundToXDecimals(Utils.metersToMiles(polylineLength), 2) + " " + getString(R.string.common_unit_abbreviation_mile);
              }
              // Duration
              line2 = Utils.durationToString(polylineTimeSpan / 1000);
              // Average speed
              double averagePolylineSpeedMiles = averagePolylineSpeed * 1000;
              line3 =
                  Utils.roundToXDecimals(Utils.metersToMiles(averagePolylineSpeedMiles), 1) + " " + getString(R.string.common_unit_abbreviation_mile_per_hour);
              break;
            default:
              break;
          }
          break;
        case CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED:
          // Set marker visible
          _mapHandler.setClickedPolylinePointMarkerVisible(true);
          // Variables
          Date clickedPolylineTimeStamp = polylineTimeStamps.get(nearestPointIndex);
          Double clickedPolylineAltitude = polylineAltitudes.get(nearestPointIndex);
          Double clickedPolylineSpeed = null;
          ArrayList<Location> polylineLocations = _mapHandler.getPolylineLocations(polylineId);
          // The number of points between the two locations used for the clicked-point speed;
          // sparse tracks keep the default of 1.
          int calculateSpeedPointsDistance = 1;
          // Fewer than 5 locations keep the default spacing.
          if (polylineLocations.size() >= 5) {
            // Choose how many points apart the speed is measured from the average time between locations
            double averageTimeBetweenEachPolylineLocation = ((polylineLastTimeStamp.getTime() - polylineFirstTimeStamp.getTime()) / polylineLocations.size()) / 1000.0;
            // Denser sampling widens the window so the speed is not taken from two nearly
            // identical fixes.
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
          // With no more locations than the spacing, no pair exists and the speed stays "-".
          if (polylineLocations.size() > calculateSpeedPointsDistance) {
            // Normally the window ends at the clicked point. Near the start it is the first window
            // instead: spacing 3 and index 2 use points 0 and 3.
            if (nearestPointIndex > calculateSpeedPointsDistance) {
              location1 = polylineLocations.get(nearestPointIndex - calculateSpeedPointsDistance);
              location2 = polylineLocations.get(nearestPointIndex);
            } else {
              location1 = polylineLocations.get(0);
              location2 = polylineLocations.get(calculateSpeedPointsDistance);
            }
          }
          if (location1 != null && location2 != null) {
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
            // Uses the speed units preference, not the length one. The speed is treated as km/h:
            // times 1000 gives meters per hour, and that is converted to mph.
            switch (PreferencesHelper.getSpeedUnitsSystem(this)) {
              case INTERNATIONAL:
                line3 = Utils.roundToXDecimals(clickedPolylineSpeed, 1) + " " + getString(R.string.common_unit_abbreviation_kilometer_per_hour);
                break;
              case IMPERIAL:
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
    // The hidden lines still receive "-", so they are consistent if a later call shows them again.
    _additionalInfosLine1ValueTextView.setText(line1);
    _additionalInfosLine2ValueTextView.setText(line2);
    _additionalInfosLine3ValueTextView.setText(line3);

    // Set visible
    if (!_isAdditionalInfosVisible) {
      // Set final margins
      final FrameLayout.LayoutParams hudContainerParams = (FrameLayout.LayoutParams) _hudContainer.getLayoutParams();
      final FrameLayout.LayoutParams additionalInfosContainerParams = (FrameLayout.LayoutParams) _additionalInfosContainer.getLayoutParams();
      // The margins are captured once before the animation, and each frame adds the animated
      // offset to them. Reading the live margin each frame would let the offsets pile up.
      final int hudContainerParamsInitialBottomMargin = hudContainerParams.bottomMargin;
      final int additionalInfosContainerParamsInitialBottomMargin = additionalInfosContainerParams.bottomMargin;
      // Set animator
      ValueAnimator valueAnimator = ValueAnimator.ofInt(Utils.dpToPx(this, 0), Utils.dpToPx(this, 65));
      // Update every margin (hud, mapPadding, additionalInformation)
      valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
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
          // Uses the same value for top and bottom padding, so the map's visible center does not
          // shift vertically.
          _mapHandler.setMapPadding(0, verticalMapPadding, 0, verticalMapPadding);
        }
      });
      // Tension 2 makes the offset briefly exceed 65 dp before settling, so margins and padding
      // overshoot for a moment as well.
      OvershootInterpolator interpolator = new OvershootInterpolator(2);
      valueAnimator.setInterpolator(interpolator);
      valueAnimator.setDuration(300);
      valueAnimator.start();
      // Set visible
      _isAdditionalInfosVisible = true;
    }
  }

  /**
   * Shows the marker panel without a phone number or website.
   */
  public void showAdditionalInfosForMarker(String markerId, double markerLatitude, double markerLongitude) {
    showAdditionalInfosForMarker(markerId, markerLatitude, markerLongitude, null, null);
  }

}
