package com.at.jkp.model;

/**
 * One parsed coordinate tuple, written in KML order: longitude, latitude, then an optional
 * altitude, which stays null when absent.
 */
public class Location {
	protected Double _longitude;
	protected Double _latitude;
	protected Double _altitude;

	public Location(Double longitude, Double latitude, Double altitude) {
		_longitude = longitude;
		_latitude = latitude;
		_altitude = altitude;
	}

	/**
	 * Reads a "lon,lat[,alt]" tuple. Throws NumberFormatException on malformed text.
	 */
	public static Location fromString(String string) {
		return fromString(string, ",");
	}

	/**
	 * Reads a tuple whose values are split by separatorRegex, such as "\\s+" for gx:coord.
	 */
	public static Location fromString(String string, String separatorRegex) {
		String[] values = string == null ? new String[0] : string.trim().split(separatorRegex);
		if (values.length < 2)
			throw new NumberFormatException("Not a coordinate tuple: \"" + string + "\"");
		return new Location(Double.valueOf(values[0]), Double.valueOf(values[1]), values.length > 2 ? Double.valueOf(values[2]) : null);
	}

	public Double getLongitude() {
		return _longitude;
	}
	public Double getLatitude() {
		return _latitude;
	}
	public Double getAltitude() {
		return _altitude;
	}
}
