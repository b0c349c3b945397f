/*
 * Drives bulk downloading end to end under Robolectric against a local tile server from
 * MapSourcesTest. Each test registers a displayed base map through baseMap and starts
 * BulkDownloadService, either through the main activity's menu and dialog or directly via download
 * with hand-built intent extras. It then waits in finished for the finished notification before
 * checking the server's requests, the offline map rows and the MBTiles file. Each test stops its
 * server in a finally block.
 */
package com.at.ewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.model.entity.WebMapSource;
import com.at.ewalk.service.BulkDownloadService;
import com.at.ewalk.tileprovider.MbTilesTileProvider;
import com.at.ewalk.utils.MbTilesHelper;
import com.at.ewalk.utils.Size;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Bulk download: an area framed on the main map is downloaded into a new offline map.
 */
@RunWith(RobolectricTestRunner.class)
public class BulkDownloadTest {

	/**
	 * Runs before every test, reusing MapSourcesTest's resetSingletons instead of repeating it
	 * here.
	 */
	@Before
	public void resetSingletons() throws Exception {
		new MapSourcesTest().resetSingletons();
	}

	@Test
	public void framedAreaIsDownloadedIntoAnOfflineMapThatTheNotificationZoomsTo() throws Exception {
		final byte[] tile = MapSourcesTest.png(256);
		// Every request gets the same tile bytes, so all tiles succeed and only the requested
		// paths matter to the checks.
		MapSourcesTest.Server server = new MapSourcesTest.Server(new MapSourcesTest.Server.Answer() {
			public byte[] answer(String uri) {
				return tile;
			}
		});
		try {
			// Set up before the activity starts, so it is already the displayed base map when
			// MainActivity opens.
			baseMap(server.url + "/t/{z}/{x}/{y}.png", WebMapSource.Protocol.XYZ);
			MainActivity main = TestApp.start();
			// Frames the area around 45 N, 6 E at zoom 4; that zoom is the lowest one downloaded
			// and the one the notification later reopens at.
			TestApp.map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45, 6), 4));
			shadowOf(main).clickMenuItem(R.id.main_activity_menu_action_enter_bulk_download_mode);
			TestApp.idle();
			// Entering bulk download mode must show the framing background view.
			assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.bulk_download_background_view).getVisibility());
			shadowOf(main).clickMenuItem(R.id.main_activity_menu_action_start_bulk_download);
			TestApp.idle();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((Spinner) dialog.findViewById(R.id.max_zoom_level_spinner)).setSelection(1);
			// Idling lets the dialog recompute its tile count after the spinner change, before the
			// count is read.
			TestApp.idle();
			String count = ((TextView) dialog.findViewById(R.id.number_of_tiles_textview)).getText().toString();
			((EditText) dialog.findViewById(R.id.create_new_map_edittext)).setText("Trip");
			// Confirming asks for the service; the test captures that intent and runs the service
			// itself.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// zooms 4 and 5: the framed tiles, then four times as many
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// If the frame is 2 by 3 tiles at zoom 4, that is 6 tiles plus 24 at zoom 5, 30 in
			// all, which the factor 5 gives.
			int tiles = (start.getIntExtra("BOTTOM_RIGHT_X", 0) - start.getIntExtra("TOP_LEFT_X", 0) + 1)
					* (start.getIntExtra("BOTTOM_RIGHT_Y", 0) - start.getIntExtra("TOP_LEFT_Y", 0) + 1) * 5;
			// The dialog's text only has to contain the number; the text itself is the failure
			// message.
			assertTrue(count, count.contains(tiles + ""));
			// Runs the service from the captured intent by hand, through create and then
			// startCommand.
			Robolectric.buildService(BulkDownloadService.class, start).create().startCommand(0, 1);
			final Notification done = finished();
			int zoom5 = 0;
			for (String request : new ArrayList<>(server.requests)) {
				if (request.startsWith("/t/5/")) zoom5++;
			}
			// Zoom 5 makes up four fifths of the total: with 30 tiles in all, 24 requests must
			// start with /t/5/.
			assertEquals(tiles * 4 / 5, zoom5);

			List<OfflineMapSource> maps = SQLiteHelper.getInstance(main).getOfflineMapSources();
			assertEquals("Trip", maps.get(0).getTitle());
			MbTilesHelper file = new MbTilesHelper(main, maps.get(0).getSourceFile());
			// The zoom 5 tile at twice the top-left zoom 4 indices is the top-left child of the
			// framed area, so finding it shows the deeper level was stored.
			assertTrue(file.tileExists(5, 2 * start.getIntExtra("TOP_LEFT_X", 0), 2 * start.getIntExtra("TOP_LEFT_Y", 0)));
			file.close();
			TestApp.idle();
			boolean shown = false;
			for (TileOverlay overlay : TestApp.map(main).getTileOverlays()) {
				shown |= TestApp.field(overlay, "_tileProvider") instanceof MbTilesTileProvider;
			}
			// At least one tile overlay on the main map must be served by an MbTilesTileProvider,
			// read through the private _tileProvider field.
			assertTrue(shown);

			// the finished notification opens the main map on the downloaded area
			Intent[] intents = shadowOf(done.contentIntent).getSavedIntents();
			MainActivity reopened = TestApp.start(intents[intents.length - 1]);
			CameraPosition camera = TestApp.map(reopened).getCameraPosition();
			// The camera must be centred on the map's bounds: for north 47 and south 43 the target
			// latitude is 45.
			assertEquals((maps.get(0).getNorth() + maps.get(0).getSouth()) / 2, camera.target.latitude, 1e-6);
			assertEquals((maps.get(0).getWest() + maps.get(0).getEast()) / 2, camera.target.longitude, 1e-6);
			// Zoom must equal the zoom 4 at which the area was framed.
			assertEquals(4f, camera.zoom, 0);
		} finally {
			server.stop();
		}
	}

	@Test
	public void notificationCancelStopsTheDownloadAndLeavesNoMap() throws Exception {
		// The server holds each answer until this latch is released or 20 seconds pass, so the
		// download is still running when the cancel is sent.
		final CountDownLatch cancelled = new CountDownLatch(1);
		final byte[] tile = MapSourcesTest.png(256);
		MapSourcesTest.Server server = new MapSourcesTest.Server(new MapSourcesTest.Server.Answer() {
			public byte[] answer(String uri) {
				try {
					cancelled.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				return tile;
			}
		});
		try {
			Context context = TestApp.context();
			// Max zoom 6 over one zoom 4 tile gives 1 + 4 + 16 = 21 tiles, the count passed along.
			ServiceController<BulkDownloadService> service = download(baseMap(server.url + "/t/{z}/{x}/{y}.png", WebMapSource.Protocol.XYZ), 6, 21);
			// Waits on the server for the request path of the framed zoom 4 tile, so the cancel
			// reaches a download in progress.
			server.await("/t/4/8/5");

			Notification running = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(BulkDownloadService.BULK_DOWNLOAD_RUNNING_NOTIFICATION);
			// The first action of the running notification is the one sent as cancel.
			PendingIntent cancel = running.actions[0].actionIntent;
			cancel.send();
			TestApp.idle();
			// Sending it must stop the service.
			assertEquals(BulkDownloadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
			// The service is destroyed before the held request is released, so that answer arrives
			// only after the cancel.
			service.destroy();
			cancelled.countDown();
			Notification done = finished();

			assertEquals(context.getString(R.string.bulk_download_service_notification_cancelled_message), shadowOf(done).getContentText().toString());
			// Only the one held request may have been made: none of the other 20 tiles is asked
			// for after cancelling.
			assertEquals(1, server.requests.size());
			assertTrue(SQLiteHelper.getInstance(context).getOfflineMapSources().isEmpty());
			// Nothing may be left behind: no offline map row and an empty maps folder.
			assertEquals(0, FileSystemHelper.getMapsFolder(context).list().length);
		} finally {
			// Released again here so a failed assertion doesn't leave the server's answer waiting
			// up to 20 seconds; counting down a latch already at zero does nothing.
			cancelled.countDown();
			server.stop();
		}
	}

	@Test
	public void wmsTilesAreAskedWithWholePixelSizes() throws Exception {
		final byte[] tile = MapSourcesTest.png(256);
		MapSourcesTest.Server server = new MapSourcesTest.Server(new MapSourcesTest.Server.Answer() {
			public byte[] answer(String uri) {
				// Only requests with a width and height of exactly 256 get tile bytes, so any
				// other size in the URL leaves the tile missing.
				return uri.contains("&width=256&height=256") ? tile : null;
			}
		});
		try {
			// The {CRS}, {BBOX}, {WIDTH} and {HEIGHT} placeholders are left for the service to
			// fill; max zoom 4 means just the one framed tile, a count of 1.
			download(baseMap(server.url + "/wms?version=1.3.0&request=GetMap&layers=roads&styles=&crs={CRS}&bbox={BBOX}&width={WIDTH}&height={HEIGHT}&format=image/png",
					WebMapSource.Protocol.WMS), 4, 1);
			finished();
			OfflineMapSource map = SQLiteHelper.getInstance(TestApp.context()).getOfflineMapSources().get(0);
			MbTilesHelper file = new MbTilesHelper(TestApp.context(), map.getSourceFile());
			// The request list is the failure message, showing the sizes that were actually asked
			// for.
			assertTrue(server.requests.toString(), file.tileExists(4, 8, 5));
			file.close();
		} finally {
			server.stop();
		}
	}

	/** Starts the service as the bulk download dialog does, for tile 8, 5 of zoom 4 and the zooms up to maxZoom. */
	private static ServiceController<BulkDownloadService> download(BaseMapSource source, int maxZoom, long tiles) {
		Context context = TestApp.context();
		// Top-left and bottom-right are both 8, 5, so zoom 4 has one tile; callers pass the total
		// for the zoom range as TILE_COUNT, 1 for max zoom 4 and 21 for max zoom 6.
		Intent start = new Intent(context, BulkDownloadService.class).putExtra("ADD_TO_EXISTING_MAP", false).putExtra("MAP_NAME", "Trip")
				.putExtra("BASE_MAP_SOURCE_ID", (long) source.getId()).putExtra("BASE_MAP_SOURCE_PACKAGE", context.getPackageName())
				.putExtra("MIN_ZOOM_LEVEL", 4).putExtra("MAX_ZOOM_LEVEL", maxZoom).putExtra("TILE_WIDTH", 256).putExtra("TILE_HEIGHT", 256)
				.putExtra("TOP_LEFT_X", 8).putExtra("TOP_LEFT_Y", 5).putExtra("BOTTOM_RIGHT_X", 8).putExtra("BOTTOM_RIGHT_Y", 5)
				.putExtra("TILE_COUNT", tiles);
		// The controller is returned so a test can destroy the service itself.
		return Robolectric.buildService(BulkDownloadService.class, start).create().startCommand(0, 1);
	}

	/** A base map of the local server, allowed for bulk download, displayed. */
	private static BaseMapSource baseMap(String url, WebMapSource.Protocol protocol) {
		SQLiteHelper sql = SQLiteHelper.getInstance(TestApp.context());
		// Tiles are 256 by 256 with a north-west origin in EPSG:3857, matching the 256 TILE_WIDTH
		// and TILE_HEIGHT that download sends.
		long id = sql.addBaseMapSource("Local", null, new Size(256, 256), 0, 19, true, true, 20, MapSource.TileSetOrigin.NORTH_WEST, "EPSG:3857",
				null, protocol, true, false, url, null, null, null, BaseMapSource.Type.CUSTOM);
		// Read back by its new id, so the returned object is the source as stored.
		BaseMapSource source = sql.getBaseMapSourceWithId(id);
		sql.setDisplayedBaseMapSource(source);
		return source;
	}

	/** The notification shown when the download has ended. */
	private static Notification finished() {
		final NotificationManager manager = TestApp.context().getSystemService(NotificationManager.class);
		// Idles until the callable sees the finished notification posted; it is then fetched once
		// more to return it.
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(manager).getNotification(BulkDownloadService.BULK_DOWNLOAD_FINISHED_NOTIFICATION) != null;
			}
		});
		return shadowOf(manager).getNotification(BulkDownloadService.BULK_DOWNLOAD_FINISHED_NOTIFICATION);
	}
}
