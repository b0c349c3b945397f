/*
 * Abstract style that adds a color string and a color mode to SubStyle; both start null and are
 * stored as given, and the color is not parsed.
 */
package com.at.jkp.model;

public abstract class ColorStyle extends SubStyle {
	protected String _color = null;
	protected ColorMode _colorMode = null;

	public ColorStyle(AbstractObject parent) {
		super(parent);
	}

	public String getColor() {
		return _color;
	}

	public void setColor(String color) {
		_color = color;
	}

	public ColorMode getColorMode() {
		return _colorMode;
	}

	public void setColorMode(ColorMode colorMode) {
		_colorMode = colorMode;
	}
}
