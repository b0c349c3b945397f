/*
 * Abstract base with no members of its own; it only forwards the parent to AbstractObject.
 */
package com.at.jkp.model;

public abstract class SubStyle extends AbstractObject {

    public SubStyle(AbstractObject parent) {
        super(parent);
    }
}
