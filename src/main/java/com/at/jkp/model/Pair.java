package com.at.jkp.model;

/**
 * One entry of a StyleMap: a state and either an inline Style or a styleUrl.
 */
public class Pair extends AbstractObject {
	protected StyleState _key = null;
	protected String _styleUrl = null;
	protected Style _style = null;

	public Pair(AbstractObject parent) {
		super(parent);
	}

	public StyleState getKey() {
		return _key;
	}
	public void setKey(StyleState key) {
		_key = key;
	}
	public String getStyleUrl() {
		return _styleUrl;
	}
	public void setStyleUrl(String styleUrl) {
		_styleUrl = styleUrl;
	}
	public Style getStyle() {
		return _style;
	}
	public void setStyle(Style style) {
		_style = style;
	}
}
