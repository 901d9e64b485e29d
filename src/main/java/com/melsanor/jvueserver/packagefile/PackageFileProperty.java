/*
 * Keeps an ordered list of property entries keyed by an int type and a file name, and converts it
 * to and from XML. read parses the stream through a reader chosen by the version, builds a DOM,
 * and rebuilds the list, dropping what it held before. write builds a DOM from the list and
 * serializes it through a writer chosen by the same version. updateProperty and deleteProperty do
 * not edit the stored Property; they build a new one and set it on the entry, carrying over only
 * the attributes listed in PROPERTY_ATTRIBUTES. Lookups by type return the earliest match in
 * insertion order.
 */
package com.melsanor.jvueserver.packagefile;

import com.melsanor.core.Property;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Property file of a package file: an ordered list of property entries, each holding the property
 * tree of one file of the package under its type (0 document properties, 1 markups, 2 markup
 * GUI, ...) and file name. It is read from and written to an XML text whose encoding depends on
 * the version.
 */
class PackageFileProperty
{
    /**
     * Element and attribute names of the XML form; read and write share them, so a change here
     * makes files written before the change unreadable.
     */
    private static final String ROOT_TAG       = "CSI_PROPERTY";
    private static final String ENTRY_TAG      = "PropertyEntry";
    private static final String PROPERTY_TAG   = "Property";
    private static final String VALUE_TAG      = "Value";
    private static final String TYPE_ATTR      = "type";
    private static final String FILENAME_ATTR  = "fileName";
    private static final String NAME_ATTR      = "name";

    /**
     * Property attributes kept in the file; multi and constrained are Booleans.
     */
    private static final String[] PROPERTY_ATTRIBUTES = {
        Property.ATTRIB_VALUE_TYPE, Property.ATTRIB_MULTI_VALUE, Property.ATTRIB_CONSTRAINED
    };

    /**
     * Passed to the PackageFile stream helpers on both read and write, and fixed at construction.
     */
    private int       version;
    /**
     * Raw list of PropertyEntry in insertion order; several entries may share a type and a file
     * name.
     */
    private ArrayList entries;

    PackageFileProperty(int version)
    {
        this.version = version;
        entries = new ArrayList();
    }

    /**
     * Appends an entry; an entry with the same type and name is not replaced.
     */
    void addPropertyEntry(int type, String fileName, Property property)
    {
        // No duplicate check is made, so a later entry with the same type and name is hidden from
        // getPropertyEntry and getProperty, which stop at the first match, but is still written by
        // write and returned by getPropertyEntries.
        entries.add(new PropertyEntry(type, fileName, property));
    }

    /**
     * Removes the first entry of the type with the file name; false when there is none.
     */
    boolean deletePropertyEntry(int type, String fileName)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            PropertyEntry entry = (PropertyEntry)entries.get(i);
            // Both the type and an equal file name must match; the type alone is not enough.
            if (entry.getType() == type && entry.getFileName().equals(fileName))
            {
                // Returning right after the removal means only the first match goes, and later
                // duplicates stay.
                entries.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry of the type, or null.
     */
    PropertyEntry getPropertyEntry(int type)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            PropertyEntry entry = (PropertyEntry)entries.get(i);
            if (entry.getType() == type)
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Collects every entry of the type in insertion order; the result is an empty array, not null,
     * when none match.
     */
    PropertyEntry[] getPropertyEntries(int type)
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < entries.size(); i++)
        {
            PropertyEntry entry = (PropertyEntry)entries.get(i);
            if (entry.getType() == type)
            {
                list.add(entry);
            }
        }
        return (PropertyEntry[])list.toArray(new PropertyEntry[list.size()]);
    }

    /**
     * Returns the property of the first entry of the type, or null.
     */
    Property getProperty(int type)
    {
        PropertyEntry entry = getPropertyEntry(type);
        return (entry == null) ? null : entry.getProperty();
    }

    /**
     * Merges the property into the entry: each child replaces the entry's child of the same name
     * or is added, other children of the entry are kept, and the values are replaced when the
     * property has some. Returns the updated property, or null when there is nothing to update.
     */
    Property updateProperty(PropertyEntry entry, Property property)
    {
        // A null entry or property is treated as nothing to update.
        if (entry == null || property == null)
        {
            return null;
        }
        Property current = entry.getProperty();
        ArrayList children = new ArrayList();
        Property[] currentChildren = current.getChildren();
        Property[] newChildren = property.getChildren();
        // Current children whose name is not among the new ones are kept in their old order. For
        // example, current A, B, C merged with new B, D gives A, C, B, D.
        for (int i = 0; currentChildren != null && i < currentChildren.length; i++)
        {
            if (!hasChild(newChildren, currentChildren[i].getName()))
            {
                children.add(currentChildren[i]);
            }
        }
        // The new children are appended after the kept ones, so a replaced child moves toward the
        // end.
        for (int i = 0; newChildren != null && i < newChildren.length; i++)
        {
            children.add(newChildren[i]);
        }
        // Only a null value array falls back to the current values; an empty array from the
        // argument still replaces them.
        String[] values = (property.getValues() != null) ? property.getValues() : current.getValues();
        // The name and the attributes come from the current property, so the argument's own name
        // and attributes are ignored.
        Property updated = new Property(current.getName(), values, null,
            (Property[])children.toArray(new Property[children.size()]), getAttributes(current));
        // The old Property object is not changed here; anyone holding it still sees the tree as it
        // was before the merge.
        entry.setProperty(updated);
        return updated;
    }

    /**
     * Removes from the entry the children named like the property's children. Returns the updated
     * property, or null when nothing was removed.
     */
    Property deleteProperty(PropertyEntry entry, Property property)
    {
        if (entry == null || property == null)
        {
            return null;
        }
        Property current = entry.getProperty();
        Property[] currentChildren = current.getChildren();
        ArrayList children = new ArrayList();
        for (int i = 0; currentChildren != null && i < currentChildren.length; i++)
        {
            // Only the names of the argument's children are used; the argument's own name, values
            // and grandchildren play no part.
            if (!hasChild(property.getChildren(), currentChildren[i].getName()))
            {
                children.add(currentChildren[i]);
            }
        }
        // Nothing was removed when the current property has no children or no name matched. For
        // example, three children with no match leave a size of 3, equal to the length, so the
        // entry is left untouched and null is returned.
        if (currentChildren == null || children.size() == currentChildren.length)
        {
            return null;
        }
        // The name, values and attributes are kept; only the child list shrinks.
        Property updated = new Property(current.getName(), current.getValues(), null,
            (Property[])children.toArray(new Property[children.size()]), getAttributes(current));
        entry.setProperty(updated);
        return updated;
    }

    void read(InputStream in) throws IOException
    {
        // Closing this reader in the finally block also closes the given stream, whether or not
        // parsing succeeded.
        InputStreamReader streamReader = PackageFile.getStreamReaderForTextStream(in, version);
        Document document;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // These switch off external general and parameter entities, so the parser does not
            // load outside content that the text names. A parser that does not support a feature
            // throws here, and that is reported as an IOException below.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = factory.newDocumentBuilder().parse(new InputSource(streamReader));
        }
        catch (Exception e)
        {
            // Any exception from configuring or parsing is wrapped, with its cause kept. The
            // entries are cleared only after this, so a failed read leaves them as they were.
            IOException ioe = new IOException("Invalid package file property");
            ioe.initCause(e);
            throw ioe;
        }
        finally
        {
            streamReader.close();
        }

        entries.clear();
        // Only direct children of the root named PropertyEntry are read; the root's own name is
        // not checked, and text, comments and other elements are skipped.
        NodeList list = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE && ENTRY_TAG.equals(list.item(i).getNodeName()))
            {
                Element entry = (Element)list.item(i);
                // Only the first Property child is used, and an entry without one is dropped.
                Element property = getFirstElement(entry, PROPERTY_TAG);
                if (property != null)
                {
                    // getAttribute returns an empty string for a missing attribute, so a missing
                    // fileName reads as "". A missing or non-numeric type makes parseInt throw
                    // NumberFormatException, which is unchecked and is not wrapped as an
                    // IOException.
                    addPropertyEntry(Integer.parseInt(entry.getAttribute(TYPE_ATTR)),
                        entry.getAttribute(FILENAME_ATTR), readProperty(property));
                }
            }
        }
    }

    void write(OutputStream out) throws IOException
    {
        try
        {
            // The whole document is built in memory before anything reaches the stream.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(ROOT_TAG);
            document.appendChild(root);
            for (int i = 0; i < entries.size(); i++)
            {
                PropertyEntry entry = (PropertyEntry)entries.get(i);
                Element element = document.createElement(ENTRY_TAG);
                element.setAttribute(TYPE_ATTR, Integer.toString(entry.getType()));
                // A null file name is written as empty and reads back as "", not null.
                element.setAttribute(FILENAME_ATTR, (entry.getFileName() == null) ? "" : entry.getFileName());
                element.appendChild(createPropertyElement(document, entry.getProperty()));
                root.appendChild(element);
            }

            // The declaration is left out: the text encoding is fixed by the version, not by the
            // document.
            PrintWriter pwt = PackageFile.getPrintWriterForTextContent(out, version);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(pwt));
            // The writer is flushed but not closed, so the caller still owns and must close the
            // stream.
            pwt.flush();
        }
        catch (Exception e)
        {
            // An IOException from the writer is passed on as it is; every other exception is
            // wrapped with its cause.
            if (e instanceof IOException)
            {
                throw (IOException)e;
            }
            IOException ioe = new IOException("Can not write package file property");
            ioe.initCause(e);
            throw ioe;
        }
    }

    //****************************************************************
    // Private methods
    //****************************************************************
    private static boolean hasChild(Property[] children, String name)
    {
        // A null array counts as having no children; names are compared with equals.
        for (int i = 0; children != null && i < children.length; i++)
        {
            if (children[i].getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    private static Hashtable getAttributes(Property property)
    {
        // Stays null when the property has none of the listed attributes, so an empty table is
        // never passed on.
        Hashtable attributes = null;
        for (int i = 0; i < PROPERTY_ATTRIBUTES.length; i++)
        {
            Object attribute = property.getAttribute(PROPERTY_ATTRIBUTES[i]);
            if (attribute != null)
            {
                if (attributes == null)
                {
                    attributes = new Hashtable();
                }
                attributes.put(PROPERTY_ATTRIBUTES[i], attribute);
            }
        }
        return attributes;
    }

    private static Element getFirstElement(Element parent, String tag)
    {
        // Searches only direct children, not deeper descendants.
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE && tag.equals(list.item(i).getNodeName()))
            {
                return (Element)list.item(i);
            }
        }
        return null;
    }

    /**
     * Each value is a Value element, so a null property value and an empty one stay apart.
     */
    private static Element createPropertyElement(Document document, Property property)
    {
        Element element = document.createElement(PROPERTY_TAG);
        element.setAttribute(NAME_ATTR, property.getName());
        for (int i = 0; i < PROPERTY_ATTRIBUTES.length; i++)
        {
            Object attribute = property.getAttribute(PROPERTY_ATTRIBUTES[i]);
            if (attribute != null)
            {
                // Attributes are written with toString, so a Boolean becomes "true" or "false",
                // which readProperty turns back with Boolean.valueOf.
                element.setAttribute(PROPERTY_ATTRIBUTES[i], attribute.toString());
            }
        }
        String[] values = property.getValues();
        // A null value array writes no Value elements. Since readProperty maps "no Value elements"
        // to null, a null array and an empty array both read back as null.
        for (int i = 0; values != null && i < values.length; i++)
        {
            Element value = document.createElement(VALUE_TAG);
            if (values[i] != null)
            {
                // A non-null value goes into a CDATA section; a null one leaves the Value element
                // without children.
                value.appendChild(document.createCDATASection(values[i]));
            }
            element.appendChild(value);
        }
        Property[] children = property.getChildren();
        for (int i = 0; children != null && i < children.length; i++)
        {
            // Children are written in array order, recursing once per level of the tree.
            element.appendChild(createPropertyElement(document, children[i]));
        }
        return element;
    }

    private static Property readProperty(Element element)
    {
        ArrayList values = new ArrayList();
        ArrayList children = new ArrayList();
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);
            // Text between elements, such as indentation, is skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            if (VALUE_TAG.equals(node.getNodeName()))
            {
                // An empty Value element stands for a null value.
                values.add(node.hasChildNodes() ? node.getTextContent() : null);
            }
            else if (PROPERTY_TAG.equals(node.getNodeName()))
            {
                // Nested Property elements become children in document order.
                children.add(readProperty((Element)node));
            }
        }

        Hashtable attributes = null;
        for (int i = 0; i < PROPERTY_ATTRIBUTES.length; i++)
        {
            if (element.hasAttribute(PROPERTY_ATTRIBUTES[i]))
            {
                if (attributes == null)
                {
                    attributes = new Hashtable();
                }
                String attribute = element.getAttribute(PROPERTY_ATTRIBUTES[i]);
                // The value type stays a String; the other two are parsed with Boolean.valueOf, so
                // any text other than "true" (in any case) becomes false.
                attributes.put(PROPERTY_ATTRIBUTES[i], Property.ATTRIB_VALUE_TYPE.equals(PROPERTY_ATTRIBUTES[i]) ?
                    (Object)attribute : Boolean.valueOf(attribute));
            }
        }

        // Empty lists become null, matching what createPropertyElement writes for null arrays; a
        // missing name attribute gives "".
        return new Property(element.getAttribute(NAME_ATTR),
            values.isEmpty() ? null : (String[])values.toArray(new String[values.size()]),
            null,
            children.isEmpty() ? null : (Property[])children.toArray(new Property[children.size()]),
            attributes);
    }

    //static member class
    static class PropertyEntry
    {
        /**
         * The type and file name never change after construction; only the property is replaced,
         * by updateProperty and deleteProperty.
         */
        private int      type;
        private String   fileName;
        private Property property;

        PropertyEntry(int type, String fileName, Property property)
        {
            this.type     = type;
            this.fileName = fileName;
            this.property = property;
        }

        int getType()
        {
            return type;
        }

        String getFileName()
        {
            return fileName;
        }

        Property getProperty()
        {
            return property;
        }

        void setProperty(Property property)
        {
            this.property = property;
        }
    }
}
