/*
 * Adds no fields; the constructor only passes its parent to AbstractObject.
 */
package com.at.jkp.model;

public class Schema extends AbstractObject {
	public Schema(AbstractObject parent) {
		super(parent);
	}
}
