// Stand-in for MPAndroidChart 2.x's YAxis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis {

    private boolean _drawLabels = true;
    private YAxisValueFormatter _valueFormatter = null;

    public void setDrawLabels(boolean enabled) {
        _drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return _drawLabels;
    }

    public void setValueFormatter(YAxisValueFormatter valueFormatter) {
        _valueFormatter = valueFormatter;
    }

    /**
     * The value as the formatter gives it, or with one decimal without a formatter.
     */
    public String getFormattedLabel(float value) {
        return _valueFormatter == null ? String.format("%.1f", value) : _valueFormatter.getFormattedValue(value, this);
    }
}
