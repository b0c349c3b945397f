/*
 * A tour step that moves to an AbstractView, with an optional duration and FlyToMode.
 */
package com.at.jkp.model.gx;

import com.at.jkp.model.AbstractObject;
import com.at.jkp.model.AbstractView;

public class FlyTo extends TourPrimitive {

    /**
     * All three fields start null; since FlyToMode.fromString returns null for unknown text, a
     * mode set from parsed text may still be null.
     */
    protected Double      _gxDuration = null;
    protected FlyToMode  _gxFlyToMode = null;
    protected AbstractView _abstractView = null;

    public FlyTo(AbstractObject parent) {
        super(parent);
    }

    public Double getGxDuration() {
        return _gxDuration;
    }

    public void setGxDuration(Double gxDuration) {
        _gxDuration = gxDuration;
    }

    public FlyToMode getGxFlyToMode() {
        return _gxFlyToMode;
    }

    public void setGxFlyToMode(FlyToMode gxFlyToMode) {
        _gxFlyToMode = gxFlyToMode;
    }

    public AbstractView getAbstractView() {
        return _abstractView;
    }

    public void setAbstractView(AbstractView abstractView) {
        _abstractView = abstractView;
    }
}
