/*
 * Holds the settings and points of one polyline: name, colour, width, z-index and visibility. It
 * also has optional per-point timestamps and altitudes. The object can be filled through setters
 * after the empty constructor or all at once through the full constructor. The class keeps no link
 * between the lists. Nothing here checks that timestamps or altitudes match the number of points.
 */
package com.at.gmkl.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

public class PolylineInfos {
	protected String _name = null;
	protected Integer _zIndex = null;
	protected Boolean _visible = null;
	/**
	 * Only the points list starts as an empty list. Timestamps and altitudes stay null until a
	 * constructor or setter supplies them.
	 */
	protected ArrayList<LatLng> _points = new ArrayList<LatLng>();
	protected ArrayList<Date> _timeStamps = null;
	protected ArrayList<Double> _altitudes = null;
	protected Integer _color = null;
	protected Double _width = null;

	public PolylineInfos() {
	}

	/**
	 * Stores every argument directly, list references included, so later changes to the caller's
	 * lists show through here. Passing null points leaves _points null, unlike the empty
	 * constructor.
	 */
	public PolylineInfos(String name, Integer color, Double width,
			Integer zIndex, Boolean visible, ArrayList<LatLng> points,
			ArrayList<Double> altitudes, ArrayList<Date> timeStamps) {
		this._altitudes = altitudes;
		this._name = name;
		this._color = color;
		this._points = points;
		this._width = width;
		this._zIndex = zIndex;
		this._visible = visible;
		this._timeStamps = timeStamps;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public Integer getColor() {
		return _color;
	}

	public void setColor(Integer color) {
		_color = color;
	}

	public ArrayList<LatLng> getPoints() {
		return _points;
	}

	public void setPoints(ArrayList<LatLng> points) {
		_points = points;
	}

	public Double getWidth() {
		return _width;
	}

	public void setWidth(Double width) {
		_width = width;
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

	public ArrayList<Date> getTimeStamps() {
		return _timeStamps;
	}

	public void setTimeStamps(ArrayList<Date> timeStamps) {
		this._timeStamps = timeStamps;
	}

	public ArrayList<Double> getAltitudes() {
		return _altitudes;
	}

	public void setAltitudes(ArrayList<Double> altitudes) {
		this._altitudes = altitudes;
	}
}
