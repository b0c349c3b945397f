/*
 * UI tests for the info panel and the polyline statistics screen, driven on Robolectric. openTrek
 * writes a KML trek file, opens it through a VIEW intent and waits for it to be drawn. touch then
 * taps the map at a geographic position, and panel reads back what the info panel shows.
 * statistics and shown follow MainActivity's launch of PolylineStatisticsActivity and wait until
 * its values are loaded. A tracking test feeds GPS fixes through a hand-driven TrackingService,
 * and a last test builds the statistics screen straight from a dump file.
 */
package com.at.ewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.activity.PolylineStatisticsActivity;
import com.at.ewalk.components.StatisticView;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.service.TrackingService;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Inspect (marker and line info panel, copy, share) and polyline statistics, on a trek opened
 * through a file:// VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectAndStatisticsTest {

	/** A marker and a line of three points 10 min apart, climbing 100 m then going down 50 m. */
	static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Walk</name>\n"
			+ "<Placemark><name>Refuge</name><Point><coordinates>6.005,45.01,0</coordinates></Point></Placemark>\n"
			+ "<Placemark><name>Path</name><ExtendedData><Data name=\"timeStamps\"><value>2020-06-01T10:00:00Z 2020-06-01T10:10:00Z 2020-06-01T10:20:00Z</value></Data></ExtendedData>\n"
			+ "<LineString><coordinates>6.0,45.0,1000 6.0,45.01,1100 6.0,45.02,1050</coordinates></LineString></Placemark>\n"
			+ "</Document></kml>";

	/**
	 * Forces metric units so the expected strings in every test read km, m and km/h.
	 */
	@Before
	public void setUp() {
		PreferenceManager.getDefaultSharedPreferences(TestApp.context()).edit()
				.putString("MAP.LENGTH_SYSTEM_OF_UNITS", "INTERNATIONAL").putString("MAP.SPEED_SYSTEM_OF_UNITS", "INTERNATIONAL").commit();
	}

	/**
	 * The trek goes to the app's treks folder under a fixed name, so each call overwrites the
	 * previous file.
	 */
	static MainActivity openTrek(String kml) throws Exception {
		File file = new File(FileSystemHelper.getTreksFolder(TestApp.context()), "walk.kml");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(kml.getBytes(StandardCharsets.UTF_8));
		}
		final MainActivity activity = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		// Idles until the map holds more than one polyline, so the tests never touch a map that is
		// not yet drawn.
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TestApp.map(activity).getPolylines().size() > 1;
			}
		});
		return activity;
	}

	/** A finger on the map's touch layer at the position, held for the given time. */
	static void touch(MainActivity activity, LatLng position, long holdMillis) {
		// The projection turns the geographic position into screen pixels for the map in its
		// current camera state.
		touch(activity, TestApp.map(activity).getProjection().toScreenLocation(position), holdMillis);
	}

	static void touch(MainActivity activity, Point p, long holdMillis) {
		View layer = activity.findViewById(R.id.map_layer);
		long down = SystemClock.uptimeMillis();
		// The UP event reuses the DOWN time, so the gesture's length is the idled holdMillis. For
		// example, 50 ms counts as a short tap.
		layer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		layer.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
		// The extra second of idling lets the panel update before the caller reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static String panel(MainActivity activity) {
		// The label's lines are joined with '/', and only visible value lines are added after " |
		// ", giving strings such as "Position | N ... | E ...".
		StringBuilder s = new StringBuilder(((TextView) activity.findViewById(R.id.additional_infos_label_textview)).getText().toString().replace('\n', '/'));
		for (int id : new int[]{R.id.additional_infos_line1_value_textview, R.id.additional_infos_line2_value_textview, R.id.additional_infos_line3_value_textview}) {
			View line = activity.findViewById(id);
			if (line.getVisibility() == View.VISIBLE) s.append(" | ").append(((TextView) line).getText());
		}
		return s.toString();
	}

	static String clipboard() {
		// Reads the first item of the primary clip, so it assumes something has been copied.
		return ((ClipboardManager) TestApp.context().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	/**
	 * Registers a fake activity that accepts VIEW intents for the scheme, so it shows up as a
	 * share target. The package manager's checked exception is rethrown unchecked to keep callers
	 * simple.
	 */
	private static ComponentName installApp(String pkg, String scheme) {
		ComponentName app = new ComponentName(pkg, pkg + ".ViewActivity");
		shadowOf(TestApp.context().getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		try {
			shadowOf(TestApp.context().getPackageManager()).addIntentFilterForActivity(app, filter);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return app;
	}

	@Test
	public void tappingATrekMarkerShowsItsPositionToCopyAndShare() throws Exception {
		// Two share targets are installed, geo for maps and sms, so the share dialog lists exactly
		// two rows.
		ComponentName maps = installApp("org.example.maps", "geo");
		installApp("org.example.sms", "sms");
		PreferenceManager.getDefaultSharedPreferences(TestApp.context()).edit().putString("MAP.COORDINATES_FORMAT", "DEGREES_MINUTES_SECONDS_HEMISPHERE_DIRECTION").commit();
		MainActivity activity = openTrek(KML);

		touch(activity, new LatLng(45.01, 6.005), 50);
		// 0.01° of latitude is 0.6 minutes, or 36 seconds, and 0.005° of longitude is 0.3 minutes,
		// or 18 seconds, which gives the degrees-minutes-seconds text.
		assertEquals("Position | N 45° 0' 36.00\" | E 6° 0' 18.00\"", panel(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.additional_infos_phone_call_button).getVisibility());
		activity.findViewById(R.id.additional_infos_container).performClick();
		assertEquals("N 45° 0' 36.00\", E 6° 0' 18.00\"", clipboard());

		activity.findViewById(R.id.additional_infos_share_marker_position_button).performClick();
		TestApp.idle();
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SHARE_GPS_POSITION_DIALOG");
		ListView apps = (ListView) dialog.getDialog().findViewById(R.id.listview);
		assertEquals(2, apps.getAdapter().getCount());
		// The row order in the dialog is not fixed, so the maps row is found by its label, and the
		// sms row is the other one.
		int mapsRow = "org.example.maps".equals(((TextView) apps.getAdapter().getView(0, null, apps).findViewById(R.id.textview)).getText().toString()) ? 0 : 1;
		apps.performItemClick(null, mapsRow, 0);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		while (shared != null && !maps.equals(shared.getComponent())) shared = shadowOf(activity).getNextStartedActivity();
		// Other started activities are skipped until the intent for the maps component is found.
		// The geo URI carries the camera's current zoom.
		assertEquals("geo:45.01,6.005?z=" + TestApp.map(activity).getCameraPosition().zoom, shared.getDataString());

		activity.findViewById(R.id.additional_infos_share_marker_position_button).performClick();
		TestApp.idle();
		dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SHARE_GPS_POSITION_DIALOG");
		((ListView) dialog.getDialog().findViewById(R.id.listview)).performItemClick(null, 1 - mapsRow, 0);
		assertEquals("N 45° 0' 36.00\", E 6° 0' 18.00\"", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
	}

	@Test
	public void tappingATrekLineShowsItsValuesAndItsStatistics() throws Exception {
		MainActivity activity = openTrek(KML);

		// This touch is just below the middle point of the line. The two 0.01° latitude steps make
		// about 2 × 1.113 km = 2.23 km in 20 min, so 2.2264 km / (1/3 h) is about 6.7 km/h.
		touch(activity, new LatLng(45.009, 6.0), 50);
		assertEquals("Distance/Duration/Average speed | 2.23 km | 20min 00s | 6.7 km/h", panel(activity));
		// Clicking the panel switches from the line's totals to the values of the line point
		// nearest the touch, here the middle one at 1100 m. A second click switches back.
		activity.findViewById(R.id.additional_infos_container).performClick();
		assertEquals("Time/Altitude/Speed | 2020-06-01 10:10:00 | 1100 m | 6.7 km/h", panel(activity));
		Marker point = (Marker) TestApp.field(TestApp.field(activity, "_mapHandler"), "_clickedPolylinePointMarker");
		assertTrue(point.isVisible());
		assertEquals(new LatLng(45.01, 6.0), point.getPosition());
		activity.findViewById(R.id.additional_infos_container).performClick();
		assertEquals("Distance/Duration/Average speed | 2.23 km | 20min 00s | 6.7 km/h", panel(activity));

		activity.findViewById(R.id.additional_infos_tracking_statistics_button).performClick();
		PolylineStatisticsActivity statistics = statistics(activity);
		assertEquals("2.23 km", stat(statistics, R.id.distance_statisticview));
		assertEquals("00:20:00", stat(statistics, R.id.duration_statisticview));
		assertEquals("6.7 km/h", stat(statistics, R.id.average_speed_statisticview));
		assertEquals("6.7 km/h", stat(statistics, R.id.max_speed_statisticview));
		// 100 m is the climb from 1000 m to 1100 m, and the maximum altitude is the middle
		// point's.
		assertEquals("100 m", stat(statistics, R.id.height_difference_statisticview));
		assertEquals("1100 m", stat(statistics, R.id.max_altitude_statisticview));
		List<Entry> altitudes = ((LineData) TestApp.field(statistics.findViewById(R.id.chart), "_data")).getDataSets().get(0).getEntries();
		assertEquals(3, altitudes.size());
		// One chart entry per point, with the last holding 1050 m.
		assertEquals(1050f, altitudes.get(2).getVal(), 0);
	}

	@Test
	public void theStatisticsOfTheTrackingLineComeFromTheRunningTrack() throws Exception {
		Application app = (Application) TestApp.context();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity activity = TestApp.start();
		// The system's part: the tracking button's service is created, started and bound.
		ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class);
		// Robolectric does not bind services by itself, so the binder of a controller-built
		// TrackingService is registered for bindService. The service intent the button started is
		// then replayed into that same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class), service.get().onBind(null));
		activity.findViewById(R.id.tracking_button).performClick();
		service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		TestApp.idle();
		// Three fixes 0.001° of latitude apart (about 111 m each) and 60 s apart, with the clock
		// idled 60 s after each, so the track spans 223 m in 2 min, about 6.7 km/h.
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(45.0 + i * 0.001);
			fix.setLongitude(6.0);
			fix.setAltitude(new double[]{1000, 1010, 990}[i]);
			fix.setTime(1500000000000L + i * 60000);
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		}

		// 45.0015 lies between the first two fixes, on the tracking line.
		touch(activity, new LatLng(45.0015, 6.0), 50);
		assertEquals("Distance/Duration/Average speed | 223 m | 02min 00s | 6.7 km/h", panel(activity));
		activity.findViewById(R.id.additional_infos_tracking_statistics_button).performClick();
		PolylineStatisticsActivity statistics = statistics(activity);
		assertEquals("223 m", stat(statistics, R.id.distance_statisticview));
		assertEquals("00:02:00", stat(statistics, R.id.duration_statisticview));
		// With altitudes 1000, 1010 and 990, the expected 20 m is the highest minus the lowest
		// altitude.
		assertEquals("20 m", stat(statistics, R.id.height_difference_statisticview));
		assertEquals(3, ((LineData) TestApp.field(statistics.findViewById(R.id.chart), "_data")).getDataSets().get(0).getEntries().size());
	}

	@Test
	public void aLineWithoutTimesGetsNoSpeedAndPointsWithoutAltitudeStayOffTheChart() throws Exception {
		// The statistics screen reads its points from this dump file, one point per line as
		// latitude, longitude, altitude and time. A null altitude and zero times are written
		// directly.
		File dump = FileSystemHelper.getPolylineStatisticsActivityLocationsDumpFile(TestApp.context());
		dump.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(dump)) {
			out.write("45.0 6.0 1000.0 0\n45.01 6.0 null 0\n45.02 6.0 1050.0 0\n".getBytes(StandardCharsets.UTF_8));
		}
		// The length comes from the intent extra, so 2226.4 m is shown as 2.23 km.
		PolylineStatisticsActivity statistics = shown(new Intent(TestApp.context(), PolylineStatisticsActivity.class).putExtra("length", 2226.4).putExtra("isTrackingPolyline", false));
		assertEquals("2.23 km", stat(statistics, R.id.distance_statisticview));
		// With every time at 0, there is no speed, and the view shows "-".
		assertEquals("-", ((StatisticView) statistics.findViewById(R.id.average_speed_statisticview)).getValue());
		assertEquals("50 m", stat(statistics, R.id.height_difference_statisticview));
		LineData data = (LineData) TestApp.field(statistics.findViewById(R.id.chart), "_data");
		// The point with a null altitude is left out of the chart, so only two entries remain.
		assertEquals(2, data.getDataSets().get(0).getEntries().size());
		// the time labels still follow every point, as the entries' indexes do
		assertEquals(3, data.getXVals().size());
	}

	/** Runs the statistics screen that MainActivity started, until its values are shown. */
	static PolylineStatisticsActivity statistics(final MainActivity activity) {
		// A one-element array lets the anonymous Callable store the intent it finds.
		final Intent[] started = new Intent[1];
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent next = shadowOf(activity).getNextStartedActivity();
				// Started activities of other classes are consumed and dropped while polling.
				if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(PolylineStatisticsActivity.class.getName())) started[0] = next;
				return started[0] != null;
			}
		});
		return shown(started[0]);
	}

	private static PolylineStatisticsActivity shown(Intent intent) {
		final PolylineStatisticsActivity statistics = Robolectric.buildActivity(PolylineStatisticsActivity.class, intent).setup().get();
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Values are read only after the loading overlay is gone.
				return statistics.findViewById(R.id.data_loading_progress_bar_container).getVisibility() == View.GONE;
			}
		});
		return statistics;
	}

	static String stat(PolylineStatisticsActivity activity, int id) {
		StatisticView view = (StatisticView) activity.findViewById(id);
		// trim() drops the trailing space when the unit is empty.
		return (view.getValue() + " " + view.getUnit()).trim();
	}
}
