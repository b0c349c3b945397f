/*
 * A feature holding an ordered list of child features; getFeatures returns the live list, so
 * adding to it changes the container.
 */
package com.at.jkp.model;

import java.util.ArrayList;

public class Container extends Feature {
	protected ArrayList<Feature> _features = new ArrayList<Feature>();

	public Container(AbstractObject parent) {
		super(parent);
	}

	public ArrayList<Feature> getFeatures() {
		return _features;
	}

	public void setFeatures(ArrayList<Feature> features) {
		_features = features;
	}
}
