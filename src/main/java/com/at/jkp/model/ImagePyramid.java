/*
 * Describes a tiled image layout: tile size, maximum width and height, and grid origin; all values
 * are boxed and null until set.
 */
package com.at.jkp.model;

public class ImagePyramid extends AbstractObject {
	/**
	 * Integer rather than int, so a missing size can be told apart from zero; no check is made
	 * that sizes are positive.
	 */
	protected Integer _tileSize = null;
	protected Integer _maxWidth = null;
	protected Integer _maxHeight = null;
	protected GridOrigin _gridOrigin = null;
	
	public ImagePyramid(AbstractObject parent) {
		super(parent);
	}

	public GridOrigin getGridOrigin() {
		return _gridOrigin;
	}

	public void setGridOrigin(GridOrigin gridOrigin) {
		this._gridOrigin = gridOrigin;
	}

	public Integer getMaxHeight() {
		return _maxHeight;
	}

	public void setMaxHeight(Integer maxHeight) {
		this._maxHeight = maxHeight;
	}

	public Integer getMaxWidth() {
		return _maxWidth;
	}

	public void setMaxWidth(Integer maxWidth) {
		this._maxWidth = maxWidth;
	}

	public Integer getTileSize() {
		return _tileSize;
	}

	public void setTileSize(Integer tileSize) {
		this._tileSize = tileSize;
	}
}
