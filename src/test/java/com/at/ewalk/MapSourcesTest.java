/*
 * Drives the map-source screens end to end under Robolectric. Each test starts MainActivity on the
 * None base map, opens the layers screen through the drawer, adds or edits sources in the screens
 * that starts, and then checks the main map's tile overlays and the database. Robolectric only
 * records started activities, so the helpers build each next screen from the recorded intent. They
 * hand results back by hand through back and validate, child before parent, as a device would.
 * Tile and WMS traffic goes to a local HttpServer whose Answer picks each body, and offline maps
 * are small MBTiles files written by mbtiles.
 */
package com.at.ewalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.at.ewalk.activity.AddMapSourceActivity;
import com.at.ewalk.activity.AddOrHandleXYZMapSourceActivity;
import com.at.ewalk.activity.AddWMSMapSourceActivity;
import com.at.ewalk.activity.HandleOfflineMapSourceActivity;
import com.at.ewalk.activity.HandleWMSMapSourceActivity;
import com.at.ewalk.activity.ImportOfflineMapSourceActivity;
import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.activity.MapsActivity;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.model.entity.WebMapSource;
import com.at.ewalk.tileprovider.MbTilesTileProvider;
import com.at.ewalk.tileprovider.WmsTileProvider;
import com.at.ewalk.tileprovider.XyzTileProvider;
import com.at.ewalk.utils.AsyncTaskFragment;
import com.at.ewalk.utils.MbTilesHelper;
import com.at.ewalk.utils.Size;
import com.at.ewalk.utils.Utils;
import com.at.ewalk.utils.WmsHelper;
import com.at.ewalk.ui.MapSourceListAdapterItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Map sources jobs: the layers screen, XYZ and WMS sources, offline MBTiles maps.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSourcesTest {

	/**
	 * JUnit runs this before every test, so each test starts only after TestApp.resetSingletons
	 * has run.
	 */
	@Before
	public void resetSingletons() {
		TestApp.resetSingletons();
	}

	/**
	 * Sets up one source of each kind before the app starts, then picks the satellite base, the
	 * XYZ overlay and the offline overlay on the layers screen. The main map is expected to hold
	 * the offline overlay first and the XYZ one second.
	 */
	@Test
	public void layersChosenInMapsActivityAreShownOnTheMainMap() throws Exception {
		// Every URL gets the same 256-pixel image, so any tile request to this server succeeds.
		final byte[] tile = png(256);
		Server server = new Server(new Server.Answer() {
			public byte[] answer(String uri) {
				return tile;
			}
		});
		try {
			SQLiteHelper sql = SQLiteHelper.getInstance(TestApp.context());
			sql.addOverlayMapSource("Local overlay", null, new Size(256, 256), 0, 19, false, true, 7, MapSource.TileSetOrigin.NORTH_WEST,
					"EPSG:3857", null, WebMapSource.Protocol.XYZ, false, false, server.url + "/o/{z}/{x}/{y}.png", null, null, null, 0);
			// The new source row supplies its file path first; mbtiles then writes the tiles and
			// metadata into that path.
			mbtiles(sql.addOfflineMapSource("Alps", null, new Size(256, 256), 4, 4, false, true, 0, MapSource.TileSetOrigin.NORTH_WEST,
					"EPSG:3857", null, 0, OfflineMapSource.Type.MBTILES, 0, 0, 41, 45).getSourceFile(), "Alps", tile);
			MainActivity main = start();
			AppCompatActivity maps = openMaps(main);
			click((ListView) maps.findViewById(R.id.base_map_listview), "Google Maps - Satellite");
			click((ListView) maps.findViewById(R.id.onlineOverlayMapsListView), "Local overlay");
			// The offline list is reached through the third navigation item, and idling lets the
			// switch finish before the click.
			maps.getSupportActionBar().setSelectedNavigationItem(2);
			TestApp.idle();
			click((ListView) maps.findViewById(R.id.offline_overlay_maps_listView), "Alps");
			validate(main, maps);

			GoogleMap map = TestApp.map(main);
			assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
			assertEquals(2, map.getTileOverlays().size());
			TileProvider offline = (TileProvider) TestApp.field(map.getTileOverlays().get(0), "_tileProvider");
			assertTrue(offline instanceof MbTilesTileProvider);
			// Under the MBTiles convention, XYZ row 6 at zoom 4 is TMS row 2^4 - 1 - 6 = 9, one of
			// the rows mbtiles wrote, so the stored bytes come back.
			assertArrayEquals(tile, offline.getTile(8, 6, 4).data);
			assertTrue(TestApp.field(map.getTileOverlays().get(1), "_tileProvider") instanceof XyzTileProvider);
			// Waits until the XYZ overlay has really asked the local server for a tile under /o/.
			server.await("/o/");
		} finally {
			// Stops the server even when an assertion fails, so its port and thread do not outlive
			// the test.
			server.stop();
		}
	}

	/**
	 * Covers the whole life of an XYZ source: URL validation, zoom and tile size detection against
	 * the server, saving, display with disk caching, renaming and deletion.
	 */
	@Test
	public void xyzSourceIsCheckedDetectedSavedShownEditedAndDeleted() throws Exception {
		final byte[] tile = png(512);
		Server server = new Server(new Server.Answer() {
			public byte[] answer(String uri) {
				// Only tiles at zooms 0 to 5 with a {z}/{x}/{y}.png shape exist and the rest get
				// 404, which leaves detection a highest zoom of 5 to find.
				return uri.matches("/t/[0-5]/\\d+/\\d+\\.png") ? tile : null;
			}
		});
		try {
			MainActivity main = start();
			// Puts zoom 3 in view, so the new base map has to request the zoom-3 tiles that the
			// display check waits for.
			TestApp.map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 3));
			AppCompatActivity maps = openMaps(main);
			shadowOf(maps).clickMenuItem(R.id.maps_activity_action_new_base_map);
			Intent chooseIntent = shadowOf(maps).getNextStartedActivity();
			Activity choose = Robolectric.buildActivity(AddMapSourceActivity.class, chooseIntent).setup().get();
			choose.findViewById(R.id.add_xyz_map_source_button).performClick();
			Intent xyzIntent = shadowOf(choose).getNextStartedActivity();
			final Activity xyz = Robolectric.buildActivity(AddOrHandleXYZMapSourceActivity.class, xyzIntent).setup().get();
			text(xyz, R.id.title_edittext, "Local tiles");
			View error = xyz.findViewById(R.id.url_schema_error_textview);
			// Both a non-HTTP scheme and a schema missing {y} must show the same error and keep
			// the screen open.
			for (String wrong : new String[]{"ftp://tiles/{z}/{x}/{y}.png", server.url + "/t/{z}/{x}.png"}) {
				text(xyz, R.id.url_schema_edittext, wrong);
				xyz.findViewById(R.id.save_button).performClick();
				assertEquals(View.VISIBLE, error.getVisibility());
				assertEquals("Invalid URL schema: it needs {x}, {y} and {z}.", ((TextView) error).getText().toString());
			}
			text(xyz, R.id.url_schema_edittext, server.url + "/t/{z}/{x}/{y}.png");
			// Each detect button is disabled while its detection runs; once it is enabled again,
			// the result is in the spinners.
			for (final int button : new int[]{R.id.detect_zoom_levels_button, R.id.detect_tiles_size_button}) {
				xyz.findViewById(button).performClick();
				TestApp.idleUntil(new Callable<Boolean>() {
					public Boolean call() {
						return xyz.findViewById(button).isEnabled();
					}
				});
			}
			assertEquals("5", ((Spinner) xyz.findViewById(R.id.max_zoom_level_spinner)).getSelectedItem());
			// Position 1 is what the tile size spinner is expected to show for the 512-pixel tiles
			// served here.
			assertEquals(1, ((Spinner) xyz.findViewById(R.id.tiles_size_spinner)).getSelectedItemPosition());
			xyz.findViewById(R.id.save_button).performClick();
			// Saving finishes the XYZ screen; its result goes back to the chooser, and the
			// chooser's result goes to the layers screen, in that order.
			back(choose, xyz);
			back(maps, choose);
			ListView base = (ListView) maps.findViewById(R.id.base_map_listview);
			click(base, "Local tiles");
			validate(main, maps);

			// displayed: the tiles in view at zoom 3 come from the server, then from its disk cache
			TileOverlay overlay = TestApp.map(main).getTileOverlays().get(0);
			final TileProvider provider = (TileProvider) TestApp.field(overlay, "_tileProvider");
			assertTrue(provider instanceof XyzTileProvider);
			// A request such as /t/3/4/3.png splits on slashes and dots into "", "t", "3", "4",
			// "3", "png", so indexes 3 and 4 hold x and y.
			final String[] xyz3 = server.await("/t/3/").split("[/.]");
			assertArrayEquals(tile, provider.getTile(Integer.parseInt(xyz3[3]), Integer.parseInt(xyz3[4]), 3).data);
			// Asks for the same tile until a call leaves the request count unchanged, meaning the
			// provider served it without the network.
			TestApp.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					int before = server.requests.size();
					provider.getTile(Integer.parseInt(xyz3[3]), Integer.parseInt(xyz3[4]), 3);
					return server.requests.size() == before;
				}
			});

			// edited, then deleted from its handle button
			maps = openMaps(main);
			base = (ListView) maps.findViewById(R.id.base_map_listview);
			// For XYZ the edit screen is the same activity used to add the source, here filled
			// from the saved source.
			Activity edit = handle(maps, base, "Local tiles", AddOrHandleXYZMapSourceActivity.class);
			assertEquals(server.url + "/t/{z}/{x}/{y}.png", ((EditText) edit.findViewById(R.id.url_schema_edittext)).getText().toString());
			text(edit, R.id.title_edittext, "Renamed tiles");
			edit.findViewById(R.id.save_button).performClick();
			back(maps, edit);
			// The renamed source stays the displayed base map, which shows that the rename reached
			// the stored row.
			assertEquals("Renamed tiles", SQLiteHelper.getInstance(edit).getDisplayedBaseMapSource().getTitle());
			edit = handle(maps, base, "Renamed tiles", AddOrHandleXYZMapSourceActivity.class);
			// Delete asks for confirmation; the positive button of the latest dialog gives it.
			shadowOf(edit).clickMenuItem(R.id.add_or_handle_xyz_map_source_activity_menu_action_delete);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			back(maps, edit);
			// After deletion the displayed base map is no longer the removed source; the test
			// expects the one with id 5.
			assertEquals(5L, (long) SQLiteHelper.getInstance(edit).getDisplayedBaseMapSource().getId());
			assertFalse(titles(base).contains("Renamed tiles"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Reads GetCapabilities from the local server, picks a layer in the dialog and imports it as
	 * an overlay, then checks its GetMap requests before editing and deleting it.
	 */
	@Test
	public void wmsLayerPickedFromCapabilitiesIsSavedShownEditedAndDeleted() throws Exception {
		final byte[] tile = png(256);
		// A one-slot array, because the answer needs the server URL for the capabilities document
		// but that URL exists only after the server is built.
		final String[] url = new String[1];
		final Server server = new Server(new Server.Answer() {
			public byte[] answer(String uri) {
				// GetMap requests get a tile; any other request, including GetCapabilities, gets a
				// 1.3.0 document whose root layer is in EPSG:4326.
				return uri.contains("request=GetMap") ? tile : capabilities("1.3.0", "CRS", "image/png", url[0], "EPSG:4326");
			}
		});
		url[0] = server.url;
		try {
			MainActivity main = start();
			AppCompatActivity maps = openMaps(main);
			shadowOf(maps).clickMenuItem(R.id.maps_activity_action_new_overlay_map);
			Activity choose = Robolectric.buildActivity(AddMapSourceActivity.class, shadowOf(maps).getNextStartedActivity()).setup().get();
			choose.findViewById(R.id.add_wms_map_source_button).performClick();
			final Activity wms = Robolectric.buildActivity(AddWMSMapSourceActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
			text(wms, R.id.url_edittext, server.url + "/wms");
			wms.findViewById(R.id.load_button).performClick();
			// The helper adds the version, service and request parameters to the URL the user
			// typed.
			assertEquals("/wms?version=1.3.0&service=WMS&request=GetCapabilities", server.await("/wms"));
			// The layer dialog fragment appears only once the capabilities have been read in the
			// background.
			TestApp.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return wms.getFragmentManager().findFragmentByTag("first_load") != null;
				}
			});
			AlertDialog layers = (AlertDialog) ((DialogFragment) wms.getFragmentManager().findFragmentByTag("first_load")).getDialog();
			ListView list = (ListView) layers.findViewById(R.id.listview);
			// Of the two named layers, only roads lists EPSG:3857 itself, while lambert has
			// EPSG:2154 plus the root's EPSG:4326, and a single row is expected.
			assertEquals(1, list.getAdapter().getCount());
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			layers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestApp.idle();
			text(wms, R.id.attribution_edittext, "© Roads");
			wms.findViewById(R.id.import_button).performClick();
			back(choose, wms);
			back(maps, choose);
			ListView overlays = (ListView) maps.findViewById(R.id.onlineOverlayMapsListView);
			assertTrue(titles(overlays).contains("Roads"));
			validate(main, maps);

			assertTrue(TestApp.field(TestApp.map(main).getTileOverlays().get(0), "_tileProvider") instanceof WmsTileProvider);
			String getMap = server.await("request=GetMap");
			// GetMap is expected to go to the OnlineResource prefix /wms?map=a&, with the 1.3.0
			// crs parameter for Web Mercator, any bbox numbers and a 256 by 256 size.
			assertTrue(getMap, getMap.matches("/wms\\?map=a&version=1\\.3\\.0&request=GetMap&layers=roads&styles=&crs=EPSG:3857"
					+ "&bbox=-?[0-9.E]+,-?[0-9.E]+,-?[0-9.E]+,-?[0-9.E]+&width=256&height=256&transparent=true&format=image/png"));

			// edited, refused without its {BBOX}, then deleted
			Activity edit = handle(maps, overlays, "Roads", HandleWMSMapSourceActivity.class);
			assertEquals("© Roads", ((EditText) edit.findViewById(R.id.attribution_edittext)).getText().toString());
			String schema = ((EditText) edit.findViewById(R.id.url_schema_edittext)).getText().toString();
			// A schema without {BBOX} must be refused with its error shown; the original schema is
			// put back before the real save.
			text(edit, R.id.url_schema_edittext, schema.replace("{BBOX}", ""));
			edit.findViewById(R.id.save_button).performClick();
			assertEquals(View.VISIBLE, edit.findViewById(R.id.url_schema_error_textview).getVisibility());
			text(edit, R.id.url_schema_edittext, schema);
			text(edit, R.id.title_edittext, "Road map");
			edit.findViewById(R.id.save_button).performClick();
			back(maps, edit);
			assertTrue(titles(overlays).contains("Road map"));
			edit = handle(maps, overlays, "Road map", HandleWMSMapSourceActivity.class);
			shadowOf(edit).clickMenuItem(R.id.add_or_handle_xyz_map_source_activity_menu_action_delete);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			back(maps, edit);
			assertFalse(titles(overlays).contains("Road map"));
		} finally {
			server.stop();
		}
	}

	/** GetCapabilities: a root layer in the given CRS over a Web Mercator layer and one that has no such CRS of its own. */
	private static byte[] capabilities(String version, String crs, String format, String url, String root) {
		// Version 1.1.1 gets the WMT_MS_Capabilities root and every other version gets
		// WMS_Capabilities, while crs names the reference system tag (SRS or CRS). The href's & is
		// written as &amp;, so the parsed GetMap URL ends in "map=a&".
		return ("<?xml version=\"1.0\"?><" + (version.equals("1.1.1") ? "WMT_MS_Capabilities" : "WMS_Capabilities") + " version=\"" + version + "\""
				+ " xmlns:xlink=\"http://www.w3.org/1999/xlink\"><Capability><Request><GetMap><Format>" + format + "</Format>"
				+ "<DCPType><HTTP><Get><OnlineResource xlink:href=\"" + url + "/wms?map=a&amp;\"/></Get></HTTP></DCPType></GetMap></Request>"
				+ "<Layer><Title>All</Title><" + crs + ">" + root + "</" + crs + "><Layer><Name>roads</Name><Title>Roads</Title><" + crs + ">EPSG:3857</" + crs + "></Layer>"
				+ "<Layer><Name>lambert</Name><Title>Lambert</Title><" + crs + ">EPSG:2154</" + crs + "></Layer></Layer></Capability></"
				+ (version.equals("1.1.1") ? "WMT_MS_Capabilities" : "WMS_Capabilities") + ">").getBytes();
	}

	/**
	 * Calls WmsHelper directly; the same server gives a different document each time the document
	 * array is changed between calls.
	 */
	@Test
	public void wmsCapabilitiesOf111AreReadAndOtherVersionsOrFormatsRefused() throws Exception {
		// Version, format and URL used by the answer; the URL is filled in once the server knows
		// its port.
		final String[] document = {"1.1.1", "image/jpeg", null};
		Server server = new Server(new Server.Answer() {
			public byte[] answer(String uri) {
				return capabilities(document[0], document[0].equals("1.1.1") ? "SRS" : "CRS", document[1], document[2], "EPSG:3857");
			}
		});
		document[2] = server.url;
		try {
			// The given URL already carries version=1.1.1, so only service and request are
			// expected to be appended.
			WmsHelper.WMSCapabilities read = new WmsHelper().parse(server.url + "/wms?map=a&version=1.1.1");
			assertEquals("/wms?map=a&version=1.1.1&service=WMS&request=GetCapabilities", server.requests.get(0));
			assertEquals("1.1.1", read.version);
			// getMapUrl is the OnlineResource href with &amp; read back as &.
			assertEquals(server.url + "/wms?map=a&", read.getMapUrl);
			// both layers inherit the root's Web Mercator SRS
			assertEquals(2, read.layers.size());
			assertEquals(Arrays.asList("EPSG:3857", "EPSG:2154"), read.layers.get(1).coordinateReferenceSystems);
			// A 1.0.0 document is expected to be refused with UnsupportedVersionException.
			document[0] = "1.0.0";
			try {
				new WmsHelper().parse(server.url + "/wms");
				fail();
			} catch (WmsHelper.UnsupportedVersionException expected) {
			}
			document[0] = "1.3.0";
			// 1.3.0 is accepted, but a document that offers only image/gif must fail with
			// NoSupportedImageFormatException, whereas image/jpeg passed under 1.1.1.
			document[1] = "image/gif";
			try {
				new WmsHelper().parse(server.url + "/wms");
				fail();
			} catch (WmsHelper.NoSupportedImageFormatException expected) {
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Imports an MBTiles file from external storage, checks the copy and its display, and edits
	 * its title and type, which are written into the file's metadata. It then zooms the main map
	 * to the map and deletes it together with its file.
	 */
	@Test
	public void offlineMapIsImportedShownEditedZoomedToAndDeleted() throws Exception {
		byte[] tile = png(256);
		File picked = new File(Environment.getExternalStorageDirectory(), "alps.mbtiles");
		picked.getParentFile().mkdirs();
		mbtiles(picked, "Alps", tile);
		// The import screen reads external storage, so the permission is granted before any screen
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity main = start();
		AppCompatActivity maps = openMaps(main);
		shadowOf(maps).clickMenuItem(R.id.maps_activity_action_import_offline_map);
		final AppCompatActivity importer = (AppCompatActivity) Robolectric.buildActivity(ImportOfflineMapSourceActivity.class, shadowOf(maps).getNextStartedActivity()).setup().get();
		// a file without tiles is refused, then the map is picked and imported
		SQLiteDatabase.openOrCreateDatabase(new File(picked.getParentFile(), "empty.mbtiles"), null).close();
		pick(importer, new File(picked.getParentFile(), "empty.mbtiles"));
		assertEquals(View.VISIBLE, importer.findViewById(R.id.invalid_file_error_textview).getVisibility());
		assertFalse(importer.findViewById(R.id.import_button).isEnabled());
		pick(importer, picked);
		// The name field is filled from the file's metadata name.
		assertEquals("Alps", ((EditText) importer.findViewById(R.id.name_edittext)).getText().toString());
		importer.findViewById(R.id.import_button).performClick();
		// The import runs in the background, and the screen finishes when it is done.
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return importer.isFinishing();
			}
		});
		back(maps, importer);

		// copied under the name SQLite expects, listed, displayed
		OfflineMapSource source = SQLiteHelper.getInstance(maps).getOfflineMapSources().get(0);
		assertEquals(new File(FileSystemHelper.getMapsFolder(maps), "map_" + source.getId() + ".mbtiles"), source.getSourceFile());
		// The picked file still exists, so the import copies the file rather than moving it.
		assertTrue(source.getSourceFile().exists() && picked.exists());
		ListView offline = (ListView) maps.findViewById(R.id.offline_overlay_maps_listView);
		assertTrue(titles(offline).contains("Alps"));
		validate(main, maps);
		TileProvider provider = (TileProvider) TestApp.field(TestApp.map(main).getTileOverlays().get(0), "_tileProvider");
		assertTrue(provider instanceof MbTilesTileProvider);
		// XYZ tile (9, 7) at zoom 4 is TMS row 15 - 7 = 8 in column 9, one of the written tiles.
		assertArrayEquals(tile, provider.getTile(9, 7, 4).data);

		// title and metadata edited
		maps = openMaps(main);
		maps.getSupportActionBar().setSelectedNavigationItem(2);
		TestApp.idle();
		offline = (ListView) maps.findViewById(R.id.offline_overlay_maps_listView);
		Activity edit = handle(maps, offline, "Alps", HandleOfflineMapSourceActivity.class);
		text(edit, R.id.title_edittext, "High Alps");
		((Spinner) edit.findViewById(R.id.type_spinner)).setSelection(1);
		edit.findViewById(R.id.save_button).performClick();
		back(maps, edit);
		assertTrue(titles(offline).contains("High Alps"));
		// A fresh helper reads the edited metadata back from the file and must be closed
		// afterwards.
		MbTilesHelper metadata = new MbTilesHelper(maps, source.getSourceFile());
		assertEquals("High Alps", metadata.getName());
		assertEquals(MbTilesHelper.Type.BASE_LAYER, metadata.getType());
		metadata.close();

		// 'zoom to offline map' centres the camera on its bounds at its lowest zoom
		shadowOf(main).clickMenuItem(R.id.main_activity_menu_action_zoom_to_offline_map);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog lists offline maps by title, and the only one is the first row.
		assertEquals("High Alps", choice.getListView().getAdapter().getItem(0).toString());
		choice.getListView().performItemClick(null, 0, 0);
		TestApp.idle();
		CameraPosition camera = TestApp.map(main).getCameraPosition();
		// Columns 8 and 9 at zoom 4 span 0 to 45 degrees of longitude (22.5 each), so the centre
		// is 22.5. XYZ rows 6 and 7 run from Utils.tileYToLatitude(6, 4) down to the equator where
		// row 8 begins, hence the mean with 0.
		assertEquals((Utils.tileYToLatitude(6, 4) + 0) / 2, camera.target.latitude, 1e-6);
		assertEquals(22.5, camera.target.longitude, 1e-6);
		assertEquals(4f, camera.zoom, 0);

		// deleted with its file
		edit = handle(maps, offline, "High Alps", HandleOfflineMapSourceActivity.class);
		shadowOf(edit).clickMenuItem(R.id.handle_offline_map_source_activity_menu_action_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A final copy for the anonymous class, since edit is reassigned.
		final Activity deleting = edit;
		// Deletion runs in the background, so the file check waits until the edit screen finishes.
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return deleting.isFinishing();
			}
		});
		back(maps, edit);
		assertFalse(source.getSourceFile().exists());
		assertFalse(titles(offline).contains("High Alps"));
	}

	/** Picks a file in the import screen's file picker and waits until it has been read. */
	private static void pick(AppCompatActivity importer, File file) {
		// Opens the picker, clicks the row whose item equals the File, then waits for the
		// background read that this choice starts.
		importer.findViewById(R.id.choose_file_button).performClick();
		TestApp.idle();
		ListView files = (ListView) ((DialogFragment) importer.getFragmentManager().findFragmentByTag("IMPORT_OFFLINE_MAP_DIALOG")).getDialog().findViewById(R.id.listView);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (file.equals(files.getAdapter().getItem(i))) files.performItemClick(null, i, i);
		}
		// The read runs in an AsyncTaskFragment held by the support fragment manager, while the
		// picker dialog lives in the platform one.
		final AsyncTaskFragment reading = (AsyncTaskFragment) importer.getSupportFragmentManager().findFragmentByTag("FETCH_MAP_INFOS_ASYNC_TASK_FRAGMENT");
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !reading.isRunning();
			}
		});
	}

	/** Starts the app on the "None" base map, so that no tile is asked from the internet. */
	private static MainActivity start() {
		// Set through the database before TestApp.start, so the first map the activity builds
		// already uses None.
		SQLiteHelper sql = SQLiteHelper.getInstance(TestApp.context());
		sql.setDisplayedBaseMapSource(sql.getNoneBaseMapSource());
		return TestApp.start();
	}

	private static AppCompatActivity openMaps(MainActivity main) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Drawer item 0 must start MapsActivity; Robolectric only records the intent, so the
		// activity is built from it and idled until its lists are filled.
		drawer.performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
		AppCompatActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
		TestApp.idle();
		return maps;
	}

	/** The Done item closes the layers screen, and its result goes back to the main map. */
	private static void validate(MainActivity main, AppCompatActivity maps) {
		// Done must finish the layers screen; its result code then reaches MainActivity with a
		// null data intent.
		shadowOf(maps).clickMenuItem(R.id.maps_activity_action_validate);
		assertTrue(maps.isFinishing());
		shadowOf(main).receiveResult(maps.getIntent(), shadowOf(maps).getResultCode(), null);
		TestApp.idle();
	}

	/** Taps the handle button of a row and starts the screen it asks for. */
	private static <T extends Activity> T handle(AppCompatActivity maps, ListView list, String title, Class<T> type) {
		// Builds the row view at the title's adapter position and taps its handle button; the
		// asserted class shows which edit screen that row opens.
		list.getAdapter().getView(titles(list).indexOf(title), null, list).findViewById(R.id.handle_imagebutton).performClick();
		Intent intent = shadowOf(maps).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	private static void back(Activity parent, Activity child) {
		// Idles first so the child can finish after its background work, passes its result code
		// and data to the parent as onActivityResult would, and idles again for the parent's
		// reaction.
		TestApp.idle();
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		TestApp.idle();
	}

	/**
	 * Header rows have no map source and contribute their header text, so the list keeps adapter
	 * positions and indexOf gives a clickable position.
	 */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MapSourceListAdapterItem item = (MapSourceListAdapterItem) list.getAdapter().getItem(i);
			titles.add(item.getMapSource() != null ? item.getMapSource().getTitle() : item.getHeader());
		}
		return titles;
	}

	private static void text(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** An MBTiles file with the four tiles of zoom 4 around 20.5 N, 22.5 E (columns 8-9, TMS rows 8-9). */
	static void mbtiles(File file, String name, byte[] tile) {
		// The metadata and tiles tables follow the MBTiles layout, where tile_row counts from the
		// south, so TMS rows 8 and 9 at zoom 4 are XYZ rows 7 and 6.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table metadata (name text, value text)");
		db.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
		db.execSQL("insert into metadata values ('name', ?)", new Object[]{name});
		db.execSQL("insert into metadata values ('format', 'png')");
		for (int x = 8; x <= 9; x++) {
			for (int y = 8; y <= 9; y++) {
				db.execSQL("insert into tiles values (4, ?, ?, ?)", new Object[]{x, y, tile});
			}
		}
		db.close();
	}

	static byte[] png(int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black, and ImageIO encodes it as real PNG bytes of the
		// requested side.
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A local HTTP server: answers each request with the bytes its answer gives, or 404. */
	static final class Server {
		interface Answer {
			byte[] answer(String uri);
		}

		/**
		 * Each request URI is logged from the server's own thread before its answer is built,
		 * hence the synchronized list.
		 */
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		final HttpServer http;
		final String url;

		Server(final Answer answer) throws Exception {
			// Port 0 lets the system pick a free port on the loopback address; url is built from
			// the port actually bound.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws java.io.IOException {
					String uri = exchange.getRequestURI().toString();
					requests.add(uri);
					byte[] body = answer.answer(uri);
					// Bodies starting with '<' are the XML capabilities documents, and everything
					// else is sent as PNG.
					exchange.getResponseHeaders().add("Content-Type", body != null && body[0] == '<' ? "text/xml" : "image/png");
					// Length -1 sends the 404 with no body; otherwise the exact length is declared
					// before writing.
					exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
					if (body != null) exchange.getResponseBody().write(body);
					exchange.close();
				}
			});
			http.start();
			url = "http://127.0.0.1:" + http.getAddress().getPort();
		}

		/** The first request that contains the given text, once it has come. */
		String await(final String part) {
			final String[] found = new String[1];
			TestApp.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					// Iterating a synchronized list needs its lock because the server thread may
					// add while this loops; the value kept is the last match in the list at that
					// check.
					synchronized (requests) {
						for (String request : requests) {
							if (request.contains(part)) found[0] = request;
						}
					}
					return found[0] != null;
				}
			});
			return found[0];
		}

		void stop() {
			// Delay 0 stops the server at once, without waiting for open exchanges.
			http.stop(0);
		}
	}

	private static void click(ListView list, String title) {
		int position = titles(list).indexOf(title);
		// Fails with the title as its message when no row has that title.
		assertTrue(title, position >= 0);
		list.performItemClick(null, position, position);
	}
}
