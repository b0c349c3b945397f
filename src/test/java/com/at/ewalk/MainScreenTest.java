/*
 * Robolectric tests for MainActivity's own jobs: the first run with its sample trek, the tutorial
 * and the what's-new dialog, the user-location button's states, and the compass. Each test starts
 * the activity through TestApp and drives it with clicks, simulated location fixes and
 * multi-finger MotionEvents built by the touch helper. Assertions read the activity's state, the
 * map's camera, markers and circles, started intents and the latest dialog or toast.
 */
package com.at.ewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.activity.TutorialActivity;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.ui.IconListAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The main screen's jobs: first run and tutorial, my position, the compass.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void firstRunStartsTheTutorialOnceAndCopiesTheSampleOnce() throws Exception {
		MainActivity activity = TestApp.start();
		File sample = new File(FileSystemHelper.getTreksFolder(activity), "sample.kmz");
		// On a first start the sample trek is copied into the treks folder and no what's-new
		// dialog is shown.
		assertTrue(sample.length() > 0);
		// a first install records its build without a what's-new dialog
		assertNull(ShadowAlertDialog.getLatestDialog());
		// The stored build number equals the installed versionCode right after the first start.
		assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode, PreferencesHelper.getAppBuildNumber(activity));
		Intent tutorial = shadowOf(activity).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

		// the tutorial's six pages; ignoring it clears the first-run flag
		TutorialActivity tutorialActivity = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
		assertEquals(6, ((android.support.v4.view.ViewPager) tutorialActivity.findViewById(R.id.viewpager)).getAdapter().getCount());
		tutorialActivity.findViewById(R.id.ignore_button).performClick();
		assertTrue(tutorialActivity.isFinishing());

		// next start, after an update: the what's-new dialog once, no tutorial, no second copy
		assertTrue(sample.delete());
		// Deleting the sample and setting the stored build number to 0 make the next start look
		// like an update. The test then checks that the sample is not copied a second time.
		PreferencesHelper.setAppBuildNumber(activity, 0);
		MainActivity again = TestApp.start();
		assertNull(shadowOf(again).getNextStartedActivity());
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(TestApp.screen(again).contains("What's new"));
		assertFalse(sample.exists());
		dialog.dismiss();
		// A third start must not show the dialog again. The latest dialog is still the dismissed
		// one, so it reports not showing.
		TestApp.start();
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());

		// the drawer's Tutorial entry starts it again, with the label for a later review
		ListView drawer = (ListView) again.findViewById(R.id.left_drawer);
		int position = 0;
		while (!drawerText(drawer, position).equals(again.getString(R.string.drawer_menu_item_tutorial))) position++;
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		tutorial = shadowOf(again).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		tutorialActivity = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
		// When started from the drawer, the tutorial's ignore button carries the
		// after-first-review title instead of the first-run one.
		assertEquals(again.getString(R.string.tutorial_activity_ignore_button_title_after_first_review), ((Button) tutorialActivity.findViewById(R.id.ignore_button)).getText().toString());
	}

	@Test
	public void locationButtonShowsThenFollowsMyPosition() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = TestApp.context().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity activity = TestApp.start();
		GoogleMap map = TestApp.map(activity);
		View button = activity.findViewById(R.id.user_location_button);

		button.performClick();
		assertEquals("TRACK_USER_POSITION", activity.getUserLocationRequestedState());
		// Right after the tap no fix has arrived, so the activity is still searching.
		assertTrue(activity.isSearchingUserLocation());
		shadowOf(lm).simulateLocation(location(45.1, 6.2, 18));
		TestApp.idle();
		Marker user = visibleMarker(map);
		assertEquals(45.1, user.getPosition().latitude, 1e-9);
		assertEquals(6.2, user.getPosition().longitude, 1e-9);
		Circle accuracy = visibleCircle(map);
		// The circle's radius equals the fix's accuracy of 18 m.
		assertEquals(18, accuracy.getRadius(), 1e-9);
		assertEquals(45.1, map.getCameraPosition().target.latitude, 1e-6);
		assertFalse(activity.isSearchingUserLocation());

		// panning away stops following; the next tap follows again, and updates move the camera
		View layer = activity.findViewById(R.id.map_layer);
		// A drag from (100,100) to (200,250) pans the map, which drops the state from tracking to
		// just showing the position.
		touch(layer, MotionEvent.ACTION_DOWN, 100, 100);
		touch(layer, MotionEvent.ACTION_MOVE, 200, 250);
		touch(layer, MotionEvent.ACTION_UP, 200, 250);
		assertEquals("SHOW_USER_POSITION", activity.getUserLocationRequestedState());
		assertTrue(Math.abs(map.getCameraPosition().target.latitude - 45.1) > 1e-3);
		button.performClick();
		assertEquals("TRACK_USER_POSITION", activity.getUserLocationRequestedState());
		assertEquals(45.1, map.getCameraPosition().target.latitude, 1e-6);
		// Advances the clock 3 s before the next fix is simulated.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		shadowOf(lm).simulateLocation(location(45.2, 6.3, 5));
		TestApp.idle();
		assertEquals(45.2, map.getCameraPosition().target.latitude, 1e-6);
		// After the fix with 5 m accuracy, no visible accuracy circle remains.
		assertNull(visibleCircle(map));

		// every provider turned off: it stops and hides the marker
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		TestApp.idle();
		assertEquals("OFF", activity.getUserLocationRequestedState());
		assertNull(visibleMarker(map));
	}

	@Test
	public void locationButtonWithoutPermissionOrProvider() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = TestApp.context().getSystemService(LocationManager.class);
		for (String provider : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(provider, false);
		MainActivity activity = TestApp.start();
		// Consumes the tutorial intent of this first start, so later reads of started activities
		// return the settings intent.
		shadowOf(activity).getNextStartedActivity();
		View button = activity.findViewById(R.id.user_location_button);

		// refused: a toast, nothing shown
		button.performClick();
		// The location permission is requested with request code 0, and the denial below is
		// replayed with that code.
		assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
				new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.denied_permission_location), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", activity.getUserLocationRequestedState());

		// granted, but every provider off: offers the location settings
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		button.performClick();
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.main_activity_gps_disabled_alert_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The dialog's positive button opens the system location settings, and the state stays
		// OFF.
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		assertEquals("OFF", activity.getUserLocationRequestedState());
	}

	@Test
	public void compassTurnsTheMapBackToNorthAndFlat() throws Exception {
		MainActivity activity = TestApp.start();
		GoogleMap map = TestApp.map(activity);
		View compass = activity.findViewById(R.id.compass_button);
		// The compass is fully transparent while the map faces north and lies flat.
		assertEquals(0f, compass.getAlpha(), 0);
		CameraPosition camera = map.getCameraPosition();
		// Tilts the camera to 40° so the compass click must flatten it as well.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.target, camera.zoom, 40, 0)));

		// two fingers turned by 30 degrees clockwise
		View layer = activity.findViewById(R.id.map_layer);
		// The fingers start at (110,200) and (210,200), a horizontal vector of (100,0). They end
		// at (116.7,175) and (203.3,225), a vector of (86.6,50), which is atan(50/86.6) = 30°
		// clockwise on screen. The map's bearing becomes 360 − 30 = 330.
		touch(layer, MotionEvent.ACTION_DOWN, 110, 200);
		touch(layer, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200);
		touch(layer, MotionEvent.ACTION_MOVE, 116.7f, 175, 203.3f, 225);
		touch(layer, MotionEvent.ACTION_MOVE, 116.7f, 175, 203.3f, 225);
		touch(layer, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 116.7f, 175, 203.3f, 225);
		touch(layer, MotionEvent.ACTION_UP, 116.7f, 175);
		assertEquals(330, map.getCameraPosition().bearing, 0.5);
		assertEquals(1f, compass.getAlpha(), 0);

		compass.performClick();
		// Two seconds of idling let the camera's return to north and flat finish before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, map.getCameraPosition().bearing, 0.01);
		assertEquals(0, map.getCameraPosition().tilt, 0.01);
		assertEquals(0f, compass.getAlpha(), 0);
	}

	private static String drawerText(ListView drawer, int position) {
		return String.valueOf(((IconListAdapter.IconListItem) drawer.getAdapter().getItem(position)).getTitle());
	}

	private static Location location(double latitude, double longitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(SystemClock.elapsedRealtime());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private static Marker visibleMarker(GoogleMap map) {
		// Returns the first visible marker, or null when none is visible.
		for (Marker marker : map.getMarkers()) if (marker.isVisible()) return marker;
		return null;
	}

	private static Circle visibleCircle(GoogleMap map) {
		for (Circle circle : map.getCircles()) if (circle.isVisible()) return circle;
		return null;
	}

	/** Sends one touch event with the given fingers' x, y to the view. */
	private static void touch(View view, int action, float... xy) {
		// The arguments come in x,y pairs, one per finger. An odd trailing value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids run from 0, matching the index shifted into ACTION_POINTER_DOWN/UP by
			// the callers.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The remaining arguments of MotionEvent.obtain are meta state, button state, x and y
		// precision of 1, device id, edge flags, source and flags, all 0. Idling afterwards lets
		// the map apply each event before the next one.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		TestApp.idle();
	}
}
