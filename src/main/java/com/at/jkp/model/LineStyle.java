/*
 * Adds a line width to ColorStyle; a null width means none was set.
 */
package com.at.jkp.model;

public class LineStyle extends ColorStyle {
	private Double _width = null;

	public LineStyle(AbstractObject parent) {
		super(parent);
	}

	public Double getWidth() {
		return _width;
	}

	public void setWidth(Double width) {
		_width = width;
	}
}
