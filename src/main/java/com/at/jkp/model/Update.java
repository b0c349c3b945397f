/*
 * Pairs a target href string with an untyped list of modifications; both are stored as given, with
 * no check that the href is well formed.
 */
package com.at.jkp.model;

import java.util.ArrayList;

public class Update extends AbstractObject {

    protected String _targetHref;
    /**
     * Typed as Object so any kind of element fits; readers must check or cast each entry, and the
     * list starts empty rather than null.
     */
    protected ArrayList<Object> _modifications = new ArrayList<Object>();

    public Update(AbstractObject parent) {
        super(parent);
    }

    public String getTargetHref() {
        return _targetHref;
    }

    public void setTargetHref(String targetHref) {
        _targetHref = targetHref;
    }

    /**
     * Returns the live list, not a copy, so additions go straight into this update.
     */
    public ArrayList<Object> getModifications() {
        return _modifications;
    }

    public void setModifications(ArrayList<Object> modifications) {
        _modifications = modifications;
    }
}
