/*
 * Bounding volume made of north, south, east and west edges, a minimum and maximum altitude, and
 * an altitude mode, all boxed and null until set.
 */
package com.at.jkp.model;

public class LatLonAltBox extends AbstractObject {
	/**
	 * Nothing checks that north is above south, that the minimum altitude is below the maximum, or
	 * that values fall in degree range; setters store exactly what they receive.
	 */
	protected Double _north = null;
	protected Double _south = null;
	protected Double _east = null;
	protected Double _west = null;
	protected Double _minAltitude = null;
	protected Double _maxAltitude = null;
	/**
	 * Null means no mode was given, which is separate from any AltitudeMode constant.
	 */
	protected AltitudeMode _altitudeMode = null;

	public LatLonAltBox(AbstractObject parent) {
		super(parent);
	}

	public Double getEast() {
		return _east;
	}
	public void setEast(Double east) {
		this._east = east;
	}
	public Double getNorth() {
		return _north;
	}
	public void setNorth(Double north) {
		this._north = north;
	}
	public Double getSouth() {
		return _south;
	}
	public void setSouth(Double south) {
		this._south = south;
	}
	public Double getWest() {
		return _west;
	}
	public void setWest(Double west) {
		this._west = west;
	}
	public Double getMinAltitude() {
		return _minAltitude;
	}
	public void setMinAltitude(Double minAltitude) {
		this._minAltitude = minAltitude;
	}
	public Double getMaxAltitude() {
		return _maxAltitude;
	}
	public void setMaxAltitude(Double maxAltitude) {
		this._maxAltitude = maxAltitude;
	}
	public AltitudeMode getAltitudeMode() {
		return _altitudeMode;
	}
	public void setAltitudeMode(AltitudeMode altitudeMode) {
		this._altitudeMode = altitudeMode;
	}
}
