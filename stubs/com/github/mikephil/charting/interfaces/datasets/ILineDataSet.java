// Stand-in for MPAndroidChart 2.x's ILineDataSet.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Much smaller than the library's interface.
 */
public interface ILineDataSet {

    List<Entry> getEntries();

    String getLabel();

    int getColor();

    int getHighLightColor();

    boolean isDrawCirclesEnabled();
}
