/*
 * Flat bounding box made of four edges plus a rotation; unlike LatLonAltBox, it has no altitude.
 */
package com.at.jkp.model;

public class LatLonBox extends AbstractObject {
	/**
	 * Edges and rotation are boxed, so an absent value is null; none are ordered or range-checked
	 * here, so north 10 with south 20 is kept as given.
	 */
	protected Double _north = null;
	protected Double _south = null;
	protected Double _east = null;
	protected Double _west = null;
	protected Double _rotation = null;

	public LatLonBox(AbstractObject parent) {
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
	public Double getRotation() {
		return _rotation;
	}
	public void setRotation(Double rotation) {
		this._rotation = rotation;
	}
}
