/*
 * Reads the properties of a GetProperties answer, from its GetProperties element when present,
 * otherwise from the answer element itself.
 */
package com.melsanor.dms;

import com.melsanor.core.Property;

import org.w3c.dom.Element;

/**
 * Answer to GetProperties: the properties listed in its GetProperties element.
 */
class DMSResponseGetProperties extends DMSResponse {
    /**
     * Stays null until readResponse has run, so getProperties returns null before that.
     */
    private Property[] properties = null;

    @Override
    void readResponse(Element p_response) {
        Element l_properties = findElement(p_response, "GetProperties");
        properties = readProperties(l_properties != null ? l_properties : p_response);
    }

    Property[] getProperties() {
        return properties;
    }
}
