/*
 * Wraps one href string, set at construction or through setHref, with no check of its form.
 */
package com.at.jkp.model.atom;

import com.at.jkp.model.AbstractObject;

public class Link extends AbstractObject {

    private String _href;

    public Link(AbstractObject parent) {
        super(parent);
    }

    public Link(AbstractObject parent, String href) {
        super(parent);

        _href = href;
    }

    public String getHref() {
        return _href;
    }

    public void setHref(String href) {
        _href = href;
    }
}
