package com.at.gmkl;

import com.at.gmkl.source.Source;
import com.at.gmkl.utils.GoogleMapsObjectZIndexComparator;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Contain every informations needed for a KML file part to be displayed on a {@link com.google.android.gms.maps.GoogleMap} and all as {@link com.google.android.gms.maps.model} objects
 */
public class GmklKmlFile
{
	/**
	 * Null until setBounds or updateBounds assigns it.
	 */
	protected LatLngBounds _bounds;

	protected ArrayList<Marker> _markers = new ArrayList<Marker>();
	protected ArrayList<Polyline> _polylines = new ArrayList<Polyline>();
	protected ArrayList<Polygon> _polygons = new ArrayList<Polygon>();
	protected ArrayList<GroundOverlay> _groundOverlays = new ArrayList<GroundOverlay>();

	/**
	 * Null means not computed yet. getMinZIndex and getMaxZIndex fill these on first use, and a
	 * set value is returned as-is after that. Markers never count toward this range.
	 */
	protected Integer _minZIndex = null;
	protected Integer _maxZIndex = null;

	protected Source _source;

	/**
	 * Constructor
	 * @param sourceKML : Source where this part has been downloaded
	 */
	public GmklKmlFile(Source sourceKML)
	{
		_source = sourceKML;
	}

	/**
	 * Get the source where this file part has been downloaded
	 * @return the source
	 */
	public Source getSource()
	{
		return _source;
	}

	/**
	 * Set the source where this file part has been downloaded
	 * @param source : the source
	 */
	public void setSource(Source source)
	{
		_source = source;
	}

	// --markers
	/**
	 * Return all markers from this file part
	 * @return the ArrayList containing all markers
	 */
	public ArrayList<Marker> getMarkers()
	{
		return _markers;
	}

	/**
	 * Set all markers of this file part
	 * @param markers : the markers to set
	 */
	public void setMarkers(ArrayList<Marker> markers)
	{
		_markers = markers;
	}

	// --polylines
	/**
	 * Get all polylines from this file part
	 * @return the ArrayList containing all polylines
	 */
	public ArrayList<Polyline> getPolylines()
	{
		return _polylines;
	}

	/**
	 * Set all polylines from this file part
	 * @param polylines : the polylines to set
	 */
	public void setPolylines(ArrayList<Polyline> polylines)
	{
		_polylines = polylines;
	}

	// --polygons
	/**
	 * Get all polygons from this file part
	 * @return the ArrayList containing all polygons
	 */
	public ArrayList<Polygon> getPolygons()
	{
		return _polygons;
	}

	/**
	 * Set all polygons from this file part
	 * @param polygons : the polygons to set
	 */
	public void setPolygons(ArrayList<Polygon> polygons)
	{
		_polygons = polygons;
	}

	// --groundOverlays
	/**
	 * Get all ground overlays from this file part
	 * @return the ArrayList containing all ground overlays
	 */
	public ArrayList<GroundOverlay> getGroundOverlays()
	{
		return _groundOverlays;
	}

	/**
	 * Set all ground overlays from this file part
	 * @param groundOverlays : the ground overlays to set
	 */
	public void setGroundOverlays(ArrayList<GroundOverlay> groundOverlays)
	{
		_groundOverlays = groundOverlays;
	}

	// --bounds
	/**
	 * Get the file part contained into those bounds (as it is in a {@link com.google.android.gms.maps.GoogleMap} for example)
	 * @return the bounds
	 */
	public LatLngBounds getBounds()
	{
		return _bounds;
	}

	/**
	 * Set the file part contained into those bounds (as it is in a {@link com.google.android.gms.maps.GoogleMap} for example)
	 * @param bounds : the bounds to set
	 */
	public void setBounds(LatLngBounds bounds)
	{
		_bounds = bounds;
	}

	// --zIndexes
	/**
	 * Get the min zIndexes of all this file part's features
	 * @return the min zIndexes
	 */
	public Integer getMinZIndex()
	{
		// With no ground overlays, polygons or polylines the value stays null, and null is
		// returned.
		if(_minZIndex == null)
			updateMinZindex();

		return _minZIndex;
	}

	/**
	 * Get the max zIndexes of all this file part's features
	 * @return the max zIndexes
	 */
	public Integer getMaxZIndex()
	{
		if(_maxZIndex == null)
			updateMaxZindex();

		return _maxZIndex;
	}

	/**
	 * Trim the zIndex of all this file part's features to use all values starting from zero, or from the lowest zIndex if it is negative
	 */
	public void trimZIndexes()
	{
		// Starts at zero, so the range only shifts down when some feature is below zero. For
		// example, z-indexes 3, 7 and -2 give -2, while 3 and 7 alone give 0.
		int newMinZIndex = 0;
		Integer zIndex;

		for(GroundOverlay go : _groundOverlays)
		{
			// The cast truncates the float toward zero, so 1.9 reads as 1 and -1.5 reads as -1.
			zIndex = (int) go.getZIndex();
			if(zIndex != null && zIndex < newMinZIndex)
				newMinZIndex = zIndex;
		}

		for(Polygon polygon : _polygons)
		{
			zIndex = (int) polygon.getZIndex();
			if(zIndex != null && zIndex < newMinZIndex)
				newMinZIndex = zIndex;
		}

		for(Polyline polyline : _polylines)
		{
			zIndex = (int) polyline.getZIndex();
			if(zIndex != null && zIndex < newMinZIndex)
				newMinZIndex = zIndex;
		}

		trimZIndexesWithNewMinZIndex(newMinZIndex);
	}

	/**
	 * Trim the zIndex of all this file part's features to use all values starting from the new min zIndex
	 * @param newMinZIndex : the new min zIndex
	 */
	public void trimZIndexesWithNewMinZIndex(int newMinZIndex)
	{
		// gets all objects
		ArrayList<Object> list = new ArrayList<Object>();
		// Markers are left out, so their z-index is never changed here.
		list.addAll(_groundOverlays);
		list.addAll(_polygons);
		list.addAll(_polylines);

		// With no features the cached min and max are left as they were.
		if(list.size() == 0)
			return;

		// sorts them with a comparator
		Collections.sort(list, new GoogleMapsObjectZIndexComparator());

		// sets the new minZIndex to first object and increments+updates the zIndex of following objects
		_minZIndex = newMinZIndex;

		// The lists are cleared and refilled in place, so each one ends up in the comparator's
		// order. A list passed to a setter or taken from a getter is reordered with it.
		_groundOverlays.clear();
		_polygons.clear();
		_polylines.clear();

		Object o;
		int i=0;
		for(; i<list.size(); i++)
		{
			o = list.get(i);
			if(o instanceof GroundOverlay)
			{
				GroundOverlay go = (GroundOverlay)o;
				// Features get consecutive values from the new minimum in sorted order. For
				// example, three features with newMinZIndex 0 get 0, 1 and 2, whatever gaps they
				// had before.
				go.setZIndex(i+_minZIndex);
				_groundOverlays.add(go);
			}
			else if(o instanceof Polygon)
			{
				Polygon p = (Polygon)o;
				p.setZIndex(i+_minZIndex);
				_polygons.add(p);
			}
			else if(o instanceof Polyline)
			{
				Polyline p = (Polyline)o;
				p.setZIndex(i+_minZIndex);
				_polylines.add(p);
			}
		}

		_maxZIndex = i-1+_minZIndex;
	}

	/**
	 * Set the min zIndexes of all this file part's features by checking all of them
	 */
	public void updateMinZindex()
	{
		// Each value is compared with the current cached minimum, so an existing value can only be
		// lowered here, never raised. A full rescan needs the cache to be null first.
		Integer zIndex;

		for(GroundOverlay go : _groundOverlays)
		{
			zIndex = (int) go.getZIndex();
			if(_minZIndex == null)
				_minZIndex = zIndex;
			else if(_minZIndex > zIndex)
				_minZIndex = zIndex;
		}

		for(Polygon polygon : _polygons)
		{
			zIndex = (int) polygon.getZIndex();
			if(_minZIndex == null)
				_minZIndex = zIndex;
			else if(_minZIndex > zIndex)
				_minZIndex = zIndex;
		}

		for(Polyline polyline : _polylines)
		{
			zIndex = (int) polyline.getZIndex();
			if(_minZIndex == null)
				_minZIndex = zIndex;
			else if(_minZIndex > zIndex)
				_minZIndex = zIndex;
		}
	}

	/**
	 * Set the max zIndexes of all this file part's features by checking all of them
	 */
	public void updateMaxZindex()
	{
		// An existing cached maximum can only grow here, never shrink.
		Integer zIndex;

		for(GroundOverlay go : _groundOverlays)
		{
			zIndex = (int) go.getZIndex();
			if(_maxZIndex == null)
				_maxZIndex = zIndex;
			else if(_maxZIndex < zIndex)
				_maxZIndex = zIndex;
		}

		for(Polygon polygon : _polygons)
		{
			zIndex = (int) polygon.getZIndex();
			if(_maxZIndex == null)
				_maxZIndex = zIndex;
			else if(_maxZIndex < zIndex)
				_maxZIndex = zIndex;
		}

		for(Polyline polyline : _polylines)
		{
			zIndex = (int) polyline.getZIndex();
			if(_maxZIndex == null)
				_maxZIndex = zIndex;
			else if(_maxZIndex < zIndex)
				_maxZIndex = zIndex;
		}
	}

	/**
	 * Set the bounds for the file part by checking all coordinates in it
	 */
	public void updateBounds()
	{
		LatLngBounds.Builder lbb = new LatLngBounds.Builder();

		for(GroundOverlay go : _groundOverlays)
		{
			// A ground overlay adds only its two corners, which already span its whole rectangle.
			lbb.include(go.getBounds().northeast);
			lbb.include(go.getBounds().southwest);
		}

		for(Polygon polygon : _polygons)
		{
			for(LatLng ll : polygon.getPoints())
				lbb.include(ll);
		}

		for(Polyline polyline : _polylines)
		{
			for(LatLng ll : polyline.getPoints())
				lbb.include(ll);
		}

		for(Marker m : _markers)
			lbb.include(m.getPosition());

		// The builder throws IllegalStateException when no point was included, as when every list
		// is empty.
		try
		{
			_bounds = lbb.build();
		}
		catch(IllegalStateException e)
		{
			// if there is nothing to build a bounds with, build a wide scope
			// These two corners make the fallback cover the whole world.
			_bounds = new LatLngBounds(new LatLng(-90, -180), new LatLng(90, Math.nextAfter(180.0, 0.0)));
		}
	}

	/**
	 * Set the visible state of each objects inside that file part
	 * @param visible : the value to set
	 */
	public void setVisible(boolean visible)
	{
		for(GroundOverlay go : _groundOverlays)
			go.setVisible(visible);

		for(Polygon polygon : _polygons)
			polygon.setVisible(visible);

		for(Polyline polyline : _polylines)
			polyline.setVisible(visible);

		for(Marker m : _markers)
			m.setVisible(visible);
	}

	/**
	 * Remove all objects of that file part
	 */
	public void remove()
	{
		// This only takes the objects off the map. The lists still hold them, so the getters
		// return removed objects afterwards.
		for(GroundOverlay go : _groundOverlays)
			go.remove();

		for(Polygon polygon : _polygons)
			polygon.remove();

		for(Polyline polyline : _polylines)
			polyline.remove();

		for(Marker m : _markers)
			m.remove();
	}
}
