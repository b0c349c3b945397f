/*
 * Keeps in-memory descriptions of the markers, polylines, polygons and ground overlays read from
 * one KML or KMZ source, and turns them into map objects, KML XML or a KMZ archive. loadOnMap
 * builds a GmklKmlFile on a background AsyncTask: each item's options are prepared off the UI
 * thread, images come through ImageLoader, and each item is added with runOnUiThread. All items
 * share the _loadedItems and _numberOfItemsToLoad counters, which drive progress and one
 * completion call. The z-index helpers renumber overlapping features and cache their range. saveAs
 * rebuilds the source archive: it copies every non-KML entry and bundled asset icons, then writes
 * toXmlDocument's output as doc.kml.
 */
package com.at.gmkl.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.at.gmkl.GmklKmlFile;
import com.at.gmkl.KmlFileInfosLoader;
import com.at.gmkl.Restrictions;
import com.at.gmkl.imageloader.ImageLoader;
import com.at.gmkl.imageloader.Size;
import com.at.gmkl.source.FileSource;
import com.at.gmkl.source.Source;
import com.at.gmkl.source.UriSource;
import com.at.gmkl.source.UrlSource;
import com.at.gmkl.utils.FeatureInfosZIndexComparator;
import com.at.gmkl.utils.Utils;
import com.at.jkp.model.Units;
import com.at.jkp.model.Vec2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The four lists are the model that loading, z-index trimming, bounds and saving all read; they
 * are not filled here, only through the setters or by changing the lists the getters return.
 */
public class KmlFileInfos {

	/**
	 * Where images with relative paths and the saved archive come from; getCacheKey,
	 * getInputStreams and the save methods read it.
	 */
	protected Source _source = null;
	/**
	 * Marker order matters: loadMarkers keeps each marker at the same index in the GmklKmlFile,
	 * and a restriction loads only the first entries.
	 */
	protected ArrayList<MarkerInfos> _markersInfos = new ArrayList<MarkerInfos>();
	protected ArrayList<GroundOverlayInfos> _groundOverlaysInfos = new ArrayList<GroundOverlayInfos>();
	protected ArrayList<PolylineInfos> _polylinesInfos = new ArrayList<PolylineInfos>();
	protected ArrayList<PolygonInfos> _polygonsInfos = new ArrayList<PolygonInfos>();
	/**
	 * Only changes through setBounds or updateBounds; loadOnMap copies whatever value it holds
	 * when the task runs.
	 */
	protected LatLngBounds _bounds;
	/**
	 * Lazily filled caches: null means not yet computed, and trimZIndexesWithNewMinZIndex
	 * overwrites both directly.
	 */
	protected Integer _minZIndex = null;
	protected Integer _maxZIndex = null;

	/**
	 * Set in onPreExecute and cleared when the last item is counted; while true, loadOnMap ignores
	 * new calls.
	 */
	protected boolean _loading = false;
	/**
	 * Shared progress counters, -1 until a load starts; every item callback raises _loadedItems,
	 * and completion fires when it equals _numberOfItemsToLoad.
	 */
	protected int _loadedItems = -1;
	protected int _numberOfItemsToLoad = -1;
	protected int _numberOfMarkersToLoad = -1;
	protected int _numberOfPolylinesToLoad = -1;
	protected int _numberOfPolygonsToLoad = -1;
	protected int _numberOfGroundOverlaysToLoad = -1;

	/**
	 * Callbacks of loadOnMap; onLoadingStarted runs from onPreExecute, the others after items are
	 * added.
	 */
	public interface KmlFileLoadingListener {
		public void onLoadingStarted();

		/**
		 * The value is the share finished before the item just counted, so with four items the
		 * calls pass 0, 25, 50 and 75; 100 is only passed when there is nothing to load.
		 */
		public void onLoadingUpdate(int progressPercent);

		public void onLoadingComplete(GmklKmlFile kmlFile);
	}

	/**
	 * Each constructor only picks the Source implementation for its argument; the lists start
	 * empty.
	 */
	public KmlFileInfos(Context context, Uri uri) {
		_source = new UriSource(context, uri);
	}
	
	public KmlFileInfos(Source source){
		_source = source;
	}
	
	public KmlFileInfos(File file){
		_source = new FileSource(file);
	}
	
	public KmlFileInfos(URL url){
		_source = new UrlSource(url);
	}
	
	public Source getSource(){
		return _source;
	}
	
	public void setSource(Source source){
		_source = source;
	}

	/**
	 * Returns the live list itself, so changes made by the caller are what loading and saving use.
	 */
	public ArrayList<MarkerInfos> getMarkersInfos() {
		return _markersInfos;
	}

	/**
	 * Replaces the list by reference without clearing the cached z-index range.
	 */
	public void setMarkersInfos(ArrayList<MarkerInfos> markersInfos) {
		_markersInfos = markersInfos;
	}

	public ArrayList<GroundOverlayInfos> getGroundOverlaysInfos() {
		return _groundOverlaysInfos;
	}

	public void setGroundOverlaysInfos(ArrayList<GroundOverlayInfos> groundOverlaysInfos) {
		_groundOverlaysInfos = groundOverlaysInfos;
	}

	public ArrayList<PolylineInfos> getPolylinesInfos() {
		return _polylinesInfos;
	}

	public void setPolylinesInfos(ArrayList<PolylineInfos> polylinesInfos) {
		_polylinesInfos = polylinesInfos;
	}

	public ArrayList<PolygonInfos> getPolygonsInfos() {
		return _polygonsInfos;
	}

	public void setPolygonsInfos(ArrayList<PolygonInfos> polygonsInfos) {
		_polygonsInfos = polygonsInfos;
	}

	public LatLngBounds getBounds() {
		return _bounds;
	}

	public void setBounds(LatLngBounds bounds) {
		_bounds = bounds;
	}
	
	/**
	 * Computed once on first use; after that the cached value is returned even if z-indexes or
	 * lists change, until a trim resets it.
	 */
	public Integer getMinZIndex(){
		if (_minZIndex == null){
			updateMinZindex();
		}
		return _minZIndex;
	}
	
	public Integer getMaxZIndex(){
		if (_maxZIndex == null){
			updateMaxZindex();
		}
		return _maxZIndex;
	}

	/**
	 * Load this KmlFileInfos into a GmklKmlFile file, which is used on the map. This operation is made on the UI thread, but the real loading operations (downloading/reading) are made in a separate thread.
	 * 
	 * @param context
	 * @param map
	 * @param listener
	 */
	public void loadOnMap(final Activity context, final GoogleMap map, final KmlFileLoadingListener listener) {
		loadOnMap(context, map, Restrictions.defaultRestrictions(), listener);
	}

	/**
	 * Load this KmlFileInfos into a GmklKmlFile file, which is used on the map. This operation is made on the UI thread, but the real loading operations (downloading/reading) are made in a separate thread.
	 * 
	 * @param context
	 * @param map
	 * @param listener
	 */
	public void loadOnMap(final Activity context, final GoogleMap map, final Restrictions restrictions, final KmlFileLoadingListener listener) {
		// onPreExecute runs synchronously inside executeOnExecutor, so _loading is already true
		// when this call returns and an immediate second call is ignored.
		if (_loading == false) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					// Set before any background work so the guard above holds for the whole load.
					_loading = true;
					if (listener != null)
						listener.onLoadingStarted();
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Runs before any item is built, so the memory cache lookups below only see
					// what ImageLoader holds after this clear.
					ImageLoader.clearCache();

					// The result file takes the bounds known now; they are not recomputed from the
					// items that load.
					final GmklKmlFile kmlFile = new GmklKmlFile(_source);
					kmlFile.setBounds(_bounds);
					// A restriction of -1 means no limit
					_numberOfMarkersToLoad = (restrictions.maxNumberOfMarkers == Restrictions.NO_LIMIT || restrictions.maxNumberOfMarkers > _markersInfos.size() ? _markersInfos.size() : restrictions.maxNumberOfMarkers);
					_numberOfPolylinesToLoad = (restrictions.maxNumberOfPolylines == Restrictions.NO_LIMIT || restrictions.maxNumberOfPolylines > _polylinesInfos.size() ? _polylinesInfos.size() : restrictions.maxNumberOfPolylines);
					_numberOfPolygonsToLoad = (restrictions.maxNumberOfPolygons == Restrictions.NO_LIMIT || restrictions.maxNumberOfPolygons > _polygonsInfos.size() ? _polygonsInfos.size() : restrictions.maxNumberOfPolygons);
					_numberOfGroundOverlaysToLoad = (restrictions.maxNumberOfGroundOverlays == Restrictions.NO_LIMIT || restrictions.maxNumberOfGroundOverlays > _groundOverlaysInfos.size() ? _groundOverlaysInfos.size() : restrictions.maxNumberOfGroundOverlays);
					_loadedItems = 0;
					// All four types share one total, so completion waits for every type, in
					// whatever order their callbacks finish.
					_numberOfItemsToLoad = _numberOfMarkersToLoad + _numberOfPolylinesToLoad + _numberOfPolygonsToLoad + _numberOfGroundOverlaysToLoad;

					// With nothing to load no item callback would ever reach the total, so
					// completion is posted here directly.
					if (_numberOfItemsToLoad == 0) {
						context.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								_loading = false;
								listener.onLoadingUpdate(100);
								listener.onLoadingComplete(kmlFile);
							}
						});
					} else {
						// -1 in the width or height limit means unbounded; it becomes
						// Integer.MAX_VALUE so the Size passed to ImageLoader never limits that
						// side.
						int maxGroundOverlayImagesWidth = restrictions.maxGroundOverlaysImagesWidth == -1 ? Integer.MAX_VALUE : restrictions.maxGroundOverlaysImagesWidth;
						int maxGroundOverlayImagesHeight = restrictions.maxGroundOverlaysImagesHeight == -1 ? Integer.MAX_VALUE : restrictions.maxGroundOverlaysImagesHeight;
						Size maxSize = new Size(maxGroundOverlayImagesWidth, maxGroundOverlayImagesHeight);

						// Load all markers. LOADING!
						loadMarkers(context, map, kmlFile, listener);

						// Load all polylines. LOADING!
						loadPolylines(context, map, kmlFile, listener);

						// Load all polygons. LOADING!
						loadPolygons(context, map, kmlFile, listener);

						// Load all ground overlays. LOADING!
						loadGroundOverlays(context, map, kmlFile, maxSize, listener);
					}
					return null;
				}
			};
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Runs on the background thread; each marker's icon may arrive later and out of order, and the
	 * map add plus counting happen on the UI thread once it does.
	 */
	protected void loadMarkers(final Activity context, final GoogleMap map, final GmklKmlFile kmlFile, final KmlFileLoadingListener listener) {
		for (int i = 0; i < _numberOfMarkersToLoad; i++) {
			final int index = i;
			// Reserves slot index with null so markers finishing in any order still land at the
			// index of their MarkerInfos, replaced through set() later.
			kmlFile.getMarkers().add(index, null);
			final MarkerInfos infos = _markersInfos.get(i);
			final MarkerOptions options = new MarkerOptions();
			if (infos.getTitle() != null) {
				options.title(infos.getTitle());
			}
			if (infos.getPosition() != null) {
				options.position(infos.getPosition());
			}
			if (infos.isVisible() != null) {
				options.visible(infos.isVisible());
			}
			if (infos.getSnippet() != null) {
				options.snippet(infos.getSnippet());
			}
			if (infos.getHeading() != null) {
				options.rotation(infos.getHeading().floatValue());
			}

			// The callback can run at once on this background thread for a cached or default icon,
			// or later from ImageLoader.
			loadIcon(context, infos, new MarkerIconLoadingListener() {

				@Override
				public void onLoadingComplete(Bitmap icon) {
					infos.setIconWidth(icon.getWidth());
					infos.setIconHeight(icon.getHeight());
					// The anchor uses the unscaled icon size; anchors are fractions of the image,
					// so scaling the bitmap afterwards keeps the same point.
					setAnchorWithHotSpotAndSize(options, infos.getHotSpot(), icon.getWidth(), icon.getHeight());
					Log.i("KmlFileInfos", "--------");
					Log.i("KmlFileInfos", "image size: " + icon.getWidth() + " * " + icon.getHeight());
					Log.i("KmlFileInfos", "scale: " + infos.getScale());
					Log.i("KmlFileInfos", "anchor: " + options.getAnchorU() + ", " + options.getAnchorV());

					// A scale of 0.5 turns a 64 by 64 icon into 32 by 32; a null scale uses the
					// icon as loaded.
					Double scale = infos.getScale();
					Bitmap bitmap;
					if (scale != null)
						bitmap = Bitmap.createScaledBitmap(icon, (int) (icon.getWidth() * scale), (int) (icon.getHeight() * scale), true);
					else
						bitmap = icon;
					options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

					// GoogleMap objects are only added on the UI thread, which also keeps the
					// shared counters updated from one thread.
					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							kmlFile.getMarkers().set(index, map.addMarker(options));
							// The percentage is taken before the increment, so it reports work
							// done before this item.
							listener.onLoadingUpdate((int) (((float) (_loadedItems * 100)) / ((float) _numberOfItemsToLoad)));
							_loadedItems++;
							if (_loadedItems == _numberOfItemsToLoad) {
								_loading = false;
								listener.onLoadingComplete(kmlFile);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Polyline options need no image, so every polyline is built here and its map add and counting
	 * are posted straight to the UI thread.
	 */
	protected void loadPolylines(final Activity context, final GoogleMap map, final GmklKmlFile kmlFile, final KmlFileLoadingListener listener) {
		for (int i = 0; i < _numberOfPolylinesToLoad; i++) {
			PolylineInfos infos = _polylinesInfos.get(i);

			PolylineOptions options = new PolylineOptions();
			if (infos.getColor() != null) {
				options.color(infos.getColor());
			}
			if (infos.getPoints() != null) {
				options.addAll(infos.getPoints());
			}
			if (infos.getWidth() != null) {
				options.width(infos.getWidth().floatValue());
			}
			if (infos.getZIndex() != null) {
				options.zIndex(infos.getZIndex());
			}
			if (infos.isVisible() != null) {
				options.visible(infos.isVisible());
			}

			// A final copy is needed because the anonymous Runnable can only capture final locals.
			final PolylineOptions finalOptions = options;
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					kmlFile.getPolylines().add(map.addPolyline(finalOptions));
					listener.onLoadingUpdate((int) (((float) (_loadedItems * 100)) / ((float) _numberOfItemsToLoad)));
					_loadedItems++;
					if (_loadedItems == _numberOfItemsToLoad) {
						_loading = false;
						listener.onLoadingComplete(kmlFile);
					}
				}
			});
		}
	}

	protected void loadPolygons(final Activity context, final GoogleMap map, final GmklKmlFile kmlFile, final KmlFileLoadingListener listener) {
		for (int i = 0; i < _numberOfPolygonsToLoad; i++) {
			final PolygonInfos infos = _polygonsInfos.get(i);

			PolygonOptions options = new PolygonOptions();
			if (infos.getFillColor() != null) {
				options.fillColor(infos.getFillColor());
			}
			if (infos.getStrokeColor() != null) {
				options.strokeColor(infos.getStrokeColor());
			}
			if (infos.getStrokeWidth() != null) {
				options.strokeWidth(infos.getStrokeWidth().floatValue());
			}
			if (infos.getZIndex() != null) {
				options.zIndex(infos.getZIndex());
			}
			if (infos.isVisible() != null) {
				options.visible(infos.isVisible());
			}
			if (infos.getPoints() != null) {
				options.addAll(infos.getPoints());
			}
			if (infos.getHoles() != null) {
				for (ArrayList<LatLng> points : infos.getHoles()) {
					options.addHole(points);
				}
			}
			final PolygonOptions finalOptions = options;
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					kmlFile.getPolygons().add(map.addPolygon(finalOptions));
					listener.onLoadingUpdate((int) (((float) (_loadedItems * 100)) / ((float) _numberOfItemsToLoad)));
					_loadedItems++;
					if (_loadedItems == _numberOfItemsToLoad) {
						_loading = false;
						listener.onLoadingComplete(kmlFile);
					}
				}
			});
		}
	}

	/**
	 * Each ground overlay is counted exactly once through one of three paths: a cached bitmap, an
	 * ImageLoader load, or no loadable image at all, which adds nothing to the map.
	 */
	protected void loadGroundOverlays(final Activity context, final GoogleMap map, final GmklKmlFile kmlFile, final Size maxSize, final KmlFileLoadingListener listener) {
		for (int i = 0; i < _numberOfGroundOverlaysToLoad; i++) {
			final GroundOverlayInfos infos = _groundOverlaysInfos.get(i);

			final GroundOverlayOptions options = new GroundOverlayOptions();
			if (infos.getBounds() != null) {
				options.positionFromBounds(infos.getBounds());
			}
			if (infos.getZIndex() != null) {
				options.zIndex(infos.getZIndex());
			}
			if (infos.isVisible() != null) {
				options.visible(infos.isVisible());
			}
			if (infos.getTransparency() != null) {
				options.transparency(infos.getTransparency());
			}

			// Stays false when there is no image URL or getCacheKey gives null (a relative path
			// outside a KMZ); such overlays are counted without being added.
			boolean willLoadBitmap = false;
			String imageUrl = infos.getImageUrl();
			if (imageUrl != null) {
				final String cacheKey = getCacheKey(imageUrl);
				if (cacheKey != null) {
					willLoadBitmap = true;
					Bitmap bitmap = ImageLoader.getBitmapFromMemCache(cacheKey);
					if (bitmap != null) {
						options.image(BitmapDescriptorFactory.fromBitmap(bitmap));
						// Cached bitmap: the overlay is added at once on the UI thread without
						// touching ImageLoader.
						context.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								kmlFile.getGroundOverlays().add(map.addGroundOverlay(options));

								listener.onLoadingUpdate((int) (((float) (_loadedItems * 100)) / ((float) _numberOfItemsToLoad)));
								_loadedItems++;
								if (_loadedItems == _numberOfItemsToLoad) {
									_loading = false;
									listener.onLoadingComplete(kmlFile);
								}
							}
						});
					} else {
						InputStream[] inputStreams = getInputStreams(context, imageUrl);
						InputStream preloadIs = inputStreams[0];
						InputStream loadIs = inputStreams[1];

						ImageLoader.loadImage(cacheKey, preloadIs, loadIs, maxSize, new ImageLoader.ImageLoadingListener() {

							@Override
							public void onLoadingStarted() {
							}

							@Override
							public void onLoadingComplete(Bitmap bitmap) {
								// A null bitmap means the image failed; the overlay is skipped but
								// still counted so completion is reached.
								if (bitmap != null) {
									options.image(BitmapDescriptorFactory
											.fromBitmap(bitmap));
									kmlFile.getGroundOverlays().add(
											map.addGroundOverlay(options));
								}
								listener.onLoadingUpdate((int) (((float) (_loadedItems * 100)) / ((float) _numberOfItemsToLoad)));
								_loadedItems++;
								if (_loadedItems == _numberOfItemsToLoad) {
									_loading = false;
									listener.onLoadingComplete(kmlFile);
								}
							}

							@Override
							public void onLoadingCancelled() {
								listener.onLoadingUpdate((int) (((float) (_loadedItems * 100)) / ((float) _numberOfItemsToLoad)));
								_loadedItems++;
								if (_loadedItems == _numberOfItemsToLoad) {
									_loading = false;
									listener.onLoadingComplete(kmlFile);
								}
							}
						});
					}
				}
			}

			if (!willLoadBitmap) {
				// Counted on the UI thread, as every other item is.
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listener.onLoadingUpdate((int) (((float) (_loadedItems * 100)) / ((float) _numberOfItemsToLoad)));
						_loadedItems++;
						if (_loadedItems == _numberOfItemsToLoad) {
							_loading = false;
							listener.onLoadingComplete(kmlFile);
						}
					}
				});
			}
		}
	}

	/**
	 * Opens two separate streams to the same image, each reading from its start, as
	 * ImageLoader.loadImage takes a preload and a load stream.
	 */
	protected InputStream[] getInputStreams(Context context, String imageName) {
		InputStream preloadIs = null;
		InputStream loadIs = null;
		// The "http" prefix also matches "https" URLs; a relative name is only readable from a KMZ
		// source, otherwise both streams stay null.
		if (imageName.startsWith("http")) {
			try {
				preloadIs = new URL(imageName).openConnection().getInputStream();
				loadIs = new URL(imageName).openConnection().getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (_source.isKmz()) {
			try {
				preloadIs = getInputStreamFromZipEntry(_source.openStream(context), imageName);
				loadIs = getInputStreamFromZipEntry(_source.openStream(context), imageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return new InputStream[] { preloadIs, loadIs };
	}

	/**
	 * Search for a zip entry in the given InputStream
	 * @param is InputStream of a kmz file
	 * @param entryName Name of the entry to be found
	 * @return The InputStream of the entry to be found
	 * @throws IOException
	 */
	protected InputStream getInputStreamFromZipEntry(InputStream is, String entryName) throws IOException {
		// Returns the ZipInputStream positioned at the matching entry, so reading it yields only
		// that entry's bytes; the caller owns it, and closing it also closes the source stream.
		ZipInputStream zis = new ZipInputStream(is);
		ZipEntry ze = zis.getNextEntry();
		while (ze != null) {
			// The match is exact and case-sensitive; a path differing only in case or with a
			// leading "./" is not found.
			if (ze.getName().equals(entryName)) {
				return zis;
			}
			ze = zis.getNextEntry();
		}
		throw new EOFException("Cannot find " + entryName);
	}

	/**
	 * Converts a KML hotSpot, measured from the icon's lower-left corner, into a Google Maps
	 * anchor measured from the top-left as fractions of the image; with no hotSpot the anchor is
	 * the centre, 0.5 and 0.5.
	 */
	protected void setAnchorWithHotSpotAndSize(MarkerOptions options, Vec2 hotSpot, double sizeX, double sizeY) {
		Double anchorX = 0.5;
		Double anchorY = 0.5;
		if (hotSpot != null) {
			// For a 64 pixel wide icon, x of 16 in PIXELS gives 0.25 and 16 in INSET_PIXELS,
			// counted from the right, gives 0.75; a unit outside these three cases keeps 0.5.
			switch (hotSpot.getXUnits()) {
			case FRACTION:
				anchorX = hotSpot.getX();
				break;
			case PIXELS:
				anchorX = hotSpot.getX() / sizeX;
				break;
			case INSET_PIXELS:
				anchorX = 1.0 - hotSpot.getX() / sizeX;
				break;
			}
			// Y is flipped for FRACTION and PIXELS: y of 8 PIXELS on a 64 pixel high icon gives 1
			// - 0.125 = 0.875; INSET_PIXELS counts from the top, so 16 gives 0.25.
			switch (hotSpot.getYUnits()) {
			case FRACTION:
				anchorY = 1.0 - hotSpot.getY();
				break;
			case PIXELS:
				anchorY = 1.0 - hotSpot.getY() / sizeY;
				break;
			case INSET_PIXELS:
				anchorY = hotSpot.getY() / sizeY;
				break;
			}
		}
		options.anchor(anchorX.floatValue(), anchorY.floatValue());
	}

	/**
	 * Variant without the icon size: only FRACTION units are applied, and pixel-based hotSpots
	 * leave the centre anchor.
	 */
	protected void setAnchorWithHotSpot(MarkerOptions options, Vec2 hotSpot) {
		Double anchorX = 0.5;
		Double anchorY = 0.5;
		if (hotSpot != null) {
			if (hotSpot.getXUnits() == Units.FRACTION) {
				anchorX = hotSpot.getX();
			}
			if (hotSpot.getYUnits() == Units.FRACTION) {
				anchorY = 1.0 - hotSpot.getY();
			}
		}
		options.anchor(anchorX.floatValue(), anchorY.floatValue());
	}

	/**
	 * Absolute http URLs are their own key; a relative path in a KMZ is keyed by source name and
	 * path, so a source named "trip.kmz" and "files/icon.png" give "trip.kmz#files/icon.png".
	 * Anything else gives null, which callers treat as an image they cannot load.
	 */
	protected String getCacheKey(String kmlUrl) {
		String cacheKey = null;
		if (kmlUrl.startsWith("http")) {
			cacheKey = kmlUrl;
		} else {
			if (_source.isKmz()) {
				cacheKey = _source.getName() + "#" + kmlUrl;
			}
		}
		return cacheKey;
	}

	public interface MarkerIconLoadingListener {
		public void onLoadingComplete(Bitmap icon);
	}

	/**
	 * Every branch ends in one listener call, falling back to the default marker bitmap, as long
	 * as ImageLoader reports completion or cancellation; a colour without an icon URL gives a
	 * tinted default marker.
	 */
	public void loadIcon(final Activity context, final MarkerInfos infos, final MarkerIconLoadingListener listener) {
		String iconUrl = infos.getIconUrl();

		if (iconUrl != null) {
			String cacheKey = getCacheKey(iconUrl);
			if (cacheKey != null) {
				Bitmap bitmap = ImageLoader.getBitmapFromMemCache(cacheKey);
				if (bitmap != null) {
					if (listener != null) {
						listener.onLoadingComplete(bitmap);
					}
				} else {
					InputStream[] inputStreams = getInputStreams(context, iconUrl);
					InputStream preloadIs = inputStreams[0];
					InputStream loadIs = inputStreams[1];

					// ImageLoader is only started when both streams opened; otherwise the default
					// bitmap is used right away.
					if (preloadIs != null && loadIs != null) {
						// Marker icons are loaded within a 200 by 200 size limit, unlike ground
						// overlays, whose limit comes from the restrictions.
						ImageLoader.loadImage(cacheKey, preloadIs, loadIs, new Size(200, 200), new ImageLoader.ImageLoadingListener() {

							@Override
							public void onLoadingStarted() {
							}

							@Override
							public void onLoadingComplete(Bitmap bitmap) {
								if (listener != null) {
									listener.onLoadingComplete(bitmap != null ? bitmap : Utils.getDefaultMarkerBitmap(context));
								}
							}

							@Override
							public void onLoadingCancelled() {
								if (listener != null) {
									listener.onLoadingComplete(Utils.getDefaultMarkerBitmap(context));
								}
							}
						});
					} else if (listener != null) {
						listener.onLoadingComplete(Utils.getDefaultMarkerBitmap(context));
					}
				}
			} else if (listener != null) {
				listener.onLoadingComplete(Utils.getDefaultMarkerBitmap(context));
			}
		} else {
			if (infos.getIconColor() != null) {
				if (listener != null) {
					listener.onLoadingComplete(Utils.getDefaultMarkerBitmapTinted(context, infos.getIconColor()));
				}
			} else if (listener != null) {
				listener.onLoadingComplete(Utils.getDefaultMarkerBitmap(context));
			}
		}
	}

	/**
	 * The new minimum is the lowest z-index found but never above 0: values 5 and 7 give 0, values
	 * -3 and 2 give -3. Markers are not considered.
	 */
	public void trimZIndexes() {
		int newMinZIndex = 0;
		for (GroundOverlayInfos infos : _groundOverlaysInfos) {
			Integer tmpZIndex = infos.getZIndex();
			if (tmpZIndex != null) {
				if (tmpZIndex < newMinZIndex) {
					newMinZIndex = tmpZIndex;
				}
			}
		}
		for (PolygonInfos infos : _polygonsInfos) {
			Integer tmpZIndex = infos.getZIndex();
			if (tmpZIndex != null) {
				if (tmpZIndex < newMinZIndex) {
					newMinZIndex = tmpZIndex;
				}
			}
		}
		for (PolylineInfos infos : _polylinesInfos) {
			Integer tmpZIndex = infos.getZIndex();
			if (tmpZIndex != null) {
				if (tmpZIndex < newMinZIndex) {
					newMinZIndex = tmpZIndex;
				}
			}
		}
		trimZIndexesWithNewMinZIndex(newMinZIndex);
	}
	
	/**
	 * Sorts all ground overlays, polygons and polylines together with
	 * FeatureInfosZIndexComparator, then renumbers them consecutively from newMinZIndex. With
	 * newMinZIndex -3 and four features the z-indexes become -3, -2, -1 and 0, and _maxZIndex ends
	 * as 0, the last one. The three lists are rebuilt in sorted order, so a later loadOnMap
	 * restriction keeps the lowest z-indexes first. Markers are not renumbered. When there are no
	 * features, nothing changes, including the cached min and max.
	 */
	public void trimZIndexesWithNewMinZIndex(int newMinZIndex) {
		// A single Object list lets the three unrelated feature types be sorted together by one
		// comparator.
		ArrayList<Object> objects = new ArrayList<Object>();
		objects.addAll(_groundOverlaysInfos);
		objects.addAll(_polygonsInfos);
		objects.addAll(_polylinesInfos);
		
		if(objects.size() != 0){
			Collections.sort(objects, new FeatureInfosZIndexComparator());
			
			// Set only when there are features, so an empty model keeps its previous cached range.
			_minZIndex = newMinZIndex;
			_groundOverlaysInfos.clear();
			_polygonsInfos.clear();
			_polylinesInfos.clear();
			int i;
			for (i = 0; i < objects.size(); i++) {
				Object o = objects.get(i);
				if (o instanceof GroundOverlayInfos) {
					GroundOverlayInfos infos = (GroundOverlayInfos)o;
					infos.setZIndex(_minZIndex + i);
					_groundOverlaysInfos.add(infos);
				} else if (o instanceof PolygonInfos) {
					PolygonInfos infos = (PolygonInfos)o;
					infos.setZIndex(_minZIndex + i);
					_polygonsInfos.add(infos);
				} else if (o instanceof PolylineInfos) {
					PolylineInfos infos = (PolylineInfos)o;
					infos.setZIndex(_minZIndex + i);
					_polylinesInfos.add(infos);
				}
			}
			// After the loop i equals the number of features, so the maximum is the last assigned
			// z-index.
			_maxZIndex = _minZIndex + i - 1;
		}
	}
	
	/**
	 * Only lowers the current value; called from getMinZIndex while it is null, so there it
	 * computes from scratch. Items with a null z-index are skipped, and with no z-index at all the
	 * result stays null.
	 */
	public void updateMinZindex(){
		for (GroundOverlayInfos infos : _groundOverlaysInfos) {
			Integer tmpZIndex = infos.getZIndex();
			// While nothing is cached yet, each item's value is taken as is, even a null one,
			// until a non-null value appears.
			if(_minZIndex == null){
				_minZIndex = tmpZIndex;
			}else if(tmpZIndex != null && _minZIndex > tmpZIndex){
				_minZIndex = tmpZIndex;
			}
		}
		for (PolygonInfos infos : _polygonsInfos) {
			Integer tmpZIndex = infos.getZIndex();
			if(_minZIndex == null){
				_minZIndex = tmpZIndex;
			}else if(tmpZIndex != null && _minZIndex > tmpZIndex){
				_minZIndex = tmpZIndex;
			}
		}
		for (PolylineInfos infos : _polylinesInfos) {
			Integer tmpZIndex = infos.getZIndex();
			if(_minZIndex == null){
				_minZIndex = tmpZIndex;
			}else if(tmpZIndex != null && _minZIndex > tmpZIndex){
				_minZIndex = tmpZIndex;
			}
		}
	}
	

	/**
	 * Mirror of updateMinZindex that only raises the current value; with no z-index anywhere it
	 * stays null.
	 */
	public void updateMaxZindex(){
		for (GroundOverlayInfos infos : _groundOverlaysInfos) {
			Integer tmpZIndex = infos.getZIndex();
			
			if(_maxZIndex == null){
				_maxZIndex = tmpZIndex;
			}else if(tmpZIndex != null && _maxZIndex < tmpZIndex){
				_maxZIndex = tmpZIndex;
			}
		}
		for (PolygonInfos infos : _polygonsInfos) {
			Integer tmpZIndex = infos.getZIndex();
			if(_maxZIndex == null){
				_maxZIndex = tmpZIndex;
			}else if(tmpZIndex != null && _maxZIndex < tmpZIndex){
				_maxZIndex = tmpZIndex;
			}
		}
		for (PolylineInfos infos : _polylinesInfos) {
			Integer tmpZIndex = infos.getZIndex();
			if(_maxZIndex == null){
				_maxZIndex = tmpZIndex;
			}else if(tmpZIndex != null && _maxZIndex < tmpZIndex){
				_maxZIndex = tmpZIndex;
			}
		}
	}
	
	/**
	 * Covers every ground overlay corner, every polygon and polyline point and every marker
	 * position, then stores the result in _bounds.
	 */
	public void updateBounds(){
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (GroundOverlayInfos groundOverlayInfos : _groundOverlaysInfos) {
			builder.include(groundOverlayInfos.getBounds().northeast);
			builder.include(groundOverlayInfos.getBounds().southwest);
		}
		for (PolygonInfos polygonInfos : _polygonsInfos) {
			for (LatLng p : polygonInfos.getPoints()) {
				builder.include(p);
			}
		}
		for (PolylineInfos polylineInfos : _polylinesInfos) {
			for (LatLng p : polylineInfos.getPoints()) {
				builder.include(p);				
			}
		}
		for (MarkerInfos markerInfos : _markersInfos) {
			builder.include(markerInfos.getPosition());
		}
		
		// LatLngBounds.Builder.build throws IllegalStateException when no point was included,
		// which happens when all lists are empty; the fallback then builds from the corner points
		// (90, 180) and (-90, -180).
		try {
			_bounds = builder.build();
		} catch (IllegalStateException e) {
			builder.include(new LatLng(90, 180));
			builder.include(new LatLng(-90, -180));
			_bounds = builder.build();
		}
	}

	/**
	 * Builds a KML 2.2 DOM: a kml root with one Document holding four Folders named Markers,
	 * Polylines, Polygons and GroundOverlays, in that order. Items whose visibility is false are
	 * left out; a null visibility counts as visible.
	 */
	public Document toXmlDocument() throws ParserConfigurationException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// root elements
		Document doc = docBuilder.newDocument();

		Element rootElement = doc.createElement("kml");
		rootElement.setAttribute("xmlns", "http://www.opengis.net/kml/2.2");
		rootElement.setAttribute("xmlns:gx", "http://www.google.com/kml/ext/2.2");
		Element documentElement = doc.createElement("Document");
		rootElement.appendChild(documentElement);
		doc.appendChild(rootElement);

		// Markers folder
		Element markersFolderElement = doc.createElement("Folder");
		Element markersFolderNameElement = doc.createElement("name");
		markersFolderNameElement.setTextContent("Markers");
		markersFolderElement.appendChild(markersFolderNameElement);
		documentElement.appendChild(markersFolderElement);

		// Markers
		for (MarkerInfos infos : _markersInfos) {
			// Each marker becomes a Placemark with a Point, and an IconStyle is written only when
			// at least one of colour, icon, heading, hotSpot or scale is set.
			if (infos.isVisible() == null || infos.isVisible()) {
				Element placemarkElement = doc.createElement("Placemark");
				if (infos.getPosition() != null) {
					Element pointElement = doc.createElement("Point");
					Element coordinatesElement = doc.createElement("coordinates");
					// KML coordinates are longitude first, then latitude, then altitude, written
					// here as 0.
					coordinatesElement.setTextContent(infos.getPosition().longitude + "," + infos.getPosition().latitude + ",0");
					pointElement.appendChild(coordinatesElement);
					placemarkElement.appendChild(pointElement);
				}
				if (infos.getTitle() != null) {
					Element nameElement = doc.createElement("name");
					nameElement.setTextContent(infos.getTitle());
					placemarkElement.appendChild(nameElement);
				}
				if (infos.getSnippet() != null) {
					Element snippetElement = doc.createElement("Snippet");
					snippetElement.setTextContent(infos.getSnippet());
					placemarkElement.appendChild(snippetElement);
				}

				if (infos.getIconColor() != null || infos.getIconUrl() != null || infos.getHeading() != null || infos.getHotSpot() != null || infos.getScale() != null) {
					Element styleElement = doc.createElement("Style");
					Element iconStyleElement = doc.createElement("IconStyle");
					if (infos.getIconColor() != null) {
						Element colorElement = doc.createElement("color");
						colorElement.setTextContent(Utils.androidColorToAbgr(infos.getIconColor()));
						iconStyleElement.appendChild(colorElement);
					}
					if (infos.getIconUrl() != null) {
						Element iconElement = doc.createElement("Icon");
						Element hrefElement = doc.createElement("href");
						hrefElement.setTextContent(infos.getIconUrl());
						iconElement.appendChild(hrefElement);
						iconStyleElement.appendChild(iconElement);
					}
					if (infos.getHeading() != null) {
						Element headingElement = doc.createElement("heading");
						headingElement.setTextContent("" + infos.getHeading());
						iconStyleElement.appendChild(headingElement);
					}
					if (infos.getHotSpot() != null) {
						Element hotSpotElement = doc.createElement("hotSpot");
						hotSpotElement.setAttribute("x", "" + infos.getHotSpot().getX());
						hotSpotElement.setAttribute("y", "" + infos.getHotSpot().getY());
						hotSpotElement.setAttribute("xunits", "" + infos.getHotSpot().getXUnits().toString());
						hotSpotElement.setAttribute("yunits", "" + infos.getHotSpot().getYUnits().toString());
						iconStyleElement.appendChild(hotSpotElement);
					}
					if (infos.getScale() != null) {
						Element scaleElement = doc.createElement("scale");
						scaleElement.setTextContent("" + infos.getScale());
						iconStyleElement.appendChild(scaleElement);
					}
					styleElement.appendChild(iconStyleElement);
					placemarkElement.appendChild(styleElement);
				}
				markersFolderElement.appendChild(placemarkElement);
			}
		}

		// Polylines folder
		Element polylinesFolderElement = doc.createElement("Folder");
		Element polylinesFolderNameElement = doc.createElement("name");
		polylinesFolderNameElement.setTextContent("Polylines");
		polylinesFolderElement.appendChild(polylinesFolderNameElement);
		documentElement.appendChild(polylinesFolderElement);

		// Polylines
		for (PolylineInfos infos : _polylinesInfos) {
			// Polylines without points are skipped as well as hidden ones, since neither element
			// below could be filled.
			if ((infos.isVisible() == null || infos.isVisible()) && infos.getPoints() != null && !infos.getPoints().isEmpty()) {
				Element placemarkElement = doc.createElement("Placemark");
				if (infos.getName() != null) {
					Element nameElement = doc.createElement("name");
					nameElement.setTextContent(infos.getName());
					placemarkElement.appendChild(nameElement);
				}
				if (infos.getColor() != null || infos.getWidth() != null) {
					Element styleElement = doc.createElement("Style");
					Element lineStyleElement = doc.createElement("LineStyle");
					if (infos.getColor() != null) {
						Element colorElement = doc.createElement("color");
						colorElement.setTextContent(Utils.androidColorToAbgr(infos.getColor()));
						lineStyleElement.appendChild(colorElement);
					}
					if (infos.getWidth() != null) {
						Element widthElement = doc.createElement("width");
						widthElement.setTextContent("" + infos.getWidth());
						lineStyleElement.appendChild(widthElement);
					}
					styleElement.appendChild(lineStyleElement);
					placemarkElement.appendChild(styleElement);
				}
				// Attention, il y a une incoherence, si le nombre de
				// timestamps est different du nombre de points, on ecrit les
				// donnees de comme un LineString (dommage).
				if (infos.getTimeStamps() != null && infos.getTimeStamps().size() == infos.getPoints().size() && !infos.getTimeStamps().contains(null)) {
					Element gxTrackElement = doc.createElement("gx:Track");
					for (Date timeStamp : infos.getTimeStamps()) {
						Element whenElement = doc.createElement("when");
						whenElement.setTextContent(KmlFileInfosLoader.DATE_FORMAT.format(timeStamp));
						gxTrackElement.appendChild(whenElement);
					}
					for (int i = 0; i < infos.getPoints().size(); i++) {
						LatLng tmpPoint = infos.getPoints().get(i);
						// An altitude list must be at least as long as the point list, because it
						// is read by the same index.
						Double tmpAltitude = (infos.getAltitudes() == null ? null : infos.getAltitudes().get(i));
						Element gxCoordElement = doc.createElement("gx:coord");
						gxCoordElement.setTextContent(tmpPoint.longitude + " " + tmpPoint.latitude + (tmpAltitude == null ? "" : " " + tmpAltitude));
						gxTrackElement.appendChild(gxCoordElement);
					}
					placemarkElement.appendChild(gxTrackElement);
				} else {
					Element lineStringElement = doc.createElement("LineString");
					Element coordinatesElement = doc.createElement("coordinates");
					StringBuilder coordinatesValueBuilder = new StringBuilder("");
					for (int i = 0; i < infos.getPoints().size(); i++) {
						LatLng tmpPoint = infos.getPoints().get(i);
						Double tmpAltitude = (infos.getAltitudes() == null ? null : infos.getAltitudes().get(i));
						// Each tuple is "lon,lat" or "lon,lat,alt" followed by a space, so three
						// points give three space-separated tuples.
						coordinatesValueBuilder.append(tmpPoint.longitude).append(",").append(tmpPoint.latitude);
						if (tmpAltitude != null) {
							coordinatesValueBuilder.append(",").append(tmpAltitude);
						}
						coordinatesValueBuilder.append(" ");
					}
					if (infos.getZIndex() != null) {
						Element gxDrawOrderElement = doc.createElement("gx:drawOrder");
						gxDrawOrderElement.setTextContent("" + infos.getZIndex());
						lineStringElement.appendChild(gxDrawOrderElement);
					}
					coordinatesElement.setTextContent(coordinatesValueBuilder.toString());
					lineStringElement.appendChild(coordinatesElement);
					placemarkElement.appendChild(lineStringElement);
				}
				polylinesFolderElement.appendChild(placemarkElement);
			}
		}

		// Polygons folder
		Element polygonsFolderElement = doc.createElement("Folder");
		Element polygonsFolderNameElement = doc.createElement("name");
		polygonsFolderNameElement.setTextContent("Polygons");
		polygonsFolderElement.appendChild(polygonsFolderNameElement);
		documentElement.appendChild(polygonsFolderElement);

		// Polygons
		for (PolygonInfos infos : _polygonsInfos) {
			if (infos.isVisible() == null || infos.isVisible()) {
				Element placemarkElement = doc.createElement("Placemark");
				if (infos.getName() != null) {
					Element nameElement = doc.createElement("name");
					nameElement.setTextContent(infos.getName());
					placemarkElement.appendChild(nameElement);
				}
				if (infos.getPoints() != null) {
					Element polygonElement = doc.createElement("Polygon");
					Element outerBoundaryIsElement = doc.createElement("outerBoundaryIs");
					Element outerBoundaryIsLinearRingElement = doc.createElement("LinearRing");
					Element outerBoundaryIsLinearRingCoordinatesElement = doc.createElement("coordinates");
					StringBuilder outerBoundaryIsLinearRingCoordinatesValueBuilder = new StringBuilder("");
					for (LatLng tmpPoint : infos.getPoints()) {
						outerBoundaryIsLinearRingCoordinatesValueBuilder.append(tmpPoint.longitude).append(",").append(tmpPoint.latitude).append(",0").append(" ");
					}
					outerBoundaryIsLinearRingCoordinatesElement.setTextContent(outerBoundaryIsLinearRingCoordinatesValueBuilder.toString());
					outerBoundaryIsLinearRingElement.appendChild(outerBoundaryIsLinearRingCoordinatesElement);
					outerBoundaryIsElement.appendChild(outerBoundaryIsLinearRingElement);

					// appendChild moves a node from its current parent, so the second append
					// leaves the boundary only inside the Polygon element.
					placemarkElement.appendChild(outerBoundaryIsElement);
					polygonElement.appendChild(outerBoundaryIsElement);

					for (ArrayList<LatLng> innerBoundaryCoordinates : infos.getHoles()) {
						Element innerBoundaryIsElement = doc.createElement("innerBoundaryIs");
						Element innerBoundaryIsLinearRingElement = doc.createElement("LinearRing");
						Element innerBoundaryIsLinearRingCoordinatesElement = doc.createElement("coordinates");
						String innerBoundaryIsLinearRingCoordinatesValue = "";
						for (LatLng tmpPoint : innerBoundaryCoordinates) {
							innerBoundaryIsLinearRingCoordinatesValue += tmpPoint.longitude + "," + tmpPoint.latitude + ",0 ";
						}
						innerBoundaryIsLinearRingCoordinatesElement.setTextContent(innerBoundaryIsLinearRingCoordinatesValue);
						innerBoundaryIsLinearRingElement.appendChild(innerBoundaryIsLinearRingCoordinatesElement);
						innerBoundaryIsElement.appendChild(innerBoundaryIsLinearRingElement);

						placemarkElement.appendChild(innerBoundaryIsElement);
						polygonElement.appendChild(innerBoundaryIsElement);
					}
					if (infos.getZIndex() != null) {
						Element gxDrawOrderElement = doc.createElement("gx:drawOrder");
						gxDrawOrderElement.setTextContent("" + infos.getZIndex());
						polygonElement.appendChild(gxDrawOrderElement);
					}
					placemarkElement.appendChild(polygonElement);
				}
				// A fill colour becomes a PolyStyle with fill set to 1; stroke colour and width go
				// into a LineStyle.
				if (infos.getFillColor() != null || infos.getStrokeColor() != null || infos.getStrokeWidth() != null) {
					Element styleElement = doc.createElement("Style");
					if (infos.getFillColor() != null) {
						Element polyStyleElement = doc.createElement("PolyStyle");
						if (infos.getFillColor() != null) {
							Element fillColorElement = doc.createElement("color");
							fillColorElement.setTextContent(Utils.androidColorToAbgr(infos.getFillColor()));
							polyStyleElement.appendChild(fillColorElement);

							Element fillElement = doc.createElement("fill");
							fillElement.setTextContent("1");
							polyStyleElement.appendChild(fillElement);
						}
						styleElement.appendChild(polyStyleElement);
					}
					if (infos.getStrokeColor() != null || infos.getStrokeWidth() != null) {
						Element lineStyleElement = doc.createElement("LineStyle");
						if (infos.getStrokeColor() != null) {
							Element colorElement = doc.createElement("color");
							colorElement.setTextContent(Utils.androidColorToAbgr(infos.getStrokeColor()));
							lineStyleElement.appendChild(colorElement);
						}
						if (infos.getStrokeWidth() != null) {
							Element widthElement = doc.createElement("width");
							widthElement.setTextContent("" + infos.getStrokeWidth());
							lineStyleElement.appendChild(widthElement);
						}
						styleElement.appendChild(lineStyleElement);
					}
					placemarkElement.appendChild(styleElement);
				}
				polygonsFolderElement.appendChild(placemarkElement);
			}
		}

		// GroundOverlays folder
		Element groundOverlaysFolderElement = doc.createElement("Folder");
		Element groundOverlaysFolderNameElement = doc.createElement("name");
		groundOverlaysFolderNameElement.setTextContent("GroundOverlays");
		groundOverlaysFolderElement.appendChild(groundOverlaysFolderNameElement);
		documentElement.appendChild(groundOverlaysFolderElement);

		// GroundOverlays
		for (GroundOverlayInfos infos : _groundOverlaysInfos) {
			if (infos.isVisible() == null || infos.isVisible()) {
				Element groundOverlayElement = doc.createElement("GroundOverlay");
				if (infos.getName() != null) {
					Element nameElement = doc.createElement("name");
					nameElement.setTextContent(infos.getName());
					groundOverlayElement.appendChild(nameElement);
				}
				if (infos.getBounds() != null) {
					Element latLonBoxElement = doc.createElement("LatLonBox");
					Element northElement = doc.createElement("north");
					Element southElement = doc.createElement("south");
					Element eastElement = doc.createElement("east");
					Element westElement = doc.createElement("west");
					northElement.setTextContent("" + infos.getBounds().northeast.latitude);
					southElement.setTextContent("" + infos.getBounds().southwest.latitude);
					eastElement.setTextContent("" + infos.getBounds().northeast.longitude);
					westElement.setTextContent("" + infos.getBounds().southwest.longitude);
					latLonBoxElement.appendChild(northElement);
					latLonBoxElement.appendChild(southElement);
					latLonBoxElement.appendChild(eastElement);
					latLonBoxElement.appendChild(westElement);
					groundOverlayElement.appendChild(latLonBoxElement);
				}
				if (infos.getImageUrl() != null) {
					Element iconElement = doc.createElement("Icon");
					Element hrefElement = doc.createElement("href");
					hrefElement.setTextContent(infos.getImageUrl());
					iconElement.appendChild(hrefElement);
					groundOverlayElement.appendChild(iconElement);
				}
				if (infos.getTransparency() != null) {
					Element colorElement = doc.createElement("color");
					// Transparency is turned into a KML alpha byte on white: 0.25 gives 191, hex
					// "bf", written as "bfffffff"; 1.0 gives "0", padded to "00ffffff".
					String alphaHex = Integer.toString((int) ((1.0f - infos.getTransparency()) * 255.0f), 16);
					colorElement.setTextContent(alphaHex.length() == 1 ? "0" + alphaHex + "ffffff" : alphaHex + "ffffff");
					groundOverlayElement.appendChild(colorElement);
				}
				if (infos.getZIndex() != null) {
					Element drawOrderElement = doc.createElement("drawOrder");
					drawOrderElement.setTextContent("" + infos.getZIndex());
					groundOverlayElement.appendChild(drawOrderElement);
				}
				groundOverlaysFolderElement.appendChild(groundOverlayElement);
			}
		}
		return doc;
	}
	
	/**
	 * Wraps a FileSource's plain KML file into a KMZ next to it, then uses the KMZ as the source.
	 */
	public void convertSourceFileToKmz() throws IOException {
		if(!(_source instanceof FileSource)){
			throw new IllegalArgumentException("Source must be a FileSource");
		}
		FileSource fileSource = (FileSource) _source;
		// Only the extension text is replaced, in any case: "trip.kml" and "trip.Kml" become
		// "trip.kmz" in the same directory. A name without it gets ".kmz" added, so the KMZ never
		// takes the place of the file it is made from.
		File newSourceFile = new File(fileSource.getFile().getParent(), fileSource.getFile().getName().replaceAll("(?i)\\.kml$", "") + ".kmz");
		convertSourceFileToKmz(newSourceFile);
	}

	/**
	 * Writes the source file as the only entry of a new zip at destination, deletes the source
	 * file and switches _source to the new archive, so later reads treat it as KMZ.
	 */
	public void convertSourceFileToKmz(File destination) throws IOException {		
		if(!(_source instanceof FileSource)){
			throw new IllegalArgumentException("Source must be a FileSource");
		}
		FileSource fileSource = (FileSource) _source;
		// A source that is already a KMZ, has no file or whose file is missing leaves everything
		// unchanged.
		if(_source.isKmz() || fileSource.getFile() == null || !fileSource.getFile().exists()){
			return;
		}
		
		// Deleted first so an older file at that path is not reused.
		destination.delete();
		
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destination));
		
		// The entry keeps the source file's own name, for example "trip.kml", so the KML stays
		// findable inside the archive.
		ZipEntry entry = new ZipEntry(fileSource.getFile().getName());
		zos.putNextEntry(entry);
		InputStream is = new FileInputStream(fileSource.getFile());
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) > 0) {
			zos.write(buf, 0, len);
		}
		is.close();
		zos.closeEntry();
		
		zos.close();
		
		// Deleted only after the archive is fully written and closed.
		fileSource.getFile().delete();
		setSource(new FileSource(destination));
	}


	/**
	 * Overwrites the current source file through saveAs; only a FileSource has a file to write to.
	 */
	public void save(Context context) throws IllegalArgumentException, IOException, ParserConfigurationException, TransformerException {
		if(!(_source instanceof FileSource)){
			throw new IllegalArgumentException("Source must be a FileSource");
		}
		
		FileSource fileSource = (FileSource) _source;
		
		saveAs(fileSource.getFile(), context);
	}
	
	/**
	 * Order matters: the source is first turned into a KMZ so it can be read as a zip, old entries
	 * are copied, asset icons are added and marker icon URLs rewritten, and only then is doc.kml
	 * generated, so it points at the copied icons.
	 */
	public void saveAs(File destination, Context context) throws IllegalArgumentException, IOException, ParserConfigurationException, TransformerException {
		
		// The extension check ignores case: "Trip.KMZ" and "trip.kml" are both accepted.
		if(!(destination.getName().toLowerCase(Locale.getDefault()).endsWith(".kmz") || destination.getName().toLowerCase(Locale.getDefault()).endsWith(".kml"))){
			throw new IllegalArgumentException("The destination file name must ends with \".kmz\" or \".kml\"");
		}
		
		if(_source == null || !(_source instanceof FileSource)){
			throw new IllegalArgumentException("No source file found, saving file from memory or URL/Uri is not supported yet.");
		}
		
		// After this call _source is a KMZ, so it can always be opened as a ZipInputStream below.
		if(!_source.isKmz()){
			convertSourceFileToKmz();
		}
		
		// Only the unique name of the temp file is kept; it is created next to the destination, so
		// the final renameTo stays within one directory.
		File tmpDestination = File.createTempFile("tmp_", ".zip", destination.getParentFile());
		tmpDestination.delete();
		
		ZipInputStream zis = new ZipInputStream(new FileInputStream(((FileSource)_source).getFile()));
		
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmpDestination));
		
		// Copy all entries except the .kml file
		ZipEntry entryIn = zis.getNextEntry();
		while(entryIn != null){
			// Every entry ending in ".kml", in any case, is dropped because a fresh doc.kml
			// replaces it; images and other files are copied.
			if(!entryIn.getName().toLowerCase(Locale.getDefault()).endsWith(".kml")){
				try {
					// A new entry of the same name: the sizes read with entryIn belong to its old
					// compressed data, not to the data written here.
					zos.putNextEntry(new ZipEntry(entryIn.getName()));
					InputStream is = zis;
					byte[] buf = new byte[1024];
					int len;
					while ((len = is.read(buf)) > 0) {
						zos.write(buf, 0, len);
					}
				} catch (IOException e) {
					// An entry that is not copied whole fails the save, so the destination is
					// not replaced by an incomplete archive.
					throw e;
				}finally{
					try {
						zos.closeEntry();
					} catch (IOException e) {
					}
				}
				
			}
			// Closing the entry moves the input to the next one even when its data was not read.
			zis.closeEntry();
			entryIn = zis.getNextEntry();
		}
		zis.close();
		
		// Copy all assets files
		ArrayList<String> iconUrls = new ArrayList<String>();
		for (MarkerInfos infos : _markersInfos) {
			if (infos != null && infos.getIconUrl() != null) {
				String filename = infos.getIconUrl().replace("assets://", "");
				// The iconUrls list keeps a second marker with the same asset from writing a
				// duplicate entry, which ZipOutputStream would reject.
				if (infos.getIconUrl() != null && infos.getIconUrl().startsWith("assets://") && !iconUrls.contains(filename)) {
					ZipEntry entry = new ZipEntry(filename);
					try {
						zos.putNextEntry(entry);
						InputStream is = context.getAssets().open(filename);
						
						byte[] buf = new byte[1024];
						int len;
						while ((len = is.read(buf)) > 0) {
							zos.write(buf, 0, len);
						}
						is.close();
						zos.closeEntry();
					} catch (ZipException e) {
						e.printStackTrace();
					}
				}
				// The marker now points at the path inside the archive, which is what
				// toXmlDocument writes as its icon href.
				infos.setIconUrl(filename);
				iconUrls.add(filename);
			}
		}
		
		// Generate to doc.kml
		Document doc = toXmlDocument();
		
		// Adding doc.kml to the kmz
		ZipEntry entry = new ZipEntry("doc.kml");
		// The Transformer writes the DOM straight into the open zip entry.
		zos.putNextEntry(entry);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(zos);
		transformer.transform(source, result);
		
		zos.closeEntry();
		
		zos.close();
		
		// The destination is removed first so the temp archive can be renamed into its place.
		destination.delete();
		tmpDestination.renameTo(destination);
	}

}
