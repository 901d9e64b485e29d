package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.Property;

/**
 * Toggle item wrapping a DMS property, named after its CSI_DocName value.
 */
public class PropertyItem extends NamedToggle {
    private Property property = null;

    /**
     * Creates a new <code>PropertyItem</code> instance.
     */
    public PropertyItem(Property property) {
        this.property = property;

        this.name = getDocName();
    }

    /**
     * Obtains the alternate name of this property, the document name.
     */
    public String getDocName() {
        String docName = getPropertyValue("CSI_DocName");
       
        return docName;
    }

    /**
     * Returns the value, without failure, of the given key.
     */
    public String getPropertyValue(String key) {
        // Any failure during lookup, including a null property, gives an empty string rather than
        // an exception.
        String value = "";
        
        try {
            value = property.getSinglePropertyValue(key);
        }
        catch (Throwable t) {}
        return value;
    }

    /**
     * Returns the DMS property.
     */
    public Property getProperty() {
        return property;
    }
}
