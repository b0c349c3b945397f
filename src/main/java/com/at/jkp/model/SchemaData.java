/*
 * Adds no fields; the constructor only passes its parent to AbstractObject.
 */
package com.at.jkp.model;

public class SchemaData extends AbstractObject {
	public SchemaData(AbstractObject parent) {
		super(parent);
	}
}
