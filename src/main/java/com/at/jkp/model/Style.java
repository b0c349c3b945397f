/*
 * Groups up to six optional sub-style objects under one style node, each in its own field with a
 * plain getter and setter.
 */
package com.at.jkp.model;

public class Style extends StyleSelector {

    /**
     * Every sub-style starts null, so callers must null-check each getter; setters replace the
     * reference and do not touch the given object's parent.
     */
    protected IconStyle _iconStyle = null;
    protected LabelStyle _labelStyle = null;
    protected LineStyle _lineStyle = null;
    protected PolyStyle _polyStyle = null;
    protected BalloonStyle _balloonStyle = null;
    protected ListStyle _listStyle = null;

    /**
     * The parent is passed up through StyleSelector to AbstractObject; no sub-styles are created
     * here.
     */
    public Style(AbstractObject parent) {
        super(parent);
    }

    public IconStyle getIconStyle() {
        return _iconStyle;
    }

    public void setIconStyle(IconStyle iconStyle) {
        _iconStyle = iconStyle;
    }

    public LabelStyle getLabelStyle() {
        return _labelStyle;
    }

    public void setLabelStyle(LabelStyle labelStyle) {
        _labelStyle = labelStyle;
    }

    public LineStyle getLineStyle() {
        return _lineStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        _lineStyle = lineStyle;
    }

    public PolyStyle getPolyStyle() {
        return _polyStyle;
    }

    public void setPolyStyle(PolyStyle polyStyle) {
        _polyStyle = polyStyle;
    }

    public BalloonStyle getBalloonStyle() {
        return _balloonStyle;
    }

    public void setBalloonStyle(BalloonStyle balloonStyle) {
        _balloonStyle = balloonStyle;
    }

    public ListStyle getListStyle() {
        return _listStyle;
    }

    public void setListStyle(ListStyle listStyle) {
        _listStyle = listStyle;
    }
}
