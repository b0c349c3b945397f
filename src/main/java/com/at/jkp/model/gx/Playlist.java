/*
 * Holds an ordered list of tour steps; FlyTo, Wait, SoundCue, AnimatedUpdate and TourControl all
 * extend TourPrimitive and fit here.
 */
package com.at.jkp.model.gx;

import com.at.jkp.model.AbstractObject;

import java.util.ArrayList;

public class Playlist extends AbstractObject {

    protected ArrayList<TourPrimitive> _gxTourPrimitives = new ArrayList<TourPrimitive>();

    public Playlist(AbstractObject parent) {
        super(parent);
    }

    /**
     * Returns the live list, whose order is the order steps were added.
     */
    public ArrayList<TourPrimitive> getGxTourPrimitives() {
        return _gxTourPrimitives;
    }

    public void setGxTourPrimitives(ArrayList<TourPrimitive> gxTourPrimitives) {
        _gxTourPrimitives = gxTourPrimitives;
    }
}
