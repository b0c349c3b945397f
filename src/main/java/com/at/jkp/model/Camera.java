/*
 * Adds a camera position, the orientation angles heading, tilt and roll, and an altitude mode to
 * the view base, storing them without added logic.
 */
package com.at.jkp.model;

public class Camera extends AbstractView {
	/**
	 * Boxed Doubles stay null until set, so a missing value differs from zero; no range or unit
	 * checks are made.
	 */
	protected Double _latitude = null;
	protected Double _longitude = null;
	protected Double _altitude = null;
	protected Double _heading = null;
	protected Double _tilt = null;
	protected Double _roll = null;
	/**
	 * Null means no mode was given; AltitudeMode.fromString also yields null for unknown text.
	 */
	protected AltitudeMode _altitudeMode = null;

	public Camera(AbstractObject parent) {
		super(parent);
	}

	public Double getLatitude() {
		return _latitude;
	}

	public void setLatitude(Double latitude) {
		_latitude = latitude;
	}

	public Double getLongitude() {
		return _longitude;
	}

	public void setLongitude(Double longitude) {
		_longitude = longitude;
	}

	public Double getAltitude() {
		return _altitude;
	}

	public void setAltitude(Double altitude) {
		_altitude = altitude;
	}

	public Double getHeading() {
		return _heading;
	}

	public void setHeading(Double heading) {
		_heading = heading;
	}

	public Double getTilt() {
		return _tilt;
	}

	public void setTilt(Double tilt) {
		_tilt = tilt;
	}

	public Double getRoll() {
		return _roll;
	}

	public void setRoll(Double roll) {
		_roll = roll;
	}

	public AltitudeMode getAltitudeMode() {
		return _altitudeMode;
	}

	public void setAltitudeMode(AltitudeMode altitudeMode) {
		_altitudeMode = altitudeMode;
	}
}
