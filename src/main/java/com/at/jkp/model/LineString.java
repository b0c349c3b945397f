/*
 * Line geometry with extrude and tessellate flags, an altitude mode, a gx altitude offset and draw
 * order, and a list of coordinate strings. Its parent chain reaches a Document through Geometry.
 */
package com.at.jkp.model;

import java.util.ArrayList;

public class LineString extends Geometry {
	protected Double _gxAltitudeOffset = null;
	/**
	 * Boxed flags: null means the flag was not given, which is distinct from false.
	 */
	protected Boolean _extrude = null;
	protected Boolean _tessellate = null;
	protected AltitudeMode _altitudeMode = null;
	protected Integer _gxDrawOrder = null;
	/**
	 * Unlike the list fields elsewhere in the model, this starts null, so getCoordinates returns
	 * null until setCoordinates is called; coordinates are kept as unparsed strings.
	 */
	protected ArrayList<String> _coordinates = null;

	public LineString(AbstractObject parent) {
		super(parent);
	}

	public Double getGxAltitudeOffset() {
		return _gxAltitudeOffset;
	}

	public void setGxAltitudeOffset(Double gxAltitudeOffset) {
		_gxAltitudeOffset = gxAltitudeOffset;
	}

	public Boolean isExtrude() {
		return _extrude;
	}

	public void setExtrude(Boolean extrude) {
		_extrude = extrude;
	}

	public Boolean isTessellate() {
		return _tessellate;
	}

	public void setTessellate(Boolean tessellate) {
		_tessellate = tessellate;
	}

	public AltitudeMode getAltitudeMode() {
		return _altitudeMode;
	}

	public void setAltitudeMode(AltitudeMode altitudeMode) {
		_altitudeMode = altitudeMode;
	}

	public Integer getGxDrawOrder() {
		return _gxDrawOrder;
	}

	public void setGxDrawOrder(Integer gxDrawOrder) {
		_gxDrawOrder = gxDrawOrder;
	}

	public ArrayList<String> getCoordinates() {
		return _coordinates;
	}

	public void setCoordinates(ArrayList<String> coordinates) {
		_coordinates = coordinates;
	}

	
}
