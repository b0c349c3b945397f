/*
 * Groups child geometries; with no setter, callers fill the empty list that getGeometry returns.
 */
package com.at.jkp.model;

import java.util.ArrayList;

public class MultiGeometry extends Geometry {
	protected ArrayList<Geometry> _geometry = new ArrayList<Geometry>();

	public MultiGeometry(AbstractObject parent) {
		super(parent);
	}

	public ArrayList<Geometry> getGeometry() {
		return _geometry;
	}
}
