/*
 * Fetches tiles for a Google Maps tile overlay from a WMS-style web source, caching them on disk
 * through CacheHandler when the source allows it. getTile first tries the cache under a key built
 * from the source and the tile coordinates. On a miss it turns the tile into a projected bounding
 * box, fills the URL template and downloads the image. Failed or empty downloads give a blank tile
 * that is never cached.
 */
package com.at.ewalk.tileprovider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.at.ewalk.R;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.WebMapSource;
import com.at.ewalk.utils.Size;
import com.at.ewalk.utils.Utils;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WmsTileProvider implements TileProvider
{
	private WebMapSource _source;
	private Size _size;
	private Tile TILE_EMPTY = null;
	private String _cacheKeyPrefix;
	
	public WmsTileProvider(Context context, WebMapSource source, String sourcePackage)
	{
		_source = source;
		// The prefix keeps cache keys from different sources apart: the app's own package gives
		// internal, a plugin package such as com.at.ewalk.plugin.foo gives foo, and any other
		// package is rejected.
		if (sourcePackage.equals(context.getApplicationContext().getPackageName()))
			_cacheKeyPrefix = "internal";
		else if (sourcePackage.startsWith("com.at.ewalk.plugin."))
			_cacheKeyPrefix = sourcePackage.replace("com.at.ewalk.plugin.", "");
		else throw new IllegalArgumentException("The source package must either be \"" + context.getApplicationContext().getPackageName() + "\" or start with \"com.at.ewalk.plugin.\"");
		boolean isHighDensityScreenDevice = Utils.isHighDensityScreenDevice(context);
		boolean mustOptimiseMapDisplayingForHighResolutionDevices = PreferencesHelper.mustOptimiseMapDisplayingForHighResolutionDevices(context);
		// _size is the pixel size requested from the server: 512 on high-density screens with the
		// optimisation preference on, else 256.
		_size = isHighDensityScreenDevice && mustOptimiseMapDisplayingForHighResolutionDevices ? new Size(512, 512) : new Size(256, 256);
		Bitmap tileEmptyBitmap = BitmapFactory.decodeResource(context.getResources(), _size.getWidth() == 256 ? R.drawable.tile_empty_256 : R.drawable.tile_empty_512);
		ByteArrayOutputStream tileEmptyStream = new ByteArrayOutputStream();
		tileEmptyBitmap.compress(Bitmap.CompressFormat.PNG, 100, tileEmptyStream);
		byte[] tileEmpty = tileEmptyStream.toByteArray();
		TILE_EMPTY = new Tile((int) _source.getTileSize().getWidth(), (int) _source.getTileSize().getHeight(), tileEmpty);
	}

	@Override
	public Tile getTile(int x, int y, int z)
	{
		// Example key: with prefix internal, a base map with id 12 and tile z 10, x 3, y 5 gives
		// internal_b12_0_10_3_5.
		String cacheKey = _cacheKeyPrefix + (_source instanceof BaseMapSource ? "_b" : "_o") + _source.getId() + "_0_" + z + "_" + x + "_" + y;
		if (_source.isCachingAllowed())
		{
			byte[] tile = CacheHandler.get(cacheKey);
			if (tile != null)
				return new Tile((int) _source.getTileSize().getWidth(), (int) _source.getTileSize().getHeight(), tile);
		}
		
		double minLongitude = Utils.tileXToLongitude(x, z);
		// Tile rows grow southward, so the bottom edge comes from row y+1 and the top edge from
		// row y.
		double minLatitude = Utils.tileYToLatitude(y + 1, z);
		double maxLongitude = Utils.tileXToLongitude(x + 1, z);
		double maxLatitude = Utils.tileYToLatitude(y, z);
		minLatitude = Utils.degreesLatitudeToMetersLatitude(minLatitude);
		minLongitude = Utils.degreesLongitudeToMetersLongitude(minLongitude);
		maxLatitude = Utils.degreesLatitudeToMetersLatitude(maxLatitude);
		maxLongitude = Utils.degreesLongitudeToMetersLongitude(maxLongitude);
		String url = _source.getUrlSchema();
		url = url.replaceAll("\\{(CRS|SRS)\\}", _source.getCoordinateReferenceSystem());

		// The bounding box order is west, south, east, north, using the projected metre values
		// computed above.
		String bbox = minLongitude + "," + minLatitude + "," + maxLongitude + "," + maxLatitude;
		url = url.replace("{BBOX}", bbox);
		url = url.replace("{WIDTH}", "" + (int) _size.getWidth());
		url = url.replace("{HEIGHT}", "" + (int) _size.getHeight());
		
		Tile tile;
		try
		{
			byte[] tileBytes = Utils.getByteArrayFromUrl(url, _source.getUserAgent());
			tile = tileBytes == null ? TILE_EMPTY : new Tile((int) _size.getWidth(), (int) _size.getHeight(), tileBytes);
			if (_source.isCachingAllowed() && tile != TILE_EMPTY)
			{
				final Tile tileToCache = tile;
				// The disk write runs on its own thread so the tile is returned without waiting
				// for it.
				new Thread()
				{
					@Override
					public void run()
					{
						CacheHandler.put(cacheKey, tileToCache.data);
					}
				}.start();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			tile = TILE_EMPTY;
		}

		return tile;
	}
}
