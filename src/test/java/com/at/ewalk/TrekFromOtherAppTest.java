/*
 * Robolectric tests start MainActivity with ACTION_VIEW intents carrying file paths, content URIs,
 * HTTP links and geo URIs, then check what the map shows and what is written to the treks folder.
 * Content URIs are served by input-stream suppliers registered on the shadow content resolver.
 * HTTP links are served by a local HttpServer that picks the body from the path's extension, and
 * address lookups go through the FakeGeocoder shadow. The fixtures and the wait for a loaded trek
 * come from TrekOnMapTest, and any server started by a test is stopped after it.
 */
package com.at.ewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;

import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.model.FileSystemHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Treks and places handed over by another app with a VIEW intent, and importing an external trek.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class TrekFromOtherAppTest {

	/**
	 * One track of two points, whose latitudes 45.0 and 45.2 put the camera's expected centre at
	 * 45.1.
	 */
	static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
			+ "<trk><name>Ridge</name><trkseg><trkpt lat=\"45.0\" lon=\"6.0\"></trkpt><trkpt lat=\"45.2\" lon=\"6.2\"></trkpt></trkseg></trk></gpx>";

	/**
	 * Set only by the HTTP test and null otherwise, which is why stopServer checks it.
	 */
	private HttpServer _server;

	@Before
	public void grant() {
		// Read permission on external storage is granted before each test so that files outside
		// the app folder can be opened.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void stopServer() {
		if (_server != null) _server.stop(0);
	}

	private static MainActivity view(String uri) {
		return TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * Writes under Download in the app's external files directory, creating the folder. Writing
	 * the same name again overwrites the earlier file.
	 */
	private static File outside(String name, byte[] content) throws Exception {
		File file = new File(TestApp.context().getExternalFilesDir(null), "Download/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	/**
	 * The KMZ fixture is built in the cache folder and read back whole, so its length can later be
	 * compared with the imported copy.
	 */
	private static byte[] kmzBytes() throws Exception {
		return Files.readAllBytes(TrekOnMapTest.kmz(new File(TestApp.context().getCacheDir(), "t.kmz")).toPath());
	}

	/** Answers OK in the save dialog shown with this tag, after checking the name it proposes. */
	private static void save(MainActivity activity, String tag, String proposedName) {
		// Idling first lets the dialog fragment be added before it is looked up by its tag.
		TestApp.idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
		assertEquals(proposedName, ((EditText) dialog.findViewById(R.id.edittext_filename)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static boolean menuHas(MainActivity activity, int id) throws Exception {
		Menu menu = (Menu) TestApp.field(activity, "_menu");
		// Present in the menu is not enough: the item must also be visible.
		return menu.findItem(id) != null && menu.findItem(id).isVisible();
	}

	/** Imports the shown external trek as "alps" and waits for the menu to turn to the internal-trek one. */
	private static void importAsAlps(final MainActivity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_import_trek);
		save(activity, "IMPORT_EXTERNAL_TREK_DIALOG", "alps");
		// The import item disappears only once the internal trek has been loaded, so its absence
		// marks the end of the import.
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return !menuHas(activity, R.id.main_activity_menu_action_import_trek);
			}
		});
	}

	private static void awaitToast() {
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
	}

	@Test
	public void aKmlFileFromAnotherAppIsShownAndImportMakesItAKmzInTheTreksFolder() throws Exception {
		File kml = outside("alps.kml", TrekOnMapTest.KML.getBytes("UTF-8"));
		MainActivity activity = view(Uri.fromFile(kml).toString());
		TrekOnMapTest.awaitTrek(activity);
		GoogleMap map = TestApp.map(activity);
		assertEquals(1, map.getPolygons().size());
		assertTrue(menuHas(activity, R.id.main_activity_menu_action_import_trek));

		final File treks = FileSystemHelper.getTreksFolder(TestApp.context());
		importAsAlps(activity);
		// Import writes a KMZ into the treks folder, leaves no KML copy there and keeps the
		// outside file.
		assertTrue(new File(treks, "alps.kmz").isFile());
		assertFalse(new File(treks, "alps.kml").exists());
		assertTrue(kml.isFile());
	}

	@Test
	public void closingAnExternalTrekOrFailingToLoadAnotherBringsTheMainMenuBack() throws Exception {
		MainActivity activity = view(Uri.fromFile(outside("alps.kml", TrekOnMapTest.KML.getBytes("UTF-8"))).toString());
		TrekOnMapTest.awaitTrek(activity);
		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_close_trek);
		TestApp.idle();
		assertFalse(menuHas(activity, R.id.main_activity_menu_action_import_trek));
		assertTrue(menuHas(activity, R.id.main_activity_menu_action_load_trek));
		assertTrue(menuHas(activity, R.id.main_activity_menu_action_new_trek));

		// broken.kml holds text that is not KML, so the trek picked from the list fails to load.
		Files.write(new File(FileSystemHelper.getTreksFolder(TestApp.context()), "broken.kml").toPath(), "no kml".getBytes("UTF-8"));
		final MainActivity failed = view(Uri.fromFile(outside("alps.kml", TrekOnMapTest.KML.getBytes("UTF-8"))).toString());
		TrekOnMapTest.awaitTrek(failed);
		TrekOnMapTest.pickFirstTrek(failed);
		// Even though the load failed, the external-trek menu must give way to the main one.
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return !menuHas(failed, R.id.main_activity_menu_action_import_trek);
			}
		});
		assertTrue(menuHas(failed, R.id.main_activity_menu_action_load_trek));
	}

	@Test
	public void aGpxFileFromAnotherAppIsConvertedIntoTheTreksFolderAndShown() throws Exception {
		File gpx = outside("ridge.gpx", GPX.getBytes("UTF-8"));
		MainActivity activity = view(Uri.fromFile(gpx).toString());
		// The assert message carries the screen text, so a failure shows what was displayed
		// instead of the dialog title.
		assertTrue(TestApp.screen(activity), TestApp.screen(activity).contains("[Import a GPX file]"));
		save(activity, "IMPORT_AND_CONVERT_GPX_FILE_DIALOG", "ridge");
		TrekOnMapTest.awaitTrek(activity);
		assertTrue(new File(FileSystemHelper.getTreksFolder(TestApp.context()), "ridge.kmz").isFile());
		// 45.1 is midway between the track's two latitudes, with 0.01 of tolerance.
		assertEquals(45.1, TestApp.map(activity).getCameraPosition().target.latitude, 0.01);

		// The truncated GPX can be offered for saving but then fails to convert, which is reported
		// by a toast.
		activity = view(Uri.fromFile(outside("bad.gpx", "<gpx".getBytes("UTF-8"))).toString());
		save(activity, "IMPORT_AND_CONVERT_GPX_FILE_DIALOG", "bad");
		assertEquals("The GPX file could not be imported.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contentStreamsLoadKmzAndConvertGpxOrSayWhyNot() throws Exception {
		final byte[] kmz = kmzBytes();
		register("content://org.example.files/doc/alps.kmz", kmz);
		register("content://org.example.files/doc/ridge.gpx", GPX.getBytes("UTF-8"));
		register("content://org.example.files/doc/bad.gpx", "<gpx".getBytes("UTF-8"));

		MainActivity activity = view("content://org.example.files/doc/alps.kmz");
		TrekOnMapTest.awaitTrek(activity);
		assertEquals(1, TestApp.map(activity).getGroundOverlays().size());
		importAsAlps(activity);
		// The imported KMZ has the same length as the served bytes, so the stream is stored
		// without re-encoding.
		assertEquals(kmz.length, new File(FileSystemHelper.getTreksFolder(TestApp.context()), "alps.kmz").length());

		activity = view("content://org.example.files/doc/ridge.gpx");
		save(activity, "STREAM_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG", "ridge");
		TrekOnMapTest.awaitTrek(activity);
		assertTrue(new File(FileSystemHelper.getTreksFolder(TestApp.context()), "ridge.kmz").isFile());

		activity = view("content://org.example.files/doc/bad.gpx");
		save(activity, "STREAM_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG", "bad");
		// A failed stream import reports its error and leaves no partial bad.kmz behind.
		assertEquals("The GPX trek could not be imported.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(FileSystemHelper.getTreksFolder(TestApp.context()), "bad.kmz").exists());
	}

	/**
	 * Each read gets a new stream over the same bytes, so every load starts from the beginning.
	 */
	private static void register(String uri, final byte[] content) {
		shadowOf(TestApp.context().getContentResolver()).registerInputStreamSupplier(Uri.parse(uri), new Supplier<InputStream>() {
			@Override
			public InputStream get() {
				return new ByteArrayInputStream(content);
			}
		});
	}

	@Test
	public void linksToAKmzAKmlOrAGpxOnAServerAreShown() throws Exception {
		final byte[] kmz = kmzBytes();
		final byte[] gpx = GPX.getBytes("UTF-8");
		final byte[] kml = TrekOnMapTest.KML.getBytes("UTF-8");
		// Port 0 makes the system choose a free port, which is then read back to build the links.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				// Any path that ends in neither .kmz nor .kml is answered with the GPX body.
				byte[] body = path.endsWith(".kmz") ? kmz : path.endsWith(".kml") ? kml : gpx;
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		_server.start();
		String base = "http://127.0.0.1:" + _server.getAddress().getPort() + "/files/";

		MainActivity activity = view(base + "alps.kmz");
		TrekOnMapTest.awaitTrek(activity);
		assertEquals(1, TestApp.map(activity).getGroundOverlays().size());

		activity = view(base + "alps.kml");
		TrekOnMapTest.awaitTrek(activity);
		assertEquals(1, TestApp.map(activity).getPolygons().size());

		activity = view(base + "ridge.gpx");
		save(activity, "HTTP_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG", "ridge");
		TrekOnMapTest.awaitTrek(activity);
		assertTrue(new File(FileSystemHelper.getTreksFolder(TestApp.context()), "ridge.kmz").isFile());
	}

	private static Marker poi(MainActivity activity) throws Exception {
		// Reads the handler's private marker through two reflection steps.
		return (Marker) TestApp.field(TestApp.field(activity, "_mapHandler"), "_pointOfInterestMarker");
	}

	@Test
	public void geoLinksShowThePlaceInTheFormsTheAppReads() throws Exception {
		MainActivity activity = view("geo:0,0?q=45.4,6.4(Camp)");
		// The label in parentheses after the q coordinates becomes the title with its parentheses
		// kept.
		assertEquals("(Camp)", poi(activity).getTitle());
		assertEquals(6.4, poi(activity).getPosition().longitude, 1e-9);

		activity = view("geo:45.3,6.3?z=10");
		assertEquals(45.3, poi(activity).getPosition().latitude, 1e-9);
		// The z parameter sets the camera zoom to 10.
		assertEquals(10, TestApp.map(activity).getCameraPosition().zoom, 0.01);

		// The geocoder fake is given a place at these coordinates, so the plain geo link gets its
		// title from the reverse lookup, which finishes asynchronously.
		FakeGeocoder.add("Refuge du Col", 45.1, 6.1);
		final MainActivity plain = view("geo:45.1,6.1");
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return "Refuge du Col".equals(poi(plain).getTitle());
			}
		});
		// A geo link without z is shown at zoom 14.
		assertEquals(14, TestApp.map(plain).getCameraPosition().zoom, 0.01);
		// The screen shows the position with four decimals.
		assertTrue(TestApp.screen(plain), TestApp.screen(plain).contains("[Position] [45.1000] [6.1000]"));

		// A query that is not coordinates is looked up as an address, and the camera moves to the
		// place found.
		final MainActivity byAddress = view("geo:0,0?q=refuge+du+col");
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return poi(byAddress) != null;
			}
		});
		assertEquals("Refuge du Col", poi(byAddress).getTitle());
		assertEquals(6.1, TestApp.map(byAddress).getCameraPosition().target.longitude, 1e-6);

		view("geo:0,0?q=nowhere");
		// No result for the address is reported only by a toast, so the test waits until any toast
		// appears.
		awaitToast();
		assertEquals("The address could not be found.", ShadowToast.getTextOfLatestToast());
	}
}
