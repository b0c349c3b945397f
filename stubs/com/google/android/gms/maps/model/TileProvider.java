// Stand-in for Google Play services (maps): the source of a tile overlay's images, called off the main thread.
package com.google.android.gms.maps.model;

public interface TileProvider {

    /** Returned for a tile that does not exist; null means "not now, ask again later". */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
