/*
 * Holds one SSDP reply as header fields and, when asked, fetches and parses the XML named by its
 * LOCATION header to read a display name. The constructor splits the reply text into a sorted map
 * of header name to trimmed value, and getHost and getFriendlyName read from that map.
 * getFriendlyName uses the SERVER header to choose between the Sonos status page and a generic
 * device description. The parsed Document is kept in doc, so once a fetch succeeds later calls
 * reuse it without network access.
 */
package com.dradelio.racom;

import com.dradelio.raapi.AudioDiscover;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementation of Sonos devices found via SSDP over UDP.
 *
 */
public class SonosDeviceImpl implements AudioDiscover
{	
	private static final String LOCATION_FIELD = "LOCATION";
	private static final String SERVER_FIELD = "SERVER";

	private final Map<String, String> metaData;
	private Document doc;

	public SonosDeviceImpl(DatagramPacket reply) {
		
		// Only the first getLength() bytes of the packet buffer are decoded, with the platform
		// default charset, so unused buffer space does not end up in the text.
		this(new String(reply.getData(), 0, reply.getLength()));
	}

	public SonosDeviceImpl(String reply) {
		metaData = initMetaData(reply);
		doc = null;
	}

	private Map<String, String> initMetaData(String reply) {
		BufferedReader reader = new BufferedReader(new StringReader(reply));
		// A TreeMap keys on the exact header text, so lookups are case-sensitive: a header sent as
		// Location would not match LOCATION_FIELD. When a header repeats, the last value is kept.
		Map<String, String> map = new TreeMap<String, String>();
		try {
			// reply is like
			//
			// HTTP/1.1 200 OK
			// CACHE-CONTROL: max-age = 1800
			// EXT:
			// LOCATION: http://192.168.4.7:1400/xml/ZonePlayer1.xml
			//
			// In general, the text before colon is the key, and the
			// stuff after colon is the value, so, let's read line by line,
			// split by colon.
			String line;
			while ((line = reader.readLine()) != null) {
				// Key-value pairs are line-based
				// TODO: This does not allow multiline key-values
				int index = line.indexOf(':');
				// Splitting happens at the first colon only, so the line SERVER: a:b gives key
				// SERVER and value a:b. Keys are not trimmed, and lines without a colon, such as
				// the status line, are skipped.
				if (index >= 0 && index < line.length()) {
					map.put(line.substring(0, index), line.substring(index + 1)
							.trim());
				}
			}
		} catch (IOException iox) {
			// StringReader should not fail
			throw new IllegalArgumentException("Failed to parse" + reply, iox);
		}
		return map;
	}

	public String getField(String name) {
		return metaData.get(name);
	}

	public String getHost() {
		String locationURL = getField(LOCATION_FIELD);
		if (locationURL == null) {
			return null;
		} else {
			try {
				// Returns only the host part of the LOCATION URL; a missing header and an
				// unparsable URL both give null.
				return new URL(locationURL).getHost();
			} catch (MalformedURLException e) {
				// Ignored
				// TODO: Log?
				return null;
			}
		}
	}
	
	private Document readXMLDocument(boolean isSonos) throws IOException
	{
		String locationURL = getField(LOCATION_FIELD);

		if (locationURL == null) return null;

		if (isSonos) {
			// For Sonos players the standard description path is replaced with the status page,
			// whose XML holds the ZPInfo element read by getFriendlyName. A URL without that path
			// is used unchanged.
			locationURL = locationURL.replace("xml/device_description.xml", "status/zp");
		}

		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URL(locationURL)
					.openConnection();
		} catch (MalformedURLException badURL) {
			// Ignored
			return null;
		}

		// An IOException from connecting or reading propagates to the caller, while parser and
		// configuration errors are printed and turned into null.
		InputStream inputStream = connection.getInputStream();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The document comes from the network, so external entities are not resolved
			setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
			setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(inputStream);
		} catch (SAXException e) {
			e.printStackTrace();
			// TODO Logger?
			return null;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			// TODO Logger?
			return null;
		} finally {
			// The stream is closed and the connection released whether or not parsing succeeds; a
			// failing close is ignored so that it cannot replace the parse result.
			try {
				inputStream.close();
			} catch (IOException x) {
			}
			connection.disconnect();
		}
	}

	private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value)
	{
		// When a parser rejects a feature the factory is left unchanged, and the remaining
		// features are still applied.
		try {
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			// Parser does not support this feature
		}
	}

	/**
	 * Only a non-null document is kept, so a failed fetch is retried on the next call. Once a
	 * document is cached it is returned even when isSonos differs from the value used to fetch it.
	 */
	public Document getXMLDescription(boolean isSonos) throws IOException
	{
		// Cache the document
		if (doc == null) doc = readXMLDocument(isSonos);
		return doc;
	}

	public String getFriendlyName() throws IOException
	{
		String server = getField(SERVER_FIELD);
		if (server == null) return null;
		// A SERVER header containing Sonos selects ZPInfo and ZoneName; any other header selects
		// device and friendlyName. Without a SERVER header the result is null and nothing is
		// fetched.
		boolean isSonos = server.contains("Sonos");

		Document document = getXMLDescription(isSonos);

		if (document == null) {
			System.err.println("NULL doc! "+metaData);
			return null;
		}
		String nodeName = isSonos ? "ZPInfo" : "device";
		NodeList deviceNodeList = document.getDocumentElement().getElementsByTagName(nodeName);
		if (deviceNodeList.getLength() == 0) return null;
		// Only the first matching element is used at each level, and a missing element at either
		// level gives null.
		Element elem = (Element) deviceNodeList.item(0);

		nodeName = isSonos ? "ZoneName" : "friendlyName";
		NodeList nodeList = elem.getElementsByTagName(nodeName);
		if (nodeList.getLength() == 0) return null;
		return nodeList.item(0).getTextContent();
	}

	@Override
	public String toString() {
		// Building the string calls getFriendlyName and so may fetch the description over the
		// network; an IOException is printed and shown as null.
		return "IP=" + getHost() + " Name=" + getFriendlyNameIgnoreErrors();
	}

	private String getFriendlyNameIgnoreErrors() {
		String name;
		try {
			name = getFriendlyName();
		} catch (IOException x) {
			x.printStackTrace();
			name = null;
		}
		return name;
	}
}
