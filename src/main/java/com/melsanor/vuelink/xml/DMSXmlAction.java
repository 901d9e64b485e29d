package com.melsanor.vuelink.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The action part of a CSIDATA document: the element inside Request that names what Vue asks
 * for (Open, Download, GetProperties, SetProperties, Save or Delete).
 */
public class DMSXmlAction implements DMSXmlDocumentDefs {

	/**
	 * @param request the Request element
	 * @return the action element, or null when the request names none
	 */
	public Element getAction(Element request) {
		// A null request yields null. Only direct children are searched, and the first child whose
		// tag is an action is returned.
		for (Node n = (request == null) ? null : request.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text and comment nodes between the elements are skipped.
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			for (int i = 0; i < ACTIONS.length; i++) {
				if (ACTIONS[i].equals(n.getNodeName())) {
					return (Element) n;
				}
			}
		}
		return null;
	}
}
