package com.melsanor.vuelink.xml;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adds and finds the elements of a CSIDATA document.
 */
public class DMSXmlElementsAttributes {

	private static final Logger m_logger = LogManager.getLogger(DMSXmlElementsAttributes.class);

	/**
	 * Adds a new element as the last child of the parent.
	 * 
	 * @param name the tag
	 * @param parent the parent element, or the document for the root
	 * @param doc the document
	 * @return the element, or null when it cannot be added
	 */
	public Element addElement(String name, Node parent, Document doc) {
		try {
			// createElement throws a DOMException on an illegal tag, and appendChild throws one on
			// a forbidden child, such as a second root element. Both cases end in null.
			Element element = doc.createElement(name);
			parent.appendChild(element);
			return element;
		} catch (DOMException e) {
			m_logger.error("Failed to add element " + name, e);
			return null;
		}
	}

	/**
	 * @param name the tag
	 * @param parent the element to look in
	 * @return the first child element of the parent with the tag, or null
	 */
	public Element findElement(String name, Element parent) {
		// A null parent yields null. Only direct children are searched, so deeper descendants with
		// the same tag are not found.
		for (Node n = (parent == null) ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}
}
