/*
 * Holds a target href and a source href on top of the base id and parent link; both start null and
 * are stored as given.
 */
package com.at.jkp.model;

public class Alias extends AbstractObject {
	protected String _targetHref = null;
	protected String _sourceHref = null;
	
	public Alias(AbstractObject parent) {
		super(parent);
	}

	public String getTargetHref() {
		return _targetHref;
	}

	public void setTargetHref(String targetHref) {
		_targetHref = targetHref;
	}

	public String getSourceHref() {
		return _sourceHref;
	}

	public void setSourceHref(String sourceHref) {
		_sourceHref = sourceHref;
	}
}
