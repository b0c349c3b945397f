// Stand-in for Google Play services (maps): told once, on the main thread, when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
