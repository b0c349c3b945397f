package com.at.jkp.model;

import java.util.ArrayList;

/**
 * Like LineString, each coordinate is kept as raw text and the list starts null.
 */
public class LinearRing extends Geometry {
	protected ArrayList<String> _coordinates = null;

	public LinearRing(AbstractObject parent) {
		super(parent);
	}

	public ArrayList<String> getCoordinates() {
		return _coordinates;
	}

	public void setCoordinates(ArrayList<String> coordinates) {
		_coordinates = coordinates;
	}
}
