/*
 * Color style that adds only a scale, which is null until set and not range-checked.
 */
package com.at.jkp.model;

public class LabelStyle extends ColorStyle {
	private Double _scale = null;

	public LabelStyle(AbstractObject parent) {
		super(parent);
	}

	public Double getScale() {
		return _scale;
	}

	public void setScale(Double scale) {
		this._scale = scale;
	}
}
