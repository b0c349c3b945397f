// Stand-in for MPAndroidChart 2.x's LineData (x values as strings, one per x index, and the data sets).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {

    private List<String> _xVals;
    private List<ILineDataSet> _dataSets;
    private boolean _drawValues = true;

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        _xVals = xVals;
        _dataSets = dataSets;
    }

    public void setDrawValues(boolean enabled) {
        _drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return _drawValues;
    }

    public List<String> getXVals() {
        return _xVals;
    }

    public List<ILineDataSet> getDataSets() {
        return _dataSets;
    }
}
