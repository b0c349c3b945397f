/*
 * Color style that adds a scale, a heading, an Icon and a Vec2 hot spot, all null until set.
 */
package com.at.jkp.model;

public class IconStyle extends ColorStyle {
	private Double _scale = null;
	private Double _heading = null;
	private Icon _icon = null;
	/**
	 * The Vec2 is stored as given; the hot spot position it holds is not checked.
	 */
	private Vec2 _hotSpot = null;

	public IconStyle(AbstractObject parent) {
		super(parent);
	}

	public Double getScale() {
		return _scale;
	}
	public void setScale(Double scale) {
		this._scale = scale;
	}
	public Double getHeading() {
		return _heading;
	}
	public void setHeading(Double heading) {
		this._heading = heading;
	}
	public Icon getIcon() {
		return _icon;
	}
	public void setIcon(Icon icon) {
		this._icon = icon;
	}
	public Vec2 getHotSpot() {
		return _hotSpot;
	}
	public void setHotSpot(Vec2 hotSpot) {
		this._hotSpot = hotSpot;
	}

}
