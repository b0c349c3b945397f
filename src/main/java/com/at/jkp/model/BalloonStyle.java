/*
 * Stores balloon styling: background and text colors, the text itself and a display mode. Every
 * field starts null, and setters overwrite without checks.
 */
package com.at.jkp.model;

public class BalloonStyle extends AbstractObject {
	/**
	 * Colors are kept as raw strings and are not parsed or validated here.
	 */
	private String _bgColor = null;
	private String _textColor = null;
	private String _text = null;
	private DisplayMode _displayMode = null;

	public BalloonStyle(AbstractObject parent) {
		super(parent);
	}

	public String getBgColor() {
		return _bgColor;
	}
	public void setBgColor(String bgColor) {
		this._bgColor = bgColor;
	}
	public DisplayMode getDisplayMode() {
		return _displayMode;
	}
	public void setDisplayMode(DisplayMode displayMode) {
		this._displayMode = displayMode;
	}
	public String getText() {
		return _text;
	}
	public void setText(String text) {
		this._text = text;
	}
	public String getTextColor() {
		return _textColor;
	}
	public void setTextColor(String textColor) {
		this._textColor = textColor;
	}
}
