/*
 * Keeps map tile bytes in a disk LRU cache held in one static field shared by all callers, so
 * initCache must run before get or put. get reads the single value stored under a tile key and put
 * writes it; both print and swallow I/O errors, so a miss and a failed read both give null.
 */
package com.at.ewalk.tileprovider;

import android.content.Context;

import com.at.ewalk.utils.Utils;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheHandler
{
	private static final int CACHE_SIZE = 20 * 1024 * 1024; // 20 MB
	private static final String DISK_CACHE_SUBDIRECTORY = "map_tiles";
	private static DiskLruCache _cache;

	public static void initCache(Context context) throws IOException
	{
		// The cache sits in a subfolder of the app cache directory, with app version 0, one value
		// per entry (index 0 below) and a 20 MB limit past which least recently used tiles are
		// evicted.
		_cache = DiskLruCache.open(new File(context.getCacheDir(), DISK_CACHE_SUBDIRECTORY), 0, 1, CACHE_SIZE);	
	}
	                             
	public static byte[] get(String tileId) 
	{
		byte[] bitmap = null;
		InputStream inputStream = null;
		try
		{
			final DiskLruCache.Snapshot snapshot = _cache.get(tileId);
			if (snapshot == null) 
				return bitmap;
			
			inputStream = snapshot.getInputStream(0);
			if (inputStream == null)
				return bitmap;

			bitmap = Utils.getByteArrayFromInputStream(inputStream);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
	        if (inputStream != null) 
	        {
				try
				{
					inputStream.close();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
	        }
		}
		
		return bitmap;
	}                               
	                                
	public static void put(String tileId, byte[] bitmap)
	{
        try
        {
        	// edit returns null while another edit of the same key is open; the
        	// NullPointerException that follows is caught below, so the write is skipped.
        	DiskLruCache.Editor editor = _cache.edit(tileId);
        	OutputStream os = editor.newOutputStream(0);
        	try
        	{
        		os.write(bitmap);
        	}
        	finally
        	{
        		os.close();
        	}
        	editor.commit();
		}
        catch (IOException | NullPointerException e) 
        {
			e.printStackTrace();
		}
	}
}
