/*
 * Converts KML to GPX and GPX to KMZ, and parses GPX into a plain object model. convertToGpx
 * parses the KML with KmlFileParser and walks its features recursively: containers are flattened
 * and each placemark is routed by geometry type into wpt, rte or trk elements of a new GPX DOM,
 * which is then written to the destination file. convertToKmz first calls parse, then turns each
 * track segment and each route into a polyline description and each waypoint into a marker, and
 * zips the resulting KML as doc.kml. parse reads the top-level elements with XPath and nested ones
 * with per-child name switches, so a bad child is printed and skipped while the rest still load.
 * Every time value is read and written through the shared DATE_FORMAT.
 */
package com.at.ewalk.utils;

import com.at.gmkl.model.KmlFileInfos;
import com.at.gmkl.model.MarkerInfos;
import com.at.gmkl.model.PolylineInfos;
import com.at.jkp.JkpKmlFile;
import com.at.jkp.KmlFileParser;
import com.at.jkp.model.Container;
import com.at.jkp.model.Data;
import com.at.jkp.model.Feature;
import com.at.jkp.model.Geometry;
import com.at.jkp.model.LineString;
import com.at.jkp.model.Location;
import com.at.jkp.model.MultiGeometry;
import com.at.jkp.model.Placemark;
import com.at.jkp.model.Snippet;
import com.at.jkp.model.gx.MultiTrack;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings({"unused", "WeakerAccess"})
public class GpxHelper {

  // The trailing Z means UTC, so times are read and written in UTC. This one instance is shared by
  // every parse and format call in this class.
  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
  static { DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC")); }

  // Builds a GPX 1.1 document from a KML file and writes it to destinationFile. The DOM is
  // assembled completely in memory and only serialized at the end, so nothing is written if
  // parsing or conversion throws first. The creator string is copied unchanged into the root
  // element.
  @SuppressWarnings("SameParameterValue")
  public static void convertToGpx(File sourceFile, File destinationFile, String creator) throws KmlFileParser.InvalidKmlFileException, ParserConfigurationException, SAXException, IOException, TransformerException {
    // Checked up front so that a missing input fails with a clear message before any XML machinery
    // is set up.
    if (!sourceFile.exists())
      throw new IllegalArgumentException("The KML file does not exist: " + sourceFile.getAbsolutePath());
    
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    Document doc = docBuilder.newDocument();
    
    Element root = doc.createElement("gpx");
    root.setAttribute("version", "1.1");
    root.setAttribute("creator", creator);
    doc.appendChild(root);
    
    // Each top-level feature is handed to addFeature, which appends to root in document order, so
    // the output keeps the KML order of placemarks.
    JkpKmlFile kmlFile = KmlFileParser.parse(sourceFile);
    for (Feature feature : kmlFile.getFeatures())
      addFeature(doc, root, feature);
    
    // A transformer with default settings copies the DOM to the stream as-is; no indentation or
    // output properties are configured.
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    Transformer transformer = transformerFactory.newTransformer();
    DOMSource source = new DOMSource(doc);
    
    StreamResult result = null;
    try {
      result = new StreamResult(new FileOutputStream(destinationFile));
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    
    transformer.transform(source, result);
  }

  // Recurses through containers in order, flattening any nesting depth into the single GPX root.
  // Placemarks go to addGeometry, and features that are neither containers nor placemarks produce
  // no output.
  private static void addFeature(Document doc, Element root, Feature feature) {
    if (feature instanceof Container)
      for (Feature f : ((Container) feature).getFeatures())
        addFeature(doc, root, f);
    else if (feature instanceof Placemark) {
      Placemark placemark = (Placemark) feature;
      addGeometry(doc, root, placemark, placemark.getGeometry());
    }
  }

  // Dispatches one placemark geometry to the matching writer. MultiGeometry children recurse with
  // the same placemark, so each child output carries that placemark's name and description. A gx
  // MultiTrack becomes one trk with one trkseg per inner track, a Point becomes a wpt, a
  // LineString becomes an rte or trk, and a single gx Track becomes a trk with one trkseg. Any
  // other geometry type, or a null geometry, adds nothing.
  private static void addGeometry(Document doc, Element root, Placemark placemark, Geometry geometry) {
    if (geometry instanceof MultiGeometry)
      for (Geometry g : ((MultiGeometry) geometry).getGeometry())
        addGeometry(doc, root, placemark, g);
    else if (geometry instanceof MultiTrack) {
      Element trk = doc.createElement("trk");
      root.appendChild(trk);
      // Name and description are appended before any trkseg, because the GPX schema places name
      // and desc ahead of the segments inside trk.
      addGxTrackNameAndDescription(doc, placemark, trk);
      
      for (com.at.jkp.model.gx.Track track : ((MultiTrack) geometry).getGxTracks()) {
        Element trkseg = doc.createElement("trkseg");
        trk.appendChild(trkseg);
        
        addGxTrack(doc, trkseg, track);
      }
    }
    else if (geometry instanceof com.at.jkp.model.Point)
      addPoint(doc, root, placemark, (com.at.jkp.model.Point) geometry);
    else if (geometry instanceof LineString)
      addLineString(doc, root, placemark, (LineString) geometry);
    else if (geometry instanceof com.at.jkp.model.gx.Track) {
      Element trk = doc.createElement("trk");
      root.appendChild(trk);
      
      Element trkseg = doc.createElement("trkseg");
      
      // The trkseg was created above but is appended only after name and desc, for the same
      // element-order reason as in the MultiTrack branch.
      addGxTrackNameAndDescription(doc, placemark, trk);
      trk.appendChild(trkseg);
      addGxTrack(doc, trkseg, (com.at.jkp.model.gx.Track) geometry);
    }
  }

  // Writes a single wpt for a point placemark. If the coordinate string cannot be parsed the
  // exception is printed and no wpt is produced at all, rather than an element without position.
  private static void addPoint(Document doc, Element root, Placemark placemark, com.at.jkp.model.Point point) {
    Location location = null;
    try {
      location = Location.fromString(point.getCoordinates());
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    
    if (location != null) {
      Element wpt = doc.createElement("wpt");
      root.appendChild(wpt);
      
      // Latitude and longitude are turned into text by string concatenation, which uses the
      // default Java number formatting of the values returned by Location.
      wpt.setAttribute("lat", "" + location.getLatitude());
      wpt.setAttribute("lon", "" + location.getLongitude());
      
      // The ele child is optional and only written when the parsed location carries an altitude.
      if (location.getAltitude() != null) {
        Element ele = doc.createElement("ele");
        wpt.appendChild(ele);
        ele.setTextContent("" + location.getAltitude());
      }
      
      String placemarkName = placemark.getName();
      String placemarkDescription = placemark.getDescription();
      Snippet placemarkSnippet = placemark.getSnippet();
      
      if (placemarkName != null) {
        Element name = doc.createElement("name");
        wpt.appendChild(name);
        // Concatenating with an empty string is a no-op here, since placemarkName is known to be
        // non-null.
        name.setTextContent("" + placemarkName);
      }
      
      // A description that is only whitespace counts as absent; for example "  " falls through to
      // the snippet, and if the snippet is also blank no desc element is written.
      if (placemarkDescription != null && !placemarkDescription.trim().isEmpty()) {
        Element description = doc.createElement("desc");
        wpt.appendChild(description);
        description.setTextContent(placemarkDescription);
      }
      else if (placemarkSnippet != null && placemarkSnippet.getValue() != null && !placemarkSnippet.getValue().trim().isEmpty()) {
        Element description = doc.createElement("desc");
        wpt.appendChild(description);
        description.setTextContent(placemarkSnippet.getValue());
      }
    }
  }

  // Writes a LineString as a GPX route, or as a timed track when the placemark supplies one
  // timestamp per coordinate. Timestamps come from ExtendedData, and only a Data entry named
  // "timeStamps" is used. When they are missing or their count differs from the coordinate count,
  // the line becomes an rte of untimed points; otherwise it becomes a trk whose points carry time
  // elements.
  private static void addLineString(Document doc, Element root, Placemark placemark, LineString lineString) {
    ArrayList<String> coordinates = lineString.getCoordinates();
    ArrayList<Date> timeStamps = null;
    // Only the first Data entry is examined, so a "timeStamps" entry stored at any later position
    // is ignored and the line is written as a route.
    if (placemark.getExtendedData() != null && placemark.getExtendedData().getData() != null && placemark.getExtendedData().getData().size() > 0) {
      Data data = placemark.getExtendedData().getData().get(0);
      if (data != null) {
        if (data.getName() != null && data.getName().equals("timeStamps") && data.getValue() != null) {
          timeStamps = new ArrayList<>();
          
          // Tokens are split on any run of whitespace after trimming, so a value holding three
          // space- or newline-separated times yields three entries. An unparseable token is stored
          // as null instead of being dropped, which keeps every timestamp at the same index as its
          // coordinate.
          String[] timeStampsStrings = data.getValue().trim().split("\\s+");
          for (String timeStampString : timeStampsStrings) {
            try {
              timeStamps.add(DATE_FORMAT.parse(timeStampString));
            } catch (ParseException e) {
              timeStamps.add(null);
            }
          }

          // The counts must match exactly for index pairing to work; for example, 4 coordinates
          // with 3 timestamps discard all the times and the line is written as an rte.
          if (timeStamps.size() != coordinates.size())
            timeStamps = null;
        }
      }
    }
    
    String placemarkName = placemark.getName();
    String placemarkDescription = placemark.getDescription();
    Snippet placemarkSnippet = placemark.getSnippet();
    
    if (timeStamps == null) {
      Element rte = doc.createElement("rte");
      root.appendChild(rte);
      
      if (placemarkName != null) {
        Element name = doc.createElement("name");
        rte.appendChild(name);
        name.setTextContent("" + placemarkName);
      }
      
      if (placemarkDescription != null && !placemarkDescription.trim().isEmpty()) {
        Element description = doc.createElement("desc");
        rte.appendChild(description);
        description.setTextContent(placemarkDescription);
      }
      else if (placemarkSnippet != null && placemarkSnippet.getValue() != null && !placemarkSnippet.getValue().trim().isEmpty()) {
        Element description = doc.createElement("desc");
        rte.appendChild(description);
        description.setTextContent(placemarkSnippet.getValue());
      }
      
      // Each coordinate becomes one rtept in order; a coordinate that fails to parse is printed
      // and skipped, so the route can hold fewer points than the LineString.
      for (String c : coordinates) {
        Location location = null;
        try {
          location = Location.fromString(c);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
        
        if (location != null) {
          Element rtept = doc.createElement("rtept");
          rte.appendChild(rtept);
          
          rtept.setAttribute("lat", "" + location.getLatitude());
          rtept.setAttribute("lon", "" + location.getLongitude());
          
          if (location.getAltitude() != null) {
            Element ele = doc.createElement("ele");
            rtept.appendChild(ele);
            ele.setTextContent("" + location.getAltitude());
          }
        }
      }
    }
    else {
      // Timed branch: timeStamps has exactly one entry per coordinate here, guaranteed by the size
      // check above.
      Element trk = doc.createElement("trk");
      root.appendChild(trk);
      
      Element trkseg = doc.createElement("trkseg");
  
      if (placemarkName != null) {
        Element name = doc.createElement("name");
        trk.appendChild(name);
        name.setTextContent("" + placemarkName);
      }
      
      if (placemarkDescription != null && !placemarkDescription.trim().isEmpty()) {
        Element description = doc.createElement("desc");
        trk.appendChild(description);
        description.setTextContent(placemarkDescription);
      }
      else if (placemarkSnippet != null && placemarkSnippet.getValue() != null && !placemarkSnippet.getValue().trim().isEmpty()) {
        Element description = doc.createElement("desc");
        trk.appendChild(description);
        description.setTextContent(placemarkSnippet.getValue());
      }
      trk.appendChild(trkseg);
      
      // The same index i selects both the coordinate and its timestamp, relying on the equal sizes
      // checked earlier.
      for (int i = 0; i < coordinates.size(); i++) {
        String c = coordinates.get(i);
        Date timeStamp = timeStamps.get(i);
        
        Location location = null;
        try {
          location = Location.fromString(c);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
  
        // A point is written only when both its position and its time parsed; an unparseable
        // timestamp, stored as null above, drops just that point and keeps the rest of the
        // segment.
        if (location != null && timeStamp != null) {
          Element trkpt = doc.createElement("trkpt");
          trkseg.appendChild(trkpt);
  
          trkpt.setAttribute("lat", "" + location.getLatitude());
          trkpt.setAttribute("lon", "" + location.getLongitude());
    
          if (location.getAltitude() != null) {
            Element ele = doc.createElement("ele");
            trkpt.appendChild(ele);
            ele.setTextContent("" + location.getAltitude());
          }
    
          Element time = doc.createElement("time");
          trkpt.appendChild(time);
          // The Date is formatted back with the same UTC pattern it was parsed with, so text that
          // matched the pattern is reproduced unchanged.
          time.setTextContent(DATE_FORMAT.format(timeStamp));
        }
      }
    }
  }

  // Appends one trkpt per gx:Track sample, pairing when[i] with gxCoord[i] by index. The loop runs
  // over when, so gxCoord must hold at least as many entries; an index beyond it throws
  // IndexOutOfBoundsException, which the catch below does not cover. Coordinates are split on
  // whitespace, matching the space-separated layout of gx:coord values.
  private static void addGxTrack(Document doc, Element trkseg, com.at.jkp.model.gx.Track gxTrack) {
    ArrayList<String> when = gxTrack.getWhen();
    ArrayList<String> gxCoord = gxTrack.getGxCoord();

    for (int i = 0; i < when.size(); i++) {
      Date timeStamp = null;
      Location location = null;
      try {
        // Time and coordinate are parsed in one try: if the time fails, the coordinate is never
        // parsed and location stays null, so the sample is skipped either way.
        timeStamp = DATE_FORMAT.parse(when.get(i));
        location = Location.fromString(gxCoord.get(i), "\\s+");
      } catch (NumberFormatException | ParseException e) {
        e.printStackTrace();
      }
    
      if (location != null && timeStamp != null) {
        Element trkpt = doc.createElement("trkpt");
        trkseg.appendChild(trkpt);
      
        trkpt.setAttribute("lat", "" + location.getLatitude());
        trkpt.setAttribute("lon", "" + location.getLongitude());
      
        if (location.getAltitude() != null) {
          Element ele = doc.createElement("ele");
          trkpt.appendChild(ele);
          ele.setTextContent("" + location.getAltitude());
        }
      
        Element time = doc.createElement("time");
        trkpt.appendChild(time);
        time.setTextContent(DATE_FORMAT.format(timeStamp));
      }
    }
  }
  
  // Shared name and description writer for the trk elements produced from gx tracks. It uses the
  // same rules as the other writers: name when non-null, and desc from a non-blank description or
  // else a non-blank snippet. Callers must call it before appending any trkseg to keep schema
  // order.
  private static void addGxTrackNameAndDescription(Document doc, Placemark placemark, Element trk) {
    String placemarkName = placemark.getName();
    String placemarkDescription = placemark.getDescription();
    Snippet placemarkSnippet = placemark.getSnippet();
  
    if (placemarkName != null) {
      Element name = doc.createElement("name");
      trk.appendChild(name);
      name.setTextContent("" + placemarkName);
    }
  
    if (placemarkDescription != null && !placemarkDescription.trim().isEmpty()) {
      Element description = doc.createElement("desc");
      trk.appendChild(description);
      description.setTextContent(placemarkDescription);
    }
    else if (placemarkSnippet != null && placemarkSnippet.getValue() != null && !placemarkSnippet.getValue().trim().isEmpty()) {
      Element description = doc.createElement("desc");
      trk.appendChild(description);
      description.setTextContent(placemarkSnippet.getValue());
    }
  }

  
  
  
  
  
  // Convenience overload that applies the built-in default colors and a width of 5 for both tracks
  // and routes.
  public static void convertToKmz(File sourceFile, File destinationFile) throws ParserConfigurationException, XPathExpressionException, IOException, SAXException, TransformerException {
    convertToKmz(sourceFile, destinationFile, 0xFFFF0000, 5, 0xFF0000FF, 5);
  }
  
  // Same defaults as the File overload, for input that is already open as a stream.
  public static void convertToKmz(InputStream inputStream, File destinationFile) throws ParserConfigurationException, XPathExpressionException, IOException, SAXException, TransformerException {
    convertToKmz(inputStream, destinationFile, 0xFFFF0000, 5, 0xFF0000FF, 5);
  }
  
  // Opens the file as a stream and delegates to the stream overload, which does all the
  // conversion.
  public static void convertToKmz(File sourceFile, File destinationFile, int tracksColor, double tracksWidth, int routesColor, double routesWidth) throws ParserConfigurationException, XPathExpressionException, IOException, SAXException, TransformerException {
    convertToKmz(new FileInputStream(sourceFile), destinationFile, tracksColor, tracksWidth, routesColor, routesWidth);
  }
  
  // Parses GPX from the stream and writes a KMZ archive containing one KML document. Track
  // segments get the track style and routes get the route style; waypoints become markers. The KML
  // DOM comes from KmlFileInfos, and this method only fills it and zips its output.
  public static void convertToKmz(InputStream inputStream, File destinationFile, int tracksColor, double tracksWidth, int routesColor, double routesWidth) throws ParserConfigurationException, XPathExpressionException, IOException, SAXException, TransformerException {
    GpxFile gpxFile = parse(inputStream);
    
    KmlFileInfos kmlFileInfos = new KmlFileInfos(destinationFile);
    // Every segment becomes its own polyline, all carrying the parent track's name; a track with
    // three segments yields three polylines with that same name.
    for (Track track : gpxFile.tracks) {
      for (TrackSegment segment : track.segments) {
        PolylineInfos infos = new PolylineInfos();
        
        ArrayList<LatLng> points = new ArrayList<>();
        ArrayList<Double> altitudes = new ArrayList<>();
        ArrayList<Date> timeStamps = new ArrayList<>();
        for (WayPoint wayPoint : segment.points) {
          points.add(new LatLng(wayPoint.latitude, wayPoint.longitude));
          
          // Altitudes and times are collected only for points that have them, so these lists can
          // be shorter than points.
          if (wayPoint.altitude != null)
            altitudes.add(wayPoint.altitude);
          
          if (wayPoint.time != null)
            timeStamps.add(wayPoint.time);
        }
        
        infos.setPoints(points);
        // A partial list cannot be matched to points by index, so altitudes are attached only when
        // every point had one; for example 10 points with 9 altitudes attach none.
        if (infos.getPoints().size() == altitudes.size())
          infos.setAltitudes(altitudes);
        // Same all-or-nothing rule for times: every point must carry a time for the timestamps to
        // be kept.
        if (infos.getPoints().size() == timeStamps.size())
          infos.setTimeStamps(timeStamps);
        infos.setColor(tracksColor);
        infos.setWidth(tracksWidth);
        infos.setName(track.name);
        
        kmlFileInfos.getPolylinesInfos().add(infos);
      }
    }
    
    // Each route becomes exactly one polyline, built with the same per-point rules as track
    // segments but styled with the route color and width.
    for (Route route : gpxFile.routes) {
      PolylineInfos infos = new PolylineInfos();
      
      ArrayList<LatLng> points = new ArrayList<>();
      ArrayList<Double> altitudes = new ArrayList<>();
      ArrayList<Date> timeStamps = new ArrayList<>();
      for (WayPoint wayPoint : route.points) {
        points.add(new LatLng(wayPoint.latitude, wayPoint.longitude));
        
        if (wayPoint.altitude != null)
          altitudes.add(wayPoint.altitude);
        
        if (wayPoint.time != null)
          timeStamps.add(wayPoint.time);
      }
      
      infos.setPoints(points);
      if (infos.getPoints().size() == altitudes.size())
        infos.setAltitudes(altitudes);
      if (infos.getPoints().size() == timeStamps.size())
        infos.setTimeStamps(timeStamps);
      infos.setColor(routesColor);
      infos.setWidth(routesWidth);
      infos.setName(route.name);
      
      kmlFileInfos.getPolylinesInfos().add(infos);
    }
    
    // Only top-level waypoints become markers; route and track points were already folded into
    // polylines above.
    for (WayPoint wayPoint : gpxFile.wayPoints) {
      MarkerInfos infos = new MarkerInfos();
      infos.setPosition(new LatLng(wayPoint.latitude, wayPoint.longitude));
      infos.setTitle(wayPoint.name);
      // The marker snippet prefers the waypoint description and falls back to its comment, and is
      // null when neither is present.
      infos.setSnippet(wayPoint.description != null ? wayPoint.description : wayPoint.comment);
      
      kmlFileInfos.getMarkersInfos().add(infos);
    }

    Document doc = kmlFileInfos.toXmlDocument();
    // A KMZ is a zip archive; the whole KML document is written as a single entry named doc.kml.
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destinationFile));
    ZipEntry entry = new ZipEntry("doc.kml");
    zos.putNextEntry(entry);

    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    DOMSource source = new DOMSource(doc);
    StreamResult result = new StreamResult(zos);
    transformer.transform(source, result);

    // The entry must be closed before the stream; closing the ZipOutputStream writes the archive's
    // central directory, without which the file is not a readable zip.
    zos.closeEntry();
    zos.close();
  }





  // Opens the file as a stream and delegates to the stream overload.
  public static GpxFile parse(File sourceFile) throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
    return parse(new FileInputStream(sourceFile));
  }

  // Parses GPX XML into a GpxFile. It builds a DOM, reads version and creator from the root, then
  // uses absolute XPath queries for metadata and for the wpt, rte and trk elements directly under
  // gpx. Each list keeps document order. A wpt missing lat or lon makes this method throw, since
  // the top-level loops have no catch.
  public static GpxFile parse(InputStream stream) throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    // Keep external entities of untrusted input files from being resolved
    docFactory.setExpandEntityReferences(false);
    // setFeature throws ParserConfigurationException when the parser does not support a feature;
    // catching it lets parsing go on with the remaining settings.
    try {
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    }
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    Document doc = docBuilder.parse(stream);
    
    Element root = doc.getDocumentElement();
    
    XPathFactory xPathFactory = XPathFactory.newInstance();
    XPath xPath = xPathFactory.newXPath();
    
    // getNamedItem returns null for a missing attribute, so the NullPointerException marks an
    // absent attribute. Both reads share one try, so a missing version also leaves creator at ""
    // even if creator is present.
    String version = "", creator = "";
    try {
      version = root.getAttributes().getNamedItem("version").getNodeValue();
      creator = root.getAttributes().getNamedItem("creator").getNodeValue();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
    
    GpxFile gpxFile = new GpxFile(version, creator);

    // Metadata stays null on the GpxFile when the document has no metadata element.
    Node metadataNode = (Node) xPath.evaluate("/gpx/metadata", root, XPathConstants.NODE);
    if (metadataNode != null)
      gpxFile.metadata = parseMetadata(metadataNode);

    NodeList wayPointsNodes = (NodeList) xPath.evaluate("/gpx/wpt", root, XPathConstants.NODESET);
    for (int i = 0; i < wayPointsNodes.getLength(); i++)
      gpxFile.wayPoints.add(parseWayPoint(wayPointsNodes.item(i)));

    NodeList routeNodes = (NodeList) xPath.evaluate("/gpx/rte", root, XPathConstants.NODESET);
    for (int i = 0; i < routeNodes.getLength(); i++)
      gpxFile.routes.add(parseRoute(routeNodes.item(i)));

    NodeList trackNodes = (NodeList) xPath.evaluate("/gpx/trk", root, XPathConstants.NODESET);
    for (int i = 0; i < trackNodes.getLength(); i++)
      gpxFile.tracks.add(parseTrack(trackNodes.item(i)));

    return gpxFile;
  }
  
  // Fills a Metadata from the direct children of the metadata element. Text nodes and unknown
  // element names match no case and are ignored. Each child is parsed in its own try, so one bad
  // value is printed and the other fields are still read.
  private static Metadata parseMetadata(Node metadataNode) {
    Metadata metadata = new Metadata();

    NodeList nodes = metadataNode.getChildNodes();
    Node node;
    for (int i = 0; i < nodes.getLength(); i++) {
      node = nodes.item(i);
      try {
        switch (node.getNodeName()) {
          case "name":
            metadata.name = node.getTextContent();
            break;
          case "description":
            metadata.description = node.getTextContent();
            break;
          case "author":
            metadata.author = parsePerson(node);
            break;
          case "copyright":
            metadata.copyright = parseCopyright(node);
            break;
          case "link":
            metadata.links.add(parseLink(node));
            break;
          case "time":
            // The text must match DATE_FORMAT exactly; a value with fractional seconds before the
            // Z throws ParseException, which the catch absorbs, leaving time null.
            metadata.time = DATE_FORMAT.parse(node.getTextContent());
            break;
          case "keywords":
            metadata.keywords = node.getTextContent();
            break;
          case "bounds":
            metadata.bounds = parseBounds(node);
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return metadata;
  }
  
  // Reads name, email and link from the author element, child by child. As in the other parsers, a
  // failing child is printed and skipped.
  private static Person parsePerson(Node node) {
    Person person = new Person();

    NodeList nodes = node.getChildNodes();
    Node childNode;
    for (int i = 0; i < nodes.getLength(); i++) {
      childNode = nodes.item(i);
      try {
        switch (childNode.getNodeName()) {
          case "name":
            person.name = childNode.getTextContent();
            break;
          case "email":
            person.email = parseEmail(childNode);
            break;
          case "link":
            person.link = parseLink(childNode);
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return person;
  }
  
  private static Copyright parseCopyright(Node node) {
    String author = node.getAttributes().getNamedItem("author").getNodeValue();
    Copyright copyright = new Copyright(author);

    NodeList nodes = node.getChildNodes();
    Node childNode;
    for (int i = 0; i < nodes.getLength(); i++) {
      childNode = nodes.item(i);
      try {
        switch (childNode.getNodeName()) {
          case "year":
            copyright.year = childNode.getTextContent();
            break;
          case "licence":
            copyright.licence = childNode.getTextContent();
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return copyright;
  }
  
  // The href attribute is required: without it this throws before the Link exists, and the
  // caller's catch skips adding that link.
  private static Link parseLink(Node node) {
    String href = node.getAttributes().getNamedItem("href").getNodeValue();
    Link link = new Link(href);

    NodeList nodes = node.getChildNodes();
    Node childNode;
    for (int i = 0; i < nodes.getLength(); i++) {
      childNode = nodes.item(i);
      try {
        switch (childNode.getNodeName()) {
          case "text":
            link.text = childNode.getTextContent();
            break;
          case "type":
            link.type = childNode.getTextContent();
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return link;
  }
  
  // Joins the id and domain attributes with "@"; a missing attribute throws, and parsePerson's
  // catch leaves person.email null.
  private static String parseEmail(Node node) {
    String id = node.getAttributes().getNamedItem("id").getNodeValue();
    String domain = node.getAttributes().getNamedItem("domain").getNodeValue();

    return id + "@" + domain;
  }
  
  // All four attributes must be present and numeric, otherwise parseMetadata's catch leaves bounds
  // null. The values are stored as read, with no check that the minimums are below the maximums.
  private static Bounds parseBounds(Node node) {
    double minLat = Double.parseDouble(node.getAttributes().getNamedItem("minlat").getNodeValue());
    double minLon = Double.parseDouble(node.getAttributes().getNamedItem("minlon").getNodeValue());
    double maxLat = Double.parseDouble(node.getAttributes().getNamedItem("maxlat").getNodeValue());
    double maxLon = Double.parseDouble(node.getAttributes().getNamedItem("maxlon").getNodeValue());

    return new Bounds(minLat, minLon, maxLat, maxLon);
  }
  
  // Builds a WayPoint from any wpt, rtept or trkpt element. lat and lon are required and read
  // outside the try, so a missing or non-numeric value throws to the caller. Every optional child
  // is parsed in its own try, so one malformed value, such as a non-numeric ele, leaves only that
  // field null.
  private static WayPoint parseWayPoint(Node node) {
    double latitude = Double.parseDouble(node.getAttributes().getNamedItem("lat").getNodeValue());
    double longitude = Double.parseDouble(node.getAttributes().getNamedItem("lon").getNodeValue());
    WayPoint wayPoint = new WayPoint(latitude, longitude);
    
    NodeList nodes = node.getChildNodes();
    Node childNode;
    for (int i = 0; i < nodes.getLength(); i++) {
      childNode = nodes.item(i);
      try {
        switch (childNode.getNodeName()) {
          case "ele":
            wayPoint.altitude = Double.parseDouble(childNode.getTextContent());
            break;
          case "time":
            wayPoint.time = DATE_FORMAT.parse(childNode.getTextContent());
            break;
          case "magvar":
            wayPoint.magneticVariation = Double.parseDouble(childNode.getTextContent());
            break;
          case "geoidheight":
            wayPoint.geoidHeight = Double.parseDouble(childNode.getTextContent());
            break;
          case "name":
            wayPoint.name = childNode.getTextContent();
            break;
          case "cmt":
            wayPoint.comment = childNode.getTextContent();
            break;
          case "desc":
            wayPoint.description = childNode.getTextContent();
            break;
          case "src":
            wayPoint.source = childNode.getTextContent();
            break;
          case "link":
            wayPoint.links.add(parseLink(childNode));
            break;
          case "sym":
            wayPoint.gpsSymbol = childNode.getTextContent();
            break;
          case "type":
            wayPoint.type = childNode.getTextContent();
            break;
          case "fix":
            // The text is matched exactly against the five fix names; anything else, including
            // surrounding whitespace, gives null.
            wayPoint.gpsFixType = GpsFixType.fromString(childNode.getTextContent());
            break;
          case "sat":
            // Integer.parseInt rejects any non-digit text, including surrounding whitespace,
            // leaving satellitesCount null.
            wayPoint.satellitesCount = Integer.parseInt(childNode.getTextContent());
            break;
          case "hdop":
            wayPoint.hdop = Double.parseDouble(childNode.getTextContent());
            break;
          case "vdop":
            wayPoint.vdop = Double.parseDouble(childNode.getTextContent());
            break;
          case "pdop":
            wayPoint.pdop = Double.parseDouble(childNode.getTextContent());
            break;
          case "ageofdgpsdata":
            wayPoint.ageOfGpsData = Double.parseDouble(childNode.getTextContent());
            break;
          case "dgpsid":
            wayPoint.dgpsStationType = Integer.parseInt(childNode.getTextContent());
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return wayPoint;
  }

  // Reads route fields and points from an rte element. A malformed rtept is printed and skipped,
  // so the route keeps the points that parsed, in document order.
  private static Route parseRoute(Node node) {
    Route route = new Route();
    
    NodeList nodes = node.getChildNodes();
    Node childNode;
    for (int i = 0; i < nodes.getLength(); i++) {
      childNode = nodes.item(i);
      try {
        switch (childNode.getNodeName()) {
          case "name":
            route.name = childNode.getTextContent();
            break;
          case "cmt":
            route.comment = childNode.getTextContent();
            break;
          case "desc":
            route.description = childNode.getTextContent();
            break;
          case "src":
            route.source = childNode.getTextContent();
            break;
          case "link":
            route.links.add(parseLink(childNode));
            break;
          case "number":
            route.number = Integer.parseInt(childNode.getTextContent());
            break;
          case "type":
            route.type = childNode.getTextContent();
            break;
          case "rtept":
            route.points.add(parseWayPoint(childNode));
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return route;
  }

  // Reads track fields and segments from a trk element; each trkseg becomes one TrackSegment in
  // document order.
  private static Track parseTrack(Node node) {
    Track track = new Track();
    
    NodeList nodes = node.getChildNodes();
    Node childNode;
    for (int i = 0; i < nodes.getLength(); i++) {
      childNode = nodes.item(i);
      try {
        switch (childNode.getNodeName()) {
          case "name":
            track.name = childNode.getTextContent();
            break;
          case "cmt":
            track.comment = childNode.getTextContent();
            break;
          case "desc":
            track.description = childNode.getTextContent();
            break;
          case "src":
            track.source = childNode.getTextContent();
            break;
          case "link":
            track.links.add(parseLink(childNode));
            break;
          case "number":
            track.number = Integer.parseInt(childNode.getTextContent());
            break;
          case "type":
            track.type = childNode.getTextContent();
            break;
          case "trkseg":
            track.segments.add(parseTrackSegment(childNode));
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return track;
  }
  
  // Only trkpt children are collected; a trkpt whose lat or lon fails makes parseWayPoint throw,
  // and the catch skips just that point.
  private static TrackSegment parseTrackSegment(Node node) {
    TrackSegment trackSegment = new TrackSegment();
    
    NodeList nodes = node.getChildNodes();
    Node childNode;
    for (int i = 0; i < nodes.getLength(); i++) {
      childNode = nodes.item(i);
      try {
        //noinspection SwitchStatementWithoutDefaultBranch
        switch (childNode.getNodeName()) {
          case "trkpt":
            trackSegment.points.add(parseWayPoint(childNode));
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return trackSegment;
  }

  // GPS fix kinds with their GPX text forms. fromString maps text to a constant by matching
  // literals and does not read the stored _name.
  @SuppressWarnings("unused")
  public enum GpsFixType {
    NONE("none"),
    FIX_2D("2d"),
    FIX_3D("3d"),
    FIX_DGPS("dgps"),
    FIX_PPS("pps");

    private String _name;

    GpsFixType(String name) {
      _name = name;
    }

    /**
     * Returns null for any unrecognized text rather than throwing.
     */
    static GpsFixType fromString(String name) {
      GpsFixType type;
      switch (name) {
        case "none":
          type = NONE;
          break;
        case "2d":
          type = FIX_2D;
          break;
        case "3d":
          type = FIX_3D;
          break;
        case "dgps":
          type = FIX_DGPS;
          break;
        case "pps":
          type = FIX_PPS;
          break;
        default:
          type = null;
          break;
      }
      return type;
     }
  }

  @SuppressWarnings("unused")
  public static class Copyright {
    public String author;
    public String year;
    public String licence;

    public Copyright(String author) {
      this.author = author;
    }
  }

  // email holds the id and domain joined by parseEmail, not the raw element.
  public static class Person {
    public String name;
    public String email;
    public Link link;
  }

  // href is always set by the constructor; text and type stay null unless the matching children
  // exist.
  public static class Link {
    public String href, text, type;

    public Link(String href) {
      this.href = href;
    }
  }

  // Four coordinates copied unchanged from the minlat, minlon, maxlat and maxlon attributes.
  public static class Bounds {
    public double minLatitude, minLongitude, maxLatitude, maxLongitude;

    public Bounds(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
      this.minLatitude = minLatitude;
      this.minLongitude = minLongitude;
      this.maxLatitude = maxLatitude;
      this.maxLongitude = maxLongitude;
    }
  }

  // links starts empty so parseMetadata can append to it directly; the other fields stay null when
  // their elements are absent.
  public static class Metadata {
    public String name, description, keywords;
    public Person author;
    public Copyright copyright;
    public Date time;
    public ArrayList<Link> links = new ArrayList<>();
    public Bounds bounds;
  }

  // Position is primitive because it is always parsed; every optional value uses a wrapper type so
  // that an absent or unparseable element stays null.
  public static class WayPoint {
    public double latitude, longitude;
    public Double altitude, magneticVariation, geoidHeight, hdop, vdop, pdop, ageOfGpsData;
    public Integer dgpsStationType, satellitesCount;
    public Date time;
    public String name, comment, description, source, gpsSymbol, type;
    public ArrayList<Link> links;
    public GpsFixType gpsFixType;

    public WayPoint(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
      links = new ArrayList<>();
    }
  }

  // points and links start empty so the parser can append without null checks.
  public static class Route {
    public String name, comment, description, source, type;
    public Integer number;
    public ArrayList<Link> links = new ArrayList<>();
    public ArrayList<WayPoint> points = new ArrayList<>();
  }

  // Segments keep document order, and convertToKmz turns each into a separate polyline.
  public static class Track {
    public String name, comment, description, source, type;
    public Integer number;
    public ArrayList<Link> links = new ArrayList<>();
    public ArrayList<TrackSegment> segments = new ArrayList<>();
  }

  public static class TrackSegment {
    public ArrayList<WayPoint> points = new ArrayList<>();
  }

  // The constructor creates all three lists empty, so a document without wpt, rte or trk elements
  // still yields usable lists; metadata alone can stay null.
  public static class GpxFile {
    public Metadata metadata;
    public String version, creator;
    public ArrayList<WayPoint> wayPoints;
    public ArrayList<Track> tracks;
    public ArrayList<Route> routes;

    public GpxFile(String version, String creator) {
      this.version = version;
      this.creator = creator;
      wayPoints = new ArrayList<>();
      tracks = new ArrayList<>();
      routes = new ArrayList<>();
    }
  }
}
