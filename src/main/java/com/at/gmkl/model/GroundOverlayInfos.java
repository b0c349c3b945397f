/*
 * Holds the optional settings of one ground overlay: its name, image URL, bounds, z-index,
 * visibility and transparency. Every field starts as null, and the boxed types let an unset value
 * stand apart from 0, false or 0f. The setters store values without checking them.
 */
package com.at.gmkl.model;

import com.google.android.gms.maps.model.LatLngBounds;

public class GroundOverlayInfos {
	protected String _name = null;
	protected String _imageUrl = null;
	protected LatLngBounds _bounds = null;
	protected Integer _zIndex = null;
	protected Boolean _visible = null;
	protected Float _transparency = null;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getImageUrl() {
		return _imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		_imageUrl = imageUrl;
	}

	public LatLngBounds getBounds() {
		return _bounds;
	}

	public void setBounds(LatLngBounds bounds) {
		_bounds = bounds;
	}

	public Integer getZIndex() {
		return _zIndex;
	}

	public void setZIndex(Integer zIndex) {
		_zIndex = zIndex;
	}

	public Boolean isVisible() {
		return _visible;
	}

	public void setVisible(Boolean visible) {
		_visible = visible;
	}

	public Float getTransparency() {
		return _transparency;
	}

	public void setTransparency(Float transparency) {
		this._transparency = transparency;
	}
}
