package com.melsanor.vuelink.xml;

import com.melsanor.vuelink.authentication.BasicAuthorizationException;
import com.melsanor.vuelink.defs.VuelinkException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the ERROR elements of a CSIDATA answer: <code>&lt;ERROR code="..." message="..."
 * critical="..."/&gt;</code>. A basic authorization failure also carries the prompt Vue shows for
 * the user name and the password, the password to be encrypted with the connector's public key.
 */
public class DMSXmlErrors implements DMSXmlDocumentDefs {

	/**
	 * @return false when the error cannot be added
	 */
	public boolean addError(boolean critical, int code, String desc, DMSXmlElementsAttributes elmtsAttrs,
			Document doc, Element root) {
		// Returns true as soon as the ERROR element is added.
		return createError(critical, code, desc, elmtsAttrs, doc, root) != null;
	}

	/**
	 * @return false when the error cannot be added
	 */
	public boolean addError(VuelinkException csie, DMSXmlElementsAttributes elmtsAttrs, Document doc,
			Element root) {
		// An error built from an exception is always marked critical, whatever its code.
		Element error = createError(true, csie.getCode(), csie.getMessage(), elmtsAttrs, doc, root);
		if (error == null) {
			return false;
		}
		if (csie instanceof BasicAuthorizationException) {
			BasicAuthorizationException bae = (BasicAuthorizationException) csie;
			// The children are appended in this order, prompt, then user name, then password, and
			// they keep that order under ERROR.
			Element prompt = elmtsAttrs.addElement(TAG_GUI_STATIC, error, doc);
			Element user = elmtsAttrs.addElement(TAG_GUI_EDIT, error, doc);
			Element password = elmtsAttrs.addElement(TAG_GUI_EDIT, error, doc);
			// If any add failed, the ERROR element stays in the document with the children that
			// were added, and false is returned.
			if (prompt == null || user == null || password == null) {
				return false;
			}
			if (bae.getPrompt() != null) {
				prompt.setAttribute(ATTR_VALUE, bae.getPrompt());
			}
			user.setAttribute(ATTR_GUI_ID, "username");
			user.setAttribute(ATTR_NAME, "User name");
			password.setAttribute(ATTR_GUI_ID, "password");
			password.setAttribute(ATTR_NAME, "Password");
			password.setAttribute(ATTR_GUI_HIDDEN, "true");
			// The PK attribute is written only when a key is given. Without a key, the password
			// element carries no PK.
			if (bae.getPublicKey() != null) {
				password.setAttribute(ATTR_GUI_PK, bae.getPublicKey());
			}
		}
		return true;
	}

	private Element createError(boolean critical, int code, String desc, DMSXmlElementsAttributes elmtsAttrs,
			Document doc, Element root) {
		Element error = elmtsAttrs.addElement(TAG_ERROR, root, doc);
		if (error != null) {
			// The code is written in decimal, so -5 becomes "-5".
			error.setAttribute(ATTR_CODE, String.valueOf(code));
			// A null description is written as an empty message, so the message attribute is
			// always present.
			error.setAttribute(ATTR_MESSAGE, (desc == null) ? "" : desc);
			error.setAttribute(ATTR_CRITICAL, String.valueOf(critical));
		}
		return error;
	}
}
