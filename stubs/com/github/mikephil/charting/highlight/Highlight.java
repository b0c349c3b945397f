// Stand-in for MPAndroidChart 2.x's Highlight (a highlighted x index in one data set).
package com.github.mikephil.charting.highlight;

public class Highlight {

    private int _xIndex;
    private int _dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        _xIndex = xIndex;
        _dataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return _xIndex;
    }

    public int getDataSetIndex() {
        return _dataSetIndex;
    }
}
