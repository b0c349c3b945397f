// Stand-in for MPAndroidChart 2.x's ViewPortHandler (the chart's content area).
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF _contentRect = new RectF();

    public RectF getContentRect() {
        return _contentRect;
    }
}
