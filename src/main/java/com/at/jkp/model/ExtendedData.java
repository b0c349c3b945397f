package com.at.jkp.model;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Data, SchemaData and any other DOM nodes attached to an object. It is not an AbstractObject, so
 * it carries its own parent link.
 */
public class ExtendedData {
	protected String _targetHref = null;
	protected String _sourceHref = null;
	protected ArrayList<Data> _data = new ArrayList<Data>();
	protected ArrayList<SchemaData> _schemaData = new ArrayList<SchemaData>();
	protected ArrayList<Node> _otherData = new ArrayList<Node>();
	
	protected AbstractObject _parent;

	public ExtendedData(AbstractObject parent) {
		_parent = parent;
	}

	/**
	 * @return the parent
	 */
	public AbstractObject getParent() {
		return _parent;
	}

	/**
	 * @param parent the parent to set
	 */
	public void setParent(AbstractObject parent) {
		this._parent = parent;
	}

	/**
	 * @return the targetHref
	 */
	public String getTargetHref() {
		return _targetHref;
	}

	/**
	 * @param targetHref the targetHref to set
	 */
	public void setTargetHref(String targetHref) {
		this._targetHref = targetHref;
	}

	/**
	 * @return the sourceHref
	 */
	public String getSourceHref() {
		return _sourceHref;
	}

	/**
	 * @param sourceHref the sourceHref to set
	 */
	public void setSourceHref(String sourceHref) {
		this._sourceHref = sourceHref;
	}

	/**
	 * @return the data
	 */
	public ArrayList<Data> getData() {
		return _data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(ArrayList<Data> data) {
		this._data = data;
	}

	/**
	 * @return the schemaData
	 */
	public ArrayList<SchemaData> getSchemaData() {
		return _schemaData;
	}

	/**
	 * @param schemaData the schemaData to set
	 */
	public void setSchemaData(ArrayList<SchemaData> schemaData) {
		this._schemaData = schemaData;
	}

	/**
	 * @return the otherData
	 */
	public ArrayList<Node> getOtherData() {
		return _otherData;
	}

	/**
	 * @param otherData the otherData to set
	 */
	public void setOtherData(ArrayList<Node> otherData) {
		this._otherData = otherData;
	}
	
	
}
