// Stand-in for MPAndroidChart 2.x's LineDataSet.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    private List<Entry> _entries;
    private String _label;
    private int _color = Color.rgb(140, 234, 255);
    private int _highLightColor = Color.rgb(255, 187, 115);
    private boolean _drawCircles = true;

    public LineDataSet(List<Entry> entries, String label) {
        _entries = entries;
        _label = label;
    }

    public void setColor(int color) {
        _color = color;
    }

    /**
     * Only used by cubic drawing, which is off: the line is drawn straight between points.
     */
    public void setCubicIntensity(float intensity) {
    }

    public void setDrawCircles(boolean enabled) {
        _drawCircles = enabled;
    }

    public void setHighLightColor(int color) {
        _highLightColor = color;
    }

    @Override
    public List<Entry> getEntries() {
        return _entries;
    }

    @Override
    public String getLabel() {
        return _label;
    }

    @Override
    public int getColor() {
        return _color;
    }

    @Override
    public int getHighLightColor() {
        return _highLightColor;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return _drawCircles;
    }
}
