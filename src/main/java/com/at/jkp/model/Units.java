/*
 * Converts three unit names between text and constants; fromString and toString are inverses for
 * the spellings listed.
 */
package com.at.jkp.model;

public enum Units {

    FRACTION,
    PIXELS,
    INSET_PIXELS;

    /**
     * Matching is case-sensitive; unknown text returns null and null input throws
     * NullPointerException.
     */
    public static Units fromString(String string) {
        return string.equals("fraction")
                ? FRACTION :
                string.equals("pixels")
                ? PIXELS :
                string.equals("insetPixels")
                ? INSET_PIXELS :
                null;
    }

    @Override
    public String toString() {
        switch (this) {
            case PIXELS:
                return "pixels";
            case INSET_PIXELS:
                return "insetPixels";
            // The default label falls through to FRACTION, so the switch returns a value on every
            // path.
            default:
            case FRACTION:
                return "fraction";
        }
    }
}
