/*
 * A Feature subclass without fields; the constructor just forwards its parent.
 */
package com.at.jkp.model;

public class NetworkLink extends Feature {
	public NetworkLink(AbstractObject parent) {
		super(parent);
	}
}
