/*
 * An Overlay subclass with no added state; it only forwards its parent.
 */
package com.at.jkp.model;

public class PhotoOverlay extends Overlay {
	public PhotoOverlay(AbstractObject parent) {
		super(parent);
	}
}
