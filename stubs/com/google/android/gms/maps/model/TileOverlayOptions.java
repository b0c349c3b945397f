// Stand-in for Google Play services (maps): the settings of a tile overlay to add.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider _tileProvider;
    float _zIndex;
    boolean _fadeIn = true;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        _tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }

    public TileOverlayOptions fadeIn(boolean fadeIn) {
        _fadeIn = fadeIn;
        return this;
    }
}
