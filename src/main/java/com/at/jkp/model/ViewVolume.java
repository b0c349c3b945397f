/*
 * Holds five view-volume values: left, right, top and bottom field-of-view plus a near value, each
 * a nullable Double.
 */
package com.at.jkp.model;

public class ViewVolume extends AbstractObject {

    /**
     * All fields start null so an absent value stays distinct from 0.0; setters store values as
     * given, without range or consistency checks.
     */
    protected Double _leftFov = null;
    protected Double _rightFov = null;
    protected Double _topFov = null;
    protected Double _bottomFov = null;
    protected Double _near = null;

    public ViewVolume(AbstractObject parent) {
        super(parent);
    }

    public Double getBottomFov() {
        return _bottomFov;
    }

    public void setBottomFov(Double bottomFov) {
        this._bottomFov = bottomFov;
    }

    public Double getLeftFov() {
        return _leftFov;
    }

    public void setLeftFov(Double leftFov) {
        this._leftFov = leftFov;
    }

    public Double getNear() {
        return _near;
    }

    public void setNear(Double near) {
        this._near = near;
    }

    public Double getRightFov() {
        return _rightFov;
    }

    public void setRightFov(Double rightFov) {
        this._rightFov = rightFov;
    }

    public Double getTopFov() {
        return _topFov;
    }

    public void setTopFov(Double topFov) {
        this._topFov = topFov;
    }
}
