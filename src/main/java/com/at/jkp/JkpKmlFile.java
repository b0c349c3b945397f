/*
 * Holds the result of parsing a KML source: its top-level features, an optional bounding box and
 * whether the source was a KMZ archive. The constructors set only the KMZ flag, taking it from a
 * file, from a URL or as a given value. Features start as an empty list and the box starts null
 * until the setters are called.
 */
package com.at.jkp;

import com.at.jkp.model.Feature;
import com.at.jkp.utils.BoundingBox;
import com.at.jkp.utils.Utils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class JkpKmlFile {
    protected ArrayList<Feature> _features = new ArrayList<>();
    protected BoundingBox _boundingBox = null;
    protected boolean _isKmzFile = false;

    
    public JkpKmlFile(File sourceFile) {
        _isKmzFile = Utils.isKmz(sourceFile);
    }
    
    public JkpKmlFile(URL sourceUrl) {
        _isKmzFile = Utils.isKmz(sourceUrl);
    }
    
    public JkpKmlFile(boolean isKmzFile) {
        _isKmzFile = isKmzFile;
    }
    
    /**
     * Returns the stored list itself, so additions made by the caller change this file's features.
     */
    public ArrayList<Feature> getFeatures() {
        return _features;
    }
    
    public void setFeatures(ArrayList<Feature> features) {
        _features = features;
    }
    
    public BoundingBox getBoundingBox() {
        return _boundingBox;
    }
    
    public void setBoundingBox(BoundingBox boundingBox) {
        _boundingBox = boundingBox;
    }
    
    public boolean isKmzFile() {
        return _isKmzFile;
    }
}
