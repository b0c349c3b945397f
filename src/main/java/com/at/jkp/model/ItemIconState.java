/*
 * Item icon states, with the text forms open, closed, error and fetching0 through fetching2.
 */
package com.at.jkp.model;

public enum ItemIconState {
	OPEN,
	CLOSED,
	ERROR,
	FETCHING_0,
	FETCHING_1,
	FETCHING_2;
	
	/**
	 * Exact match only; unknown text returns null.
	 */
	public static ItemIconState fromString(String string) {
		return string.equals("open") ? OPEN :
			string.equals("closed") ? CLOSED :
			string.equals("error") ? ERROR :
			string.equals("fetching0") ? FETCHING_0 :
			string.equals("fetching1") ? FETCHING_1 :
			string.equals("fetching2") ? FETCHING_2 :
			null;
	}
}
