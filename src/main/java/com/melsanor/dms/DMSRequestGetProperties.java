/*
 * Asks for the values of named properties by writing a GetProperties element with one nested
 * Property element per requested property. The properties array must not be null, since
 * writeRequest reads its length.
 */
package com.melsanor.dms;

import com.melsanor.core.Property;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class DMSRequestGetProperties extends DMSRequest {
    private Property[] properties = null;

    DMSRequestGetProperties(Object p_sender, Property[] p_properties) {
        super(p_sender);

        properties = p_properties;
    }

    @Override
    void writeRequest(Node p_request) {
        Document l_document = p_request.getOwnerDocument();

        Element l_properties = l_document.createElement("GetProperties");
        Element l_property;

        for (int i = 0; i < properties.length; ++i) {
            l_property = l_document.createElement(requestTagProperty);
            addProperty(p_request, l_properties, properties[i]);
        }

        p_request.appendChild(l_properties);
    }

    /**
     * Unlike the base class Properties section, a value here is written as a value attribute, and
     * only when it is non-null. Children are nested recursively under their parent's element.
     */
    public void addProperty(Node p_request, Element p_element, Property p_property) {
        Element l_property = p_request.getOwnerDocument().createElement(requestTagProperty);
        l_property.setAttribute(propertyAttrName, p_property.getName());
        if (p_property.getValue() != null) {
            l_property.setAttribute(valueAttrValue, p_property.getValue());
        }
        p_element.appendChild(l_property);

        Property[] child = p_property.getChildren();
        if (child == null || child.length == 0) {
            return;
        }
        for (int i = 0; i < child.length; ++i) {
            addProperty(p_request, l_property, child[i]);
        }
    }
}
