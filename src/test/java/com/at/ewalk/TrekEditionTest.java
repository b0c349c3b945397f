/*
 * Robolectric tests drive MainActivity through the new-trek and edit-trek menu items, then through
 * edition mode, and check both what MapHandler holds and what a later reload of the file shows.
 * Each test starts the app through TestApp and reads the activity's private _mapHandler by
 * reflection. It turns coordinates into screen points with the GoogleMap projection so that
 * synthetic touches land on the map objects, and it fires items of the current action mode. The
 * helpers have to run in order. A trek is loaded and waited on before editing, each touch or
 * action idles the main looper before the asserts, and edition mode is left with the back key and
 * waited on until the save's progress dialog hides.
 */
package com.at.ewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.model.FileSystemHelper;
import com.at.gmkl.GmklKmlFile;
import com.at.gmkl.model.PolygonInfos;
import com.at.gmkl.model.PolylineInfos;
import com.at.gmkl.source.FileSource;
import com.at.jkp.JkpKmlFile;
import com.at.jkp.KmlFileParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A new trek and the edition of a trek, from the options menu through edition mode (touches on
 * the map stand-in, the action mode's items and the attribute dialogs) to the saved KMZ.
 */
@RunWith(RobolectricTestRunner.class)
public class TrekEditionTest {

	/**
	 * Fixture with three placemarks: a point, a styled line of three vertices along latitude
	 * 45.01, and a polygon whose four-coordinate ring ends on its first point. The tests reach
	 * each one through its coordinates.
	 */
	private static final String KML = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
			+ "<Placemark><name>Hut</name><description>Old hut</description><Point><coordinates>6.0,45.0,0</coordinates></Point></Placemark>"
			+ "<Placemark><name>Path</name><Style><LineStyle><color>ff0000ff</color><width>3</width></LineStyle></Style>"
			+ "<LineString><coordinates>6.0,45.01 6.01,45.01 6.02,45.01</coordinates></LineString></Placemark>"
			+ "<Placemark><name>Lake</name><Polygon><outerBoundaryIs><LinearRing><coordinates>6.03,45.0 6.04,45.0 6.04,45.01 6.03,45.0"
			+ "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>";

	@Test
	public void newTrekMakesAnEmptyKmzAndOpensItForEditing() throws Exception {
		MainActivity activity = TestApp.start();
		File treks = FileSystemHelper.getTreksFolder(activity);
		// An empty taken.kml is enough to refuse the name "taken" with the file-exists error
		// checked below, even though the new trek would end in .kmz.
		new File(treks, "taken.kml").createNewFile();
		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_new_trek);
		AlertDialog dialog = dialog(activity, "NEW_TREK_DIALOG");
		TextView error = (TextView) dialog.findViewById(R.id.textview_error);
		// The empty name, the name with a slash and the taken name each leave the dialog open with
		// the error shown. After the loop the error text is the one left by "taken".
		for (String name : new String[]{"", "a/b", "taken"}) {
			((EditText) dialog.findViewById(R.id.edittext_filename)).setText(name);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(name, dialog.isShowing() && error.getVisibility() == View.VISIBLE);
		}
		assertEquals(activity.getString(R.string.ui_alertdialog_save_as_file_exists_error), error.getText().toString());
		((EditText) dialog.findViewById(R.id.edittext_filename)).setText("walk");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the file creation and the load posted to the looper finish before the dialog
		// and the file are checked.
		TestApp.idle();
		assertFalse(dialog.isShowing());
		File kmz = new File(treks, "walk.kmz");
		// The created file must parse as a KMZ, become the handler's source and already be open in
		// edition mode.
		JkpKmlFile parsed = KmlFileParser.parse(kmz);
		assertTrue(parsed.isKmzFile());
		MapHandler mapHandler = (MapHandler) TestApp.field(activity, "_mapHandler");
		assertTrue(mapHandler.isInEditionMode());
		assertEquals(kmz, ((FileSource) mapHandler.getKmlFile().getSource()).getFile());

		action(activity, R.id.main_activity_menu_action_add_marker);
		leaveEditionMode(activity);
		// The marker added in edition mode was saved on leaving, so reloading the file gives
		// exactly one marker.
		assertEquals(1, reopen(activity, kmz).getMarkers().size());

		// a save that fails is told
		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_edit_trek);
		TestApp.idle();
		// The file is deleted while edition mode is open again, so the save done on leaving fails
		// and must be reported by a toast.
		assertTrue(kmz.delete());
		leaveEditionMode(activity);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.main_activity_trek_file_edition_saving_error)));
	}

	@Test
	public void editTrekConvertsTheKmlEditsItAndSavesTheKmz() throws Exception {
		MainActivity activity = TestApp.start();
		MapHandler mapHandler = (MapHandler) TestApp.field(activity, "_mapHandler");
		GoogleMap map = TestApp.map(activity);
		File kml = new File(FileSystemHelper.getTreksFolder(activity), "route.kml");
		File kmz = new File(kml.getParentFile(), "route.kmz");
		write(kml, KML);
		// The trek has to be loaded before edit-trek, because the conversion works on the loaded
		// KML.
		load(activity, kml);
		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_edit_trek);
		// A plain KML is not edited in place: the untagged dialog asks to convert it, and
		// confirming replaces route.kml with route.kmz in the same folder.
		dialog(activity, "").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertFalse(kml.exists());
		assertTrue(kmz.exists() && mapHandler.isInEditionMode());

		// polyline: select it, move its first vertex, add one at its nearer end, set its colour and width
		tap(activity, at(map, 45.01, 6.005));
		assertTrue(mapHandler.isPolylineSelectedInEditionMode());
		Point first = at(map, 45.01, 6.0);
		// The finger moves 100 pixels but the expected vertex lies 25 pixels below its start. The
		// moved vertex therefore follows a quarter of the drag, and that point is what the saved
		// line is compared with.
		drag(activity, first, new Point(first.x, first.y + 100));
		LatLng moved = map.getProjection().fromScreenLocation(new Point(first.x, first.y + 25));
		// A long press on empty map while the line is selected adds a vertex. The saved list shows
		// it appended after the last vertex, which is the end nearer to this point.
		longPress(activity, new Point(200, 100));
		LatLng added = map.getProjection().fromScreenLocation(new Point(200, 100));
		action(activity, R.id.main_activity_menu_action_edit_polyline_attributes);
		Dialog attributes = ShadowDialog.getLatestDialog();
		// an emptied colour field is no colour yet
		((EditText) attributes.findViewById(R.id.edittext_hexadecimal_color)).setText("");
		((EditText) attributes.findViewById(R.id.edittext_hexadecimal_color)).setText("#ff00ff00");
		((EditText) attributes.findViewById(R.id.edittext_width)).setText("7");
		// Confirming applies the ARGB colour 0xff00ff00 and width 7, both checked after the
		// reload.
		ok(attributes);

		// marker: long press on the map, then its name, description and icon, then drag it
		tap(activity, new Point(150, 330));
		assertFalse(mapHandler.isPolylineSelectedInEditionMode());
		longPress(activity, new Point(150, 330));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		TestApp.idle();
		assertTrue(mapHandler.isMarkerSelectedInEditionMode());
		action(activity, R.id.main_activity_menu_action_edit_marker_attributes);
		attributes = ShadowDialog.getLatestDialog();
		((EditText) attributes.findViewById(R.id.edittext_title)).setText("Spring");
		((EditText) attributes.findViewById(R.id.edittext_description)).setText("Fresh\nwater");
		((CheckBox) attributes.findViewById(R.id.checkbox_change_icon)).setChecked(true);
		((GridView) attributes.findViewById(R.id.gridview_icons)).performItemClick(null, 3, 0);
		ok(attributes);
		LatLng dragged = map.getProjection().fromScreenLocation(new Point(120, 360));
		// The target position is taken from the projection before the drag, so it can be compared
		// exactly with the reloaded marker.
		dragSelectedMarker(activity, map, dragged);

		// the first marker: select and delete it
		tap(activity, at(map, 45.0, 6.0));
		assertEquals("Hut", mapHandler.getSelectedMarkerTitle());
		action(activity, R.id.main_activity_menu_action_delete_marker);

		// polygon: select it by a tap inside, set its colours and width, add a vertex, undo and redo
		tap(activity, at(map, 45.003, 6.038));
		assertTrue(mapHandler.isPolygonSelectedInEditionMode());
		action(activity, R.id.main_activity_menu_action_edit_polygon_attributes);
		attributes = ShadowDialog.getLatestDialog();
		((EditText) attributes.findViewById(R.id.edittext_hexadecimal_color)).setText("");
		((EditText) attributes.findViewById(R.id.edittext_hexadecimal_color)).setText("#800000ff");
		((EditText) attributes.findViewById(R.id.edittext_hexadecimal_stroke_color)).setText("");
		((EditText) attributes.findViewById(R.id.edittext_hexadecimal_stroke_color)).setText("#ffff0000");
		((EditText) attributes.findViewById(R.id.edittext_stroke_width)).setText("3");
		ok(attributes);
		// With the polygon selected, this long press inserts a vertex, which takes the ring from 4
		// to 5 points. The saved ring shows it between the second and third points.
		longPress(activity, new Point(290, 207));
		LatLng vertex = map.getProjection().fromScreenLocation(new Point(290, 207));
		assertEquals(5, mapHandler.getKmlFileInfos().getPolygonsInfos().get(0).getPoints().size());
		action(activity, R.id.main_activity_menu_action_undo);
		assertEquals(4, mapHandler.getKmlFileInfos().getPolygonsInfos().get(0).getPoints().size());
		// Redo brings back the vertex removed by the undo, so the saved ring still has 5 points.
		action(activity, R.id.main_activity_menu_action_redo);
		leaveEditionMode(activity);

		GmklKmlFile reopened = reopen(activity, kmz);
		assertEquals(1, reopened.getMarkers().size());
		Marker marker = reopened.getMarkers().get(0);
		// The description's newline is stored as a <br/> break in the snippet, and the position is
		// the one given to the drag listener.
		assertEquals(Arrays.asList("Spring", "Fresh<br/>water", dragged), Arrays.asList(marker.getTitle(), marker.getSnippet(), marker.getPosition()));
		assertEquals("marker_icons/set_1/pins/pin_purple.png", mapHandler.getKmlFileInfos().getMarkersInfos().get(0).getIconUrl());
		Polyline polyline = reopened.getPolylines().get(0);
		// The two middle vertices keep their fixture values, the first is the moved point and the
		// last is the added one.
		assertEquals(Arrays.asList(moved, new LatLng(45.01, 6.01), new LatLng(45.01, 6.02), added), polyline.getPoints());
		assertEquals(Arrays.asList(0xff00ff00, 7f), Arrays.asList(polyline.getColor(), polyline.getWidth()));
		Polygon polygon = reopened.getPolygons().get(0);
		// The first and last points are still the same, so the ring stays closed after the insert.
		assertEquals(Arrays.asList(new LatLng(45.0, 6.03), new LatLng(45.0, 6.04), vertex, new LatLng(45.01, 6.04), new LatLng(45.0, 6.03)), polygon.getPoints());
		PolygonInfos polygonInfos = mapHandler.getKmlFileInfos().getPolygonsInfos().get(0);
		assertEquals(Arrays.asList(0x800000ff, 0xffff0000, 3.0), Arrays.asList(polygonInfos.getFillColor(), polygonInfos.getStrokeColor(), polygonInfos.getStrokeWidth()));

		// a KML whose extension is in mixed case is converted beside itself
		File mixed = new File(kml.getParentFile(), "Pond.Kml");
		write(mixed, KML);
		reopen(activity, mixed);
		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_edit_trek);
		dialog(activity, "").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		leaveEditionMode(activity);
		assertFalse(mixed.exists());
		assertEquals(1, reopen(activity, new File(kml.getParentFile(), "Pond.kmz")).getMarkers().size());
	}

	@Test
	public void undoAndRedoFollowTheEditsUpToTheirLimit() throws Exception {
		MainActivity activity = TestApp.start();
		MapHandler mapHandler = (MapHandler) TestApp.field(activity, "_mapHandler");
		GoogleMap map = TestApp.map(activity);
		File kml = new File(FileSystemHelper.getTreksFolder(activity), "path.kml");
		write(kml, KML);
		// A path.kmz already exists, so converting path.kml cannot keep the same name.
		kmz(new File(kml.getParentFile(), "path.kmz"), KML);
		load(activity, kml);

		// path.kmz is taken, so the conversion asks for another name
		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_edit_trek);
		AlertDialog conversion = dialog(activity, "");
		((EditText) conversion.findViewById(R.id.edittext_filename)).setText("");
		ok(conversion);
		assertTrue(conversion.isShowing() && !mapHandler.isInEditionMode());
		((EditText) conversion.findViewById(R.id.edittext_filename)).setText("path 2");
		ok(conversion);
		assertTrue(mapHandler.isInEditionMode() && !kml.exists());
		// The new name gets the .kmz extension added, space included.
		assertEquals("path 2.kmz", mapHandler.getKmlFile().getSource().getName());

		// a vertex held down a little off is removed, and undo puts it back where it was
		tap(activity, at(map, 45.01, 6.005));
		Point middle = at(map, 45.01, 6.01);
		// The press is 6 pixels off the middle vertex on both axes and still hits it, so the
		// vertex is removed rather than one added.
		longPress(activity, new Point(middle.x + 6, middle.y + 6));
		PolylineInfos path = mapHandler.getKmlFileInfos().getPolylinesInfos().get(0);
		assertEquals(Arrays.asList(new LatLng(45.01, 6.0), new LatLng(45.01, 6.02)), path.getPoints());
		action(activity, R.id.main_activity_menu_action_undo);
		assertEquals(Arrays.asList(new LatLng(45.01, 6.0), new LatLng(45.01, 6.01), new LatLng(45.01, 6.02)), path.getPoints());

		// the same for a polygon's first vertex, which closes its ring
		tap(activity, at(map, 45.003, 6.038));
		longPress(activity, new Point(290, 207));
		LatLng vertex = map.getProjection().fromScreenLocation(new Point(290, 207));
		Point first = at(map, 45.0, 6.03);
		// Removing the first vertex makes the old second point both the ring's start and its
		// closing point, so 6.04,45.0 appears twice.
		longPress(activity, new Point(first.x + 6, first.y - 6));
		PolygonInfos lake = mapHandler.getKmlFileInfos().getPolygonsInfos().get(0);
		assertEquals(Arrays.asList(new LatLng(45.0, 6.04), vertex, new LatLng(45.01, 6.04), new LatLng(45.0, 6.04)), lake.getPoints());
		action(activity, R.id.main_activity_menu_action_undo);
		// Undo puts back both the first and the closing copy of the removed vertex, restoring a
		// five-point ring.
		assertEquals(Arrays.asList(new LatLng(45.0, 6.03), new LatLng(45.0, 6.04), vertex, new LatLng(45.01, 6.04), new LatLng(45.0, 6.03)), lake.getPoints());

		// 100 steps are kept: the first of 101 added markers stays, and a new edit empties redo;
		// adding unselects the polygon, which gets its own stroke width back
		for (int i = 0; i < 101; i++) {
			action(activity, R.id.main_activity_menu_action_add_marker);
		}
		// The width is compared with a delta of 0, so it must be exactly zero.
		assertEquals(0.0, lake.getStrokeWidth(), 0);
		for (int i = 0; i < 100; i++) {
			// Undo is done 100 times although 101 markers were added, to reach the limit of the
			// kept steps.
			action(activity, R.id.main_activity_menu_action_undo);
		}
		ArrayList<Marker> markers = mapHandler.getKmlFile().getMarkers();
		// There are 102 markers: Hut plus 101 added. Undone markers are hidden, not removed. The
		// first added one, at index 1, was beyond the 100 kept steps and stays visible, while
		// index 2 was undone and is hidden.
		assertEquals(Arrays.asList(102, true, false), Arrays.asList(markers.size(), markers.get(1).isVisible(), markers.get(2).isVisible()));
		// With every kept step undone, the undo item is disabled while redo holds all 100.
		assertFalse(((ActionMode) TestApp.field(activity, "_actionMode")).getMenu().findItem(R.id.main_activity_menu_action_undo).isEnabled());
		assertEquals(100, activity.getRedoActions().size());
		action(activity, R.id.main_activity_menu_action_add_polygon);
		// A fresh edit clears the redo list and starts the undo list again at one step.
		assertEquals(Arrays.asList(1, 0), Arrays.asList(activity.getUndoActions().size(), activity.getRedoActions().size()));
	}

	@Test
	public void savingATrackKeepsTheKmzFilesAndGivesAnAddedPointItsTime() throws Exception {
		MainActivity activity = TestApp.start();
		MapHandler mapHandler = (MapHandler) TestApp.field(activity, "_mapHandler");
		GoogleMap map = TestApp.map(activity);
		File kmz = new File(FileSystemHelper.getTreksFolder(activity), "track.kmz");
		// The track has a time and an altitude for each of its three coordinates. The helper zips
		// it with an extra entry, files/note.txt, that the saves must keep.
		kmz(kmz, "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document><Placemark><name>Track</name><gx:Track>"
				+ "<when>2020-05-01T10:00:00Z</when><when>2020-05-01T10:10:00Z</when><when>2020-05-01T10:20:00Z</when>"
				+ "<gx:coord>6.0 45.01 500</gx:coord><gx:coord>6.01 45.01 510</gx:coord><gx:coord>6.02 45.01 520</gx:coord></gx:Track></Placemark></Document></kml>");
		load(activity, kmz);
		// Two edit sessions are run on the same KMZ, each saved by leaving edition mode and
		// checked by reloading.
		for (int session = 0; session < 2; session++) {
			shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_edit_trek);
			TestApp.idle();
			tap(activity, at(map, 45.01, 6.005));
			// The first session adds a point far to the right and the second near the left edge.
			// The expected points show that each one lands at the end the press is nearer to.
			longPress(activity, new Point(session == 0 ? 200 : 20, 100));
			if (session == 0) {
				// the added point, removed and put back, keeps the track's altitudes
				longPress(activity, new Point(200, 100));
				action(activity, R.id.main_activity_menu_action_undo);
				assertEquals(Arrays.asList(500.0, 510.0, 520.0, null), mapHandler.getKmlFileInfos().getPolylinesInfos().get(0).getAltitudes());
			} else {
				// a redone point has no time, so the track is saved as a plain line, and the line
				// still grows from that end
				action(activity, R.id.main_activity_menu_action_undo);
				action(activity, R.id.main_activity_menu_action_redo);
				// A second added vertex, after a redone one with no time, still extends the line
				// at the same end.
				longPress(activity, new Point(20, 180));
			}
			leaveEditionMode(activity);
			// The infos are read before the reload because reopen replaces them with those parsed
			// from the saved file.
			PolylineInfos track = mapHandler.getKmlFileInfos().getPolylinesInfos().get(0);
			reopen(activity, kmz);
			PolylineInfos saved = mapHandler.getKmlFileInfos().getPolylinesInfos().get(0);
			assertEquals(track.getPoints(), saved.getPoints());
			if (session == 0) {
				// the added point's time follows from the track's mean speed; the file keeps seconds
				ArrayList<Date> times = saved.getTimeStamps();
				assertEquals(track.getTimeStamps().subList(0, 3), times.subList(0, 3));
				// The fourth time is compared in whole seconds, since the reloaded value has lost
				// its milliseconds.
				assertEquals(track.getTimeStamps().get(3).getTime() / 1000, times.get(3).getTime() / 1000);
				// The computed time must come after the last recorded one, which a forward mean
				// speed gives.
				assertTrue(times.get(3).after(times.get(2)));
			} else {
				// Without times the reloaded line has a null timestamp list, not an empty one.
				assertNull(saved.getTimeStamps());
			}
		}
		// The extra zip entry must survive both saves with its exact content.
		try (ZipFile zip = new ZipFile(kmz)) {
			assertEquals("note", new String(zip.getInputStream(zip.getEntry("files/note.txt")).readAllBytes(), "UTF-8"));
		}
	}

	/** A KMZ of the KML and another file. */
	private static void kmz(File file, String kml) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(kml.getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("files/note.txt"));
			zip.write("note".getBytes("UTF-8"));
		}
	}

	/**
	 * Replaces the file's content with the UTF-8 text.
	 */
	private static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/**
	 * Starts the load through MapHandler and runs the looper until the handler reports the trek
	 * loaded, since loading finishes asynchronously.
	 */
	private static void load(MainActivity activity, File file) throws Exception {
		final MapHandler mapHandler = (MapHandler) TestApp.field(activity, "_mapHandler");
		mapHandler.loadTrek(file, true);
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mapHandler.isTrekFileLoaded();
			}
		});
	}

	/** Closes the trek and loads the file again; gives the map objects it made. */
	private static GmklKmlFile reopen(MainActivity activity, File file) throws Exception {
		MapHandler mapHandler = (MapHandler) TestApp.field(activity, "_mapHandler");
		mapHandler.closeTrek();
		load(activity, file);
		return mapHandler.getKmlFile();
	}

	/** Leaves edition mode as the back key does, and waits for the save to end. */
	private static void leaveEditionMode(MainActivity activity) {
		activity.onBackPressed();
		final Dialog progress = ShadowDialog.getLatestDialog();
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !progress.isShowing();
			}
		});
	}

	/**
	 * Converts a coordinate to the screen pixel where the map projection places it, so touches hit
	 * the fixture's objects.
	 */
	private static Point at(GoogleMap map, double latitude, double longitude) {
		return map.getProjection().toScreenLocation(new LatLng(latitude, longitude));
	}

	/** Touches go to the map's frame, whose touch layer hands them to edition mode or lets them through to the map. */
	private static void touch(MainActivity activity, int action, Point p) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
		((View) activity.findViewById(R.id.map_layer).getParent()).dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Down and up are sent with no looper time between them, so no long-press timeout can fire.
	 */
	private static void tap(MainActivity activity, Point p) {
		touch(activity, MotionEvent.ACTION_DOWN, p);
		touch(activity, MotionEvent.ACTION_UP, p);
		TestApp.idle();
	}

	/**
	 * 700 ms of main looper time elapse between down and up, longer than Android's default
	 * long-press timeout of 500 ms, so the long press fires before release.
	 */
	private static void longPress(MainActivity activity, Point p) {
		touch(activity, MotionEvent.ACTION_DOWN, p);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		touch(activity, MotionEvent.ACTION_UP, p);
		TestApp.idle();
	}

	/**
	 * A single move event jumps straight to the end point, so the drag is judged only from the
	 * start and end positions.
	 */
	private static void drag(MainActivity activity, Point from, Point to) {
		touch(activity, MotionEvent.ACTION_DOWN, from);
		touch(activity, MotionEvent.ACTION_MOVE, to);
		touch(activity, MotionEvent.ACTION_UP, to);
		TestApp.idle();
	}

	/**
	 * The map stand-in hits the selection indicator drawn over the selected marker, so the drag is
	 * told to the map's drag listener as the map tells it.
	 */
	private static void dragSelectedMarker(MainActivity activity, GoogleMap map, LatLng to) throws Exception {
		MapHandler mapHandler = (MapHandler) TestApp.field(activity, "_mapHandler");
		Marker marker = null;
		for (Marker m : mapHandler.getKmlFile().getMarkers()) {
			if (m.isDraggable()) marker = m;
		}
		GoogleMap.OnMarkerDragListener listener = (GoogleMap.OnMarkerDragListener) TestApp.field(map, "_onMarkerDrag");
		listener.onMarkerDragStart(marker);
		marker.setPosition(to);
		listener.onMarkerDragEnd(marker);
		TestApp.idle();
	}

	/**
	 * Requires an action mode, read from the private _actionMode field, so edition mode must be
	 * on. The item's action runs, then the looper idles.
	 */
	private static void action(MainActivity activity, int id) throws Exception {
		((ActionMode) TestApp.field(activity, "_actionMode")).getMenu().performIdentifierAction(id, 0);
		TestApp.idle();
	}

	/**
	 * Clicks the positive button, then idles so the dialog's result is applied before the next
	 * step.
	 */
	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/**
	 * Pending fragment transactions are run so that the dialog fragment just shown can be found by
	 * its tag. The conversion dialog uses the empty tag.
	 */
	private static AlertDialog dialog(MainActivity activity, String tag) {
		TestApp.idle();
		activity.getFragmentManager().executePendingTransactions();
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}
}
