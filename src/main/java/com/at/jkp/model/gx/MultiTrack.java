/*
 * A geometry grouping several Track objects alongside an altitude mode and an interpolate flag.
 */
package com.at.jkp.model.gx;

import com.at.jkp.model.AbstractObject;
import com.at.jkp.model.AltitudeMode;
import com.at.jkp.model.Geometry;

import java.util.ArrayList;

public class MultiTrack extends Geometry {

    protected AltitudeMode      _altitudeMode = null;
    /**
     * A boxed Boolean, so isGxInterpolate returns null when never set; unboxing that result into a
     * boolean would throw NullPointerException.
     */
    protected Boolean  _gxInterpolate = null;

    /**
     * Starts empty; getGxTracks returns the live list so tracks can be added in place.
     */
    protected ArrayList<Track> _gxTracks = new ArrayList<Track>();

    public MultiTrack(AbstractObject parent) {
        super(parent);
    }

    public AltitudeMode getAltitudeMode() {
        return _altitudeMode;
    }

    public void setAltitudeMode(AltitudeMode altitudeMode) {
        _altitudeMode = altitudeMode;
    }

    public Boolean isGxInterpolate() {
        return _gxInterpolate;
    }

    public void setGxInterpolate(Boolean gxInterpolate) {
        _gxInterpolate = gxInterpolate;
    }

    public ArrayList<Track> getGxTracks() {
        return _gxTracks;
    }

    public void setGxTracks(ArrayList<Track> gxTracks) {
        _gxTracks = gxTracks;
    }
}
