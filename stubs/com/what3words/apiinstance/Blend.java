// Stand-in for the what3words SDK's Blend (one three-word suggestion).
package com.what3words.apiinstance;

import com.what3words.common.LatLng;

public class Blend {

    public String threeWordAddress;
    public String country;
    public String nearestPlace;
    public LatLng latLng;
}
