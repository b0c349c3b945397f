/*
 * Holds a list of Location points for a quad shape.
 */
package com.at.jkp.model.gx;

import com.at.jkp.model.AbstractObject;
import com.at.jkp.model.Location;

import java.util.ArrayList;

public class LatLonQuad extends AbstractObject {

    /**
     * Starts null rather than empty, so getCoordinates returns null until setCoordinates is
     * called; the list's size is not checked.
     */
    protected ArrayList<Location> _coordinates;

    public LatLonQuad(AbstractObject parent) {
        super(parent);
    }

    public ArrayList<Location> getCoordinates() {
        return _coordinates;
    }

    public void setCoordinates(ArrayList<Location> coordinates) {
        _coordinates = coordinates;
    }
}
