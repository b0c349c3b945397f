/*
 * Abstract base that Style and StyleMap extend; it only forwards the parent to AbstractObject.
 */
package com.at.jkp.model;

public abstract class StyleSelector extends AbstractObject {

    public StyleSelector(AbstractObject parent) {
        super(parent);
    }
}
