/*
 * Keeps the app's map-source catalogue and search history in one SQLite database, reached through
 * a single shared helper. Three tables hold base, overlay and offline map sources. Two side tables
 * hold titles and descriptions per language, and reads lay these over a row's own text through
 * correlated subqueries. A sixth table holds search history keyed by a formatted date string.
 * onCreate builds and seeds the schema, onUpgrade moves older schemas forward step by step, and
 * both read the static application context that getInstance stores. Each offline source also owns
 * a file whose path is rebuilt from its row id and type.
 */
package com.at.ewalk.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.MapSource.TileSetOrigin;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.model.entity.OverlayMapSource;
import com.at.ewalk.model.entity.SearchHistoryItem;
import com.at.ewalk.model.entity.WebMapSource;
import com.at.ewalk.model.entity.WebMapSource.Protocol;
import com.at.ewalk.utils.Size;
import com.at.ewalk.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Helper to SQLite DB
 *
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * The shared helper. getInstance creates it lazily and assigns it only while it is still null,
     * so every caller works through the same instance and its cached database.
     */
    private static SQLiteHelper _instance = null;
    /**
     * Application context used by onCreate, onUpgrade and the offline-file paths. It is assigned
     * only after the helper is constructed. That is early enough, because SQLiteOpenHelper waits
     * until a database is first opened before it calls onCreate or onUpgrade.
     */
    private static Context _context = null;

    /**
     * Shared formatter for the search-history date column. Its fields run from year down to
     * milliseconds and are all zero-padded, so comparing the stored strings as text gives the same
     * order as comparing the times. The "order by date desc" queries rely on this. Locale.US keeps
     * the output the same whatever locale the device uses.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static final String DATABASE_NAME = "ewalk.sqlite3"; //$NON-NLS-1$
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, passing the
     * stored version as oldVersion. Any schema or seed change needs a matching "oldVersion < N"
     * block in onUpgrade and the same change in onCreate for fresh installs.
     */
    private static final int DATABASE_VERSION = 12;

    public static final String TABLE_BASE_MAP_SOURCE = "BASE_MAP_SOURCE"; //$NON-NLS-1$
    public static final String TABLE_OVERLAY_MAP_SOURCE = "OVERLAY_MAP_SOURCE"; //$NON-NLS-1$
    public static final String TABLE_OFFLINE_MAP_SOURCE = "OFFLINE_MAP_SOURCE"; //$NON-NLS-1$

    /**
     * Each of these two tables maps a source id plus a language code to a title and description.
     * The read queries prefer this text over the source row's own title and description whenever a
     * row exists for the current language.
     */
    public static final String TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION = "TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION"; //$NON-NLS-1$
    public static final String TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION = "TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION"; //$NON-NLS-1$

    public static final String TABLE_SEARCH_HISTORY_ITEM = "SEARCH_HISTORY_ITEM"; //$NON-NLS-1$

    /*
     * Static accessor
     */
    public static SQLiteHelper getInstance(Context ctx) {
        // Use the application context, in order to avoid leaking the
        // Activity / Service context
        if (_instance == null) {
            // Only the first call constructs the helper; later calls return the stored instance
            // whatever context they pass. Constructing does not open the database file, so no
            // schema work happens here.
            _instance = new SQLiteHelper(
                    ctx.getApplicationContext()
            );
            // This must be set before the first getReadableDatabase or getWritableDatabase call,
            // because onCreate and onUpgrade pass it to Utils.isHighDensityScreenDevice. Setting
            // it here, before getInstance returns, meets that order.
            _context = ctx.getApplicationContext();
        }
        return _instance;
    }

    /**
     * Private, so getInstance is the only way to get a helper. DATABASE_VERSION passed here is
     * what SQLiteOpenHelper compares with the stored version to choose between onCreate and
     * onUpgrade. A null factory selects the default cursor type.
     */
    private SQLiteHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, the first time the database file is opened with no schema, inside a transaction
     * that SQLiteOpenHelper opens around it. It builds all six tables at their latest shape and
     * seeds the default sources directly, so a fresh install never goes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // These column lists must end up identical to what the onUpgrade steps produce on older
        // databases, because both paths arrive at the same version and the readers look columns up
        // by name. The base table allows a null protocol while the overlay table requires one,
        // which is why the two cursor readers treat protocol differently.
        String[] createStatements = new String[]{
                "create table if not exists " + TABLE_BASE_MAP_SOURCE + "(" + //$NON-NLS-1$
                        "id_base_map_source INTEGER NOT NULL PRIMARY KEY," + //$NON-NLS-1$
                        "title TEXT NOT NULL," + //$NON-NLS-1$
                        "description TEXT NULL," + //$NON-NLS-1$
                        "tile_width INT NOT NULL," + //$NON-NLS-1$
                        "tile_height INT NOT NULL," + //$NON-NLS-1$
                        "min_zoom_level INT NOT NULL," + //$NON-NLS-1$
                        "max_zoom_level INT NOT NULL," + //$NON-NLS-1$
                        "is_displayed INTEGER NOT NULL," + //$NON-NLS-1$
                        "is_editable INTEGER NOT NULL," + //$NON-NLS-1$
                        "position INTEGER NOT NULL," + //$NON-NLS-1$
                        "tile_set_origin TEXT NOT NULL," + //$NON-NLS-1$
                        "coordinate_reference_system TEXT NOT NULL," + //$NON-NLS-1$
                        "attribution TEXT NULL," + //$NON-NLS-1$
                        "protocol TEXT NULL," + //$NON-NLS-1$
                        "is_bulk_download_allowed INTEGER NOT NULL," + //$NON-NLS-1$
                        "is_caching_allowed INTEGER NOT NULL," + //$NON-NLS-1$
                        "url_schema TEXT NULL," + //$NON-NLS-1$
                        "user_agent TEXT NULL," + //$NON-NLS-1$
                        "min_downloadable_zoom_level NUMBER NULL," + //$NON-NLS-1$
                        "max_downloadable_zoom_level NUMBER NULL," + //$NON-NLS-1$
                        "type TEXT NOT NULL" + //$NON-NLS-1$
                        ");" //$NON-NLS-1$
                ,
                "create table if not exists " + TABLE_OVERLAY_MAP_SOURCE + "(" + //$NON-NLS-1$
                        "id_overlay_map_source INTEGER NOT NULL PRIMARY KEY," + //$NON-NLS-1$
                        "title TEXT NOT NULL," + //$NON-NLS-1$
                        "description TEXT NULL," + //$NON-NLS-1$
                        "tile_width INT NOT NULL," + //$NON-NLS-1$
                        "tile_height INT NOT NULL," + //$NON-NLS-1$
                        "min_zoom_level INT NOT NULL," + //$NON-NLS-1$
                        "max_zoom_level INT NOT NULL," + //$NON-NLS-1$
                        "is_displayed INTEGER NOT NULL," + //$NON-NLS-1$
                        "is_editable INTEGER NOT NULL," + //$NON-NLS-1$
                        "position INTEGER NOT NULL," + //$NON-NLS-1$
                        "tile_set_origin TEXT NOT NULL," + //$NON-NLS-1$
                        "coordinate_reference_system TEXT NOT NULL," + //$NON-NLS-1$
                        "attribution TEXT NULL," + //$NON-NLS-1$
                        "protocol TEXT NOT NULL," + //$NON-NLS-1$
                        "is_bulk_download_allowed INTEGER NOT NULL," + //$NON-NLS-1$
                        "is_caching_allowed INTEGER NOT NULL," + //$NON-NLS-1$
                        "url_schema TEXT NULL," + //$NON-NLS-1$
                        "user_agent TEXT NULL," + //$NON-NLS-1$
                        "min_downloadable_zoom_level NUMBER NULL," + //$NON-NLS-1$
                        "max_downloadable_zoom_level NUMBER NULL," + //$NON-NLS-1$
                        "z_index INTEGER NOT NULL" + //$NON-NLS-1$
                        ");" //$NON-NLS-1$
                ,
                "create table if not exists " + TABLE_OFFLINE_MAP_SOURCE + "(" + //$NON-NLS-1$
                        "id_offline_map_source INTEGER NOT NULL PRIMARY KEY," + //$NON-NLS-1$
                        "title TEXT NOT NULL," + //$NON-NLS-1$
                        "description TEXT NULL," + //$NON-NLS-1$
                        "tile_width INT NOT NULL," + //$NON-NLS-1$
                        "tile_height INT NOT NULL," + //$NON-NLS-1$
                        "min_zoom_level INT NOT NULL," + //$NON-NLS-1$
                        "max_zoom_level INT NOT NULL," + //$NON-NLS-1$
                        "is_displayed INTEGER NOT NULL," + //$NON-NLS-1$
                        "is_editable INTEGER NOT NULL," + //$NON-NLS-1$
                        "position INTEGER NOT NULL," + //$NON-NLS-1$
                        "tile_set_origin TEXT NOT NULL," + //$NON-NLS-1$
                        "coordinate_reference_system TEXT NOT NULL," + //$NON-NLS-1$
                        "attribution TEXT NULL," + //$NON-NLS-1$
                        "z_index INTEGER NOT NULL," + //$NON-NLS-1$
                        "type TEXT NOT NULL," + //$NON-NLS-1$
                        "south NUMBER NOT NULL," + //$NON-NLS-1$
                        "west NUMBER NOT NULL," + //$NON-NLS-1$
                        "north NUMBER NOT NULL," + //$NON-NLS-1$
                        "east NUMBER NOT NULL" + //$NON-NLS-1$
                        ");" //$NON-NLS-1$
                ,
                "create table if not exists " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + "(" + //$NON-NLS-1$
                        "id_default_base_map_source_title_and_description INTEGER NOT NULL PRIMARY KEY," + //$NON-NLS-1$
                        "id_base_map_source INTEGER NOT NULL," + "language TEXT NOT NULL," + //$NON-NLS-1$
                        "title INT NOT NULL," + //$NON-NLS-1$
                        "description INT NOT NULL" + //$NON-NLS-1$
                        ");" //$NON-NLS-1$
                ,
                "create table if not exists " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + "(" + //$NON-NLS-1$
                        "id_default_overlay_map_source_title_and_description INTEGER NOT NULL PRIMARY KEY," + //$NON-NLS-1$
                        "id_overlay_map_source INTEGER NOT NULL," + "language TEXT NOT NULL," + //$NON-NLS-1$
                        "title INT NOT NULL," + //$NON-NLS-1$
                        "description INT NOT NULL" + //$NON-NLS-1$
                        ");" //$NON-NLS-1$
                ,
                "create table if not exists " + TABLE_SEARCH_HISTORY_ITEM + "(" + //$NON-NLS-1$
                        "id_search_history_item INTEGER NOT NULL PRIMARY KEY," + //$NON-NLS-1$
                        "date TEXT NOT NULL," + "title TEXT NOT NULL," + //$NON-NLS-1$
                        "description TEXT NULL," + //$NON-NLS-1$
                        "place_id TEXT NULL," + //$NON-NLS-1$
                        "attribution TEXT NULL," + //$NON-NLS-1$
                        "latitude NUMBER NOT NULL," + //$NON-NLS-1$
                        "longitude NUMBER NOT NULL," + //$NON-NLS-1$
                        "phone_number TEXT NULL," + //$NON-NLS-1$
                        "website_url TEXT NULL" + //$NON-NLS-1$
                        ");", //$NON-NLS-1$
        };

        // Every table is created before any insert runs. "if not exists" makes each statement do
        // nothing when its table is already present.
        for (String createStatement : createStatements) {
            db.execSQL(createStatement);
        }

        // Seeds rows with explicit ids. Base id 0 is the only row of type NONE, and
        // getNoneBaseMapSource finds it. Ids 1 to 5 and 11 are core (is_editable 0); ids 8, 9 and
        // 10 are editable. Only base id 5 has is_displayed 1, so a fresh install shows one base
        // source and no overlay. Base ids 6 and 7 and overlay id 4 are absent, matching what
        // onUpgrade deletes. For ids 11 and 8, Utils.isHighDensityScreenDevice picks between two
        // statements; the high-density one uses 512-pixel tiles and a different URL template.
        String[] initStatements = new String[]{
                "insert into " + TABLE_BASE_MAP_SOURCE + " (id_base_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, type) values (0, 'None', '',                                                  256, 256, 0, 21, 0, 0, 0, 'NORTH_WEST', 'EPSG:3857', NULL, NULL, 0, 0, NULL, NULL, NULL, NULL, 'NONE' );", //$NON-NLS-1$
                "insert into " + TABLE_BASE_MAP_SOURCE + " (id_base_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, type) values (1, 'Google Maps - Normal', 'Streets & City map',                256, 256, 0, 21, 0, 0, 1, 'NORTH_WEST', 'EPSG:3857', NULL, NULL, 0, 1, NULL, NULL, NULL, NULL, 'GOOGLE_MAPS_NORMAL' );", //$NON-NLS-1$
                "insert into " + TABLE_BASE_MAP_SOURCE + " (id_base_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, type) values (2, 'Google Maps - Satellite', 'Satellite imagery',              256, 256, 0, 21, 0, 0, 2, 'NORTH_WEST', 'EPSG:3857', NULL, NULL, 0, 1, NULL, NULL, NULL, NULL, 'GOOGLE_MAPS_SATELLITE' );", //$NON-NLS-1$
                "insert into " + TABLE_BASE_MAP_SOURCE + " (id_base_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, type) values (3, 'Google Maps - Terrain', 'Topographic map',                  256, 256, 0, 21, 0, 0, 3, 'NORTH_WEST', 'EPSG:3857', NULL, NULL, 0, 1, NULL, NULL, NULL, NULL, 'GOOGLE_MAPS_TERRAIN' );", //$NON-NLS-1$
                "insert into " + TABLE_BASE_MAP_SOURCE + " (id_base_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, type) values (4, 'Google Maps - Hybrid', 'Satellite imagery & Street names',  256, 256, 0, 21, 0, 0, 4, 'NORTH_WEST', 'EPSG:3857', NULL, NULL, 0, 1, NULL, NULL, NULL, NULL, 'GOOGLE_MAPS_HYBRID' );", //$NON-NLS-1$
                "insert into " + TABLE_BASE_MAP_SOURCE + " (id_base_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, type) values (5, 'Open Street Map', 'Streets & City map',                     256, 256, 0, 19, 1, 0, 5, 'NORTH_WEST', 'EPSG:3857', '<a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>', 'XYZ', 1, 1, 'http://{a|b|c}.tile.openstreetmap.org/{z}/{x}/{y}.png', NULL, NULL, NULL, 'CUSTOM' );", //$NON-NLS-1$
                Utils.isHighDensityScreenDevice(_context) ?
                        "insert into " + TABLE_BASE_MAP_SOURCE + " (id_base_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, type) values (11, 'Wikimedia Map', 'Streets & City map',                      512, 512, 0, 18, 0, 0, 6, 'NORTH_WEST', 'EPSG:3857', '<a href=\"https://wikimediafoundation.org/wiki/Maps_Terms_of_Use\">&copy; Wikimedia Maps</a> | Map data <a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>', 'XYZ', 1, 1, 'https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}@2x.png', NULL, NULL, NULL, 'CUSTOM' );" : //$NON-NLS-1$
                        "insert into " + TABLE_BASE_MAP_SOURCE + " (id_base_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, type) values (11, 'Wikimedia Map', 'Streets & City map',                      256, 256, 0, 18, 0, 0, 6, 'NORTH_WEST', 'EPSG:3857', '<a href=\"https://wikimediafoundation.org/wiki/Maps_Terms_of_Use\">&copy; Wikimedia Maps</a> | Map data <a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>', 'XYZ', 1, 1, 'https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png', NULL, NULL, NULL, 'CUSTOM' );", //$NON-NLS-1$
                Utils.isHighDensityScreenDevice(_context) ?
                        "insert into " + TABLE_BASE_MAP_SOURCE + " (id_base_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, type) values (8, 'Lyrk', 'Streets & City map',                                  512, 512, 0, 21, 0, 1, 8, 'NORTH_WEST', 'EPSG:3857', '<a href=\"https://geodienste.lyrk.de/copyright\">&copy; Lyrk</a> - Map data <a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>', 'XYZ', 1, 1, 'https://tiles.lyrk.org/lr/{z}/{x}/{y}?apikey=YOUR_LYRK_API_KEY', NULL, NULL, NULL, 'CUSTOM' );" : //$NON-NLS-1$
                        "insert into " + TABLE_BASE_MAP_SOURCE + " (id_base_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, type) values (8, 'Lyrk', 'Streets & City map',                                  256, 256, 0, 21, 0, 1, 8, 'NORTH_WEST', 'EPSG:3857', '<a href=\"https://geodienste.lyrk.de/copyright\">&copy; Lyrk</a> - Map data <a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>', 'XYZ', 1, 1, 'https://tiles.lyrk.org/ls/{z}/{x}/{y}?apikey=YOUR_LYRK_API_KEY', NULL, NULL, NULL, 'CUSTOM' );", //$NON-NLS-1$
                "insert into " + TABLE_BASE_MAP_SOURCE + " (id_base_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, type) values (9, 'Stamen', 'Watercolor map',                                    256, 256, 0, 21, 0, 1, 9, 'NORTH_WEST', 'EPSG:3857', '<a href=\"http://stamen.com\">&copy; Stamen</a> - Map data <a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>', 'XYZ', 1, 1, 'http://{a|b|c|d}.tile.stamen.com/watercolor/{z}/{x}/{y}.jpg', NULL, NULL, NULL, 'CUSTOM' );", //$NON-NLS-1$
                "insert into " + TABLE_BASE_MAP_SOURCE + " (id_base_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, type) values (10, 'Google Maps - Moon', 'Moon map',                             256, 256, 0, 21, 0, 1, 10, 'SOUTH_WEST', 'EPSG:3857', NULL, 'XYZ', 0, 0, 'http://mw1.google.com/mw-planetary/lunar/lunarmaps_v1/apollo/{z}/{x}/{y}.jpg', NULL, NULL, NULL, 'CUSTOM' );", //$NON-NLS-1$

                "insert into " + TABLE_OVERLAY_MAP_SOURCE + " (id_overlay_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, z_index) values (0, 'Open Sea Map', '',                           256, 256, 0, 19, 0, 1, 0, 'NORTH_WEST', 'EPSG:3857', '<a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>', 'XYZ', 1, 1, 'http://tiles.openseamap.org/seamark/{z}/{x}/{y}.png', NULL, NULL, NULL, 0 );", //$NON-NLS-1$
                "insert into " + TABLE_OVERLAY_MAP_SOURCE + " (id_overlay_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, z_index) values (1, 'Open Weather Map', 'Precipitations',         256, 256, 0, 19, 0, 1, 1, 'NORTH_WEST', 'EPSG:3857', '<a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>', 'XYZ', 1, 0, 'http://www.{a|b|c|d}.tile.openweathermap.org/map/precipitation/{z}/{x}/{y}.png', NULL, NULL, NULL, 0 );", //$NON-NLS-1$
                "insert into " + TABLE_OVERLAY_MAP_SOURCE + " (id_overlay_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, z_index) values (2, 'Open Weather Map', 'Pressure',               256, 256, 0, 19, 0, 1, 2, 'NORTH_WEST', 'EPSG:3857', '<a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>', 'XYZ', 1, 0, 'http://www.{a|b|c|d}.tile.openweathermap.org/map/pressure_cntr/{z}/{x}/{y}.png', NULL, NULL, NULL, 0 );", //$NON-NLS-1$
                "insert into " + TABLE_OVERLAY_MAP_SOURCE + " (id_overlay_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, z_index) values (3, 'Open Weather Map', 'Clouds',                 256, 256, 0, 19, 0, 1, 3, 'NORTH_WEST', 'EPSG:3857', '<a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>', 'XYZ', 1, 0, 'http://www.{a|b|c|d}.tile.openweathermap.org/map/clouds/{z}/{x}/{y}.png', NULL, NULL, NULL, 0 );", //$NON-NLS-1$
                "insert into " + TABLE_OVERLAY_MAP_SOURCE + " (id_overlay_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, z_index) values (5, 'Open Railway Map', 'Railway',                    512, 512, 0, 19, 0, 1, 5, 'NORTH_WEST', 'EPSG:3857', '<a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>', 'XYZ', 1, 1, 'http://{a|b|c}.tiles.openrailwaymap.org/standard/{z}/{x}/{y}.png', NULL, NULL, NULL, 0 );", //$NON-NLS-1$
                "insert into " + TABLE_OVERLAY_MAP_SOURCE + " (id_overlay_map_source, title, description, tile_width, tile_height, min_zoom_level, max_zoom_level, is_displayed, is_editable, position, tile_set_origin, coordinate_reference_system, attribution, protocol, is_bulk_download_allowed, is_caching_allowed, url_schema, user_agent, min_downloadable_zoom_level, max_downloadable_zoom_level, z_index) values (6, 'Open PT Map', 'Public transport',            256, 256, 0, 19, 0, 1, 6, 'NORTH_WEST', 'EPSG:3857', '<a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>', 'XYZ', 1, 1, 'http://www.openptmap.org/tiles/{z}/{x}/{y}.png', NULL, NULL, NULL, 0 );", //$NON-NLS-1$

                "insert into " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_base_map_source, language, title, description) values (0, 'fr', 'Aucun', '');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_base_map_source, language, title, description) values (1, 'fr', 'Google Maps - Normal', 'Routes & Villes');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_base_map_source, language, title, description) values (2, 'fr', 'Google Maps - Satellite', 'Imagerie satellite');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_base_map_source, language, title, description) values (3, 'fr', 'Google Maps - Terrain', 'Carte topographique');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_base_map_source, language, title, description) values (4, 'fr', 'Google Maps - Hybride', 'Imagerie satellite & Routes');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_base_map_source, language, title, description) values (5, 'fr', 'Open Street Map', 'Routes & Villes');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_base_map_source, language, title, description) values (8, 'fr', 'Lyrk', 'Routes & Villes');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_base_map_source, language, title, description) values (9, 'fr', 'Stamen', 'Carte aquarelle');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_base_map_source, language, title, description) values (10, 'fr', 'Google Maps - Lune', 'Carte lunaire');", //$NON-NLS-1$

                "insert into " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_overlay_map_source, language, title, description) values (0, 'fr', 'Open Sea Map', 'Carte marine');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_overlay_map_source, language, title, description) values (1, 'fr', 'Open Weather Map', 'Précipitations');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_overlay_map_source, language, title, description) values (2, 'fr', 'Open Weather Map', 'Pression');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_overlay_map_source, language, title, description) values (3, 'fr', 'Open Weather Map', 'Nuages');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_overlay_map_source, language, title, description) values (5, 'fr', 'Open Railway Map', 'Train');", //$NON-NLS-1$
                "insert into " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " (id_overlay_map_source, language, title, description) values (6, 'fr', 'Open PT Map', 'Transports publiques');", //$NON-NLS-1$
        };
        // Runs the seed statements in array order, after all tables exist. Localized rows refer to
        // sources only by id value, so their order relative to the source rows does not matter.
        // Base id 11 gets no French row here, so it shows its own text in every language.
        for (String initStatement : initStatements) {
            db.execSQL(initStatement);
        }
    }

    /**
     * Each step is guarded by "oldVersion < N" with no else, so the steps apply cumulatively. A
     * version-5 database runs every block in turn; a version-9 database runs only the "< 10" and
     * "< 12" blocks. Keep the blocks in ascending order, because later steps assume the columns
     * and deletions of earlier ones. This method also runs inside SQLiteOpenHelper's transaction.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 6) {
            // Adds the user-agent column to both web-source tables. A nullable column needs no
            // default, so existing rows simply read null.
            db.execSQL("alter table " + TABLE_BASE_MAP_SOURCE + " add column user_agent TEXT NULL"); //$NON-NLS-1$ //$NON-NLS-2$
            db.execSQL("alter table " + TABLE_OVERLAY_MAP_SOURCE + " add column user_agent TEXT NULL"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (oldVersion < 7) {
            // The four downloadable-zoom columns are nullable, so existing rows read null. The
            // readers keep that null instead of turning it into 0.
            db.execSQL("alter table " + TABLE_BASE_MAP_SOURCE + " add column min_downloadable_zoom_level NUMBER NULL"); //$NON-NLS-1$ //$NON-NLS-2$
            db.execSQL("alter table " + TABLE_BASE_MAP_SOURCE + " add column max_downloadable_zoom_level NUMBER NULL"); //$NON-NLS-1$ //$NON-NLS-2$
            db.execSQL("alter table " + TABLE_OVERLAY_MAP_SOURCE + " add column min_downloadable_zoom_level NUMBER NULL"); //$NON-NLS-1$ //$NON-NLS-2$
            db.execSQL("alter table " + TABLE_OVERLAY_MAP_SOURCE + " add column max_downloadable_zoom_level NUMBER NULL"); //$NON-NLS-1$ //$NON-NLS-2$
            // In SQLite, a NOT NULL column added with ALTER TABLE needs a non-null default, so
            // every existing offline row becomes editable (1).
            db.execSQL("alter table " + TABLE_OFFLINE_MAP_SOURCE + " add column is_editable INTEGER NOT NULL DEFAULT 1"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (oldVersion < 8) {
            // Removes base rows 6 and 7 and overlay row 4. onCreate does not seed these ids, so
            // upgraded and fresh databases agree.
            db.delete(TABLE_BASE_MAP_SOURCE, "id_base_map_source = ?", new String[]{String.valueOf(6)}); //$NON-NLS-1$
            db.delete(TABLE_BASE_MAP_SOURCE, "id_base_map_source = ?", new String[]{String.valueOf(7)}); //$NON-NLS-1$
            db.delete(TABLE_OVERLAY_MAP_SOURCE, "id_overlay_map_source = ?", new String[]{String.valueOf(4)}); //$NON-NLS-1$
        }
        if (oldVersion < 10) {
            // Rewrites one French overlay description in place. It matches on the old text instead
            // of an id, so a row whose text has already changed is left alone.
            db.execSQL("update " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " set description = 'Carte marine' where description = 'Sea map' and language = 'fr';"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (oldVersion < 12) {
            // Removes the localized rows left behind by the "< 8" step, which deleted only the
            // source rows. It also removes overlay 7 together with its localized rows.
            db.delete(TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION, "id_base_map_source = ?", new String[]{String.valueOf(6)}); //$NON-NLS-1$
            db.delete(TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION, "id_base_map_source = ?", new String[]{String.valueOf(7)}); //$NON-NLS-1$
            db.delete(TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION, "id_overlay_map_source = ?", new String[]{String.valueOf(4)}); //$NON-NLS-1$
            db.delete(TABLE_OVERLAY_MAP_SOURCE, "id_overlay_map_source = ?", new String[]{String.valueOf(7)}); //$NON-NLS-1$
            db.delete(TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION, "id_overlay_map_source = ?", new String[]{String.valueOf(7)}); //$NON-NLS-1$

            // Re-adds a web base source through the private overload, using the db handed to
            // onUpgrade. Calling getWritableDatabase from inside onUpgrade would be rejected as a
            // recursive open. SQLite assigns the id here instead of it being fixed, so on an
            // upgraded database the id need not be 11 as in onCreate. The tile size and URL depend
            // on screen density, as in onCreate.
            long mapId = addBaseMapSource(db, "Wikimedia Maps", "Streets & City map",  //$NON-NLS-1$
                    Utils.isHighDensityScreenDevice(_context) ? new Size(512, 512) : new Size(256, 256),
                    0, 18, false, false, 6, MapSource.TileSetOrigin.NORTH_WEST, "EPSG:3857", //$NON-NLS-1$
                    "<a href=\"https://wikimediafoundation.org/wiki/Maps_Terms_of_Use\">&copy; Wikimedia Maps</a> | Map data <a href=\"http://www.openstreetmap.org/copyright\">&copy; OpenStreetMap</a>", //$NON-NLS-1$
                    WebMapSource.Protocol.XYZ, true, true, Utils.isHighDensityScreenDevice(_context) ? "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}@2x.png" : "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png", //$NON-NLS-1$ //$NON-NLS-2$
                    null, null, null, BaseMapSource.Type.CUSTOM);
            // Links the French text to the id just returned instead of a fixed number. 'fr' is the
            // code the read queries compare with Utils.getLanguage().
            addDefaultBaseMapSourceTitleAndDescription(db, mapId, "fr", "Wikimedia Maps", "Routes & Villes");  //$NON-NLS-1$//$NON-NLS-2$
        }
    }

    /**
     * Starts a transaction. Pair each call with exactly one commit or rollback on the same thread,
     * because Android ties a database transaction to the thread that began it. getReadableDatabase
     * returns the same object as getWritableDatabase unless the database could only be opened
     * read-only, so the write methods join this transaction.
     */
    public void begin() {
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
    }

    public void commit() {
        SQLiteDatabase db = getReadableDatabase();
        // Without setTransactionSuccessful, endTransaction would roll back every change made since
        // begin. Marking success first is what makes commit keep the changes.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void rollback() {
        SQLiteDatabase db = getReadableDatabase();
        // Ends the transaction without marking it successful, so changes since begin are
        // discarded. If begin calls are nested, an unsuccessful inner end also makes the outer
        // transaction roll back.
        db.endTransaction();
    }

    public BaseMapSource getNoneBaseMapSource() {
        // Finds the base source of type NONE, taking the lowest position if there are several, or
        // returns null. The two subqueries fetch title and description for the current language;
        // the two language arguments fill their placeholders in that order.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db
                .rawQuery(
                        "select s.*, (select title from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = s.id_base_map_source and language = ?) as localized_title, (select description from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = s.id_base_map_source and language = ?) as localized_description from " + TABLE_BASE_MAP_SOURCE + " s where s.type = 'NONE' order by position", //$NON-NLS-1$ //$NON-NLS-2$
                        new String[]{Utils.getLanguage(), Utils.getLanguage()}
                );
        BaseMapSource result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = createBaseMapSourceFromCursor(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Core sources are all non-editable rows except the NONE placeholder, ordered by position.
     * With the seed data these are base ids 1 to 5 and 11, at positions 1 to 6. The result is an
     * empty list, never null, when nothing matches.
     */
    public ArrayList<BaseMapSource> getCoreBaseMapSources() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db
                .rawQuery(
                        "select s.*, (select title from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = s.id_base_map_source and language = ?) as localized_title, (select description from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = s.id_base_map_source and language = ?) as localized_description from " + TABLE_BASE_MAP_SOURCE + " s where is_editable = 0 and type != 'NONE' order by position", //$NON-NLS-1$ //$NON-NLS-2$
                        new String[]{Utils.getLanguage(), Utils.getLanguage()}
                );
        ArrayList<BaseMapSource> result = new ArrayList<>();
        if (cursor != null) {
            // On a fresh cursor, moveToNext moves to the first row. The loop therefore visits each
            // row once and never runs on an empty result.
            while (cursor.moveToNext()) {
                BaseMapSource bms = createBaseMapSourceFromCursor(cursor);
                result.add(bms);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Only rows with is_editable 1 are returned; unlike the core list, this query has no type
     * filter. From the seed these are ids 8, 9 and 10.
     */
    public ArrayList<BaseMapSource> getEditableBaseMapSources() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db
                .rawQuery(
                        "select s.*, (select title from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = s.id_base_map_source and language = ?) as localized_title, (select description from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = s.id_base_map_source and language = ?) as localized_description from " + TABLE_BASE_MAP_SOURCE + " s where is_editable = 1 order by position", //$NON-NLS-1$ //$NON-NLS-2$
                        new String[]{Utils.getLanguage(), Utils.getLanguage()}
                );
        ArrayList<BaseMapSource> result = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BaseMapSource bms = createBaseMapSourceFromCursor(cursor);
                result.add(bms);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Every base source, the NONE placeholder included, ordered by position. Each row's text is
     * localized by the fallback in createBaseMapSourceFromCursor.
     */
    public ArrayList<BaseMapSource> getBaseMapSources() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db
                .rawQuery(
                        "select s.*, (select title from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = s.id_base_map_source and language = ?) as localized_title, (select description from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = s.id_base_map_source and language = ?) as localized_description from " + TABLE_BASE_MAP_SOURCE + " s order by position", //$NON-NLS-1$ //$NON-NLS-2$
                        new String[]{Utils.getLanguage(), Utils.getLanguage()}
                );
        ArrayList<BaseMapSource> result = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BaseMapSource bms = createBaseMapSourceFromCursor(cursor);
                result.add(bms);
            }
            cursor.close();
        }
        return result;
    }

    public BaseMapSource getBaseMapSourceWithId(long baseMapSourceId) {
        SQLiteDatabase db = getReadableDatabase();
        // Arguments bind in the order their placeholders appear: the two language codes for the
        // subqueries first, then the id. The result is null when no row has that id.
        Cursor cursor = db
                .rawQuery(
                        "select s.*, (select title from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = s.id_base_map_source and language = ?) as localized_title, (select description from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = s.id_base_map_source and language = ?) as localized_description from " + TABLE_BASE_MAP_SOURCE + " s where s.id_base_map_source = ? order by position", //$NON-NLS-1$ //$NON-NLS-2$
                        new String[]{Utils.getLanguage(), Utils.getLanguage(), String.valueOf(baseMapSourceId)}
                );
        BaseMapSource result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = createBaseMapSourceFromCursor(cursor);
            }
            cursor.close();
        }
        return result;
    }

    @Nullable
    public BaseMapSource getDisplayedBaseMapSource() {
        BaseMapSource result = null;
        SQLiteDatabase db = getReadableDatabase();
        // Returns the lowest-position row flagged as displayed, or null if none is.
        // setDisplayedBaseMapSource leaves at most one row flagged. addBaseMapSource and
        // updateBaseMapSource also write the flag, though, so several rows can be flagged, and
        // then position decides.
        Cursor cursor = db
                .rawQuery(
                        "select s.*, (select title from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = s.id_base_map_source and language = ?) as localized_title, (select description from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = s.id_base_map_source and language = ?) as localized_description from " + TABLE_BASE_MAP_SOURCE + " s where s.is_displayed = 1 order by position", //$NON-NLS-1$ //$NON-NLS-2$
                        new String[]{Utils.getLanguage(), Utils.getLanguage()}
                );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = createBaseMapSourceFromCursor(cursor);
            }
            cursor.close();
        }
        return result;
    }

    public long addBaseMapSource(String title, String description, Size tileSize, int minZoomLevel, int maxZoomLevel,
                                 boolean isDisplayed, boolean isEditable, int position, TileSetOrigin tileSetOrigin, String coordinateReferenceSystem, String attribution,
                                 Protocol protocol, boolean isBulkDownloadAllowed, boolean isCachingAllowed, String urlSchema, String userAgent, Integer minDownloadableZoomLevel, Integer maxDownloadableZoomLevel, BaseMapSource.Type type) {
        // Opens the writable database and hands it to the private overload, which onUpgrade also
        // calls with its own db. The id is left to SQLite, and the return value is the new id, or
        // -1 if the insert failed.
        SQLiteDatabase db = getWritableDatabase();
        return addBaseMapSource(db, title, description, tileSize, minZoomLevel, maxZoomLevel,
                isDisplayed, isEditable, position, tileSetOrigin, coordinateReferenceSystem, attribution,
                protocol, isBulkDownloadAllowed, isCachingAllowed,
                urlSchema, userAgent, minDownloadableZoomLevel, maxDownloadableZoomLevel, type);
    }

    private long addBaseMapSource(SQLiteDatabase db, String title, String description, Size tileSize, int minZoomLevel, int maxZoomLevel,
                                  boolean isDisplayed, boolean isEditable, int position, TileSetOrigin tileSetOrigin, String coordinateReferenceSystem, String attribution,
                                  Protocol protocol, boolean isBulkDownloadAllowed, boolean isCachingAllowed, String urlSchema, String userAgent, Integer minDownloadableZoomLevel, Integer maxDownloadableZoomLevel, BaseMapSource.Type type) {
        // Builds one row from the arguments. ContentValues binds booleans as 1 or 0, and the
        // readers turn them back with "!= 0". Enums are stored by name() and read back with
        // valueOf, so renaming an enum constant makes rows already stored unreadable. A null
        // protocol becomes SQL NULL; a null tileSize, tileSetOrigin or type throws before anything
        // is written.
        ContentValues values = new ContentValues();
        values.put("title", title); //$NON-NLS-1$
        values.put("description", description); //$NON-NLS-1$
        values.put("tile_width", tileSize.getWidth()); //$NON-NLS-1$
        values.put("tile_height", tileSize.getHeight()); //$NON-NLS-1$
        values.put("min_zoom_level", minZoomLevel); //$NON-NLS-1$
        values.put("max_zoom_level", maxZoomLevel); //$NON-NLS-1$
        values.put("is_displayed", isDisplayed); //$NON-NLS-1$
        values.put("is_editable", isEditable); //$NON-NLS-1$
        values.put("position", position); //$NON-NLS-1$
        values.put("tile_set_origin", tileSetOrigin.name()); //$NON-NLS-1$
        values.put("coordinate_reference_system", coordinateReferenceSystem); //$NON-NLS-1$
        values.put("attribution", attribution); //$NON-NLS-1$
        values.put("protocol", protocol == null ? null : protocol.name()); //$NON-NLS-1$
        values.put("is_bulk_download_allowed", isBulkDownloadAllowed); //$NON-NLS-1$
        values.put("is_caching_allowed", isCachingAllowed); //$NON-NLS-1$
        values.put("url_schema", urlSchema); //$NON-NLS-1$
        values.put("user_agent", userAgent); //$NON-NLS-1$
        // A null Integer is stored as SQL NULL, which the reader keeps as null instead of 0.
        values.put("min_downloadable_zoom_level", minDownloadableZoomLevel); //$NON-NLS-1$
        values.put("max_downloadable_zoom_level", maxDownloadableZoomLevel); //$NON-NLS-1$
        values.put("type", type.name()); //$NON-NLS-1$
        // The return value is the new rowid. Here that is id_base_map_source, because an INTEGER
        // PRIMARY KEY column is an alias for the rowid.
        return db.insert(TABLE_BASE_MAP_SOURCE, null, values);
    }

    public long addBaseMapSource(BaseMapSource baseMapSource) {
        // Unlike the argument-list overload, this writes the object's own id, so it re-creates a
        // source under a known id. An id that is already present breaks the primary key, and
        // insert then returns -1. Title and description are whatever the object holds, which after
        // a read may be the localized text instead of the row's own.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id_base_map_source", baseMapSource.getId()); //$NON-NLS-1$
        values.put("title", baseMapSource.getTitle()); //$NON-NLS-1$
        values.put("description", baseMapSource.getDescription()); //$NON-NLS-1$
        values.put("tile_width", baseMapSource.getTileSize().getWidth()); //$NON-NLS-1$
        values.put("tile_height", baseMapSource.getTileSize().getHeight()); //$NON-NLS-1$
        values.put("min_zoom_level", baseMapSource.getMinZoomLevel()); //$NON-NLS-1$
        values.put("max_zoom_level", baseMapSource.getMaxZoomLevel()); //$NON-NLS-1$
        values.put("is_displayed", baseMapSource.isDisplayed()); //$NON-NLS-1$
        values.put("is_editable", baseMapSource.isEditable()); //$NON-NLS-1$
        values.put("position", baseMapSource.getPosition()); //$NON-NLS-1$
        values.put("tile_set_origin", baseMapSource.getTileSetOrigin().name()); //$NON-NLS-1$
        values.put("coordinate_reference_system", baseMapSource.getCoordinateReferenceSystem()); //$NON-NLS-1$
        values.put("attribution", baseMapSource.getAttribution()); //$NON-NLS-1$
        values.put("protocol", baseMapSource.getProtocol() == null ? null : baseMapSource.getProtocol().name()); //$NON-NLS-1$
        values.put("is_bulk_download_allowed", baseMapSource.isBulkDownloadAllowed()); //$NON-NLS-1$
        values.put("is_caching_allowed", baseMapSource.isCachingAllowed()); //$NON-NLS-1$
        values.put("url_schema", baseMapSource.getUrlSchema()); //$NON-NLS-1$
        values.put("user_agent", baseMapSource.getUserAgent()); //$NON-NLS-1$
        values.put("min_downloadable_zoom_level", baseMapSource.getMinDownloadableZoomLevel()); //$NON-NLS-1$
        values.put("max_downloadable_zoom_level", baseMapSource.getMaxDownloadableZoomLevel()); //$NON-NLS-1$
        values.put("type", baseMapSource.getType().name()); //$NON-NLS-1$
        return db.insert(TABLE_BASE_MAP_SOURCE, null, values);
    }

    public void deleteBaseMapSource(BaseMapSource bms) {
        // Delegates to the id overload; only the source's id is used.
        deleteBaseMapSource(bms.getId());
    }

    public void deleteBaseMapSource(long baseMapSourceId) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes only from the source table. Localized rows for this id stay until
        // deleteDefaultBaseMapSourceTitleAndDescription removes them.
        db.delete(TABLE_BASE_MAP_SOURCE, "id_base_map_source = ?", new String[]{String.valueOf(baseMapSourceId)}); //$NON-NLS-1$
    }

    public void deleteBaseMapSources() {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every base row, including the NONE placeholder and the seeded rows. onCreate
        // does not run again, so those rows come back only if they are re-added.
        db.delete(TABLE_BASE_MAP_SOURCE, null, null);
    }

    public int updateBaseMapSource(BaseMapSource baseMapSource) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Title and description go to whichever place reads show. If a localized row exists for
        // the current language, that row is updated and the base row keeps its own text. Otherwise
        // the base row is written. Writing the base row in the first case would change nothing
        // visible, because reads prefer the localized text.
        Integer idDefaultTitleAndDesc = getDefaultBaseMapSourceTitleAndDescriptionId(baseMapSource,
                Utils.getLanguage());
        if (idDefaultTitleAndDesc == null) {
            values.put("title", baseMapSource.getTitle()); //$NON-NLS-1$
            values.put("description", baseMapSource.getDescription()); //$NON-NLS-1$
        } else {
            updateDefaultBaseMapSourceTitleAndDescription(idDefaultTitleAndDesc, baseMapSource.getId(), Utils.getLanguage(),
                    baseMapSource.getTitle(), baseMapSource.getDescription());
        }
        values.put("tile_width", baseMapSource.getTileSize().getWidth()); //$NON-NLS-1$
        values.put("tile_height", baseMapSource.getTileSize().getHeight()); //$NON-NLS-1$
        values.put("min_zoom_level", baseMapSource.getMinZoomLevel()); //$NON-NLS-1$
        values.put("max_zoom_level", baseMapSource.getMaxZoomLevel()); //$NON-NLS-1$
        values.put("is_displayed", baseMapSource.isDisplayed()); //$NON-NLS-1$
        values.put("is_editable", baseMapSource.isEditable()); //$NON-NLS-1$
        values.put("position", baseMapSource.getPosition()); //$NON-NLS-1$
        values.put("tile_set_origin", baseMapSource.getTileSetOrigin().name()); //$NON-NLS-1$
        values.put("coordinate_reference_system", baseMapSource.getCoordinateReferenceSystem()); //$NON-NLS-1$
        values.put("attribution", baseMapSource.getAttribution()); //$NON-NLS-1$
        values.put("protocol", baseMapSource.getProtocol() == null ? null : baseMapSource.getProtocol().name()); //$NON-NLS-1$
        values.put("is_bulk_download_allowed", baseMapSource.isBulkDownloadAllowed()); //$NON-NLS-1$
        values.put("is_caching_allowed", baseMapSource.isCachingAllowed()); //$NON-NLS-1$
        values.put("url_schema", baseMapSource.getUrlSchema()); //$NON-NLS-1$
        values.put("user_agent", baseMapSource.getUserAgent()); //$NON-NLS-1$
        values.put("min_downloadable_zoom_level", baseMapSource.getMinDownloadableZoomLevel()); //$NON-NLS-1$
        values.put("max_downloadable_zoom_level", baseMapSource.getMaxDownloadableZoomLevel()); //$NON-NLS-1$
        values.put("type", baseMapSource.getType().name()); //$NON-NLS-1$
        // Every other column is overwritten from the object. Because the id is the primary key,
        // the return value is 1 when the row exists and 0 otherwise.
        return db.update(TABLE_BASE_MAP_SOURCE, values, "id_base_map_source = ?", new String[]{String.valueOf(baseMapSource.getId())}); //$NON-NLS-1$
    }

    public void setDisplayedBaseMapSource(BaseMapSource baseMapSource) {
        // Clears the flag on every row and then sets it on the given source, inside begin/commit
        // so both updates commit together. A null argument leaves no base source displayed.
        begin();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_displayed", 0); //$NON-NLS-1$
        db.update(TABLE_BASE_MAP_SOURCE, values, null, null);
        if (baseMapSource != null) {
            // Reuses the same ContentValues; this put replaces the 0 set above, so only the chosen
            // row gets 1.
            values.put("is_displayed", 1); //$NON-NLS-1$
            db.update(TABLE_BASE_MAP_SOURCE, values, "id_base_map_source = ?", new String[]{String.valueOf(baseMapSource.getId())}); //$NON-NLS-1$
        }
        commit();
    }

    public int getMaxEditableBaseMapSourcePosition() {
        SQLiteDatabase db = getReadableDatabase();
        // Highest position among editable base rows. An aggregate over no rows still yields one
        // row holding NULL, so -1 stays only when there is no cursor or no row at all.
        Cursor cursor = db.rawQuery(
                "select max(position) as max_position from " + TABLE_BASE_MAP_SOURCE + " where is_editable = 1", //$NON-NLS-1$ //$NON-NLS-2$
                null
        );
        int result = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("max_position")); //$NON-NLS-1$
            }
            cursor.close();
        }
        return result;
    }

    public Integer getDefaultBaseMapSourceTitleAndDescriptionId(BaseMapSource baseMapSource, String locale) {
        SQLiteDatabase db = getReadableDatabase();
        // Looks up the localized row for this source and language. It returns null when there is
        // none, and the first match if the same pair appears more than once. updateBaseMapSource
        // uses the null to decide where title and description are written.
        Cursor cursor = db.rawQuery(
                "select * from " + TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_base_map_source = ? and language = ?", //$NON-NLS-1$ //$NON-NLS-2$
                new String[]{String.valueOf(baseMapSource.getId()), locale}
        );
        Integer id = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("id_default_base_map_source_title_and_description")); //$NON-NLS-1$
            }
            cursor.close();
        }
        return id;
    }

    public long addDefaultBaseMapSourceTitleAndDescription(long idBaseMapSource, String language, String title, String description) {
        // Opens the writable database for the private overload, which takes a db so that onUpgrade
        // can use it on the database being upgraded. SQLite assigns the localized row's own id.
        SQLiteDatabase db = getWritableDatabase();
        return addDefaultBaseMapSourceTitleAndDescription(db, idBaseMapSource, language, title, description);
    }

    private long addDefaultBaseMapSourceTitleAndDescription(SQLiteDatabase db, long idBaseMapSource, String language, String title, String description) {
        ContentValues values = new ContentValues();
        values.put("id_base_map_source", idBaseMapSource); //$NON-NLS-1$
        values.put("language", language); //$NON-NLS-1$
        values.put("title", title); //$NON-NLS-1$
        values.put("description", description); //$NON-NLS-1$
        return db.insert(TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION, null, values);
    }

    public long addDefaultBaseMapSourceTitleAndDescription(long idDefaultBaseMapSourceTitleAndDescription,
                                                           long idBaseMapSource, String language, String title, String description) {
        // Like the overload above, but with a primary key chosen by the caller; a key already in
        // use makes the insert return -1.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id_default_base_map_source_title_and_description", idDefaultBaseMapSourceTitleAndDescription); //$NON-NLS-1$
        values.put("id_base_map_source", idBaseMapSource); //$NON-NLS-1$
        values.put("language", language); //$NON-NLS-1$
        values.put("title", title); //$NON-NLS-1$
        values.put("description", description); //$NON-NLS-1$
        return db.insert(TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION, null, values);
    }

    public int updateDefaultBaseMapSourceTitleAndDescription(long idDefaultBaseMapSourceTitleAndDescription,
                                                             long idBaseMapSource, String language, String title, String description) {
        // Rewrites every column of the localized row found by its key, the key itself included
        // with the same value, so it can also move the row to another source or language. Returns
        // the number of rows changed.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id_default_base_map_source_title_and_description", idDefaultBaseMapSourceTitleAndDescription); //$NON-NLS-1$
        values.put("id_base_map_source", idBaseMapSource); //$NON-NLS-1$
        values.put("language", language); //$NON-NLS-1$
        values.put("title", title); //$NON-NLS-1$
        values.put("description", description); //$NON-NLS-1$
        return db.update(TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION, values, "id_default_base_map_source_title_and_description = ?", new String[]{String.valueOf(idDefaultBaseMapSourceTitleAndDescription)}); //$NON-NLS-1$
    }

    public void deleteDefaultBaseMapSourceTitlesAndDescriptions() {
        // Clears localized text for all base sources; reads then fall back to each row's own title
        // and description.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION, null, null);
    }

    public void deleteDefaultBaseMapSourceTitleAndDescription(long baseMapSourceId) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes this source's localized rows in every language.
        db.delete(TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION, "id_base_map_source = ?", new String[]{String.valueOf(baseMapSourceId)}); //$NON-NLS-1$
    }

    /**
     * Maps the cursor's current row by column name, so the column order of the select does not
     * matter but every column named here must exist. getColumnIndex returns -1 for a missing
     * column, and reading index -1 fails. Accepts both the localized queries and a plain "select
     * *".
     */
    public BaseMapSource createBaseMapSourceFromCursor(Cursor cursor) {
        long idBaseMapSource = cursor.getLong(cursor.getColumnIndex("id_base_map_source")); //$NON-NLS-1$
        String title = cursor.getString(cursor.getColumnIndex("title")); //$NON-NLS-1$
        String description = cursor.getString(cursor.getColumnIndex("description")); //$NON-NLS-1$
        int tileWidth = cursor.getInt(cursor.getColumnIndex("tile_width")); //$NON-NLS-1$
        int tileHeight = cursor.getInt(cursor.getColumnIndex("tile_height")); //$NON-NLS-1$
        int minZoomLevel = cursor.getInt(cursor.getColumnIndex("min_zoom_level")); //$NON-NLS-1$
        int maxZoomLevel = cursor.getInt(cursor.getColumnIndex("max_zoom_level")); //$NON-NLS-1$
        boolean isDisplayed = cursor.getInt(cursor.getColumnIndex("is_displayed")) != 0; //$NON-NLS-1$
        boolean isEditable = cursor.getInt(cursor.getColumnIndex("is_editable")) != 0; //$NON-NLS-1$
        int position = cursor.getInt(cursor.getColumnIndex("position")); //$NON-NLS-1$
        // valueOf throws IllegalArgumentException for a name that is not an enum constant, so the
        // stored text must match exactly, such as the seeded 'NORTH_WEST' or 'SOUTH_WEST'.
        TileSetOrigin tileSetOrigin = TileSetOrigin.valueOf(cursor.getString(cursor.getColumnIndex("tile_set_origin"))); //$NON-NLS-1$
        String coordinateReferenceSystem = cursor.getString(cursor.getColumnIndex("coordinate_reference_system")); //$NON-NLS-1$
        String attribution = cursor.getString(cursor.getColumnIndex("attribution")); //$NON-NLS-1$
        // The base table allows a null protocol, and the NONE row and several core rows are seeded
        // without one. The null check comes before valueOf, which throws NullPointerException on
        // null.
        Protocol protocol = cursor.getString(cursor.getColumnIndex("protocol")) == null ? null : Protocol.valueOf( //$NON-NLS-1$
                cursor.getString(cursor.getColumnIndex("protocol")) //$NON-NLS-1$
        );
        boolean isBulkDownloadAllowed = cursor.getInt(cursor.getColumnIndex("is_bulk_download_allowed")) != 0; //$NON-NLS-1$
        boolean isCachingAllowed = cursor.getInt(cursor.getColumnIndex("is_caching_allowed")) != 0; //$NON-NLS-1$
        String urlSchema = cursor.getString(cursor.getColumnIndex("url_schema")); //$NON-NLS-1$
        String userAgent = cursor.getString(cursor.getColumnIndex("user_agent")); //$NON-NLS-1$
        int minDownloadableZoomLevelIndex = cursor.getColumnIndex("min_downloadable_zoom_level"); //$NON-NLS-1$
        int maxDownloadableZoomLevelIndex = cursor.getColumnIndex("max_downloadable_zoom_level"); //$NON-NLS-1$
        // isNull is checked first because getInt cannot return null; keeping null separates "not
        // set" from 0.
        Integer minDownloadableZoomLevel = cursor.isNull(minDownloadableZoomLevelIndex) ? null : cursor.getInt(minDownloadableZoomLevelIndex);
        Integer maxDownloadableZoomLevel = cursor.isNull(maxDownloadableZoomLevelIndex) ? null : cursor.getInt(maxDownloadableZoomLevelIndex);
        BaseMapSource.Type type = BaseMapSource.Type.valueOf(cursor.getString(cursor.getColumnIndex("type"))); //$NON-NLS-1$
        String localizedTitle = null;
        String localizedDescription = null;
        // The localized columns exist only when the query added the subqueries. The -1 check lets
        // plain cursors through without localization.
        if (cursor.getColumnIndex("localized_title") != -1) { //$NON-NLS-1$
            localizedTitle = cursor.getString(cursor.getColumnIndex("localized_title")); //$NON-NLS-1$
        }
        if (cursor.getColumnIndex("localized_description") != -1) { //$NON-NLS-1$
            localizedDescription = cursor.getString(cursor.getColumnIndex("localized_description")); //$NON-NLS-1$
        }
        // A null localized value, meaning no row for the current language or a null column in that
        // row, falls back to the row's own text. For example, base id 1 shows 'Routes & Villes'
        // when the language is 'fr' and 'Streets & City map' otherwise.
        return new BaseMapSource(idBaseMapSource, localizedTitle == null ? title : localizedTitle,
                localizedDescription == null ? description : localizedDescription, new Size(tileWidth, tileHeight), minZoomLevel,
                maxZoomLevel, isDisplayed, isEditable, position, tileSetOrigin,
                coordinateReferenceSystem, attribution, protocol, isBulkDownloadAllowed,
                isCachingAllowed, urlSchema, userAgent, minDownloadableZoomLevel, maxDownloadableZoomLevel, type);
    }

    public ArrayList<OverlayMapSource> getOverlayMapSources() {
        SQLiteDatabase db = getReadableDatabase();
        // Overlay counterpart of getBaseMapSources: all overlays by position, with the same
        // localization subqueries, and an empty list when the table is empty.
        Cursor cursor = db
                .rawQuery(
                        "select s.*, (select title from " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_overlay_map_source = s.id_overlay_map_source and language = ?) as localized_title, (select description from " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_overlay_map_source = s.id_overlay_map_source and language = ?) as localized_description from " + TABLE_OVERLAY_MAP_SOURCE + " s order by position", //$NON-NLS-1$ //$NON-NLS-2$
                        new String[]{Utils.getLanguage(), Utils.getLanguage()}
                );
        ArrayList<OverlayMapSource> result = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(createOverlayMapSourceFromCursor(cursor));
            }
            cursor.close();
        }
        return result;
    }

    public OverlayMapSource getOverlayMapSourceWithId(long overlayMapSourceId) {
        SQLiteDatabase db = getReadableDatabase();
        // Binds the two language codes and then the id, in placeholder order. Returns null when
        // the id is absent.
        Cursor cursor = db
                .rawQuery(
                        "select s.*, (select title from " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_overlay_map_source = s.id_overlay_map_source and language = ?) as localized_title, (select description from " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_overlay_map_source = s.id_overlay_map_source and language = ?) as localized_description from " + TABLE_OVERLAY_MAP_SOURCE + " s where s.id_overlay_map_source = ? order by position", //$NON-NLS-1$ //$NON-NLS-2$
                        new String[]{Utils.getLanguage(), Utils.getLanguage(), String.valueOf(overlayMapSourceId)}
                );
        OverlayMapSource result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = createOverlayMapSourceFromCursor(cursor);
            }
            cursor.close();
        }
        return result;
    }

    public ArrayList<OverlayMapSource> getDisplayedOverlayMapSources() {
        ArrayList<OverlayMapSource> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Several overlays can be flagged as displayed at once. setOverlayMapSourceDisplayed
        // changes one row at a time and clears no others, so all flagged rows come back, in
        // position order.
        Cursor cursor = db
                .rawQuery(
                        "select s.*, (select title from " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_overlay_map_source = s.id_overlay_map_source and language = ?) as localized_title, (select description from " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_overlay_map_source = s.id_overlay_map_source and language = ?) as localized_description from " + TABLE_OVERLAY_MAP_SOURCE + " s where s.is_displayed = 1 order by position", //$NON-NLS-1$ //$NON-NLS-2$
                        new String[]{Utils.getLanguage(), Utils.getLanguage()}
                );
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(createOverlayMapSourceFromCursor(cursor));
            }
            cursor.close();
        }
        return result;
    }

    public long addOverlayMapSource(String title, String description, Size tileSize, int minZoomLevel, int maxZoomLevel,
                                    boolean isDisplayed, boolean isEditable, int position, TileSetOrigin tileSetOrigin, String coordinateReferenceSystem, String attribution,
                                    Protocol protocol, boolean isBulkDownloadAllowed, boolean isCachingAllowed, String urlSchema, String userAgent, Integer minDownloadableZoomLevel, Integer maxDownloadableZoomLevel, int zIndex) {
        // Inserts with an id assigned by SQLite and returns it, or -1 on failure. The overlay
        // table declares protocol NOT NULL, so passing a null protocol makes the insert fail and
        // return -1.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", title); //$NON-NLS-1$
        values.put("description", description); //$NON-NLS-1$
        values.put("tile_width", tileSize.getWidth()); //$NON-NLS-1$
        values.put("tile_height", tileSize.getHeight()); //$NON-NLS-1$
        values.put("min_zoom_level", minZoomLevel); //$NON-NLS-1$
        values.put("max_zoom_level", maxZoomLevel); //$NON-NLS-1$
        values.put("is_displayed", isDisplayed); //$NON-NLS-1$
        values.put("is_editable", isEditable); //$NON-NLS-1$
        values.put("position", position); //$NON-NLS-1$
        values.put("tile_set_origin", tileSetOrigin.name()); //$NON-NLS-1$
        values.put("coordinate_reference_system", coordinateReferenceSystem); //$NON-NLS-1$
        values.put("attribution", attribution); //$NON-NLS-1$
        values.put("protocol", protocol == null ? null : protocol.name()); //$NON-NLS-1$
        values.put("is_bulk_download_allowed", isBulkDownloadAllowed); //$NON-NLS-1$
        values.put("is_caching_allowed", isCachingAllowed); //$NON-NLS-1$
        values.put("url_schema", urlSchema); //$NON-NLS-1$
        values.put("user_agent", userAgent); //$NON-NLS-1$
        values.put("min_downloadable_zoom_level", minDownloadableZoomLevel); //$NON-NLS-1$
        values.put("max_downloadable_zoom_level", maxDownloadableZoomLevel); //$NON-NLS-1$
        values.put("z_index", zIndex); //$NON-NLS-1$
        return db.insert(TABLE_OVERLAY_MAP_SOURCE, null, values);
    }

    public long addOverlayMapSource(OverlayMapSource overlayMapSource) {
        // Writes the object's own id as the key, so it re-creates an overlay under a known id; a
        // duplicate id makes the insert return -1.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id_overlay_map_source", overlayMapSource.getId()); //$NON-NLS-1$
        values.put("title", overlayMapSource.getTitle()); //$NON-NLS-1$
        values.put("description", overlayMapSource.getDescription()); //$NON-NLS-1$
        values.put("tile_width", overlayMapSource.getTileSize().getWidth()); //$NON-NLS-1$
        values.put("tile_height", overlayMapSource.getTileSize().getHeight()); //$NON-NLS-1$
        values.put("min_zoom_level", overlayMapSource.getMinZoomLevel()); //$NON-NLS-1$
        values.put("max_zoom_level", overlayMapSource.getMaxZoomLevel()); //$NON-NLS-1$
        values.put("is_displayed", overlayMapSource.isDisplayed()); //$NON-NLS-1$
        values.put("is_editable", overlayMapSource.isEditable()); //$NON-NLS-1$
        values.put("position", overlayMapSource.getPosition()); //$NON-NLS-1$
        values.put("tile_set_origin", overlayMapSource.getTileSetOrigin().name()); //$NON-NLS-1$
        values.put("coordinate_reference_system", overlayMapSource.getCoordinateReferenceSystem()); //$NON-NLS-1$
        values.put("attribution", overlayMapSource.getAttribution()); //$NON-NLS-1$
        values.put("protocol", overlayMapSource.getProtocol() == null ? null : overlayMapSource.getProtocol().name()); //$NON-NLS-1$
        values.put("is_bulk_download_allowed", overlayMapSource.isBulkDownloadAllowed()); //$NON-NLS-1$
        values.put("is_caching_allowed", overlayMapSource.isCachingAllowed()); //$NON-NLS-1$
        values.put("url_schema", overlayMapSource.getUrlSchema()); //$NON-NLS-1$
        values.put("user_agent", overlayMapSource.getUserAgent()); //$NON-NLS-1$
        values.put("min_downloadable_zoom_level", overlayMapSource.getMinDownloadableZoomLevel()); //$NON-NLS-1$
        values.put("max_downloadable_zoom_level", overlayMapSource.getMaxDownloadableZoomLevel()); //$NON-NLS-1$
        values.put("z_index", overlayMapSource.getZIndex()); //$NON-NLS-1$
        return db.insert(TABLE_OVERLAY_MAP_SOURCE, null, values);
    }

    public void deleteOverlayMapSource(OverlayMapSource overlayMapSource) {
        // Delegates to the id overload using only the overlay's id.
        deleteOverlayMapSource(overlayMapSource.getId());
    }

    public void deleteOverlayMapSource(long overlayMapSourceId) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes only the overlay row; its localized rows remain until
        // deleteDefaultOverlayMapSourceTitleAndDescription is called.
        db.delete(TABLE_OVERLAY_MAP_SOURCE, "id_overlay_map_source = ?", new String[]{String.valueOf(overlayMapSourceId)}); //$NON-NLS-1$
    }

    public void deleteOverlayMapSources() {
        SQLiteDatabase db = getWritableDatabase();
        // Empties the overlay table. The seeded overlays return only if they are re-added, since
        // onCreate does not run again.
        db.delete(TABLE_OVERLAY_MAP_SOURCE, null, null);
    }

    public int updateOverlayMapSource(OverlayMapSource overlayMapSource) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Same split as updateBaseMapSource. If a localized row exists for the current language,
        // title and description go there and the overlay row keeps its own text; otherwise they
        // are written to the overlay row. All other columns, z_index included, are overwritten,
        // and the updated-row count is returned.
        Integer idDefaultTitleAndDesc = getDefaultOverlayMapSourceTitleAndDescriptionId(overlayMapSource, Utils.getLanguage());
        if (idDefaultTitleAndDesc == null) {
            values.put("title", overlayMapSource.getTitle()); //$NON-NLS-1$
            values.put("description", overlayMapSource.getDescription()); //$NON-NLS-1$
        } else {
            updateDefaultOverlayMapSourceTitleAndDescription(idDefaultTitleAndDesc, overlayMapSource.getId(), Utils.getLanguage(),
                    overlayMapSource.getTitle(), overlayMapSource.getDescription());
        }
        values.put("tile_width", overlayMapSource.getTileSize().getWidth()); //$NON-NLS-1$
        values.put("tile_height", overlayMapSource.getTileSize().getHeight()); //$NON-NLS-1$
        values.put("min_zoom_level", overlayMapSource.getMinZoomLevel()); //$NON-NLS-1$
        values.put("max_zoom_level", overlayMapSource.getMaxZoomLevel()); //$NON-NLS-1$
        values.put("is_displayed", overlayMapSource.isDisplayed()); //$NON-NLS-1$
        values.put("is_editable", overlayMapSource.isEditable()); //$NON-NLS-1$
        values.put("position", overlayMapSource.getPosition()); //$NON-NLS-1$
        values.put("tile_set_origin", overlayMapSource.getTileSetOrigin().name()); //$NON-NLS-1$
        values.put("coordinate_reference_system", overlayMapSource.getCoordinateReferenceSystem()); //$NON-NLS-1$
        values.put("attribution", overlayMapSource.getAttribution()); //$NON-NLS-1$
        values.put("protocol", overlayMapSource.getProtocol() == null ? null : overlayMapSource.getProtocol().name()); //$NON-NLS-1$
        values.put("is_bulk_download_allowed", overlayMapSource.isBulkDownloadAllowed()); //$NON-NLS-1$
        values.put("is_caching_allowed", overlayMapSource.isCachingAllowed()); //$NON-NLS-1$
        values.put("url_schema", overlayMapSource.getUrlSchema()); //$NON-NLS-1$
        values.put("user_agent", overlayMapSource.getUserAgent()); //$NON-NLS-1$
        values.put("min_downloadable_zoom_level", overlayMapSource.getMinDownloadableZoomLevel()); //$NON-NLS-1$
        values.put("max_downloadable_zoom_level", overlayMapSource.getMaxDownloadableZoomLevel()); //$NON-NLS-1$
        values.put("z_index", overlayMapSource.getZIndex()); //$NON-NLS-1$
        return db.update(TABLE_OVERLAY_MAP_SOURCE, values, "id_overlay_map_source = ?", new String[]{String.valueOf(overlayMapSource.getId())}); //$NON-NLS-1$
    }

    public void setOverlayMapSourceDisplayed(OverlayMapSource overlayMapSource, boolean isDisplayed) {
        // Changes only is_displayed on this one overlay and leaves every other row as it was.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_displayed", isDisplayed); //$NON-NLS-1$
        db.update(TABLE_OVERLAY_MAP_SOURCE, values, "id_overlay_map_source = ?", new String[]{String.valueOf(overlayMapSource.getId())}); //$NON-NLS-1$
    }

    public int getMaxEditableOverlayMapSourcePosition() {
        SQLiteDatabase db = getReadableDatabase();
        // Same as getMaxEditableBaseMapSourcePosition, over overlay rows: -1 only with no cursor
        // or no row, since an aggregate over no rows still yields one NULL row.
        Cursor cursor = db.rawQuery(
                "select max(position) as max_position from " + TABLE_OVERLAY_MAP_SOURCE + " where is_editable = 1", //$NON-NLS-1$ //$NON-NLS-2$
                null
        );
        int result = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("max_position")); //$NON-NLS-1$
            }
            cursor.close();
        }
        return result;
    }

    public Integer getDefaultOverlayMapSourceTitleAndDescriptionId(OverlayMapSource overlayMapSource, String locale) {
        SQLiteDatabase db = getReadableDatabase();
        // Returns the id of the localized row for this overlay and language, or null; if
        // duplicates exist, the first match wins.
        Cursor cursor = db.rawQuery(
                "select * from " + TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION + " where id_overlay_map_source = ? and language = ?", //$NON-NLS-1$ //$NON-NLS-2$
                new String[]{String.valueOf(overlayMapSource.getId()), locale}
        );
        Integer id = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("id_default_overlay_map_source_title_and_description")); //$NON-NLS-1$
            }
            cursor.close();
        }
        return id;
    }

    public long addDefaultOverlayMapSourceTitleAndDescripition(long idDefaultOverlayMapSourceTitleAndDescription,
                                                               long idOverlayMapSource, String language, String title, String description) {
        // Inserts a localized overlay row with a key chosen by the caller; a key already in use
        // makes the insert return -1.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id_default_overlay_map_source_title_and_description", idDefaultOverlayMapSourceTitleAndDescription); //$NON-NLS-1$
        values.put("id_overlay_map_source", idOverlayMapSource); //$NON-NLS-1$
        values.put("language", language); //$NON-NLS-1$
        values.put("title", title); //$NON-NLS-1$
        values.put("description", description); //$NON-NLS-1$
        return db.insert(TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION, null, values);
    }

    public int updateDefaultOverlayMapSourceTitleAndDescription(long idDefaultOverlayMapSourceTitleAndDescription,
                                                                long idOverlayMapSource, String language, String title, String description) {
        // Rewrites the localized overlay row with this key, the key included, and returns the
        // number of rows changed.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id_default_overlay_map_source_title_and_description", idDefaultOverlayMapSourceTitleAndDescription); //$NON-NLS-1$
        values.put("id_overlay_map_source", idOverlayMapSource); //$NON-NLS-1$
        values.put("language", language); //$NON-NLS-1$
        values.put("title", title); //$NON-NLS-1$
        values.put("description", description); //$NON-NLS-1$
        return db.update(TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION, values, "id_default_overlay_map_source_title_and_description = ?", new String[]{String.valueOf(idDefaultOverlayMapSourceTitleAndDescription)}); //$NON-NLS-1$
    }

    public void deleteDefaultOverlayMapSourceTitlesAndDescripitions() {
        // Clears localized text for every overlay, so reads fall back to each row's own title and
        // description.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION, null, null);
    }

    public void deleteDefaultOverlayMapSourceTitleAndDescription(long overlayMapSourceId) {
        // Deletes one overlay's localized rows in every language.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION, "id_overlay_map_source = ?", new String[]{String.valueOf(overlayMapSourceId)}); //$NON-NLS-1$
    }

    public OverlayMapSource createOverlayMapSourceFromCursor(Cursor cursor) {
        // Mirrors createBaseMapSourceFromCursor and adds z_index. Protocol is read with no null
        // check, relying on the overlay table's NOT NULL constraint, because valueOf on null
        // throws NullPointerException. The localized fallback works the same way.
        long idOverlayMapSource = cursor.getLong(cursor.getColumnIndex("id_overlay_map_source")); //$NON-NLS-1$
        String title = cursor.getString(cursor.getColumnIndex("title")); //$NON-NLS-1$
        String description = cursor.getString(cursor.getColumnIndex("description")); //$NON-NLS-1$
        int tileWidth = cursor.getInt(cursor.getColumnIndex("tile_width")); //$NON-NLS-1$
        int tileHeight = cursor.getInt(cursor.getColumnIndex("tile_height")); //$NON-NLS-1$
        int minZoomLevel = cursor.getInt(cursor.getColumnIndex("min_zoom_level")); //$NON-NLS-1$
        int maxZoomLevel = cursor.getInt(cursor.getColumnIndex("max_zoom_level")); //$NON-NLS-1$
        boolean isDisplayed = cursor.getInt(cursor.getColumnIndex("is_displayed")) != 0; //$NON-NLS-1$
        boolean isEditable = cursor.getInt(cursor.getColumnIndex("is_editable")) != 0; //$NON-NLS-1$
        int position = cursor.getInt(cursor.getColumnIndex("position")); //$NON-NLS-1$
        TileSetOrigin tileSetOrigin = TileSetOrigin.valueOf(cursor.getString(cursor.getColumnIndex("tile_set_origin"))); //$NON-NLS-1$
        String coordinateReferenceSystem = cursor.getString(cursor.getColumnIndex("coordinate_reference_system")); //$NON-NLS-1$
        String attribution = cursor.getString(cursor.getColumnIndex("attribution")); //$NON-NLS-1$
        Protocol protocol = Protocol.valueOf(cursor.getString(cursor.getColumnIndex("protocol"))); //$NON-NLS-1$
        boolean isBulkDownloadAllowed = cursor.getInt(cursor.getColumnIndex("is_bulk_download_allowed")) != 0; //$NON-NLS-1$
        boolean isCachingAllowed = cursor.getInt(cursor.getColumnIndex("is_caching_allowed")) != 0; //$NON-NLS-1$
        String urlSchema = cursor.getString(cursor.getColumnIndex("url_schema")); //$NON-NLS-1$
        String userAgent = cursor.getString(cursor.getColumnIndex("user_agent")); //$NON-NLS-1$
        int minDownloadableZoomLevelIndex = cursor.getColumnIndex("min_downloadable_zoom_level"); //$NON-NLS-1$
        int maxDownloadableZoomLevelIndex = cursor.getColumnIndex("max_downloadable_zoom_level"); //$NON-NLS-1$
        Integer minDownloadableZoomLevel = cursor.isNull(minDownloadableZoomLevelIndex) ? null : cursor.getInt(minDownloadableZoomLevelIndex);
        Integer maxDownloadableZoomLevel = cursor.isNull(maxDownloadableZoomLevelIndex) ? null : cursor.getInt(maxDownloadableZoomLevelIndex);
        int zIndex = cursor.getInt(cursor.getColumnIndex("z_index")); //$NON-NLS-1$
        String localizedTitle = null;
        String localizedDescription = null;
        if (cursor.getColumnIndex("localized_title") != -1) { //$NON-NLS-1$
            localizedTitle = cursor.getString(cursor.getColumnIndex("localized_title")); //$NON-NLS-1$
        }
        if (cursor.getColumnIndex("localized_description") != -1) { //$NON-NLS-1$
            localizedDescription = cursor.getString(cursor.getColumnIndex("localized_description")); //$NON-NLS-1$
        }
        return new OverlayMapSource(idOverlayMapSource, localizedTitle == null ? title : localizedTitle,
                localizedDescription == null ? description : localizedDescription, new Size(tileWidth, tileHeight),
                minZoomLevel, maxZoomLevel, isDisplayed, isEditable, position, tileSetOrigin,
                coordinateReferenceSystem, attribution, protocol, isBulkDownloadAllowed,
                isCachingAllowed, urlSchema, userAgent, minDownloadableZoomLevel, maxDownloadableZoomLevel, zIndex);
    }

    public ArrayList<OfflineMapSource> getOfflineMapSources() {
        SQLiteDatabase db = getReadableDatabase();
        // Orders by z_index and then by position. Offline rows have no localized text, so a plain
        // "select *" is enough.
        Cursor cursor = db.rawQuery(
                "select * from " + TABLE_OFFLINE_MAP_SOURCE + " order by z_index, position", //$NON-NLS-1$ //$NON-NLS-2$
                null
        );
        ArrayList<OfflineMapSource> result = new ArrayList<>();
        if (cursor != null) {
            OfflineMapSource offlineMapSource;
            while (cursor.moveToNext()) {
                offlineMapSource = createOfflineMapSourceFromCursor(cursor);
                // The file path is rebuilt from id and type, not stored. A missing file causes the
                // row to be deleted while reading and left out of the result, so calling this
                // method also prunes such rows.
                if (!offlineMapSource.getSourceFile().exists()) {
                    // deleteOfflineMapSource reads the row again by id before deleting it; the row
                    // is still in the table at this point, so that lookup finds it.
                    deleteOfflineMapSource(offlineMapSource);
                    continue;
                }
                result.add(offlineMapSource);
            }
            cursor.close();
        }

        return result;
    }

    public OfflineMapSource getOfflineMapSourceWithId(long id) {
        SQLiteDatabase db = getReadableDatabase();
        // Returns null when no row has the id. The ordering cannot change a lookup on the primary
        // key, which yields at most one row.
        Cursor cursor = db.rawQuery(
                "select * from " + TABLE_OFFLINE_MAP_SOURCE + " where id_offline_map_source = ? order by z_index, position", //$NON-NLS-1$ //$NON-NLS-2$
                new String[]{String.valueOf(id)}
        );

        OfflineMapSource result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = createOfflineMapSourceFromCursor(cursor);
            }
            cursor.close();
        }

        return result;
    }

    public ArrayList<OfflineMapSource> getDisplayedOfflineMapSources() {
        // The default order is by position only, unlike getOfflineMapSources, which sorts by
        // z_index first.
        return getDisplayedOfflineMapSources("position"); //$NON-NLS-1$
    }

    public ArrayList<OfflineMapSource> getDisplayedOfflineMapSources(String orderBy) {
        SQLiteDatabase db = getReadableDatabase();
        // orderBy becomes the ORDER BY clause text, such as "position" or "z_index, position".
        // Empty group-by and having strings add no clauses. Rows whose file is missing are pruned
        // as in getOfflineMapSources.
        Cursor cursor = db.query(TABLE_OFFLINE_MAP_SOURCE, new String[]{"*"}, "is_displayed = ?", new String[]{String.valueOf(1)}, "", "", orderBy); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ArrayList<OfflineMapSource> result = new ArrayList<>();
        if (cursor != null) {
            OfflineMapSource offlineMapSource;
            while (cursor.moveToNext()) {
                offlineMapSource = createOfflineMapSourceFromCursor(cursor);
                if (!offlineMapSource.getSourceFile().exists()) {
                    deleteOfflineMapSource(offlineMapSource);
                    continue;
                }
                result.add(offlineMapSource);
            }
            cursor.close();
        }

        return result;
    }

    public OfflineMapSource addOfflineMapSource(String title, String description, Size tileSize, int minZoomLevel, int maxZoomLevel,
                                                boolean isDisplayed, boolean isEditable, int position, TileSetOrigin tileSetOrigin,
                                                String coordinateReferenceSystem, String attribution, int zIndex, OfflineMapSource.Type type, double south, double west, double north, double east) {

        // Inserts the row, then builds the returned object from the arguments plus the new id
        // without reading the row back. The map file is not created here; only its expected path
        // is computed.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("title", title); //$NON-NLS-1$
        values.put("description", description); //$NON-NLS-1$
        values.put("tile_width", tileSize.getWidth()); //$NON-NLS-1$
        values.put("tile_height", tileSize.getHeight()); //$NON-NLS-1$
        values.put("min_zoom_level", minZoomLevel); //$NON-NLS-1$
        values.put("max_zoom_level", maxZoomLevel); //$NON-NLS-1$
        values.put("is_displayed", isDisplayed); //$NON-NLS-1$
        values.put("is_editable", isEditable); //$NON-NLS-1$
        values.put("position", position); //$NON-NLS-1$
        values.put("tile_set_origin", tileSetOrigin.name()); //$NON-NLS-1$
        values.put("coordinate_reference_system", coordinateReferenceSystem); //$NON-NLS-1$
        values.put("attribution", attribution); //$NON-NLS-1$
        values.put("z_index", zIndex); //$NON-NLS-1$
        values.put("type", type.name()); //$NON-NLS-1$
        values.put("south", south); //$NON-NLS-1$
        values.put("west", west); //$NON-NLS-1$
        values.put("north", north); //$NON-NLS-1$
        values.put("east", east); //$NON-NLS-1$
        // The returned rowid is also id_offline_map_source, because that INTEGER PRIMARY KEY
        // aliases the rowid. The file name below is derived from it, and a failed insert gives -1.
        long id = db.insert(TABLE_OFFLINE_MAP_SOURCE, null, values);
        File sourceFile = new File(
                FileSystemHelper.getMapsFolder(_context),
                FileSystemHelper.generateMapName(id, type)
        );

        return new OfflineMapSource(id, title, description, tileSize, minZoomLevel, maxZoomLevel,
                isDisplayed, isEditable, position, tileSetOrigin, coordinateReferenceSystem, attribution, zIndex, type, south, west, north, east,
                sourceFile);
    }

    public long addOfflineMapSource(OfflineMapSource offlineMapSource) {
        // Does not write the object's id, so SQLite assigns a new one and returns it. The result
        // can differ from offlineMapSource.getId(), and the file path, which is derived from the
        // id, differs with it.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("title", offlineMapSource.getTitle()); //$NON-NLS-1$
        values.put("description", offlineMapSource.getDescription()); //$NON-NLS-1$
        values.put("tile_width", offlineMapSource.getTileSize().getWidth()); //$NON-NLS-1$
        values.put("tile_height", offlineMapSource.getTileSize().getHeight()); //$NON-NLS-1$
        values.put("min_zoom_level", offlineMapSource.getMinZoomLevel()); //$NON-NLS-1$
        values.put("max_zoom_level", offlineMapSource.getMaxZoomLevel()); //$NON-NLS-1$
        values.put("is_displayed", offlineMapSource.isDisplayed()); //$NON-NLS-1$
        values.put("is_editable", offlineMapSource.isEditable()); //$NON-NLS-1$
        values.put("position", offlineMapSource.getPosition()); //$NON-NLS-1$
        values.put("tile_set_origin", offlineMapSource.getTileSetOrigin().name()); //$NON-NLS-1$
        values.put("coordinate_reference_system", offlineMapSource.getCoordinateReferenceSystem()); //$NON-NLS-1$
        values.put("attribution", offlineMapSource.getAttribution()); //$NON-NLS-1$
        values.put("z_index", offlineMapSource.getZIndex()); //$NON-NLS-1$
        values.put("type", offlineMapSource.getType().name()); //$NON-NLS-1$
        values.put("south", offlineMapSource.getSouth()); //$NON-NLS-1$
        values.put("west", offlineMapSource.getWest()); //$NON-NLS-1$
        values.put("north", offlineMapSource.getNorth()); //$NON-NLS-1$
        values.put("east", offlineMapSource.getEast()); //$NON-NLS-1$

        return db.insert(TABLE_OFFLINE_MAP_SOURCE, null, values);
    }

    public void deleteOfflineMapSource(OfflineMapSource offlineMapSource) {
        // Delegates to the id overload, which also removes the map file.
        deleteOfflineMapSource(offlineMapSource.getId());
    }

    public void deleteOfflineMapSource(long offlineMapSourceId) {
        // Reads the row before deleting it, because the file path depends on the row's id and
        // type; after the delete there would be nothing to read. The row is removed first, then
        // the file if it exists.
        OfflineMapSource offlineMapSource = getOfflineMapSourceWithId(offlineMapSourceId);

        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_OFFLINE_MAP_SOURCE, "id_offline_map_source = ?", new String[]{String.valueOf(offlineMapSourceId)}); //$NON-NLS-1$

        File mapFile = offlineMapSource.getSourceFile();
        if (mapFile.exists()) {
            mapFile.delete();
        }
    }

    public void deleteOfflineMapSources() {
        // getOfflineMapSources already deletes rows whose file is missing, so only rows with
        // existing files reach this loop; each is then deleted along with its file. Calling
        // getWritableDatabase inside the loop returns the helper's cached database each time.
        ArrayList<OfflineMapSource> offlineMapSources = getOfflineMapSources();
        for (OfflineMapSource offlineMapSource : offlineMapSources) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE_OFFLINE_MAP_SOURCE, "id_offline_map_source = ?", new String[]{String.valueOf(offlineMapSource.getId())}); //$NON-NLS-1$

            File mapFile = offlineMapSource.getSourceFile();
            if (mapFile.exists()) {
                mapFile.delete();
            }
        }
    }

    public int updateOfflineMapSource(OfflineMapSource offlineMapSource) {
        SQLiteDatabase db = getWritableDatabase();
        // Overwrites every column except the id and is_editable, so is_editable keeps its stored
        // value. The file name is derived from id and type, so writing a different type makes
        // later reads look for a file under another name.
        ContentValues values = new ContentValues();
        values.put("title", offlineMapSource.getTitle()); //$NON-NLS-1$
        values.put("description", offlineMapSource.getDescription()); //$NON-NLS-1$
        values.put("tile_width", offlineMapSource.getTileSize().getWidth()); //$NON-NLS-1$
        values.put("tile_height", offlineMapSource.getTileSize().getHeight()); //$NON-NLS-1$
        values.put("min_zoom_level", offlineMapSource.getMinZoomLevel()); //$NON-NLS-1$
        values.put("max_zoom_level", offlineMapSource.getMaxZoomLevel()); //$NON-NLS-1$
        values.put("is_displayed", offlineMapSource.isDisplayed()); //$NON-NLS-1$
        values.put("position", offlineMapSource.getPosition()); //$NON-NLS-1$
        values.put("tile_set_origin", offlineMapSource.getTileSetOrigin().name()); //$NON-NLS-1$
        values.put("coordinate_reference_system", offlineMapSource.getCoordinateReferenceSystem()); //$NON-NLS-1$
        values.put("attribution", offlineMapSource.getAttribution()); //$NON-NLS-1$
        values.put("z_index", offlineMapSource.getZIndex()); //$NON-NLS-1$
        values.put("type", offlineMapSource.getType().name()); //$NON-NLS-1$
        values.put("south", offlineMapSource.getSouth()); //$NON-NLS-1$
        values.put("west", offlineMapSource.getWest()); //$NON-NLS-1$
        values.put("north", offlineMapSource.getNorth()); //$NON-NLS-1$
        values.put("east", offlineMapSource.getEast()); //$NON-NLS-1$

        // Matches on the primary key; returns 1 if the row exists, 0 otherwise.
        return db.update(TABLE_OFFLINE_MAP_SOURCE, values, "id_offline_map_source = ?", new String[]{String.valueOf(offlineMapSource.getId())}); //$NON-NLS-1$
    }

    public void setOfflineMapSourceDisplayed(OfflineMapSource offlineMapSource, boolean isDisplayed) {
        // Changes only is_displayed on this row; several offline sources can be displayed
        // together.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_displayed", isDisplayed); //$NON-NLS-1$
        db.update(TABLE_OFFLINE_MAP_SOURCE, values, "id_offline_map_source = ?", new String[]{String.valueOf(offlineMapSource.getId())}); //$NON-NLS-1$
    }

    public int getMaxOfflineMapSourcePosition() {
        SQLiteDatabase db = getReadableDatabase();
        // Takes the highest position over all offline rows, editable or not, unlike the base and
        // overlay versions, which count only editable rows. -1 stays only when no cursor or row
        // comes back.
        Cursor cursor = db.rawQuery(
                "select max(position) as max_position from " + TABLE_OFFLINE_MAP_SOURCE, //$NON-NLS-1$
                null
        );
        int result = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("max_position")); //$NON-NLS-1$
            }
            cursor.close();
        }
        return result;
    }

    public OfflineMapSource createOfflineMapSourceFromCursor(Cursor cursor) {
        // Builds an OfflineMapSource from the current row. Booleans use "!= 0" like the other
        // readers. The file is not stored in the table but rebuilt from the maps folder of the
        // static context and a name generated from id and type.
        long idOfflineMapSource = cursor.getLong(cursor.getColumnIndex("id_offline_map_source")); //$NON-NLS-1$
        String title = cursor.getString(cursor.getColumnIndex("title")); //$NON-NLS-1$
        String description = cursor.getString(cursor.getColumnIndex("description")); //$NON-NLS-1$
        int tileWidth = cursor.getInt(cursor.getColumnIndex("tile_width")); //$NON-NLS-1$
        int tileHeight = cursor.getInt(cursor.getColumnIndex("tile_height")); //$NON-NLS-1$
        int minZoomLevel = cursor.getInt(cursor.getColumnIndex("min_zoom_level")); //$NON-NLS-1$
        int maxZoomLevel = cursor.getInt(cursor.getColumnIndex("max_zoom_level")); //$NON-NLS-1$
        boolean isDisplayed = cursor.getInt(cursor.getColumnIndex("is_displayed")) != 0; //$NON-NLS-1$
        boolean isEditable = cursor.getInt(cursor.getColumnIndex("is_editable")) != 0; //$NON-NLS-1$
        int position = cursor.getInt(cursor.getColumnIndex("position")); //$NON-NLS-1$
        TileSetOrigin tileSetOrigin = TileSetOrigin.valueOf(cursor.getString(cursor.getColumnIndex("tile_set_origin"))); //$NON-NLS-1$
        String coordinateReferenceSystem = cursor.getString(cursor.getColumnIndex("coordinate_reference_system")); //$NON-NLS-1$
        String attribution = cursor.getString(cursor.getColumnIndex("attribution")); //$NON-NLS-1$
        int zIndex = cursor.getInt(cursor.getColumnIndex("z_index")); //$NON-NLS-1$
        OfflineMapSource.Type type = OfflineMapSource.Type.valueOf(cursor.getString(cursor.getColumnIndex("type"))); //$NON-NLS-1$
        double south = cursor.getDouble(cursor.getColumnIndex("south")); //$NON-NLS-1$
        double west = cursor.getDouble(cursor.getColumnIndex("west")); //$NON-NLS-1$
        double north = cursor.getDouble(cursor.getColumnIndex("north")); //$NON-NLS-1$
        double east = cursor.getDouble(cursor.getColumnIndex("east")); //$NON-NLS-1$
        File sourceFile = new File(
                FileSystemHelper.getMapsFolder(_context),
                FileSystemHelper.generateMapName(idOfflineMapSource, type)
        );
        return new OfflineMapSource(idOfflineMapSource, title, description, new Size(tileWidth, tileHeight), minZoomLevel,
                maxZoomLevel, isDisplayed, isEditable, position, tileSetOrigin, coordinateReferenceSystem,
                attribution, zIndex, type, south, west, north, east, sourceFile);
    }

    public ArrayList<SearchHistoryItem> getSearchHistoryItems() {
        // -1 is passed through as the limit, and in SQLite a negative LIMIT means no upper bound,
        // so this returns the whole history, newest first.
        return getSearchHistoryItems(-1);
    }

    public ArrayList<SearchHistoryItem> getSearchHistoryItems(int limit) {
        SQLiteDatabase db = getReadableDatabase();
        // limit is appended into the SQL as text; 0 gives an empty list. Rows come back newest
        // first because the date strings sort in time order.
        Cursor cursor = db
                .rawQuery(
                        "select * from " + TABLE_SEARCH_HISTORY_ITEM + " order by date desc limit " + limit, //$NON-NLS-1$ //$NON-NLS-2$
                        null
                );
        ArrayList<SearchHistoryItem> result = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("id_search_history_item")); //$NON-NLS-1$
                Date date = null;
                try {
                    // A date string that df cannot parse is logged, and the item keeps a null date
                    // instead of being skipped.
                    date = df.parse(cursor.getString(cursor.getColumnIndex("date"))); //$NON-NLS-1$
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String title = cursor.getString(cursor.getColumnIndex("title")); //$NON-NLS-1$
                String description = cursor.getString(cursor.getColumnIndex("description")); //$NON-NLS-1$
                String placeId = cursor.getString(cursor.getColumnIndex("place_id")); //$NON-NLS-1$
                String attribution = cursor.getString(cursor.getColumnIndex("attribution")); //$NON-NLS-1$
                // latitude and longitude are NOT NULL columns, so getDouble always has a stored
                // value here. They are boxed as Double to fit the SearchHistoryItem constructor.
                Double latitude = cursor.getDouble(cursor.getColumnIndex("latitude")); //$NON-NLS-1$
                Double longitude = cursor.getDouble(cursor.getColumnIndex("longitude")); //$NON-NLS-1$
                String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number")); //$NON-NLS-1$
                String websiteUrl = cursor.getString(cursor.getColumnIndex("website_url")); //$NON-NLS-1$
                result.add(new SearchHistoryItem(id, date, title, description, placeId, attribution, latitude, longitude, phoneNumber, websiteUrl));
            }
            cursor.close();
        }
        return result;
    }

    public long addSearchHistoryItem(Date date, String title, String description, String placeId, String attribution, Double latitude, Double longitude, String phoneNumber, String websiteUrl) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The date is stored as text through df, which keeps "order by date" in time order. A null
        // date makes df.format throw before anything is written. Null latitude or longitude breaks
        // the NOT NULL constraint, and insert then returns -1.
        values.put("date", df.format(date)); //$NON-NLS-1$
        values.put("title", title); //$NON-NLS-1$
        values.put("description", description); //$NON-NLS-1$
        values.put("place_id", placeId); //$NON-NLS-1$
        values.put("attribution", attribution); //$NON-NLS-1$
        values.put("latitude", latitude); //$NON-NLS-1$
        values.put("longitude", longitude); //$NON-NLS-1$
        values.put("phone_number", phoneNumber); //$NON-NLS-1$
        values.put("website_url", websiteUrl); //$NON-NLS-1$
        return db.insert(TABLE_SEARCH_HISTORY_ITEM, null, values);
    }

    public long addSearchHistoryItem(SearchHistoryItem searchHistoryItem) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Writes the item's own id as well, restoring it under a known key; a duplicate id makes
        // insert return -1.
        values.put("id_search_history_item", searchHistoryItem.getId()); //$NON-NLS-1$
        values.put("date", df.format(searchHistoryItem.getDate())); //$NON-NLS-1$
        values.put("title", searchHistoryItem.getTitle()); //$NON-NLS-1$
        values.put("description", searchHistoryItem.getDescription()); //$NON-NLS-1$
        values.put("place_id", searchHistoryItem.getPlaceId()); //$NON-NLS-1$
        values.put("attribution", searchHistoryItem.getAttribution()); //$NON-NLS-1$
        values.put("latitude", searchHistoryItem.getLatitude()); //$NON-NLS-1$
        values.put("longitude", searchHistoryItem.getLongitude()); //$NON-NLS-1$
        values.put("phone_number", searchHistoryItem.getPhoneNumber()); //$NON-NLS-1$
        values.put("website_url", searchHistoryItem.getWebsiteUrl()); //$NON-NLS-1$
        return db.insert(TABLE_SEARCH_HISTORY_ITEM, null, values);
    }

    public int updateSearchHistoryItem(SearchHistoryItem searchHistoryItem) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Every column except the id is rewritten, the date included, so changing an item's date
        // moves it within the newest-first order. Returns the number of rows changed.
        values.put("date", df.format(searchHistoryItem.getDate())); //$NON-NLS-1$
        values.put("title", searchHistoryItem.getTitle()); //$NON-NLS-1$
        values.put("description", searchHistoryItem.getDescription()); //$NON-NLS-1$
        values.put("place_id", searchHistoryItem.getPlaceId()); //$NON-NLS-1$
        values.put("attribution", searchHistoryItem.getAttribution()); //$NON-NLS-1$
        values.put("latitude", searchHistoryItem.getLatitude()); //$NON-NLS-1$
        values.put("longitude", searchHistoryItem.getLongitude()); //$NON-NLS-1$
        values.put("phone_number", searchHistoryItem.getPhoneNumber()); //$NON-NLS-1$
        values.put("website_url", searchHistoryItem.getWebsiteUrl()); //$NON-NLS-1$
        return db.update(TABLE_SEARCH_HISTORY_ITEM, values, "id_search_history_item = ?", new String[]{String.valueOf(searchHistoryItem.getId())}); //$NON-NLS-1$
    }

    /**
     * Searches if an item in the history exists with the given title
     *
     * @param title the title to search for
     * @return true if item found
     */
    public boolean containsSearchHistoryItemWith3Words(String title) {
        SQLiteDatabase db = getReadableDatabase();
        // An exact match on the whole title. SQLite's default binary comparison is case-sensitive,
        // so "Park" and "park" count as different titles.
        Cursor cursor = db.rawQuery(
                "select id_search_history_item from " + TABLE_SEARCH_HISTORY_ITEM //$NON-NLS-1$
                        + " where title = ? ", //$NON-NLS-1$
                new String[]{title}
        );
        boolean result = false;
        if (cursor != null) {
            // On a fresh cursor, moveToNext reports whether at least one row came back. Only the
            // id column is selected because no values are read.
            result = cursor.moveToNext();
            cursor.close();
        }
        return result;
    }

    /**
     * Searches if an item in the history exists with the given place id
     *
     * @param placeId the place id to search for
     * @return true if item found
     */
    public boolean containsSearchHistoryItemWithPlaceId(String placeId) {
        SQLiteDatabase db = getReadableDatabase();
        // A row whose place_id is NULL never matches, since "= ?" is never true against NULL. Like
        // the title check, this is an exact, case-sensitive comparison.
        Cursor cursor = db.rawQuery(
                "select id_search_history_item, place_id from " + TABLE_SEARCH_HISTORY_ITEM //$NON-NLS-1$
                        + " where place_id = ? ", //$NON-NLS-1$
                new String[]{placeId}
        );
        boolean result = false;
        if (cursor != null) {
            result = cursor.moveToNext();
            cursor.close();
        }
        return result;
    }

    /**
     * Removes all elements from the history.
     */
    public void clearSearchHistory() {
        final SQLiteDatabase database = this.getWritableDatabase();
        // Deletes every history row; the table itself remains.
        database.delete(TABLE_SEARCH_HISTORY_ITEM, null, null);
    }

    /**
     * Search in history items with the given search and returns the limited number of
     * elements expected.
     *
     * @param search the string to search for
     * @param limit  the count of item to return
     * @return an ArrayList of history elements
     */
    public ArrayList<SearchHistoryItem> searchInHistory(String search, int limit) {
        SQLiteDatabase db = getReadableDatabase();
        // Splits on single whitespace characters. "a  b" yields an empty middle token, and "" or
        // text with leading whitespace also yields an empty token. Trailing empty tokens are
        // dropped. An empty token becomes "%%", which matches any row.
        String[] searchSplit = search.split("\\s"); //$NON-NLS-1$
        // One bound parameter per token, matching the single placeholder each loop pass appends.
        String[] params = new String[searchSplit.length];
        final StringBuilder query = new StringBuilder();
        query.append("select * from ") //$NON-NLS-1$
                .append(TABLE_SEARCH_HISTORY_ITEM)
                .append(" where"); //$NON-NLS-1$
        // Each word adds one condition joined with "and", so every word must appear. For "north
        // station", the params are "%north%" and "%station%", and the clause reads "title || ' '
        // || ifnull(description, '') like ? and title || ' ' || ifnull(description, '') like ?".
        for (int i = 0; i < searchSplit.length; i++) {
            // Wrapping each token in % on both sides lets it match anywhere in the combined text,
            // even inside a longer word: "sta" matches "station". Ordinary SQLite LIKE ignores
            // case for ASCII letters, so "North" also matches "north".
            params[i] = "%" + searchSplit[i] + "%"; //$NON-NLS-1$ //$NON-NLS-2$
            // ifnull keeps rows with a NULL description searchable by title, because concatenating
            // NULL with || makes the whole expression NULL and LIKE would then fail.
            query.append(" title || ' ' || ifnull(description, '') like ?"); //$NON-NLS-1$
            // " and" goes only between conditions, never after the last, so the WHERE clause stays
            // well formed.
            if (i < searchSplit.length - 1) {
                query.append(" and"); //$NON-NLS-1$
            }
        }
        // A limit of -1 returns every match. Rows are read back as in getSearchHistoryItems, with
        // an unparseable date becoming null.
        query.append(" order by date desc limit "); //$NON-NLS-1$
        query.append(limit);
        Cursor cursor = db.rawQuery(query.toString(), params);
        ArrayList<SearchHistoryItem> result = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("id_search_history_item")); //$NON-NLS-1$
                Date date = null;
                try {
                    date = df.parse(cursor.getString(cursor.getColumnIndex("date"))); //$NON-NLS-1$
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String title = cursor.getString(cursor.getColumnIndex("title")); //$NON-NLS-1$
                String description = cursor.getString(cursor.getColumnIndex("description")); //$NON-NLS-1$
                String placeId = cursor.getString(cursor.getColumnIndex("place_id")); //$NON-NLS-1$
                String attribution = cursor.getString(cursor.getColumnIndex("attribution")); //$NON-NLS-1$
                Double latitude = cursor.getDouble(cursor.getColumnIndex("latitude")); //$NON-NLS-1$
                Double longitude = cursor.getDouble(cursor.getColumnIndex("longitude")); //$NON-NLS-1$
                String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number")); //$NON-NLS-1$
                String websiteUrl = cursor.getString(cursor.getColumnIndex("website_url")); //$NON-NLS-1$
                result.add(new SearchHistoryItem(id, date, title, description, placeId, attribution, latitude, longitude, phoneNumber, websiteUrl));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Remove elements from the history so that only the given number of elements remain.
     *
     * @param elementsLeft the number of elements to keep in history
     * @return true if the delete query returned a row
     */
    public boolean limitHistorySize(int elementsLeft) {
        SQLiteDatabase db = getReadableDatabase();
        // Keeps the newest elementsLeft rows. The subquery sorts by date descending, skips
        // elementsLeft rows with OFFSET, and "limit -1" takes all the rest, which are then
        // deleted. For example, 25 rows with elementsLeft 20 delete the 5 oldest, while 10 rows
        // delete nothing. rowid is the same value as id_search_history_item, which aliases it.
        final String query = "delete from " + TABLE_SEARCH_HISTORY_ITEM + " where rowid in (select rowid from SEARCH_HISTORY_ITEM order by date desc limit -1 offset " + elementsLeft + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // rawQuery is lazy: SQLite carries out the statement only when the cursor is first
        // stepped, so the moveToNext below is what performs the delete.
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Returns the number of elements in the history.
     *
     * @return the number of elements in history
     */
    public int getHistorySize() {
        SQLiteDatabase db = getReadableDatabase();
        // count(*) always yields exactly one row, so 0 comes back only for an empty table or when
        // there is no cursor.
        Cursor cursor = db.rawQuery(
                "select count(*) as count from " + TABLE_SEARCH_HISTORY_ITEM, //$NON-NLS-1$
                null
        );
        int result = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("count")); //$NON-NLS-1$
            }
            cursor.close();
        }
        return result;
    }
}
