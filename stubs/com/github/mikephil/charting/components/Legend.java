// Stand-in for MPAndroidChart 2.x's Legend.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean _enabled = true;

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isEnabled() {
        return _enabled;
    }
}
