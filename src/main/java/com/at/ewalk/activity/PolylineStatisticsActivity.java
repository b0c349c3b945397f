/*
 * Shows statistics and an altitude chart for a recorded path of locations. When started for the
 * tracking path, it binds to TrackingService and copies its flushed locations. Otherwise it parses
 * a dump file in which each line holds latitude, longitude, altitude and time. When the load task
 * finishes, onPostExecute starts a second retained task. That task derives duration, average
 * speed, sliding-window max speed, max altitude and height difference into fields. updateUi then
 * shows those fields in the chosen unit system and builds the chart, whose x indexes are positions
 * in the location list that the max speed and max altitude views highlight.
 */
package com.at.ewalk.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.at.ewalk.R;
import com.at.ewalk.components.StatisticView;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.service.TrackingService;
import com.at.ewalk.ui.CustomMarkerView;
import com.at.ewalk.utils.AsyncTaskFragment;
import com.at.ewalk.utils.Utils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PolylineStatisticsActivity extends CustomActivity
        implements AsyncTaskFragment.AsyncTaskFragmentListener {

    /**
     * Tag of the retained fragment that fills _locations; onPostExecute reacts to it by starting
     * computeValues.
     */
    private static final String LOAD_DATA_ASYNC_TASK_FRAGMENT
            = "LOAD_DATA_ASYNC_TASK_FRAGMENT";

    /**
     * Tag of the retained fragment that derives the statistics; onPostExecute reacts to it by
     * calling updateUi.
     */
    private static final String COMPUTE_VALUES_ASYNC_TASK_FRAGMENT
            = "COMPUTE_VALUES_ASYNC_TASK_FRAGMENT";

    private StatisticView _averageSpeedStatisticView;
    private StatisticView _distanceStatisticView;
    private StatisticView _durationStatisticView;
    private StatisticView _maxSpeedStatisticView;
    private StatisticView _heightDifferenceStatisticView;
    private StatisticView _maxAltitudeStatisticView;
    private LineChart _chart;

    /**
     * Positions in _locations where the max speed and the max altitude were found, and so also
     * chart x indexes; they stay -1 until the compute task sets them.
     */
    private int _maxSpeedIndex = -1;
    private int _maxAltitudeIndex = -1;

    /**
     * Container of the loading indicator; updateUi hides it as its last step, so it stays visible
     * until both tasks are done.
     */
    private FrameLayout _progressBarContainer;

    /**
     * How many positions back in _locations the speed is measured from. 1 means consecutive
     * points; the compute task raises it to 2, 3 or 5 when points are dense. It is also handed to
     * CustomMarkerView.
     */
    private int _maxSpeedWindowSize = 1;

    /**
     * Path length in metres taken from the "length" extra; used for the distance view and the
     * average speed.
     */
    private Double _distance = null;
    /**
     * Colour of the altitude line, read from the "color" extra with 0xFF000000 as its default.
     */
    private Integer _color = null;
    /**
     * Written by the load task and read by the compute task, updateUi and the marker view;
     * expected in time order, since first and last elements bound the duration.
     */
    private ArrayList<Location> _locations = null;

    /**
     * Results of the compute task; null means the value could not be derived, and updateUi passes
     * that null on to the matching view.
     */
    private Double _averageSpeed = null;
    private Long _duration = null;
    private Double _maxSpeed = null;
    private Double _heightDifference = null;
    private Double _maxAltitude = null;
    /**
     * Chart data: one entry per location with altitude, with the location's list position as x
     * index, and one time-stamp label per location.
     */
    private ArrayList<Entry> _altitudeValues = null;
    private ArrayList<String> _timeStampValues = null;

    private AsyncTaskFragment _loadDataAsyncTaskFragment;
    private AsyncTaskFragment _computeValuesAsyncTaskFragment;

    /**
     * Formats the x-axis labels as hours and minutes in the device locale.
     */
    private final SimpleDateFormat _timeFormat
            = new SimpleDateFormat("HH:mm", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polyline_statistics);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        _progressBarContainer = (FrameLayout) findViewById(
                R.id.data_loading_progress_bar_container);

        _averageSpeedStatisticView = (StatisticView)findViewById(
                R.id.average_speed_statisticview);
        _distanceStatisticView = (StatisticView)findViewById(
                R.id.distance_statisticview);
        _durationStatisticView = (StatisticView)findViewById(
                R.id.duration_statisticview);
        _maxSpeedStatisticView = (StatisticView)findViewById(
                R.id.max_speed_statisticview);
        _heightDifferenceStatisticView = (StatisticView)findViewById(
                R.id.height_difference_statisticview);
        _maxAltitudeStatisticView = (StatisticView)findViewById(
                R.id.max_altitude_statisticview);
        _chart = (LineChart)findViewById(R.id.chart);

        // Toggles the chart highlight on the max speed point. With no highlight it highlights the
        // point. If the first highlight is already at that index, it clears it. Any other
        // highlight is moved to the point, and an empty highlight array just clears.
        _maxSpeedStatisticView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_chart.getHighlighted() == null) {
                            _chart.highlightValue(_maxSpeedIndex, 0);
                        }
                        else if (_chart.getHighlighted().length > 0) {
                            Highlight h
                                    = _chart.getHighlighted()[0];
                            if (h.getXIndex() == _maxSpeedIndex) {
                                _chart.highlightValues(null);
                            }
                            else {
                                _chart.highlightValue(_maxSpeedIndex, 0);
                            }
                        }
                        else {
                            _chart.highlightValues(null);
                        }
                    }
                });
        // Same toggle as the max speed view, for the index of the highest altitude.
        _maxAltitudeStatisticView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_chart.getHighlighted() == null) {
                            _chart.highlightValue(_maxAltitudeIndex, 0);
                        }
                        else if (_chart.getHighlighted().length > 0) {
                            Highlight h
                                    = _chart.getHighlighted()[0];
                            if (h.getXIndex() == _maxAltitudeIndex) {
                                _chart.highlightValues(null);
                            }
                            else {
                                _chart.highlightValue(_maxAltitudeIndex, 0);
                            }
                        }
                        else {
                            _chart.highlightValues(null);
                        }
                    }
                });

        // Tapping anywhere on the main container clears the chart highlight; a layout without it
        // cannot run this screen.
        View mainContainer = findViewById(
                R.id.main_container_linear_layout);
        if (mainContainer == null) {
            throw new RuntimeException("Main container not found.");
        }
        mainContainer.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _chart.highlightValues(null);
                    }
                });

        // Without the extras the distance is 0.0 and the colour is its default, so _distance is
        // set on every start.
        _distance = getIntent().getDoubleExtra(
                "length", 0.0);
        _color = getIntent().getIntExtra("color",
                0xFF000000);
        Boolean isTrackingPolyline
                = getIntent().getBooleanExtra(
                "isTrackingPolyline", false);

        // The tracking path's locations live in the service; any other path's locations are read
        // from the dump file.
        if (isTrackingPolyline) {
            Intent intent
                    = new Intent(this, TrackingService.class);

            // Binding goes through the application context with flags 0. Without BIND_AUTO_CREATE,
            // Android delivers the connection only if the service already exists. Until it does,
            // _loadDataAsyncTaskFragment stays null, which onResume allows for.
            getApplicationContext().bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                    final TrackingService.TrackingServiceBinder binder
                            = (TrackingService.TrackingServiceBinder)service;

                    final TrackingService trackingService = binder.getService();

                    _loadDataAsyncTaskFragment
                            = AsyncTaskFragment.getRetainedOrNewFragment(
                            PolylineStatisticsActivity.this,
                            LOAD_DATA_ASYNC_TASK_FRAGMENT);

                    // Kept so the background task can unbind this same connection once the
                    // locations are copied.
                    final ServiceConnection connection = this;

                    _loadDataAsyncTaskFragment.setTask(
                            new AsyncTaskFragment.Task() {

                                @Override
                                protected Object doInBackground(Object... params) {

                                    // Flushing first so pending locations are part of the list
                                    // returned by getLocations.
                                    trackingService.flushLocations();
                                    _locations = trackingService.getLocations();
                                    getApplicationContext().unbindService(connection);

                                    return null;
                                }
                            });
                    _loadDataAsyncTaskFragment.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, 0);
        }
        else {
            // The dump file is read on the background task; onPostExecute then continues with
            // computeValues.
            _loadDataAsyncTaskFragment
                    = AsyncTaskFragment.getRetainedOrNewFragment(
                    this, LOAD_DATA_ASYNC_TASK_FRAGMENT);
            _loadDataAsyncTaskFragment.setTask(
                    new AsyncTaskFragment.Task() {

                        @Override
                        protected Object doInBackground(Object... params) {

                            File in = FileSystemHelper
                                    .getPolylineStatisticsActivityLocationsDumpFile(
                                            PolylineStatisticsActivity.this);

                            _locations = new ArrayList<>();

                            try {
                                BufferedReader br = new BufferedReader(new FileReader(in));
                                String line;

                                while ((line = br.readLine()) != null) {

                                    // Only lines with exactly four space-separated fields are
                                    // used: latitude, longitude, altitude and time. Lines with any
                                    // other count are skipped silently.
                                    String[] lineSplit = line.split(" ");
                                    if (lineSplit.length == 4) {
                                        Double latitude, longitude, altitude;
                                        Long timeStamp;
                                        // A bad latitude, longitude or time drops the whole line.
                                        // A bad altitude only leaves the location without
                                        // altitude. For example, "1.0 2.0 x 5000" still yields a
                                        // point with time 5000 and no altitude.
                                        try {
                                            latitude = Double.parseDouble(lineSplit[0]);
                                            longitude = Double.parseDouble(lineSplit[1]);
                                            altitude = null;
                                            timeStamp = Long.parseLong(lineSplit[3]);

                                            try {
                                                altitude = Double.parseDouble(
                                                        lineSplit[2]);
                                            }
                                            catch (NumberFormatException
                                                    | NullPointerException
                                                    | ArrayIndexOutOfBoundsException ignored) {}

                                            Location l = new Location("");
                                            l.setLatitude(latitude);
                                            l.setLongitude(longitude);
                                            // The time is used as milliseconds: computeValues
                                            // divides differences by 1000 and the x-axis formats
                                            // it through Date.
                                            l.setTime(timeStamp);
                                            if (altitude != null) {
                                                l.setAltitude(altitude);
                                            }

                                            _locations.add(l);
                                        }
                                        catch (NumberFormatException
                                                | NullPointerException
                                                | ArrayIndexOutOfBoundsException ignored) {}
                                    }
                                }
                                // On an IOException the stack trace is printed and the locations
                                // parsed so far are kept. The task still returns normally, so
                                // computeValues runs with them.
                                br.close();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }

                            return null;
                        }
                    });
            _loadDataAsyncTaskFragment.execute();
        }
    }

    /**
     * When a task is still running on resume, its tag is passed to onPreExecute again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (_loadDataAsyncTaskFragment != null && _loadDataAsyncTaskFragment.isRunning()) {
            onPreExecute(_loadDataAsyncTaskFragment.getTag());
        }
        if (_computeValuesAsyncTaskFragment != null  && _computeValuesAsyncTaskFragment.isRunning()) {
            onPreExecute(_computeValuesAsyncTaskFragment.getTag());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.polyline_statistics_activity_menu, menu);
        return true;
    }

    /**
     * Home closes the screen; the help item opens WebViewActivity on this screen's help page;
     * anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.polyline_statistics_activity_menu_action_help) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title",
                    getString(R.string.webview_activity_title_help));
            intent.putExtra("html-file",
                    "html/pages/help_polyline_statistics_activity.html");
            startActivity(intent);
        }
        else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * The flow is driven only by onPostExecute; the start, progress and cancel callbacks do
     * nothing here.
     */
    @Override
    public void onPreExecute(String tag) {}

    @Override
    public void onProgressUpdate(String tag, Object... values) {}

    @Override
    public void onCancelled(String tag) {}

    /**
     * Chains the two stages: the end of loading starts computing, and the end of computing fills
     * the UI.
     */
    @Override
    public void onPostExecute(String tag, Object result) {
        switch (tag) {
            case LOAD_DATA_ASYNC_TASK_FRAGMENT:
                computeValues();
                break;
            case COMPUTE_VALUES_ASYNC_TASK_FRAGMENT:
                updateUi();
                break;
            default:
                break;
        }
    }

    private void computeValues() {
        _computeValuesAsyncTaskFragment
                = AsyncTaskFragment.getRetainedOrNewFragment(
                this, COMPUTE_VALUES_ASYNC_TASK_FRAGMENT);

        // With no locations no compute task starts, and updateUi is called directly with empty
        // values.
        if (!_locations.isEmpty()) {

            // The task reads _locations and writes only fields. The UI is touched later, in
            // updateUi, after onPostExecute.
            _computeValuesAsyncTaskFragment.setTask(
                    new AsyncTaskFragment.Task() {

                        @Override
                        protected Object doInBackground(Object... params) {

                            // The first and last locations give the time span used for the
                            // duration and the window size; the list is taken as ordered by time.
                            Location firstLocation = _locations.get(0);
                            Location lastLocation
                                    = _locations.get(_locations.size() - 1);
                            Date minDate
                                    = new Date(firstLocation.getTime());
                            Date maxDate
                                    = new Date(lastLocation.getTime());
                            Double minAltitude = null;

                            _altitudeValues = new ArrayList<>();
                            _timeStampValues = new ArrayList<>();

                            // Compute max speed window size.
                            if (_locations.size() >= 5) {
                                // Average seconds per location. The millisecond span is divided by
                                // the count as a long before converting. For example, 100
                                // locations over 300000 ms gives 3000 / 1000 = 3.0 s.
                                double averageTimeBetweenLocations
                                        = ((lastLocation.getTime() - firstLocation.getTime())
                                        / _locations.size()) / 1000.0;

                                // Under 2 s the window is 5, under 5 s it is 3, under 10 s it is
                                // 2, otherwise it keeps its value. The 3.0 s example above gives a
                                // window of 3.
                                if (averageTimeBetweenLocations < 2) {
                                    _maxSpeedWindowSize = 5;
                                }
                                else if (averageTimeBetweenLocations < 5) {
                                    _maxSpeedWindowSize = 3;
                                }
                                else if (averageTimeBetweenLocations < 10) {
                                    _maxSpeedWindowSize = 2;
                                }
                            }

                            // After step i, slot k holds location i - k. The last slot is
                            // therefore the location _maxSpeedWindowSize steps before the current
                            // one. The second array only receives the first shifted copy; after
                            // that both names refer to one array.
                            Location[] maxSpeedWindow
                                    = new Location[_maxSpeedWindowSize];
                            Location[] maxSpeedWindow2
                                    = new Location[_maxSpeedWindowSize];

                            for (int i = 0; i < _locations.size(); i++) {
                                Location l2 = _locations.get(i);

                                // The speed is taken from the location _maxSpeedWindowSize
                                // positions back to the current one. With window 3, position 3 is
                                // compared with position 0, so the first window-many locations
                                // produce no speed.
                                if (maxSpeedWindow[_maxSpeedWindowSize - 1] != null) {
                                    Double speed = getSpeed(
                                            maxSpeedWindow[_maxSpeedWindowSize - 1], l2);
                                    // Null speeds, from pairs under one second apart or with zero
                                    // distance, never become the maximum. The index stored is the
                                    // later location of the pair.
                                    if (speed != null
                                            && (_maxSpeed == null
                                            || speed > _maxSpeed)) {
                                        _maxSpeed = speed;
                                        _maxSpeedIndex = i;
                                    }
                                }

                                // Only locations with altitude add a chart entry, but every
                                // location adds a label. Entry x indexes are therefore list
                                // positions and can have gaps.
                                if (l2.hasAltitude()) {
                                    if (_maxAltitude == null
                                            || l2.getAltitude() > _maxAltitude) {
                                        _maxAltitude = l2.getAltitude();
                                        _maxAltitudeIndex = i;
                                    }
                                    if (minAltitude == null
                                            || l2.getAltitude() < minAltitude) {
                                        minAltitude = l2.getAltitude();
                                    }
                                    _altitudeValues.add(
                                            new Entry((float)l2.getAltitude(), i));
                                }
                                // Stored as a decimal string because the chart takes string x
                                // values; the x-axis formatter parses it back to a long.
                                _timeStampValues.add(l2.getTime() + "");

                                // Update the speed window by shifting the oldest
                                // location out. Instead of in the start of this
                                // loop we already take care of this in the end
                                // to be able to use the first locations as well.
                                System.arraycopy(maxSpeedWindow, 0,
                                        maxSpeedWindow2, 1, maxSpeedWindow.length - 1);
                                maxSpeedWindow2[0] = l2;
                                maxSpeedWindow = maxSpeedWindow2;
                            }

                            // Whole seconds, truncated by the long division.
                            _duration = (maxDate.getTime() - minDate.getTime()) / 1000;
                            // _distance is in metres and arrives in the "length" extra. The result
                            // is km/h, for example 3000 m over 1800 s gives 6 km/h. Without a
                            // duration (no time stamps) there is no speed.
                            _averageSpeed = _duration > 0 ? ((_distance / 1000) / (_duration / 3600.0)) : null;

                            // With no altitude at all both extremes stay null and so does the
                            // height difference.
                            if (_maxAltitude != null && minAltitude != null) {
                                _heightDifference = _maxAltitude - minAltitude;
                            }

                            return null;
                        }
                    });
            _computeValuesAsyncTaskFragment.execute();
        }
        else {
            // With no locations the lists are empty, so updateUi hides the chart. Only the
            // distance then gets a value.
            _altitudeValues = new ArrayList<>();
            _timeStampValues = new ArrayList<>();
            updateUi();
        }
    }

    /**
     * Returns km/h between two locations, or null if either is null, the time difference is under
     * one whole second, or the distance is zero. abs makes the order irrelevant. Example: 500 m in
     * 60 s gives 0.5 / (60 / 3600) = 30 km/h.
     */
    public static Double getSpeed(Location l1, Location l2) {
        Double speed = null;

        if (l1 != null && l2 != null) {
            long timeDiff = (l2.getTime() - l1.getTime()) / 1000;

            if (timeDiff != 0) {
                double distance = Utils.distanceInMeters(l1, l2);

                if (distance != 0) {
                    speed = Math.abs(((distance / 1000) / (timeDiff / 3600.0)));
                }
            }
        }

        return speed;
    }

    /**
     * Runs on the UI thread after the compute task, or directly when there are no locations. It
     * reads all result fields, and each null value is passed on as null.
     */
    private void updateUi() {
        // Duration in seconds, formatted by Utils with dot separators.
        _durationStatisticView.setValue(
                _duration == null
                        ? null
                        : Utils.durationToString(_duration, true, Utils.DurationSeparator.DOTS));

        switch (PreferencesHelper.getLengthUnitsSystem(this)) {
            case INTERNATIONAL:
                // Speeds are already km/h and are shown with one decimal.
                _averageSpeedStatisticView.setUnit(
                        getString(R.string.common_unit_abbreviation_kilometer_per_hour));
                _averageSpeedStatisticView.setValue(
                        _averageSpeed == null
                                ? null
                                : Utils.roundToXDecimals(_averageSpeed, 1));
                _maxSpeedStatisticView.setUnit(
                        getString(R.string.common_unit_abbreviation_kilometer_per_hour));
                _maxSpeedStatisticView.setValue(
                        _maxSpeed == null
                                ? null
                                : Utils.roundToXDecimals(_maxSpeed, 1));

                // Below 1000 m the distance is shown in whole metres, otherwise in kilometres with
                // two decimals. So 850 m stays in metres and 1534 m is shown in km.
                if (_distance == null) {
                    _distanceStatisticView.setValue(null);
                }
                else if (_distance < 1000) {
                    _distanceStatisticView.setUnit(
                            getString(R.string.common_unit_abbreviation_meter));
                    _distanceStatisticView.setValue(Utils.roundToXDecimals(_distance, 0));
                }
                else {
                    _distanceStatisticView.setUnit(
                            getString(R.string.common_unit_abbreviation_kilometer));
                    _distanceStatisticView.setValue(
                            Utils.roundToXDecimals((_distance / 1000), 2));
                }

                _heightDifferenceStatisticView.setUnit(
                        getString(R.string.common_unit_abbreviation_meter));
                _heightDifferenceStatisticView.setValue(
                        _heightDifference == null
                                ? null
                                : Utils.roundToXDecimals(_heightDifference, 0));
                _maxAltitudeStatisticView.setUnit(
                        getString(R.string.common_unit_abbreviation_meter));
                _maxAltitudeStatisticView.setValue(
                        _maxAltitude == null
                                ? null
                                : Utils.roundToXDecimals(_maxAltitude, 0));
                break;
            case IMPERIAL:

                // Speeds are stored in km/h. Multiplying by 1000 gives metres per hour, which
                // metersToMiles turns into miles per hour.
                _averageSpeedStatisticView.setUnit(
                        getString(R.string.common_unit_abbreviation_mile_per_hour));
                _averageSpeedStatisticView.setValue(
                        _averageSpeed == null
                                ? null
                                : Utils.roundToXDecimals(
                                Utils.metersToMiles(_averageSpeed * 1000), 1));
                _maxSpeedStatisticView.setUnit(
                        getString(R.string.common_unit_abbreviation_mile_per_hour));
                _maxSpeedStatisticView.setValue(
                        _maxSpeed == null
                                ? null
                                : Utils.roundToXDecimals(
                                Utils.metersToMiles(_maxSpeed * 1000), 1));

                if (_distance == null) {
                    _distanceStatisticView.setValue(null);
                }
                else {
                    // Below 1000 feet the distance is shown in whole feet; otherwise it is
                    // converted again from metres into miles with two decimals.
                    double distanceInFeets = Utils.metersToFeets(_distance);

                    if (distanceInFeets < 1000) {
                        _distanceStatisticView.setUnit(
                                getString(R.string.common_unit_abbreviation_feet));
                        _distanceStatisticView.setValue(
                                Utils.roundToXDecimals(distanceInFeets, 0));
                    }
                    else {
                        double distanceInMiles = Utils.metersToMiles(_distance);

                        _distanceStatisticView.setUnit(
                                getString(R.string.common_unit_abbreviation_mile));
                        _distanceStatisticView.setValue(
                                Utils.roundToXDecimals(distanceInMiles, 2));
                    }
                }

                // Altitudes are stored in metres and converted to feet only for display.
                Double heightDifferenceInFeets
                        = (_heightDifference == null
                        ? null
                        : Utils.metersToFeets(_heightDifference));
                _heightDifferenceStatisticView.setUnit(
                        getString(R.string.common_unit_abbreviation_feet));
                _heightDifferenceStatisticView.setValue(
                        heightDifferenceInFeets == null
                                ? null
                                : Utils.roundToXDecimals(heightDifferenceInFeets, 0));

                Double maxAltitudeInFeets
                        = (_maxAltitude == null
                        ? null
                        : Utils.metersToFeets(_maxAltitude));
                _maxAltitudeStatisticView.setUnit(
                        getString(R.string.common_unit_abbreviation_feet));
                _maxAltitudeStatisticView.setValue(
                        maxAltitudeInFeets == null ?
                                null :
                                Utils.roundToXDecimals(maxAltitudeInFeets, 0));
                break;
            default:
                break;
        }

        // Without any altitude entry the chart's parent layout is hidden instead of drawing an
        // empty chart.
        if (_altitudeValues.isEmpty()) {
            ((LinearLayout)_chart.getParent()).setVisibility(View.GONE);
        }
        else {
            LineDataSet altitudeLineDataSet
                    = new LineDataSet(_altitudeValues, "");
            altitudeLineDataSet.setColor(_color);
            altitudeLineDataSet.setCubicIntensity(1.0f);
            altitudeLineDataSet.setDrawCircles(false);
            altitudeLineDataSet.setHighLightColor(
                    Utils.getColor(this, R.color.accentColorDark));
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(altitudeLineDataSet);

            // The labels cover every location while entries exist only at indexes with altitude,
            // so x indexes stay equal to positions in _locations.
            LineData data = new LineData(_timeStampValues, dataSets);
            data.setDrawValues(false);

            ((LinearLayout)_chart.getParent()).setVisibility(View.VISIBLE);
            _chart.setData(data);
            _chart.invalidate();
            _chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            _chart.getAxisRight().setDrawLabels(false);
            _chart.getLegend().setEnabled(false);
            _chart.setDescription("");
            // The marker gets the full location list and the window size, matching the indexes
            // used for the max speed.
            _chart.setMarkerView(new CustomMarkerView(this, _locations,
                    _chart, _maxSpeedWindowSize));

            // Disable y axis zooming.
            _chart.setScaleYEnabled(false);
            // Only horizontal zooming is left; double-tap zoom is turned off as well.
            _chart.setDoubleTapToZoomEnabled(false);

            // Axis values are metres. The unit preference is read on each call, so imperial shows
            // whole feet and every other system shows whole metres.
            _chart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, YAxis yAxis) {
                    String ret;
                    switch (PreferencesHelper.getLengthUnitsSystem(PolylineStatisticsActivity.this)) {
                        case IMPERIAL:
                            double distanceInFeets
                                    = Utils.metersToFeets(value);
                            ret = Utils.roundToXDecimals(distanceInFeets, 0) + " "
                                    + getString(R.string.common_unit_abbreviation_feet);
                            break;
                        case INTERNATIONAL:
                        default:
                            ret = Utils.roundToXDecimals(value, 0) + " "
                                    + getString(R.string.common_unit_abbreviation_meter);
                            break;
                    }
                    return ret;
                }
            });

            // Each label is a millisecond time stamp string, shown as hours and minutes through
            // _timeFormat.
            _chart.getXAxis().setValueFormatter(new XAxisValueFormatter() {
                @Override
                public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
                    Long time = Long.parseLong(original);
                    return _timeFormat.format(new Date(time));
                }
            });

            // Animates both axes over 2000 ms each.
            _chart.animateXY(2000, 2000);
        }

        // Hidden on every path through this method, including when the chart is not shown.
        _progressBarContainer.setVisibility(View.GONE);
    }
}
