/*
 * Holds an href and a list of states; the list starts empty, and its getter returns the live list.
 */
package com.at.jkp.model;

import java.util.ArrayList;

public class ItemIcon extends AbstractObject {
	/**
	 * Duplicate states are not prevented.
	 */
	private ArrayList<ItemIconState> _states = new ArrayList<ItemIconState>();
	private String _href = null;

	public ItemIcon(AbstractObject parent) {
		super(parent);
	}

	public String getHref() {
		return _href;
	}

	public void setHref(String href) {
		this._href = href;
	}

	public ArrayList<ItemIconState> getStates() {
		return _states;
	}

	public void setStates(ArrayList<ItemIconState> states) {
		this._states = states;
	}
	
	

}
