/*
 * Adds no fields; the constructor only forwards its parent to SubStyle.
 */
package com.at.jkp.model;

public class ListStyle extends SubStyle {
	public ListStyle(AbstractObject parent) {
		super(parent);
	}
}
