/*
 * A tour step naming a sound by href with an optional delayed start, both null until set.
 */
package com.at.jkp.model.gx;

import com.at.jkp.model.AbstractObject;

public class SoundCue extends TourPrimitive {

    protected String _href = null;
    protected Double _gxDelayedStart = null;

    public SoundCue(AbstractObject parent) {
        super(parent);
    }

    public Double getGxDelayedStart() {
        return _gxDelayedStart;
    }

    public void setGxDelayedStart(Double gxDelayedStart) {
        _gxDelayedStart = gxDelayedStart;
    }

    public String getHref() {
        return _href;
    }

    public void setHref(String href) {
        _href = href;
    }
}
