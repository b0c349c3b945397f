/*
 * A tour step holding one PlayMode, null until set or when PlayMode.fromString did not recognise
 * the text.
 */
package com.at.jkp.model.gx;

import com.at.jkp.model.AbstractObject;

public class TourControl extends TourPrimitive {

    protected PlayMode _gxPlayMode = null;

    public TourControl(AbstractObject parent) {
        super(parent);
    }

    public PlayMode getGxPlayMode() {
        return _gxPlayMode;
    }

    public void setGxPlayMode(PlayMode gxPlayMode) {
        _gxPlayMode = gxPlayMode;
    }
}
