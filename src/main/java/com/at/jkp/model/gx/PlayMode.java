/*
 * Parses only "pause"; other text yields null, null input throws.
 */
package com.at.jkp.model.gx;

public enum PlayMode {
    
    PAUSE;

    public static PlayMode fromString(String string) {
        return string.equals("pause")
               ? PlayMode.PAUSE :
               null;
    }
}
