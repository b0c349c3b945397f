/*
 * Records location fixes while running as a foreground service, saves them to two parallel text
 * files, and turns those files into a KML track. GpsHelper callbacks fill the in-memory _locations
 * buffer. flushLocations appends that buffer to the files once five or more fixes are waiting, on
 * low memory, when all providers are disabled, and on destruction; both the buffering and the
 * flushing lock on _locations. getLocations reads the files back, pairing the nth coordinate line
 * with the nth timestamp line. The static saveInKmz and saveAsKmz build a Placemark from the same
 * files, either inside an existing KML or KMZ or in a new KMZ.
 */
package com.at.ewalk.service;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.at.ewalk.R;
import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.utils.GpsHelper;
import com.at.gmkl.utils.ZipUtils;
import com.at.jkp.KmlFileParser;
import com.at.jkp.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.acra.ACRA;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Works both as a started service, where onStartCommand begins tracking, and as a bound one, where
 * TrackingServiceBinder hands out this instance so clients can call flushLocations or getLocations
 * on the live service.
 */
public class TrackingService extends Service implements GoogleApiClient.ConnectionCallbacks, GpsHelper.GPSHelperListener {

    /**
     * Serves as the foreground notification id and also as the NOTIFICATION_TYPE extra of the
     * intent launched from that notification.
     */
    public static final int TRACKING_RUNNING_NOTIFICATION = 3;
    /**
     * Timestamps are written in UTC with a literal Z, so a fix at epoch 0 ms becomes
     * 1970-01-01T00:00:00Z. The static block sets the UTC zone; without it the Z suffix would
     * label local time. getLocations parses with the same pattern, and the lines go unchanged into
     * KML when elements.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'" , Locale.US);
    static { DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC")); }
    /**
     * Limits the unsaved tail to a few fixes while keeping file opens infrequent.
     */
    private static final int FLUSH_SIZE = 5;
    private final IBinder _binder = new TrackingServiceBinder();
    /**
     * Line n of _timeStampsFile holds the time of line n of this file; both are only ever appended
     * to here, and they stay null until onCreate runs.
     */
    private File _locationsFile;
    private File _timeStampsFile;
    /**
     * Fixes not yet written to disk; the list is cleared only after a flush has written every
     * entry.
     */
    private final ArrayList<Location> _locations = new ArrayList<>();
    private GoogleApiClient _googleApiClient;
    private GpsHelper _gpsHelper;

    @Override
    public void onCreate() {
        // Resolved in onCreate, which runs before onStartCommand or onBind, so the flush, read and
        // broadcast code can use these paths.
        _locationsFile = FileSystemHelper.getTracksLocationsFile(getApplicationContext());
        _timeStampsFile = FileSystemHelper.getTracksTimeStampsFile(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground with an ongoing notification before any location work starts.
        startNotification();

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);

        _googleApiClient = builder.build();
        // connect is asynchronous; onConnected later forwards the connection to GpsHelper.
        _googleApiClient.connect();

        // The helper receives the client before it has connected and is told about the connection
        // through onConnected.
        _gpsHelper = new GpsHelper(getApplicationContext(), _googleApiClient, this);
        _gpsHelper.startRequestingProvidersStatusChanges();

        try {
            // Minimum time and distance between updates come from preferences. A
            // SecurityException, raised when location permission is missing, is swallowed, leaving
            // the service in the foreground with no fixes arriving.
            _gpsHelper.startRequestingLocationUpdates(PreferencesHelper.getGpsMinUpdateTime(getApplicationContext()), PreferencesHelper.getGpsMinUpdateDistance(getApplicationContext()));
        } catch (SecurityException e) {
        }

        // START_STICKY makes the system recreate the service after killing it and call this method
        // again with a null intent; the intent is never read, so a null one does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, whose getService returns this instance.
        return _binder;
    }

    @Override
    public void onDestroy() {
        // The null checks cover a service that was only bound and never started, where neither
        // object was created.
        if (_gpsHelper != null) {
            _gpsHelper.stopRequestingLocationUpdates();
            _gpsHelper.stopRequestingProvidersStatusChanges();
        }

        if (_googleApiClient != null) {
            _googleApiClient.disconnect();
        }

        // Updates are stopped before the final flush so that the files hold the buffered fixes
        // when the broadcast below announces them.
        flushLocations();
        stopSelf();

        // Local receivers get both File objects as serializable extras, so they can export or read
        // the recorded track.
        Intent intent = new Intent("tracking-service-stopped");
        intent.putExtra("locations-file", _locationsFile);
        intent.putExtra("time-stamps-file", _timeStampsFile);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Writing the buffer out here releases its memory and saves the fixes to disk before the
        // process may be reclaimed.
        flushLocations();
        super.onLowMemory();
    }

    /**
     * The notification's tap intent opens MainActivity above its declared parent stack. Request
     * code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its extras.
     */
    private void startNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setTicker(getApplicationContext().getString(R.string.tracking_service_notification_title));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_rec);
        notificationBuilder.setContentTitle(getString(R.string.tracking_service_notification_title));
        notificationBuilder.setContentText(getString(R.string.tracking_service_notification_message));

		Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("NOTIFICATION_TYPE", TRACKING_RUNNING_NOTIFICATION);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);

        // The id passed here is the same constant placed in the intent extra above.
        startForeground(TRACKING_RUNNING_NOTIFICATION, notificationBuilder.build());
	}

    @Override
    public void onLastKnowLocationRetrieved(Location location) {

    }

    @Override
    public void onFirstLocationUpdate(Location location) {
        // The first fix is buffered without the one-second spacing check or the flush-size check;
        // the next onLocationUpdate call performs both.
        _locations.add(location);

        Intent intent = new Intent("tracking-service-update");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Holding the lock keeps a concurrent flush from clearing the list between reading the
        // last fix and appending. After a flush the buffer is empty, so the next fix is accepted
        // whatever its spacing. For example, if the last fix is at 10,000 ms, a fix at 10,600 ms
        // is dropped and one at 11,000 ms is kept.
        synchronized (_locations) {
            // Update only if at least 1 second has elapsed since the last location
            if (_locations.size() > 0) {
                Location lastLocation = _locations.get(_locations.size() - 1);
                if (location.getTime() - lastLocation.getTime() < 1000) {
                    return;
                }
            }

            // Else add the location
            _locations.add(location);

            Intent intent = new Intent("tracking-service-update");
            intent.putExtra("location", location);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // With FLUSH_SIZE 5, the fifth buffered fix writes all five. If the flush fails, the
            // buffer keeps them and each later accepted fix tries again.
            if (_locations.size() >= FLUSH_SIZE) {
                flushLocations();
            }
        }
    }

    @Override
    public void onAnyProviderEnabled() {

    }

    @Override
    public void onAllProvidersDisabled() {
        // Once no provider is enabled, no fixes are expected for a while, so the buffer is saved
        // now.
        flushLocations();
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // A SecurityException raised by the helper here is swallowed, as in onStartCommand.
            _gpsHelper.onGoogleApiClientConnected();
        } catch (SecurityException e) {

        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Returns true only for a started, not merely bound, instance of this class whose process name
     * equals the package name, which is the app's default process.
     */
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String trackingServiceClassName = TrackingService.class.getName();
        String myPackageName = context.getApplicationContext().getPackageName();
        // Integer.MAX_VALUE asks for every running service, so the match cannot be cut off by a
        // list limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.started && myPackageName.equals(service.process) && trackingServiceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public class TrackingServiceBinder extends Binder {
        public TrackingService getService() {
            return TrackingService.this;
        }
    }

    /**
     * Returns true only when buffered fixes were written. It returns false and keeps the buffer
     * when either file is null, the buffer is empty, or an IOException occurs. Each fix becomes a
     * line such as "1.5 2.25 10.0", or "1.5 2.25" without altitude, plus one timestamp line.
     */
    public boolean flushLocations() {
        synchronized (_locations) {
            if (_locationsFile != null && _timeStampsFile != null && !_locations.isEmpty()) {
                PrintWriter trackingWriter = null;
                PrintWriter trackingDatesWriter = null;
                try {
                    // FileWriter in append mode adds each flush after the earlier lines instead of
                    // replacing them.
                    trackingWriter = new PrintWriter(new BufferedWriter(new FileWriter(_locationsFile, true)));
                    trackingDatesWriter = new PrintWriter(new BufferedWriter(new FileWriter(_timeStampsFile, true)));
                    for (Location location : _locations) {
                        trackingWriter.println(
                            location.getLongitude()
                            + " "
                            + location.getLatitude()
                            + (location.hasAltitude() ? (" " + location.getAltitude()) : ""));

                        Date date = new Date(location.getTime());
                        trackingDatesWriter.println(DATE_FORMAT.format(date));
                    }
                    _locations.clear();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (trackingWriter != null) {
                        trackingWriter.close();
                    }
                    if (trackingDatesWriter != null) {
                        trackingDatesWriter.close();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Rebuilds fixes from the two files and returns whatever it parsed before any error. A missing
     * file, for example before the first flush, yields an empty list. Lines with fewer than two
     * fields are skipped without consuming a timestamp line. A line such as "1.5 2.25" gets
     * longitude 1.5, latitude 2.25 and no altitude; altitude is set only when there are exactly
     * three fields.
     */
    public synchronized ArrayList<Location> getLocations() {
        ArrayList<Location> locations = new ArrayList<>();
        java.util.Scanner locationsScanner = null;
        java.util.Scanner timeStampsScanner = null;
        try {
            locationsScanner = new java.util.Scanner(_locationsFile);
            timeStampsScanner = new java.util.Scanner(_timeStampsFile);
            while (locationsScanner.hasNextLine()) {
                String line = locationsScanner.nextLine();
                String lonLatAltStringSplit[] = line.split(" ");
                if (lonLatAltStringSplit.length >= 2) {
                    Double longitude = Double.parseDouble(lonLatAltStringSplit[0]);
                    Double latitude = Double.parseDouble(lonLatAltStringSplit[1]);
                    Double altitude = null;
                    if (lonLatAltStringSplit.length == 3) {
                        altitude = Double.parseDouble(lonLatAltStringSplit[2]);
                    }

                    String timeStampString = null;
                    if (timeStampsScanner.hasNextLine()) {
                        timeStampString = timeStampsScanner.nextLine();
                    }
                    // When the timestamp file has fewer lines than the locations file, the
                    // remaining fixes get time -1.
                    Date timeStamp = timeStampString == null ? null : DATE_FORMAT.parse(timeStampString);

                    // Construct object
                    Location location = new Location("");
                    location.setLongitude(longitude);
                    location.setLatitude(latitude);
                    if (altitude != null) {
                        location.setAltitude(altitude);
                    }
                    location.setTime(timeStamp == null ? -1 : timeStamp.getTime());
                    locations.add(location);
                }
            }
        }
        catch(FileNotFoundException | ParseException e) {
        }
        catch(NumberFormatException e) {
            // This should not happen, but it appears in certain cases
            if (!_locationsFile.delete()) {
                // Both files are deleted so that later reads and exports start from empty files;
                // each failed delete is reported silently through ACRA, and the fixes parsed
                // before the bad line are still returned.
                ACRA.getErrorReporter().handleSilentException(new Exception("Unable to delete locations file: " + _locationsFile.getAbsolutePath()));
            }
            if (!_timeStampsFile.delete()) {
                ACRA.getErrorReporter().handleSilentException(new Exception("Unable to delete timeStamps file: " + _timeStampsFile.getAbsolutePath()));
            }
            ACRA.getErrorReporter().handleSilentException(new Exception("Should not happen again for this user", e));
        }
        finally {
            if (locationsScanner != null) {
                locationsScanner.close();
            }
            if (timeStampsScanner != null) {
                timeStampsScanner.close();
            }
        }
        return locations;
    }

    /**
     * Appends the recorded track to the KML or KMZ file at destination, creating the Document
     * element and the Polylines folder when absent. A root other than kml is rejected when the
     * folder has to be created, and always for a KMZ.
     */
    public static void saveInKmz(File locationsFile, File timeStampsFile, File destination)
            throws ParserConfigurationException, IOException, SAXException,
            XPathExpressionException, KmlFileParser.InvalidKmlFileException, TransformerException {

        // Create the Document builder and te xpath
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Refuse DTDs so that external entities are never resolved, where the parser supports it
        try {
            // A parser that does not recognise this feature throws here, and parsing then
            // continues without it.
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
        }
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();

        if (Utils.isKmz(destination)) {
            // Parse the KMZ file
            ZipEntry kmlFileEntry = null;

            // Zip entries are searched in archive order, and the first name ending in .kml is the
            // one edited.
            ZipFile zipFile = new ZipFile(destination);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // Find the xml file
            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".kml")) {
                    kmlFileEntry = entry;
                    break;
                }
            }

            // If a kml file was not fount, create it; updateZipEntry adds it to the archive below
            // and keeps the other entries.
            Document doc;
            try {
                if (kmlFileEntry == null) {
                    kmlFileEntry = new ZipEntry("doc.kml");
                    // A new archive entry starts from this skeleton: a kml root with the KML and
                    // gx namespaces and an empty Document.
                    String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document></Document></kml>";
                    doc = docBuilder.parse(new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8"))));
                }
                else {
                    // Parse the kml file searching the Polylines folder
                    InputStream kmlStream = zipFile.getInputStream(kmlFileEntry);
                    try {
                        doc = docBuilder.parse(kmlStream);
                    } finally {
                        kmlStream.close();
                    }
                }
            } finally {
                // The ZipFile is closed before ZipUtils rewrites the same archive below.
                zipFile.close();
            }

            // Force the kml namespace required to draw the track
            Element kmlNode = (Element) xpath.evaluate("/kml", doc, XPathConstants.NODE);
            if (kmlNode == null) {
                throw new KmlFileParser.InvalidKmlFileException("The first node of a KML file must be a \"<kml>\" node.");
            }
            // The gx prefix must be declared because the appended track uses gx:Track and gx:coord
            // elements.
            kmlNode.setAttribute("xmlns:gx", "http://www.google.com/kml/ext/2.2");

            // Matches a Folder under the root Document whose name child has the text Polylines;
            // only the first match receives the track.
            Node folderNode = (Node) xpath.evaluate("/kml/Document/Folder[name='Polylines']", doc, XPathConstants.NODE);
            if (folderNode == null) {
                Element root = doc.getDocumentElement();
                if (!root.getNodeName().equals("kml")) {
                    throw new KmlFileParser.InvalidKmlFileException("The first node of a KML file must be a \"<kml>\" node.");
                }

                // Get the root <Document> which contains the folders which contain the planes
                Node documentNode = (Node)xpath.evaluate("Document", root, XPathConstants.NODE);
                if (documentNode == null) {
                    documentNode = doc.createElement("Document");
                    root.appendChild(documentNode);
                }

                folderNode = doc.createElement("Folder");
                Element name = doc.createElement("name");
                name.setTextContent("Polylines");
                folderNode.appendChild(name);
                documentNode.appendChild(folderNode);
            }
            folderNode.appendChild(convertTrackingLineAsKmlPlacemark(locationsFile, timeStampsFile, doc));

            // Prepare the DOM document for writing
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Source xmlSource = new DOMSource(doc);
            Result outputTarget = new StreamResult(outputStream);

            // Write the DOM document to the file
            Transformer xmlTransformer = TransformerFactory.newInstance().newTransformer();
            xmlTransformer.transform(xmlSource, outputTarget);
            InputStream is = new ByteArrayInputStream(outputStream.toByteArray());

            // Write the KMZ
            ZipUtils.updateZipEntry(destination, kmlFileEntry.getName(), is);
        }
        else {
            // Parse the KML file
            Document doc = docBuilder.parse(destination);
            // A plain KML file gets no added gx declaration; it is rewritten in place below.
            Node folderNode = (Node) xpath.evaluate("/kml/Document/Folder[name='Polylines']", doc, XPathConstants.NODE);
            if (folderNode == null) {
                Element root = doc.getDocumentElement();
                if (!root.getNodeName().equals("kml")) {
                    throw new KmlFileParser.InvalidKmlFileException("The first node of a KML file must be a \"<kml>\" node.");
                }

                // Get the root <Document> which contains the folders which contain the planes
                Node documentNode = (Node)xpath.evaluate("Document", root, XPathConstants.NODE);
                if (documentNode == null) {
                    documentNode = doc.createElement("Document");
                    root.appendChild(documentNode);
                }

                folderNode = doc.createElement("Folder");
                Element name = doc.createElement("name");
                name.setTextContent("Polylines");
                folderNode.appendChild(name);
                documentNode.appendChild(folderNode);
            }
            folderNode.appendChild(convertTrackingLineAsKmlPlacemark(locationsFile, timeStampsFile, doc));

            FileOutputStream fos = new FileOutputStream(destination);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(fos);
            transformer.transform(source, result);
            fos.close();
        }
    }

    /**
     * Creates a new single-entry KMZ at destination, replacing any file there. The entry doc.kml
     * holds a kml root with a Document, a Polylines folder and the track Placemark.
     */
    public static void saveAsKmz(File locationsFile, File timeStampsFile, File destination)
            throws ParserConfigurationException, IOException, TransformerException, SAXException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();

        Element kmlElement = doc.createElement("kml");
        kmlElement.setAttribute("xmlns", "http://www.opengis.net/kml/2.2");
        kmlElement.setAttribute("xmlns:gx", "http://www.google.com/kml/ext/2.2");

        Element documentElement = doc.createElement("Document");
        kmlElement.appendChild(documentElement);

        Element folderElement = doc.createElement("Folder");
        Element name = doc.createElement("name");
        name.setTextContent("Polylines");
        folderElement.appendChild(name);
        documentElement.appendChild(folderElement);

        folderElement.appendChild(convertTrackingLineAsKmlPlacemark(locationsFile, timeStampsFile, doc));

        // The root is attached after its subtree is built; the document has no element until this
        // line runs.
        doc.appendChild(kmlElement);

        // The transformer streams the XML straight into the open doc.kml entry, so closeEntry must
        // follow the transform.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destination));
        //Add ZIP entry to output stream.
        ZipEntry entry = new ZipEntry("doc.kml");
        zos.putNextEntry(entry);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(zos);
        transformer.transform(source, result);

        zos.closeEntry();
        zos.close();
    }

    /**
     * Builds one red Placemark, 5.0 wide, holding a gx:Track. All when elements come first, one
     * per timestamp line, followed by all gx:coord elements, one per location line; the parallel
     * files therefore pair the nth time with the nth coordinate.
     */
    private static Element convertTrackingLineAsKmlPlacemark(File locationsFile, File timeStampsFile, Document doc)
            throws ParserConfigurationException, IOException, SAXException {

        Element placemark = doc.createElement("Placemark");

        Element style = doc.createElement("Style");
        Element lineStyle = doc.createElement("LineStyle");
        Element color = doc.createElement("color");
        Element width = doc.createElement("width");
        // KML colours are aabbggrr hex strings, so the Android ARGB int is converted first.
        color.setTextContent(com.at.gmkl.utils.Utils.androidColorToAbgr(Color.RED));
        width.setTextContent("5.0");

        Element track = doc.createElement("gx:Track");

        BufferedReader br = new BufferedReader(new FileReader(timeStampsFile));
        try {
            String line = br.readLine();

            while (line != null) {
                Node when = doc.createElement("when");
                when.setTextContent(line);
                track.appendChild(when);

                line = br.readLine();
            }
        } finally {
            br.close();
        }

        br = new BufferedReader(new FileReader(locationsFile));
        try {
            String line = br.readLine();

            while (line != null) {
                // Text content must be as: <longitude> <latitude> <altitude>
                Node gxCoord = doc.createElement("gx:coord");
                // Location lines are already in "longitude latitude altitude" order, separated by
                // spaces, so they are copied unchanged.
                gxCoord.setTextContent(line);
                track.appendChild(gxCoord);

                line = br.readLine();
            }
        } finally {
            br.close();
        }

        // The Style is attached before the track, and its children are filled in after it is
        // attached; only the final tree matters.
        placemark.appendChild(style);
        style.appendChild(lineStyle);
        lineStyle.appendChild(color);
        lineStyle.appendChild(width);
        placemark.appendChild(track);

        return placemark;
    }
}
