/*
 * A Link subtype that adds nothing; it serves as the type of IconStyle's icon.
 */
package com.at.jkp.model;

public class Icon extends Link {
	
	public Icon(AbstractObject parent) {
		super(parent);
	}
}
