package com.at.gmkl.imageloader;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * This static class is a simple image loader. Bitmaps are cached in memory (not in a disk cache).
 * The ImageLoader can open images from file, url, assets, by decoding them in an AsyncTask and resizing them if needed
 */
public class ImageLoader
{
	/**
	 * The heap limit is in kilobytes and the cache gets a sixteenth of it. For example, a 64 MB
	 * heap gives 65536 KB and a 4096 KB cache.
	 */
	protected static final int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024);
	protected static final int CACHE_SIZE = MAX_MEMORY / 16;

	protected static final LruCache<String, Bitmap> _memoryCache = new LruCache<String, Bitmap>(CACHE_SIZE)
	{
		// Sizes are in kilobytes to match CACHE_SIZE. For example, a 256 x 256 ARGB_8888 bitmap
		// has 1024 row bytes and counts as 256. A bitmap under 1 KB counts as 0.
		@Override
		protected int sizeOf(String key, Bitmap bitmap)
		{
			// The cache size will be measured in kilobytes rather than
			// number of items.
			return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
		{
			// TODO: check if the bitmap has recycle() and treat it
		}
	};

	protected static void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
		// Null results are never cached, and an existing entry for the key is kept rather than
		// replaced.
		if(bitmap != null && getBitmapFromMemCache(key) == null)
		{
			Log.i("ImageLoader", "put " + key + " in cache");
			_memoryCache.put(key, bitmap);
		}
	}

	public static Bitmap getBitmapFromMemCache(String key)
	{
		return _memoryCache.get(key);
	}

	public static void clearCache()
	{
		if(_memoryCache != null)
		{
			_memoryCache.evictAll();
		}
	}

	/**
	 * Load an image file and resize it if its size is greater than maxSize
	 * @param file : the file to open
	 * @param maxSize : the max size available for the image
	 * @param listener : the listener to retrieve the result and follow the loading state
	 */
	public static void loadImageFromFile(final File file, final Size maxSize, final ImageLoader.ImageLoadingListener listener)
	{
		// The scheme prefix keeps a file and an asset with the same path under different keys.
		String cacheKey = "file://" + file.getAbsolutePath();

		Bitmap b = getBitmapFromMemCache(cacheKey);

		// On a cache hit both callbacks run synchronously on the calling thread. On a miss they
		// come from the AsyncTask.
		if(b != null)
		{
			// managing cache of bitmaps
			listener.onLoadingStarted();
			listener.onLoadingComplete(b);
		}
		else
		{
			// getting image
			InputStream isPreload = null, is = null;

			try
			{
				// Two streams are opened because the bounds pass consumes the first, and a plain
				// stream cannot be rewound. If opening fails, the streams stay null and loadImage
				// still runs.
				isPreload = new FileInputStream(file);
				is = new FileInputStream(file);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			loadImage(cacheKey, isPreload, is, maxSize, listener);
		}
	}

	/**
	 * Load an image from its url and resize it if its size is greater than maxSize
	 * @param url : the url to load
	 * @param maxSize : the max size available for the image
	 * @param listener : the listener to retrieve the result and follow the loading state
	 */
	public static void loadImageFromUrl(final URL url, final Size maxSize, final ImageLoader.ImageLoadingListener listener)
	{
		String cacheKey = url.toString();

		Bitmap b = getBitmapFromMemCache(cacheKey);

		if(b != null)
		{
			// managing cache of bitmaps
			listener.onLoadingStarted();
			listener.onLoadingComplete(b);
		}
		else
		{
			// getting image
			InputStream isPreload = null, is = null;

			try
			{
				isPreload = openOnFirstRead(url);
				is = openOnFirstRead(url);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			loadImage(cacheKey, isPreload, is, maxSize, listener);
		}
	}

	/**
	 * Wrap the url in a stream that connects on its first read, so the connection is made on the
	 * decoding thread rather than the calling thread.
	 */
	private static InputStream openOnFirstRead(final URL url) throws IOException
	{
		return new InputStream()
		{
			private InputStream _in;

			private InputStream in() throws IOException
			{
				if(_in == null)
				{
					_in = url.openStream();
				}
				return _in;
			}

			@Override
			public int read() throws IOException
			{
				return in().read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				return in().read(b, off, len);
			}

			@Override
			public void close() throws IOException
			{
				if(_in != null)
				{
					_in.close();
				}
			}
		};
	}

	/**
	 * Load an image from assets and resize it if its size is greater than maxSize
	 * @param assets : the asset manager used to open the file
	 * @param file : the path to load
	 * @param maxSize :  the max size available for the image
	 * @param listener : the listener to retrieve the result and follow the loading state
	 */
	public static void loadImageFromAssets(final AssetManager assets, final File file, final Size maxSize, final ImageLoader.ImageLoadingListener listener)
	{
		String cacheKey = "assets://" + file.getAbsolutePath();

		Bitmap b = getBitmapFromMemCache(cacheKey);

		if(b != null)
		{
			// managing cache of bitmaps
			listener.onLoadingStarted();
			listener.onLoadingComplete(b);
		}
		else
		{
			// getting image
			InputStream isPreload = null, is = null;

			try
			{
				isPreload = assets.open(file.getPath());
				is = assets.open(file.getPath());
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			loadImage(cacheKey, isPreload, is, maxSize, listener);
		}
	}

	/**
	 * Load an image from the input stream and cache it with the cacheKey factor. The image will be resized if its size is greater than maxSize
	 * @param cacheKey : the key that will be use to save the image in the memory cache
	 * @param isPreload : inputStream used as a buffer to read the image size without allocating memory
	 * @param isReal : inputStream used to load the image and allocate the Bitmap in memory
	 * @param maxSize : the max size available for the image
	 * @param listener : the listener to retrieve the result and follow the loading state
	 */
	public static void loadImage(final String cacheKey, final InputStream isPreload, final InputStream isReal, final Size maxSize, final ImageLoader.ImageLoadingListener listener)
	{
		// The lock only covers creating and submitting the task. Decoding happens later, outside
		// it.
		synchronized(_memoryCache)
		{
			AsyncTask<Void, Double, Bitmap> loadImage = new AsyncTask<Void, Double, Bitmap>()
			{
				@Override
				protected void onPreExecute()
				{
					listener.onLoadingStarted();
				}

				@Override
				protected Bitmap doInBackground(Void... params)
				{
					// This runs on a pool thread. A failed decode yields null, which is not cached
					// but is still passed to onLoadingComplete.
					Bitmap b = decodeSampledBitmapFromStream(isPreload, isReal, maxSize);

					ImageLoader.addBitmapToMemoryCache(cacheKey, b);

					return b;
				}

				@Override
				protected void onCancelled()
				{
					listener.onLoadingCancelled();
				}

				@Override
				protected void onPostExecute(Bitmap b)
				{
					listener.onLoadingComplete(b);
				}
			};

			// The thread pool executor lets several images decode in parallel instead of one after
			// another.
			loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Calculate a factor used while resizing an image. This way it will be scaled so the Bitmap will fit in the maxSize given
	 * @param options : the options to use to decode the inputStream. Those options must contain bitmap info computed with BitmapFactory.decodeStream(is, null, options)
	 * @param maxSize : the maxSize you can use for the Bitmap
	 * @return something like 2, 4, 8... used to decode the InputStream and resize the image
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, Size maxSize)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// For example, a 2000 x 1500 image with max 256 x 256 has halves 1000 and 750. The loop
		// stops at 4 because 750 / 4 = 187 is not above 256, so the image decodes at 500 x 375.
		// When both sides start above the max they stay above it, so the result can exceed
		// maxSize.
		if(height > maxSize.height || width > maxSize.width)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while(((halfHeight / inSampleSize) > maxSize.height) && ((halfWidth / inSampleSize) > maxSize.width))
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Decode an InputStream to a Bitmap with respect of the maxSize given
	 * @param isPreload : inputStream used as a buffer to read the image size without allocating memory
	 * @param is : inputStream used to scale the image and allocate the Bitmap in memory
	 * @param maxSize : the max size available for the image
	 * @return the Bitmap created from the InputStream
	 */
	public static Bitmap decodeSampledBitmapFromStream(InputStream isPreload, InputStream is, Size maxSize)
	{
		Bitmap b = null;

		try
		{
			try
			{
				// First decode with inJustDecodeBounds=true to check dimensions
				final BitmapFactory.Options options = new BitmapFactory.Options();

				// This pass allocates no pixels and only fills outWidth and outHeight.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(isPreload, null, options);

				if(options.outWidth > maxSize.width || options.outHeight > maxSize.height)
				{
					// Calculate inSampleSize
					options.inSampleSize = calculateInSampleSize(options, maxSize);

					// Decode bitmap with inSampleSize set
					options.inJustDecodeBounds = false;
					b = BitmapFactory.decodeStream(is, null, options);
				}
				else
				{
					// no need to scale
					b = BitmapFactory.decodeStream(is);
				}
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			try
			{
				isPreload.close();
				is.close();
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		return b;
	}

	/**
	 * The listener to get the loading result (image loaded or cancelled) and to know when the loading starts
	 */
	public interface ImageLoadingListener
	{
		void onLoadingStarted();

		void onLoadingCancelled();

		void onLoadingComplete(Bitmap b);
	}
}
