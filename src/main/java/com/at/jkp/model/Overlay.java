/*
 * Adds the fields shared by overlay features: color text, an integer draw order and an Icon. Each
 * is null until its setter stores the value as given, unchecked.
 */
package com.at.jkp.model;

/**
 * Base of the image features. The color stays unparsed aabbggrr text.
 */
public abstract class Overlay extends Feature {
	protected String _color = null;
	protected Integer _drawOrder = null;
	protected Icon _icon = null;

	public Overlay(AbstractObject parent) {
		super(parent);
	}

	public String getColor() {
		return _color;
	}
	public void setColor(String color) {
		_color = color;
	}
	public Integer getDrawOrder() {
		return _drawOrder;
	}
	public void setDrawOrder(Integer drawOrder) {
		_drawOrder = drawOrder;
	}
	public Icon getIcon() {
		return _icon;
	}
	public void setIcon(Icon icon) {
		_icon = icon;
	}
}
