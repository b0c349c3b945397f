/*
 * Keeps a list of Pair entries as a style selector; the list starts empty, not null.
 */
package com.at.jkp.model;

import java.util.ArrayList;

public class StyleMap extends StyleSelector {

    protected ArrayList<Pair> _pairs = new ArrayList<Pair>();

    public StyleMap(AbstractObject parent) {
        super(parent);
    }

    /**
     * Returns the live list, so a caller's edits change this map.
     */
    public ArrayList<Pair> getPairs() {
        return _pairs;
    }

    public void setPairs(ArrayList<Pair> pairs) {
        _pairs = pairs;
    }
}
