/*
 * Holds one href string, null until set, under the parent passed upward.
 */
package com.at.jkp.model;

public class Link extends AbstractObject {
	protected String _href = null;

	public Link(AbstractObject parent) {
		super(parent);
	}

	public String getHref() {
		return _href;
	}

	public void setHref(String href) {
		_href = href;
	}
}
