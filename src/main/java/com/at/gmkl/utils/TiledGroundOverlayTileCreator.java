package com.at.gmkl.utils;

/**
 * Create tiles for a tiled groundOverlay.
 */
public class TiledGroundOverlayTileCreator {

}
