/*
 * Holds an author's name and an optional Link; the three-argument constructor sets both at once.
 */
package com.at.jkp.model.atom;

import com.at.jkp.model.AbstractObject;

public class Author extends AbstractObject {

    private String  _name;
    private Link    _link;

    /**
     * Leaves name and link null for later setters.
     */
    public Author(AbstractObject parent) {
        super(parent);
    }

    public Author(AbstractObject parent, String name, Link link) {
        super(parent);

        _name = name;
        _link = link;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Link getLink() {
        return _link;
    }

    public void setLink(Link link) {
        _link = link;
    }
}
