/*
 * A Feature owning a list of Playlist objects; the list starts empty and getGxPlaylists returns it
 * live for in-place additions.
 */
package com.at.jkp.model.gx;

import com.at.jkp.model.AbstractObject;
import com.at.jkp.model.Feature;

import java.util.ArrayList;

public class Tour extends Feature {

    protected ArrayList<Playlist> _gxPlaylists = new ArrayList<Playlist>();

    public Tour(AbstractObject parent) {
        super(parent);
    }

    public ArrayList<Playlist> getGxPlaylists() {
        return _gxPlaylists;
    }

    public void setGxPlaylists(ArrayList<Playlist> gxPlaylists) {
        _gxPlaylists = gxPlaylists;
    }
}
