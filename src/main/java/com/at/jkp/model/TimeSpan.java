/*
 * Holds a span's begin and end as raw strings; setters store them unparsed, so either may be null
 * and their order is not checked.
 */
package com.at.jkp.model;

public class TimeSpan extends TimePrimitive {

    protected String _begin;
    protected String _end;

    public TimeSpan(AbstractObject parent) {
        super(parent);
    }

    public String getBegin() {
        return _begin;
    }

    public void setBegin(String begin) {
        _begin = begin;
    }

    public String getEnd() {
        return _end;
    }

    public void setEnd(String end) {
        _end = end;
    }
}
