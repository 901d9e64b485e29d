package com.melsanor.vuelink.xml;

import com.melsanor.core.GUIElement;
import com.melsanor.core.GUIElementCombo;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.GUIElementList;
import com.melsanor.core.Property;
import com.melsanor.vuelink.propsaction.DMSProperty;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads and writes the Property elements of a CSIDATA document. A property is written as
 * <code>&lt;Property name="..." value="..."&gt;</code>; several values become Value children, CData
 * values become CDATA text, the attributes type, multi and constrained become XML attributes and
 * the children are nested. The prompt elements among the children are written as EDIT, COMBO,
 * LIST and STATIC elements.
 */
public class DMSXmlProperties implements DMSXmlDocumentDefs {

	/**
	 * These attributes are copied from a property onto its element. Reading takes back only multi
	 * and constrained, so a type attribute written here is not read into a property.
	 */
	private static final String[] ATTRIBUTES = { Property.ATTRIB_VALUE_TYPE, Property.ATTRIB_MULTI_VALUE,
			Property.ATTRIB_CONSTRAINED };

	/**
	 * @param parent the element whose Property children are read
	 * @param elmtsAttrs the element helper
	 * @return the properties, in document order
	 */
	public ArrayList<DMSProperty> getProperties(Element parent, DMSXmlElementsAttributes elmtsAttrs) {
		ArrayList<DMSProperty> list = new ArrayList<DMSProperty>();
		// A null parent gives an empty list. Only direct children are read here; readProperty
		// calls back in for nested Property elements.
		for (Node n = (parent == null) ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && TAG_PROPERTY.equals(n.getNodeName())) {
				list.add(readProperty((Element) n, elmtsAttrs));
			}
		}
		return list;
	}

	/**
	 * Value children take precedence, each giving its value attribute or else its text. Text and
	 * CDATA pieces are joined, and are used only when there are no Value children.
	 */
	private DMSProperty readProperty(Element element, DMSXmlElementsAttributes elmtsAttrs) {
		ArrayList<String> values = new ArrayList<String>();
		StringBuilder text = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && TAG_VALUE.equals(n.getNodeName())) {
				Element value = (Element) n;
				values.add(value.hasAttribute(ATTR_VALUE) ? value.getAttribute(ATTR_VALUE) : value.getTextContent());
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		// Without Value children, the value attribute wins over text. Whitespace-only text gives
		// no value, so the property gets null values rather than an empty array.
		if (values.isEmpty()) {
			if (element.hasAttribute(ATTR_VALUE)) {
				values.add(element.getAttribute(ATTR_VALUE));
			} else if (text.toString().trim().length() > 0) {
				values.add(text.toString().trim());
			}
		}

		// This stays null when neither multi nor constrained is present, and is passed on as null.
		Hashtable<String, Boolean> attributes = null;
		NamedNodeMap map = element.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			String name = map.item(i).getNodeName();
			if (Property.ATTRIB_MULTI_VALUE.equals(name) || Property.ATTRIB_CONSTRAINED.equals(name)) {
				if (attributes == null) {
					attributes = new Hashtable<String, Boolean>();
				}
				// Boolean.valueOf gives true only for "true" in any case; any other text gives
				// false.
				attributes.put(name, Boolean.valueOf(map.item(i).getNodeValue()));
			}
		}

		// Nested Property elements become the children. None gives null rather than an empty
		// array.
		ArrayList<DMSProperty> children = getProperties(element, elmtsAttrs);
		return new DMSProperty(element.getAttribute(ATTR_NAME),
				values.isEmpty() ? null : values.toArray(new String[values.size()]), null,
				children.isEmpty() ? null : children.toArray(new DMSProperty[children.size()]), attributes);
	}

	/**
	 * Writes the properties into the element of the given name (made when missing) of the
	 * Response, or of the root when there is no Response.
	 * 
	 * @return false when the element cannot be added
	 */
	public boolean addProperties(DMSProperty[] properties, String name, DMSXmlElementsAttributes elmtsAttrs,
			Document doc, Element root) {
		// The named element is reused when present, so repeated calls append to it instead of
		// making a sibling.
		Element parent = getParent(elmtsAttrs, root);
		Element element = elmtsAttrs.findElement(name, parent);
		if (element == null) {
			element = elmtsAttrs.addElement(name, parent, doc);
		}
		if (element == null) {
			return false;
		}
		// A null array or null entries are skipped. The first property that fails stops the loop,
		// and those already written stay in the document.
		for (int i = 0; properties != null && i < properties.length; i++) {
			if (properties[i] != null && writeProperty(properties[i], element, elmtsAttrs, doc) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the property into the Response, or into the root when there is no Response.
	 * 
	 * @return false when the property cannot be written
	 */
	public boolean addProperty(DMSProperty dmsProperty, DMSXmlElementsAttributes elmtsAttrs, Document doc,
			Element root) {
		return writeProperty(dmsProperty, getParent(elmtsAttrs, root), elmtsAttrs, doc) != null;
	}

	private Element getParent(DMSXmlElementsAttributes elmtsAttrs, Element root) {
		Element response = elmtsAttrs.findElement(TAG_RESPONSE, root);
		return (response != null) ? response : root;
	}

	private Element writeProperty(Property property, Element parent, DMSXmlElementsAttributes elmtsAttrs,
			Document doc) {
		// GUI elements become prompt tags and get none of the handling below: no Property tag,
		// attributes or children.
		if (property instanceof GUIElement) {
			return writeGUIElement((GUIElement) property, parent, elmtsAttrs, doc);
		}
		Element element = elmtsAttrs.addElement(TAG_PROPERTY, parent, doc);
		if (element == null) {
			return null;
		}
		if (property.getName() != null) {
			element.setAttribute(ATTR_NAME, property.getName());
		}

		Object[] objects = (property instanceof DMSProperty) ? ((DMSProperty) property).getObjectValues() : null;
		String[] values = property.getValues();
		// Only the first object decides the form. If it is CData, every non-null object is written
		// as a CDATA section by its toString, and getValues is ignored.
		if (objects != null && objects.length > 0 && objects[0] instanceof CData) {
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null) {
					element.appendChild(doc.createCDATASection(objects[i].toString()));
				}
			}
		} else if (values != null && values.length == 1 && property.isSingleValue()) {
			if (values[0] != null) {
				element.setAttribute(ATTR_VALUE, values[0]);
			}
		} else {
			writeValues(values, element, elmtsAttrs, doc);
		}

		for (int i = 0; i < ATTRIBUTES.length; i++) {
			Object attribute = property.getAttribute(ATTRIBUTES[i]);
			if (attribute != null) {
				element.setAttribute(ATTRIBUTES[i], attribute.toString());
			}
		}

		Property[] children = property.getChildren();
		for (int i = 0; children != null && i < children.length; i++) {
			// A failing child fails the whole property, but the partly written element stays under
			// parent.
			if (children[i] != null && writeProperty(children[i], element, elmtsAttrs, doc) == null) {
				return null;
			}
		}
		return element;
	}

	private Element writeGUIElement(GUIElement gui, Element parent, DMSXmlElementsAttributes elmtsAttrs,
			Document doc) {
		// Any GUIElement that is not edit, combo or list is written as STATIC.
		String tag = (gui instanceof GUIElementEdit) ? TAG_GUI_EDIT
				: (gui instanceof GUIElementCombo) ? TAG_GUI_COMBO
				: (gui instanceof GUIElementList) ? TAG_GUI_LIST : TAG_GUI_STATIC;
		Element element = elmtsAttrs.addElement(tag, parent, doc);
		if (element == null) {
			return null;
		}
		if (gui.getID() != null) {
			element.setAttribute(ATTR_GUI_ID, gui.getID());
		}
		if (gui.getLabel() != null) {
			element.setAttribute(ATTR_NAME, gui.getLabel());
		}
		if (gui.getDefaultValue() != null) {
			element.setAttribute(ATTR_GUI_DEFAULT, gui.getDefaultValue());
		}
		// Vue reads "hidden" of a choice list as its read-only flag.
		if (gui.isMultiValued() ? !gui.isEditable() : gui.isHidden()) {
			element.setAttribute(ATTR_GUI_HIDDEN, "true");
		}
		// The internal data is written only for encrypted elements that have some.
		if (gui.isEncrypted() && gui.getInternalData() != null) {
			element.setAttribute(ATTR_GUI_PK, gui.getInternalData());
		}
		// Only multi-valued elements get Value children.
		if (gui.isMultiValued()) {
			writeValues(gui.getValues(), element, elmtsAttrs, doc);
		}
		return element;
	}

	private void writeValues(String[] values, Element element, DMSXmlElementsAttributes elmtsAttrs, Document doc) {
		for (int i = 0; values != null && i < values.length; i++) {
			// A null value still gets an empty Value element, so the number of Value children
			// equals the array length.
			Element value = elmtsAttrs.addElement(TAG_VALUE, element, doc);
			if (value != null && values[i] != null) {
				value.setAttribute(ATTR_VALUE, values[i]);
			}
		}
	}
}
