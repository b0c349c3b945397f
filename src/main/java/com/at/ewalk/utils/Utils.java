/*
 * Static helpers for an Android app. They cover slippy-map tile and spherical Mercator maths,
 * planar and great-circle distances, and blocking byte, bitmap and JSON downloads. They also
 * stitch four tiles into one image, format numbers, durations and file sizes, query the package
 * manager to build sorted lists of labelled app intents, and handle keyboard, list-height and
 * runtime-permission chores. Every field is a constant, so the class keeps no mutable state, and
 * each method can be called on its own. The download overloads chain from the retrying one to the
 * user-agent one to the timeout one. The chooser builders all store a label and icon bitmap in the
 * shortcut extras and then sort by that label.
 */
package com.at.ewalk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.ui.CustomClickableSpan;
import com.commonsware.cwac.provider.StreamProvider;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Extra key under which getShareFileApps stores the absolute path of the shared file in every
	 * intent it returns.
	 */
	public static final String EXTRA_FILE_PATH = "EXTRA_FILE_PATH";
	
	// 16 KB buffer
	private final static int BUFFER_SIZE = 16384;	
	/**
	 * WGS84 equatorial radius, used both as the sphere radius for the haversine distances and to
	 * derive ORIGIN_SHIFT for the Mercator conversions.
	 */
	private final static int EARTH_RADIUS = 6378137; // in meters
	
	/**
	 * Converts a longitude to the column index of the 2^zoom-wide tile grid, clamped into [0,
	 * 2^zoom - 1] so that out-of-range or exactly 180° longitudes still give a valid tile.
	 */
	public static int longitudeToTileX(double lon, int zoom)
	{
		// Example: lon 0 at zoom 1 gives 180/360*2 = 1; lon 180 gives 2, which the clamp two lines
		// down turns into 1.
		int xtile = (int)Math.floor( (lon + 180) / 360 * (1<<zoom) );
	    xtile = xtile < 0 ? 0 : xtile;
	    xtile = xtile >= (1<<zoom) ? ((1<<zoom)-1) : xtile;
	    return xtile;
	}
	
	/**
	 * Converts a latitude to the row index of the Mercator tile grid, with row 0 at the north
	 * edge, clamped the same way as longitudeToTileX.
	 */
	public static int latitudeToTileY(double lat, int zoom)
	{
		// ln(tan φ + sec φ) is the Mercator y; at lat 0 it is 0, so the row is 2^zoom / 2, e.g. 2
		// at zoom 2. Latitudes beyond the Mercator limit yield values outside the grid and are
		// caught by the clamps.
		int ytile = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1<<zoom) );
	    ytile = ytile < 0 ? 0 : ytile;
	    ytile = ytile >= (1<<zoom) ? ((1<<zoom)-1) : ytile;		
		return ytile;
	}
	
	/**
	 * Inverse of longitudeToTileX: returns the longitude of the tile's west edge, e.g. x 1 at z 1
	 * gives 1/2*360 - 180 = 0. No clamping is applied.
	 */
	public static double tileXToLongitude(int x, int z) {
		return x / Math.pow(2.0, z) * 360.0 - 180;
	}
	
	/**
	 * Inverse of latitudeToTileY: returns the latitude of the tile's north edge as atan(sinh(n))
	 * in degrees; y = 2^(z-1) makes n 0 and so gives the equator.
	 */
	public static double tileYToLatitude(int y, int z) {
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
		return 180.0 / Math.PI * Math.atan(0.5 * (Math.exp(n) - Math.exp(-n)));
	}
	
	/**
	 * Estimates the tiles needed for a rectangle across a zoom range. It takes the rectangle's
	 * size at the first zoom level and counts four times as many tiles for each level above it.
	 */
	public static long getTilesCount(Point topLeftTile, Point bottomRightTile, int minZoomLevel, int maxZoomLevel) {
		int width = (int) (bottomRightTile.getX() - topLeftTile.getX() + 1);
		int height = (int) (bottomRightTile.getY() - topLeftTile.getY() + 1);
		long nb = 0;
		
		// i only bounds the loop; j counts levels from 0. Example: width 2, height 3, zooms 10..12
		// gives nb = 1 + 4 + 16 = 21, so 126 tiles. When min is above max the sum stays 0.
		for (int i=minZoomLevel,j=0; i<=maxZoomLevel; i++,j++) {
			nb += Math.pow(4, j);
		}
		
		// width * height is computed in int before being widened for the multiplication by the
		// long nb.
		return width * height * nb;
	}
	
    /**
     * Half the equator's length, about 20037508.34 m: the metre value of longitude ±180 in
     * spherical Mercator.
     */
    private static final double ORIGIN_SHIFT = 2.0 * Math.PI * EARTH_RADIUS / 2.0;
    /**
     * Maps degrees of longitude linearly onto Mercator metres, e.g. 180 gives ORIGIN_SHIFT and 90
     * gives half of it.
     */
    public static double degreesLongitudeToMetersLongitude(double lon)
    {
		return (lon * ORIGIN_SHIFT / 180.0);
    }
    
    public static double degreesLatitudeToMetersLatitude(double lat)
    {
		// Mercator y in degree-equivalents: ln(tan((90+lat)/2)) converted to degrees, then scaled
		// like longitude. Lat 0 gives tan 45° = 1, so 0 m.
		double y = Math.log(Math.tan((90 + lat) * Math.PI / 360.0)) / (Math.PI / 180.0);
		return (y * ORIGIN_SHIFT / 180.0);
    }
    
	/**
	 * Sends a GET and returns only the HTTP status; the body is not read.
	 */
	public static int getResponseCode(String url) throws IOException {
		// A malformed URL throws here before any connection exists; once connected, the finally
		// releases the connection whether or not reading the status throws.
		URL u = new URL(url);
		HttpURLConnection huc = (HttpURLConnection) u.openConnection(); 
		huc.setRequestMethod("GET"); 
		huc.connect(); 
		try {
			return huc.getResponseCode();
		} finally {
			huc.disconnect();
		}
	}
	
	/**
	 * Streams the URL body straight into outputFile, creating or truncating it. Both streams are
	 * closed in nested finally blocks, so the input is closed even if the file cannot be opened.
	 */
	public static void downloadImage(URL url, File outputFile) throws IOException {
		InputStream in = url.openStream();
		try {
			OutputStream out = new FileOutputStream(outputFile);
			try {
				byte[] bytes = new byte[BUFFER_SIZE];
				int read = 0;
				// Copies until read reports -1; a 0-byte read just writes nothing and loops again.
				while ((read = in.read(bytes, 0, bytes.length)) >= 0) {
					out.write(bytes, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
	
	/**
	 * Returns null for a missing file. Otherwise it returns whatever BitmapFactory gives, which is
	 * also null when the file is not a decodable image.
	 */
	public static Bitmap getBitmapFromFile(File file) {
		if (file.exists() == false) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
	
	/**
	 * Decodes the response body into a Bitmap. The stream is closed before the connection is
	 * disconnected, and the result is null when the body is not an image.
	 */
	public static Bitmap getBitmapFromUrl(String url) throws IOException {
		URL u = new URL(url);
		HttpURLConnection huc = (HttpURLConnection) u.openConnection(); 
		huc.setDoInput(true);
		huc.connect(); 
		try {
			InputStream in = huc.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} finally {
			huc.disconnect();
		}
	}
	
	/**
	 * Reads the stream into memory; the stream itself is left open, so the caller still owns and
	 * must close it.
	 */
	public static byte[] getByteArrayFromInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
		    byte[] byteChunk = new byte[BUFFER_SIZE];
		    int n;
		    // The loop ends on the first read that returns 0 or -1.
		    while ( (n = in.read(byteChunk)) > 0 ) {
		        out.write(byteChunk, 0, n);
		    }
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return out.toByteArray();
	}
	
	/**
	 * Reads the whole file into a byte array. A missing file throws FileNotFoundException from the
	 * constructor, which propagates after the finally runs.
	 */
	public static byte[] getByteArrayFromFile(File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
		    byte[] byteChunk = new byte[BUFFER_SIZE];
		    int n;
		    while ( (n = in.read(byteChunk)) > 0 ) {
		        out.write(byteChunk, 0, n);
		    }
		} finally {
			// Close failures are only logged, so they never hide the data already read or an
			// exception from the read loop.
			if (in!= null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Closing a ByteArrayOutputStream has no effect, so its contents are still available after
		// the finally block.
		return out.toByteArray();
	}
	
	public static byte[] getByteArrayFromUrl(String url, String userAgent) throws IOException {
		return getByteArrayFromUrl(url, userAgent, null);
	}
	
	/**
	 * Fetches a URL's body into memory with a User-Agent header; a null userAgent is replaced by
	 * the app's default string.
	 */
	public static byte[] getByteArrayFromUrl(String url, String userAgent, Integer timeout) throws IOException {	
		if (userAgent == null) {
			userAgent = "E-walk Android app (contact@mail.example)";
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = null;
		try {
			URL u = new URL(url);
			// openConnection does no I/O; the request is made when getInputStream is called, which
			// is also where HTTP errors surface, e.g. a 404 as FileNotFoundException from
			// HttpURLConnection.
			URLConnection huc = u.openConnection();
			huc.setRequestProperty("User-Agent", userAgent);
			// The same value in milliseconds bounds both connecting and each read; with null the
			// connection keeps its default timeouts.
			if (timeout != null) {
				huc.setConnectTimeout(timeout);
				huc.setReadTimeout(timeout);
			}
			in = huc.getInputStream();
		    byte[] byteChunk = new byte[BUFFER_SIZE];
		    int n;
		    while ( (n = in.read(byteChunk)) > 0 ) {
		        out.write(byteChunk, 0, n);
		    }
		} finally {
			if (in!= null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return out.toByteArray();
	}	
		
	/**
	 * Retries the fetch after I/O failures, waiting intervalBetweenTries ms between attempts.
	 * maxTries counts retries left, so 2 allows 3 attempts and 2 sleeps before the last exception
	 * is thrown.
	 */
	public static byte[] getByteArrayFromUrl(String url, int maxTries, int intervalBetweenTries, String userAgent) throws IOException {
		byte[] response = null;
		IOException exception = null;
		try {
			response = getByteArrayFromUrl(url, userAgent);
		} catch (FileNotFoundException e) {
			// Resource doesn't exist, no retry
			throw e;
		} catch (IOException e) {
			// Exception has occured
			exception = e;
			// No tries left, we throw the exception
			if (maxTries <= 0) {
				// Reached with maxTries 0: the last failure is rethrown to the caller unchanged.
				throw exception;
			}
			try {
				// Each retry recurses with maxTries - 1. If the sleep is interrupted the retry
				// runs immediately and the interrupt is swallowed; a FileNotFoundException from
				// any attempt ends the chain at once.
				Thread.sleep(intervalBetweenTries);
				// Try again
				response = getByteArrayFromUrl(url, maxTries-1, intervalBetweenTries, userAgent);
			} catch (InterruptedException ie) {
				// Sleep interrupted, we can retry anyway
				response = getByteArrayFromUrl(url, maxTries-1, intervalBetweenTries, userAgent);
			}
		}
		return response;
	}
	
	/**
	 * Reads one entry of an open zip file into memory. It returns null when the entry is absent,
	 * on an IOException or when the buffer runs out of memory, and it does not close zipFile.
	 */
	public static byte[] getByteArrayFromZipEntry(ZipFile zipFile, String zipEntryName) {
		byte[] data = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
    	try {
        	ZipEntry zipEntry = zipFile.getEntry(zipEntryName);
        	
        	// A missing entry returns before any stream is opened; the finally still runs but
        	// finds both streams null.
        	if (zipEntry == null) {
        		return null;
        	}
        	
    	    in = zipFile.getInputStream(zipEntry);
    	    out = new ByteArrayOutputStream();
    	    byte[] buffer = new byte[BUFFER_SIZE];
    	    int nRead;    	    

    	    while ((nRead = in.read(buffer, 0, buffer.length)) != -1) {
    	      out.write(buffer, 0, nRead);
    	    }

    	    out.flush();
    	    // data is only assigned after the whole entry has been read, so a failure midway
    	    // yields null rather than a partial array.
    	    data = out.toByteArray();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (OutOfMemoryError e) {
    		e.printStackTrace();
    	} finally {
    		if (in != null) {
    			try {
    				in.close();
    			} catch (Exception e) {
    				
    			}
    		}
    		
    		if (out != null) {
    			try {
    				out.close();
    			} catch (Exception e) {
    				
    			}
    		}
    	}
    	return data;		
	}
	
	/**
	 * Stitches up to four tile images into one 512x512 image and encodes it with compressFormat.
	 * It returns null only when every entry is null; missing or undecodable tiles become
	 * transparent 256x256 squares.
	 */
	public static byte[] mergeByteArrays(byte[][] images, Bitmap.CompressFormat compressFormat) {
		byte[] result;
		Bitmap final_bitmap= null;
		boolean isNull = true;
		for (byte[] image : images) {
			if (image != null) {
				isNull = false;
				break;
			}
		}
		if (isNull) {
			// All images are null, return null
			result = null;
		} else {
			// Create final bitmap
			final_bitmap= Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
			// Merge 4 images
			Canvas canvas= new Canvas(final_bitmap);
			Paint paint = new Paint();
			// Index i goes to column i%2, row i/2: 0 top-left, 1 top-right, 2 bottom-left, 3
			// bottom-right. Each offset is that bitmap's own size, e.g. a 256 px tile at i 3 is
			// drawn at (256, 256).
			for (int i=0; i<images.length; i++) {
				Bitmap nextMap;
				if (images[i] == null) {
					nextMap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
				} else {
					nextMap = BitmapFactory.decodeByteArray(images[i], 0, images[i].length);
				}				
				// decodeByteArray returns null for bytes it cannot decode, so this second fallback
				// keeps drawBitmap from receiving null.
				if (nextMap == null) {
					nextMap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
				}
				canvas.drawBitmap(nextMap, nextMap.getWidth()*(i%2), nextMap.getHeight()*(i/2), paint);
			}
			// Quality 100 gives the best lossy output; lossless formats such as PNG ignore the
			// value.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Convert to byte array
			final_bitmap.compress(compressFormat, 100, stream);
			result= stream.toByteArray();			
		}
		return result;
	}
	
	/**
	 * Loads a drawable resource through Context.getDrawable on SDK levels above 21 and through the
	 * deprecated Resources.getDrawable otherwise, so level 21 itself takes the older path.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static Drawable getDrawable(Context context, int id) {
		Drawable drawable;
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk > 21) {
        	drawable = context.getDrawable(id);
        } else {
        	drawable = context.getResources().getDrawable(id);
        }
        return drawable;
	}
	
	/**
	 * Downloads the body, decodes it as UTF-8 and parses it as a JSON object. A body that is not
	 * an object throws JSONException; the stream is closed in every case and close errors are
	 * ignored.
	 */
	public static JSONObject getJsonFromUrl(String url) throws IOException, JSONException {
	    InputStream is = null;
	    try {
	      is = new URL(url).openStream();
	      BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
	      StringBuilder sb = new StringBuilder();
	      int cp;
	      // Reads one char at a time; the BufferedReader keeps this from hitting the network per
	      // character.
	      while ((cp = rd.read()) != -1) {
	        sb.append((char) cp);
	      }
	      return new JSONObject(sb.toString());
	    } finally {
	      if (is != null) {
	    	  try {
				is.close();
			} catch (IOException e) {
			}
	      }
	    }
	}
	
	// Get device screen density
	public static boolean isHighDensityScreenDevice(Context context) {
		// True for high density (240 dpi) and anything denser.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
			return true;
		}
		return false;
	}
	
	/**
	 * Scales by the display density and truncates, e.g. 10 dp at density 1.5 is 15 px and 3 dp is
	 * 4.5, so 4 px.
	 */
	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int)((float)dp * density);		
	}
	
	/**
	 * Inverse of dpToPx with the same truncation, e.g. 5 px at density 1.5 gives 3.33, so 3 dp.
	 */
	public static int pxToDp(Context context, int px) {
	    float density = context.getResources().getDisplayMetrics().density;
	    return (int)((float)px / density);
	}
	
	/**
	 * Plain Euclidean distance in the points' own units.
	 */
	public static double distance(Point a, Point b) {
		return Math.sqrt(distanceSquared(a, b));
	}
	
	/**
	 * Treats latitude and longitude as plane coordinates, so the result is in degrees, not metres;
	 * distanceInMeters gives ground distance.
	 */
	public static double distance(LatLng a, LatLng b) {
		return Math.sqrt(distanceSquared(a, b));
	}
	
	private static double distanceSquared(Point a, Point b) {
		return (b.getY() - a.getY()) * (b.getY() - a.getY()) + (b.getX() - a.getX()) * (b.getX() - a.getX());
	}
	
	private static double distanceSquared(LatLng a, LatLng b) {
		return (b.latitude - a.latitude) * (b.latitude - a.latitude) + (b.longitude - a.longitude) * (b.longitude - a.longitude);
	}
	
	/**
	 * Haversine great-circle distance on a sphere of radius EARTH_RADIUS. Example: two points one
	 * degree of latitude apart give c = π/180, so about 111319 m.
	 */
	public static double distanceInMeters(Location x, Location y) {
		 double dLat = Math.toRadians(y.getLatitude() - x.getLatitude()); 
		 double dLng = Math.toRadians(y.getLongitude() - x.getLongitude()); 
		 
		 double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) 
				 	+ Math.cos(Math.toRadians(x.getLatitude())) * Math.cos(Math.toRadians(y.getLatitude())) * Math.sin(dLng / 2)
		            * Math.sin(dLng / 2); 
		
		 // atan2 form of 2·asin(√a), which stays accurate for both very close and nearly antipodal
		 // points.
		 double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)); 
		 double d = EARTH_RADIUS * c; 
		 
		 return Math.abs(d);
	}
	
	/**
	 * Same haversine computation as the Location overload, reading the fields of LatLng directly.
	 */
	public static double distanceInMeters(LatLng x, LatLng y) {
		 double dLat = Math.toRadians(y.latitude - x.latitude); 
		 double dLng = Math.toRadians(y.longitude - x.longitude); 
		 
		 double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) 
				 	+ Math.cos(Math.toRadians(x.latitude)) * Math.cos(Math.toRadians(y.latitude)) * Math.sin(dLng / 2)
		            * Math.sin(dLng / 2); 
		 double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)); 
		 double d = EARTH_RADIUS * c; 
		 
		 return Math.abs(d);
	}
	
	// P is the point, V-W is the segment
	private static double distanceToSegmentSquared(Point p, Point v, Point w) {
		// A zero-length segment is a single point, so the distance to v is returned and the
		// division by l2 below never sees 0.
		double l2 = distanceSquared(v, w);
		if (l2 == 0) {
			return distanceSquared(p, v);
		}
		// t is the projection of p onto the segment as a fraction of its length. Example: v(0,0),
		// w(10,0), p(5,3) gives t 0.5, so the foot (5,0) and 9; p(-2,1) gives t -0.2, so the
		// distance to v, which is 5.
		double t = ((p.getX() - v.getX()) * (w.getX() - v.getX()) + (p.getY() - v.getY()) * (w.getY() - v.getY())) / l2;
		if (t < 0) {
			return distanceSquared(p, v);
		}
		else if (t > 1) {
			return distanceSquared(p, w);
		}
		else {
			return distanceSquared(p, new Point(v.getX() + t * (w.getX() - v.getX() ), v.getY() + t * (w.getY() - v.getY())));
		}
	}
	
	public static double distanceToSegment(Point p, Point v, Point w) {
		return Math.sqrt( distanceToSegmentSquared(p, v, w) );
	}
	
	/**
	 * Maps latitude to x and longitude to y and measures in degree space, so the result is in
	 * degrees and ignores how longitude degrees shrink away from the equator.
	 */
	public static double distanceToSegment(LatLng p, LatLng v, LatLng w) {
		return Math.sqrt(distanceToSegmentSquared(new Point(p.latitude, p.longitude), new Point(v.latitude, v.longitude), new Point(w.latitude, w.longitude)));
	}
    
    /**
     * @return [SouthWest,NorthEast]
     */
    public static LatLngBounds getLatLngBounds(final double pLatitude, final double pLongitude, final int pDistanceInMeters) {
        // One degree of latitude is taken as 110.574235 km and one of longitude as 110.572833 km
        // times cos(latitude). Example: 1000 m at lat 0 gives about 0.00904° both ways, while at
        // lat 60 deltaLong doubles to about 0.0181°, and near the poles it grows without bound.
        double degLongKm = 110.572833 * Math.cos(Math.toRadians(pLatitude));
        double deltaLat = pDistanceInMeters / 1000.0 / 110.574235;
        double deltaLong = pDistanceInMeters / 1000.0 / degLongKm;

        double minLat = pLatitude - deltaLat;
        double minLong = pLongitude - deltaLong;
        double maxLat = pLatitude + deltaLat;
        double maxLong = pLongitude + deltaLong;

        LatLng pSouthWest = new LatLng(minLat, minLong); // LatLng(latitude,longitude)
        LatLng pNorthEast = new LatLng(maxLat, maxLong);
        // The box is centred on the point with half-size pDistanceInMeters in each direction, so
        // its full width is twice the distance.
        return new LatLngBounds(pSouthWest, pNorthEast);
    }
	
	/**
	 * Converts using a fixed factor of 0.000621371 miles per metre.
	 */
	public static double metersToMiles(double meters) {
		return meters * 0.000621371;
	}
	
	/**
	 * Uses 5280 feet per mile.
	 */
	public static double milesToFeets(double miles) {
		return miles * 5280;
	}
	
	/**
	 * Converts using a fixed factor of 3.28084 feet per metre.
	 */
	public static double metersToFeets(double meters) {
		return meters * 3.28084;
	}
	
	public enum DurationSeparator {
		DOTS, UNITS
	}
	
	/**
	 * Formats with seconds shown and unit suffixes, e.g. 3725 gives "01h 02min 05s".
	 */
	public static String durationToString(double durationInSeconds) {
		return durationToString(durationInSeconds, true, DurationSeparator.UNITS);
	}
	
	/**
	 * Splits the duration into zero-padded hours, minutes and seconds, with fractions truncated,
	 * and joins them with either unit suffixes or colons. Hours are shown when non-zero or when
	 * DOTS is chosen.
	 */
	public static String durationToString(double durationInSeconds, boolean showSeconds, DurationSeparator separator) {
		String s = "";
		String hours = "00";
		String minutes = "00";
		String seconds = "00";
		String separatorH;
		String separatorM;
		String separatorS;
		
		// Exactly 0 returns early with a fixed text, so a zero duration shows as "00s" or "00min"
		// rather than the empty or seconds-only forms below.
		if (durationInSeconds == 0) {
			return (showSeconds) ? "00s" : "00min";
		}
		
		if (separator == DurationSeparator.UNITS) {
			separatorH = "h ";
			separatorM = (showSeconds) ? "min " : "min";
			separatorS = "s";
		} else {
			separatorH = ":";
			separatorM = (showSeconds) ? ":" : "";
			separatorS = "";
		}
		
		// Example: 3725 s gives 1 h, then (3725 - 3600) / 60 = 2 min, then 5 s.
		int hoursNb = (int) Math.floor(durationInSeconds / 3600);
		int minutesNb = (int) Math.floor((durationInSeconds - hoursNb * 3600) / 60);
		int secondsNb = (int) Math.floor(durationInSeconds - hoursNb * 3600 - minutesNb * 60);

		// Add padding 0 before numbers if they're lower than 10 (duration of 3
		// minuted >> 00:03:00, not 0:3:0)
		if (hoursNb < 10) {
			hours = "0" + hoursNb;
		} else {
			hours = String.valueOf(hoursNb);
		}
		if (minutesNb < 10) {
			minutes = "0" + minutesNb;
		} else {
			minutes = String.valueOf(minutesNb);
		}
		if (secondsNb < 10) {
			seconds = "0" + secondsNb;
		} else {
			seconds = String.valueOf(secondsNb);
		}

		// With DOTS and showSeconds false, 3725 s gives "01:02". With UNITS and showSeconds false,
		// 125 s gives "02min". The last branch always prints seconds, so 45 s gives "45s"
		// regardless of showSeconds.
		if (hoursNb > 0 || separator == DurationSeparator.DOTS) {
			// Translate in hours and minutes and seconds
			s = hours + separatorH + minutes + separatorM + ((showSeconds) ? seconds + separatorS : "");
		} else if (minutesNb > 0) {
			// We don't show hours and show minutes and seconds
			s = minutes + separatorM + ((showSeconds) ? seconds + separatorS : "");
		} else {
			// Only seconds
			s = seconds + separatorS;
		}
		
		return s;
	}
	
	/**
	 * Returns a value in [min, max] with both ends included, e.g. min 3 and max 5 give nextInt(3)
	 * + 3, so 3 to 5. max below min makes the bound non-positive, which nextInt rejects with an
	 * exception.
	 */
	public static int random(int min, int max) {
		Random random = new Random();
		return random.nextInt((max - min) + 1) + min;
	}	
	
	/**
	 * nbDecimals -1 returns Double.toString as is; 0 returns the rounded long; other values round
	 * half up at that many decimals and pad the text with trailing zeros.
	 */
	public static String roundToXDecimals(double number, int nbDecimals) {
		String res = "";
		if (nbDecimals == -1) {
			res = number + "";
		} else if (nbDecimals == 0) {
			res = Math.round(number) + "";
		} else {
			double factor = Math.pow(10, nbDecimals);
			// Example: 2.5 with 2 decimals gives 250 / 100 = 2.5, so "2.5", which the padding
			// below turns into "2.50"; 3.14159 with 3 gives "3.142".
			res = ((double) Math.round(number * factor)) / factor + "";
			// If no decimals after float comma, add .00
			if (!res.contains(".")) {
				res += '.';
				for (int i = 0; i < nbDecimals; i++) {
					res += '0';
				}
			}
			else {
				String numberAfterFloatComma = res.substring(res.indexOf(".") + 1, res.length());
				for (int i = numberAfterFloatComma.length(); i < nbDecimals; i++) {
					res += '0';
				}
			}
		}
		return res;
	}
	
	/**
	 * A BitmapDrawable returns its own backing bitmap, so callers share it with the drawable; any
	 * other drawable is rendered once at its intrinsic size.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {
	    if (drawable instanceof BitmapDrawable)
	        return ((BitmapDrawable) drawable).getBitmap();
	 
	    // Drawables without an intrinsic size report -1, and createBitmap rejects non-positive
	    // sizes.
	    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);
	 
	    return bitmap;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * An asset counts as present when it can be opened; the stream is closed at once and any
	 * IOException means absent.
	 */
	public static boolean assetExists(Context context, String path) {
	    AssetManager am = context.getResources().getAssets();
	    InputStream i;
	    try {
	        i = am.open(path);
	        i.close();
	        return true;
	    } catch (IOException e) {
	        return false;
	    }
	}
	
	/**
	 * Uses decimal units with 1000 as the step. A missing file has length 0 and gives "0 B".
	 */
	public static String fileSizeToString(File file) {
		String str;
		long length = file.length();
		// Thresholds are strict, so exactly 1000 bytes stays "1000 B" and 1500 becomes "1.50 kB".
		// Only the fr_FR locale gets the octet units; other French locales get the English ones.
		if (length > 1E12) {
			//TeraBytes
			if (Locale.getDefault().equals(Locale.FRANCE)) {
				str = roundToXDecimals(length / 1E12, 2) + " To";
			} else {
				str = roundToXDecimals(length / 1E12, 2) + " TB";
			}
		} else if (length > 1000000000L) {
			//GigaBytes
			if (Locale.getDefault().equals(Locale.FRANCE)) {
				str = roundToXDecimals(length / 1E9, 2) + " Go";
			} else {
				str = roundToXDecimals(length / 1E9, 2) + " GB";
			}
		} else if (length > 1000000L) {
			//MegaBytes
			if (Locale.getDefault().equals(Locale.FRANCE)) {
				str = roundToXDecimals(length / 1E6, 2) + " Mo";
			} else {
				str = roundToXDecimals(length / 1E6, 2) + " MB";
			}
		} else if (length > 1000L) {
			//KiloBytes
			if (Locale.getDefault().equals(Locale.FRANCE)) {
				str = roundToXDecimals(length / 1000.0, 2) + " Ko";
			} else {
				str = roundToXDecimals(length / 1000.0, 2) + " kB";
			}
		} else {
			//Bytes
			if (Locale.getDefault().equals(Locale.FRANCE)) {
				str = length + " o";
			} else {
				str = length + " B";
			}
		}
		
		return str;
	}
	
	/**
	 * Reads a color resource through Context.getColor from SDK 23 on and the deprecated
	 * Resources.getColor before that.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static int getColor(Context context, int id) {
		final int version = Build.VERSION.SDK_INT;
		if (version >= 23) { 
			return context.getColor(id);
		} else {
			return context.getResources().getColor(id);
		}
	}
	
	/**
	 * Returns the color as lowercase AARRGGBB hex, left-padded to 8 digits, e.g. 0x0000FF00 gives
	 * "0000ff00" and opaque red gives "ffff0000".
	 */
	public static String androidColorToArgb(int color) {
		String hexColor = Integer.toHexString(color);
		while (hexColor.length() < 8) {
			hexColor = "0" + hexColor;
		}
		return hexColor;
	}
	
	/**
	 * Compares against the exact package name; any other package, including debug variants with a
	 * suffix, returns false here and in isRunningProVersion.
	 */
	public static boolean isRunningFreeVersion(Context context) {
		return context.getApplicationContext().getPackageName().equals("com.at.ewalk.free");
	}

	public static boolean isRunningProVersion(Context context) {
		return context.getApplicationContext().getPackageName().equals("com.at.ewalk.pro");
	}
	
	/**
	 * Presence is detected by whether the package manager can describe the package;
	 * NameNotFoundException means not installed.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		boolean installed;
	    try {
	        context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    return installed;
	}
	
	/**
	 * Returns null when the package is not installed, hence the Integer rather than int.
	 */
	public static Integer getAppVersionCode(Context context, String packageName) {
		Integer versionCode = null;
	    try {
	    	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	    	versionCode = packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return versionCode;
	}
	
	/**
	 * Returns null when the package is not installed; it can also be null when the package
	 * declares no version name.
	 */
	public static String getAppVersionName(Context context, String packageName) {
		String versionName = null;
	    try {
	    	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	    	versionName = packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return versionName;
	}
	
	/**
	 * True only when the maps package has an activity that handles a geo: view intent, which is
	 * stricter than the package merely being installed.
	 */
	public static boolean isGoogleMapsInstalled(Context context) {
	    final String uri = "geo:0,0";
	    
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	    intent.setPackage("com.google.android.apps.maps");
	    ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
	    
	    return info != null;
	}
	
	// Google Maps app older than 7.8 has separated apps for navigation and street view
	public static boolean isRunningOldGoogleMapsAppWithSeparatedNavigationApp(Context context) {
		try {
			// Get main version number
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
			// Takes the major and minor numbers from versionName, e.g. "7.7.1" gives true, while
			// "7.8" or "10.1" give false. A missing package, null name or unparsable part is
			// logged and counts as false.
			int mainVersionNumber = Integer.parseInt(packageInfo.versionName.split("\\.")[0]);
			if (mainVersionNumber < 7) {
				// Older than 7.0
				return true;
			} else if (mainVersionNumber == 7) {
				int firstRevisionNumber = Integer.parseInt(packageInfo.versionName.split("\\.")[1]);
				if (firstRevisionNumber < 8) {
					// We are between 7.0 and 7.8, return true
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException | NumberFormatException | ArrayIndexOutOfBoundsException
				| NullPointerException e) {
			e.printStackTrace();
		}
	    
	    return false;
	}
	
	/**
	 * Lists every other app that can view a geo: URI, plus the navigation and street view entries
	 * when available. Each entry carries its label and icon bitmap in the shortcut extras and the
	 * list is sorted by label.
	 */
	public static ArrayList<Intent> getGeoApps(Context context) {		
		Uri uri = Uri.parse("geo:$lat,$lon?z=$zoom");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);	
		List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
		
		Intent navigationAppsIntent = getGoogleNavigationIntent(context);
		Intent streetViewAppsIntent = getGoogleStreetViewIntent(context);
		
		ArrayList<Intent> items = new ArrayList<Intent>();
		
		if (navigationAppsIntent != null)
			items.add(navigationAppsIntent);
		if (streetViewAppsIntent != null)
			items.add(streetViewAppsIntent);
	    
		for (int i=0; i<infos.size(); i++) {
			ResolveInfo info = infos.get(i);
			String activityName = info.activityInfo.name;
		    String packageName = info.activityInfo.applicationInfo.packageName;
		    
		    // Skips this app's own activities so it does not offer itself in its own list.
		    if (packageName.equals(context.getApplicationContext().getPackageName())) {
		    	// Do not add our own app
		    	continue;
		    }
	
		    String appName = info.loadLabel(context.getPackageManager()).toString();
		    Drawable appIcon = info.loadIcon(context.getPackageManager());
		    
		    Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
		    appIntent.setClassName(packageName, activityName);
		    appIntent.setPackage(packageName);
		    
		    appIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
	    	appIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.drawableToBitmap(appIcon));
	    	
		    items.add(appIntent);
		}
	
		// Sorts by case-sensitive String.compareTo, so the two entries added first are also
		// reordered among the others; every intent here has a non-null label, which the comparator
		// relies on.
		Collections.sort(items, 
			new Comparator<Intent>() {
				@Override
			    public int compare(Intent left, Intent right) {
					String leftName = left.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
					String rightName = right.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
			        return leftName.compareTo(rightName);
			    }
			}
		);

		return items;
	}
	
	/**
	 * Returns an intent for the maps app's navigation scheme, or null when nothing in that package
	 * handles it.
	 */
	public static Intent getGoogleNavigationIntent(Context context) {
	    Intent intent = null;
	    Uri uri = Uri.parse("google.navigation:q=$lat,$lon");		
			Intent i = new Intent(Intent.ACTION_VIEW, uri);		
			i.setPackage("com.google.android.apps.maps");

			ResolveInfo info = context.getPackageManager().resolveActivity(i, 0);
				
			if (info != null) {	
				boolean isOldGoogleMapsVersion = isRunningOldGoogleMapsAppWithSeparatedNavigationApp(context);
				String appName;
				Drawable appIcon;
				// Old maps versions resolve to a separate navigation app, so its own label and
				// icon are used; newer ones get the maps label with a suffix and a bundled icon.
				if (isOldGoogleMapsVersion) {
					appName = info.loadLabel(context.getPackageManager()).toString();
				    appIcon = info.loadIcon(context.getPackageManager());
				} else {
					appName = info.loadLabel(context.getPackageManager()).toString() + " (" + context.getString(R.string.main_activity_share_gps_position_dialog_google_navigation_app_name) + ")";
				    appIcon = Utils.getDrawable(context, R.drawable.google_navigation_icon);
				}
			    
			    i.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
			    i.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.drawableToBitmap(appIcon));
			    
			    intent = i;
			}
	    
	    return intent;
	}
	
	/**
	 * Returns an intent for the maps app's street view scheme labelled with a suffix and a bundled
	 * icon, or null when that package cannot handle it.
	 */
	public static Intent getGoogleStreetViewIntent(Context context) {
	    Intent intent = null;
	    Uri uri = Uri.parse("google.streetview:cbll=$lat,$lon");		
			Intent i = new Intent(Intent.ACTION_VIEW, uri);		
			i.setPackage("com.google.android.apps.maps");

			ResolveInfo info = context.getPackageManager().resolveActivity(i, 0);
				
			if (info != null) {			
				String appName = info.loadLabel(context.getPackageManager()).toString() + " (" + context.getString(R.string.main_activity_share_gps_position_dialog_google_street_view_app_name) + ")";
			    Drawable appIcon = Utils.getDrawable(context, R.drawable.google_street_view_icon);
			    
			    i.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
			    i.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.drawableToBitmap(appIcon));
			    
			    intent = i;
			}
	    
	    return intent;
	}
	
	/**
	 * Builds a labelled geo: intent for one given package, or returns null when that package has
	 * no matching activity.
	 */
	public static Intent getGeoAppIntent(Context context, String packageName) {
	    Intent intent = null;
	    Uri uri = Uri.parse("geo:$lat,$lon?z=$zoom");
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		i.setPackage(packageName);
		
		ResolveInfo info = context.getPackageManager().resolveActivity(i, 0);
		if (info != null) {
			String appName = info.loadLabel(context.getPackageManager()).toString();
		    Drawable appIcon = info.loadIcon(context.getPackageManager());
		    i.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
		    i.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.drawableToBitmap(appIcon));
		    
		    intent = i;
		}
		
	    return intent;
	}
	
	/**
	 * Resolves the bluetooth package's send activity for any MIME type; null when no such activity
	 * exists.
	 */
	public static ResolveInfo getBluetoothResolveInfo(Context context) {
		Intent shareBtIntent = new Intent(Intent.ACTION_SEND);
		shareBtIntent.setPackage("com.android.bluetooth");
		shareBtIntent.setType("*/*");
		PackageManager pm = context.getPackageManager();
		return pm.resolveActivity(shareBtIntent, 0);
	}
	
	/**
	 * Builds one labelled ACTION_SEND intent per app able to receive the file. The extension
	 * argument is used as the MIME type.
	 */
	public static ArrayList<Intent> getShareFileApps(Context context, File file, String extension) {
		ArrayList<Intent> items = new ArrayList<Intent> ();
		
		// The authority is this app's package name plus ".ShareFileProvider"; a null URI means the
		// file lies outside the provider's configured folders and aborts with a RuntimeException.
		Uri uri = StreamProvider.getUriForFile(context.getApplicationContext().getPackageName() + ".ShareFileProvider", file);
		
		if (uri == null) {
		    throw new RuntimeException("Utils.getShareFileApps needs a file under treks or temp folder");
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType(extension);
		List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
		
		boolean bluetoothAlreadyPresent = false;
		for (ResolveInfo info : infos) {
			if (info.activityInfo.applicationInfo.packageName.equals("com.android.bluetooth")) {
				bluetoothAlreadyPresent = true;
				break;
			}
		}
	    
		if (!bluetoothAlreadyPresent) {
			ResolveInfo bluetoothResolveInfo = getBluetoothResolveInfo(context);
			if (bluetoothResolveInfo != null) {
				infos.add(bluetoothResolveInfo);
			}
		}
		
		for (int i=0; i<infos.size(); i++) {			
			ResolveInfo info = infos.get(i);
			
			String appName = info.loadLabel(context.getPackageManager()).toString();
		    Drawable appIcon = info.loadIcon(context.getPackageManager());
		    String activityName = info.activityInfo.name;
		    String packageName = info.activityInfo.applicationInfo.packageName;
		    
		    // Each intent targets one activity and carries the content URI, the file's absolute
		    // path under EXTRA_FILE_PATH, and the label and icon used for sorting.
		    Intent appIntent = new Intent(Intent.ACTION_SEND);
		    appIntent.setClassName(packageName, activityName);
		    appIntent.setPackage(packageName);
		    appIntent.setType(extension);		    
		    appIntent.putExtra(Intent.EXTRA_STREAM, uri);		    
		    appIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
	    	appIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.drawableToBitmap(appIcon));
	    	appIntent.putExtra(Utils.EXTRA_FILE_PATH, file.getAbsolutePath());
	    	
		    items.add(appIntent);
		}
	
		Collections.sort(items, 
			new Comparator<Intent>() {
				@Override
			    public int compare(Intent left, Intent right) {
					String leftName = left.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
					String rightName = right.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
			        return leftName.compareTo(rightName);
			    }
			}
		);

		return items;
	}
	
	/**
	 * Lists the apps that can view an sms: URI as labelled intents sorted by label, logging each
	 * package, activity and label.
	 */
	public static ArrayList<Intent> getSmsApps(Context context) {
		Log.i("Utils", "getSmsApps");
		Uri uri = Uri.parse("sms:");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
		
		ArrayList<Intent> items = new ArrayList<Intent> ();
		
		for (int i=0; i<infos.size(); i++) {
			ResolveInfo info = infos.get(i);
			
			String appName = info.loadLabel(context.getPackageManager()).toString();
		    Drawable appIcon = info.loadIcon(context.getPackageManager());
		    String activityName = info.activityInfo.name;
		    String packageName = info.activityInfo.applicationInfo.packageName;
		    
		    Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
		    appIntent.setClassName(packageName, activityName);
		    appIntent.setPackage(packageName);
		    
		    Log.i("Utils", "packageName: " + packageName);
		    Log.i("Utils", "activityName: " + activityName);
		    Log.i("Utils", "appName: " + appName);

		    appIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
	    	appIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.drawableToBitmap(appIcon));
	    	
		    items.add(appIntent);
		}
	
		Collections.sort(items, 
			new Comparator<Intent>() {
				@Override
			    public int compare(Intent left, Intent right) {
					String leftName = left.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
					String rightName = right.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
			        return leftName.compareTo(rightName);
			    }
			}
		);

		return items;
	}	
	
	/**
	 * The keyboard is hidden using the focused view's window token; with nothing focused the call
	 * does nothing.
	 */
	public static void hideKeyboard(Activity activity) {
	    View view = activity.getCurrentFocus();
	    if (view != null) {
	        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
	
	/**
	 * SHOW_IMPLICIT marks the request as implicit rather than as an explicit user request; the
	 * view normally needs focus for it to take effect.
	 */
	public static void showKeyboard(Context context, View view) {
	    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Makes the first occurrence of link in the view's text clickable, calling listener on a tap.
	 * Text without it is left as it is.
	 */
	public static void clickify(TextView view, String link, CustomClickableSpan.OnClickListener listener) {
		CharSequence text = view.getText();
		int start = text.toString().indexOf(link);
		if (start == -1) return;
		SpannableString spannable = new SpannableString(text);
		spannable.setSpan(new CustomClickableSpan(listener), start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(spannable);
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	// Change list height according to its number of items
	public static boolean setListViewHeightBasedOnItems(ListView listView) {

	    // Sizes a ListView to fit all its rows so that it need not scroll itself. It returns false
	    // and changes nothing when no adapter is set.
	    ListAdapter listAdapter = listView.getAdapter(); 

	    if (listAdapter != null) {
	        int numberOfItems = listAdapter.getCount(); // Get how many items are in the ListView
	        int totalItemsHeight = 0; 
	        for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
	            View item = listAdapter.getView(itemPos, null, listView);
	            // measure(0, 0) uses UNSPECIFIED in both axes, so each freshly inflated row
	            // reports its natural height; every row is created, which costs more as the list
	            // grows.
	            item.measure(0, 0);

	            totalItemsHeight += item.getMeasuredHeight(); // Get the height of all items added together
	        }
	        // n rows have n - 1 dividers, e.g. 3 rows of 48 px with 2 px dividers give 144 + 4 =
	        // 148 px; max keeps an empty list at 0.
	        int totalDividersHeight = listView.getDividerHeight() * Math.max(numberOfItems - 1, 0);  

	        // Set list height.
	        ViewGroup.LayoutParams params = listView.getLayoutParams();

	        params.height = totalItemsHeight + totalDividersHeight;
	        listView.setLayoutParams(params);
	        listView.requestLayout();
	        return true;  
	    } else {
	        return false;  
	    }
	}
	
	/**
	 * Only checks that an active network reports itself connected; it does not test whether a
	 * server is actually reachable.
	 */
	public static boolean hasInternetAccess(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    return activeNetwork != null && activeNetwork.isConnected();
	}
	
	// Request permission, returns true if already granted or false if prompt shown for user to grant it
	// In the latter case, future call to method in onRequestPermissionsResult will return the results
	public static boolean checkOrRequestPermissions(Activity context, String[] permissions, int requestedCode) {
		// Each permission is checked in order and only the denied ones are requested, e.g. [A, B,
		// C] with B denied asks for [B] and returns false; an empty array returns true without
		// asking.
		boolean permissionGranted = true;
		
		ArrayList<Integer> deniedPermissionsIndexes = new ArrayList<Integer>();
		for (int i=0; i<permissions.length; i++) {
			String permission = permissions[i];
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
				// Already granted
				continue;
			} else {
				// Not granted, add to asking list
				deniedPermissionsIndexes.add(i);
			}
		}
		
		if (deniedPermissionsIndexes.size() != 0) {
			// At least 1 permission was not already granted, request them
			String[] permissionsToAsk = new String[deniedPermissionsIndexes.size()];
			for (int i=0; i<deniedPermissionsIndexes.size(); i++) {
				permissionsToAsk[i] = permissions[deniedPermissionsIndexes.get(i)];
			}	
			// The request is asynchronous; the outcome arrives in the activity's
			// onRequestPermissionsResult with requestedCode.
			ActivityCompat.requestPermissions(context, permissionsToAsk, requestedCode);
			permissionGranted = false;
		}
		
		return permissionGranted;
	}
}
