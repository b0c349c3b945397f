/*
 * Serves Google Maps tiles for an offline source by reading them from a zip file through
 * ZipTilesHelper, with no caching or threads. As in the web provider, the constructor decides once
 * whether a 256-pixel tile is to be merged from its four children at zoom+1. getTile flips y for
 * south-west origins, then checks the zoom range for the chosen mode. It returns NO_TILE out of
 * range or when nothing is found; otherwise it reads one tile or merges four.
 */
package com.at.ewalk.tileprovider;

import android.content.Context;
import android.graphics.Bitmap;

import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.utils.Utils;
import com.at.ewalk.utils.ZipTilesHelper;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * Retrieves tiles from a zip file
 */
public class ZipTilesTileProvider implements TileProvider
{
    private OfflineMapSource _source = null ; // Holds settings of the tile set we want to retrieve
    private boolean _mustShowTilesOfNextZoomLevel ;

    private ZipTilesHelper _zipTilesHelper = null ;


    // ===========================================================================================
    public ZipTilesTileProvider (Context context, OfflineMapSource source)
    {
        _source = source ;

        // Show merged tiles of the next zoom level if display is optimised for high resolution and device has a high resolution
        boolean isHighDensityScreenDevice = Utils.isHighDensityScreenDevice(context) ;
        boolean mustOptimiseMapDisplayingForHighResolutionDevices = PreferencesHelper.mustOptimiseMapDisplayingForHighResolutionDevices(context) ;
        // Only exactly 256x256 sources on high-density screens, with the preference on, are
        // merged.
        _mustShowTilesOfNextZoomLevel = _source.getTileSize().getWidth() == 256d && _source.getTileSize().getHeight() == 256d
                && isHighDensityScreenDevice && mustOptimiseMapDisplayingForHighResolutionDevices ;

        // Created once; every tile read in this provider goes through this helper.
        _zipTilesHelper = new ZipTilesHelper(context, source.getSourceFile()) ;
    }


    @Override
    public Tile getTile (int x, int y, int zoom)
    {
        if (_source.getTileSetOrigin() == MapSource.TileSetOrigin.SOUTH_WEST)
        {
            // For zoom 3, mod is 8, so map row 0 becomes source row 7.
            int mod = 1 << zoom ;
            y = mod - y - 1 ;
        }

        // In merged mode the accepted zooms shift down by one; e.g. min 10 and max 15 accept 9 to
        // 14, each built from tiles at the next zoom.
        return _mustShowTilesOfNextZoomLevel ?
                (zoom < _source.getMinZoomLevel()-1 || zoom > _source.getMaxZoomLevel()-1) ?
                        NO_TILE : getTileFromNextZoomLevel(x, y, zoom)
                : (zoom < _source.getMinZoomLevel() || zoom > _source.getMaxZoomLevel()) ?
                        NO_TILE : getTileFromCurrentZoomLevel(x, y, zoom) ;
    }


    public Tile getTileFromCurrentZoomLevel (int x, int y, int zoom)
    {
        byte[] tileData = _zipTilesHelper.getTile(x, y, zoom) ;
        // A tile absent from the archive gives NO_TILE.
        return tileData == null ? NO_TILE : new Tile((int)_source.getTileSize().getWidth(), (int)_source.getTileSize().getHeight(), tileData) ;
    }


    public Tile getTileFromNextZoomLevel (int xTile, int yTile, int zoom)
    {
        byte[] tile00, tile10, tile01, tile11 ;
        // Children are read in the order north-west, north-east, south-west, south-east, taking
        // the origin into account.
        if (_source.getTileSetOrigin() == MapSource.TileSetOrigin.SOUTH_WEST)
        {
            tile00 = _zipTilesHelper.getTile(xTile*2, yTile*2 + 1, zoom+1) ;
            tile10 = _zipTilesHelper.getTile(xTile*2 + 1, yTile*2 + 1, zoom+1) ;
            tile01 = _zipTilesHelper.getTile(xTile*2, yTile*2, zoom+1) ;
            tile11 = _zipTilesHelper.getTile(xTile*2 + 1, yTile*2, zoom+1) ;
        }
        else
        {
            tile00 = _zipTilesHelper.getTile(xTile*2, yTile*2, zoom+1) ;
            tile10 = _zipTilesHelper.getTile(xTile*2 + 1, yTile*2, zoom+1) ;
            tile01 = _zipTilesHelper.getTile(xTile*2, yTile*2 + 1, zoom+1) ;
            tile11 = _zipTilesHelper.getTile(xTile*2 + 1, yTile*2 + 1, zoom+1) ;
        }

        // Returns NO_TILE when none of the four children exists.
        boolean allTilesAreEmpty = tile00 == null && tile10 == null && tile01 == null && tile11 == null ;
        // Returns NO_TILE when none of the four children exists.
        if (allTilesAreEmpty)
            return NO_TILE ;

        boolean oneOfTheTilesCouldNotBeRetrieved = tile00 == null || tile10 == null || tile01 == null || tile11 == null ;
        // Merged to PNG when any child is missing and to JPEG when all four are present.
        byte[] data = Utils.mergeByteArrays(new byte[][] { tile00, tile10, tile01, tile11 }, oneOfTheTilesCouldNotBeRetrieved ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG) ;

        // A failed merge also gives NO_TILE.
        return data == null ? NO_TILE : new Tile((int)_source.getTileSize().getWidth(), (int)_source.getTileSize().getHeight(), data) ;
    }
}
