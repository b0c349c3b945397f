/*
 * A Geometry subclass with no fields; construction only forwards the parent.
 */
package com.at.jkp.model;

public class Model extends Geometry {
	public Model(AbstractObject parent) {
		super(parent);
	}
}
