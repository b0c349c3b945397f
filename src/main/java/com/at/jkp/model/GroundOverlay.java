/*
 * An overlay with an altitude and an altitude mode, placed either by a lat-lon box or by a gx
 * lat-lon quad. Both placement fields start null, and nothing here enforces which one is set.
 */
package com.at.jkp.model;

import com.at.jkp.model.gx.LatLonQuad;

public class GroundOverlay extends Overlay {
	protected Double _altitude = null;
	protected AltitudeMode _altitudeMode = null;
	protected LatLonBox _latLonBox = null;
	/**
	 * Imported from the gx subpackage, which is kept apart from the core model types.
	 */
	protected LatLonQuad _gxLatLonQuad = null;

	public GroundOverlay(AbstractObject parent) {
		super(parent);
	}

	public Double getAltitude() {
		return _altitude;
	}
	public void setAltitude(Double altitude) {
		this._altitude = altitude;
	}
	public AltitudeMode getAltitudeMode() {
		return _altitudeMode;
	}
	public void setAltitudeMode(AltitudeMode altitudeMode) {
		this._altitudeMode = altitudeMode;
	}
	public LatLonQuad getGxLatLonQuad() {
		return _gxLatLonQuad;
	}
	public void setGxLatLonQuad(LatLonQuad gxLatLonQuad) {
		_gxLatLonQuad = gxLatLonQuad;
	}
	public LatLonBox getLatLonBox() {
		return _latLonBox;
	}
	public void setLatLonBox(LatLonBox latLonBox) {
		_latLonBox = latLonBox;
	}
}
