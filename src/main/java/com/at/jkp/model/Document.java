/*
 * Top-level container that also keeps schemas and looks up its own style selectors by id.
 */
package com.at.jkp.model;

import java.util.ArrayList;

public class Document extends Container {
	protected ArrayList<Schema> _schemas = new ArrayList<Schema>();

	public Document(AbstractObject parent) {
		super(parent);
	}

	public StyleSelector getStyleSelectorWithId(String id) {
		// Strips the first character, so "#red" matches id "red"; the first match wins, otherwise
		// null is returned.
		id = id.substring(1);
		for(StyleSelector selector : _styleSelectors)
			if(selector.getId().equals(id)) 
				return selector;
		
		return null;
	}

	public ArrayList<Schema> getSchemas() {
		return _schemas;
	}

	public void setSchemas(ArrayList<Schema> schemas) {
		_schemas = schemas;
	}
}
