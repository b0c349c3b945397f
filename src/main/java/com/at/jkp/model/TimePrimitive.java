package com.at.jkp.model;

/**
 * Abstract base with no members of its own; it only forwards the parent to AbstractObject.
 */
public abstract class TimePrimitive extends AbstractObject {

    public TimePrimitive(AbstractObject parent) {
        super(parent);
    }
}
