/*
 * Builds the chart marker text for a highlighted entry. The entry's x index selects a Location,
 * and its timestamp, its altitude and a speed taken over a window of locations fill the $1..$6
 * placeholders of a string resource. Units follow the length-unit preference: metric by default,
 * imperial when that is selected. The offsets place the marker above the touched point and shift
 * it horizontally so it stays inside the chart.
 */
package com.at.ewalk.ui;

import android.content.Context;
import android.location.Location;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.activity.PolylineStatisticsActivity;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.utils.Utils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * MarkerView class for custom marker display
 */
public class CustomMarkerView extends MarkerView {
    /**
     * Template string holding the $1..$6 placeholders.
     */
    private final String _text;
    private final SimpleDateFormat _dateFormatter;
    private final SimpleDateFormat _timeFormatter;

    private TextView _textview;
    private ArrayList<Location> _locations;
    private LineChart _chart;
    /**
     * Number of location steps spanned by one speed measurement.
     */
    private int _maxSpeedWindowSize;

    public CustomMarkerView(Context context, ArrayList<Location> locations, LineChart chart, int maxSpeedWindowSize) {
        super(context, R.layout.activity_polyline_statistics_marker_view);

        _textview = (TextView) findViewById(R.id.textview);
        _locations = locations;
        _chart = chart;
        _maxSpeedWindowSize = maxSpeedWindowSize;
        _text = context.getString(R.string.statistics_activity_marker_view_text);

        _dateFormatter = new SimpleDateFormat(context.getString(R.string.common_date_format), Locale.getDefault());
        _timeFormatter = new SimpleDateFormat(context.getString(R.string.common_time_format), Locale.getDefault());
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The entry's x index is used directly as an index into _locations, so the chart's x
        // values must line up with the location list.
        Location location = _locations.get(e.getXIndex());
        Location startLocationForSpeedMeasure = null;
        Location stopLocationForSpeedMeasure = null;
        // Speed is computed only when there are more locations than the window size; otherwise
        // both ends stay null and "-" is shown.
        if(_locations.size() > _maxSpeedWindowSize) {  // Speed is measured over a window of locations
            // Example with a window of 5: index 12 measures from location 7 to location 12, while
            // index 3 uses the first window, 0 to 5, so the earliest points all show the same
            // value.
            if(e.getXIndex() > _maxSpeedWindowSize) {
                startLocationForSpeedMeasure = _locations.get(e.getXIndex() - _maxSpeedWindowSize);
                stopLocationForSpeedMeasure = _locations.get(e.getXIndex());
            }
            else {
                startLocationForSpeedMeasure = _locations.get(0);
                stopLocationForSpeedMeasure = _locations.get(_maxSpeedWindowSize);
            }
        }

        // A null location leaves the text view showing whatever it held before.
        if (location != null) {
            Date time = new Date(location.getTime());
            Double speed = null;

            if (startLocationForSpeedMeasure != null && stopLocationForSpeedMeasure != null) {
                speed = PolylineStatisticsActivity.getSpeed(startLocationForSpeedMeasure, stopLocationForSpeedMeasure);
            }

            // Marker text label
            String markerText = _text;
            // The date ($1) and the time ($2) are both formatted from the same timestamp.
            markerText = markerText.replace("$1", _dateFormatter.format(time));
            markerText = markerText.replace("$2", _timeFormatter.format(time));

            // Metric / imperial ?
            switch(PreferencesHelper.getLengthUnitsSystem(getContext())) {
                // Any system other than IMPERIAL takes this branch: altitude in whole meters and
                // speed to one decimal in km/h.
                default:
                    markerText = markerText.replace("$3", Utils.roundToXDecimals(location.getAltitude(), 0));
                    markerText = markerText.replace("$4", getContext().getString(R.string.common_unit_abbreviation_meter));
                    markerText = markerText.replace("$5", speed == null? "-" : Utils.roundToXDecimals(speed, 1));
                    markerText = markerText.replace("$6", getContext().getString(R.string.common_unit_abbreviation_kilometer_per_hour));
                    break;

                case IMPERIAL:
                    double altitudeInFeets = Utils.metersToFeets(location.getAltitude());
                    // Speed is treated as km/h, so multiplying by 1000 gives meters per hour,
                    // which are then converted to miles per hour.
                    Double speedInMph = speed == null? null : Utils.metersToMiles(speed * 1000);
                    markerText = markerText.replace("$3", Utils.roundToXDecimals(altitudeInFeets, 0));
                    markerText = markerText.replace("$4", getContext().getString(R.string.common_unit_abbreviation_feet));
                    markerText = markerText.replace("$5", speedInMph == null? "-" : Utils.roundToXDecimals(speedInMph, 1));
                    markerText = markerText.replace("$6", getContext().getString(R.string.common_unit_abbreviation_mile_per_hour));
                    break;
            }

            markerText = markerText.replace("$3", Utils.roundToXDecimals(location.getAltitude(), 0));
            markerText = markerText.replace("$3", Utils.roundToXDecimals(location.getAltitude(), 0));
            markerText = markerText.replace("$5", speed == null? "-" : Utils.roundToXDecimals(speed, 1));

            _textview.setText(markerText);
        }
    }

    @Override
    public int getXOffset(float xpos) {
        // Example with a marker 100 wide on a chart 500 wide: xpos 60 gives 0, so the marker
        // starts at the point; xpos 470 gives 50 + 470 = 520, which exceeds 500, so -100 makes it
        // end at the point; xpos 200 gives -50, which centers it.
        return xpos < getWidth()? 0 : ((getWidth() / 2) + xpos) > _chart.getWidth()? -getWidth() : -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        // Shifting up by the full height puts the marker's bottom edge at the touched point.
        return -getHeight();
    }
}
