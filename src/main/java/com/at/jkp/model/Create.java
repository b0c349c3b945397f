/*
 * Same shape as Change: a list of model objects and a parent with no getter; setModifications
 * replaces the list reference.
 */
package com.at.jkp.model;

import java.util.ArrayList;

public class Create {
	protected ArrayList<AbstractObject> _elements = new ArrayList<>();
	protected AbstractObject _parent;
	
	public Create(AbstractObject parent) {
		_parent = parent;
	}

	public ArrayList<AbstractObject> getElements() {
		return _elements;
	}

	public void setModifications(ArrayList<AbstractObject> elements) {
		_elements = elements;
	}
}
