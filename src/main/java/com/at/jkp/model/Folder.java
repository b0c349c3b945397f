/*
 * A container with no state or behavior beyond what Container provides.
 */
package com.at.jkp.model;

public class Folder extends Container {
	public Folder(AbstractObject parent) {
		super(parent);
	}
}
