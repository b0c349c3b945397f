/*
 * Robolectric tests of track recording, from the tracking button or the launcher shortcut to the
 * saved KMZ and the map lines. Each test plays the system's part: startTracking registers the
 * service's binder and starts it, fix sends GPS locations through the shadow LocationManager, and
 * stop checks the app's stop request before destroying the service. setUp clears the
 * LocalBroadcastManager singleton, grants location permissions and enables GPS before each test.
 * _time is the location clock that fix advances, so the timestamps of fixes in the saved KML
 * follow from its start value. The steps must run in order: start the activity, start tracking,
 * send fixes, open the endings dialog, choose an ending, then stop.
 */
package com.at.ewalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.activity.StartTrackingShortcutDummyActivity;
import com.at.ewalk.application.CoreApplication;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.service.TrackingService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Records a track with the tracking button and saves it into a trek; starts it from the launcher shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	private final Application _app = (Application) TestApp.context();
	/**
	 * Epoch milliseconds for the first location; each fix adds its delay, so a test's second fix
	 * after two 3000 ms steps is at 1500000006000.
	 */
	private long _time = 1500000000000L;

	@Before
	public void setUp() throws Exception {
		// LocalBroadcastManager is a static singleton: drop the receivers of earlier tests' activities
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Without these, the tracking button would ask for permissions or for GPS instead of
		// starting the service; the shortcut test turns GPS off itself.
		shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(_app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void recordsALiveLineAndSavesItAsANewTrek() throws Exception {
		final MainActivity activity = TestApp.start();
		ServiceController<TrackingService> service = startTracking(activity);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(notification);

		// The fix arriving only 500 ms after the previous one is the one left out: the line keeps
		// 45.0, 45.0005 and 45.001, which the KML check below confirms.
		fix(45.0, 6.0, 3000);
		fix(45.0005, 6.0, 3000);
		fix(45.0008, 6.0, 500);
		fix(45.001, 6.0, 3000);
		Polyline line = trackingLine(activity);
		assertEquals(3, line.getPoints().size());
		assertEquals(45.001, line.getPoints().get(2).latitude, 1e-9);

		AlertDialog choice = endings(activity);
		// With no trek open, the dialog offers three endings; item 0 saves as a new trek.
		assertEquals(3, choice.getListView().getAdapter().getCount());
		saveAsNewTrek(activity, choice, "walk");
		stop(service);

		String kml = docKml(new File(FileSystemHelper.getTreksFolder(_app), "walk.kmz"));
		assertTrue(kml, kml.contains("<gx:coord>6.0 45.0005</gx:coord><gx:coord>6.0 45.001</gx:coord>"));
		// Splitting on the tag and subtracting one counts its occurrences: one timestamp per kept
		// fix.
		assertEquals(3, kml.split("<when>").length - 1);
		assertFalse(line.isVisible());
		// After saving, the map holds the hidden tracking line first and the new trek's line
		// second, with the three kept points.
		assertEquals(3, lines(activity, 2).get(1).getPoints().size());
	}

	@Test
	public void fixTimesAreSavedInUtcAndShownInThePhonesZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone other than UTC makes the check below fail if local time were written to the file.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		try {
			MainActivity activity = TestApp.start();
			ServiceController<TrackingService> service = startTracking(activity);
			fix(45.0, 6.0, 3000);
			fix(45.0005, 6.0, 3000);
			saveAsNewTrek(activity, endings(activity), "utc");
			stop(service);
			String kml = docKml(new File(FileSystemHelper.getTreksFolder(_app), "utc.kmz"));
			// This is the time of the second fix, 1500000006000 ms, written in UTC.
			assertTrue(kml, kml.contains("<when>2017-07-14T02:40:06Z</when>"));

			activity = InspectAndStatisticsTest.openTrek(InspectAndStatisticsTest.KML);
			InspectAndStatisticsTest.touch(activity, new LatLng(45.009, 6.0), 50);
			activity.findViewById(R.id.additional_infos_container).performClick();
			String panel = InspectAndStatisticsTest.panel(activity);
			// The second part opens another trek and checks that its panel shows a point's time in
			// the default zone.
			assertTrue(panel, panel.contains("2020-06-01 12:10:00"));
		} finally {
			// Restores the zone so later tests in the same JVM keep the original default.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void savesIntoTheOpenTrek() throws Exception {
		File trek = trek("hike");
		MainActivity activity = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(trek)));
		// Waits until the opened trek is drawn: the tracking line plus the trek's "Old path".
		lines(activity, 2);
		ServiceController<TrackingService> service = startTracking(activity);
		fix(45.0, 6.0, 3000);
		fix(45.0005, 6.0, 3000);

		AlertDialog choice = endings(activity);
		// An open trek adds a fourth ending at index 2, saving into that trek.
		assertEquals(4, choice.getListView().getAdapter().getCount());
		assertEquals("Save in the trek \"hike.kmz\"", choice.getListView().getAdapter().getItem(2));
		choice.getListView().performItemClick(null, 2, 2);
		stop(service);

		String kml = docKml(trek);
		assertTrue(kml, kml.contains("<name>Old path</name>"));
		// The existing path uses <coordinates>, so only the two recorded fixes appear as gx:coord.
		assertEquals(2, kml.split("<gx:coord>").length - 1);
		// The saved track adds a third line next to the tracking line and the old path.
		lines(activity, 3);
	}

	@Test
	public void theShortcutStartsTrackingAndTheNotificationOffersTheEndings() throws Exception {
		ShortcutInfo shortcut = _app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
		assertEquals(CoreApplication.SHORTCUT_TRACKING, shortcut.getId());
		// With GPS off, the shortcut's activity must only show a toast and start no service.
		shadowOf(_app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Robolectric.buildActivity(StartTrackingShortcutDummyActivity.class, shortcut.getIntent()).setup();
		assertNull(shadowOf(_app).getNextStartedService());
		assertEquals(_app.getString(R.string.shortcut_start_tracking_enable_gps_message), ShadowToast.getTextOfLatestToast());
		shadowOf(_app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Robolectric.buildActivity(StartTrackingShortcutDummyActivity.class, shortcut.getIntent()).setup();
		Intent started = shadowOf(_app).getNextStartedService();
		assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
		// The shortcut has only asked for a start, so the test builds and runs the service from
		// the recorded intent.
		ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, started);
		running(service);
		fix(45.0, 6.0, 3000);
		fix(45.0005, 6.0, 3000);

		File trek = trek("hike");
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		// The notification's intent may hold several intents; the last is the activity to open.
		Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();
		final MainActivity activity = TestApp.start(tapped[tapped.length - 1]);
		// The running track's points are read off the main thread
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return trackingLine(activity).getPoints().size() == 2;
			}
		});
		// Opening from the notification shows the endings dialog without a tap on the tracking
		// button.
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Save in an existing trek", choice.getListView().getAdapter().getItem(1));
		choice.getListView().performItemClick(null, 1, 1);
		TestApp.idle();
		android.app.DialogFragment picker = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("SAVE_TRACKING_IN_EXISTING_TREK_DIALOG");
		ListView files = (ListView) picker.getDialog().findViewById(R.id.listView);
		for (int i = 0; i < files.getCount(); i++) {
			// The picker's items are File objects, so the row holding the prepared trek is
			// clicked.
			if (trek.equals(files.getItemAtPosition(i))) files.performItemClick(null, i, i);
		}
		stop(service);

		String kml = docKml(trek);
		assertTrue(kml, kml.contains("<name>Old path</name>"));
		assertEquals(2, kml.split("<gx:coord>").length - 1);
		lines(activity, 3);
	}

	@Test
	public void stopsWithoutSavingAndReportsAnEmptyRecording() throws Exception {
		MainActivity activity = TestApp.start();
		// Listed before both recordings, so the final check shows that neither the empty save nor
		// the discarded one wrote a trek.
		String[] treks = FileSystemHelper.getTreksFolder(_app).list();
		ServiceController<TrackingService> service = startTracking(activity);
		// No fix was sent, so saving reports an empty recording instead of writing a file.
		saveAsNewTrek(activity, endings(activity), "empty");
		stop(service);
		assertEquals(activity.getString(R.string.tracking_service_empty_tracking_error), ShadowToast.getTextOfLatestToast());

		service = startTracking(activity);
		fix(45.0, 6.0, 3000);
		AlertDialog choice = endings(activity);
		assertEquals("Stop without saving", choice.getListView().getAdapter().getItem(2));
		choice.getListView().performItemClick(null, 2, 2);
		stop(service);
		// Discarding also removes the file of recorded locations.
		assertFalse(FileSystemHelper.getTracksLocationsFile(_app).exists());
		assertFalse(trackingLine(activity).isVisible());
		assertArrayEquals(treks, FileSystemHelper.getTreksFolder(_app).list());

		// The next recording in the same screen counts only its own points
		service = startTracking(activity);
		fix(46.0, 7.0, 3000);
		fix(46.0009, 7.0, 3000);
		((GoogleMap.OnMapClickListener) TestApp.field(activity, "_mapHandler")).onMapClick(new LatLng(46.0009, 7.0));
		assertEquals("329 ft", ((TextView) activity.findViewById(R.id.additional_infos_line1_value_textview)).getText().toString());
	}

	@Test
	public void aRestartedServiceKeepsEachEarlierPointOnce() throws Exception {
		// Built with no intent, as the system would restart a sticky service.
		ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class);
		running(service);
		fix(45.0, 6.0, 3000);
		fix(45.0005, 6.0, 3000);
		service.destroy();
		// The system recreates the sticky service with no intent
		service = Robolectric.buildService(TrackingService.class);
		running(service);
		fix(45.001, 6.0, 3000);
		service.destroy();
		// One line per point in the locations file: two from the first run plus one from the
		// second, so the restart did not rewrite the earlier points.
		assertEquals(3, new String(Files.readAllBytes(FileSystemHelper.getTracksLocationsFile(_app).toPath())).split("\n").length);
	}

	/** Clicks the tracking button and plays the system's part: creates the service it starts and binds it. */
	private ServiceController<TrackingService> startTracking(MainActivity activity) {
		// The binder is registered before the click, so the activity's bindService receives this
		// service's binder.
		ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class);
		ComponentName name = new ComponentName(_app, TrackingService.class);
		shadowOf(_app).setComponentNameAndServiceForBindService(name, service.get().onBind(null));
		activity.findViewById(R.id.tracking_button).performClick();
		// The click must have asked for this service; its intent is then delivered to the service
		// as a start command.
		Intent started = shadowOf(_app).getNextStartedService();
		assertEquals(name, started.getComponent());
		running(service.withIntent(started));
		return service;
	}

	/** Creates and starts the service as the system does and lists it as running. */
	private void running(ServiceController<TrackingService> service) {
		// Listing the service as started in the app's process lets code that queries running
		// services see tracking as active.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(_app, TrackingService.class);
		shadowOf(_app).setComponentNameAndServiceForBindService(info.service, service.get().onBind(null));
		// Flags 0 and start id 1, as for a first start.
		service.create().startCommand(0, 1);
		info.started = true;
		info.process = _app.getPackageName();
		shadowOf(_app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
		TestApp.idle();
	}

	/** Clicks the tracking button while tracking runs: the dialog of endings. */
	private static AlertDialog endings(MainActivity activity) {
		// A second tap while tracking runs opens the endings instead of starting a recording.
		activity.findViewById(R.id.tracking_button).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void saveAsNewTrek(MainActivity activity, AlertDialog endings, String name) {
		// Item 0 is the new-trek ending; idling lets the name dialog's fragment be added before it
		// is looked up by tag.
		endings.getListView().performItemClick(null, 0, 0);
		TestApp.idle();
		android.app.DialogFragment saveAs = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("SAVE_TRACKING_IN_NEW_TREK_DIALOG");
		((EditText) saveAs.getDialog().findViewById(R.id.edittext_filename)).setText(name);
		((AlertDialog) saveAs.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private void stop(ServiceController<TrackingService> service) {
		// The app must have asked to stop the service; the service is then removed from the
		// running list and destroyed, as the system would do.
		Intent stopped = shadowOf(_app).getNextStoppedService();
		assertEquals(TrackingService.class.getName(), stopped.getComponent().getClassName());
		shadowOf(_app.getSystemService(ActivityManager.class)).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
		service.destroy();
		TestApp.idle();
	}

	/** A GPS fix some milliseconds after the last one. */
	private void fix(double latitude, double longitude, long millis) {
		// The location time and the looper clock both move by the same amount, so delays the
		// service measures agree with the fix times.
		_time += millis;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// A 5 m accuracy for every fix.
		location.setAccuracy(5);
		location.setTime(_time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivers the fix to listeners registered for GPS; the idle then runs the work they post
		// to the main looper.
		shadowOf(_app.getSystemService(LocationManager.class)).simulateLocation(location);
		TestApp.idle();
	}

	/** Waits until the map holds that many lines (the tracking line first) and gives them. */
	private static List<Polyline> lines(final MainActivity activity, final int count) {
		// The line count changes after asynchronous loading, so it is polled rather than read
		// once.
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return TestApp.map(activity).getPolylines().size() == count;
			}
		});
		return TestApp.map(activity).getPolylines();
	}

	private static Polyline trackingLine(MainActivity activity) throws Exception {
		// The tracking line is a private field of the map handler, itself a private field of the
		// activity.
		return (Polyline) TestApp.field(TestApp.field(activity, "_mapHandler"), "_trackingPolyline");
	}

	/** A trek in the treks folder with one path. */
	private File trek(String name) throws Exception {
		// A KMZ is a zip whose doc.kml holds one placemark, "Old path", with two points written as
		// <coordinates>, which the gx:coord counts in the tests do not include.
		File file = new File(FileSystemHelper.getTreksFolder(_app), name + ".kmz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
					+ "<Placemark><name>Old path</name><LineString><coordinates>6.1,45.1 6.2,45.2</coordinates></LineString></Placemark>"
					+ "</Document></kml>").getBytes("UTF-8"));
		}
		return file;
	}

	private static String docKml(File kmz) throws Exception {
		// Reads the whole doc.kml entry into memory and decodes it as UTF-8.
		try (ZipFile zip = new ZipFile(kmz); InputStream in = zip.getInputStream(zip.getEntry("doc.kml"))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
	}
}
