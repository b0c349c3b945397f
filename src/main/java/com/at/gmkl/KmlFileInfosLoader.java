/*
 * Turns a KML or KMZ source into a KmlFileInfos of map-ready marker, polyline, polygon and
 * ground-overlay descriptions, plus overall bounds. A Source is opened, parsed by KmlFileParser,
 * and the resulting feature tree is walked recursively: containers are descended, placemark
 * geometries are split by kind, and each leaf adds one infos object to the shared KmlFileInfos
 * lists. Styles are resolved per placemark from inline selectors or style URLs, and KML colors are
 * converted to Android colors with defaults filled in. Loading runs either synchronously or on an
 * AsyncTask that reports back through a listener.
 */
package com.at.gmkl;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;

import com.at.gmkl.model.GroundOverlayInfos;
import com.at.gmkl.model.KmlFileInfos;
import com.at.gmkl.model.MarkerInfos;
import com.at.gmkl.model.PolygonInfos;
import com.at.gmkl.model.PolylineInfos;
import com.at.gmkl.source.FileSource;
import com.at.gmkl.source.Source;
import com.at.gmkl.source.UriSource;
import com.at.gmkl.source.UrlSource;
import com.at.jkp.JkpKmlFile;
import com.at.jkp.KmlFileParser;
import com.at.jkp.model.Container;
import com.at.jkp.model.Data;
import com.at.jkp.model.Document;
import com.at.jkp.model.Feature;
import com.at.jkp.model.Geometry;
import com.at.jkp.model.GroundOverlay;
import com.at.jkp.model.Icon;
import com.at.jkp.model.IconStyle;
import com.at.jkp.model.LatLonBox;
import com.at.jkp.model.LineString;
import com.at.jkp.model.LineStyle;
import com.at.jkp.model.LinearRing;
import com.at.jkp.model.Location;
import com.at.jkp.model.MultiGeometry;
import com.at.jkp.model.Pair;
import com.at.jkp.model.Placemark;
import com.at.jkp.model.Point;
import com.at.jkp.model.PolyStyle;
import com.at.jkp.model.Polygon;
import com.at.jkp.model.Snippet;
import com.at.jkp.model.Style;
import com.at.jkp.model.StyleMap;
import com.at.jkp.model.StyleSelector;
import com.at.jkp.model.StyleState;
import com.at.jkp.model.Vec2;
import com.at.jkp.model.gx.LatLonQuad;
import com.at.jkp.model.gx.MultiTrack;
import com.at.jkp.model.gx.Track;
import com.at.jkp.utils.BoundingBox;
import com.at.jkp.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class KmlFileInfosLoader {
	/**
	 * Used for polylines and tracks whose style gives no width or an unparseable color.
	 */
	private static final double DEFAULT_POLYLINE_WIDTH = 5.0;
	private static final int DEFAULT_POLYLINE_COLOR = Color.BLACK;
	
	private static final int DEFAULT_POLYGON_FILL_COLOR = Color.BLACK;
	private static final int DEFAULT_POLYGON_STROKE_COLOR = Color.BLACK;
	/**
	 * Zero is the stroke width a polygon gets when neither a LineStyle width nor an outline flag
	 * sets one.
	 */
	private static final double DEFAULT_POLYGON_STROKE_WIDTH = 0;	
	
	/**
	 * Shared parser for KML timestamps in UTC; the subclass tries a milliseconds pattern first,
	 * e.g. "2010-05-28T02:02:09.123Z" goes through _millisDateFormat while "2010-05-28T02:02:09Z"
	 * goes straight to the base pattern.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) {
		// Second format with the same zone as the outer one, copied in the instance initializer
		// below so both read times as UTC.
		private SimpleDateFormat _millisDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);;
		{ setTimeZone(TimeZone.getTimeZone("UTC")); _millisDateFormat.setTimeZone(getTimeZone()); }
		// Synchronized because the static instance is shared by concurrent loads and
		// SimpleDateFormat keeps mutable parse state; only this parse(String) overload is guarded.
		@Override
		public synchronized Date parse(String source) throws ParseException {
			// A dot marks fractional seconds; if the millis pattern still fails, the exception is
			// swallowed and the plain pattern decides, throwing its own ParseException.
			if (source.contains(".")) {
				// short-circuit for date strings that include milliseconds
				try {
					return _millisDateFormat.parse(source);
				} catch (ParseException e) {
				}
			}
			return super.parse(source);
		}
	};
	
	/**
	 * Callbacks from loadKmlFileInfos; all three run on the thread AsyncTask uses for onPreExecute
	 * and onPostExecute, and after onLoadingStarted exactly one of the other two follows.
	 */
	public interface KmlFileInfosLoadingListener {
		public void onLoadingStarted();
		public void onLoadingComplete(KmlFileInfos kmlFileInfos);
		public void onLoadingError(Exception e);
	}
	
	/**
	 * The File, URL and Uri overloads only wrap their argument in the matching Source; the Uri one
	 * needs the context to build a UriSource.
	 */
	public static void loadKmlFileInfos(final Context context, final File file, final KmlFileInfosLoadingListener listener) {
		loadKmlFileInfos(context, new FileSource(file), listener);
	}
	public static void loadKmlFileInfos(final Context context, final URL url, final KmlFileInfosLoadingListener listener) {
		loadKmlFileInfos(context, new UrlSource(url), listener);
	}
	public static void loadKmlFileInfos(final Context context, final Uri uri, final KmlFileInfosLoadingListener listener) {
		loadKmlFileInfos(context, new UriSource(context, uri), listener);
	}
	
	/**
	 * Runs loadKmlFileInfosSync off the calling thread and reports the outcome through the
	 * listener.
	 */
	public static void loadKmlFileInfos(final Context context, final Source source, final KmlFileInfosLoadingListener listener) {
		AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected void onPreExecute() {
				listener.onLoadingStarted();
			}
			@Override
			protected Object[] doInBackground(Void... voids) {
				// Slot 0 holds the loaded infos and slot 1 the exception, so a single result
				// carries either outcome across to onPostExecute.
				Object[] result = new Object[2];
				try {
					result[0] = loadKmlFileInfosSync(context, source);
					result[1] = null;
				} catch (Exception e) {
					result[0] = null;
					result[1] = e;
				}
			    return result;
			}
			@Override
			protected void onPostExecute(Object[] result) {
				// Success is decided by a non-null slot 0, which the sync loader always produces
				// unless it throws.
				KmlFileInfos kmlFileInfos = (KmlFileInfos) result[0];
				if (kmlFileInfos != null)
					listener.onLoadingComplete(kmlFileInfos);
				else
					listener.onLoadingError((Exception) result[1]);
			}
		};
		// The thread pool executor lets several loads run in parallel instead of queuing on
		// AsyncTask's serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	public static KmlFileInfos loadKmlFileInfosSync(final Context context, final File file) throws Exception {
		return loadKmlFileInfosSync(context, new FileSource(file));
	}
	public static KmlFileInfos loadKmlFileInfosSync(final Context context, final URL url) throws Exception {
		return loadKmlFileInfosSync(context, new UrlSource(url));
	}
	public static KmlFileInfos loadKmlFileInfosSync(final Context context, final Uri uri) throws Exception {
		return loadKmlFileInfosSync(context, new UriSource(context, uri));
	}
	
	/**
	 * Opens the source twice, once to sniff the KMZ format and once to parse, so the Source must
	 * be able to hand out a fresh stream on each openStream call; errors from parsing propagate to
	 * the caller.
	 */
	public static KmlFileInfos loadKmlFileInfosSync(final Context context, final Source source) throws Exception {		
		
		// Init KMZ / KML
		boolean isKmz = false;
		// A failure while sniffing is only logged and leaves isKmz false, so the content is then
		// parsed as plain KML.
		try {
			isKmz = Utils.isKmz(source.openStream(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		KmlFileInfos kmlFileInfos = new KmlFileInfos(source);
		JkpKmlFile kmlFile = KmlFileParser.parse(source.openStream(context), isKmz);
		
		return loadKmlFileInfosSync(kmlFile, kmlFileInfos);
	}
	
	/**
	 * Fills the lists of kmlFileInfos from every top-level feature, then stores the file's
	 * bounding box.
	 */
	private static KmlFileInfos loadKmlFileInfosSync(JkpKmlFile kmlFile, KmlFileInfos kmlFileInfos) throws IllegalArgumentException {  
		// Load features
		for (Feature feature : kmlFile.getFeatures()) {
			loadFeatureInfos(kmlFile, kmlFileInfos, feature);
		}
		
		// Compute bounds
		BoundingBox boundingBox = kmlFile.getBoundingBox();				
		// The box is rebuilt from its north-west and south-east corners; with both corners
		// included the builder always has points, so build() has a box to return.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(boundingBox.getNorth(), boundingBox.getWest()));
		builder.include(new LatLng(boundingBox.getSouth(), boundingBox.getEast()));
		kmlFileInfos.setBounds(builder.build());
			
		return kmlFileInfos;
	}
	
	/**
	 * Only containers, placemarks and ground overlays are handled; any other feature kind adds
	 * nothing.
	 */
	private static void loadFeatureInfos(JkpKmlFile kmlFile, KmlFileInfos kmlFileInfos, Feature feature) {		
		if (feature instanceof Container) {
			for (Feature f : ((Container) feature).getFeatures()) {
				loadFeatureInfos(kmlFile, kmlFileInfos, f);
			}
		} else if (feature instanceof Placemark) {
			loadPlacemarkInfos(kmlFile, kmlFileInfos, (Placemark) feature);
		} else if (feature instanceof GroundOverlay) {
			loadGroundOverlayInfos(kmlFile, kmlFileInfos, (GroundOverlay) feature);
		}
	}
	
	private static void loadPlacemarkInfos(JkpKmlFile kmlFile, KmlFileInfos kmlFileInfos, Placemark placemark) {
		loadGeometryInfos(kmlFile, kmlFileInfos, placemark, placemark.getGeometry());
	}
	
	/**
	 * Multi-geometries and multi-tracks recurse, so one placemark can yield several markers,
	 * polylines or polygons, all sharing its name, visibility and style.
	 */
	private static void loadGeometryInfos(JkpKmlFile kmlFile, KmlFileInfos kmlFileInfos, Placemark placemark, Geometry geometry) {
		if (geometry instanceof MultiGeometry) {
			for (Geometry g : ((MultiGeometry) geometry).getGeometry()) {
				loadGeometryInfos(kmlFile, kmlFileInfos, placemark, g);
			}
		} else if (geometry instanceof MultiTrack) {
			for (Track track : ((MultiTrack) geometry).getGxTracks()) {
				loadTrackInfos(kmlFile, kmlFileInfos, track, placemark);
			}
		} else if (geometry instanceof Point) {
			loadPointInfos(kmlFile, kmlFileInfos, (Point) geometry, placemark);
		} else if (geometry instanceof LineString) {
			loadLineStringInfos(kmlFile, kmlFileInfos, (LineString) geometry, placemark);
		} else if (geometry instanceof Polygon) {
			loadPolygonInfos(kmlFile, kmlFileInfos, (Polygon) geometry, placemark);
		} else if (geometry instanceof Track) {
			loadTrackInfos(kmlFile, kmlFileInfos, (Track) geometry, placemark);
		}
	}
	
	/**
	 * Builds one marker from a point placemark; it is added only when the coordinate string parses
	 * to a location.
	 */
	private static void loadPointInfos(JkpKmlFile kmlFile, KmlFileInfos kmlFileInfos, Point point, Placemark placemark) {
		// Vals
		String name = placemark.getName();
    	String description = placemark.getDescription();
    	Snippet snippet = placemark.getSnippet();
    	String coordinates = point.getCoordinates();
    	Location location = null;
    	// An unparseable coordinate leaves location null, which later keeps the marker out of the
    	// list.
    	try {
    		location = Location.fromString(coordinates);
    	} catch (NumberFormatException e) {
    		e.printStackTrace();
    	}
    	Boolean visibility = placemark.isVisibile();
    	
    	String iconHref = null;
    	Integer iconColor = null;
    	Double scale = null;
    	Vec2 hotSpot = null;
    	Double heading = null;
		Style style = loadStyle(placemark);
		
		// Load style
		if (style != null && style.getIconStyle() != null) {
			IconStyle iconStyle = style.getIconStyle();
			scale = iconStyle.getScale();
			hotSpot = iconStyle.getHotSpot();
			heading = iconStyle.getHeading();
			// An icon href takes precedence, and the icon color is read only when the style has no
			// Icon. A color that cannot be parsed leaves the icon color null, as for the other
			// color parses.
			if (iconStyle.getIcon() != null) {
				String href = iconStyle.getIcon().getHref();
				if (href != null) {
					iconHref = href;
				}
			} else {
				String iconColorString = iconStyle.getColor();
				if (iconColorString != null) {
					iconColorString = iconColorString.trim();
					try {
						// KML writes colors as aabbggrr; abgrToArgb reorders them so
						// Color.parseColor can read them.
						iconColor = Color.parseColor("#" + com.at.gmkl.utils.Utils.abgrToArgb(iconColorString));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// Insert marker infos
		MarkerInfos markerInfos = new MarkerInfos();
		// Blank names and descriptions are ignored; the description wins over the snippet, which
		// is used only when the description is missing or blank.
		if (name != null && !name.trim().isEmpty())
			markerInfos.setTitle(name);
		if (description != null && !description.trim().isEmpty())
			markerInfos.setSnippet(description);
		else if (snippet != null && snippet.getValue() != null && !snippet.getValue().trim().isEmpty())
			markerInfos.setSnippet(snippet.getValue());
		// Visibility is passed through even when the placemark left it null.
		markerInfos.setVisible(visibility);
		if (location != null) {
			markerInfos.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
	    }
		markerInfos.setIconUrl(iconHref);
		markerInfos.setIconColor(iconColor);
		markerInfos.setHotSpot(hotSpot);
		markerInfos.setHeading(heading);
		markerInfos.setScale(scale);
		
		// Markers without a position are dropped here, after the whole object has been filled.
		if (markerInfos.getPosition() != null) {
			kmlFileInfos.getMarkersInfos().add(markerInfos);
		}
	}
	
	/**
	 * Builds one polyline per LineString, always adding it even if no coordinate parses, with
	 * style width and color falling back to the class defaults.
	 */
	private static void loadLineStringInfos(JkpKmlFile kmlFile, KmlFileInfos kmlFileInfos, LineString lineString, Placemark placemark) {
		// Vals
		String name = placemark.getName();
		ArrayList<String> coordinates = lineString.getCoordinates();
    	Integer drawOrder = lineString.getGxDrawOrder();
    	Boolean visibility = placemark.isVisibile();
    	
    	String color = null;
    	Double width = null;
    	// Load style
  		Style style = loadStyle(placemark);
  		if (style != null && style.getLineStyle() != null) {
  			LineStyle lineStyle = style.getLineStyle();
  			color = lineStyle.getColor();
  			width = lineStyle.getWidth();
  		}
  		
  		// Load timeStamps
  		ArrayList<Date> timeStamps = null;
  		// Timestamps are read only from the first ExtendedData entry, and only when it is named
  		// exactly "timeStamps".
  		if (placemark.getExtendedData() != null && placemark.getExtendedData().getData() != null && placemark.getExtendedData().getData().size() > 0) {
  			Data data = placemark.getExtendedData().getData().get(0);
  			if (data != null && data.getName() != null && data.getName().equals("timeStamps") && data.getValue() != null) {
  				timeStamps = new ArrayList<Date>();
  				// Whitespace-separated values; an unparseable one is stored as null so indices
  				// keep matching the coordinates.
  				String[] timeStampsStrings = data.getValue().trim().split("\\s+");
  				for (String timeStampString : timeStampsStrings) {
  					try {
						timeStamps.add(DATE_FORMAT.parse(timeStampString));
					} catch (ParseException e) {
						timeStamps.add(null);
					}
  				}
  				// Drop timestamps that don't match the coordinates one to one
  				if (timeStamps.size() != coordinates.size())
  					timeStamps = null;
  			}
  		}
		
		// Insert poliline infos
		PolylineInfos polylineInfos = new PolylineInfos();
		if (name != null) {
			polylineInfos.setName(name);
		}
		if (drawOrder != null) {
			polylineInfos.setZIndex(drawOrder);
		}
		if (visibility != null) {
			polylineInfos.setVisible(visibility);
		}
		if (color != null) {
			try {
				// A color that fails to parse is logged and leaves the color unset, so the default
				// below applies.
				polylineInfos.setColor(Color.parseColor("#" + com.at.gmkl.utils.Utils.abgrToArgb(color.trim())));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (width != null) {
			polylineInfos.setWidth(width);
		}
		// Altitudes grow in step with points, one entry, possibly null, per parsed location, and
		// are attached only when at least one is non-null.
		ArrayList<Double> altitudes = new ArrayList<Double>();
		boolean allAltitudesNull = true;
		for (int i = 0; i < coordinates.size(); i++) {
			String c = coordinates.get(i);
			Location location = null;
			try {
				location = Location.fromString(c);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (location != null) {
				polylineInfos.getPoints().add(new LatLng(location.getLatitude().doubleValue(), location.getLongitude().doubleValue()));
				altitudes.add(location.getAltitude());
				if (location.getAltitude() != null) {
					allAltitudesNull = false;
				}
			}
		}
		if (timeStamps != null) {
			polylineInfos.setTimeStamps(timeStamps);
		}
		if (!allAltitudesNull) {
			polylineInfos.setAltitudes(altitudes);
		}		
		
		// Fall back to default width and color
		if (polylineInfos.getWidth() == null) {
			polylineInfos.setWidth(DEFAULT_POLYLINE_WIDTH);
		}
		if (polylineInfos.getColor() == null) {
			polylineInfos.setColor(DEFAULT_POLYLINE_COLOR);
		}
				
		kmlFileInfos.getPolylinesInfos().add(polylineInfos);
	}	
	
	/**
	 * Builds one polygon per Polygon geometry from its outer ring and inner rings, taking fill
	 * from PolyStyle and stroke from LineStyle, and always adds it.
	 */
	private static void loadPolygonInfos(JkpKmlFile kmlFile, KmlFileInfos kmlFileInfos, Polygon polygon, Placemark placemark) {
		// Vals
		String name = placemark.getName();
		ArrayList<String> outerBoundary = polygon.getOuterBoundaryIs().getCoordinates();
		ArrayList<ArrayList<String>> innerBoundaries = new ArrayList<ArrayList<String>>();
		for (LinearRing linearRing : polygon.getInnerBoundaryIs()) {
			innerBoundaries.add(linearRing.getCoordinates());
		}
    	Integer drawOrder = polygon.getGxDrawOrder();
    	Boolean visibility = placemark.isVisibile();
    	
    	String strokeColor = null;
    	Double strokeWidth = null;
    	String fillColor = null;
    	Boolean outline = null;
    	// Load style
  		Style style = loadStyle(placemark);
  		if (style != null) {
  			PolyStyle polyStyle = style.getPolyStyle();
  			if (polyStyle != null) {
  				fillColor = polyStyle.getColor();
  				// The outline flag is applied after the stroke width so that an explicit false
  				// wins over any LineStyle width.
  				outline = polyStyle.isOutline();
  			}
  			LineStyle lineStyle = style.getLineStyle();
  			if (lineStyle != null) {
  				strokeColor = lineStyle.getColor();
  				strokeWidth = lineStyle.getWidth();
  			}
  		}
		
		// Insert polygon infos
		PolygonInfos polygonInfos = new PolygonInfos();
		if (name != null) {
			polygonInfos.setName(name);
		}
		if (drawOrder != null) {
			polygonInfos.setZIndex(drawOrder);
		}
		if (visibility != null) {
			polygonInfos.setVisible(visibility);
		}
		if (strokeColor != null) {
			try {
				polygonInfos.setStrokeColor(Color.parseColor("#" + com.at.gmkl.utils.Utils.abgrToArgb(strokeColor.trim())));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (fillColor != null) {
			try {
				polygonInfos.setFillColor(Color.parseColor("#" + com.at.gmkl.utils.Utils.abgrToArgb(fillColor.trim())));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (strokeWidth != null) {
			polygonInfos.setStrokeWidth(strokeWidth);
		}
		// A null outline leaves the LineStyle width in place; only an explicit false forces a zero
		// stroke.
		if (outline != null && !outline) {
			polygonInfos.setStrokeWidth(0.0);
		}
		
		// Load outer boundary points
		for (String coordinates : outerBoundary) {
			Location location = null;
			try {
				location = Location.fromString(coordinates);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (location != null) {
				LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
				polygonInfos.getPoints().add(point);
			}
		}
		
		// Load holes
		for (ArrayList<String> hole : innerBoundaries) {
			// Each hole is parsed the same way, and a hole with no parseable point is not added.
			if (hole != null) {
				ArrayList<LatLng> coordinates = new ArrayList<LatLng>();
				for (String c : hole) {
					Location location = null;
					try {
						location = Location.fromString(c);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (location != null) {
						coordinates.add(new LatLng(location.getLatitude().doubleValue(), location.getLongitude().doubleValue()));
					}
				}
				if (coordinates.size() > 0) {
					polygonInfos.getHoles().add(coordinates);
				}
			}
		}
		
		// Fall back to default stroke width and colors
		if (polygonInfos.getFillColor() == null) {
			polygonInfos.setFillColor(DEFAULT_POLYGON_FILL_COLOR);
		}
		if (polygonInfos.getStrokeWidth() == null) {
			polygonInfos.setStrokeWidth(DEFAULT_POLYGON_STROKE_WIDTH);
		}
		if (polygonInfos.getStrokeColor() == null) {
			polygonInfos.setStrokeColor(DEFAULT_POLYGON_STROKE_COLOR);
		}
		
		kmlFileInfos.getPolygonsInfos().add(polygonInfos);
	}
	
	/**
	 * Builds a ground-overlay description that is added only when it has both an image href and
	 * bounds.
	 */
	private static void loadGroundOverlayInfos(JkpKmlFile kmlFile, KmlFileInfos kmlFileInfos, GroundOverlay groundOverlay) {
		// Vals
		Double north = null, south = null, east = null, west = null;
		String name = groundOverlay.getName();
    	Integer drawOrder = groundOverlay.getDrawOrder();
    	Icon icon = groundOverlay.getIcon();    	
    	Boolean visibility = groundOverlay.isVisibile();
    	    	
    	Float transparency = null;
    	try {
    		// Transparency is 1 minus alpha/255 from the overlay color, whose first two hex digits
    		// give the alpha; e.g. alpha 255 gives 0 and alpha 0 gives 1. A missing or unparseable
    		// color leaves it null.
    		transparency = Float.valueOf(1f - (Float.valueOf(android.graphics.Color.alpha(android.graphics.Color.parseColor("#" + groundOverlay.getColor()))) / 255f));
    	} catch (IllegalArgumentException e) {
    		
    	} catch (NullPointerException e) {
    		
    	}
    	
    	LatLonQuad gxLatLonQuad = groundOverlay.getGxLatLonQuad();
    	LatLonBox latLonBox = groundOverlay.getLatLonBox();
    	
    	// latLonBox
    	if (latLonBox != null) {
    		north = latLonBox.getNorth();
			south = latLonBox.getSouth();
			east = latLonBox.getEast();
			west = latLonBox.getWest();
    	}
    	
    	// gxLatLonQuad
    	else if (gxLatLonQuad != null) {
			// Takes the min and max over the quad corners; e.g. latitudes 10 and 12 with
			// longitudes 20 and 25 give north 12, south 10, east 25, west 20.
			for (Location location : gxLatLonQuad.getCoordinates()) {
				Double lat = location.getLatitude();
				Double lon = location.getLongitude();
				// The first corner seeds all four values so the comparisons below never meet a
				// null.
				if (north == null) {
					north = lat;
				}
				if (south == null) {
					south = lat;
				}
				if (east == null) {
					east = lon;
				}
				if (west == null) {
					west = lon;
				}
				if (lat > north) {
					north = lat;
				}
				if (lat < south) {
					south = lat;
				}
				if (lon > east) {
					east = lon;
				}
				if (lon < west) {
					west = lon;
				}
			}    		
    	}
    	
    	LatLngBounds latLngBounds = null;
    	// Bounds exist only when all four edges are known; LatLngBounds takes south-west first,
    	// then north-east.
    	if (north != null && south != null && east != null && west != null) {
			LatLng northEast = new LatLng(north, east);
			LatLng southWest = new LatLng(south, west);
			latLngBounds = new LatLngBounds(southWest, northEast);
    	}
    	
    	String iconHref = null;
    	if (icon != null && icon.getHref() != null) {
    		iconHref = icon.getHref();
    	}
		
		// Insert ground overlay infos
		GroundOverlayInfos groundOverlayInfos = new GroundOverlayInfos();
		if (name != null) {
			groundOverlayInfos.setName(name);
		}
		if (drawOrder != null) {
			groundOverlayInfos.setZIndex(drawOrder);
		}
		if (visibility != null) {
			groundOverlayInfos.setVisible(visibility);
		}
		if (iconHref != null) {
			groundOverlayInfos.setImageUrl(iconHref);
		}
		if (latLngBounds != null) {
			groundOverlayInfos.setBounds(latLngBounds);
		}
		if (transparency != null) {
			groundOverlayInfos.setTransparency(transparency);
		}		

		// The infos object is filled first either way, but kept only when it can actually be
		// drawn.
		if (iconHref != null && latLngBounds != null) {
			kmlFileInfos.getGroundOverlaysInfos().add(groundOverlayInfos);
		}
	}
	
	/**
	 * Builds a time-aligned polyline from a gx:Track; nothing is added when the track has no when
	 * list or any when value fails to parse.
	 */
	private static void loadTrackInfos(JkpKmlFile kmlFile, KmlFileInfos kmlFileInfos, Track track, Placemark placemark) {
		// Vals
		String name = placemark.getName();
		ArrayList<String> coordinates = track.getGxCoord();
    	Boolean visibility = placemark.isVisibile();
    	
    	String color = null;
    	Double width = null;
    	
    	// Load style
  		Style style = loadStyle(placemark);
  		if (style != null && style.getLineStyle() != null) {
  			LineStyle lineStyle = style.getLineStyle();
  			color = lineStyle.getColor();
  			width = lineStyle.getWidth();
  		}
  		
  		// The when list drives everything below, so a track without it yields no polyline.
  		if (track.getWhen() != null) {
  			ArrayList<Date> timeStamps = new ArrayList<Date>();
  			ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
  			ArrayList<Double> altitudes = new ArrayList<Double>();
  			boolean allAltitudesNull = true;
  			boolean allLatLngsNull = true;
  			
	  		// Load when
	  		for (String timeStampString : track.getWhen()) {
	  			try {
					timeStamps.add(DATE_FORMAT.parse(timeStampString));
				} catch (ParseException e) {
					e.printStackTrace();
					// One bad timestamp abandons the whole track rather than leaving a gap in the
					// times.
					return;
				}
			}
			
			// Insert poliline infos
			PolylineInfos polylineInfos = new PolylineInfos();
			if (name != null) {
				polylineInfos.setName(name);
			}
			if (visibility != null) {
				polylineInfos.setVisible(visibility);
			}
			if (color != null) {
				try {
					polylineInfos.setColor(Color.parseColor("#" + com.at.gmkl.utils.Utils.abgrToArgb(color.trim())));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			if (width != null) {
				polylineInfos.setWidth(width);
			}
			
			// Load points & altitudes
			for (int i = 0; i < timeStamps.size(); i++) {
				if (i < coordinates.size()) {
					String c = coordinates.get(i);
					Location location = null;
					try {
						// gx:coord values are space-separated, hence the whitespace delimiter
						// instead of the comma form used elsewhere.
						location = Location.fromString(c, "\\s+");
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (location != null) {
						allLatLngsNull = false;
						if (location.getAltitude() != null) {
							allAltitudesNull = false;
						}
						latLngs.add(new LatLng(location.getLatitude().doubleValue(), location.getLongitude().doubleValue()));
						altitudes.add(location.getAltitude());
					} else {
						// Fake coordinates or empty from a thrown NumberFormatException
						latLngs.add(null);
						altitudes.add(null);
					}
				} else {
					// Fake coordinates
					latLngs.add(null);
					altitudes.add(null);
				}
			}
			// Timestamps are always set here, while points and altitudes are set only when at
			// least one entry is non-null, keeping the three lists index-aligned when present.
			polylineInfos.setTimeStamps(timeStamps);
			if (!allLatLngsNull) {
				polylineInfos.setPoints(latLngs);
			}
			if (!allAltitudesNull) {
				polylineInfos.setAltitudes(altitudes);
			}		
			
			// Fall back to default width and color
			if (polylineInfos.getWidth() == null) {
				polylineInfos.setWidth(DEFAULT_POLYLINE_WIDTH);
			}
			if (polylineInfos.getColor() == null) {
				polylineInfos.setColor(DEFAULT_POLYLINE_COLOR);
			}
					
			kmlFileInfos.getPolylinesInfos().add(polylineInfos);
  		}
	}
	
	/**
	 * Resolves the Style for a placemark: the first inline selector wins, otherwise the styleUrl
	 * is looked up in the placemark's document; a StyleMap is resolved through its pairs, and
	 * anything else yields null.
	 */
	private static Style loadStyle(Placemark placemark) {
		// Vals
		StyleSelector styleSelector = null;
		ArrayList<StyleSelector> styleSelectors = placemark.getStyleSelectors();
		String styleUrl = placemark.getStyleUrl();
		
		// Get StyleSelector
		if (styleSelectors.size() > 0) {
			styleSelector = styleSelectors.get(0);
		} else if (styleUrl != null && placemark.getDocumentContainer() != null) {
			styleSelector = placemark.getDocumentContainer().getStyleSelectorWithId(styleUrl);
		}
		
		// Check Style
		if (styleSelector != null && styleSelector instanceof Style) {
			// A plain Style needs no further work; the final cast returns it.
			styleSelector = (Style) styleSelector;
		}
		
		// Check local StyleMap
		else if (styleSelector != null && styleSelector instanceof StyleMap) {
			StyleMap styleMap = (StyleMap) styleSelector;
			// Try to load local style
			styleSelector = loadStyle(placemark, styleMap);
		} else {
			styleSelector = null;
		}
		
		return (Style) styleSelector;
	}
	
	/**
	 * Looks up a selector by URL in the placemark's document, following a StyleMap through its
	 * pairs; returns null without a document or a match.
	 */
	private static Style loadStyle(Placemark placemark, String styleUrl) {
		Document document = placemark.getDocumentContainer();
		if (document != null) {
			StyleSelector styleSelector = placemark.getDocumentContainer().getStyleSelectorWithId(styleUrl);
			// Check Style
			if (styleSelector != null && styleSelector instanceof Style) {
				return (Style) styleSelector;
			}
			// Check StyleMap
			else if (styleSelector != null && styleSelector instanceof StyleMap) {
				StyleMap styleMap = (StyleMap) styleSelector;
				// Try to load style from styleMap
				return loadStyle(placemark, styleMap);
			}
		}
		return null;
	}
	
	/**
	 * Picks the pair whose key is the normal state, else the first pair, then prefers its inline
	 * style over its style URL; an empty map or a pair with neither gives null.
	 */
	private static Style loadStyle(Placemark placemark, StyleMap styleMap) {
		// Vals
		Pair pair = null;
		// Get Pair
		if (styleMap.getPairs().size() > 0) {
			for (Pair p : styleMap.getPairs()) {
				if (p.getKey() == StyleState.NORMAL) {
					pair = p;
					break;
				}
			}
			if (pair == null) {
				pair = styleMap.getPairs().get(0);
			}
			// Get Style of pair
			if (pair.getStyle() != null) {
				return pair.getStyle();
			}
			// Try to load style from pair url
			else if (pair.getStyleUrl() != null) {
				// May recurse back through the URL lookup when the URL names another StyleMap.
				return loadStyle(placemark, pair.getStyleUrl());
			}
		}
		return null;
	}
}
