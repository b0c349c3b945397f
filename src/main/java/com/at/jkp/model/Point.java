package com.at.jkp.model;

/**
 * Its one coordinate tuple is kept as raw "lon,lat[,alt]" text.
 */
public class Point extends Geometry {
	protected String _coordinates = null;

	public Point(AbstractObject parent) {
		super(parent);
	}

	public String getCoordinates() {
		return _coordinates;
	}

	public void setCoordinates(String coordinates) {
		_coordinates = coordinates;
	}
}
