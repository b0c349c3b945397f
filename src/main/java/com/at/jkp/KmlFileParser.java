/*
 * Turns a KML stream into a tree of model objects under a JkpKmlFile, and records the bounding box
 * of the coordinates read on the way. Parsing is a recursive walk over a DOM: parseObject builds
 * an object for each element it knows, and it hands every child to set. set matches that child
 * against the object by the object's type and by the child's name or model type. addChildren and
 * parseExtendedData reuse parseObject to fill lists. One parser instance serves one parse and owns
 * the box that the coordinate branches grow.
 */
package com.at.jkp;

import com.at.jkp.model.AbstractObject;
import com.at.jkp.model.AbstractView;
import com.at.jkp.model.AltitudeMode;
import com.at.jkp.model.BalloonStyle;
import com.at.jkp.model.Camera;
import com.at.jkp.model.Change;
import com.at.jkp.model.ColorMode;
import com.at.jkp.model.ColorStyle;
import com.at.jkp.model.Container;
import com.at.jkp.model.Create;
import com.at.jkp.model.Data;
import com.at.jkp.model.Delete;
import com.at.jkp.model.DisplayMode;
import com.at.jkp.model.Document;
import com.at.jkp.model.ExtendedData;
import com.at.jkp.model.Feature;
import com.at.jkp.model.Folder;
import com.at.jkp.model.Geometry;
import com.at.jkp.model.GroundOverlay;
import com.at.jkp.model.Icon;
import com.at.jkp.model.IconStyle;
import com.at.jkp.model.LabelStyle;
import com.at.jkp.model.LatLonBox;
import com.at.jkp.model.LineString;
import com.at.jkp.model.LineStyle;
import com.at.jkp.model.LinearRing;
import com.at.jkp.model.Link;
import com.at.jkp.model.ListStyle;
import com.at.jkp.model.Location;
import com.at.jkp.model.Model;
import com.at.jkp.model.MultiGeometry;
import com.at.jkp.model.NetworkLink;
import com.at.jkp.model.Overlay;
import com.at.jkp.model.Pair;
import com.at.jkp.model.PhotoOverlay;
import com.at.jkp.model.Placemark;
import com.at.jkp.model.Point;
import com.at.jkp.model.PolyStyle;
import com.at.jkp.model.Polygon;
import com.at.jkp.model.Region;
import com.at.jkp.model.Schema;
import com.at.jkp.model.SchemaData;
import com.at.jkp.model.ScreenOverlay;
import com.at.jkp.model.Snippet;
import com.at.jkp.model.Style;
import com.at.jkp.model.StyleMap;
import com.at.jkp.model.StyleSelector;
import com.at.jkp.model.StyleState;
import com.at.jkp.model.TimePrimitive;
import com.at.jkp.model.TimeSpan;
import com.at.jkp.model.TimeStamp;
import com.at.jkp.model.Units;
import com.at.jkp.model.Update;
import com.at.jkp.model.Vec2;
import com.at.jkp.model.atom.Author;
import com.at.jkp.model.gx.AnimatedUpdate;
import com.at.jkp.model.gx.FlyTo;
import com.at.jkp.model.gx.FlyToMode;
import com.at.jkp.model.gx.LatLonQuad;
import com.at.jkp.model.gx.MultiTrack;
import com.at.jkp.model.gx.PlayMode;
import com.at.jkp.model.gx.Playlist;
import com.at.jkp.model.gx.SoundCue;
import com.at.jkp.model.gx.Tour;
import com.at.jkp.model.gx.TourControl;
import com.at.jkp.model.gx.TourPrimitive;
import com.at.jkp.model.gx.Track;
import com.at.jkp.model.gx.Wait;
import com.at.jkp.utils.BoundingBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a KML document, or the first ".kml" entry of a KMZ archive, into a JkpKmlFile. Elements are
 * matched by the name they are written with, so gx and atom elements need those usual prefixes.
 * Elements that the model doesn't hold, and numbers that don't parse, are skipped.
 */
public class KmlFileParser {

    /**
     * Thrown when the input reads as XML or zip but lacks the needed structure: a ".kml" entry in
     * a KMZ, or a kml root element.
     */
    public static class InvalidKmlFileException extends Exception {
        public InvalidKmlFileException(String message) {
            super(message);
        }
    }

    /**
     * Grows while the tree is walked. Each static parse makes a new parser, so boxes from
     * different files never mix, and that is why the constructor is private.
     */
    private final BoundingBox _boundingBox = new BoundingBox();

    private KmlFileParser() {
    }

    /**
     * try-with-resources closes the stream when parsing ends or throws. Whether the stream is read
     * as KMZ is left to isKmzFile of the JkpKmlFile made from the URL.
     */
    public static JkpKmlFile parse(URL url) throws InvalidKmlFileException, IOException, SAXException, ParserConfigurationException {
        try (InputStream inputStream = url.openStream()) {
            return parse(inputStream, new JkpKmlFile(url));
        }
    }

    public static JkpKmlFile parse(File file) throws InvalidKmlFileException, IOException, SAXException, ParserConfigurationException {
        try (InputStream inputStream = new FileInputStream(file)) {
            return parse(inputStream, new JkpKmlFile(file));
        }
    }

    /**
     * Nothing in this class closes this stream, unlike the URL and File overloads, so the caller
     * must close it.
     */
    public static JkpKmlFile parse(InputStream inputStream, boolean isKmz) throws InvalidKmlFileException, IOException, SAXException, ParserConfigurationException {
        return parse(inputStream, new JkpKmlFile(isKmz));
    }

    private static JkpKmlFile parse(InputStream inputStream, JkpKmlFile kmlFile) throws InvalidKmlFileException, IOException, SAXException, ParserConfigurationException {
        // For KMZ, zip entries are skipped until the first whose name ends in ".kml" in any case,
        // e.g. "doc.KML". The zip stream then replaces the input, so the XML parser reads only
        // that entry's bytes.
        if (kmlFile.isKmzFile()) {
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            ZipEntry entry;
            do {
                entry = zipInputStream.getNextEntry();
                if (entry == null) {
                    // Reached when the archive runs out of entries with no ".kml" among them,
                    // including an empty archive.
                    throw new InvalidKmlFileException("A KMZ file must hold a \".kml\" file.");
                }
            } while (!entry.getName().toLowerCase(Locale.ROOT).endsWith(".kml"));
            inputStream = zipInputStream;
        }

        // The factory keeps its default of not being namespace-aware, so getNodeName returns names
        // with their prefix, such as "gx:Track", and the switch cases rely on that.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // External entities and DTDs are read as empty, so a document pulls in no other file or
        // address.
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        // XML syntax errors surface here as SAXException.
        Element root = builder.parse(inputStream).getDocumentElement();
        // Only the root's name is checked; its attributes and namespace declarations are ignored.
        if (!root.getNodeName().equals("kml")) {
            throw new InvalidKmlFileException("The first node of a KML file must be a \"<kml>\" node.");
        }

        KmlFileParser parser = new KmlFileParser();
        // Top-level objects have no model parent, so they get null. Children of kml that are not
        // Features, such as a stray Style, are parsed and then dropped by the type filter.
        parser.addChildren(root, null, Feature.class, kmlFile.getFeatures());
        // Set only after the whole tree is walked, so the box holds every coordinate that was
        // read.
        kmlFile.setBoundingBox(parser._boundingBox);
        return kmlFile;
    }

    /**
     * Builds the model object that an element names, filled from its attributes and children, or
     * returns null for an element that is no model object.
     */
    private AbstractObject parseObject(Element element, AbstractObject parent) {
        AbstractObject object;
        // The match is case-sensitive on the written name, so "placemark" or "kml:Placemark" falls
        // to default.
        switch (element.getNodeName()) {
            case "Document": object = new Document(parent); break;
            case "Folder": object = new Folder(parent); break;
            case "Placemark": object = new Placemark(parent); break;
            case "NetworkLink": object = new NetworkLink(parent); break;
            case "GroundOverlay": object = new GroundOverlay(parent); break;
            case "PhotoOverlay": object = new PhotoOverlay(parent); break;
            case "ScreenOverlay": object = new ScreenOverlay(parent); break;
            case "gx:Tour": object = new Tour(parent); break;
            case "Point": object = new Point(parent); break;
            case "LineString": object = new LineString(parent); break;
            case "LinearRing": object = new LinearRing(parent); break;
            case "Polygon": object = new Polygon(parent); break;
            case "MultiGeometry": object = new MultiGeometry(parent); break;
            case "Model": object = new Model(parent); break;
            case "gx:Track": object = new Track(parent); break;
            case "gx:MultiTrack": object = new MultiTrack(parent); break;
            case "Style": object = new Style(parent); break;
            case "StyleMap": object = new StyleMap(parent); break;
            case "Pair": object = new Pair(parent); break;
            case "IconStyle": object = new IconStyle(parent); break;
            case "LabelStyle": object = new LabelStyle(parent); break;
            case "LineStyle": object = new LineStyle(parent); break;
            case "PolyStyle": object = new PolyStyle(parent); break;
            case "BalloonStyle": object = new BalloonStyle(parent); break;
            case "ListStyle": object = new ListStyle(parent); break;
            case "Icon": object = new Icon(parent); break;
            case "LatLonBox": object = new LatLonBox(parent); break;
            case "gx:LatLonQuad": object = new LatLonQuad(parent); break;
            // Both spellings build the same type, so gx time primitives are stored like plain
            // ones.
            case "TimeStamp": case "gx:TimeStamp": object = new TimeStamp(parent); break;
            case "TimeSpan": case "gx:TimeSpan": object = new TimeSpan(parent); break;
            case "Camera": object = new Camera(parent); break;
            case "Region": object = new Region(parent); break;
            case "Schema": object = new Schema(parent); break;
            case "SchemaData": object = new SchemaData(parent); break;
            case "gx:Playlist": object = new Playlist(parent); break;
            case "gx:AnimatedUpdate": object = new AnimatedUpdate(parent); break;
            case "gx:FlyTo": object = new FlyTo(parent); break;
            case "gx:SoundCue": object = new SoundCue(parent); break;
            case "gx:TourControl": object = new TourControl(parent); break;
            case "gx:Wait": object = new Wait(parent); break;
            case "Update": object = new Update(parent); break;
            // These three keep values in attributes or text, so they are filled here before the
            // common child loop. A Snippet's value is all of its descendant text, trimmed.
            case "Snippet":
                Snippet snippet = new Snippet(parent);
                // maxLines is parsed as a double and cut to an int: "2.9" gives 2, and a missing
                // attribute gives null.
                snippet.setMaxLines(toInteger(attribute(element, "maxLines")));
                snippet.setValue(element.getTextContent().trim());
                object = snippet;
                break;
            case "hotSpot":
                Vec2 vec2 = new Vec2(parent);
                vec2.setX(toDouble(attribute(element, "x")));
                vec2.setY(toDouble(attribute(element, "y")));
                // Units.fromString is only called when the attribute exists; otherwise the unit
                // stays null.
                vec2.setXUnits(element.hasAttribute("xunits") ? Units.fromString(element.getAttribute("xunits")) : null);
                vec2.setYUnits(element.hasAttribute("yunits") ? Units.fromString(element.getAttribute("yunits")) : null);
                object = vec2;
                break;
            case "Data":
                Data data = new Data(parent);
                data.setName(attribute(element, "name"));
                object = data;
                break;
            default:
                // The caller then treats this element as a plain field of its parent and reads its
                // trimmed text.
                return null;
        }
        // Read for every object kind; an absent attribute gives null.
        object.setId(attribute(element, "id"));
        object.setTargetId(attribute(element, "targetId"));
        // Each child is fully built, recursively and with this object as its parent, before set
        // receives it.
        for (Element child : children(element)) {
            set(object, child, parseObject(child, object));
        }
        return object;
    }

    /**
     * Puts one child element into the object: value is the child as a model object, or null when
     * the child is a plain field or a wrapper.
     */
    private void set(AbstractObject object, Element element, AbstractObject value) {
        // The type tests are not exclusive: an object of several types, such as a Placemark that
        // is also a Feature, runs every branch that matches it.
        String name = element.getNodeName();
        // Text is read only for children that are not model objects, e.g. "<name> Hike </name>"
        // gives "Hike". None of the names tested below is one that parseObject builds, so name
        // branches always get text.
        String text = value == null ? element.getTextContent().trim() : null;

        // Child Features of a Container are appended in document order.
        if (object instanceof Container && value instanceof Feature) {
            ((Container) object).getFeatures().add((Feature) value);
        }
        if (object instanceof Document && value instanceof Schema) {
            ((Document) object).getSchemas().add((Schema) value);
        }
        // Style selectors accumulate, while a later TimePrimitive, view, Region or Snippet
        // replaces an earlier one.
        if (object instanceof Feature) {
            Feature feature = (Feature) object;
            if (value instanceof StyleSelector) feature.getStyleSelectors().add((StyleSelector) value);
            if (value instanceof TimePrimitive) feature.setTimePrimitive((TimePrimitive) value);
            if (value instanceof AbstractView) feature.setAbstractView((AbstractView) value);
            if (value instanceof Region) feature.setRegion((Region) value);
            if (value instanceof Snippet) feature.setSnippet((Snippet) value);
            switch (name) {
                case "name": feature.setName(text); break;
                // Only "1" and "true" count as true, so "0", "false" or "TRUE" all give false.
                case "visibility": feature.setVisibile(toBoolean(text)); break;
                case "open": feature.setOpen(toBoolean(text)); break;
                case "address": feature.setAddress(text); break;
                case "phoneNumber": feature.setPhoneNumber(text); break;
                case "description": feature.setDescription(text); break;
                case "styleUrl": feature.setStyleUrl(text); break;
                // Metadata and ExtendedData are read the same way, with the feature as parent of
                // their children.
                case "Metadata": feature.setMetadata(parseExtendedData(element, feature)); break;
                case "ExtendedData": feature.setExtendedData(parseExtendedData(element, feature)); break;
                // Only the href attribute is kept, and null is passed when the attribute is
                // absent.
                case "atom:link": feature.setAtomLink(new com.at.jkp.model.atom.Link(feature, attribute(element, "href"))); break;
                case "atom:author":
                    Author author = new Author(feature);
                    for (Element child : children(element)) {
                        // Only atom:name is read; other author children are ignored, and a later
                        // atom:name overwrites an earlier one.
                        if (child.getNodeName().equals("atom:name")) author.setName(child.getTextContent().trim());
                    }
                    feature.setAtomAuthor(author);
                    break;
            }
        }
        if (object instanceof Placemark && value instanceof Geometry) {
            ((Placemark) object).setGeometry((Geometry) value);
        }
        if (object instanceof Overlay) {
            Overlay overlay = (Overlay) object;
            if (value instanceof Icon) overlay.setIcon((Icon) value);
            if (name.equals("color")) overlay.setColor(text);
            // "1.5" gives 1, and text that isn't a number gives null.
            if (name.equals("drawOrder")) overlay.setDrawOrder(toInteger(text));
        }
        if (object instanceof GroundOverlay) {
            GroundOverlay groundOverlay = (GroundOverlay) object;
            if (value instanceof LatLonBox) groundOverlay.setLatLonBox((LatLonBox) value);
            if (value instanceof LatLonQuad) groundOverlay.setGxLatLonQuad((LatLonQuad) value);
            if (name.equals("altitude")) groundOverlay.setAltitude(toDouble(text));
            // Both spellings set the same field, and the later one in the document wins.
            if (isAltitudeMode(name)) groundOverlay.setAltitudeMode(AltitudeMode.fromString(text));
        }
        if (object instanceof LatLonBox) {
            LatLonBox latLonBox = (LatLonBox) object;
            switch (name) {
                case "north": latLonBox.setNorth(toDouble(text)); break;
                case "south": latLonBox.setSouth(toDouble(text)); break;
                case "east": latLonBox.setEast(toDouble(text)); break;
                case "west": latLonBox.setWest(toDouble(text)); break;
                case "rotation": latLonBox.setRotation(toDouble(text)); break;
            }
        }
        // Bad tuples are dropped one by one instead of failing the whole quad. These corners do
        // not grow the bounding box.
        if (object instanceof LatLonQuad && name.equals("coordinates")) {
            ArrayList<Location> locations = new ArrayList<Location>();
            for (String tuple : tuples(text)) {
                try {
                    locations.add(Location.fromString(tuple));
                } catch (NumberFormatException e) {
                }
            }
            ((LatLonQuad) object).setCoordinates(locations);
        }
        if (object instanceof Tour && value instanceof Playlist) {
            ((Tour) object).getGxPlaylists().add((Playlist) value);
        }

        // Geometries
        if (object instanceof MultiGeometry && value instanceof Geometry) {
            ((MultiGeometry) object).getGeometry().add((Geometry) value);
        }
        // The raw text is stored as is. It is also parsed as one comma-separated tuple for the
        // box, and a text that doesn't parse is left out of the box.
        if (object instanceof Point && name.equals("coordinates")) {
            ((Point) object).setCoordinates(text);
            addToBoundingBox(text, ",");
        }
        // Every tuple of the ring also grows the box, through coordinates.
        if (object instanceof LinearRing && name.equals("coordinates")) {
            ((LinearRing) object).setCoordinates(coordinates(text));
        }
        // Names that the switch does not list fall through untouched.
        if (object instanceof LineString) {
            LineString lineString = (LineString) object;
            switch (name) {
                case "coordinates": lineString.setCoordinates(coordinates(text)); break;
                case "gx:altitudeOffset": lineString.setGxAltitudeOffset(toDouble(text)); break;
                case "extrude": lineString.setExtrude(toBoolean(text)); break;
                case "tessellate": lineString.setTessellate(toBoolean(text)); break;
                case "gx:drawOrder": lineString.setGxDrawOrder(toInteger(text)); break;
                case "altitudeMode": case "gx:altitudeMode": lineString.setAltitudeMode(AltitudeMode.fromString(text)); break;
            }
        }
        if (object instanceof Polygon) {
            Polygon polygon = (Polygon) object;
            if (name.equals("gx:drawOrder")) polygon.setGxDrawOrder(toInteger(text));
            // Any number of inner rings are appended. The wrapper is not a model object, so its
            // children are parsed here with the polygon as parent.
            if (name.equals("innerBoundaryIs")) addChildren(element, polygon, LinearRing.class, polygon.getInnerBoundaryIs());
            // Only one outer ring is kept: if several LinearRing children appear, the last one
            // wins.
            if (name.equals("outerBoundaryIs")) {
                for (Element child : children(element)) {
                    AbstractObject ring = parseObject(child, polygon);
                    if (ring instanceof LinearRing) polygon.setOuterBoundaryIs((LinearRing) ring);
                }
            }
        }
        if (object instanceof MultiTrack) {
            MultiTrack multiTrack = (MultiTrack) object;
            if (value instanceof Track) multiTrack.getGxTracks().add((Track) value);
            if (name.equals("gx:interpolate")) multiTrack.setGxInterpolate(toBoolean(text));
            if (isAltitudeMode(name)) multiTrack.setAltitudeMode(AltitudeMode.fromString(text));
        }
        if (object instanceof Track) {
            Track track = (Track) object;
            if (value instanceof Model) track.setModel((Model) value);
            switch (name) {
                // Each repeated when, gx:coord or gx:angles child appends to its own list, which
                // is created on first use, in document order.
                case "when": track.setWhen(add(track.getWhen(), text)); break;
                case "gx:coord":
                    track.setGxCoord(add(track.getGxCoord(), text));
                    // gx:coord values are separated by spaces, e.g. "6.86 45.83 4808", unlike the
                    // comma-separated coordinates elements, hence the whitespace separator.
                    addToBoundingBox(text, "\\s+");
                    break;
                case "gx:angles": track.setGxAngles(add(track.getGxAngles(), text)); break;
                case "ExtendedData": track.setExtendedData(parseExtendedData(element, track)); break;
                case "altitudeMode": case "gx:altitudeMode": track.setAltitudeMode(AltitudeMode.fromString(text)); break;
            }
        }

        // Styles
        if (object instanceof Style) {
            Style style = (Style) object;
            if (value instanceof IconStyle) style.setIconStyle((IconStyle) value);
            if (value instanceof LabelStyle) style.setLabelStyle((LabelStyle) value);
            if (value instanceof LineStyle) style.setLineStyle((LineStyle) value);
            if (value instanceof PolyStyle) style.setPolyStyle((PolyStyle) value);
            if (value instanceof BalloonStyle) style.setBalloonStyle((BalloonStyle) value);
            if (value instanceof ListStyle) style.setListStyle((ListStyle) value);
        }
        if (object instanceof StyleMap && value instanceof Pair) {
            ((StyleMap) object).getPairs().add((Pair) value);
        }
        // A Pair may name its style by styleUrl or hold an inline Style, and both are stored if
        // both appear.
        if (object instanceof Pair) {
            Pair pair = (Pair) object;
            if (value instanceof Style) pair.setStyle((Style) value);
            if (name.equals("key")) pair.setKey(StyleState.fromString(text));
            if (name.equals("styleUrl")) pair.setStyleUrl(text);
        }
        if (object instanceof ColorStyle) {
            // Colours are kept as their KML text and are not parsed here.
            if (name.equals("color")) ((ColorStyle) object).setColor(text);
            if (name.equals("colorMode")) ((ColorStyle) object).setColorMode(ColorMode.fromString(text));
        }
        if (object instanceof IconStyle) {
            IconStyle iconStyle = (IconStyle) object;
            if (value instanceof Icon) iconStyle.setIcon((Icon) value);
            if (value instanceof Vec2) iconStyle.setHotSpot((Vec2) value);
            if (name.equals("scale")) iconStyle.setScale(toDouble(text));
            if (name.equals("heading")) iconStyle.setHeading(toDouble(text));
        }
        if (object instanceof LabelStyle && name.equals("scale")) {
            ((LabelStyle) object).setScale(toDouble(text));
        }
        if (object instanceof LineStyle && name.equals("width")) {
            ((LineStyle) object).setWidth(toDouble(text));
        }
        if (object instanceof PolyStyle && name.equals("outline")) {
            ((PolyStyle) object).setOutline(toBoolean(text));
        }
        if (object instanceof BalloonStyle) {
            BalloonStyle balloonStyle = (BalloonStyle) object;
            switch (name) {
                case "bgColor": balloonStyle.setBgColor(text); break;
                case "textColor": balloonStyle.setTextColor(text); break;
                case "text": balloonStyle.setText(text); break;
                case "displayMode": balloonStyle.setDisplayMode(DisplayMode.fromString(text)); break;
            }
        }
        if (object instanceof Link && name.equals("href")) {
            ((Link) object).setHref(text);
        }

        // Times and views
        if (object instanceof TimeStamp && name.equals("when")) {
            ((TimeStamp) object).setWhen(text);
        }
        if (object instanceof TimeSpan) {
            if (name.equals("begin")) ((TimeSpan) object).setBegin(text);
            if (name.equals("end")) ((TimeSpan) object).setEnd(text);
        }
        // A view's time primitive and its gx:ViewerOptions flags are set here; Camera numbers are
        // set in the next branch.
        if (object instanceof AbstractView) {
            AbstractView abstractView = (AbstractView) object;
            if (value instanceof TimePrimitive) abstractView.setTimePrimitive((TimePrimitive) value);
            if (name.equals("gx:ViewerOptions")) {
                for (Element option : children(element)) {
                    // Each option is read from its attributes: any enabled value other than "1" or
                    // "true" gives false, and an unknown name is ignored.
                    Boolean enabled = toBoolean(option.getAttribute("enabled"));
                    switch (option.getAttribute("name")) {
                        case "streetview": abstractView.setStreetViewEnabled(enabled); break;
                        case "historicalimagery": abstractView.setHistoricalImageryEnabled(enabled); break;
                        case "sunlight": abstractView.setSunlightEnabled(enabled); break;
                    }
                }
            }
        }
        if (object instanceof Camera) {
            Camera camera = (Camera) object;
            switch (name) {
                case "longitude": camera.setLongitude(toDouble(text)); break;
                case "latitude": camera.setLatitude(toDouble(text)); break;
                case "altitude": camera.setAltitude(toDouble(text)); break;
                case "heading": camera.setHeading(toDouble(text)); break;
                case "tilt": camera.setTilt(toDouble(text)); break;
                case "roll": camera.setRoll(toDouble(text)); break;
                case "altitudeMode": case "gx:altitudeMode": camera.setAltitudeMode(AltitudeMode.fromString(text)); break;
            }
        }

        // Tours
        if (object instanceof Playlist && value instanceof TourPrimitive) {
            ((Playlist) object).getGxTourPrimitives().add((TourPrimitive) value);
        }
        if (object instanceof AnimatedUpdate) {
            AnimatedUpdate animatedUpdate = (AnimatedUpdate) object;
            if (value instanceof Update) animatedUpdate.setUpdate((Update) value);
            if (name.equals("gx:duration")) animatedUpdate.setGxDuration(toDouble(text));
            if (name.equals("gx:delayedStart")) animatedUpdate.setGxDelayedStart(toDouble(text));
        }
        if (object instanceof FlyTo) {
            FlyTo flyTo = (FlyTo) object;
            // A Camera child of a FlyTo is an AbstractView, so it is stored here.
            if (value instanceof AbstractView) flyTo.setAbstractView((AbstractView) value);
            if (name.equals("gx:duration")) flyTo.setGxDuration(toDouble(text));
            if (name.equals("gx:flyToMode")) flyTo.setGxFlyToMode(FlyToMode.fromString(text));
        }
        if (object instanceof SoundCue) {
            if (name.equals("href")) ((SoundCue) object).setHref(text);
            if (name.equals("gx:delayedStart")) ((SoundCue) object).setGxDelayedStart(toDouble(text));
        }
        if (object instanceof TourControl && name.equals("gx:playMode")) {
            ((TourControl) object).setGxPlayMode(PlayMode.fromString(text));
        }
        if (object instanceof Wait && name.equals("gx:duration")) {
            ((Wait) object).setGxDuration(toDouble(text));
        }
        if (object instanceof Update) {
            Update update = (Update) object;
            switch (name) {
                case "targetHref": update.setTargetHref(text); break;
                // Change and Create collect model objects of any kind, while Delete collects only
                // Features. Each is added to the modifications in document order, and its children
                // get the Update, not the Change, as parent.
                case "Change":
                    Change change = new Change(update);
                    addChildren(element, update, AbstractObject.class, change.getElements());
                    update.getModifications().add(change);
                    break;
                case "Create":
                    Create create = new Create(update);
                    addChildren(element, update, AbstractObject.class, create.getElements());
                    update.getModifications().add(create);
                    break;
                case "Delete":
                    Delete delete = new Delete(update);
                    addChildren(element, update, Feature.class, delete.getElements());
                    update.getModifications().add(delete);
                    break;
            }
        }
        if (object instanceof Data && name.equals("value")) {
            ((Data) object).setValue(text);
        }
    }

    /**
     * The children get the owner as parent, not the ExtendedData. Elements that are neither Data
     * nor SchemaData, unknown ones included, are kept as raw DOM elements in otherData.
     */
    private ExtendedData parseExtendedData(Element element, AbstractObject parent) {
        ExtendedData extendedData = new ExtendedData(parent);
        for (Element child : children(element)) {
            AbstractObject value = parseObject(child, parent);
            if (value instanceof Data) extendedData.getData().add((Data) value);
            else if (value instanceof SchemaData) extendedData.getSchemaData().add((SchemaData) value);
            else extendedData.getOtherData().add(child);
        }
        return extendedData;
    }

    /**
     * Adds to list each child of element that parses to a model object of the given type.
     */
    private <T> void addChildren(Element element, AbstractObject parent, Class<T> type, ArrayList<T> list) {
        // Children of other types are built and then dropped, but any coordinates inside them have
        // already grown the bounding box.
        for (Element child : children(element)) {
            AbstractObject object = parseObject(child, parent);
            if (type.isInstance(object)) list.add(type.cast(object));
        }
    }

    /**
     * The tuples of a coordinates element, each one also added to the bounding box.
     */
    private ArrayList<String> coordinates(String text) {
        ArrayList<String> coordinates = tuples(text);
        for (String tuple : coordinates) {
            addToBoundingBox(tuple, ",");
        }
        return coordinates;
    }

    /**
     * A tuple that doesn't parse leaves the box unchanged instead of stopping the parse.
     */
    private void addToBoundingBox(String tuple, String separatorRegex) {
        try {
            Location location = Location.fromString(tuple, separatorRegex);
            _boundingBox.add(location.getLatitude(), location.getLongitude());
        } catch (NumberFormatException e) {
        }
    }

    /**
     * A text that starts with whitespace gives an empty first piece, e.g. " 1,2 3,4" splits into
     * "", "1,2" and "3,4"; the empty check drops it.
     */
    private static ArrayList<String> tuples(String text) {
        ArrayList<String> tuples = new ArrayList<String>();
        for (String tuple : text.split("\\s+")) {
            if (!tuple.isEmpty()) tuples.add(tuple);
        }
        return tuples;
    }

    /**
     * The list is created on first use, so a field that never appears stays null rather than
     * empty.
     */
    private static ArrayList<String> add(ArrayList<String> list, String value) {
        if (list == null) list = new ArrayList<String>();
        list.add(value);
        return list;
    }

    private static boolean isAltitudeMode(String name) {
        return name.equals("altitudeMode") || name.equals("gx:altitudeMode");
    }

    /**
     * Only element nodes are kept; text, comments and CDATA between children are skipped.
     */
    private static ArrayList<Element> children(Element element) {
        ArrayList<Element> children = new ArrayList<Element>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) children.add((Element) nodes.item(i));
        }
        return children;
    }

    /**
     * getAttribute would give "" for a missing attribute; hasAttribute turns that case into null.
     */
    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * Exact and case-sensitive: " 1" or "TRUE" gives false. Callers pass trimmed text or attribute
     * values, never null.
     */
    private static Boolean toBoolean(String text) {
        return text.equals("1") || text.equals("true");
    }

    /**
     * Both null and unparsable text give null, e.g. "abc" gives null and "12.5" gives 12.5.
     * Double.valueOf also accepts "NaN" and "Infinity".
     */
    private static Double toDouble(String text) {
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Parsed as a double, then cut toward zero: "3.9" gives 3, "-3.9" gives -3, and "7" gives 7.
     */
    private static Integer toInteger(String text) {
        Double value = toDouble(text);
        return value == null ? null : value.intValue();
    }
}
