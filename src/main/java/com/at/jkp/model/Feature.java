/*
 * Abstract base for named, styled features. It holds display text, contact details, an atom author
 * and link, a view, time, styles, a region and two extended-data blocks, and it can climb its
 * parent chain to the enclosing Document. Every reference starts null except the style selector
 * list, which starts empty. Container and Document extend it, and Document searches the inherited
 * selector list.
 */
package com.at.jkp.model;

import com.at.jkp.model.atom.Author;

import java.util.ArrayList;

public abstract class Feature extends AbstractObject {
	
	protected String _name = null;
	/**
	 * Boxed Boolean, so an unset visibility or open state stays null rather than defaulting to
	 * false.
	 */
	protected Boolean _visibility = null;
	protected Boolean _open = null;
	protected Author _atomAuthor = null; 
	/**
	 * Fully qualified because this package also has its own Link type, which Icon extends.
	 */
	protected com.at.jkp.model.atom.Link _atomLink  = null;
	protected String _address = null;
	protected String _phoneNumber = null;
	protected Snippet _snippet = null;
	protected String _description = null;
	protected AbstractView _abstractView;
	protected TimePrimitive _timePrimitive;
	protected String _styleUrl = null;
	/**
	 * Starts empty rather than null, so Document.getStyleSelectorWithId can iterate it without a
	 * null check.
	 */
	protected ArrayList<StyleSelector> _styleSelectors = new ArrayList<StyleSelector>();
	protected Region _region;
	/**
	 * Metadata and extended data share the ExtendedData type but are kept in separate fields.
	 */
	protected ExtendedData _metadata;
	protected ExtendedData _extendedData;

	public Feature(AbstractObject parent) {
		super(parent);
	}
	
	/**
	 * Walks up while ancestors are features and returns the first Document found; a null parent or
	 * any non-feature ancestor gives null. For example, a feature in a Folder in a Document
	 * returns that Document, while a feature whose parent is a Geometry returns null.
	 */
	public Document getDocumentContainer() {
		AbstractObject parent = getParent();
		
		while(parent != null)
			if(parent instanceof Document)
				return (Document) parent;
			else if(parent instanceof Feature)
				parent = parent.getParent();
			else
				return null;
		
		return null;
	}

	public String getAddress() {
		return _address;
	}

	public void setAddress(String address) {
		this._address = address;
	}

	public Author getAtomAuthor() {
		return _atomAuthor;
	}

	public void setAtomAuthor(Author atomAuthor) {
		_atomAuthor = atomAuthor;
	}

	public com.at.jkp.model.atom.Link getAtomLink() {
		return _atomLink;
	}

	public void setAtomLink(com.at.jkp.model.atom.Link atomLink) {
		_atomLink = atomLink;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		this._description = description;
	}

	public AbstractView getAbstractView() {
		return _abstractView;
	}
	public void setAbstractView(AbstractView abstractView) {
		_abstractView = abstractView;
	}
	public TimePrimitive getTimePrimitive() {
		return _timePrimitive;
	}
	public void setTimePrimitive(TimePrimitive timePrimitive) {
		_timePrimitive = timePrimitive;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		this._name = name;
	}
	public Boolean isOpen() {
		return _open;
	}
	public void setOpen(Boolean open) {
		this._open = open;
	}
	public String getPhoneNumber() {
		return _phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this._phoneNumber = phoneNumber;
	}
	public Snippet getSnippet() {
		return _snippet;
	}
	public void setSnippet(Snippet snippet) {
		_snippet = snippet;
	}
	public ArrayList<StyleSelector> getStyleSelectors() {
		return _styleSelectors;
	}
	public void setStyleSelectors(ArrayList<StyleSelector> styleSelectors) {
		_styleSelectors = styleSelectors;
	}
	public Region getRegion() {
		return _region;
	}
	public void setRegion(Region region) {
		_region = region;
	}
	public ExtendedData getMetadata() {
		return _metadata;
	}
	public void setMetadata(ExtendedData metadata) {
		this._metadata = metadata;
	}
	public ExtendedData getExtendedData() {
		return _extendedData;
	}
	public void setExtendedData(ExtendedData extendedData) {
		_extendedData = extendedData;
	}
	public String getStyleUrl() {
		return _styleUrl;
	}
	public void setStyleUrl(String styleUrl) {
		_styleUrl = styleUrl;
	}
	public Boolean isVisibile() {
		return _visibility;
	}
	public void setVisibile(Boolean visibility) {
		this._visibility = visibility;
	}
}
