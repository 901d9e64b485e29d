/*
 * Wraps the cookie and entries of an existing Authorization and writes them as one Authorization
 * element under a request node. The cookie goes into a CDATA Cookie child, and each entry becomes
 * a Property element with its children nested inside it. The object also holds the DMS public key,
 * which DMSRequest reads right after writing this block.
 */
package com.melsanor.dms;

import com.melsanor.core.Authorization;
import com.melsanor.core.Property;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class DMSAuthorization extends Authorization implements DMSCodes {
    private String m_dmsPublicKey = null;
    private final String[] reserved = {"<", ">", "&", "'", "\""};

    public DMSAuthorization(Authorization p_auth) {
        // The cookie and entries come from p_auth through the superclass constructor.
        super(p_auth.getCookie(), p_auth.getEntries());
    }

    public void setCookieString(String p_cookie) {
        m_cookie = p_cookie;
    }


    void write(Node p_root) {
        int l_count = getEntryCount();
        // When there are no entries and no cookie, nothing is appended, so the request gets no
        // Authorization element at all.
        if ((l_count == 0) && (getCookie() == null)) {
            return;
        }

        Document l_document = p_root.getOwnerDocument();

        Element l_authroot = l_document.createElement(tagAuthorization);

        if (getCookie() != null) {
            Element l_cookie = l_document.createElement("Cookie");

            l_cookie.appendChild(l_document.createCDATASection(getCookie()));
            l_authroot.appendChild(l_cookie);
        }

        for (int i = 0; i < l_count; ++i) {
            l_authroot.appendChild(createPropertyElement(l_document, getEntry(i)));
        }

        p_root.appendChild(l_authroot);
    }

    void setDmsPublicKey(String p_key) {
        m_dmsPublicKey = p_key;
    }

    String getDmsPublicKey() {
        return m_dmsPublicKey;
    }

    /**
     * Recursive: the name is set as an attribute, the value goes into a CDATA section, and each
     * child Property becomes a nested element.
     */
    private Element createPropertyElement(Document l_document, Property prop) {
        Element l_element;

        l_element = l_document.createElement(tagProperty);
        l_element.setAttribute(propertyAttrName, prop.getName());

        l_element.appendChild(l_document.createCDATASection(prop.getValue()));

        Property[] children = prop.getChildren();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                l_element.appendChild(createPropertyElement(l_document, children[i]));
            }
        }

        return l_element;
    }
}
