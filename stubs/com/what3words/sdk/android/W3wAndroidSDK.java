// Stand-in for the what3words Android SDK; it reaches no what3words server.
package com.what3words.sdk.android;

import com.what3words.apiinstance.Blend;
import com.what3words.apiinstance.W3wPosition;
import com.what3words.common.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Without the what3words service no three-word address is known: reverseGeocode gives null and
 * standardBlend gives no suggestion.
 */
public class W3wAndroidSDK {

    public W3wPosition reverseGeocode(LatLng latLng) {
        return null;
    }

    public List<Blend> standardBlend(String input, LatLng focus) {
        return new ArrayList<>();
    }
}
