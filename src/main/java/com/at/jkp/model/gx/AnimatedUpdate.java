/*
 * A tour step carrying an Update together with a duration and a delayed start, all nullable.
 */
package com.at.jkp.model.gx;

import com.at.jkp.model.AbstractObject;
import com.at.jkp.model.Update;

public class AnimatedUpdate extends TourPrimitive {

    /**
     * Each field starts null and nothing here supplies a default, so readers must handle an unset
     * duration, delay or update.
     */
    protected Double _gxDuration = null;
    protected Double _gxDelayedStart = null;
    protected Update _update = null;

    public AnimatedUpdate(AbstractObject parent) {
        super(parent);
    }

    public Double getGxDuration() {
        return _gxDuration;
    }

    public void setGxDuration(Double gxDuration) {
        _gxDuration = gxDuration;
    }

    public Double getGxDelayedStart() {
        return _gxDelayedStart;
    }

    public void setGxDelayedStart(Double gxDelayedStart) {
        _gxDelayedStart = gxDelayedStart;
    }

    public Update getUpdate() {
        return _update;
    }

    public void setUpdate(Update update) {
        _update = update;
    }
}
