package com.at.jkp.model;

/**
 * A null outline means unset, which KML reads as true.
 */
public class PolyStyle extends ColorStyle {
	private Boolean _outline = null;

	public PolyStyle(AbstractObject parent) {
		super(parent);
	}

	public Boolean isOutline() {
		return _outline;
	}

	public void setOutline(Boolean outline) {
		_outline = outline;
	}
}
