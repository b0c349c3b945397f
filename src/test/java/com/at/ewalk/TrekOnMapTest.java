/*
 * Tests that a trek picked from the main screen's load-trek dialog, or handed back by the Treks
 * screen as a result, is drawn on the map, that a file that does not parse shows an error dialog
 * and adds nothing, and that closing the trek removes what it added. The helpers build a KMZ with
 * one placemark of each geometry kind plus a ground overlay. They snapshot the map's feature
 * counts before loading and diff them afterwards, so features already on the map do not affect the
 * assertions. A load counts as finished once the map handler's _kmlFile field is set.
 */
package com.at.ewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.ListView;

import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.activity.TreksActivity;
import com.at.ewalk.model.FileSystemHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Opening a trek from the treks folder (menu, Treks screen's result) and closing it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrekOnMapTest {

	/**
	 * KML coordinates run longitude, latitude, altitude. A full load adds exactly one marker,
	 * polyline, polygon and ground overlay, and the overlay box (45.0 to 45.2 N, 6.0 to 6.2 E)
	 * matches the line's ends, so the centre the camera test expects is 45.1, 6.1.
	 */
	static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
			+ "<Placemark><name>Hut</name><Style><IconStyle><Icon><href>pin.png</href></Icon></IconStyle></Style><Point><coordinates>6.1,45.1,0</coordinates></Point></Placemark>"
			+ "<Placemark><name>Path</name><LineString><coordinates>6.0,45.0,0 6.2,45.2,0</coordinates></LineString></Placemark>"
			+ "<Placemark><name>Lake</name><Polygon><outerBoundaryIs><LinearRing><coordinates>6.05,45.05,0 6.15,45.05,0 6.15,45.15,0 6.05,45.05,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
			+ "<GroundOverlay><name>Plan</name><Icon><href>plan.png</href></Icon><LatLonBox><north>45.2</north><south>45.0</south><east>6.2</east><west>6.0</west></LatLonBox></GroundOverlay>"
			+ "</Document></kml>";

	/**
	 * Writes a KMZ at the given path with three entries: doc.kml, plan.png as a real 4x4 PNG, and
	 * pin.png holding text. Parent folders are created because the treks folder may not exist yet,
	 * and the same file is returned so callers can chain it.
	 */
	static File kmz(File file) throws Exception {
		file.getParentFile().mkdirs();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The overlay image must be valid PNG data so that the ground overlay is added; only the
		// marker icon is meant to fail decoding.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(KML.getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("plan.png"));
			zip.write(png.toByteArray());
			// an icon that is no image, so the marker gets the default one
			zip.putNextEntry(new ZipEntry("pin.png"));
			zip.write("no image".getBytes("UTF-8"));
		}
		return file;
	}

	/**
	 * Runs the looper through TestApp.idleUntil until the activity's _mapHandler holds a non-null
	 * _kmlFile, which the tests take as the sign that the trek is on the map.
	 */
	static void awaitTrek(final MainActivity activity) {
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return TestApp.field(TestApp.field(activity, "_mapHandler"), "_kmlFile") != null;
			}
		});
	}

	/** Markers, polylines, polygons and ground overlays on the map, with the default base map's tile overlay left aside. */
	static String features(GoogleMap map) {
		// Fixed field order and single spaces; added() depends on exactly four fields in this
		// order.
		return map.getMarkers().size() + " " + map.getPolylines().size() + " " + map.getPolygons().size() + " " + map.getGroundOverlays().size();
	}

	/**
	 * Subtracts each count from its snapshot, field by field. For example, before "2 0 0 0" and
	 * after "3 1 1 1" give "1 1 1 1", and after closing a trek the same snapshot should give "0 0
	 * 0 0".
	 */
	static String added(String before, GoogleMap map) {
		String[] b = before.split(" "), a = features(map).split(" ");
		String out = "";
		for (int i = 0; i < 4; i++) out += (i > 0 ? " " : "") + (Integer.parseInt(a[i]) - Integer.parseInt(b[i]));
		return out;
	}

	@Test
	public void loadTrekFromTheMenuShowsItsFeaturesAndFitsTheCamera() throws Exception {
		// as on a device, data that is no image decodes to no bitmap
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		kmz(new File(FileSystemHelper.getTreksFolder(TestApp.context()), "alps.kmz"));
		// A non-trek file in the treks folder; the list assertion below shows it is not offered in
		// the picker.
		new File(FileSystemHelper.getTreksFolder(TestApp.context()), "notes.txt").createNewFile();
		MainActivity activity = TestApp.start();
		GoogleMap map = TestApp.map(activity);
		// Snapshot taken after the map is ready but before any trek is loaded.
		String before = features(map);

		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_load_trek));
		TestApp.idle();
		DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("OPEN_TREK_DIALOG");
		ListView list = (ListView) picker.getDialog().findViewById(R.id.listView);
		String names = "";
		// Each name is followed by a space, so the expected string ends with one; sample.kmz is
		// not written by this test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) names += ((File) list.getAdapter().getItem(i)).getName() + " ";
		assertEquals("alps.kmz sample.kmz ", names);
		// Position 0 is alps.kmz according to the list just checked.
		list.performItemClick(null, 0, 0);
		awaitTrek(activity);

		// One marker appears even though pin.png does not decode, because the default icon is used
		// instead.
		assertEquals("1 1 1 1", added(before, map));
		// The camera should centre on the middle of the trek's extent, within 0.01 degrees.
		LatLng target = map.getCameraPosition().target;
		assertEquals(45.1, target.latitude, 0.01);
		assertEquals(6.1, target.longitude, 0.01);
		// Close and edit become enabled once a trek is loaded.
		Menu menu = (Menu) TestApp.field(activity, "_menu");
		assertTrue(menu.findItem(R.id.main_activity_menu_action_close_trek).isEnabled());
		assertTrue(menu.findItem(R.id.main_activity_menu_action_edit_trek).isEnabled());
	}

	@Test
	public void aFileThatIsNoKmlShowsTheTrekLoadingErrorDialog() throws Exception {
		File file = new File(FileSystemHelper.getTreksFolder(TestApp.context()), "broken.kml");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("no kml here".getBytes("UTF-8"));
		}
		MainActivity activity = TestApp.start();
		GoogleMap map = TestApp.map(activity);
		String before = features(map);
		pickFirstTrek(activity);
		// awaitTrek is not used here; the test waits until the latest dialog is an AlertDialog
		// that is showing.
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// The screen text doubles as the failure message, so a failing run shows what was on
		// screen.
		assertTrue(TestApp.screen(activity), TestApp.screen(activity).contains("[The trek could not be loaded]"));
		assertEquals("0 0 0 0", added(before, map));
	}

	/**
	 * Opens the load-trek dialog and clicks position 0 without checking names, so the caller must
	 * ensure the wanted file comes first; it does not wait for loading.
	 */
	static void pickFirstTrek(MainActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_load_trek);
		TestApp.idle();
		ListView list = (ListView) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("OPEN_TREK_DIALOG")).getDialog().findViewById(R.id.listView);
		list.performItemClick(null, 0, 0);
	}

	@Test
	public void aPlacemarkOutsideAnyDocumentIsShownThoughItsStyleUrlLeadsNowhere() throws Exception {
		File file = new File(FileSystemHelper.getTreksFolder(TestApp.context()), "bare.kml");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\">"
					+ "<Placemark><name>Hut</name><styleUrl>styles.kml#hut</styleUrl><Point><coordinates>6.1,45.1,0</coordinates></Point></Placemark></kml>").getBytes("UTF-8"));
		}
		MainActivity activity = TestApp.start();
		GoogleMap map = TestApp.map(activity);
		String before = features(map);
		pickFirstTrek(activity);
		awaitTrek(activity);
		assertEquals("1 0 0 0", added(before, map));
	}

	@Test
	public void closeTrekRemovesTheFeaturesOfATrekOpenedFromTheTreksScreen() throws Exception {
		File file = kmz(new File(FileSystemHelper.getTreksFolder(TestApp.context()), "alps.kmz"));
		MainActivity activity = TestApp.start();
		GoogleMap map = TestApp.map(activity);
		String before = features(map);
		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 1, 0);
		Intent treks;
		// getNextStartedActivity pops started intents in order, so any intents before the
		// TreksActivity one are discarded.
		do treks = shadowOf(activity).getNextStartedActivity();
		while (!treks.getComponent().getClassName().equals(TreksActivity.class.getName()));
		// Feeds MainActivity the open-trek result with the file extra, as the Treks screen would
		// return it, without running TreksActivity.
		shadowOf(activity).receiveResult(treks, TreksActivity.ACTIVITY_RESULT_OPEN_TREK, new Intent().putExtra(TreksActivity.EXTRA_TREK_FILE, file));
		awaitTrek(activity);
		assertEquals("1 1 1 1", added(before, map));

		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_close_trek);
		// Asserted right after the click with no idling, so the features must be removed within
		// the menu handler itself.
		assertEquals("0 0 0 0", added(before, map));
	}
}
