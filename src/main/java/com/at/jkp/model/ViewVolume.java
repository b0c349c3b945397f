package com.at.jkp.model;

/**
 * Holds four field-of-view bounds and a near distance.
 */
public class ViewVolume extends AbstractObject {

    /**
     * Each starts null and is stored exactly as given, with no range or sign check.
     */
    protected Double _leftFov = null;
    protected Double _rightFov = null;
    protected Double _topFov = null;
    protected Double _bottomFov = null;
    protected Double _near = null;

    /**
     * Bounds are never compared against each other, for example left against right.
     */
    public ViewVolume(AbstractObject parent) {
        super(parent);
    }

    public Double getBottomFov() {
        return _bottomFov;
    }

    public void setBottomFov(Double _bottomFov) {
        this._bottomFov = _bottomFov;
    }

    public Double getLeftFov() {
        return _leftFov;
    }

    public void setLeftFov(Double _leftFov) {
        this._leftFov = _leftFov;
    }

    public Double getNear() {
        return _near;
    }

    public void setNear(Double _near) {
        this._near = _near;
    }

    public Double getRightFov() {
        return _rightFov;
    }

    public void setRightFov(Double _rightFov) {
        this._rightFov = _rightFov;
    }

    public Double getTopFov() {
        return _topFov;
    }

    public void setTopFov(Double _topFov) {
        this._topFov = _topFov;
    }
}
