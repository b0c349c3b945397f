/*
 * Holds the optional settings of one marker: its title, snippet and position, a hot spot, a scale,
 * an icon URL, colour and size, a heading and visibility. Each field is boxed and starts as null,
 * so a setting that was never given reads back as null rather than a default such as 0 or false.
 * The getters and setters only read and write the fields, with no checks and no link between
 * fields.
 */
package com.at.gmkl.model;

import com.at.jkp.model.Vec2;
import com.google.android.gms.maps.model.LatLng;

public class MarkerInfos {
	protected String _title = null;
	protected String _snippet = null;
	protected LatLng _position = null;
	/**
	 * Stored exactly as given; nothing here reads its components.
	 */
	protected Vec2 _hotSpot = null;
	protected Double _scale = null;
	protected String _iconUrl = null;
	protected Integer _iconColor = null;
	protected Double _heading = null;
	protected Boolean _visible = null;
	/**
	 * The icon width and height are set separately; nothing here keeps them in step with each
	 * other or with the scale.
	 */
	protected Integer _iconWidth = null;
	protected Integer _iconHeight = null;

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getSnippet() {
		return _snippet;
	}

	public void setSnippet(String snippet) {
		_snippet = snippet;
	}

	public LatLng getPosition() {
		return _position;
	}

	public void setPosition(LatLng position) {
		_position = position;
	}

	public Vec2 getHotSpot() {
		return _hotSpot;
	}

	public void setHotSpot(Vec2 hotSpot) {
		_hotSpot = hotSpot;
	}

	public Double getScale() {
		return _scale;
	}

	public void setScale(Double scale) {
		_scale = scale;
	}

	public String getIconUrl() {
		return _iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		_iconUrl = iconUrl;
	}

	public Integer getIconColor() {
		return _iconColor;
	}

	public void setIconColor(Integer iconColor) {
		_iconColor = iconColor;
	}

	public Double getHeading() {
		return _heading;
	}

	public void setHeading(Double heading) {
		_heading = heading;
	}

	public Boolean isVisible() {
		return _visible;
	}

	public void setVisible(Boolean visible) {
		_visible = visible;
	}

	public Integer getIconWidth() {
		return _iconWidth;
	}

	public void setIconWidth(Integer iconWidth) {
		_iconWidth = iconWidth;
	}

	public Integer getIconHeight() {
		return _iconHeight;
	}

	public void setIconHeight(Integer iconHeight) {
		_iconHeight = iconHeight;
	}
}
