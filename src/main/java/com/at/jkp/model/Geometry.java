/*
 * Abstract geometry base that finds its enclosing Document by walking up its parents.
 */
package com.at.jkp.model;

public abstract class Geometry extends AbstractObject {
	public Geometry(AbstractObject parent) {
		super(parent);
	}
	
	public Document getDocumentContainer() {
		AbstractObject parent = getParent();
		
		// Unlike the Feature version, this also passes through MultiGeometry ancestors, so nested
		// geometries still reach the Document.
		while(parent != null)
			if(parent instanceof Document)
				return (Document) parent;
			else if(parent instanceof Feature || parent instanceof MultiGeometry)
				parent = parent.getParent();
			else
				return null;
		
		return null;
	}
}
