/*
 * Orders ground overlay, polygon and polyline info objects by their integer z-index, so that lower
 * values sort first. Null objects sort before non-null ones. A missing z-index also sorts before a
 * known one. An object of any other type counts as having no z-index.
 */
package com.at.gmkl.utils;

import com.at.gmkl.model.GroundOverlayInfos;
import com.at.gmkl.model.PolygonInfos;
import com.at.gmkl.model.PolylineInfos;

import java.util.Comparator;

/**
 * Compare zindex between two featureInfos
 */
public class FeatureInfosZIndexComparator implements Comparator<Object> {

    @Override
    public int compare(Object featureInfos1, Object featureInfos2) {
        int result = 0;

        // Two nulls skip this block and keep result 0, so they compare equal.
        if (featureInfos1 != null || featureInfos2 != null) {
            if (featureInfos1 == null) {
                result = -1;
            }
            else if (featureInfos2 == null) {
                result = 1;
            }
            else {
                // Each z-index stays null when its object is none of the three handled types.
                Integer zIndex1 = null;
                Integer zIndex2 = null;

                if(featureInfos1 instanceof GroundOverlayInfos) {
                    zIndex1 = ((GroundOverlayInfos)featureInfos1).getZIndex();
                }
                else if(featureInfos1 instanceof PolygonInfos) {
                    zIndex1 = ((PolygonInfos)featureInfos1).getZIndex();
                }
                else if(featureInfos1 instanceof PolylineInfos) {
                    zIndex1 = ((PolylineInfos)featureInfos1).getZIndex();
                }

                if(featureInfos2 instanceof GroundOverlayInfos) {
                    zIndex2 = ((GroundOverlayInfos)featureInfos2).getZIndex();
                }
                else if(featureInfos2 instanceof PolygonInfos) {
                    zIndex2 = ((PolygonInfos)featureInfos2).getZIndex();
                }
                else if(featureInfos2 instanceof PolylineInfos) {
                    zIndex2 = ((PolylineInfos)featureInfos2).getZIndex();
                }

                // A known z-index sorts after an unknown one, and two unknowns compare equal with
                // 0.
                if (zIndex1 != null || zIndex2 != null) {
                    if (zIndex1 == null) {
                        result = -1;
                    }
                    else if (zIndex2 == null) {
                        result = 1;
                    }
                    else {
                        // The sign of the difference gives the order; e.g. z-indexes 3 and 7 give
                        // -4, placing the first object earlier.
                        result = zIndex1 - zIndex2;
                    }
                }
            }
        }
        return result;
    }
}
