/*
 * Holds one row of the map source list, either a MapSource or a header text; the constructor used
 * sets the row type, and the field for the other kind stays null.
 */
package com.at.ewalk.ui;

import com.at.ewalk.model.entity.MapSource;

/**
 * Item (either header or map source) in the map source list
 *
 */
public class MapSourceListAdapterItem {
	public enum RowType {
		MAP_SOURCE, HEADER
	}

	private MapSource _mapSource;
	private String _header;
	private RowType _rowType;

	public MapSourceListAdapterItem(MapSource mapSource) {
		_rowType = RowType.MAP_SOURCE;
		_mapSource = mapSource;
	}

	public MapSourceListAdapterItem(String header) {
		_rowType = RowType.HEADER;
		_header = header;
	}

	public RowType getRowType() {
		return _rowType;
	}

	public MapSource getMapSource() {
		return _mapSource;
	}

	public String getHeader() {
		return _header;
	}
}
