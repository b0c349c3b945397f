/*
 * Lists altitude modes and maps their text names to these constants.
 */
package com.at.jkp.model;

public enum AltitudeMode {
	CLAMP_TO_GROUND,
	RELATIVE_TO_GROUND,
	ABSOLUTE,
	CLAMP_TO_SEA_FLOOR,
	RELATIVE_TO_SEA_FLOOR;
	
	/**
	 * Case-sensitive exact match, so "absolute" gives ABSOLUTE; unknown text gives null, and a
	 * null argument throws from equals.
	 */
	public static AltitudeMode fromString(String string) {
		return string.equals("clampToGround") ? CLAMP_TO_GROUND :
			string.equals("relativeToGround") ? RELATIVE_TO_GROUND :
			string.equals("absolute") ? ABSOLUTE :
			string.equals("clampToSeaFloor") ? CLAMP_TO_SEA_FLOOR :
			string.equals("relativeToSeaFloor") ? RELATIVE_TO_SEA_FLOOR :
			null;
	}
}
