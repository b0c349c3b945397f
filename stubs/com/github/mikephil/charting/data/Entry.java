// Stand-in for MPAndroidChart 2.x's Entry (a value at an x index).
package com.github.mikephil.charting.data;

public class Entry {

    private float _val;
    private int _xIndex;

    public Entry(float val, int xIndex) {
        _val = val;
        _xIndex = xIndex;
    }

    public float getVal() {
        return _val;
    }

    public int getXIndex() {
        return _xIndex;
    }
}
