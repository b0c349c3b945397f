/*
 * Callbacks from the map to its host: readiness, camera and gesture changes, clicks on the map,
 * markers and info windows, loading of a trek file, and edition mode events. The add, move and
 * remove callbacks of edition mode take the same arguments as the matching EditionModeAction
 * factories, so each can be turned into an action for undo and redo.
 */
package com.at.ewalk.handler;

import android.os.Bundle;

import com.at.ewalk.model.entity.PluginMarker;
import com.at.ewalk.utils.Point;

import java.util.Date;

public interface MapHandlerListener {

	void onMapReady(Bundle savedInstanceState);

	void onUserChangingMapZoom(float mapZoom);

	/**
	 * The camera target arrives as latitude and longitude, followed by zoom, tilt and bearing, all
	 * as doubles, whereas MapHandler reports zoom as a float.
	 */
	void onCameraChange(double latitude, double longitude, double zoomLevel, double tilt, double bearing);

	void onUserChangingMapPan();

	void onUserChangingMapTilt(float mapTilt);

	void onUserChangingMapBearing(float mapBearing);

	void onMapClick(double latitude, double longitude);

	void onMapLongClick(double latitude, double longitude);

	void onPluginMarkerClick(String pluginPackageName, String markerId, PluginMarker pluginMarker);

	void onMarkerClick(String markerId, double latitude, double longitude, String title, String description);

	void onPointOfInterestMarkerInfoWindowClick(String title, String description);

	void onUserLocationMarkerInfoWindowClick(String title, String description);

	void onTrekFileLoaded();


	// Edition mode

	void onPolylineClick(String polylineId, int clickedPointIndex);

	void onPolylinePointAdded(int polylineIndex, int pointIndex, Point position);

	void onPolylinePointMoved(int polylineIndex, int pointIndex, Point positionBefore, Point positionAfter);

	/**
	 * The removed point's time stamp and altitude are passed along, as RemovePolylinePoint needs
	 * them; polygon point removal carries neither.
	 */
	void onPolylinePointRemoved(int polylineIndex, int pointIndex, Point position, Date timeStamp, Double altitude);

	void onPolylineAdded(int polylineIndex);

	void onPolylineRemoved(int polylineIndex);

	/**
	 * Carries no details; the selection is read back through MapHandler's
	 * isPolylineSelectedInEditionMode and getSelectedPolyline getters.
	 */
	void onPolylineSelectedInEditionMode();

	void onPolygonPointAdded(int polygonIndex, int pointIndex, Point position);

	void onPolygonPointMoved(int polygonIndex, int pointIndex, Point positionBefore, Point positionAfter);

	void onPolygonPointRemoved(int polygonIndex, int pointIndex, Point position);

	void onPolygonAdded(int polygonIndex);

	void onPolygonRemoved(int polygonIndex);

	void onPolygonSelectedInEditionMode();

	void onMarkerAdded(int markerIndex);

	/**
	 * No point index here, matching MoveMarker.
	 */
	void onMarkerMoved(int markerIndex, Point positionBefore, Point positionAfter);

	void onMarkerRemoved(int markerIndex);

	void onMarkerSelectedInEditionMode();

	/**
	 * Counterpart of the three selection callbacks above, for when no item is selected.
	 */
	void onNothingSelectedInEditionMode();
}
