/*
 * Parses "smooth" or "bounce" case-sensitively; other text gives null and null input throws
 * NullPointerException.
 */
package com.at.jkp.model.gx;

public enum FlyToMode {
    
    SMOOTH,
    BOUNCE;

    public static FlyToMode fromString (String string) {
        return string.equals("smooth")
               ? FlyToMode.SMOOTH :
                 string.equals("bounce")
               ? FlyToMode.BOUNCE :
                 null;
    }
}
