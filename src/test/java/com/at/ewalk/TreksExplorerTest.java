/*
 * Tests the treks explorer through its UI. It covers importing GPX and KML files from the Download
 * folder and opening the result on the main map, creating folders, copying, cutting and pasting,
 * renaming and deleting with confirmation, sharing a trek as a content URI (optionally converted
 * to GPX), and the two-way GPX conversions in GpxHelper. The helpers find dialogs by fragment tag
 * and act on the file list through item clicks, long clicks and the adapter's context menu. Most
 * of them call TestApp.idle after acting so that posted work runs before the next assertion.
 * Fixture files are written as UTF-8, mostly under the treks folder from FileSystemHelper.
 */
package com.at.ewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.activity.TreksActivity;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.ui.ShareTrekDialog;
import com.at.ewalk.ui.TrekInfosDialog;
import com.at.ewalk.utils.GpxHelper;
import com.at.ewalk.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The treks explorer, sharing a trek and the GPX conversions.
 */
@RunWith(RobolectricTestRunner.class)
public class TreksExplorerTest {

	/**
	 * One waypoint and a two-point track with elevations and times; the share and open tests look
	 * for these values after conversion.
	 */
	private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
			+ "<wpt lat=\"45.5\" lon=\"6.5\"><name>Summit</name></wpt>"
			+ "<trk><name>Walk</name><trkseg>"
			+ "<trkpt lat=\"45.5\" lon=\"6.5\"><ele>2000.0</ele><time>2020-06-01T10:00:00Z</time></trkpt>"
			+ "<trkpt lat=\"45.6\" lon=\"6.6\"><ele>2100.0</ele><time>2020-06-01T11:00:00Z</time></trkpt>"
			+ "</trkseg></trk></gpx>";

	/**
	 * Covers four conversion cases: a Point with altitude and description, a LineString inside a
	 * Folder whose timeStamps data lists one time per point, a LineString with neither altitudes
	 * nor times, and a gx:Track.
	 */
	private static final String KML = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>"
			+ "<Placemark><name>Hut</name><description>Open in summer</description><Point><coordinates>6.7,45.7,1800</coordinates></Point></Placemark>"
			+ "<Folder><Placemark><name>Climb</name><LineString><coordinates>6.5,45.5,2000 6.6,45.6,2100</coordinates></LineString>"
			+ "<ExtendedData><Data name=\"timeStamps\"><value>2020-06-01T10:00:00Z 2020-06-01T11:00:00Z</value></Data></ExtendedData></Placemark></Folder>"
			+ "<Placemark><name>Road</name><LineString><coordinates>6.8,45.8 6.9,45.9</coordinates></LineString></Placemark>"
			+ "<Placemark><name>Descent</name><gx:Track><when>2020-06-01T12:00:00Z</when><when>2020-06-01T13:00:00Z</when>"
			+ "<gx:coord>6.6 45.6 2100</gx:coord><gx:coord>6.5 45.5 2000</gx:coord></gx:Track></Placemark>"
			+ "</Document></kml>";

	@Test
	public void drawerTreksImportsGpxAndOpensItOnTheMap() throws Exception {
		// The import picker is expected to list a Download entry, into which both source files are
		// written.
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		write(new File(download, "walk.gpx"), GPX);
		write(new File(download, "hut.kml"), KML);
		// The read permission is granted before MainActivity starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity main = TestApp.start();
		startProvider();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Item 1 of the drawer opens the Treks screen; a real row view from the adapter is passed
		// as the clicked view.
		drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TreksActivity.class.getName(), intent.getComponent().getClassName());
		// TreksActivity is built with the intent MainActivity started, so its result can be fed
		// back to MainActivity later.
		TreksActivity treks = Robolectric.buildActivity(TreksActivity.class, intent).setup().get();
		ListView list = (ListView) treks.findViewById(R.id.trek_files_listview);
		// Only sample.kmz is listed at first; the Download files are not yet in the treks folder.
		assertEquals(Arrays.asList("sample.kmz"), names(list));

		// Importing a GPX file stores it as a KMZ with the same base name.
		pick(treks, "walk.gpx");
		File kmz = new File(FileSystemHelper.getTreksFolder(treks), "walk.kmz");
		assertTrue(kmz.exists());
		pick(treks, "hut.kml");
		// Importing a KML file keeps its name and copies its bytes unchanged.
		assertEquals(KML, new String(Files.readAllBytes(new File(kmz.getParentFile(), "hut.kml").toPath()), StandardCharsets.UTF_8));
		// A second import of walk.gpx clashes with walk.kmz, so the name check uses the converted
		// name; a toast reports it and the list keeps three entries.
		pick(treks, "walk.gpx");
		assertEquals("A trek with this name already exists.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("hut.kml", "sample.kmz", "walk.kmz"), names(list));

		// Clicking a trek opens the infos dialog, which shows the file name and its absolute path.
		click(list, "walk.kmz");
		String screen = TestApp.screen(treks);
		assertTrue(screen, screen.contains("[walk.kmz]") && screen.contains(kmz.getAbsolutePath()));
		// The positive button opens the trek on the map, which finishes the Treks screen with a
		// result.
		infosDialog(treks).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(treks.isFinishing());
		// Hands MainActivity the Treks screen's own result code and intent, as if it had returned.
		shadowOf(main).receiveResult(intent, shadowOf(treks).getResultCode(), shadowOf(treks).getResultIntent());
		final GoogleMap map = TestApp.map(main);
		// Polls until the map has a polyline through exactly the GPX track's two points and a
		// marker titled with the waypoint's name.
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				boolean walk = false, summit = false;
				for (Polyline polyline : map.getPolylines()) walk |= polyline.getPoints().equals(Arrays.asList(new LatLng(45.5, 6.5), new LatLng(45.6, 6.6)));
				for (Marker marker : map.getMarkers()) summit |= "Summit".equals(marker.getTitle());
				return walk && summit;
			}
		});
	}

	@Test
	public void newFolderCopyCutAndPaste() throws Exception {
		File root = FileSystemHelper.getTreksFolder(TestApp.context());
		write(new File(root, "a.kml"), KML);
		write(new File(root, "b.kml"), KML);
		TreksActivity treks = Robolectric.buildActivity(TreksActivity.class).setup().get();
		ListView list = (ListView) treks.findViewById(R.id.trek_files_listview);

		shadowOf(treks).clickMenuItem(R.id.treks_activity_menu_action_create_new_folder);
		// A name containing a colon is refused: the dialog stays open and shows its error text.
		AlertDialog dialog = nameDialog(treks, "NEW_FOLDER_DIALOG", "al:ps");
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_textview).getVisibility());
		nameDialog(treks, "NEW_FOLDER_DIALOG", "Alps");
		assertTrue(new File(root, "Alps").isDirectory());
		// Folder creation refreshes the list immediately.
		assertEquals(Arrays.asList("Alps", "a.kml", "b.kml"), names(list));

		// A long click brings up the adapter's menu for that entry, and copy records the file.
		longClick(list, "a.kml");
		action(treks, R.id.ui_file_system_explorer_list_adapter_menu_action_copy);
		click(list, "Alps");
		action(treks, R.id.ui_file_system_explorer_list_adapter_menu_action_paste);
		// Inside a subfolder the list starts with a ".." entry that leads back up.
		assertEquals(Arrays.asList("..", "a.kml"), names(list));
		click(list, "..");
		longClick(list, "b.kml");
		action(treks, R.id.ui_file_system_explorer_list_adapter_menu_action_cut);
		click(list, "Alps");
		action(treks, R.id.ui_file_system_explorer_list_adapter_menu_action_paste);
		assertEquals(Arrays.asList("..", "a.kml", "b.kml"), names(list));
		// Copy leaves the source in place while cut removes it, and the pasted file keeps its
		// content.
		assertTrue(new File(root, "a.kml").exists() && new File(root, "Alps/a.kml").exists());
		assertFalse(new File(root, "b.kml").exists());
		assertEquals(KML, new String(Files.readAllBytes(new File(root, "Alps/b.kml").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void renameKeepsTheExtensionAndDeleteAsksFirst() throws Exception {
		File root = FileSystemHelper.getTreksFolder(TestApp.context());
		// The file holds plain KML text; only its name matters to rename.
		write(new File(root, "a.kmz"), KML);
		write(new File(root, "Alps/b.kml"), KML);
		TreksActivity treks = Robolectric.buildActivity(TreksActivity.class).setup().get();
		ListView list = (ListView) treks.findViewById(R.id.trek_files_listview);

		longClick(list, "a.kmz");
		action(treks, R.id.ui_file_system_explorer_list_adapter_menu_action_rename);
		// A name with a slash is refused and the dialog stays open.
		AlertDialog dialog = nameDialog(treks, "RENAME_FILE_DIALOG", "x/y");
		assertTrue(dialog.isShowing());
		// Only the base name is typed; the old .kmz extension is added back.
		nameDialog(treks, "RENAME_FILE_DIALOG", "Lakes");
		assertEquals(Arrays.asList("Alps", "Lakes.kmz"), names(list));
		assertTrue(new File(root, "Lakes.kmz").exists());

		longClick(list, "Alps");
		action(treks, R.id.ui_file_system_explorer_list_adapter_menu_action_delete);
		AlertDialog confirm = (AlertDialog) ((android.app.DialogFragment) treks.getFragmentManager().findFragmentByTag("DELETE_TREKS_CONFIRMATION_DIALOG")).getDialog();
		// Cancelling the confirmation leaves the folder and its contents in place.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		assertTrue(new File(root, "Alps/b.kml").exists());
		// After the long click on Alps, a plain click on Lakes.kmz adds it to the selection; the
		// assertion below shows that one confirmed delete removes both entries, including the
		// non-empty folder.
		click(list, "Lakes.kmz");
		action(treks, R.id.ui_file_system_explorer_list_adapter_menu_action_delete);
		confirm = (AlertDialog) ((android.app.DialogFragment) treks.getFragmentManager().findFragmentByTag("DELETE_TREKS_CONFIRMATION_DIALOG")).getDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertFalse(new File(root, "Alps").exists() || new File(root, "Lakes.kmz").exists());
		// An empty treks folder shows this message.
		assertTrue(TestApp.screen(treks).contains("No trek here"));
	}

	@Test
	public void shareSendsTheTrekOrItsGpxAsContentUri() throws Exception {
		File trek = new File(FileSystemHelper.getTreksFolder(TestApp.context()), "walk.kmz");
		// Builds the trek through the stream overload of convertToKmz, so it holds the GPX track.
		GpxHelper.convertToKmz(new java.io.ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8)), trek);
		// Registers an activity that accepts ACTION_SEND for any type, so the share dialog has at
		// least one target to list.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
		shadowOf(TestApp.context().getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("*/*");
		shadowOf(TestApp.context().getPackageManager()).addIntentFilterForActivity(mail, filter);
		startProvider();
		TreksActivity treks = Robolectric.buildActivity(TreksActivity.class).setup().get();
		ListView list = (ListView) treks.findViewById(R.id.trek_files_listview);

		click(list, "walk.kmz");
		// The infos dialog's negative button opens the share dialog.
		infosDialog(treks).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent sent = share(treks, false);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(mail, sent.getComponent());
		Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI uses the share provider's authority, with a treks path root mapped to the treks
		// folder.
		assertEquals("content://com.at.ewalk.pro.ShareFileProvider/treks/walk.kmz", uri.toString());
		assertEquals(trek, shared(sent));

		click(list, "walk.kmz");
		infosDialog(treks).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		sent = share(treks, true);
		assertEquals("application/gpx+xml", sent.getType());
		uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// With conversion on, the URI points into a temp root, with a file name that starts with
		// the trek's base name and two dashes and ends in .gpx.
		assertTrue(uri.toString(), uri.toString().matches("content://com\\.at\\.ewalk\\.pro\\.ShareFileProvider/temp/walk--.*\\.gpx"));
		String gpx = new String(Files.readAllBytes(shared(sent).toPath()), StandardCharsets.UTF_8);
		// Checks the creator attribute text that GpxHelper writes and the second trackpoint's
		// elevation and time after the GPX to KMZ to GPX round trip.
		assertTrue(gpx, gpx.contains(" Pro v1.0\" version=\"1.1\">"));
		assertTrue(gpx, gpx.contains("<trkpt lat=\"45.6\" lon=\"6.6\"><ele>2100.0</ele><time>2020-06-01T11:00:00Z</time></trkpt>"));
	}

	@Test
	public void gpxConversionsKeepPositionsElevationsAndTimes() throws Exception {
		File folder = TestApp.context().getCacheDir();
		File kmz = new File(folder, "t.kmz");
		// A KMZ whose only entry is doc.kml, as convertToGpx reads it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(KML.getBytes(StandardCharsets.UTF_8));
		}
		File gpxFile = new File(folder, "t.gpx");
		GpxHelper.convertToGpx(kmz, gpxFile, "me");
		String gpx = new String(Files.readAllBytes(gpxFile.toPath()), StandardCharsets.UTF_8);
		// The Point becomes a waypoint, with its altitude as the elevation and its description as
		// desc.
		assertTrue(gpx, gpx.contains("<wpt lat=\"45.7\" lon=\"6.7\"><ele>1800.0</ele><name>Hut</name><desc>Open in summer</desc></wpt>"));
		// The LineString with timeStamps becomes a track, and its times are paired with the points
		// in order.
		assertTrue(gpx, gpx.contains("<trk><name>Climb</name><trkseg><trkpt lat=\"45.5\" lon=\"6.5\"><ele>2000.0</ele><time>2020-06-01T10:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"45.6\" lon=\"6.6\"><ele>2100.0</ele><time>2020-06-01T11:00:00Z</time></trkpt></trkseg></trk>"));
		// The LineString without times becomes a route with no elevations.
		assertTrue(gpx, gpx.contains("<rte><name>Road</name><rtept lat=\"45.8\" lon=\"6.8\"/><rtept lat=\"45.9\" lon=\"6.9\"/></rte>"));
		// The gx:Track also becomes a track, pairing each when with the gx:coord at the same
		// index.
		assertTrue(gpx, gpx.contains("<trk><name>Descent</name><trkseg><trkpt lat=\"45.6\" lon=\"6.6\"><ele>2100.0</ele><time>2020-06-01T12:00:00Z</time></trkpt>"));

		File back = new File(folder, "back.kmz");
		// On the way back, the description becomes a Snippet and the track's times and coordinates
		// become gx:Track when and gx:coord elements with elevations written as doubles.
		GpxHelper.convertToKmz(gpxFile, back);
		String kml = unzip(back);
		assertTrue(kml, kml.contains("<name>Hut</name><Snippet>Open in summer</Snippet>") && kml.contains("<coordinates>6.7,45.7,"));
		assertTrue(kml, kml.contains("<when>2020-06-01T10:00:00Z</when><when>2020-06-01T11:00:00Z</when><gx:coord>6.5 45.5 2000.0</gx:coord><gx:coord>6.6 45.6 2100.0</gx:coord>"));
		assertTrue(kml, kml.contains("<name>Road</name>"));
	}

	/**
	 * Robolectric creates a content provider on the first resolver call on its authority. FileProvider
	 * keeps the folders of the first test's app in a static cache, which is emptied first.
	 */
	private static void startProvider() throws Exception {
		// Reads FileProvider's private static cache by reflection and clears it.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// A getType call on the authority makes Robolectric create the provider now; the path x
		// does not need to exist.
		TestApp.context().getContentResolver().getType(Uri.parse("content://com.at.ewalk.pro.ShareFileProvider/treks/x"));
	}

	/** Imports a file of the Download folder through the menu and the file picker. */
	private static void pick(TreksActivity treks, String name) {
		shadowOf(treks).clickMenuItem(R.id.treks_activity_menu_action_import_new_kmz_file);
		TestApp.idle();
		android.app.DialogFragment picker = (android.app.DialogFragment) treks.getFragmentManager().findFragmentByTag("IMPORT_NEW_KMZ_FILE_DIALOG");
		ListView list = (ListView) picker.getDialog().findViewById(R.id.listView);
		// The first click enters the Download folder, the second picks the file inside it.
		click(list, "Download");
		click(list, name);
	}

	/**
	 * Optionally ticks the GPX checkbox first, then waits until the target list is visible and not
	 * empty. It clicks the first target and returns the intent the activity then started.
	 */
	private static Intent share(TreksActivity treks, boolean gpx) throws Exception {
		TestApp.idle();
		final ShareTrekDialog dialog = (ShareTrekDialog) treks.getFragmentManager().findFragmentByTag("SHARE_TREK_DIALOG");
		final ListView list = (ListView) dialog.getDialog().findViewById(R.id.listview);
		CheckBox checkBox = (CheckBox) dialog.getDialog().findViewById(R.id.convertToGpxCheckbox);
		if (gpx) checkBox.performClick();
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0;
			}
		});
		list.performItemClick(null, 0, 0);
		return shadowOf(treks).getNextStartedActivity();
	}

	/**
	 * The infos dialog lives in the support fragment manager, unlike the other dialogs here.
	 */
	private static AlertDialog infosDialog(TreksActivity treks) {
		TestApp.idle();
		return (AlertDialog) ((TrekInfosDialog) treks.getSupportFragmentManager().findFragmentByTag("TREK_INFOS_DIALOG")).getDialog();
	}

	/**
	 * Types the name, presses OK and idles, then returns the dialog so the caller can check
	 * whether it stayed open.
	 */
	private static AlertDialog nameDialog(Activity activity, String tag, String name) {
		TestApp.idle();
		AlertDialog dialog = (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
		((EditText) dialog.findViewById(R.id.file_name_edittext)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		return dialog;
	}

	private static void action(TreksActivity treks, int id) throws Exception {
		ListView list = (ListView) treks.findViewById(R.id.trek_files_listview);
		// Reads the adapter's private _menu, so actions run without showing a popup; each must be
		// enabled before it is performed.
		MenuBuilder menu = (MenuBuilder) TestApp.field(list.getAdapter(), "_menu");
		assertTrue(menu.findItem(id).isEnabled());
		menu.performItemAction(menu.findItem(id), 0);
		TestApp.idle();
	}

	/**
	 * Adapter items are File objects; only their names are compared, so the ".." entry appears as
	 * "..".
	 */
	private static List<String> names(ListView list) {
		java.util.ArrayList<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((File) list.getAdapter().getItem(i)).getName());
		return names;
	}

	/**
	 * Fails with the current names if the entry is absent, then clicks a freshly built row view at
	 * its position and idles.
	 */
	private static void click(ListView list, String name) {
		int position = names(list).indexOf(name);
		assertTrue(name + " in " + names(list), position >= 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		TestApp.idle();
	}

	private static void longClick(ListView list, String name) {
		int position = names(list).indexOf(name);
		assertTrue(name + " in " + names(list), position >= 0);
		assertNotNull(list.getOnItemLongClickListener());
		// Calls the long-click listener directly with a null view, which the adapter's listener
		// must accept.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		TestApp.idle();
	}

	/** The file that the intent's content URI gives, checked against the provider's name and size. */
	private static File shared(Intent intent) {
		// The path comes from the intent's own extra, and the content URI is then queried through
		// the resolver.
		File file = new File(intent.getStringExtra(Utils.EXTRA_FILE_PATH));
		try (Cursor cursor = TestApp.context().getContentResolver().query((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(file.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(file.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}
		return file;
	}

	/**
	 * Only the first entry, which must be doc.kml, is read; read returns -1 at the end of that
	 * entry, which stops the loop.
	 */
	private static String unzip(File kmz) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(kmz))) {
			assertEquals("doc.kml", zip.getNextEntry().getName());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static void write(File file, String text) throws Exception {
		// Creates missing parent folders so fixtures can be written under subfolders such as Alps.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
