package com.at.ewalk.handler;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.PluginMarker;
import com.at.ewalk.utils.Point;
import com.at.gmkl.GmklKmlFile;
import com.at.gmkl.model.KmlFileInfos;
import com.at.gmkl.source.Source;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Operations other parts of the app call on the map. Edition-mode changes travel as
 * EditionModeAction values, whose Type decides which of their fields are set.
 */
public interface MapHandler {

	/**
	 * Save the state of the map when it is paused.
	 *
	 * @param outState the Bundle where to put information about map state
	 */
	void onSaveInstanceState(Bundle outState);

	/**
	 * Restore the state of the map when it is resumed.
	 *
	 * @param savedInstanceState the Bundle containing information about the state of the map
	 */
	void onRestoreInstanceState(Bundle savedInstanceState);

	/**
	 * Use this method to set correct map padding
	 *
	 * @param left   the number of pixels of padding to be added on the left of the map
	 * @param top    the number of pixels of padding to be added on the top of the map
	 * @param right  the number of pixels of padding to be added on the right of the map
	 * @param bottom the number of pixels of padding to be added on the bottom of the map
	 */
	void setMapPadding(int left, int top, int right, int bottom);

	void reloadMaps();

	/**
	 * Zoom is a float here, while getTileXYAtScreenPoint takes an int zoom. A fractional level
	 * must be converted by the caller before it is passed on.
	 */
	float getCurrentZoomLevel();
	LatLngBounds getBounds();
	void setMapTilt(float tilt);
	float getMapTilt();
	void setMapBearing(float bearing);
	float getMapBearing();

	Point getTileXYAtScreenPoint(Point screenPoint, int zoom);

	/**
	 * Return true if next zoom level tile should be shown on the map.
	 *
	 * @return true if next zoom level tile should be shown on the map
	 */
	boolean mustShowTilesOfNextZoomLevel();

	/**
	 * Shows the point of interest marker at a given position.
	 *
	 * @param latitudeOfInterest  the latitude of the marker
	 * @param longitudeOfInterest the longitude of the marker
	 * @param title               the title of the marker
	 * @param description         the description of the marker
	 */
	void showPointOfInterestMarker(double latitudeOfInterest, double longitudeOfInterest, String title, String description);

	/**
	 * Hides the point of interest marker.
	 */
	void hidePointOfInterestMarker();

	void moveUserLocationMarkerToLocation(Location gpsLocation);

	void hideUserLocationMarker();

	void hideUserLocationInfoWindow();

	void setTrackingPolylinePoints(ArrayList<Location> locations);

	void addTrackingPolylinePoint(Location location);

	void clearTrackingPolyline();

	void setTrackingPolylineVisible(boolean visible);

	boolean isTrackingPolyline(String polylineId);

	/**
	 * Centers the map on a given position, animating the camera.
	 *
	 * @param latitude  the latitude of the position where to center
	 * @param longitude the longitude of the position where to center
	 * @param mustZoom  true to zoom in to level 14 when the current zoom is below 10
	 */
	void centerToPosition(double latitude, double longitude, boolean mustZoom);

	/**
	 * Centers the map on a given position, animating the camera for a given duration.
	 *
	 * @param latitude  the latitude of the position where to center
	 * @param longitude the longitude of the position where to center
	 * @param mustZoom  true to zoom in to level 14 when the current zoom is below 10
	 * @param duration  the duration of the camera animation, in milliseconds
	 */
	void centerToPosition(double latitude, double longitude, boolean mustZoom, int duration);

	/**
	 * Use to animate map camera to another position.
	 *
	 * @param latitude  the latitude of the position where to animate
	 * @param longitude the longitude of the position where to animate
	 * @param zoomLevel the zoom level to apply
	 */
	void animateToPosition(double latitude, double longitude, float zoomLevel);

	/**
	 * Use to get the id of the point of interest marker.
	 *
	 * @return the id of the point of interest marker
	 */
	String getPointOfInterestMarkerId();

	/**
	 * Use to get the current {@link BaseMapSource}.
	 *
	 * @return the current {@link BaseMapSource}
	 */
	BaseMapSource getBaseMapSource();

	/**
	 * Use to get the package of current {@link BaseMapSource}.
	 *
	 * @return the package of current {@link BaseMapSource}
	 */
	String getBaseMapSourcePackage();

	/**
	 * Use to get the maximum overlay map source zIndex.
	 *
	 * @return the maximum overlay map source zIndex.
	 */
	float getMaxOverlayMapSourceZIndex();

	/**
	 * Use to load a trek and display it on map.
	 *
	 * @param trekFile the trek file to load and display on map
	 */
	void loadTrek(File trekFile, boolean animateCamera);

	/**
	 * Each trek source type (File, Uri, URL, gmkl Source) has both a load and a reload overload,
	 * each taking the same animateCamera flag. A new source type therefore needs both.
	 */
	void loadTrek(Uri uri, boolean animateCamera);

	void loadTrek(URL url, boolean animateCamera);

	void loadTrek(Source source, boolean animateCamera);

	/**
	 * Use to reload a trek and display it on map.
	 *
	 * @param trekFile the trek file to reload and display on map
	 */
	void reloadTrek(File trekFile, boolean animateCamera);

	void reloadTrek(Uri uri, boolean animateCamera);

	void reloadTrek(URL url, boolean animateCamera);

	void reloadTrek(Source source, boolean animateCamera);

	void createNewTrek(File trekFile);

	/**
	 * Use this method to know if user has loaded some tracks
	 *
	 * @return true if user has loaded any tracks
	 */
	boolean isTrekFileLoaded();

	GmklKmlFile getKmlFile();

	KmlFileInfos getKmlFileInfos();

	void closeTrek();

	void loadPluginMarkers(String pluginPackage, final ArrayList<PluginMarker> pluginMarkers);

	void loadMarkerIcon(String markerId, KmlFileInfos.MarkerIconLoadingListener markerIconLoadingListener);

	void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, boolean allGranted);

	// Zoom on polyline
	void zoomOnPolyline(String polylineId);

	// Edition mode
	void startEditionMode();

	void stopEditionMode();

	boolean isInEditionMode();

	// Edition mode - General
	void undoAction(EditionModeAction action);

	/**
	 * Like undoAction, this takes an action whose Type selects the fields that matter. Moves carry
	 * positionBefore and positionAfter. Point additions and removals carry position and
	 * pointIndex. Whole-shape actions carry only the target index.
	 */
	void redoAction(EditionModeAction action);

	// Edition mode - Polyline
	void addPolyline();

	void removeSelectedPolyline();

	boolean isPolylineSelectedInEditionMode();

	void setClickedPolylinePointMarkerVisible(boolean visible);

	int getSelectedPolylineColor();

	int getPolylineColor(String polylineId);

	double getSelectedPolylineWidth();

	/**
	 * Width is an int here, but getSelectedPolylineWidth returns a double. A value read back must
	 * be converted before it is written again.
	 */
	void setSelectedPolylineAttributes(int polylineWidth, int polylineColor);

	/**
	 * Locations, time stamps and altitudes are fetched as separate lists for the same polyline id.
	 * The time stamp and altitude of a removed point are what RemovePolylinePoint keeps for undo.
	 */
	ArrayList<Location> getPolylineLocations(String polylineId);
	ArrayList<Date> getPolylineTimeStamps(String polylineId);
	ArrayList<Double> getPolylineAltitudes(String polylineId);

	double getPolylineLength(String polylineId);

	// Edition mode - Polygon
	void addPolygon();

	void removeSelectedPolygon();

	boolean isPolygonSelectedInEditionMode();

	int getSelectedPolygonStrokeColor();

	double getSelectedPolygonStrokeWidth();

	int getSelectedPolygonFillColor();

	/**
	 * Stroke width is a double here, unlike the int width for polylines.
	 */
	void setSelectedPolygonAttributes(int polygonFillColor, double polygonStrokeWidth, int polygonStrokeColor);

	// Edition mode - Marker
	void addMarker();

	void removeSelectedMarker();

	boolean isMarkerSelectedInEditionMode();

	String getSelectedMarkerTitle();

	String getSelectedMarkerDescription();

	/**
	 * Unlike the title and the description, the icon path has no getter here.
	 */
	void setSelectedMarkerAttributes(String markerTitle, String markerDescription, String markerIconPath);

	// Getters
	String getUserLocationMarkerId();
}
