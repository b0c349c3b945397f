/*
 * Adds no fields; the constructor only passes its parent to AbstractObject.
 */
package com.at.jkp.model;

public class Region extends AbstractObject {
	public Region(AbstractObject parent) {
		super(parent);
	}
}
