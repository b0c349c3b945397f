/*
 * Orders live Google Maps ground overlays, polygons and polylines by their float z-index, with
 * nulls first and then ascending z-index. This is the same ordering rule as the info-object
 * comparator. An object of any other type gets no z-index and sorts before one that has it.
 */
package com.at.gmkl.utils;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.Comparator;

/**
 * Compare zindex between two Google Maps objects
 */
public class GoogleMapsObjectZIndexComparator implements Comparator<Object> {

    @Override
    public int compare(Object googleMapsObject1, Object googleMapsObject2) {
        int result = 0;

        // Two null objects leave result at 0.
        if (googleMapsObject1 != null || googleMapsObject2 != null) {
            if (googleMapsObject1 == null) {
                result = -1;
            }
            else if (googleMapsObject2 == null) {
                result = 1;
            }
            else {
                // Boxed so that an unmatched type leaves null; the Maps getters return a primitive
                // float, which is autoboxed here.
                Float zIndex1 = null;
                Float zIndex2 = null;

                if(googleMapsObject1 instanceof GroundOverlay) {
                    zIndex1 = ((GroundOverlay) googleMapsObject1).getZIndex();
                }
                else if(googleMapsObject1 instanceof Polygon) {
                    zIndex1 = ((Polygon) googleMapsObject1).getZIndex();
                }
                else if(googleMapsObject1 instanceof Polyline) {
                    zIndex1 = ((Polyline) googleMapsObject1).getZIndex();
                }

                if(googleMapsObject2 instanceof GroundOverlay) {
                    zIndex2 = ((GroundOverlay) googleMapsObject2).getZIndex();
                }
                else if(googleMapsObject2 instanceof Polygon) {
                    zIndex2 = ((Polygon) googleMapsObject2).getZIndex();
                }
                else if(googleMapsObject2 instanceof Polyline) {
                    zIndex2 = ((Polyline) googleMapsObject2).getZIndex();
                }

                // Unknown z-indexes sort first, and two unknowns compare equal.
                if (zIndex1 != null || zIndex2 != null) {
                    if (zIndex1 == null) {
                        result = -1;
                    }
                    else if (zIndex2 == null) {
                        result = 1;
                    }
                    else {
                        // compareTo yields only the order, never a truncated difference; e.g. 1.5
                        // against 2.0 gives a negative result, so the first object sorts earlier.
                        result = zIndex1.compareTo(zIndex2);
                    }
                }
            }
        }
        return result;
    }
}
