/*
 * Maps lowerLeft and upperLeft to constants; other text yields null, and null input throws.
 */
package com.at.jkp.model;

public enum GridOrigin {
	LOWER_LEFT,
	UPPER_LEFT;

	public static GridOrigin fromString(String string) {
		return string.equals("lowerLeft") ? LOWER_LEFT :
			string.equals("upperLeft") ? UPPER_LEFT :
			null;
	}
}
