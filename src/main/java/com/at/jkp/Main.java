/*
 * Command-line check of the KML parser: it parses one remote KMZ sample, then walks the resulting
 * feature tree and prints each node indented by its depth. Printing recurses through containers,
 * tour playlists and multi-geometries, and each level adds two spaces. Each print method rebuilds
 * its own indent string from the depth it is given. Parse and network failures are logged, not
 * rethrown, so the program ends normally either way.
 */
package com.at.jkp;

import com.at.jkp.model.Container;
import com.at.jkp.model.Document;
import com.at.jkp.model.Feature;
import com.at.jkp.model.Folder;
import com.at.jkp.model.Geometry;
import com.at.jkp.model.GroundOverlay;
import com.at.jkp.model.LineString;
import com.at.jkp.model.LinearRing;
import com.at.jkp.model.Model;
import com.at.jkp.model.MultiGeometry;
import com.at.jkp.model.NetworkLink;
import com.at.jkp.model.PhotoOverlay;
import com.at.jkp.model.Placemark;
import com.at.jkp.model.Point;
import com.at.jkp.model.Polygon;
import com.at.jkp.model.ScreenOverlay;
import com.at.jkp.model.gx.AnimatedUpdate;
import com.at.jkp.model.gx.FlyTo;
import com.at.jkp.model.gx.Playlist;
import com.at.jkp.model.gx.SoundCue;
import com.at.jkp.model.gx.Tour;
import com.at.jkp.model.gx.TourControl;
import com.at.jkp.model.gx.TourPrimitive;
import com.at.jkp.model.gx.Wait;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        Main main = new Main();
        main.test();
    }
    
    private void test() {
        try {
            // Remote sample archive, so the run needs network access.
            URL url = new URL("http://kml-samples.googlecode.com/svn/trunk/kml/time/time-stamp-point.kmz");
            // The four exception types caught below are what this call and the URL constructor can
            // raise.
            JkpKmlFile kmlFile = KmlFileParser.parse(url);
            
            // Only top-level features are looped here; nested ones are reached through the
            // recursion in printFeature.
            for(Feature feature : kmlFile.getFeatures()) {
                printFeature(feature);
            }
            // Prints "null" when the parser never set a box, since the field starts null.
            System.out.println("Bounding box : " + kmlFile.getBoundingBox());
            System.out.println("Is KMZ file : " + kmlFile.isKmzFile());
        } catch (KmlFileParser.InvalidKmlFileException | SAXException | ParserConfigurationException | IOException ex) {
            // Logged under the parser's class name with no message, so only the exception text
            // identifies the failure.
            Logger.getLogger(KmlFileParser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    
    
    private void printFeature(Feature feature) {
        printFeature(0, feature);
    }
    
    /**
     * Depth 0 prints with no indent and depth 2 with four spaces; the indent is rebuilt by
     * concatenation on every call.
     */
    private void printFeature(int space, Feature feature) {
        String spaceString = "";
        for(int i = 0; i < space; i++) {
            spaceString += "  ";
        }
        
        // Containers print only a heading and then their children. Document and Folder are tested
        // by separate ifs, so a container that is neither prints no heading, only its children. A
        // feature matching none of the branches below prints nothing.
        if(feature instanceof Container) {
            if(feature instanceof Document) {
                System.out.println(spaceString + "--> Document : ");
            }
            if(feature instanceof Folder) {
                System.out.println(spaceString + "--> Folder : ");
            }
            
            // Each child gets depth + 1, so a folder inside a document is indented two spaces
            // further than the document.
            for(Feature f : ((Container)feature).getFeatures()) {
                printFeature(space + 1, f);
            }
        }
        else if(feature instanceof Tour) {
            // Tours print id and name, then each playlist one level deeper.
            Tour t = (Tour)feature;
            System.out.println(spaceString + "--> Tour : ");
            System.out.println(spaceString + "- id : " + t.getId());
            System.out.println(spaceString + "- name : " + t.getName());
            
            for(Playlist p : t.getGxPlaylists()) {
                printPlaylist(space + 1, p);
            }
        }
        else if(feature instanceof NetworkLink) {
            NetworkLink n = (NetworkLink)feature;
            System.out.println(spaceString + "--> NetworkLink : ");
            System.out.println(spaceString + "- id : " + n.getId());
            System.out.println(spaceString + "- name : " + n.getName());
        }
        else if(feature instanceof Placemark) {
            Placemark p = ((Placemark)feature);
            System.out.println(spaceString + "--> Placemark : ");
            System.out.println(spaceString + "- id : " + p.getId());
            System.out.println(spaceString + "- name : " + p.getName());
            
            // Geometry prints one level below its placemark; a null geometry matches no instanceof
            // check in printGeometry and prints nothing.
            printGeometry(space + 1, p.getGeometry());
        }
        else if(feature instanceof PhotoOverlay) {
            PhotoOverlay po = (PhotoOverlay)feature;
            System.out.println(spaceString + "--> PhotoOverlay : ");
            System.out.println(spaceString + "- id : " + po.getId());
            System.out.println(spaceString + "- name : " + po.getName());
        }
        else if(feature instanceof ScreenOverlay) {
            ScreenOverlay so = (ScreenOverlay)feature;
            System.out.println(spaceString + "--> ScreenOverlay : ");
            System.out.println(spaceString + "- id : " + so.getId());
            System.out.println(spaceString + "- name : " + so.getName());
        }
        else if(feature instanceof GroundOverlay) {
            GroundOverlay go = (GroundOverlay)feature;
            System.out.println(spaceString + "--> GroundOverlay : ");
            System.out.println(spaceString + "- id : " + go.getId());
            System.out.println(spaceString + "- name : " + go.getName());
            System.out.println(spaceString + "- drawOrder : " + go.getDrawOrder());
        }
    }
    
    /**
     * Uses the same indent rule as printFeature. MultiGeometry recurses into its members;
     * LineString and Polygon print a point count and the raw coordinate list. Other kinds print
     * only their type name.
     */
    private void printGeometry(int space, Geometry geometry) {
        String spaceString = "";
        for(int i = 0; i < space; i++) {
            spaceString += "  ";
        }
        
        if(geometry instanceof MultiGeometry) {
            System.out.println(spaceString + "--> MultiGeometry :");
            
            for(Geometry g : ((MultiGeometry)geometry).getGeometry()) {
                printGeometry(space + 1, g);
            }
        }
        else if(geometry instanceof Point) {
            System.out.println(spaceString + "--> Point");
        }
        else if(geometry instanceof LineString) {
            LineString ls = (LineString)geometry;
            // The printed count is the size of this string list, e.g. three entries give "(3
            // points)".
            ArrayList<String> coordinates = ls.getCoordinates();
            
            System.out.println(spaceString + "--> LineString");
            System.out.println(spaceString + "- coordinates (" + coordinates.size() + " points) : ");
            System.out.println(spaceString + coordinates);
            
        }
        else if(geometry instanceof LinearRing) {
            System.out.println(spaceString + "--> LinearRing");
        }
        else if(geometry instanceof Polygon) {
            Polygon p = (Polygon)geometry;
            // Only the outer boundary ring's coordinates are listed.
            ArrayList<String> coordinates = p.getOuterBoundaryIs().getCoordinates();
            
            System.out.println(spaceString + "--> Polygon");
            System.out.println(spaceString + "- outerBoundary (" + coordinates.size() + " points) : ");
            System.out.println(spaceString + coordinates);
        }
        else if(geometry instanceof Model) {
            System.out.println(spaceString + "--> Model");
        }
    }
    
    
    
    /**
     * Prints a heading at the given depth and then each tour primitive one level deeper.
     */
    private void printPlaylist(int space, Playlist playlist) {
        String spaceString = "";
        for(int i = 0; i < space; i++) {
            spaceString += "  ";
        }
        
        System.out.println(spaceString + "--> Playlist");
        for(TourPrimitive tp : playlist.getGxTourPrimitives()) {
            printTourPrimitive(space + 1, tp);
        }
    }
    
    /**
     * Each primitive type prints its id, its target id and the gx fields particular to that type;
     * a type matching no branch prints nothing.
     */
    private void printTourPrimitive(int space, TourPrimitive tourPrimitive) {
        String spaceString = "";
        for(int i = 0; i < space; i++) {
            spaceString += "  ";
        }
        
        if(tourPrimitive instanceof AnimatedUpdate) {
            AnimatedUpdate a = (AnimatedUpdate)tourPrimitive;
            System.out.println(spaceString + "--> AnimatedUpdate : ");
            System.out.println(spaceString + "- id : " + a.getId());
            System.out.println(spaceString + "- targetId : " + a.getTargetId());
            System.out.println(spaceString + "- gx:delayedStart : " + a.getGxDelayedStart());
            System.out.println(spaceString + "- gx:duration : " + a.getGxDuration());
        }
        else if(tourPrimitive instanceof FlyTo) {
            FlyTo f = (FlyTo)tourPrimitive;
            System.out.println(spaceString + "--> FlyTo : ");
            System.out.println(spaceString + "- id : " + f.getId());
            System.out.println(spaceString + "- targetId : " + f.getTargetId());
            System.out.println(spaceString + "- gx:duration : " + f.getGxDuration());
            System.out.println(spaceString + "- gx:flyToMode : " + f.getGxFlyToMode());
        }
        else if(tourPrimitive instanceof SoundCue) {
            SoundCue s = (SoundCue)tourPrimitive;
            System.out.println(spaceString + "--> SoundCue : ");
            System.out.println(spaceString + "- id : " + s.getId());
            System.out.println(spaceString + "- targetId : " + s.getTargetId());
            System.out.println(spaceString + "- gx:delayedStart : " + s.getGxDelayedStart());
            System.out.println(spaceString + "- href : " + s.getHref());
        }
        else if(tourPrimitive instanceof TourControl) {
            TourControl t = (TourControl)tourPrimitive;
            System.out.println(spaceString + "--> TourControl : ");
            System.out.println(spaceString + "- id : " + t.getId());
            System.out.println(spaceString + "- targetId : " + t.getTargetId());
            System.out.println(spaceString + "- gx:playMode : " + t.getGxPlayMode());
        }
        else if(tourPrimitive instanceof Wait) {
            Wait w = (Wait)tourPrimitive;
            System.out.println(spaceString + "--> Wait : ");
            System.out.println(spaceString + "- id : " + w.getId());
            System.out.println(spaceString + "- targetId : " + w.getTargetId());
            System.out.println(spaceString + "- gx:duration : " + w.getGxDuration());
        }
    }

}
