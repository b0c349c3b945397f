/*
 * Parses four refresh-mode strings into constants, case-sensitively.
 */
package com.at.jkp.model;

public enum ViewRefreshMode {

    NEVER,
    ON_REQUEST,
    ON_STOP,
    ON_REGION;

    /**
     * Unknown text such as "onstop" returns null; null input throws NullPointerException since
     * equals is called on it.
     */
    public static ViewRefreshMode fromString(String string) {
        return string.equals("never")
                ? NEVER :
                string.equals("onRequest")
                ? ON_REQUEST :
                string.equals("onStop")
                ? ON_STOP :
                string.equals("onRegion")
                ? ON_REGION :
                null;
    }
}
