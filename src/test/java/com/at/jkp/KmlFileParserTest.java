/*
 * Unit tests for KmlFileParser on plain KML and on KMZ archives. They cover how folders nest under
 * the document, polygons with an inner ring, style map resolution through styleUrl, gx:Track times
 * and coordinates, how the bounding box grows, and rejection of input that is not KML. Most tests
 * parse the same KML constant from a byte stream and reach features by index in the resulting
 * tree.
 */
package com.at.jkp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.at.jkp.model.Document;
import com.at.jkp.model.Folder;
import com.at.jkp.model.Location;
import com.at.jkp.model.Pair;
import com.at.jkp.model.Placemark;
import com.at.jkp.model.Polygon;
import com.at.jkp.model.Style;
import com.at.jkp.model.StyleMap;
import com.at.jkp.model.StyleState;
import com.at.jkp.model.gx.Track;
import com.at.jkp.utils.BoundingBox;
import com.at.jkp.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KmlFileParserTest {

    /**
     * Holds a shared style, a style map whose highlight pair has an inline style and whose normal
     * pair refers to #normal, a folder A containing folder B containing the lake polygon, and a
     * gx:Track placemark. The newline inside the outer ring tests whitespace splitting.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>"
            + "<Style id=\"normal\"><LineStyle><color>ff0000ff</color><width>4</width></LineStyle></Style>"
            + "<StyleMap id=\"map\"><Pair><key>highlight</key><Style><LineStyle><width>8</width></LineStyle></Style></Pair>"
            + "<Pair><key>normal</key><styleUrl>#normal</styleUrl></Pair></StyleMap>"
            + "<Folder><name>A</name><Folder><name>B</name>"
            + "<Placemark><name>lake</name><styleUrl>#map</styleUrl><Polygon>"
            + "<outerBoundaryIs><LinearRing><coordinates>0,0 4,0\n 4,4 0,0</coordinates></LinearRing></outerBoundaryIs>"
            + "<innerBoundaryIs><LinearRing><coordinates>1,1 2,1 2,2 1,1</coordinates></LinearRing></innerBoundaryIs>"
            + "</Polygon></Placemark></Folder></Folder>"
            + "<Placemark><name>run</name><gx:Track><when>2020-01-01T10:00:00Z</when><when>2020-01-01T10:01:00Z</when>"
            + "<gx:coord>5 6 100</gx:coord><gx:coord>-3 -2 110</gx:coord></gx:Track></Placemark>"
            + "</Document></kml>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * All tests that use this helper pass false as the second argument; rejectsInputThatIsNoKml
     * shows that true makes this same KML fail.
     */
    private static JkpKmlFile parse(String kml) throws Exception {
        return KmlFileParser.parse(new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)), false);
    }

    private static Document document() throws Exception {
        // The document element is the first top-level feature.
        return (Document) parse(KML).getFeatures().get(0);
    }

    @Test
    public void readsAKmzThroughItsFirstKmlEntryAndAPlainKml() throws Exception {
        File kmz = folder.newFile("trek.kmz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            // A non-KML entry comes before doc.kml, so the parser must find the KML entry rather
            // than take the first entry.
            zip.putNextEntry(new ZipEntry("files/icon.png"));
            zip.write(new byte[] {1, 2, 3});
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(KML.getBytes(StandardCharsets.UTF_8));
        }
        JkpKmlFile fromKmz = KmlFileParser.parse(kmz);
        assertTrue(fromKmz.isKmzFile());
        assertEquals("A", ((Folder) ((Document) fromKmz.getFeatures().get(0)).getFeatures().get(0)).getName());
        try (InputStream in = new FileInputStream(kmz)) {
            // isKmz judges from the stream's bytes, as no file name is passed.
            assertTrue(Utils.isKmz(in));
        }

        File kml = folder.newFile("trek.kml");
        try (FileOutputStream out = new FileOutputStream(kml)) {
            out.write(KML.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = new FileInputStream(kml)) {
            assertFalse(Utils.isKmz(in));
        }
        JkpKmlFile fromKml = KmlFileParser.parse(kml);
        assertFalse(fromKml.isKmzFile());
        // The document holds two features: folder A and the run placemark.
        assertEquals(2, ((Document) fromKml.getFeatures().get(0)).getFeatures().size());
    }

    @Test
    public void nestsFoldersUnderTheirDocument() throws Exception {
        Document document = document();
        Folder a = (Folder) document.getFeatures().get(0);
        Folder b = (Folder) a.getFeatures().get(0);
        Placemark lake = (Placemark) b.getFeatures().get(0);
        assertEquals("B", b.getName());
        assertEquals("lake", lake.getName());
        // getDocumentContainer gives the enclosing Document even through two folder levels.
        assertSame(document, lake.getDocumentContainer());
        assertEquals("run", document.getFeatures().get(1).getName());
    }

    @Test
    public void readsAPolygonWithAHole() throws Exception {
        Folder a = (Folder) document().getFeatures().get(0);
        Polygon polygon = (Polygon) ((Placemark) ((Folder) a.getFeatures().get(0)).getFeatures().get(0)).getGeometry();
        // Coordinates are kept as strings, and the newline separates tuples like a space does.
        assertEquals(Arrays.asList("0,0", "4,0", "4,4", "0,0"), polygon.getOuterBoundaryIs().getCoordinates());
        assertEquals(1, polygon.getInnerBoundaryIs().size());
        assertEquals(Arrays.asList("1,1", "2,1", "2,2", "1,1"), polygon.getInnerBoundaryIs().get(0).getCoordinates());
    }

    @Test
    public void resolvesAStyleMapThroughItsPairs() throws Exception {
        Document document = document();
        Placemark lake = (Placemark) ((Folder) ((Folder) document.getFeatures().get(0)).getFeatures().get(0)).getFeatures().get(0);
        // The styleUrl "#map" is resolved through the document's getStyleSelectorWithId.
        StyleMap map = (StyleMap) document.getStyleSelectorWithId(lake.getStyleUrl());
        Pair highlight = map.getPairs().get(0), normal = map.getPairs().get(1);
        // Pair keys are parsed to StyleState constants in document order.
        assertSame(StyleState.HIGHLIGHT, highlight.getKey());
        assertEquals(8.0, highlight.getStyle().getLineStyle().getWidth(), 0);
        assertSame(StyleState.NORMAL, normal.getKey());
        // The normal pair holds only a URL, which needs a second lookup to reach the style.
        Style style = (Style) document.getStyleSelectorWithId(normal.getStyleUrl());
        assertEquals("ff0000ff", style.getLineStyle().getColor());
        assertEquals(4.0, style.getLineStyle().getWidth(), 0);
    }

    @Test
    public void keepsGxTrackCoordinatesWithTheirTimes() throws Exception {
        Track track = (Track) ((Placemark) document().getFeatures().get(1)).getGeometry();
        assertEquals(Arrays.asList("2020-01-01T10:00:00Z", "2020-01-01T10:01:00Z"), track.getWhen());
        assertEquals(Arrays.asList("5 6 100", "-3 -2 110"), track.getGxCoord());
        // gx:coord values are separated by spaces, so the regex is passed explicitly; the order is
        // longitude, latitude, altitude.
        Location location = Location.fromString(track.getGxCoord().get(1), "\\s+");
        assertEquals(-3.0, location.getLongitude(), 0);
        assertEquals(-2.0, location.getLatitude(), 0);
        assertEquals(110.0, location.getAltitude(), 0);
    }

    @Test
    public void growsTheBoundingBoxWithEveryCoordinate() throws Exception {
        // Every coordinate counts, the track's included: latitudes range from -2 to 6 and
        // longitudes from -3 to 5, so north is 6, south -2, east 5 and west -3.
        BoundingBox box = parse(KML).getBoundingBox();
        assertEquals(6.0, box.getNorth(), 0);
        assertEquals(-2.0, box.getSouth(), 0);
        assertEquals(5.0, box.getEast(), 0);
        assertEquals(-3.0, box.getWest(), 0);
    }

    @Test
    public void rejectsInputThatIsNoKml() throws Exception {
        try {
            parse("<gpx><trk/></gpx>");
            fail();
        } catch (KmlFileParser.InvalidKmlFileException e) {
            assertEquals("The first node of a KML file must be a \"<kml>\" node.", e.getMessage());
        }
        try {
            KmlFileParser.parse(new ByteArrayInputStream(KML.getBytes(StandardCharsets.UTF_8)), true);
            fail();
        } catch (KmlFileParser.InvalidKmlFileException e) {
        }
        try {
            // A single number is not a full location, so parsing it throws NumberFormatException.
            Location.fromString("6.5");
            fail();
        } catch (NumberFormatException e) {
        }
    }
}
