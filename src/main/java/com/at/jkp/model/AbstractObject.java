/*
 * Base for model nodes: it holds an optional id, a target id and a parent link. The parent is set
 * at construction and can be replaced later, and subclasses walk it to find enclosing objects.
 */
package com.at.jkp.model;

public abstract class AbstractObject {
	protected String _id = null;
	protected String _targetId = null;
	protected AbstractObject _parent = null;
	
	public AbstractObject(AbstractObject parent) {
		_parent = parent;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getTargetId() {
		return _targetId;
	}

	public void setTargetId(String targetId) {
		_targetId = targetId;
	}

	public AbstractObject getParent() {
		return _parent;
	}

	public void setParent(AbstractObject parent) {
		_parent = parent;
	}
}
