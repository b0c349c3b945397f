// Stand-in for Google Play services (places): one place suggested for typed text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {

    String getPlaceId();

    /** The stand-in marks no match, so the style is not used. */
    CharSequence getFullText(CharacterStyle matchStyle);
}
