// Stand-in for Google Play services (maps): a layer of tiles that its TileProvider gives on worker threads.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class TileOverlay {

    private static final int CACHE_SIZE = 256;
    private static final Executor LOADER = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "TileOverlay loader");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final List<TileOverlay> _owner;
    private final Runnable _changed;
    private final TileProvider _tileProvider;
    private final float _zIndex;
    private final boolean _fadeIn;
    /** Decoded tiles by "zoom/x/y"; a null value is a tile that has no image. */
    private final Map<String, Bitmap> _tiles = new LinkedHashMap<String, Bitmap>(CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > CACHE_SIZE;
        }
    };
    private final Set<String> _loading = new HashSet<>();
    /** Raised by clearTileCache, so tiles asked for before it are dropped. */
    private int _generation;

    /**
     * Made by the map: owner is the map's tile overlay list, changed redraws the map.
     */
    public TileOverlay(List<TileOverlay> owner, Runnable changed, TileOverlayOptions options) {
        _owner = owner;
        _changed = changed;
        _tileProvider = options._tileProvider;
        _zIndex = options._zIndex;
        _fadeIn = options._fadeIn;
    }

    public float getZIndex() {
        return _zIndex;
    }

    public boolean getFadeIn() {
        return _fadeIn;
    }

    public void clearTileCache() {
        synchronized (_tiles) {
            _tiles.clear();
            _generation++;
        }
        _changed.run();
    }

    public void remove() {
        _owner.remove(this);
        _changed.run();
    }

    /**
     * Asks the provider, on worker threads, for the tiles at the whole zoom that cover the visible
     * region and are not cached or on their way yet. A null tile is asked for again next time.
     */
    public void fetch(Projection projection, float zoom) {
        if (_tileProvider == null) {
            return;
        }
        final int z = (int) Math.floor(zoom);
        for (final int[] xy : tilesInView(projection, z)) {
            final String key = z + "/" + xy[0] + "/" + xy[1];
            final int generation;
            synchronized (_tiles) {
                if (_tiles.containsKey(key) || !_loading.add(key)) {
                    continue;
                }
                generation = _generation;
            }
            LOADER.execute(new Runnable() {
                @Override
                public void run() {
                    Tile tile = null;
                    try {
                        tile = _tileProvider.getTile(xy[0], xy[1], z);
                    } finally {
                        Bitmap bitmap = tile == null || tile.data == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                        synchronized (_tiles) {
                            _loading.remove(key);
                            if (tile != null && generation == _generation) {
                                _tiles.put(key, bitmap);
                            }
                        }
                        _changed.run();
                    }
                }
            });
        }
    }

    /** Draws the cached tiles of the whole zoom, each image scaled into its cell. */
    public void draw(Canvas canvas, Projection projection, float zoom) {
        int z = (int) Math.floor(zoom);
        double n = 1 << z;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int[] xy : tilesInView(projection, z)) {
            Bitmap bitmap;
            synchronized (_tiles) {
                bitmap = _tiles.get(z + "/" + xy[0] + "/" + xy[1]);
            }
            if (bitmap != null) {
                GroundOverlay.drawImage(canvas, projection, bitmap, latitude(xy[1] / n), xy[0] / n * 360 - 180,
                        latitude((xy[1] + 1) / n), Math.min((xy[0] + 1) / n * 360 - 180, 180 - 1e-9), paint);
            }
        }
    }

    /** XYZ tile numbers, origin at the north-west, of the tiles covering the visible region. */
    private static List<int[]> tilesInView(Projection projection, int z) {
        LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
        int n = 1 << z;
        int west = tileX(bounds.southwest.longitude, n);
        int east = tileX(bounds.northeast.longitude, n);
        int north = tileY(bounds.northeast.latitude, n);
        int south = tileY(bounds.southwest.latitude, n);
        List<int[]> tiles = new ArrayList<>();
        for (int x = west; ; x = (x + 1) % n) {
            for (int y = north; y <= south; y++) {
                tiles.add(new int[]{x, y});
            }
            if (x == east) {
                return tiles;
            }
        }
    }

    private static int tileX(double longitude, int n) {
        return Math.min(n - 1, (int) Math.floor((longitude + 180) / 360 * n));
    }

    private static int tileY(double latitude, int n) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return Math.max(0, Math.min(n - 1, (int) Math.floor(y * n)));
    }

    /** Latitude of a north-south position given as a fraction of the world, 0 at the top. */
    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
