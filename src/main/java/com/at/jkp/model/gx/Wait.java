/*
 * A tour step that only carries a duration, null until setGxDuration is called.
 */
package com.at.jkp.model.gx;

import com.at.jkp.model.AbstractObject;

public class Wait extends TourPrimitive {

    protected Double _gxDuration = null;

    public Wait(AbstractObject parent) {
        super(parent);
    }

    public Double getGxDuration() {
        return _gxDuration;
    }

    public void setGxDuration(Double gxDuration) {
        _gxDuration = gxDuration;
    }
}
