/*
 * Serves map tiles to a Google Maps tile overlay from an offline MBTiles file through
 * MbTilesHelper. The constructor decides once whether each displayed tile is built from four tiles
 * of the next zoom level. It does this for 256-pixel sources on high-density screens when the user
 * preference asks for it, and it prepares a blank tile for that size. getTile flips y for
 * south-west origin sets, checks the zoom range, and then either reads one stored tile or merges
 * four children. Any missing or out-of-range tile becomes the blank tile.
 */
package com.at.ewalk.tileprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.at.ewalk.R;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.utils.MbTilesHelper;
import com.at.ewalk.utils.Utils;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

public class MbTilesTileProvider implements TileProvider
{
	private MbTilesHelper _mbTilesHelper = null;
	private OfflineMapSource _source;
	private Tile TILE_EMPTY;
	private boolean _mustShowTilesOfNextZoomLevel;

	public MbTilesTileProvider(Context context, OfflineMapSource source) throws SQLiteDatabaseLockedException
	{
		boolean isHighDensityScreenDevice = Utils.isHighDensityScreenDevice(context);
		boolean mustOptimiseMapDisplayingForHighResolutionDevices = PreferencesHelper.mustOptimiseMapDisplayingForHighResolutionDevices(context);
		_source = source;
		_mustShowTilesOfNextZoomLevel = _source.getTileSize().getWidth() == 256 && _source.getTileSize().getHeight() == 256 && isHighDensityScreenDevice && mustOptimiseMapDisplayingForHighResolutionDevices;
		// The blank image is 512 pixels in next-level mode, since four 256-pixel children are
		// merged into one tile. It is re-encoded to PNG bytes because Tile takes encoded image
		// data.
		Bitmap tileEmptyBitmap = BitmapFactory.decodeResource(context.getResources(), _mustShowTilesOfNextZoomLevel ? R.drawable.tile_empty_512 : R.drawable.tile_empty_256);
		ByteArrayOutputStream tileEmptyStream = new ByteArrayOutputStream();
		tileEmptyBitmap.compress(Bitmap.CompressFormat.PNG, 100, tileEmptyStream);
		byte[] tileEmpty = tileEmptyStream.toByteArray();
		TILE_EMPTY = new Tile((int) _source.getTileSize().getWidth(), (int) _source.getTileSize().getHeight(), tileEmpty);
		_mbTilesHelper = new MbTilesHelper(context, source.getSourceFile());
	}

	@Override
	public Tile getTile(int x, int y, int zoom)
	{
		if (_source.getTileSetOrigin() == MapSource.TileSetOrigin.SOUTH_WEST)
			y = (1 << zoom) - y -1;
		// In next-level mode the accepted range shifts down by one, since zoom z draws from z+1: a
		// source with levels 5 to 15 serves zooms 4 to 14.
		return _mustShowTilesOfNextZoomLevel ? (zoom >= _source.getMinZoomLevel()-1 && zoom <= _source.getMaxZoomLevel()-1 ? getTileFromNextZoomLevel(x, y, zoom) : TILE_EMPTY) : (zoom >= _source.getMinZoomLevel() && zoom <= _source.getMaxZoomLevel() ? getTileFromCurrentZoomLevel(x, y, zoom) : TILE_EMPTY);
	}
	
	private Tile getTileFromCurrentZoomLevel(int x, int y, int zoom)
	{
		byte[] tile = _mbTilesHelper.getTile(zoom, x, y);
		return (tile == null) ? TILE_EMPTY : new Tile((int) _mbTilesHelper.getTilesSize().getWidth(), (int) _mbTilesHelper.getTilesSize().getHeight(), tile);
	}

	private Tile getTileFromNextZoomLevel(int x, int y, int zoom)
	{
		byte[] topLeftTile, topRightTile, bottomLeftTile, bottomRightTile;
		if (_source.getTileSetOrigin() == MapSource.TileSetOrigin.SOUTH_WEST)
		{
			topLeftTile = _mbTilesHelper.getTile(zoom + 1, x * 2, y * 2 + 1);
			topRightTile = _mbTilesHelper.getTile(zoom + 1, x * 2 + 1, y * 2 + 1);
			bottomLeftTile = _mbTilesHelper.getTile(zoom + 1, x * 2, y * 2);
			bottomRightTile = _mbTilesHelper.getTile(zoom + 1, x * 2 + 1, y * 2);
		}
		else
		{
			topLeftTile = _mbTilesHelper.getTile(zoom + 1, x * 2, y * 2);
			topRightTile = _mbTilesHelper.getTile(zoom + 1, x * 2 + 1, y * 2);
			bottomLeftTile = _mbTilesHelper.getTile(zoom + 1, x * 2, y * 2 + 1);
			bottomRightTile = _mbTilesHelper.getTile(zoom + 1, x * 2 + 1, y * 2 + 1);
		}
		
		Tile tile;
		// When no child exists at all, this returns TILE_EMPTY.
		boolean allTilesNull = topLeftTile == null && topRightTile == null && bottomLeftTile == null && bottomRightTile == null;
		if (allTilesNull) tile = TILE_EMPTY;
		else
		{
			boolean oneTileNull = topLeftTile == null || topRightTile == null || bottomLeftTile == null || bottomRightTile == null;
			MbTilesHelper.Type type = _mbTilesHelper.getType();
			MbTilesHelper.Format format = _mbTilesHelper.getFormat();
			// JPEG is used only when all four children exist and the set is not a PNG overlay;
			// otherwise the merge is encoded as PNG.
			byte[] mergedTiles = Utils.mergeByteArrays(new byte[][] { topLeftTile, topRightTile, bottomLeftTile, bottomRightTile }, oneTileNull || type == MbTilesHelper.Type.OVERLAY && format == MbTilesHelper.Format.PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
			tile = mergedTiles == null ? TILE_EMPTY : new Tile((int) _mbTilesHelper.getTilesSize().getWidth(), (int) _mbTilesHelper.getTilesSize().getHeight(), mergedTiles);
		}
		return tile;
	}
}
