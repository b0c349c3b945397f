/*
 * Abstract base for tour steps and the element type of Playlist; it only forwards the parent.
 */
package com.at.jkp.model.gx;

import com.at.jkp.model.AbstractObject;

public abstract class TourPrimitive extends AbstractObject {

    public TourPrimitive(AbstractObject parent) {
        super(parent);
    }
}
