/*
 * Stores a polygon's rings and an optional gx draw order, which stays null until set.
 */
package com.at.jkp.model;

import java.util.ArrayList;

/**
 * One outer ring and any number of inner rings (holes).
 */
public class Polygon extends Geometry {
	protected LinearRing _outerBoundaryIs = null;
	/**
	 * Starts empty rather than null and has no setter, so holes are appended to the list its
	 * getter returns.
	 */
	protected ArrayList<LinearRing> _innerBoundaryIs = new ArrayList<LinearRing>();
	protected Integer _gxDrawOrder = null;

	public Polygon(AbstractObject parent) {
		super(parent);
	}

	public LinearRing getOuterBoundaryIs() {
		return _outerBoundaryIs;
	}
	public void setOuterBoundaryIs(LinearRing outerBoundaryIs) {
		_outerBoundaryIs = outerBoundaryIs;
	}
	public ArrayList<LinearRing> getInnerBoundaryIs() {
		return _innerBoundaryIs;
	}
	public Integer getGxDrawOrder() {
		return _gxDrawOrder;
	}
	public void setGxDrawOrder(Integer gxDrawOrder) {
		_gxDrawOrder = gxDrawOrder;
	}
}
