package com.at.jkp.model;

/**
 * A two-part value in which x and y each carry their own Units.
 */
public class Vec2 extends AbstractObject {

    /**
     * Every field starts null; a unit left null gives no unit for that axis.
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

    public void setYUnits(Units _YUnits) {
        this._yUnits = _YUnits;
    }

    public Double getX() {
        return _x;
    }

    public void setX(Double _x) {
        this._x = _x;
    }

    public Units getXUnits() {
        return _xUnits;
    }

    public void setXUnits(Units _xUnits) {
        this._xUnits = _xUnits;
    }

    public Double getY() {
        return _y;
    }

    public void setY(Double _y) {
        this._y = _y;
    }
}
