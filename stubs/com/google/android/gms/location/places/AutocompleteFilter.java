// Stand-in for Google Play services (places): a filter of autocomplete predictions; the stand-in applies none.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
