/*
 * Runs a bulk tile download as a started foreground service. onStartCommand shows a progress
 * notification, then a worker thread reads the area, zoom range and source from the intent extras
 * and writes the fetched tiles into an MBTiles file inside one transaction. On success it commits
 * and registers or updates the map; otherwise it rolls back. The base source and the map record
 * live either in the app's SQLite store or in a plugin, chosen by comparing the package extra with
 * the app's own package name. The _cancelled and _failed flags are shared between the main thread
 * (onDestroy, reached through the notification's cancel receiver) and the worker, which checks
 * them at each loop step.
 */
package com.at.ewalk.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.at.ewalk.R;
import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.utils.MbTilesHelper;
import com.at.ewalk.utils.Size;
import com.at.ewalk.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.acra.ACRA;

public class BulkDownloadService extends Service {

    /** ***********************************************************************************************
     * Constants
     */
    public static final int BULK_DOWNLOAD_RUNNING_NOTIFICATION = 1;
    /**
     * Two IDs are used so the finished notice is posted separately from the running progress
     * notification.
     */
    public static final int BULK_DOWNLOAD_FINISHED_NOTIFICATION = 2;

    /**
     * Local broadcast action, sent only after a successful commit.
     */
    public static final String BULK_DOWNLOAD_FINISHED_BROADCAST = "BULK_DOWNLOAD_FINISHED_BROADCAST";

    /**
     * Extra key that carries the resulting map id to MainActivity from the finished notification.
     */
    public static final String EXTRA_MAP_ID = "EXTRA_MAP_ID";

    /**
     * Keys of the extras that downloadTiles reads from the start intent.
     */
    public static final String ADD_TO_EXISTING_MAP = "ADD_TO_EXISTING_MAP";
    public static final String MAP_ID = "MAP_ID";
    public static final String MAP_NAME = "MAP_NAME";
    public static final String BASE_MAP_SOURCE_ID = "BASE_MAP_SOURCE_ID";
    public static final String BASE_MAP_SOURCE_PACKAGE = "BASE_MAP_SOURCE_PACKAGE";
    public static final String MIN_ZOOM_LEVEL = "MIN_ZOOM_LEVEL";
    public static final String MAX_ZOOM_LEVEL = "MAX_ZOOM_LEVEL";
    public static final String TILE_WIDTH = "TILE_WIDTH";
    public static final String TILE_HEIGHT = "TILE_HEIGHT";
    public static final String TOP_LEFT_X = "TOP_LEFT_X";
    public static final String TOP_LEFT_Y = "TOP_LEFT_Y";
    public static final String BOTTOM_RIGHT_X = "BOTTOM_RIGHT_X";
    public static final String BOTTOM_RIGHT_Y = "BOTTOM_RIGHT_Y";
    public static final String TILE_SET_ORIGIN = "TILE_SET_ORIGIN";
    public static final String TILE_COUNT = "TILE_COUNT";


    /** ***********************************************************************************************
     * Private fields
     */
    private boolean _cancelled;
    /**
     * Set by the worker on a missing protocol, an IOException or any RuntimeException in the loop;
     * it selects rollback and the failure notice.
     */
    private boolean _failed;

    /**
     * Created in startNotification; publishNotificationProgress updates the builder and reposts
     * it, so startNotification must run first.
     */
    private NotificationManager _notificationManager;
    private NotificationCompat.Builder _notificationBuilder;

    /**
     * Id of the created or updated map, set only on success and read by showFinishedNotification;
     * otherwise it keeps its previous value, 0 for a fresh instance.
     */
    private long _mapId;


    /** ***********************************************************************************************
     * Overridden methods
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // Raising the flag lets the worker leave its loops and roll back the transaction instead
        // of committing.
        _cancelled = true;
        stopSelf();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The notification is built on the main thread before the worker starts, because the
        // worker posts progress through the same builder.
        startNotification();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flags belong to the service instance, so each run clears what a previous run
                // left.
                _cancelled = false;
                _failed = false;

                downloadTiles(intent);

                // Reached only if downloadTiles returns; an exception thrown out of it skips both
                // the notice and stopSelf.
                showFinishedNotification();

                stopSelf();
            }
        });
        t.start();

        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return Service.START_NOT_STICKY;
    }


    /** ***********************************************************************************************
     * Private methods
     */
    private void downloadTiles(final Intent intent) {
        boolean addToExistingMap = intent.getExtras().getBoolean(ADD_TO_EXISTING_MAP);

        String mapName = null;
        Long mapId = null;
        // Only one of the two is filled: mapId when extending an existing map, mapName when
        // creating a new one.
        if(addToExistingMap)
            mapId = intent.getExtras().getLong(MAP_ID);
        else
            mapName = intent.getExtras().getString(MAP_NAME);

        long baseMapSourceId = intent.getExtras().getLong(BASE_MAP_SOURCE_ID);
        int minZoomLevel = intent.getExtras().getInt(MIN_ZOOM_LEVEL);
        int maxZoomLevel = intent.getExtras().getInt(MAX_ZOOM_LEVEL);
        int tileWidth = intent.getExtras().getInt(TILE_WIDTH);
        int tileHeight = intent.getExtras().getInt(TILE_HEIGHT);
        int topLeftX = intent.getExtras().getInt(TOP_LEFT_X);
        int topLeftY = intent.getExtras().getInt(TOP_LEFT_Y);
        int bottomRightX = intent.getExtras().getInt(BOTTOM_RIGHT_X);
        int bottomRightY = intent.getExtras().getInt(BOTTOM_RIGHT_Y);
        // Caller-supplied total across all zoom levels, used only as the denominator of the
        // progress percentage.
        long tileCount = intent.getExtras().getLong(TILE_COUNT);



        // Bounds come from the tile corners at the minimum zoom. The +1 takes the far edge of the
        // last row and column; for example, south is the top edge of the row below bottomRightY.
        double south = Utils.tileYToLatitude(bottomRightY + 1, minZoomLevel);
        double west = Utils.tileXToLongitude(topLeftX, minZoomLevel);
        double north = Utils.tileYToLatitude(topLeftY, minZoomLevel);
        double east = Utils.tileXToLongitude(bottomRightX + 1, minZoomLevel);

        String baseMapSourcePackage = intent.getExtras().getString(BASE_MAP_SOURCE_PACKAGE);
        BaseMapSource baseMapSource = null;
        // The source is looked up in the local database when the package is the app's own.
        // Otherwise it comes from a plugin that declares PROVIDE_BASE_MAP_SOURCES.
        if(getApplicationContext().getPackageName().equals(baseMapSourcePackage)) {
            baseMapSource =
                    SQLiteHelper.getInstance(this).getBaseMapSourceWithId(baseMapSourceId);
        }
        else if(PluginsHelper.getInstance(this).getPluginCapabilities(baseMapSourcePackage)
                .contains(PluginsHelper.PluginCapability.PROVIDE_BASE_MAP_SOURCES)) {
            BaseMapSource mapSource = PluginsHelper.getInstance(this)
                    .getBaseMapSourceWithIdFromPlugin(baseMapSourceId, baseMapSourcePackage);
            if(mapSource != null) {
                baseMapSource = mapSource;
            }
        }
        // Thrown on the worker thread before any file is opened, so nothing needs cleaning up.
        if(baseMapSource == null)
            throw new IllegalArgumentException("Base map source was not found, neither in " +
                    "E-walk, neither in the plugins");
        if(!baseMapSource.isBulkDownloadAllowed())
            throw new IllegalArgumentException("Base map source must be downloadable. Base map \"" + baseMapSource.getTitle() +  "\" is not downloadable.");


        // Create (or open) the database
        File databaseFile;

        // Extending a map reuses its existing file. A new map writes to a fresh temp MBTiles file,
        // which is renamed after registration.
        if(getApplicationContext().getPackageName().equals(baseMapSourcePackage)) {
            if (addToExistingMap) {
                databaseFile = SQLiteHelper.getInstance(getApplicationContext()).getOfflineMapSourceWithId(mapId).getSourceFile();
            } else {
                databaseFile = FileSystemHelper.getNewTempMapFile(this, OfflineMapSource.Type.MBTILES);
            }
        }
        else {
            if(addToExistingMap) {
                databaseFile = PluginsHelper.getInstance(this).getOfflineMapSourceWithIdFromPlugin(mapId, baseMapSourcePackage).getSourceFile();
            }
            else {
                databaseFile = PluginsHelper.getNewTempMapFile(this, OfflineMapSource.Type.MBTILES, baseMapSourcePackage);
            }
        }

        MbTilesHelper helper;
        try {
            // Opens the file and starts the transaction that the later commit or rollback closes.
            // A failure is reported silently with the package, source title, storage permission
            // and path, then rethrown.
            helper = new MbTilesHelper(this, databaseFile);
            helper.begin();
        } catch(Exception e) {
            boolean hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            Exception newEx = new Exception(e.getMessage() + " baseMapSourcePackage=" + baseMapSourcePackage + " baseMapSource.getTitle=" + baseMapSource.getTitle() + " hasStoragePermission=" + hasStoragePermission + " databaseFile=" + ((databaseFile == null) ? "null" : databaseFile.getAbsolutePath()));
            ACRA.getErrorReporter().handleSilentException(newEx);
            throw e;
        }


        // Counts fetched, skipped-as-existing and not-found tiles alike, so progress can reach
        // 100.
        long tilesDownloadedCount = 0;
        try {
            // Each loop also tests both flags, because the inner breaks leave only the y loop.
            for(int zoom = minZoomLevel ; zoom <= maxZoomLevel && !_cancelled && !_failed ; zoom++) {
                int zoomFactor = zoom - minZoomLevel;
                // nb is 2^(zoom-minZoom), the number of child tiles per parent along each axis.
                // Since the corners are doubled after each level, the last covered tile is
                // bottomRight*nb + nb - 1. Example: x 5..6 at the minimum zoom becomes x 10..13
                // one level deeper.
                double nb = Math.pow(2, zoomFactor);
                for(int x = topLeftX ; x < bottomRightX + nb && !_cancelled && !_failed ; x++) {
                    for (int y = topLeftY; y < bottomRightY + nb && !_cancelled && !_failed; y++) {
                        // Indices wrap at 2^zoom, so a range crossing the antimeridian maps back
                        // into the world. For example, at zoom 1, x=2 becomes 0.
                        int numberOfTilesOnEachDirection = (int) Math.pow(2, zoom);
                        int xModulo = x % numberOfTilesOnEachDirection;
                        int yModulo = y % numberOfTilesOnEachDirection;

                        // If we are updating, and the tile already exists, do not download again, just increment tiles downloaded count
                        if(addToExistingMap && helper.tileExists(zoom, xModulo, yModulo)) {
                            tilesDownloadedCount++;
                        }
                        else {
                            // A source without a protocol cannot produce a URL. Its full
                            // description is reported silently and the run is marked failed.
                            if(baseMapSource.getProtocol() == null) {
                                String debug = "id: " + baseMapSource.getId() + " | title: " + baseMapSource.getTitle() + " | desc: " + baseMapSource.getDescription() + " | tile size: " + baseMapSource.getTileSize() + " | min zoom: "
                                        + baseMapSource.getMinZoomLevel() + " | max zoom: " + baseMapSource.getMaxZoomLevel() + " | is displ: " + baseMapSource.isDisplayed() + " | is edit: " + baseMapSource.isEditable()
                                        + " | position: " + baseMapSource.getPosition() + " | tile set origin: " + baseMapSource.getTileSetOrigin() + " | CRS: " + baseMapSource.getCoordinateReferenceSystem()
                                        + " | attribu: " + baseMapSource.getAttribution() + " | protocol: " + baseMapSource.getProtocol() + " | is bulk down allowed: " + baseMapSource.isBulkDownloadAllowed()
                                        + " | is cach allowed: " + baseMapSource.isCachingAllowed() + " | url schema: " + baseMapSource.getUrlSchema() + " | UA: " + baseMapSource.getUserAgent()
                                        + " | min down zoom: " + baseMapSource.getMinDownloadableZoomLevel() + " | max down zoom: " + baseMapSource.getMaxDownloadableZoomLevel() + " | type: " + baseMapSource.getType() + " | ";
                                Exception newEx = new Exception(debug);
                                ACRA.getErrorReporter().handleSilentException(newEx);
                                _failed = true;
                                break;
                            }

                            // Get tile URL
                            String url;
                            switch (baseMapSource.getProtocol()) {
                                case WMS:
                                    // The tile's south edge is the top of row y+1 and its east
                                    // edge is the left of column x+1. The degree values are
                                    // converted to meters for the BBOX.
                                    double latitudeMin  = Utils.tileYToLatitude(y+1, zoom);
                                    double longitudeMin = Utils.tileXToLongitude(x, zoom);
                                    double latitudeMax  = Utils.tileYToLatitude(y, zoom);
                                    double longitudeMax = Utils.tileXToLongitude(x+1, zoom);
                                    latitudeMin  = Utils.degreesLatitudeToMetersLatitude(latitudeMin);
                                    longitudeMin = Utils.degreesLongitudeToMetersLongitude(longitudeMin);
                                    latitudeMax  = Utils.degreesLatitudeToMetersLatitude(latitudeMax);
                                    longitudeMax = Utils.degreesLongitudeToMetersLongitude(longitudeMax);

                                    // Order is minX,minY,maxX,maxY, as substituted into {BBOX}.
                                    String bbox = longitudeMin + "," + latitudeMin + "," + longitudeMax + "," + latitudeMax;

                                    Size size;
                                    // 512-pixel images are requested only on a high-density device
                                    // with the matching preference enabled; otherwise 256.
                                    if (Utils.isHighDensityScreenDevice(getApplicationContext()) &&
                                            PreferencesHelper.mustOptimiseMapDisplayingForHighResolutionDevices(getApplicationContext()))
                                        size = new Size(512, 512);
                                    else
                                        size = new Size(256, 256);

                                    // The regex fills both {CRS} and {SRS} with the source's
                                    // reference system.
                                    url = baseMapSource
                                            .getUrlSchema()
                                            .replaceAll("\\{(CRS|SRS)\\}", baseMapSource.getCoordinateReferenceSystem())
                                            .replace("{BBOX}", bbox)
                                            .replace("{WIDTH}", "" + (int) size.getWidth())
                                            .replace("{HEIGHT}", "" + (int) size.getHeight());
                                    break;
                                case WMTS:
                                    // UnsupportedOperationException is a RuntimeException, so the
                                    // outer handler marks the run failed.
                                    throw new UnsupportedOperationException("WMTS download is not supported yet.");
                               // Tile-index URLs, with {z}, {x} and {y} filled from the wrapped
                               // indices.
                               default:
                                    if(baseMapSource.getTileSetOrigin() == MapSource.TileSetOrigin.SOUTH_WEST) {
                                        // A south-west origin counts rows from the bottom, so the
                                        // row is flipped. For example, at zoom 2, y=0 becomes
                                        // 4-0-1=3.
                                        int yModuloToDownload = ((1 << zoom) - yModulo - 1);
                                        url = baseMapSource
                                                .getUrlSchema()
                                                .replace("{z}", "" + zoom)
                                                .replace("{x}", "" + xModulo)
                                                .replace("{y}", "" + yModuloToDownload);
                                    }
                                    else {
                                        url = baseMapSource
                                                .getUrlSchema()
                                                .replace("{z}", "" + zoom)
                                                .replace("{x}", "" + xModulo)
                                                .replace("{y}", "" + yModulo);
                                    }
                                    break;
                            }

                            // Replace subdomains pattern (if exists) with a random subdomain
                            if (baseMapSource.getSubdomains() != null) {
                                // The subdomain pattern is replaced by an entry picked by index
                                // from Utils.random over 0..length-1.
                                url = url.replace(baseMapSource.getSubdomainsPattern(),
                                        baseMapSource.getSubdomains()[Utils.random(0, baseMapSource.getSubdomains().length - 1)]);
                            }

                            // Download the tile
                            try {
                                byte[] tile = Utils.getByteArrayFromUrl(url,
                                        20,
                                        3000,
                                        baseMapSource.getUserAgent());
                                // The tile is stored under the unflipped north-west index whatever
                                // the source origin, which is why the map is registered as
                                // NORTH_WEST.
                                helper.insertTile(zoom, xModulo, yModulo, tile);
                                // Checked after the insert so a cancel during a slow fetch stops
                                // at once; the inserted tile is discarded by the rollback.
                                if (_cancelled) break;
                                tilesDownloadedCount++;
                                // Long integer division, so progress is a whole percentage, posted
                                // only when it changes. With tileCount 250: count 3 gives
                                // 300/250=1 against 200/250=0, so 1 is posted; count 4 also gives
                                // 1, so nothing is posted. A tileCount of 0 throws
                                // ArithmeticException, which the outer handler treats as failure.
                                double progress = (tilesDownloadedCount * 100) / tileCount;
                                double lastProgress = ((tilesDownloadedCount - 1) * 100) / tileCount;
                                if (progress > lastProgress)
                                    publishNotificationProgress((int) progress);
                            } catch (FileNotFoundException e) {
                                // A FileNotFoundException means no tile to store. It still counts
                                // toward progress and the run continues.
                                tilesDownloadedCount++;
                                double progress = (tilesDownloadedCount * 100) / tileCount;
                                double lastProgress = ((tilesDownloadedCount - 1) * 100) / tileCount;
                                if (progress > lastProgress)
                                    publishNotificationProgress((int) progress);
                            } catch (IOException e) {
                                // Any other I/O error ends the whole run as failed.
                                _failed = true;
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }

                // Doubling moves the corner tiles to the next zoom level, matching the nb bound in
                // the loops above.
                topLeftX *= 2;
                topLeftY *= 2;
                bottomRightX *= 2;
                bottomRightY *= 2;
            }
        } catch(RuntimeException e) {
            _failed = true;
            ACRA.getErrorReporter().handleSilentException(e);
        }

        // Commit database file or rollback and delete database file
        if(_cancelled || _failed) {
            // Only a newly created file is deleted. An existing map keeps its file, and the
            // rollback drops the tiles added to it.
            if(!addToExistingMap && databaseFile.exists() && !databaseFile.delete()) Log.e(getClass().getName(), "Unable to delete database file.");
            helper.rollback();
            helper.close();
            // The SQLite rollback journal left beside the file is removed as well.
            File journal = new File(databaseFile.getAbsolutePath() + "-journal");
            if(journal.exists() && !journal.delete()) Log.w(getClass().getName(), "Unable to delete database journal file.");
        }
        else {
            OfflineMapSource map;
            if (!addToExistingMap) {

                if(getApplicationContext().getPackageName().equals(baseMapSourcePackage)) {
                    // The new map is appended after the highest existing position.
                    int mapSourcePosition =
                            SQLiteHelper.getInstance(getApplicationContext()).getMaxOfflineMapSourcePosition() + 1;
                    // The file holds north-west indexed tiles in EPSG:3857, with the zoom range
                    // and the min-zoom bounds computed above.
                    map =
                            SQLiteHelper.getInstance(getApplicationContext()).addOfflineMapSource(mapName,
                                    null,
                                    new Size(tileWidth, tileHeight),
                                    minZoomLevel,
                                    maxZoomLevel,
                                    true,
                                    true,
                                    mapSourcePosition,
                                    MapSource.TileSetOrigin.NORTH_WEST,
                                    "EPSG:3857",
                                    baseMapSource.getAttribution(),
                                    0,
                                    OfflineMapSource.Type.MBTILES,
                                    south,
                                    west,
                                    north,
                                    east);
                }
                else {
                    // The same registration, stored by the plugin that supplied the base source.
                    int mapPosition = PluginsHelper.getInstance(getApplicationContext()).getMaxOfflineMapSourcePositionFromPlugin(baseMapSourcePackage) + 1;
                    map = PluginsHelper
                            .getInstance(getApplicationContext())
                            .addOfflineMapSource(baseMapSourcePackage, mapName, null, new Size(tileWidth, tileHeight), minZoomLevel, maxZoomLevel, true, true, mapPosition, MapSource.TileSetOrigin.NORTH_WEST, "EPSG:3857", baseMapSource.getAttribution(), 0, OfflineMapSource.Type.MBTILES, south, west, north, east);
                }


                // Rename db file from temp name to definitive name
                File newDatabaseFile = map.getSourceFile();
                // Moves the temp file to the path that the registered map points to; failure is
                // only logged.
                if(!databaseFile.renameTo(newDatabaseFile))
                    Log.e(getClass().getName(), "Unable to delete rename database file from temp name to final name.");

                // The format is png when the URL schema's text after its last dot is "png" in any
                // case, e.g. "{z}/{x}/{y}.png"; otherwise jpg.
                String format = "jpg";
                int extensionLastDotPos = baseMapSource.getUrlSchema().lastIndexOf(".");
                if(extensionLastDotPos > 0) {
                    String ext = baseMapSource.getUrlSchema().substring(extensionLastDotPos + 1);
                    if(ext.toLowerCase().equals("png")) format = ext;
                }

                // Metadata rows go into the same open transaction and are committed with the
                // tiles.
                helper.insertMetadata("name", mapName);
                helper.insertMetadata("type", "baselayer");
                helper.insertMetadata("version", "1");
                helper.insertMetadata("description", "");
                helper.insertMetadata("format", format);

                _mapId = map.getId();
            }
            else {
                // Loaded from the local store first; a plugin-provided record replaces it when the
                // plugin returns one.
                map = SQLiteHelper.getInstance(this).getOfflineMapSourceWithId(mapId);
                boolean mapComesFromPlugin = false;

                if(getApplicationContext().getPackageName().equals(baseMapSourcePackage))
                    map = SQLiteHelper.getInstance(this).getOfflineMapSourceWithId(mapId);
                else if(PluginsHelper.getInstance(this).getPluginCapabilities(baseMapSourcePackage).contains(PluginsHelper.PluginCapability.PROVIDE_BASE_MAP_SOURCES)) {
                    OfflineMapSource mapSource = PluginsHelper.getInstance(this).getOfflineMapSourceWithIdFromPlugin(mapId, baseMapSourcePackage);
                    if(mapSource != null) {
                        map = mapSource;
                        mapComesFromPlugin = true;
                    }
                }

                // The stored zoom range and bounds are widened to the union of the old and new
                // areas, never shrunk.
                int mapMinZoomLevel = map.getMinZoomLevel();
                int mapMaxZoomLevel = map.getMaxZoomLevel();
                map.setMinZoomLevel(Math.min(minZoomLevel, mapMinZoomLevel));
                map.setMaxZoomLevel(Math.max(maxZoomLevel, mapMaxZoomLevel));
                
                double mapSouth = map.getSouth();
                double mapWest = map.getWest();
                double mapNorth = map.getNorth();
                double mapEast = map.getEast();
                map.setSouth(Math.min(south, mapSouth));
                map.setWest(Math.min(west, mapWest));
                map.setNorth(Math.max(north, mapNorth));
                map.setEast(Math.max(east, mapEast));
                
                // The update is written back to whichever store the record came from.
                if(mapComesFromPlugin) PluginsHelper.getInstance(this).updateOfflineMapSource(map, baseMapSourcePackage);
                else SQLiteHelper.getInstance(this).updateOfflineMapSource(map);

                _mapId = map.getId();
            }
            // Commit must precede close so that the tiles and metadata are kept.
            helper.commit();
            helper.close();
            File journal = new File(databaseFile.getAbsolutePath() + "-journal");
            if(journal.exists() && !journal.delete()) Log.w(getClass().getName(), "Error while trying to delete database journal file.");


            // Send broadcast notification
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BULK_DOWNLOAD_FINISHED_BROADCAST));
        }
    }

    /**
     * Builds the ongoing progress notification and makes the service foreground under
     * BULK_DOWNLOAD_RUNNING_NOTIFICATION.
     */
    private void startNotification() {
        _notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        _notificationBuilder = new NotificationCompat.Builder(this);

        _notificationBuilder.setTicker(getApplicationContext().getString(R.string.bulk_download_service_notification_title));
        _notificationBuilder.setWhen(System.currentTimeMillis());
        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        _notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.bulk_download_service_notification_title));
        _notificationBuilder.setContentText(getApplicationContext().getString(R.string.bulk_download_service_notification_running_message).replace("$1", "0"));
        _notificationBuilder.setProgress(100, 0, false);

        // Cancel action: stops the service through the broadcast receiver
        Intent targetIntent = new Intent(this, BulkDownloadServiceNotificationBroadcastReceiver.class);
        // The cancel action broadcasts to BulkDownloadServiceNotificationBroadcastReceiver, which
        // stops this service and so raises _cancelled in onDestroy.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, targetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        _notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_action_cancel_light, getString(R.string.common_cancel), pendingIntent));

        // Create intent for returning to the app
        Intent resultIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Tapping the notification opens MainActivity with its parent back stack.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        _notificationBuilder.setContentIntent(resultPendingIntent);

        startForeground(BULK_DOWNLOAD_RUNNING_NOTIFICATION, _notificationBuilder.build());
    }

    /**
     * Reposts the running notification with the bar and the "$1" placeholder set to the given
     * percentage.
     */
    private void publishNotificationProgress(int progress) {
        _notificationBuilder.setProgress(100, progress, false);
        _notificationBuilder.setContentText(getApplicationContext().getString(R.string.bulk_download_service_notification_running_message).replace("$1", "" + progress));
        _notificationManager.notify(BULK_DOWNLOAD_RUNNING_NOTIFICATION, _notificationBuilder.build());
    }

    /**
     * Replaces the running notification with a done, cancelled or failed notice under its own ID.
     * Tapping it opens MainActivity with NOTIFICATION_TYPE BULK_DOWNLOAD_FINISHED_NOTIFICATION and
     * the map id.
     */
    private void showFinishedNotification() {
        _notificationManager.cancel(BULK_DOWNLOAD_RUNNING_NOTIFICATION);

        int contentTextRessourceId;
        // Cancellation takes precedence: a run that is both cancelled and failed shows the
        // cancelled text.
        if(_cancelled) contentTextRessourceId = R.string.bulk_download_service_notification_cancelled_message;
        else if(_failed) contentTextRessourceId = R.string.bulk_download_service_notification_failed_message;
        else contentTextRessourceId = R.string.bulk_download_service_notification_done_message;

        // A new builder is used so the progress bar and cancel action of the running notification
        // are not carried over.
        _notificationBuilder = new NotificationCompat.Builder(this);
        _notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.bulk_download_service_notification_title));
        _notificationBuilder.setContentText(getApplicationContext().getString(contentTextRessourceId));
        if(!_cancelled && !_failed)
            _notificationBuilder.setSmallIcon(R.drawable.ic_action_accept_light);
        else
            _notificationBuilder.setSmallIcon(R.drawable.ic_action_warning_light);
        _notificationBuilder.setWhen(System.currentTimeMillis());

        // Create intent for returning to the app with the downloaded map id
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("NOTIFICATION_TYPE", BULK_DOWNLOAD_FINISHED_NOTIFICATION);
        resultIntent.putExtra(EXTRA_MAP_ID, _mapId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        _notificationBuilder.setContentIntent(resultPendingIntent);

        _notificationManager.notify(BULK_DOWNLOAD_FINISHED_NOTIFICATION, _notificationBuilder.build());
    }

    /**
     * Reports whether any instance of this service is listed among the running services, found by
     * matching the class name.
     */
    public static boolean isRunning(Context ctx) {
        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BulkDownloadService.class.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }
}
