/*
 * Serves Google Maps tiles by downloading them from the source's URL template, which has {z}, {x}
 * and {y} placeholders, and it can store and reuse them through CacheHandler. The constructor
 * checks the source and package, then decides once whether each 256-pixel tile is to be built from
 * its four children at zoom+1. It also pre-encodes the error, unavailable-zoom and empty images at
 * the matching size. getTile checks the zoom range, flips y for south-west origins and tries the
 * cache. It then calls getTileFromCurrentZoomLevel or getTileFromNextZoomLevel. Both return a tile
 * plus a flag saying whether it may be cached, and the cache write runs on its own thread.
 */
package com.at.ewalk.tileprovider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.at.ewalk.R;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OverlayMapSource;
import com.at.ewalk.model.entity.WebMapSource;
import com.at.ewalk.utils.Utils;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Retrieves tiles from a web source using the XYZ protocol
 */
public class XyzTileProvider implements TileProvider
{
    /**
     * Per instance, so each provider keeps images sized for its own source and density.
     */
    private Tile TILE_UNAVAILABLE_ZOOM_LEVEL = null ;
    /**
     * TILE_ERROR replaces failed downloads for base maps only; overlays get TILE_EMPTY in every
     * failure and out-of-range case so the map beneath shows through.
     */
    private Tile TILE_ERROR = null ;
    private Tile TILE_EMPTY = null ;


    private WebMapSource _source = null ; // Holds settings of the tile set we want to retrieve
    /**
     * Set once in the constructor and written into every cache key, so tiles built in merged and
     * single mode are stored under different keys.
     */
    private boolean _mustShowTilesOfNextZoomLevel ;
    private String _cacheKeyPrefix ; // Distinguishes cached tiles of sources from different packages


    // ===========================================================================================
    public XyzTileProvider (Context context, WebMapSource source, String sourcePackage)
    {
        // Checked before any field is set, so a non-XYZ source never produces a half-built
        // provider.
        if (source.getProtocol() != WebMapSource.Protocol.XYZ)
            throw new IllegalArgumentException("The source must use the XYZ protocol.") ;
        _source = source ;

        // The app's own package gives an empty prefix; a plugin package gives its name without the
        // plugin prefix, e.g. "com.at.ewalk.plugin.foo" gives "foo".
        if (sourcePackage.equals(context.getApplicationContext().getPackageName()))
            _cacheKeyPrefix = "" ;
        else if (sourcePackage.startsWith("com.at.ewalk.plugin."))
            _cacheKeyPrefix = sourcePackage.replace("com.at.ewalk.plugin.", "") ;
        else
            throw new IllegalArgumentException("The source package must either be \""+context.getApplicationContext().getPackageName()+"\""
                + " or start with \"com.at.ewalk.plugin.\"") ;

        // Show merged tiles of the next zoom level if display is optimised for high resolution and device has a high resolution
        boolean isHighDensityScreenDevice = Utils.isHighDensityScreenDevice(context) ;
        boolean mustOptimiseMapDisplayingForHighResolutionDevices = PreferencesHelper.mustOptimiseMapDisplayingForHighResolutionDevices(context) ;
        // Only sources of exactly 256x256 qualify, so a 512-pixel source is never merged; when
        // true the images are 512-pixel ones while each Tile still reports the source's 256x256.
        _mustShowTilesOfNextZoomLevel = _source.getTileSize().getWidth() == 256d && _source.getTileSize().getHeight() == 256d
                && isHighDensityScreenDevice && mustOptimiseMapDisplayingForHighResolutionDevices ;

        // Prepare error tile image
        {
            Resources res = context.getResources() ;
            int resourceId = _mustShowTilesOfNextZoomLevel ? R.drawable.tile_error_512 : R.drawable.tile_error_256 ;
            Bitmap bitmap = BitmapFactory.decodeResource(res, resourceId) ;
            ByteArrayOutputStream stream = new ByteArrayOutputStream() ;
            // JPEG at quality 100 suits these opaque placeholder images.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream) ;
            byte[] image = stream.toByteArray() ;
            TILE_ERROR = new Tile((int)_source.getTileSize().getWidth(), (int)_source.getTileSize().getHeight(), image) ;
        }
        // Prepare unavailable zoom level tile image
        {
            Resources res = context.getResources() ;
            int resourceId = _mustShowTilesOfNextZoomLevel ? R.drawable.tile_unavailable_zoom_level_512 : R.drawable.tile_unavailable_zoom_level_256 ;
            Bitmap bitmap = BitmapFactory.decodeResource(res, resourceId) ;
            ByteArrayOutputStream stream = new ByteArrayOutputStream() ;
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream) ;
            byte[] image = stream.toByteArray() ;
            TILE_UNAVAILABLE_ZOOM_LEVEL = new Tile((int)_source.getTileSize().getWidth(), (int)_source.getTileSize().getHeight(), image) ;
        }
        // Prepare transparent tile image
        {
            Resources res = context.getResources() ;
            int resourceId = _mustShowTilesOfNextZoomLevel ? R.drawable.tile_empty_512 : R.drawable.tile_empty_256 ;
            Bitmap bitmap = BitmapFactory.decodeResource(res, resourceId) ;
            ByteArrayOutputStream stream = new ByteArrayOutputStream() ;
            // PNG keeps the transparency this image needs to show the layers beneath.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream) ;
            byte[] image = stream.toByteArray() ;
            TILE_EMPTY = new Tile((int)_source.getTileSize().getWidth(), (int)_source.getTileSize().getHeight(), image) ;
        }
    }


    @Override
    public Tile getTile (int x, int y, int zoom)
    {
        // Check zoom level
        Tile resultTile ;
        // Out of range, a base map shows the unavailable-zoom image while an overlay returns the
        // transparent tile; nothing is cached for either.
        if (zoom < _source.getMinZoomLevel() || zoom > _source.getMaxZoomLevel())
            resultTile = _source instanceof BaseMapSource ? TILE_UNAVAILABLE_ZOOM_LEVEL : TILE_EMPTY ;
        else
        {
            if (_source.getTileSetOrigin() == MapSource.TileSetOrigin.SOUTH_WEST)
            {
                // For zoom 2, mod is 4, so a map row of 0 becomes 3 in the source's own numbering.
                int mod = 1 << zoom ;
                y = mod - y - 1 ;
            }

            // Built after the y flip, so it uses the source's row; e.g. app base source 7, merged
            // mode, zoom 5, x 3, y 9 gives "_b7_1_5_3_9", and plugin "foo" gives "foo_b7_1_5_3_9".
            final String cacheKey = _cacheKeyPrefix + (_source instanceof BaseMapSource ? "_b" : "_o") + _source.getId()
                    + "_" + (_mustShowTilesOfNextZoomLevel ? "1" : "0") + "_" + zoom + "_" + x + "_" + y ;

            if (_source.isCachingAllowed())
            {
                // A cache hit returns at once, skipping the merged-mode zoom check below.
                byte[] image = CacheHandler.get(cacheKey) ;
                if (image != null)
                    return new Tile((int)_source.getTileSize().getWidth(), (int)_source.getTileSize().getHeight(), image) ;
            }

            // Get tile, merged from the next zoom level when detailed tiles must be shown
            if (_mustShowTilesOfNextZoomLevel)
            {
                // Merging needs zoom+1 to exist; with the earlier check this leaves zooms from min
                // to max-1, so zoom max gets the placeholder.
                if (zoom < _source.getMinZoomLevel() - 1 || zoom > _source.getMaxZoomLevel() - 1)
                    resultTile = _source instanceof BaseMapSource ? TILE_UNAVAILABLE_ZOOM_LEVEL : TILE_EMPTY ;
                else
                {
                    Object[] outcome = getTileFromNextZoomLevel(x, y, zoom) ;
                    resultTile = (Tile)outcome[0] ;
                    // Attempt to cache the final tile
                    if (_source.isCachingAllowed() && (boolean)outcome[1])
                    {
                        final Tile finalTile = resultTile ;
                        // Writing on a separate thread lets getTile return without waiting for the
                        // cache.
                        final Thread t = new Thread() { public void run() { CacheHandler.put(cacheKey, finalTile.data) ; } } ;
                        t.start() ;
                    }
                }
            }
            else
            {
                Object[] outcome = getTileFromCurrentZoomLevel(x, y, zoom) ;
                resultTile = (Tile)outcome[0] ;
                if (_source.isCachingAllowed() && (boolean)outcome[1])
                {
                    final Tile finalTile = resultTile ;
                    final Thread t = new Thread() { public void run() { CacheHandler.put(cacheKey, finalTile.data) ; } } ;
                    t.start() ;
                }
            }
        }

        return resultTile ;
    }


    /**
     * Returns a tile and a Boolean that is true only when real data came back, which getTile uses
     * to decide on caching.
     */
    private Object[] getTileFromCurrentZoomLevel (int x, int y, int zoom)
    {
        Object[] result ;

        String url = (_source.getUrlSchema().replace("{z}", ""+zoom).replace("{x}", ""+x).replace("{y}", ""+y)) ;
        if (_source.getSubdomains() != null)
            url = url.replace(_source.getSubdomainsPattern(), _source.getSubdomains()[Utils.random(0, _source.getSubdomains().length-1)]) ;
        try
        {
            byte[] data = Utils.getByteArrayFromUrl(url, _source.getUserAgent(), 30000) ;
            // No data and an IOException both lead to the same placeholder, marked not cacheable.
            if (data == null)
                result = new Object[] { _source instanceof BaseMapSource ? TILE_ERROR : TILE_EMPTY, false } ;
            else
                result = new Object[]{ new Tile((int)_source.getTileSize().getWidth(), (int)_source.getTileSize().getHeight(), data), true } ;
        }
        catch (IOException e)
        {
            // The tile cannot be retrieved: show the error tile instead
            result = new Object[] { _source instanceof BaseMapSource ? TILE_ERROR : TILE_EMPTY, false } ;
        }

        return result ;
    }


    /**
     * Being synchronized, a provider builds only one merged tile at a time, so at most four
     * downloads of this method run for it at once.
     */
    private synchronized Object[] getTileFromNextZoomLevel (int x, int y, int zoom)
    {
        String[] templates = new String[4] ;
        // In both branches, index 0 is the north-west child, 1 north-east, 2 south-west and 3
        // south-east; e.g. north-west origin, x 3, y 5 gives (6,10), (7,10), (6,11), (7,11) at
        // zoom+1.
        if (_source.getTileSetOrigin() == MapSource.TileSetOrigin.SOUTH_WEST)
        {
            templates[0] = (_source.getUrlSchema().replace("{z}", ""+(zoom+1)).replace("{x}", ""+(x*2)).replace("{y}", ""+(y*2+1))) ;
            templates[1] = (_source.getUrlSchema().replace("{z}", ""+(zoom+1)).replace("{x}", ""+(x*2+1)).replace("{y}", ""+(y*2+1))) ;
            templates[2] = (_source.getUrlSchema().replace("{z}", ""+(zoom+1)).replace("{x}", ""+(x*2)).replace("{y}", ""+(y*2))) ;
            templates[3] = (_source.getUrlSchema().replace("{z}", ""+(zoom+1)).replace("{x}", ""+(x*2+1)).replace("{y}", ""+(y*2))) ;
        }
        else
        {
            templates[0] = (_source.getUrlSchema().replace("{z}", ""+(zoom+1)).replace("{x}", ""+(x*2)).replace("{y}", ""+(y*2))) ;
            templates[1] = (_source.getUrlSchema().replace("{z}", ""+(zoom+1)).replace("{x}", ""+(x*2+1)).replace("{y}", ""+(y*2))) ;
            templates[2] = (_source.getUrlSchema().replace("{z}", ""+(zoom+1)).replace("{x}", ""+(x*2)).replace("{y}", ""+(y*2+1))) ;
            templates[3] = (_source.getUrlSchema().replace("{z}", ""+(zoom+1)).replace("{x}", ""+(x*2+1)).replace("{y}", ""+(y*2+1))) ;
        }

        // Each child URL draws its own subdomain, so the four requests may go to different hosts.
        if (_source.getSubdomains() != null)
        {
            templates[0] = templates[0].replace(_source.getSubdomainsPattern(), _source.getSubdomains()[Utils.random(0, _source.getSubdomains().length-1)]) ;
            templates[1] = templates[1].replace(_source.getSubdomainsPattern(), _source.getSubdomains()[Utils.random(0, _source.getSubdomains().length-1)]) ;
            templates[2] = templates[2].replace(_source.getSubdomainsPattern(), _source.getSubdomains()[Utils.random(0, _source.getSubdomains().length-1)]) ;
            templates[3] = templates[3].replace(_source.getSubdomainsPattern(), _source.getSubdomains()[Utils.random(0, _source.getSubdomains().length-1)]) ;
        }

        final String[] tilesUrls = templates ;
        // Each download thread writes only its own slot; the slots are read only after every join.
        final byte[][] tiles = new byte[4][] ;

        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    // A missing tile or unknown host leaves the slot null quietly; other IO errors
                    // are printed and leave it null too.
                    tiles[0] = Utils.getByteArrayFromUrl(tilesUrls[0], _source.getUserAgent(), 30000) ;
                }
                catch (UnknownHostException | FileNotFoundException e)
                {
                    // The tile is missing or the host is unreachable: leave it empty
                }
                catch (IOException e) { e.printStackTrace(); }
            }
        } ;
        t.start() ;

        Thread t1 = new Thread()
        {
            public void run()
            {
                try
                {
                    tiles[1] = Utils.getByteArrayFromUrl(tilesUrls[1], _source.getUserAgent(), 30000) ;
                }
                catch (UnknownHostException | FileNotFoundException e)
                {
                    // The tile is missing or the host is unreachable: leave it empty
                }
                catch (IOException e) { e.printStackTrace(); }
            }
        } ;
        t1.start() ;

        Thread t2 = new Thread()
        {
            public void run()
            {
                try
                {
                    tiles[2] = Utils.getByteArrayFromUrl(tilesUrls[2], _source.getUserAgent(), 30000) ;
                }
                catch (UnknownHostException | FileNotFoundException e)
                {
                    // The tile is missing or the host is unreachable: leave it empty
                }
                catch (IOException e) { e.printStackTrace(); }
            }
        } ;
        t2.start() ;

        Thread t3 = new Thread()
        {
            public void run()
            {
                try
                {
                    tiles[3] = Utils.getByteArrayFromUrl(tilesUrls[3], _source.getUserAgent(), 30000) ;
                }
                catch (UnknownHostException | FileNotFoundException e)
                {
                    // The tile is missing or the host is unreachable: leave it empty
                }
                catch (IOException e) { e.printStackTrace(); }
            }
        } ;
        t3.start() ;

        Object[] result ;

        try
        {
            // All four joins must finish before any slot is read; join also makes the threads'
            // writes visible here.
            t.join() ;
            t1.join() ;
            t2.join() ;
            t3.join() ;

            // A merge is still attempted with null slots, but the result is then marked not
            // cacheable.
            boolean oneTileFailed = tiles[0] == null || tiles[1] == null || tiles[2] == null || tiles[3] == null ;
            // Overlays are merged to PNG to keep transparency; base maps use JPEG.
            byte[] data = Utils.mergeByteArrays(tiles, _source instanceof OverlayMapSource ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG) ;

            // When the merge yields nothing, the placeholder is returned as in the other failure
            // paths.
            if (data == null)
            {
                result = new Object[] { _source instanceof BaseMapSource ? TILE_ERROR : TILE_EMPTY, false } ;
            }
            else
                result = new Object[] { new Tile((int)_source.getTileSize().getWidth(), (int)_source.getTileSize().getHeight(), data), !oneTileFailed } ;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace() ;
            // An interrupted wait returns the placeholder uncached; the download threads are not
            // stopped.
            result = new Object[] { _source instanceof BaseMapSource ? TILE_ERROR : TILE_EMPTY, false } ;
        }

        return result ;
    }
}
