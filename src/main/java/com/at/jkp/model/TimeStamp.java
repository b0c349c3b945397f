/*
 * Holds one instant as an unparsed string, null until setWhen is called.
 */
package com.at.jkp.model;

public class TimeStamp extends TimePrimitive {

    protected String _when;

    public TimeStamp(AbstractObject parent) {
        super(parent);
    }

    public String getWhen() {
        return _when;
    }

    public void setWhen(String when) {
        _when = when;
    }
}
