package com.melsanor.dms;

import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.GUIElement;
import com.melsanor.core.GUIElementCombo;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.GUIElementList;
import com.melsanor.core.GUIElementStatic;
import com.melsanor.core.Property;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.JVueSettings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base class for the answer to one DMS request. The DMS answers either with the CSIDATA/Response
 * XML document, which is parsed here, or with raw bytes, which only a download accepts. An ERROR
 * element in the answer becomes a DMSRemoteException carrying the GUI elements the DMS asks the
 * user to fill in.
 */
abstract class DMSResponse implements DMSCodes {
    //======================================================================
    // Class variables
    //======================================================================
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.dms");

    //======================================================================
    // Instance variables
    //======================================================================
    private JVueSettings settings = null;

    //======================================================================
    // Static methods
    //======================================================================
    static JVueLogger getLogger() {
        return logger;
    }

    //======================================================================
    // Instance methods
    //======================================================================
    void setSettings(JVueSettings settings) {
        this.settings = settings;
    }

    JVueSettings getSettings() {
        return settings;
    }

    /**
     * Reads an XML answer: errors are thrown, anything else is passed to readResponse.
     */
    void read(BufferedReader p_reader) throws IOException {
        Document l_document;
        try {
            DocumentBuilderFactory l_factory = DocumentBuilderFactory.newInstance();
            // External entities are switched off so that a DOCTYPE in the answer cannot make the
            // parser read files or URLs. A parser without these features fails here, which also
            // ends as an invalid response.
            l_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            l_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder l_builder = l_factory.newDocumentBuilder();
            l_document = l_builder.parse(new InputSource(p_reader));
        }
        catch (Exception e) {
            // Any parse or setup failure becomes a DMSRemoteException that keeps the cause.
            throw new DMSRemoteException("Invalid DMS response", e);
        }

        // Checked first so the document is formatted only when debug logging is on. Sensitive
        // values are filtered before logging.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Response:\n" + DMSClient.filterSensitiveInfo(XMLUtil.formatXML(l_document)));
        }

        // An error element anywhere in the document wins over a fail element and over the response
        // itself.
        Element l_error = findElement(l_document.getDocumentElement(), responseTagError);
        if (l_error != null) {
            String l_message = l_error.getAttribute(errorAttrMessage);
            // getAttribute returns an empty string for a missing attribute. The text fallback may
            // be null, which gives an exception with a null message.
            if (l_message.length() == 0) {
                l_message = getText(l_error);
            }
            GUIElement[] l_gui = readGUIElements(l_error);
            getLogger().debug("DMS error " + l_error.getAttribute(errorAttrCode) + ": " + l_message);
            // Errors that carry GUI elements keep them in the exception, so the user can be asked
            // for them.
            if (l_gui.length > 0) {
                throw new DMSRemoteException(l_message, l_gui);
            }
            throw new DMSRemoteException(l_message);
        }
        if (findElement(l_document.getDocumentElement(), responseTagFail) != null) {
            throw new DMSRemoteException("DMS request failed");
        }

        Element l_response = findElement(l_document.getDocumentElement(), responseTagMain);
        // Without a Response element, the whole document root is read instead.
        readResponse(l_response != null ? l_response : l_document.getDocumentElement());
    }

    /**
     * Reads a binary answer; only a download expects one.
     */
    void read(BufferedInputStream p_input) throws IOException {
        // Every answer type that does not override this rejects raw bytes.
        throw new DMSRemoteException("Unexpected binary DMS response");
    }

    /**
     * Reads the Response element of an answer without errors. Answers that only report success,
     * such as those to SetProperties and Delete, carry nothing more to read.
     */
    void readResponse(Element p_response) throws IOException {
    }

    //======================================================================
    // Helpers for the subclasses
    //======================================================================
    /**
     * Finds the first element with this tag name at or below the given element.
     */
    static Element findElement(Element p_root, String p_tag) {
        // The root is tested itself because getElementsByTagName searches only its descendants.
        // The first match in document order is returned.
        if (p_root.getTagName().equals(p_tag)) {
            return p_root;
        }
        NodeList l_list = p_root.getElementsByTagName(p_tag);
        return l_list.getLength() > 0 ? (Element)l_list.item(0) : null;
    }

    /**
     * Returns the text and CDATA content directly inside the element, or null if there is none.
     */
    static String getText(Element p_element) {
        // Only direct text children count, trimmed. For example, <X> a<B>b</B> </X> gives "a", and
        // whitespace alone gives null.
        StringBuffer l_text = new StringBuffer();
        NodeList l_children = p_element.getChildNodes();
        for (int i = 0; i < l_children.getLength(); i++) {
            Node l_child = l_children.item(i);
            if (l_child.getNodeType() == Node.TEXT_NODE || l_child.getNodeType() == Node.CDATA_SECTION_NODE) {
                l_text.append(l_child.getNodeValue());
            }
        }
        String l_value = l_text.toString().trim();
        return l_value.length() > 0 ? l_value : null;
    }

    /**
     * Reads the Property and GUI elements directly inside the element.
     */
    static Property[] readProperties(Element p_parent) {
        Vector l_properties = new Vector();
        NodeList l_children = p_parent.getChildNodes();
        for (int i = 0; i < l_children.getLength(); i++) {
            if (l_children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element l_child = (Element)l_children.item(i);
            Property l_property = null;
            // Any other element is tried as a GUI element. Unknown tags give null and are dropped.
            if (responseTagProperty.equals(l_child.getTagName())) {
                l_property = readProperty(l_child);
            }
            else {
                l_property = readGUIElement(l_child);
            }
            if (l_property != null) {
                l_properties.addElement(l_property);
            }
        }
        Property[] l_result = new Property[l_properties.size()];
        l_properties.copyInto(l_result);
        return l_result;
    }

    /**
     * A Property element: its name attribute, its value from the value attribute, the Value
     * children or its own text, its child properties and any other attributes (e.g. type, multi,
     * constrained).
     */
    private static Property readProperty(Element p_element) {
        // Value children take precedence, then the value attribute (kept even when empty), then
        // the element's text. With none of these, the values are null.
        String[] l_values = readValues(p_element);
        if (l_values.length == 0) {
            String l_value = p_element.hasAttribute(propertyAttrValue) ?
                p_element.getAttribute(propertyAttrValue) : getText(p_element);
            l_values = (l_value == null) ? null : new String[]{l_value};
        }

        // Nested properties are read recursively; an empty result is passed as null children.
        Property[] l_children = readProperties(p_element);

        Hashtable l_attributes = null;
        NamedNodeMap l_map = p_element.getAttributes();
        for (int i = 0; i < l_map.getLength(); i++) {
            String l_name = l_map.item(i).getNodeName();
            // Name and value are passed separately. Only the other attributes go into the table,
            // which stays null when there are none.
            if (!propertyAttrName.equals(l_name) && !propertyAttrValue.equals(l_name)) {
                if (l_attributes == null) {
                    l_attributes = new Hashtable();
                }
                // The multi and constrained flags are read back as Booleans by Property.
                String l_attribute = l_map.item(i).getNodeValue();
                // Boolean.valueOf gives true only for "true" in any case, so "1" or "yes" become
                // false.
                l_attributes.put(l_name, (Property.ATTRIB_MULTI_VALUE.equals(l_name) || Property.ATTRIB_CONSTRAINED.equals(l_name)) ?
                    (Object)Boolean.valueOf(l_attribute) : l_attribute);
            }
        }

        return new Property(p_element.getAttribute(propertyAttrName), l_values, null,
            l_children.length > 0 ? l_children : null, l_attributes);
    }

    private static String[] readValues(Element p_element) {
        Vector l_values = new Vector();
        NodeList l_children = p_element.getChildNodes();
        for (int i = 0; i < l_children.getLength(); i++) {
            Node l_child = l_children.item(i);
            if (l_child.getNodeType() == Node.ELEMENT_NODE && responseTagValue.equals(l_child.getNodeName())) {
                Element l_value = (Element)l_child;
                // A Value element with neither attribute nor text adds a null entry.
                l_values.addElement(l_value.hasAttribute(valueAttrValue) ?
                    l_value.getAttribute(valueAttrValue) : getText(l_value));
            }
        }
        String[] l_result = new String[l_values.size()];
        l_values.copyInto(l_result);
        return l_result;
    }

    /**
     * Reads the GUI elements directly inside the element (an ERROR asking for credentials).
     */
    private static GUIElement[] readGUIElements(Element p_parent) {
        Vector l_elements = new Vector();
        NodeList l_children = p_parent.getChildNodes();
        for (int i = 0; i < l_children.getLength(); i++) {
            // Only direct children are read; nested GUI elements are ignored.
            if (l_children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                GUIElement l_element = readGUIElement((Element)l_children.item(i));
                if (l_element != null) {
                    l_elements.addElement(l_element);
                }
            }
        }
        GUIElement[] l_result = new GUIElement[l_elements.size()];
        l_elements.copyInto(l_result);
        return l_result;
    }

    /**
     * STATIC, EDIT, COMBO and LIST elements; anything else gives null. A PK attribute on an EDIT
     * element is the public key the client must encrypt the entered value with.
     */
    private static GUIElement readGUIElement(Element p_element) {
        String l_tag = p_element.getTagName();
        String l_id = p_element.getAttribute(guiAttrID);
        String l_label = p_element.getAttribute(guiAttrName);
        // An absent default is null, not the empty string that getAttribute would return.
        String l_default = p_element.hasAttribute(guiAttrDefault) ?
            p_element.getAttribute(guiAttrDefault) : null;
        // Hidden only for "true" in any case; a missing attribute gives false.
        boolean l_hidden = "true".equalsIgnoreCase(p_element.getAttribute(guiAttrHidden));

        if (guiTagStatic.equals(l_tag)) {
            String l_text = p_element.hasAttribute(guiAttrValue) ?
                p_element.getAttribute(guiAttrValue) : getText(p_element);
            // Static text falls back from the value attribute to the element text, then to the
            // name attribute.
            return new GUIElementStatic(l_text != null ? l_text : l_label);
        }
        else if (guiTagEdit.equals(l_tag)) {
            GUIElementEdit l_edit = new GUIElementEdit(l_id, l_label, l_default, l_hidden);
            if (p_element.hasAttribute(guiAttrPK)) {
                l_edit.setEncrypted(true);
                l_edit.setInternalData(p_element.getAttribute(guiAttrPK));
            }
            return l_edit;
        }
        else if (guiTagCombo.equals(l_tag)) {
            return new GUIElementCombo(l_id, l_label, l_default, readValues(p_element), l_hidden);
        }
        else if (guiTagList.equals(l_tag)) {
            return new GUIElementList(l_id, l_label, l_default, readValues(p_element), l_hidden);
        }
        return null;
    }

    /**
     * Returns the redirect properties (Server, OriginalURL, CSI_DocID and Ticket) when the answer
     * names another DMS server, otherwise null.
     */
    static Property[] readRedirect(Element p_response) {
        Property[] l_properties = readProperties(p_response);
        Vector l_redirect = new Vector();
        // The order here is the order of the result. The server is required and without it the
        // method returns null; the other three are optional.
        String[] l_names = {RESPONSE_REDIRECT_SERVER, requestTagOriginalURL, responseTagDocID, RESPONSE_REDIRECT_TICKET};
        for (int i = 0; i < l_names.length; i++) {
            Property l_found = null;
            // A property of that name wins. Only when none is found is an element looked for
            // anywhere below the response, and one with empty text is ignored.
            for (int j = 0; j < l_properties.length && l_found == null; j++) {
                if (l_names[i].equals(l_properties[j].getName())) {
                    l_found = l_properties[j];
                }
            }
            if (l_found == null) {
                Element l_element = findElement(p_response, l_names[i]);
                if (l_element != null && getText(l_element) != null) {
                    l_found = new Property(l_names[i], getText(l_element));
                }
            }
            if (l_found != null) {
                l_redirect.addElement(l_found);
            }
            else if (i == 0) {
                return null;
            }
        }
        Property[] l_result = new Property[l_redirect.size()];
        l_redirect.copyInto(l_result);
        return l_result;
    }

    /**
     * Returns the document ID the DMS answered with, from a CSI_DocID element or property.
     */
    static String readDocID(Element p_response) {
        // A property wins over an element. The element may be nested at any depth, and empty text
        // gives null.
        Property[] l_properties = readProperties(p_response);
        for (int i = 0; i < l_properties.length; i++) {
            if (responseTagDocID.equals(l_properties[i].getName())) {
                return l_properties[i].getValue();
            }
        }
        Element l_element = findElement(p_response, responseTagDocID);
        return l_element != null ? getText(l_element) : null;
    }
}
