/*
 * Reads a ZIP archive of z/x/y tiles, optionally inside one top folder, and serves its tile bytes
 * and metadata. The constructor opens the archive and scans it once to find the top folder, tile
 * extension, tile pixel size and zoom range. The bounds are computed lazily on first request from
 * the tiles at the minimum zoom. Each getter repeats its scan while its value is still null, and
 * isValid calls every getter, so it can trigger both scans.
 */
package com.at.ewalk.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * this class is used to fetch ZIP tiles local cache details
 */
public class ZipTilesHelper {
    /**
     * Archive path, reopened as a stream by each scan alongside the random-access _zipFile.
     */
    private File _sourceFile;
    private String _subfolderName; // it can be empty if the root folder in the zip is already z-zoom level
    private String _tilesExtension; // can be jpg (or jpeg), can be png
    private Size _tilesSize = null;
    private Integer _minZoomLevel = null;
    private Integer _maxZoomLevel = null;
    private Double _south = null;
    private Double _west = null;
    private Double _north = null;
    private Double _east = null;
    /**
     * Stays null if the archive cannot be opened; the scan then returns early, leaving size,
     * extension and zoom levels null.
     */
    ZipFile _zipFile;

    /**
     * The two log lines report the milliseconds spent opening the archive and scanning it.
     */
    public ZipTilesHelper(Context context, File sourceFile) {
        _sourceFile = sourceFile;

        Date d1 = new Date();
        try {
            _zipFile = new ZipFile(_sourceFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Date d2 = new Date();

        fetchSubfolderNameAndTilesSizeAndMinMaxZoomLevels();
        Date d3 = new Date();

        Log.i("", "1 : " + (d2.getTime()-d1.getTime()));
        Log.i("", "2 : " + (d3.getTime()-d2.getTime()));
    }

    public File getSourceFile() {
        return _sourceFile;
    }

    public Size getTilesSize() {
        if (_tilesSize == null)
            fetchSubfolderNameAndTilesSizeAndMinMaxZoomLevels();

        return _tilesSize;
    }

    public Integer getMinZoomLevel() {
        if (_minZoomLevel == null)
            fetchSubfolderNameAndTilesSizeAndMinMaxZoomLevels();

        return _minZoomLevel;
    }

    public Integer getMaxZoomLevel() {
        if (_maxZoomLevel == null)
            fetchSubfolderNameAndTilesSizeAndMinMaxZoomLevels();

        return _maxZoomLevel;
    }

    public Double getSouth() {
        if (_south == null)
            fetchBounds();

        return _south;
    }

    public Double getWest() {
        if (_west == null)
            fetchBounds();

        return _west;
    }

    public Double getNorth() {
        if (_north == null)
            fetchBounds();

        return _north;
    }

    public Double getEast() {
        if (_east == null)
            fetchBounds();

        return _east;
    }

    /**
     * Builds the entry name from the scan's results; e.g. folder "tiles", zoom 12, x 2048, y 1361
     * and extension "png" gives "tiles/12/2048/1361.png", or "12/2048/1361.png" with no folder.
     */
    public byte[] getTile(int x, int y, int zoom) {
        return Utils.getByteArrayFromZipEntry(_zipFile, (_subfolderName.isEmpty() ? "" : (_subfolderName + File.separator))
                + zoom + File.separator + x + File.separator + y + "." + _tilesExtension);
    }

    /**
     * Fills the folder, extension and tile size from the first tile entry in stream order, then
     * the zoom range from folders 0 to 21.
     */
    private void fetchSubfolderNameAndTilesSizeAndMinMaxZoomLevels() {
        if (_zipFile == null)
            return;

        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(_sourceFile));
            ZipEntry zipEntry;
            int lastDotIndex;
            BitmapFactory.Options options;

            // searching for tile data within the zip to fetch subfolder and tiles size
            while ((zipEntry = zin.getNextEntry()) != null) {
                String entryName = zipEntry.getName();

                // case 1 : the zip contains a root folder named with the zoom (folder 1st level is not named z)
                if (entryName.toLowerCase().matches(".*/[0-9]+/[0-9]+/[0-9]+\\.(png|jpg|jpeg)")) {
                    // The pattern allows any depth before z/x/y, but only the first path segment
                    // is kept as the folder name.
                    _subfolderName = entryName.split(File.separator)[0];

                    lastDotIndex = zipEntry.getName().lastIndexOf(".");
                    if (lastDotIndex > 0) {
                        // The extension keeps its original case, e.g. "JPG", which getTile must
                        // use to match entry names.
                        _tilesExtension = zipEntry.getName().substring(lastDotIndex + 1);
                    }

                    // fetching tile size from first tile
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // The stream is positioned on this entry's data, so only its header is decoded
                    // to read the size.
                    BitmapFactory.decodeStream(zin, null, options);

                    _tilesSize = new Size(options.outWidth, options.outHeight);
                    break;
                }

                // case 2 : the zip files goes directly to the 2nd level folder (no folder named with the z-zoom level)
                else if (entryName.toLowerCase().matches("[0-9]+/[0-9]+/[0-9]+\\.(png|jpg|jpeg)")) {
                    _subfolderName = "";

                    lastDotIndex = zipEntry.getName().lastIndexOf(".");
                    if (lastDotIndex > 0) {
                        _tilesExtension = zipEntry.getName().substring(lastDotIndex + 1);
                    }

                    // fetching tile size from first tile
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(zin, null, options);

                    _tilesSize = new Size(options.outWidth, options.outHeight);
                    break;
                }
            }
            zin.close();

            // fetching min and max zoom level from subfolders names
            for (int zoomLevel=0; zoomLevel<=21; zoomLevel++) {
                String path = (_subfolderName.isEmpty() ? "" : (_subfolderName + File.separator)) + zoomLevel;
                // Some archives lack explicit folder entries, so a zoom also counts when any entry
                // starts with "<path>/"; each such check scans all entries.
                if (_zipFile.getEntry(path) != null || hasEntryUnder(path + "/")) {
                    // Zoom levels are checked in rising order, so the first hit is the minimum and
                    // the last hit the maximum; gaps between them are not detected.
                    if (_minZoomLevel == null) {
                        _minZoomLevel = zoomLevel;
                        _maxZoomLevel = zoomLevel;
                    }
                    else {
                        _maxZoomLevel = zoomLevel;
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan over every archive entry; returns at the first name with this prefix.
     */
    private boolean hasEntryUnder(String prefix) {
        Enumeration<? extends ZipEntry> entries = _zipFile.entries();
        while (entries.hasMoreElements()) {
            if (entries.nextElement().getName().startsWith(prefix))
                return true;
        }
        return false;
    }

    // computes the bounds from the tiles range found at the min zoom level
    private void fetchBounds() {
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(_sourceFile));
            ZipEntry zipEntry;

            Integer[] data = null;
            while ((zipEntry = zin.getNextEntry()) != null) {
                try {
                    // Any single top folder is accepted here, not only _subfolderName, and any
                    // extension.
                    if (!zipEntry.isDirectory() && zipEntry.getName().matches((_subfolderName.isEmpty() ? "" : "[^/]+/") + "[0-9]+/[0-9]+/[0-9]+\\.[^/]+")) {
                        int zoom = Integer.parseInt(zipEntry.getName().split("/")[(_subfolderName.isEmpty() ? 0 : 1)]);

                        // Only tiles at the minimum zoom are used; their x and y ranges span the
                        // whole area at that zoom.
                        if (zoom == _minZoomLevel) {
                            int x = Integer.parseInt(zipEntry.getName().split("/")[(_subfolderName.isEmpty() ? 1 : 2)]);
                            int y = Integer.parseInt(zipEntry.getName().split("/")[(_subfolderName.isEmpty() ? 2 : 3)].split("\\.")[0]);
                            Log.i("", "" + zoom + " / " + x + " / " + y);
                            // data keeps max x, max y, min x and min y, in that order.
                            if (data != null) {
                                if (data[0] < x)
                                    data[0] = x;
                                if (data[1] < y)
                                    data[1] = y;
                                if (data[2] > x)
                                    data[2] = x;
                                if (data[3] > y)
                                    data[3] = y;
                            }
                            else
                                data = new Integer[]{x, y, x, y};
                        }
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException | NullPointerException e) {
                    // An entry whose name does not parse is printed and skipped so the rest of the
                    // scan continues.
                    e.printStackTrace();
                }
            }

            zin.close();

            // Tile rows grow southwards in the XYZ scheme, so the southern edge is the bottom of
            // the last row, max y + 1. E.g. at zoom 10 with x 500 to 502 and y 340 to 341: south
            // uses row 342, north 340, west column 500, east 503.
            _south = Utils.tileYToLatitude(data[1] + 1, _minZoomLevel);
            _west = Utils.tileXToLongitude(data[2], _minZoomLevel);
            _north = Utils.tileYToLatitude(data[3], _minZoomLevel);
            _east = Utils.tileXToLongitude(data[0] + 1, _minZoomLevel);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires every value to be non-null and tiles exactly 256x256 or 512x512.
     */
    public boolean isValid() {
        return getTilesSize() != null && getMinZoomLevel() != null && getMaxZoomLevel() != null &&
                getSouth() != null && getWest() != null && getNorth() != null && getEast() != null &&
                (_tilesSize.getWidth() == 512.0 && _tilesSize.getHeight() == 512.0 || _tilesSize.getWidth() == 256.0 && _tilesSize.getHeight() == 256.0);
    }
}
