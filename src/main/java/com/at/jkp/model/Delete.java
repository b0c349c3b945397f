/*
 * Like Create, but its list is typed to Feature; the parent is stored but not exposed, and
 * setModifications replaces the list.
 */
package com.at.jkp.model;

import java.util.ArrayList;

public class Delete {
	protected ArrayList<Feature> _elements = new ArrayList<Feature>();
	protected AbstractObject _parent;
	
	public Delete(AbstractObject parent) {
		_parent = parent;
	}

	public ArrayList<Feature> getElements() {
		return _elements;
	}

	public void setModifications(ArrayList<Feature> elements) {
		_elements = elements;
	}
}
