/*
 * Holds a snippet's text and an optional line limit as plain mutable fields, both null until set;
 * the parent goes straight to the AbstractObject constructor.
 */
package com.at.jkp.model;

public class Snippet extends AbstractObject {

    /**
     * The limit is a boxed Integer, so an unset limit stays null rather than 0.
     */
    private Integer _maxLines = null;
    private String _value = null;

    public Snippet(AbstractObject parent) {
        super(parent);
    }
    
    public Integer getMaxLines() {
        return _maxLines;
    }

    public void setMaxLines(Integer maxLines) {
        _maxLines = maxLines;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }
}
