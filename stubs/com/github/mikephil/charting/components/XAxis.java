// Stand-in for MPAndroidChart 2.x's XAxis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;

public class XAxis {

    /**
     * This stub has two positions only; MPAndroidChart also has BOTH_SIDED, TOP_INSIDE and
     * BOTTOM_INSIDE.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition _position = XAxisPosition.TOP;
    private XAxisValueFormatter _valueFormatter = null;

    public void setPosition(XAxisPosition position) {
        _position = position;
    }

    public XAxisPosition getPosition() {
        return _position;
    }

    public void setValueFormatter(XAxisValueFormatter valueFormatter) {
        _valueFormatter = valueFormatter;
    }

    public XAxisValueFormatter getValueFormatter() {
        return _valueFormatter;
    }
}
