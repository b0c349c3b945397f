/*
 * A geometry holding three separate string lists for times, coordinates and angles, plus an
 * altitude mode, a Model and ExtendedData.
 */
package com.at.jkp.model.gx;

import com.at.jkp.model.AbstractObject;
import com.at.jkp.model.AltitudeMode;
import com.at.jkp.model.ExtendedData;
import com.at.jkp.model.Geometry;
import com.at.jkp.model.Model;

import java.util.ArrayList;

public class Track extends Geometry {

    protected AltitudeMode     _altitudeMode = null;
    /**
     * The three lists start null, not empty, and hold unparsed strings; nothing keeps their
     * lengths equal, so code pairing a time with a coordinate by index must compare sizes first.
     */
    protected  ArrayList<String> _when = null;
    protected  ArrayList<String> _gxCoord = null;
    protected  ArrayList<String> _gxAngles = null;
    /**
     * Model and ExtendedData are optional attachments, null until set.
     */
    protected Model _model = null;
    protected ExtendedData _extendedData = null;

    public Track(AbstractObject parent) {
        super(parent);
    }

    public AltitudeMode getAltitudeMode() {
        return _altitudeMode;
    }

    public void setAltitudeMode(AltitudeMode altitudeMode) {
        _altitudeMode = altitudeMode;
    }

    /**
     * Returns the stored list itself, so a caller's edits change this track.
     */
    public ArrayList<String> getWhen() {
        return _when;
    }

    public void setWhen(ArrayList<String> when) {
        _when = when;
    }

    public ArrayList<String> getGxCoord() {
        return _gxCoord;
    }

    public void setGxCoord(ArrayList<String> gxCoord) {
        _gxCoord = gxCoord;
    }

    public ArrayList<String> getGxAngles() {
        return _gxAngles;
    }

    public void setGxAngles(ArrayList<String> gxAngles) {
        _gxAngles = gxAngles;
    }

    public Model getModel() {
        return _model;
    }

    public void setModel(Model model) {
        _model = model;
    }

    public ExtendedData getExtendedData() {
        return _extendedData;
    }

    public void setExtendedData(ExtendedData extendedData) {
        _extendedData = extendedData;
    }
}
