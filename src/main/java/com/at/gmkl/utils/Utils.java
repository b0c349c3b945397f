package com.at.gmkl.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.at.gmkl.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Colour, bitmap and file helpers of the KML loader.
 */
public class Utils {

	/**
	 * Turns an Android ARGB colour into KML "aabbggrr" text: 0xFF112233 gives "ff332211".
	 */
	public static String androidColorToAbgr(int color) {
		return String.format("%02x%02x%02x%02x", Color.alpha(color), Color.blue(color), Color.green(color), Color.red(color));
	}

	/**
	 * Turns KML "aabbggrr" text into "aarrggbb": "ff332211" gives "ff112233". Any other length
	 * throws IllegalArgumentException, as Color.parseColor does.
	 */
	public static String abgrToArgb(String abgr) {
		if (abgr.length() != 8)
			throw new IllegalArgumentException("Invalid KML color: " + abgr);

		return abgr.substring(0, 2) + abgr.substring(6, 8) + abgr.substring(4, 6) + abgr.substring(2, 4);
	}

	/**
	 * Eight lower-case hex digits, alpha first: 0x0000FF00 gives "0000ff00".
	 */
	public static String androidColorToArgb(int color) {
		return String.format("%08x", color);
	}

	/**
	 * Returns a copy of the bitmap where every pixel takes the given colour and keeps its own
	 * transparency.
	 */
	public static Bitmap changeBitmapColor(Bitmap bitmap, int color) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	/**
	 * Marker shown for a placemark without an icon of its own.
	 */
	public static Bitmap getDefaultMarkerBitmap(Activity activity) {
		return BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_marker);
	}

	public static Bitmap getDefaultMarkerBitmapTinted(Activity activity, Integer color) {
		return changeBitmapColor(getDefaultMarkerBitmap(activity), color);
	}

	public static void copy(File source, File destination) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[16384];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
