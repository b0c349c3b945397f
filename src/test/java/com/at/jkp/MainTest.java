/*
 * Runs Main end to end: a KMZ built in memory is served by an embedded JDK HTTP server that is set
 * as the JVM's HTTP proxy. Standard output is captured while main runs, and the printed feature
 * tree, bounding box and KMZ flag are compared with the expected text.
 */
package com.at.jkp;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class MainTest {

    /** Main's fixed URL reaches a local server that acts as the HTTP proxy and serves a KMZ. */
    @Test
    public void printsTheFeatureTreeOfTheKmzAtItsUrl() throws Exception {
        ByteArrayOutputStream kmz = new ByteArrayOutputStream();
        // Closing the zip before serving writes its central directory; without it the bytes are
        // not a readable archive.
        try (ZipOutputStream zip = new ZipOutputStream(kmz)) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            // The third placemark has no id, so "- id : null" is expected for it. Across all
            // coordinates (given as lon,lat), latitude runs from 45.5 to 46.0 and longitude from
            // 6.5 to 7.0, which matches the expected bounding box.
            zip.write(("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Folder><name>Walk</name>"
                    + "<Placemark id=\"a\"><name>Start</name><Point><coordinates>6.5,45.5,1000</coordinates></Point></Placemark>"
                    + "<Placemark id=\"b\"><name>End</name><Point><coordinates>7.0,46.0</coordinates></Point></Placemark>"
                    + "<Placemark><name>Path</name><LineString><coordinates>6.5,45.5 6.8,45.9 7.0,46.0</coordinates></LineString></Placemark>"
                    + "</Folder></Document></kml>").getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 lets the system pick a free port, which is read back when the proxy port is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, kmz.size());
            try (OutputStream body = exchange.getResponseBody()) {
                kmz.writeTo(body);
            }
        });
        server.start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // These standard JDK properties route plain http URL connections through this server,
            // whatever host the URL names.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
        // Line separators are normalised to \n so the comparison holds on any platform; the final
        // empty string expects a newline after the last printed line.
        assertEquals(String.join("\n",
                "--> Document : ",
                "  --> Folder : ",
                "    --> Placemark : ",
                "    - id : a",
                "    - name : Start",
                "      --> Point",
                "    --> Placemark : ",
                "    - id : b",
                "    - name : End",
                "      --> Point",
                "    --> Placemark : ",
                "    - id : null",
                "    - name : Path",
                "      --> LineString",
                "      - coordinates (3 points) : ",
                "      [6.5,45.5, 6.8,45.9, 7.0,46.0]",
                "Bounding box : north=46.0, south=45.5, east=7.0, west=6.5",
                "Is KMZ file : true", ""), printed.toString("UTF-8").replace(System.lineSeparator(), "\n"));
    }
}
