/*
 * An Overlay subclass with no added state; it only forwards its parent.
 */
package com.at.jkp.model;

public class ScreenOverlay extends Overlay {
	public ScreenOverlay(AbstractObject parent) {
		super(parent);
	}
}
