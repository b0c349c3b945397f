/*
 * Maps default and hide to constants; any other text yields null.
 */
package com.at.jkp.model;

public enum DisplayMode {
	DEFAULT,
	HIDE;
	
	public static DisplayMode fromString(String string) {
		return string.equals("default") ? DEFAULT :
			string.equals("hide") ? HIDE :
			null;
	}
}
