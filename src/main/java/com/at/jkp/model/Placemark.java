package com.at.jkp.model;

/**
 * A feature with one geometry, null until set.
 */
public class Placemark extends Feature {
	protected Geometry _geometry = null;

	public Placemark(AbstractObject parent) {
		super(parent);
	}

	public Geometry getGeometry() {
		return _geometry;
	}

	public void setGeometry(Geometry geometry) {
		_geometry = geometry;
	}
}
