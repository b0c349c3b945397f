/*
 * Holds the settings and geometry of one polygon: an outer ring of points, a list of hole rings,
 * and stroke, fill, outline, z-index and visibility options. The scalar settings are boxed and
 * start as null. The two point lists start as empty lists instead. contains answers a
 * point-in-polygon question by running the private ray-casting test first on the outer ring and
 * then on each hole. The rings are taken as implicitly closed, so the last point joins back to the
 * first.
 */
package com.at.gmkl.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class PolygonInfos {
	protected String _name = null;
	protected Integer _zIndex = null;
	protected Boolean _visible = null;
	/**
	 * Both lists start empty, not null, because contains loops over them straight away. Setters
	 * replace the lists as given and store the caller's own references.
	 */
	protected ArrayList<LatLng> _points = new ArrayList<LatLng>();
	protected ArrayList<ArrayList<LatLng>> _holes = new ArrayList<ArrayList<LatLng>>();
	protected Double _strokeWidth = null;
	protected Integer _strokeColor = null;
	protected Integer _fillColor = null;
	protected Boolean _outline = null;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public ArrayList<LatLng> getPoints() {
		return _points;
	}

	public void setPoints(ArrayList<LatLng> points) {
		_points = points;
	}

	public ArrayList<ArrayList<LatLng>> getHoles() {
		return _holes;
	}

	public void setHoles(ArrayList<ArrayList<LatLng>> holes) {
		_holes = holes;
	}

	public Double getStrokeWidth() {
		return _strokeWidth;
	}

	public void setStrokeWidth(Double width) {
		_strokeWidth = width;
	}

	public Integer getFillColor() {
		return _fillColor;
	}

	public void setFillColor(Integer color) {
		_fillColor = color;
	}

	public Integer getStrokeColor() {
		return _strokeColor;
	}

	public void setStrokeColor(Integer color) {
		_strokeColor = color;
	}

	public Integer getZIndex() {
		return _zIndex;
	}

	public void setZIndex(Integer zIndex) {
		_zIndex = zIndex;
	}

	public Boolean isVisible() {
		return _visible;
	}

	public void setVisible(Boolean visible) {
		_visible = visible;
	}

	public Boolean isOutline() {
		return _outline;
	}

	public void setOutline(Boolean outline) {
		_outline = outline;
	}

	// Inside the outer ring and outside every hole
	public boolean contains(LatLng point) {
		boolean contains = false;
		boolean outerRingContains = linearRingContainsPoint(_points, point);
		if (outerRingContains) {
			for (ArrayList<LatLng> hole : _holes) {
				if (linearRingContainsPoint(hole, point)) {
					// One hole is enough to exclude the point, so the method returns false here
					// without checking the rest.
					return contains;
				}
			}
			contains = true;
		}
		return contains;
	}

	// Ray casting: toggles the result for every edge crossed by a ray from the point
	private boolean linearRingContainsPoint(ArrayList<LatLng> linearRing,
			LatLng point) {
		boolean result = false;
		// j starts at the last vertex, so the first edge checked is the closing edge from the last
		// point back to the first. An empty ring never enters the loop and gives false.
		int j = linearRing.size() - 1;
		for (int i = 0; i < linearRing.size(); i++) {
			// The edge counts only if its two ends lie on opposite sides of the point's latitude.
			// Horizontal edges therefore never pass, so the division below never has a zero
			// denominator.
			if ((linearRing.get(i).latitude > point.latitude) != (linearRing
					.get(j).latitude > point.latitude)) {
				// Interpolates the longitude where the edge meets the point's latitude and counts
				// a crossing when the point lies west of it. For the square
				// (0,0),(0,10),(10,10),(10,0) and the point (5,5), the edge (0,10)-(10,10) crosses
				// at longitude 10 and 5 < 10 counts, while the edge (10,0)-(0,0) crosses at 0,
				// which does not count. That gives one crossing, so the result is true.
				if (point.longitude < (linearRing.get(j).longitude - linearRing
						.get(i).longitude)
						* (point.latitude - linearRing.get(i).latitude)
						/ (linearRing.get(j).latitude - linearRing.get(i).latitude)
						+ linearRing.get(i).longitude) {
					if (!result)
						result = true;
					else
						result = false;
				}
			}
			// Moves j along so that each pass tests the edge from the previous vertex to the
			// current one.
			j = i;
		}
		return result;
	}
}
