/*
 * Probes an XYZ tile server whose URL contains {z}, {x} and {y} placeholders. Each method fills in
 * a zoom and tile 0/0 and requests it, using the result to guess zoom limits or tile pixel size,
 * with fixed defaults when nothing answers.
 */
package com.at.ewalk.utils;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * this class is used to fetch XYZ tiles server details
 */
public class XyzHelper {

	/**
	 * Tries zooms 21 down to 1 and returns the first answering HTTP 200; e.g. a server stopping at
	 * 18 costs four requests. Zoom 0 is never tried; with no hit the result is 21.
	 */
	public static int getMaxZoomLevel(String urlSchema) {
		int maxZoomLevel;
		boolean foundResourceRequest = false;

		// probing the first tile of each zoom level (max to min)
		for (maxZoomLevel=21; maxZoomLevel>0; maxZoomLevel--) {
			try {
				String tileUrl = urlSchema.replace("{z}", "" + maxZoomLevel).replace("{x}", "0").replace("{y}", "0");

				if (Utils.getResponseCode(tileUrl) == HttpURLConnection.HTTP_OK) {
					foundResourceRequest = true;
					break;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (foundResourceRequest)
			return maxZoomLevel;
		else
			return 21; // default 21
	}

	/**
	 * Tries zooms 0 to 20 upward; the first HTTP 200 wins, otherwise 0. A failed request is
	 * printed and skipped.
	 */
	public static int getMinZoomLevel(String urlSchema) {
		int minZoomLevel;
		boolean foundResourceRequest = false;

		// probing the first tile of each zoom level (min to max)
		for (minZoomLevel=0; minZoomLevel<21; minZoomLevel++) {
			try {
				String tileUrl = urlSchema.replace("{z}", "" + minZoomLevel).replace("{x}", "0").replace("{y}", "0");

				if (Utils.getResponseCode(tileUrl) == HttpURLConnection.HTTP_OK) {
					foundResourceRequest = true;
					break;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (foundResourceRequest)
			return minZoomLevel;
		else
			return 0; // default 0
	}

	/**
	 * Only the image header is decoded, giving width and height without building a bitmap; a
	 * failed download falls back to 256x256.
	 */
	public static Size getTilesSize(String urlSchema, int minZoomLevel) {
		String tileUrl = urlSchema.replace("{z}", "" + minZoomLevel).replace("{x}", "0").replace("{y}", "0");

		try {
			InputStream inputStream = (InputStream) new URL(tileUrl).getContent();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();

			int imageWidth = options.outWidth;
			int imageHeight = options.outHeight;

			return new Size(imageWidth, imageHeight);

		} catch (IOException e) {
			e.printStackTrace();
			return new Size(256.0, 256.0); // default 256 px tiles size
		}
	}
}
