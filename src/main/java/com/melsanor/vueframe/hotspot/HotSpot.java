package com.melsanor.vueframe.hotspot;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_LINK;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Class representing a single instance of a hotspot- this is where a portion of an image is 'linked' to other content
 * 
 * A hotspot will consist mostly of properties contained in the VueHS_DefElem portion of a VueHS_definition section, example:
 * 
 * <PROPERTY NAME="ID" VALUE="MAINFLO"/>
 * <PROPERTY NAME="NAME" VALUE="MAIN FLOOR">
 * <PROPERTY NAME="DESCRIPTION" VALUE="(MAIN FLOOR)">
 * <PROPERTY NAME="POINTS" VALUE="">
 * <PROPERTY NAME="HIGHLIGHT_COLOR" VALUE="16711680">
 * 
 */
public class HotSpot extends DefaultHandler {

    /**
     * Property representing the ID attr for a hotspot
     */
    public static final String PROPERTY_ID = "ID";
    /**
     * Property representing the NAME attr for a hotspot
     */
    public static final String PROPERTY_NAME = "NAME";
    /**
     * Property representing the DESCRIPTION attr for a hotspot
     */
    public static final String PROPERTY_DESCRIPTION = "DESCRIPTION";
    /**
     * Property representing the URI attr for a hotspot
     */
    public static final String PROPERTY_URI = "URI";

    private static final String TAG_PROPERTY = "PROPERTY";
    private static final String ATTR_NAME = "NAME";
    private static final String ATTR_VALUE = "VALUE";

    private String definitionKey;
    /**
     * Maps upper-case property names to values. Hashtable rejects null keys and values, so a put
     * with a null name or value throws NullPointerException.
     */
    private Hashtable properties = new Hashtable();
    private Color highlightColor = null;

    private PAN_CtlPoint[] boundingPoints;

    /**
     * Create a new hotspot
     * 
     * @param definitionKey
     *            key to definition controlling this hotspot
     * @param hotSpotKey
     *            key to hotspot identifying this hotspot (also "ID" setting)
     * @param description
     *            the description for this hotspot (also "DESCRIPTION" setting)
     * @param boundingPoints
     *            the bounding points of the hotspot (hotspot "outline" in page coords.)
     */
    public HotSpot(String definitionKey, String hotSpotKey, String description, PAN_CtlPoint[] boundingPoints) {
        this.definitionKey = definitionKey;
        // The ID entry is what getHotSpotKey reads; the definition key is kept in a separate
        // field.
        properties.put(PROPERTY_ID, hotSpotKey);
        if (description != null) {
            properties.put(PROPERTY_DESCRIPTION, description);
        }
        this.boundingPoints = boundingPoints;
    }

    /**
     * Create a new hotspot based on the given XML VueHotSpot definition
     * 
     * @param xml
     *            XML definition for hotspot
     */
    public HotSpot(String xml) {
        // With this constructor definitionKey is left null, and only properties found in the XML
        // are set.
        parseXml(xml);
    }

    /**
     * Create a new hotspot based on the given PAN_LINK
     * 
     * @param definitionKey
     *            the definition key
     * @param link
     *            the link to get the hotspot data
     */
    public HotSpot(String definitionKey, PAN_LINK link) {
        this.definitionKey = definitionKey;

        // get spot ID from link target
        String target = link.getTarget();
        String idLabel = "HOTSPOT=";
        if (target.indexOf(idLabel) != -1) {
            // The text following the length of the "HOTSPOT=" label is parsed as XML. If parsing
            // fails, the error is logged and the hotspot keeps whatever properties were read
            // before the failure.
            parseXml(target.substring(idLabel.length()));
        } else {
            Messages.debugMsg("PAN_LINK does not contain HotSpot target");
        }

        // This runs after parsing, so a non-blank link description overrides a DESCRIPTION from
        // the XML. A blank or null one leaves the XML value in place.
        String description = link.getDescription();
        if (description != null) {
            if (description.trim().length() > 0) {
                properties.put(PROPERTY_DESCRIPTION, description);
            }
        }

        // get bounds of link
        if (link.getRange() != null) {
            // The points of the link range's 2D polygon become the outline. Without a range,
            // boundingPoints stays null.
            setBoundingPoints(link.getRange().to2DPolygon(null).points);
        }
    }

    /**
     * Parse the supplied XML and set internal properties as appropriate
     * 
     * @param xml
     *            the text to parse
     */
    private void parseXml(String xml) {
        try {
            // Set xml as InputSource
            StringReader sr = new StringReader(xml);
            // Any exception from creating the reader, setting features or parsing is caught below,
            // so construction never fails on bad XML.
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            // Do not resolve external entities
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This object receives the SAX callbacks, so startElement below fills properties while
            // the parse runs.
            xmlReader.setContentHandler(this);
            xmlReader.parse(new InputSource(sr));
        } catch (Exception ex) {
            Messages.debugMsg("Error parsing hotspot XML", ex);
        }
    }

    /**
     * Get the hotspot definition key
     * 
     * @return hotspot definition key
     */
    public String getDefinitionKey() {
        return definitionKey;
    }

    /**
     * Get hotspot key
     * 
     * @return hotspot key
     */
    public String getHotSpotKey() {
        // Null when no ID was set, for example when the XML had no ID property.
        return ((String)properties.get(PROPERTY_ID));
    }

    /**
     * Set a hotspot named to the given value
     * 
     * @param name
     *            the name of the property
     * @param value
     *            the value of the property
     * @return the previous value of the property, or null if it was not set
     */
    public String setProperty(String name, String value) {
        return ((String)properties.put(name, value));
    }

    /**
     * Get the given property- null is never returned (rather the result has a length of 0)
     * 
     * @param name
     *            the property to return
     * @return the value of the property, or an empty string if the property does not exist
     */
    public String getProperty(String name) {
        String value = (String)properties.get(name);
        if (value == null) {
            value = "";
        }
        return (value);
    }

    /**
     * Get a two-dimensional array containing all of the hotspot's properties, the first part is the names, the second is the values
     * 
     * @return the array
     */
    public String[][] getProperties() {
        // One row per property: [i][0] is the name and [i][1] is the value. For example, ID and
        // NAME give a 2x2 array. Row order follows the Hashtable enumeration, not insertion order.
        String[][] values = new String[properties.size()][2];
        Object key;
        int i = 0;
        Enumeration enu = properties.keys();
        while (enu.hasMoreElements()) {
            key = enu.nextElement();
            values[i][0] = (String)key;
            values[i][1] = (String)properties.get(key);
            i++;
        }
        return (values);
    }

    /**
     * @see org.xml.sax.helpers.DefaultHandler#startElement( java.lang.String, java.lang.String, java.lang.String,
     *      org.xml.sax.Attributes)
     */
    public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException {
        // The tag name is matched case-insensitively. Only PROPERTY elements that have both NAME
        // and VALUE are kept; other elements are ignored.
        if ((rawName != null) && rawName.equalsIgnoreCase(TAG_PROPERTY)) {
            if (atts != null) {
                String name = atts.getValue(ATTR_NAME);
                String value = atts.getValue(ATTR_VALUE);
                if ((name != null) && (value != null)) {
                    // Names are upper-cased so that "id" and "ID" reach the same key. A later
                    // duplicate replaces the earlier value.
                    properties.put(name.toUpperCase(), value);
                }
            }
        }
    }

    /**
     * Get a list of the bounding points for this hotspot
     * 
     * @return the CtlPoints that make up the libpan polygon
     */
    public PAN_CtlPoint[] getBoundingPoints() {
        return (boundingPoints);
    }

    /**
     * Set a list of the bounding points for this hotspot
     * 
     * @param boundingPoints
     *            the points of the region
     */
    void setBoundingPoints(PAN_CtlPoint[] boundingPoints) {
        this.boundingPoints = boundingPoints;
    }

    /**
     * get the color used to highlight this hotspot
     * 
     * @return the color or null if it's a transparent highlight
     */
    public Color getHighlightColor() {
        return highlightColor;
    }

    /**
     * set the color used to highlight this hotspot
     * 
     * @param highlightColor
     *            active color
     */
    void setHighlightColor(Color highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * set hotspot description
     * 
     * @param description
     *            description
     */
    void setDescription(String description) {
        properties.put(PROPERTY_DESCRIPTION, description);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return ("HotSpot[def:" + getDefinitionKey() + ", key: " + getHotSpotKey() + "]");
    }

}
