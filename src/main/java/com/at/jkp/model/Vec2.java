/*
 * Stores an x and a y value, each with its own Units, as four independent nullable fields.
 */
package com.at.jkp.model;

public class Vec2 extends AbstractObject {

    /**
     * Values and units are set separately and never checked against each other, so a value may
     * carry null units, for example after Units.fromString meets unknown text.
     */
    private Double _x = null;
    private Double _y = null;
    private Units _xUnits = null;
    private Units _yUnits = null;

    public Vec2(AbstractObject parent) {
        super(parent);
    }

    public Units getYUnits() {
        return _yUnits;
    }

    public void setYUnits(Units yUnits) {
        this._yUnits = yUnits;
    }

    public Double getX() {
        return _x;
    }

    public void setX(Double x) {
        this._x = x;
    }

    public Units getXUnits() {
        return _xUnits;
    }

    public void setXUnits(Units xUnits) {
        this._xUnits = xUnits;
    }

    public Double getY() {
        return _y;
    }

    public void setY(Double y) {
        this._y = y;
    }
}
