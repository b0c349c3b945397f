/*
 * Checks that a package whose content provider follows the plugin table layout is found and shown
 * across the app, all under Robolectric. ProvidersPackageManager makes the shadow package manager
 * report the providers of installed packages, and install() registers a package, a launcher
 * activity and a live PluginProvider whose in-memory SQLite tables the app reads by table name.
 * Before each test the app singletons are reset and the plugin is installed again, so no state
 * carries over. The tests write rows straight into _plugin._db, then drive the main, layers and
 * Plugins screens, while a local HTTP server serves tiles and records each requested path. The
 * static helpers clickDrawer, rows, texts and sources are also used by other test classes.
 */
package com.at.ewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.activity.MapsActivity;
import com.at.ewalk.activity.PluginsActivity;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.ui.IconListAdapter;
import com.at.ewalk.ui.PluginsActivityTabsPagerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plugins: a package com.at.ewalk.plugin.* whose content provider feeds the Plugins screen, the layers screen and the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginsTest.ProvidersPackageManager.class)
public class PluginsTest {

	/**
	 * Used both as the package name and as the provider authority, because install() sets each
	 * field to the same string.
	 */
	static final String PLUGIN = "com.at.ewalk.plugin.test";

	/** Robolectric's package manager lists no content providers; this one lists those of the installed packages. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class ProvidersPackageManager extends ShadowApplicationPackageManager {
		/**
		 * Ignores processName, uid and flags and returns every provider of every installed
		 * package, so each package added by install() is found.
		 */
		@Implementation
		protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
			List<ProviderInfo> result = new ArrayList<>();
			for (PackageInfo info : TestApp.context().getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS)) {
				// Packages installed without providers have a null array and are skipped rather
				// than dereferenced.
				if (info.providers != null) for (ProviderInfo provider : info.providers) result.add(provider);
			}
			return result;
		}
	}

	/** The plugin's provider: one table a path, held in memory. */
	public static class PluginProvider extends ContentProvider {
		/**
		 * Package-private so tests can insert rows directly, bypassing the provider's insert path.
		 */
		SQLiteDatabase _db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each provider instance starts with only
			// the rows written below and nothing survives the test.
			_db = SQLiteDatabase.create(null);
			// Shared column list for the base and overlay tables: %1$s becomes "base" or "overlay"
			// to name the key column. Tests insert positional values, so the column order here
			// must match the value template used in the tests.
			String source = "id_%1$s_map_source INTEGER PRIMARY KEY, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed INTEGER, is_editable, position, "
					+ "tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level";
			_db.execSQL("create table plugin_info (key, value)");
			_db.execSQL("create table plugin_capabilities (value)");
			_db.execSQL("create table base_map_source (" + String.format(source, "base") + ", type)");
			_db.execSQL("create table overlay_map_source (" + String.format(source, "overlay") + ", z_index)");
			// The offline table has its own layout: no download or URL columns, plus z_index, type
			// and a south, west, north, east bounding box.
			_db.execSQL("create table offline_map_source (id_offline_map_source INTEGER PRIMARY KEY, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed INTEGER, is_editable, position, "
					+ "tile_set_origin, coordinate_reference_system, attribution, z_index, type, south, west, north, east)");
			_db.execSQL("create table event (type)");
			_db.execSQL("create table marker (id_marker, title, description, latitude REAL, longitude REAL, has_custom_popup, icon)");
			// Key/value rows that give the plugin's title and short description; the installed
			// list expects to show them as "Test maps | Maps for tests".
			String[][] infos = {{"title", "Test maps"}, {"short_description", "Maps for tests"}, {"description", "Base, overlay and offline maps"}, {"author", "Tester"}, {"contact", "t@mail.example"}, {"is_enabled", "1"}};
			for (String[] info : infos) _db.execSQL("insert into plugin_info values (?, ?)", info);
			// Each capability is stored as its own row in plugin_capabilities.
			for (String capability : new String[] {"PROVIDE_BASE_MAP_SOURCES", "PROVIDE_OVERLAY_MAP_SOURCES", "PROVIDE_OFFLINE_MAP_SOURCES", "PROVIDE_MARKERS"}) _db.execSQL("insert into plugin_capabilities values (?)", new Object[] {capability});
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The last path segment of the URI picks the table, so a URI ending in /marker reads
			// the marker table; grouping and having are always null.
			return _db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return _db.update(uri.getLastPathSegment(), values, selection, selectionArgs);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the URI; SQLiteDatabase.insert returns -1 on failure,
			// so a failed insert yields a URI ending in -1.
			return Uri.withAppendedPath(uri, String.valueOf(_db.insert(uri.getLastPathSegment(), null, values)));
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return _db.delete(uri.getLastPathSegment(), selection, selectionArgs);
		}

		@Override
		public String getType(Uri uri) {
			// No MIME types are declared for any table.
			return null;
		}
	}

	/**
	 * Provider of PLUGIN, replaced before each test.
	 */
	PluginProvider _plugin;

	@Before
	public void installPlugin() throws Exception {
		// PluginsHelper keeps the first context it is given; one from an earlier test would not list providers.
		TestApp.resetSingletons();
		// Installed after the reset, so the new singletons see this package.
		_plugin = install(PLUGIN);
	}

	/**
	 * Builds a ProviderInfo and a PackageInfo that share one ApplicationInfo, registers the
	 * package with the shadow package manager, and adds packageName.MainActivity with a
	 * MAIN/LAUNCHER filter; the Plugins screen test expects a tap on the plugin to start that
	 * class. The provider instance is returned so a test can fill its tables.
	 */
	static PluginProvider install(String packageName) {
		ProviderInfo provider = new ProviderInfo();
		provider.authority = packageName;
		provider.packageName = packageName;
		provider.name = PluginProvider.class.getName();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		provider.applicationInfo = info.applicationInfo;
		info.providers = new ProviderInfo[] {provider};
		ShadowPackageManager packageManager = shadowOf(TestApp.context().getPackageManager());
		packageManager.installPackage(info);
		ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
		packageManager.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(launcher, filter);
		// create(provider) runs onCreate and registers the instance under provider.authority, so
		// the app's content resolver queries reach these tables.
		return Robolectric.buildContentProvider(PluginProvider.class).create(provider).get();
	}

	@Test
	public void pluginSourcesAndMarkersShowInTheLayersScreenAndOnTheMap() throws Exception {
		// Written by the server thread and read by the test thread, so every access synchronizes
		// on the list itself.
		final List<String> requests = new ArrayList<>();
		// Port 0 lets the system choose a free port; the port is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				synchronized (requests) {
					requests.add(exchange.getRequestURI().getPath());
				}
				// Every path gets the same blank 256x256 PNG with status 200 and an exact content
				// length.
				byte[] png = png();
				exchange.sendResponseHeaders(200, png.length);
				exchange.getResponseBody().write(png);
				exchange.close();
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// Fills all 21 columns of the base and overlay tables; the five placeholders are the
			// id, title, is_displayed, url_schema and the last column, which is type for base and
			// z_index for overlay.
			String values = "?, ?, '', 256, 256, 0, 18, ?, 0, 0, 'NORTH_WEST', 'EPSG:3857', NULL, 'XYZ', 0, 0, ?, NULL, NULL, NULL, ?";
			// is_displayed 0, so the plugin base map is not in use at start; it is chosen later
			// from the layers screen.
			_plugin._db.execSQL("insert into base_map_source values (" + values + ")", new Object[] {1, "Plugin base", 0, url + "/base/{z}/{x}/{y}.png", "PLUGIN"});
			// is_displayed 1 with z_index 0, so this overlay is drawn from the start.
			_plugin._db.execSQL("insert into overlay_map_source values (" + values + ")", new Object[] {1, "Plugin overlay", 1, url + "/overlay/{z}/{x}/{y}.png", 0});
			// Displayed MBTILES source with z_index 1 and bounds of -80..80 latitude and -170..170
			// longitude.
			_plugin._db.execSQL("insert into offline_map_source values (1, 'Plugin offline', '', 256, 256, 0, 18, 1, 0, 0, 'NORTH_WEST', 'EPSG:3857', NULL, 1, 'MBTILES', -80, -170, 80, 170)");
			_plugin._db.execSQL("insert into marker values (1, 'Refuge', 'From the plugin', 10.0, 20.0, 0, 0)");
			// At latitude 89 this marker is expected to stay off the map, while the one at 10, 20
			// is expected on it.
			_plugin._db.execSQL("insert into marker values (2, 'Far away', 'Out of view', 89.0, 20.0, 0, 0)");

			// A one-tile MBTILES file (zoom 0, column 0, row 0) placed in the folder PluginsHelper
			// gives for this plugin, so the offline source has data to read.
			SQLiteDatabase mbtiles = SQLiteDatabase.openOrCreateDatabase(new File(PluginsHelper.getMapsFolder(TestApp.context(), PLUGIN), "map_1.mbtiles"), null);
			mbtiles.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
			mbtiles.execSQL("insert into tiles values (0, 0, 0, ?)", new Object[] {png()});
			mbtiles.close();

			MainActivity activity = TestApp.start();
			GoogleMap map = TestApp.map(activity);
			// Sorted titles: the app's default base map plus the two displayed plugin sources; the
			// plugin base is absent because is_displayed was 0.
			assertEquals(Arrays.asList("Open Street Map", "Plugin offline", "Plugin overlay"), sources(map));
			List<String> markers = new ArrayList<>();
			for (Marker marker : map.getMarkers()) markers.add(marker.getTitle() + " " + marker.getSnippet());
			assertTrue(markers.toString(), markers.contains("Refuge From the plugin") && !markers.contains("Far away Out of view"));
			// A request for zoom 0, tile 0/0 shows the overlay's URL template was filled in and
			// fetched over HTTP.
			awaitRequest(requests, "/overlay/0/0/0.png");

			clickDrawer(activity, activity.getString(R.string.drawer_menu_item_maps));
			// Robolectric records the start but does not run the activity, so the layers screen is
			// built from the captured intent.
			Intent layers = shadowOf(activity).getNextStartedActivityForResult().intent;
			MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, layers).setup().get();
			((ViewPager) maps.findViewById(R.id.pager)).setCurrentItem(2);
			TestApp.idle();
			List<Fragment> tabs = maps.getSupportFragmentManager().getFragments();
			List<String> overlays = rows(tabs.get(1).getView());
			// The plugin's overlay section comes last: a header naming the plugin title, then its
			// source.
			assertEquals(Arrays.asList("Overlays from Test maps", "Plugin overlay"), overlays.subList(overlays.size() - 2, overlays.size()));
			// texts() joins a row's labels with " | "; the first part is the title of the second
			// row in the offline tab.
			assertEquals("Plugin offline", rows(tabs.get(2).getView()).get(1).split(" \\| ")[0]);
			ListView bases = (ListView) tabs.get(0).getView().findViewById(R.id.base_map_listview);
			// Index of the last row; with last = 9, rows 8 and 9 must be the plugin header and the
			// plugin base.
			int last = bases.getAdapter().getCount() - 1;
			assertEquals(Arrays.asList("Base maps from Test maps", "Plugin base"), rows(bases).subList(last - 1, last + 1));

			// Picks the plugin base; the result is then passed to the main activity by hand,
			// because the two activities were built separately and Robolectric does not deliver
			// it.
			bases.performItemClick(null, last, last);
			maps.finish();
			shadowOf(activity).receiveResult(layers, shadowOf(maps).getResultCode(), null);
			TestApp.idle();
			// The plugin base has replaced the default base map, while the offline and overlay
			// sources stay.
			assertEquals(Arrays.asList("Plugin base", "Plugin offline", "Plugin overlay"), sources(map));
			awaitRequest(requests, "/base/0/0/0.png");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void pluginsScreenListsInstalledAndAvailablePluginsAndOpensThem() throws Exception {
		MainActivity activity = TestApp.start();
		clickDrawer(activity, activity.getString(R.string.drawer_menu_item_plugins));
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The controller is kept so the activity can be paused and resumed after a second package
		// is installed.
		ActivityController<PluginsActivity> controller = Robolectric.buildActivity(PluginsActivity.class, intent).setup();
		PluginsActivity plugins = controller.get();
		PluginsActivityTabsPagerAdapter tabs = (PluginsActivityTabsPagerAdapter) ((ViewPager) plugins.findViewById(R.id.pager)).getAdapter();

		ListView installed = (ListView) tabs.getInstalledPluginsFragment().getView().findViewById(R.id.listview);
		// Only PLUGIN is installed, shown as "title | short description".
		assertEquals(Arrays.asList("Test maps | Maps for tests"), rows(installed));
		installed.performItemClick(null, 0, 0);
		Intent launch = shadowOf(plugins).getNextStartedActivity();
		assertEquals(PLUGIN + ".MainActivity", launch.getComponent().getClassName());
		// The launch intent targets the plugin's launcher activity and carries a true
		// "started-from-ewalk" flag.
		assertTrue(launch.getBooleanExtra("started-from-ewalk", false));

		ListView available = (ListView) tabs.getAvailablePluginsFragment().getView().findViewById(R.id.listview);
		// The available tab lists a plugin that is not installed; tapping it opens a dialog with
		// its description.
		assertEquals(Arrays.asList("Example maps | Extra base maps."), rows(available));
		available.performItemClick(null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Adds extra base maps to the Maps screen.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// Confirming the dialog opens the store page of that plugin's package.
		assertEquals("market://details?id=com.at.ewalk.plugin.example", shadowOf(plugins).getNextStartedActivity().getDataString());

		// Once the example plugin is installed too, it moves from the available tab to the installed one.
		install("com.at.ewalk.plugin.example");
		// Pausing and resuming makes the screen reread the installed packages; the second install
		// added a provider and a launcher.
		controller.pause().resume();
		assertEquals(2, installed.getAdapter().getCount());
		// With nothing left to install, the list is hidden and a message view is shown in its
		// place.
		assertEquals(View.GONE, available.getVisibility());
		assertEquals(View.VISIBLE, tabs.getAvailablePluginsFragment().getView().findViewById(R.id.all_available_plugins_installed_textview).getVisibility());
	}

	/**
	 * Idles through TestApp.idleUntil until the server thread has recorded the path; it reads
	 * under the same lock as the handler.
	 */
	static void awaitRequest(final List<String> requests, final String path) {
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (requests) {
					return requests.contains(path);
				}
			}
		});
	}

	static byte[] png() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 256x256 ARGB bitmap compressed to PNG; the same bytes serve as HTTP tiles and as
		// the MBTILES tile.
		Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** Titles of the sources behind the map's tile overlays. */
	static List<String> sources(GoogleMap map) throws Exception {
		List<String> result = new ArrayList<>();
		// Reaches each overlay's source through reflection on its _tileProvider and that
		// provider's _source field; sorting makes the result independent of the order the overlays
		// were added.
		for (TileOverlay overlay : map.getTileOverlays()) result.add(((MapSource) TestApp.field(TestApp.field(overlay, "_tileProvider"), "_source")).getTitle());
		Collections.sort(result);
		return result;
	}

	/**
	 * Finds the drawer row whose IconListItem title matches and clicks it; an unknown title fails
	 * with an AssertionError that names it.
	 */
	static void clickDrawer(MainActivity activity, String title) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (title.equals(((IconListAdapter.IconListItem) drawer.getAdapter().getItem(i)).getTitle())) {
				drawer.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(title + " not in the drawer");
	}

	/** The texts of each row of the list in the view. */
	static List<String> rows(View view) {
		// Searches depth first for the first ListView; null is returned when none is found or its
		// adapter is null.
		ListView list = view instanceof ListView ? (ListView) view : null;
		if (list == null && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount() && list == null; i++) {
				List<String> inner = rows(((ViewGroup) view).getChildAt(i));
				if (inner != null) return inner;
			}
		}
		if (list == null || list.getAdapter() == null) return null;
		List<String> result = new ArrayList<>();
		// Each row is built afresh from the adapter with no recycled view, so off-screen rows are
		// read too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) result.add(texts(list.getAdapter().getView(i, null, list)));
		return result;
	}

	/**
	 * Joins, depth first, the text of every TextView in the view with " | " and skips empty ones,
	 * so a row holding "Test maps", an empty label and "Maps for tests" gives "Test maps | Maps
	 * for tests". Visibility is not checked, so hidden labels count.
	 */
	static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				if (!text.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(text);
			}
		}
		return out.toString();
	}
}
