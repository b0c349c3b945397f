/*
 * Wraps a list of model objects and a parent that has no getter; setModifications swaps in the
 * caller's list reference rather than copying it.
 */
package com.at.jkp.model;

import java.util.ArrayList;

public class Change {
	protected ArrayList<AbstractObject> _elements = new ArrayList<>();
	protected AbstractObject _parent;
	
	public Change(AbstractObject parent) {
		_parent = parent;
	}

	public ArrayList<AbstractObject> getElements() {
		return _elements;
	}

	public void setModifications(ArrayList<AbstractObject> elements) {
		_elements = elements;
	}
}
