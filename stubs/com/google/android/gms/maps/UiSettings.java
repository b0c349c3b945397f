// Stand-in for Google Play services (maps): the map's own controls, none of which the stand-in draws.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean _compassEnabled = true;
    private boolean _mapToolbarEnabled = true;

    UiSettings() {
    }

    public boolean isCompassEnabled() {
        return _compassEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        _compassEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return _mapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        _mapToolbarEnabled = enabled;
    }
}
