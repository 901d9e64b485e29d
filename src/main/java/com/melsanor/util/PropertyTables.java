package com.melsanor.util;

import com.melsanor.core.Property;

import java.util.Hashtable;

/**
 * Tables made from document properties.
 */
public class PropertyTables
{
    /**
     * Makes the table of the versions of a document from its "CSI_Versions" property, whose
     * children each describe one version by "CSI_DocID", "CSI_Version" and "CSI_DocName".
     *
     * @return the document ID of each version by its name (the version label, or the document
     *         name when there is none), or null without the property
     */
    public static Hashtable toHashtable(Property versions)
    {
        if (versions == null)
            return null;
        Hashtable table = new Hashtable();
        Property[] children = versions.getChildren();
        // A property without children gives an empty table, not null.
        for (int i = 0; children != null && i < children.length; i++)
        {
            if (children[i] == null)
                continue;
            String docID = children[i].getSinglePropertyValue(Property.CSI_DocID);
            String name = children[i].getSinglePropertyValue(Property.CSI_Version);
            // A missing or empty version label falls back to the document name.
            if (name == null || name.length() == 0)
                name = children[i].getSinglePropertyValue(Property.CSI_DocName);
            // Hashtable takes no nulls, so children lacking either value are dropped. A later
            // child with the same name replaces an earlier one.
            if (docID != null && name != null)
                table.put(name, docID);
        }
        return table;
    }
}
