/*
 * Wraps one MBTiles file as an SQLite database, reading its metadata table and tiles table and
 * writing to both. Metadata values and values derived from the tiles are fetched lazily on first
 * access and cached in fields, while tile reads and writes go straight to the database. Callers
 * give tile rows in XYZ order, and the class flips them to the TMS rows stored in the file.
 * isValid checks the schema first and then the metadata that the stored version requires. Batches
 * of inserts can be wrapped in begin followed by commit or rollback.
 */
package com.at.ewalk.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class MbTilesHelper extends SQLiteOpenHelper
{
	/**
	 * Keys looked up in the name column of the metadata table; the matching value column holds the
	 * text.
	 */
	public static final String METADATA_NAME = "name";
	public static final String METADATA_TYPE = "type";
	public static final String METADATA_VERSION = "version";
	public static final String METADATA_DESCRIPTION = "description";
	public static final String METADATA_FORMAT = "format";
	public static final String METADATA_BOUNDS = "bounds";

	private static final String TABLE_METADATA = "METADATA";
	private static final String TABLE_TILES = "TILES";

	public enum Type
	{
		OVERLAY("overlay"),
		BASE_LAYER("baselayer");

		private String _value;

		Type(String value)
		{
			_value = value;
		}
		public String getValue()
		{
			return _value;
		}
		/**
		 * Returns null for a null or unrecognised string, so getType keeps returning null and
		 * re-queries the metadata on every call.
		 */
		public static Type fromString(String string)
		{
			Type type = null;

			if (string != null)
			{
				switch (string)
				{
					case "overlay":		type = OVERLAY;			break;
					case "baselayer":	type = BASE_LAYER;		break;
					default:															break;
				}
			}

			return type;
		}
	}

	public enum Format
	{
		JPG("jpg"),
		PNG("png");

		private String _value;

		Format(String value)
		{
			_value = value;
		}
		public String getValue()
		{
			return _value;
		}
		public static Format fromString(String string)
		{
			Format format = null;

			if (string != null)
			{
				switch (string)
				{
					case "jpg":		format = JPG;		break;
					case "png":		format = PNG;		break;
					default:											break;
				}
			}

			return format;
		}
	}

	/** Database object */
	private SQLiteDatabase _db;

	private File _sourceFile;
	private Size _tilesSize = null;
	private Integer _minZoomLevel = null;
	private Integer _maxZoomLevel = null;
	private String _name = null;
	private Type _type = null;
	private String _version = null;
	private String _description = null;
	private Format _format = null;
	private Double _south = null;
	private Double _west = null;
	private Double _north = null;
	private Double _east = null;


	public MbTilesHelper(Context context, File mbTilesFile) throws SQLiteDatabaseLockedException
	{
		// The file's absolute path is the database name and the schema version is 1.
		// SQLiteOpenHelper calls onCreate when the stored version is 0, which is why both tables
		// use IF NOT EXISTS.
		super(context, mbTilesFile.getAbsolutePath(), null, 1);

		_sourceFile = mbTilesFile;

		// The single database handle that every query and insert in this class uses.
		_db = this.getReadableDatabase();
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sql = "CREATE TABLE IF NOT EXISTS metadata (name text, value text);";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob);";
		db.execSQL(sql);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	public File getSourceFile() {
		return _sourceFile;
	}

	public Size getTilesSize()
	{
		// Caches the size of the first tile found. If there are no tiles, or the first one does
		// not decode as an image, the result stays null and the query runs again on the next call.
		if (_tilesSize == null)
			fetchTileSize();

		return _tilesSize;
	}

	public int getMinZoomLevel()
	{
		if (_minZoomLevel == null)
			fetchMinZoomLevel();

		return _minZoomLevel;
	}

	public int getMaxZoomLevel()
	{
		if (_maxZoomLevel == null)
			fetchMaxZoomLevel();

		return _maxZoomLevel;
	}

	public String getName()
	{
		if (_name == null)
			_name = getMetadata(METADATA_NAME);

		return _name;
	}

	public Type getType()
	{
		if (_type == null)
			_type = Type.fromString(getMetadata(METADATA_TYPE));

		return _type;
	}

	public String getVersion()
	{
		if (_version == null)
			_version = getMetadata(METADATA_VERSION);

		return _version;
	}

	public String getDescription()
	{
		if (_description == null)
			_description = getMetadata(METADATA_DESCRIPTION);

		return _description;
	}

	public Format getFormat()
	{
		if (_format == null)
			_format = Format.fromString(getMetadata(METADATA_FORMAT));

		return _format;
	}

	public Double getSouth()
	{
		// fetchBounds sets all four edges together, so whichever bound getter runs first fills the
		// cache for the other three.
		if (_south == null)
			fetchBounds();

		return _south;
	}

	public Double getWest()
	{
		if (_west == null)
			fetchBounds();

		return _west;
	}

	public Double getNorth()
	{
		if (_north == null)
			fetchBounds();

		return _north;
	}

	public Double getEast()
	{
		if (_east == null)
			fetchBounds();

		return _east;
	}

	private void fetchTileSize()
	{
		// The empty selection applies no filter, and the limit "0,1" returns at most one row. The
		// size of that single decoded tile is taken as the size of every tile.
		Cursor cursor = _db.query(TABLE_TILES, new String[] {"tile_data"}, "", null,
				null, null, null, "0,1");

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				byte[] blob = cursor.getBlob(0);
				if (blob != null)
				{
					Bitmap tile = BitmapFactory.decodeByteArray(blob, 0, blob.length);
					if (tile != null)
						_tilesSize = new Size(tile.getWidth(), tile.getHeight());
				}
			}

			cursor.close();
		}
	}

	private void fetchMinZoomLevel()
	{
		String sqlQuery = "SELECT min(zoom_level) as min FROM "+TABLE_TILES;

		Cursor cursor = _db.rawQuery(sqlQuery, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
				_minZoomLevel = cursor.getInt(cursor.getColumnIndex("min"));

			cursor.close();
		}
	}

	private void fetchMaxZoomLevel()
	{
		String sqlQuery = "SELECT max(zoom_level) as max FROM "+TABLE_TILES;

		Cursor cursor = _db.rawQuery(sqlQuery, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
				_maxZoomLevel = cursor.getInt(cursor.getColumnIndex("max"));

			cursor.close();
		}
	}

	// Fetches latitude and longitude boundaries
	private void fetchBounds()
	{
		// Bounds come from the tile extents at the lowest zoom level only. Column and row minima
		// and maxima are turned into tile-edge indices and passed to the Utils converters.
		String sqlQuery = "select min(tile_column) as min_x, max(tile_column) as max_x, " +
				"min(tile_row) as min_y, max(tile_row) as max_y, " +
				"zoom_level from "+TABLE_TILES+" " +
				"where zoom_level = " +
					"(select min(zoom_level) from tiles); ";
		Cursor cursor = _db.rawQuery(sqlQuery, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				int zoom = cursor.getInt(cursor.getColumnIndex("zoom_level"));
				int min_x = cursor.getInt(cursor.getColumnIndex("min_x"));
				// This converts the highest TMS row to the XYZ index of the top edge. At zoom 2
				// with max_y = 2, the result is 4 - 2 - 1 = 1, which becomes the north edge.
				int min_y = (int)(Math.pow(2d, zoom)-cursor.getInt(cursor.getColumnIndex("max_y")))-1;
				int max_x = cursor.getInt(cursor.getColumnIndex("max_x"))+1;	// Adds one to get left border of next tile to the right
				// This gives the XYZ edge below the lowest TMS row. At zoom 2 with min_y = 1, the
				// result is 4 - 1 = 3, which becomes the south edge.
				int max_y = (int)Math.pow(2d, zoom)-cursor.getInt(cursor.getColumnIndex("min_y"));


				_south = Utils.tileYToLatitude(max_y, zoom);
				_west = Utils.tileXToLongitude(min_x, zoom);
				_north = Utils.tileYToLatitude(min_y, zoom);
				_east= Utils.tileXToLongitude(max_x, zoom);
			}

			cursor.close();
		}
	}

	/**
	 * Each select names every expected column, so a missing table or column throws SQLiteException
	 * and leaves that table's flag false. An empty table still passes.
	 */
	public boolean isSchemaValid()
	{
		// Test METADATA table
		boolean isMetadataTableSchemaValid = false;
		try
		{
			String sqlQuery = "select name, value from "+TABLE_METADATA+" limit 1";
			Cursor cursor = _db.rawQuery(sqlQuery, null);
			if (cursor != null)
			{
				cursor.moveToFirst();
				cursor.close();
				isMetadataTableSchemaValid = true;
			}
		}

		// Error reading column
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}

		// Test TILES table
		boolean isTilesTableSchemaValid = false;
		try
		{
			String sqlQuery = "select zoom_level, tile_column, tile_row, tile_data from "+TABLE_TILES+" limit 1";
			Cursor cursor = _db.rawQuery(sqlQuery, null);
			if (cursor != null)
			{
				cursor.moveToFirst();
				cursor.close();
				isTilesTableSchemaValid = true;
			}
		}

		// Error reading column
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}

		return isMetadataTableSchemaValid && isTilesTableSchemaValid;
	}

	public boolean isValid()
	{
	    if (!isSchemaValid())
	    	return false;

		// Ok if all required metadata of the version are present
	    String mbTilesVersion = getVersion();

		// Version "1.0" requires name, type and description. Version "1.1" also requires format.
		// Any other version, or a missing one, makes the file invalid.
		if (isSchemaValid() && mbTilesVersion != null)
		{
			switch (mbTilesVersion)
			{
				case "1.0":
					if (getMetadata(METADATA_NAME) != null && getMetadata(METADATA_TYPE) != null &&
				            getMetadata(METADATA_DESCRIPTION) != null)
					    return true;
					else
						return false;

				case "1.1":
					if (getMetadata(METADATA_NAME) != null && getMetadata(METADATA_TYPE) != null &&
				            getMetadata(METADATA_DESCRIPTION) != null && getMetadata(METADATA_FORMAT) != null)
					    return true;
					else
						return false;
			}
		}

	    return false;
	}

	public void deleteJournal()
	{
		// SQLite keeps its rollback journal beside the database file under the "-journal" suffix.
		// The boolean returned by delete is ignored.
		File journalFile = new File(_sourceFile.getAbsolutePath()+"-journal");
		journalFile.delete();
	}


	public String getMetadata(String name)
	{
		// The name is bound as a query argument. The method returns the value column of the first
		// matching row, or null when the key is absent.
		Cursor cursor = _db.query(TABLE_METADATA, new String[] {"name", "value"}, "name = ? ",
				new String[] {name}, null, null, null, null);

		String value = null;

		if (cursor != null)
		{
			if (cursor.moveToFirst())
				value = cursor.getString(1);

			cursor.close();
		}

		return value;
	}

	/**
	 * Deleting before inserting keeps one row per key. bindString does not accept a null value.
	 * executeInsert returns the new row id, or -1 on failure.
	 */
	public long insertMetadata(String name, String value)
	{
		// Delete any previous value for key
		_db.execSQL("delete from "+TABLE_METADATA+" where name = ? ", new String[] {name});

		// Insert
		String sql = "insert into "+TABLE_METADATA+"(name, value) values (?, ?)";
		SQLiteStatement statement = _db.compileStatement(sql);
		statement.bindString(1, name);
		statement.bindString(2, value);

		return statement.executeInsert();
	}


	public byte[] getTile(int zoom, int x, int y)
	{
		// MBTiles files use the TMS scheme, whose rows are flipped compared to the XYZ scheme
		y = (int)(Math.pow(2d, zoom)-y)-1;

		Cursor cursor = _db.query(TABLE_TILES, new String[] {"zoom_level", "tile_column", "tile_row", "tile_data"},
				"zoom_level = ? and tile_column = ? and tile_row = ?", new String[] {zoom+"", x+"", y+""},
				null, null, null, "0,1");

		byte[] imageBytes = null;

		// Returns null when no tile is stored at these coordinates.
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			    imageBytes = cursor.getBlob(3);

			cursor.close();
		}

		return imageBytes;
	}

	public boolean tileExists(int zoom, int x, int y)
	{
		// MBTiles file uses TMS schema that uses different y values across the planet than XYZ Scheme
		y = (int)(Math.pow(2d, zoom)-y)-1;

		// SQL EXISTS yields 1 when a matching row exists and 0 when none does, so only the first
		// column of the single result row is read.
		String sqlQuery = "select exists (select 1 from "+TABLE_TILES+" where zoom_level = ? and tile_column = ? and tile_row = ? limit 1)";

		Cursor cursor = _db.rawQuery(sqlQuery, new String[] {zoom+"", x+"", y+""});

		boolean exists = false;

		if (cursor != null)
		{
			if (cursor.moveToFirst())
				exists = (cursor.getInt(0) == 1) ? true : false;

			cursor.close();
		}

		// Else doesn't exist
		return exists;
	}

	public long insertTile(int zoom, int x, int y, byte[] tileData)
	{
		// A null tile returns -1 without touching the database.
		if (tileData == null)
			return -1;

		// MBTiles files uses TMS schema that uses different y values across the planet than XYZ Scheme
		// in table tiles we store according to tms schema
		y = (1 << zoom) - y - 1;

		// Insert
		String sql = "insert into "+TABLE_TILES+"(zoom_level, tile_column, tile_row, tile_data) values (?, ?, ?, ?)";
		SQLiteStatement statement = _db.compileStatement(sql);
		statement.bindLong(1, zoom);
		statement.bindLong(2, x);
		statement.bindLong(3, y);
		statement.bindBlob(4, tileData);

		return statement.executeInsert();
	}


	/**
	 * Each begin must be closed by exactly one commit or one rollback on the same thread.
	 */
	public void begin()
	{
		_db.beginTransactionNonExclusive();
	}

	public void commit()
	{
		_db.setTransactionSuccessful();
		_db.endTransaction();
	}

	public void rollback()
	{
		// Ending the transaction without marking it successful discards the changes made since
		// begin.
		_db.endTransaction();
	}
}
