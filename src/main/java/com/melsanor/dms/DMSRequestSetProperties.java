/*
 * Writes a SetProperties element with one element per property, values included, nested
 * recursively through each property's children. Null arrays and null properties are skipped.
 */
package com.melsanor.dms;

import com.melsanor.core.Property;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class DMSRequestSetProperties extends DMSRequest {
    //======================================================================
    // Instance variables
    //======================================================================
    private Property[] properties = null;

    //======================================================================
    // Constructor(s)
    //======================================================================
    DMSRequestSetProperties(Object p_sender, Property[] p_properties) {
        super(p_sender);

        properties = p_properties;
    }

    //======================================================================
    // Instance methods
    //======================================================================
    @Override
    void writeRequest(Node p_request) {
        Document l_document = p_request.getOwnerDocument();
        Element l_setProperties = l_document.createElement("SetProperties");

        addProperties(l_document, l_setProperties, properties);

        p_request.appendChild(l_setProperties);
    }

    private final void addProperties(Document p_document, Element p_parent, Property[] p_properties) {
        for (int i = 0; p_properties != null && i < p_properties.length; i++) {
            addProperty(p_document, p_parent, p_properties[i]);
        }
    }

    /**
     * Nothing is written when the document, the parent or the property is null.
     */
    private final void addProperty(Document p_document, Element p_parent, Property p_property) {
        if (p_document == null || p_parent == null || p_property == null) {
            return;
        }

        Element l_property;
        // A CSI_Notifications property becomes an element of that name with no name attribute and
        // no value. Only its children are written inside it.
        if ("CSI_Notifications".equals(p_property.getName())) {
            l_property = p_document.createElement("CSI_Notifications");
        }
        else {
            l_property = p_document.createElement(requestTagProperty);
            l_property.setAttribute(propertyAttrName, p_property.getName());
            String[] property_values = p_property.getValues();
            if (property_values != null) {
                // Several values become Value child elements, and null entries are skipped. For
                // example, ["a", null, "b"] gives two Value children.
                if (property_values.length > 1) {
                    for (int i = 0; i < property_values.length; i++) {
                        if (property_values[i] != null) {
                            Element l_value = p_document.createElement(tagValue);
                            l_value.setAttribute(valueAttrValue, property_values[i]);
                            l_property.appendChild(l_value);
                        }
                    }
                }
                else if (property_values.length > 0 && property_values[0] != null) {
                    // A single non-null value becomes a value attribute on the Property element.
                    // An empty array or [null] leaves the element with no value.
                    l_property.setAttribute(valueAttrValue, property_values[0]);
                }
            }
        }

        // Children are nested after the values for both element kinds, through the same
        // null-tolerant loop.
        addProperties(p_document, l_property, p_property.getChildren());

        p_parent.appendChild(l_property);
    }
}
