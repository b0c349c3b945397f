/*
 * Keeps a name and a value as plain strings, both null until their setters run; the constructor
 * only hands its parent to the superclass.
 */
package com.at.jkp.model;

/**
 * One untyped name/value entry of an ExtendedData.
 */
public class Data extends AbstractObject {
	protected String _name = null;
	protected String _value = null;

	public Data(AbstractObject parent) {
		super(parent);
	}

	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public String getValue() {
		return _value;
	}
	public void setValue(String value) {
		_value = value;
	}
}
