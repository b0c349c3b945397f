/*
 * Maps the text forms normal and random to constants; any other text yields null.
 */
package com.at.jkp.model;

public enum ColorMode {
	NORMAL,
	RANDOM;
	
	public static ColorMode fromString(String string) {
		return string.equals("normal") ? NORMAL :
			string.equals("random") ? RANDOM :
			null;
	}
}
