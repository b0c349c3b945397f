/*
 * Maps the exact strings "normal" and "highlight" to constants, case-sensitively.
 */
package com.at.jkp.model;

public enum StyleState {

    NORMAL,
            HIGHLIGHT;

    /**
     * Unknown text returns null; a null argument throws NullPointerException because equals is
     * called on it.
     */
    public static StyleState fromString(String string) {
        return string.equals("normal")
                ? StyleState.NORMAL :
                string.equals("highlight") ? StyleState.HIGHLIGHT :
                null;
    }
}
