/*
 * Turns a WMS server address into a GetCapabilities request, downloads and parses the XML reply,
 * and returns a WMSCapabilities holding the version, the GetMap address, the GetMap image formats
 * and the usable layers. parse first rewrites the URL, then checks the version and image formats,
 * throwing as soon as one is unsupported, and only then walks every Layer element. A layer is kept
 * when it has a Name and at least one CRS or SRS found in SUPPORTED_CRS. WMSCapabilities and
 * WMSLayer are Parcelable so the parsed result can be put into an Android Parcel.
 */
package com.at.ewalk.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * this class is used to parse WMS capabilities
 */
public class WmsHelper {


	public static final String EPSG_102113 = "EPSG:102113";
	public static final String EPSG_102100 = "EPSG:102100";
	public static final String EPSG_900913 = "EPSG:900913";
	public static final String EPSG_3785 = "EPSG:3785";
	public static final String EPSG_3587 = "EPSG:3587";
	public static final String EPSG_3857 = "EPSG:3857";
	/**
	 * A layer passes parse only when one of its CRS or SRS strings, its own or inherited, equals
	 * one of these entries exactly; "epsg:3857" would not match.
	 */
	public static final Set<String> SUPPORTED_CRS = new HashSet<>(
			Arrays.asList(EPSG_102113, EPSG_102100, EPSG_900913, EPSG_3785, EPSG_3587, EPSG_3857));


	/**
	 * Result of parse; its parcel constructor must read fields in the same order that
	 * writeToParcel writes them, or every later field is read from the wrong place.
	 */
	public static class WMSCapabilities implements Parcelable {

		public String version = null;
		public String getMapUrl = null;
		/**
		 * Filled with the non-empty text of every GetMap Format element, in the order the nodes
		 * are returned.
		 */
		public ArrayList<String> getMapImageFormats = new ArrayList<>();
		public ArrayList<WMSLayer> layers = new ArrayList<>();

		public WMSCapabilities() { }

		/**
		 * Reads into the lists already created by the field initialisers, mirroring writeToParcel
		 * field for field.
		 */
		public WMSCapabilities(Parcel in) {
			version = in.readString();
			getMapUrl = in.readString();
			in.readStringList(getMapImageFormats);
			in.readTypedList(layers, WMSLayer.CREATOR);
		}

		@Override
		public int describeContents() { return 0; }

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeString(version);
			parcel.writeString(getMapUrl);
			parcel.writeStringList(getMapImageFormats);
			parcel.writeTypedList(layers);
		}

		public static final Parcelable.Creator<WMSCapabilities> CREATOR = new Parcelable.Creator<WMSCapabilities>() {
			public WMSCapabilities createFromParcel(Parcel source) { return new WMSCapabilities(source); }
			public WMSCapabilities[] newArray(int size) { return new WMSCapabilities[size]; }
		};
	}

	/**
	 * One named WMS layer; title and description stay null when the XML has no Title or Abstract
	 * text.
	 */
	public static class WMSLayer implements Parcelable {

		public String title;
		public String name;
		public String description;
		public ArrayList<String> legendUrls = new ArrayList<>();
		public ArrayList<String> coordinateReferenceSystems = new ArrayList<>();

		public WMSLayer(String title, String name, String description, ArrayList<String> legendUrls, ArrayList<String> coordinateReferenceSystems) {
			this.title = title;
			this.name = name;
			this.description = description;
			this.legendUrls = legendUrls;
			this.coordinateReferenceSystems = coordinateReferenceSystems;
		}

		/**
		 * Same field order as writeToParcel below; a change to one must be made in the other.
		 */
		public WMSLayer(Parcel in) {
			title = in.readString();
			name = in.readString();
			description = in.readString();
			in.readStringList(legendUrls);
			in.readStringList(coordinateReferenceSystems);
		}

		@Override
		public int describeContents() { return 0; }

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeString(title);
			parcel.writeString(name);
			parcel.writeString(description);
			parcel.writeStringList(legendUrls);
			parcel.writeStringList(coordinateReferenceSystems);
		}

		public static final Parcelable.Creator<WMSLayer> CREATOR = new Parcelable.Creator<WMSLayer>() {
			public WMSLayer createFromParcel(Parcel source) { return new WMSLayer(source); }
			public WMSLayer[] newArray(int size) { return new WMSLayer[size]; }
		};
	}

	/**
	 * Thrown by parse when the root element's version is neither 1.1.1 nor 1.3.0.
	 */
	public static class UnsupportedVersionException extends Exception {
	}

	/**
	 * Thrown by parse when GetMap offers none of image/jpg, image/jpeg or image/png.
	 */
	public static class NoSupportedImageFormatException extends Exception {
	}


	public WMSCapabilities parse(String url) throws ParserConfigurationException, SAXException, XPathExpressionException, IOException,
		UnsupportedVersionException, NoSupportedImageFormatException, NullPointerException {

		WMSCapabilities capabilities = new WMSCapabilities();

		// The factory is left non-namespace-aware, so the XPath element names and the "xlink:href"
		// attribute are matched as literal prefixed names.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved when the parser allows turning them off
		try {
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();

		// Parameter checks are plain substring tests, so a key that merely contains "version=" or
		// "service=" also counts as present.
		if (url.contains("?")) {
			if (!url.contains("version=")) {
				url += "&version=1.3.0";
			}
			else if (!url.contains("version=1.3.0") && !url.contains("version=1.1.1")) {
				// Any other version is rewritten rather than appended; e.g. "?map=a&version=1.0.0"
				// becomes "?map=a&version=1.3.0", while 1.1.1 is left as asked.
				url = url.replaceAll("version=[^&]*", "version=1.3.0");
			}

			if (!url.contains("service=")) {
				url += "&service=WMS";
			}
			else if (!url.contains("service=WMS")) {
				url = url.replaceAll("service=[^&]*", "service=WMS");
			}

			if (!url.contains("request=")) {
				url += "&request=GetCapabilities";
			}
			else if (!url.contains("request=GetCapabilities")) {
				url = url.replaceAll("request=[^&]*", "request=GetCapabilities");
			}
		}
		else {
			url += "?version=1.3.0&service=WMS&request=GetCapabilities";
		}

		// The builder fetches the document itself from the URL, so this call does network I/O and
		// blocks until the reply is parsed.
		Document doc = docBuilder.parse(url);

		// getting the WMS version among supported versions (1.1.1 and 1.3.0)
		Node versionNode = (Node) xPath.evaluate(
				"/*[self::WMT_MS_Capabilities or self::WMS_Capabilities]",
				doc.getDocumentElement(), XPathConstants.NODE);

		// The root is WMT_MS_Capabilities in 1.1.1 and WMS_Capabilities in 1.3.0; with any other
		// root the node is null and this line throws NullPointerException.
		capabilities.version = versionNode.getAttributes().getNamedItem("version").getNodeValue();

		if (capabilities.version == null || (!capabilities.version.equals("1.1.1") && !capabilities.version.equals("1.3.0"))) {
			throw new UnsupportedVersionException();
		}

		// getting url from GetMap node
		Node getMapNode = (Node) xPath.evaluate("//GetMap/DCPType[1]/HTTP/Get[1]/OnlineResource", doc.getDocumentElement(),
				XPathConstants.NODE);
		// Only the first DCPType and first Get are used; an "&amp;" still present after XML
		// decoding is turned into "&".
		capabilities.getMapUrl = getMapNode.getAttributes().getNamedItem("xlink:href").getNodeValue().replace("&amp;", "&");

		// getting supported image formats for rendering (GetMap)
		NodeList getMapImageFormatsNodes = (NodeList) xPath.evaluate(
				"//GetMap/Format", doc.getDocumentElement(), XPathConstants.NODESET);

		if (getMapImageFormatsNodes != null) {
			for (int j=0; j<getMapImageFormatsNodes.getLength(); j++) {
				Node formatNode = getMapImageFormatsNodes.item(j);
				if (formatNode != null && formatNode.getTextContent() != null && !formatNode.getTextContent().isEmpty()) {
					capabilities.getMapImageFormats.add(formatNode.getTextContent());
				}
			}
		}

		// Format names are compared exactly, so "image/PNG" alone would cause the exception.
		if (capabilities.getMapImageFormats == null || capabilities.getMapImageFormats.isEmpty() ||
				!capabilities.getMapImageFormats.contains("image/jpg") && !capabilities.getMapImageFormats.contains("image/jpeg") &&
						!capabilities.getMapImageFormats.contains("image/png")) {
			throw new NoSupportedImageFormatException();
		}

		// getting all layer nodes
		NodeList layersNodeList = (NodeList) xPath.evaluate("//Layer",
				doc.getDocumentElement(), XPathConstants.NODESET);

		// looping on all the layer nodes
		for (int i=0; i<layersNodeList.getLength(); i++) {
			// "//Layer" also returns nested layers, so a group layer and each of its children are
			// visited separately.
			Node layerNode = layersNodeList.item(i);

			// getting the layer name from Name node
			Node nameNode = (Node) xPath.evaluate("./Name", layerNode, XPathConstants.NODE);

			String layerName;
			// Only the first child node's text is used as the name; a Layer without a Name is
			// skipped below.
			if (nameNode != null && nameNode.getFirstChild() != null)
				layerName = nameNode.getFirstChild().getTextContent();
			else
				layerName = null;

			// we want to render every layer that has a Name tag
			if (layerName != null) {

				// getting the layer title from Title node
				Node titleNode = (Node) xPath.evaluate("./Title", layerNode, XPathConstants.NODE);

				String layerTitle;
				if (titleNode != null && titleNode.getFirstChild() != null)
					layerTitle = titleNode.getFirstChild().getTextContent();
				else
					layerTitle = null;

				// getting coordinate reference system (CRS for version 1.3.0, SRS for version 1.1.1)
				NodeList supportedCRSNodes = (NodeList) xPath.evaluate(
						"./ancestor::Layer/*[self::SRS or self::CRS] | ./*[self::SRS or self::CRS]",
						layerNode, XPathConstants.NODESET);
				// The XPath union gathers the layer's own CRS/SRS plus those of every enclosing
				// Layer, since nested layers inherit them; the same code may appear more than
				// once.
				ArrayList<String> coordinateReferenceSystems = new ArrayList<>();

				if (supportedCRSNodes != null) {
					for (int j=0; j<supportedCRSNodes.getLength(); j++) {
						Node crsNode = supportedCRSNodes.item(j);
						if (crsNode != null && crsNode.getTextContent() != null && !crsNode.getTextContent().isEmpty()) {
							coordinateReferenceSystems.add(crsNode.getTextContent());
						}
					}
				}

				// One supported entry is enough; the layer still keeps its full list, unsupported
				// codes included.
				boolean providesSupportedCRS = false;
				for (String crs : coordinateReferenceSystems) {
					if (SUPPORTED_CRS.contains(crs)) {
						providesSupportedCRS = true;
						break;
					}
				}

				// we just want layers that provides tiles in Google projection
				if (providesSupportedCRS) {

					// getting the description from Abstract node (could be null)
					Node abstractNode = (Node) xPath.evaluate("./Abstract", layerNode, XPathConstants.NODE);

					String layerDescription;
					if (abstractNode != null && abstractNode.getFirstChild() != null)
						layerDescription = abstractNode.getFirstChild().getTextContent();
					else
						layerDescription = null;

					// getting the url to the legend from the LegendURL node (if any)
					NodeList legendUrlsNode = (NodeList) xPath
							.evaluate("./Style/LegendURL/OnlineResource", layerNode, XPathConstants.NODESET);
					ArrayList<String> legendUrls = new ArrayList<>();

					if (legendUrlsNode != null) {
						for (int j=0; j < legendUrlsNode.getLength(); j++) {
							Node legendUrlNode = legendUrlsNode.item(j);
							if (legendUrlNode != null) {
								// Each OnlineResource must carry xlink:href; the "&amp;"
								// replacement matches the GetMap URL handling.
								legendUrls.add(legendUrlNode.getAttributes().getNamedItem("xlink:href")
										.getNodeValue().replace("&amp;", "&"));
							}
						}
					}

					// Layers are added in the order "//Layer" returned them.
					capabilities.layers.add(new WMSLayer(layerTitle, layerName, layerDescription, legendUrls, coordinateReferenceSystems));
				}
			}
		}
		// layers can be empty when no named layer advertises a supported CRS.
		return capabilities;
	}
}
