package com.melsanor.dms;

import com.melsanor.core.Property;

import org.w3c.dom.Element;

/**
 * Answer to a Save: the DMS document ID of the saved document, or, when redirects are followed and
 * the DMS names another server, the redirect properties.
 */
class DMSResponseSaveDocument extends DMSResponse {
    private final boolean followRedirects;
    private Property docIDProperty = null;
    private Property[] properties = null;

    DMSResponseSaveDocument(boolean p_followRedirects) {
        followRedirects = p_followRedirects;
    }

    @Override
    void readResponse(Element p_response) {
        // Redirects are only looked for when followed. Otherwise the answer is always read as a
        // plain Save.
        if (followRedirects) {
            properties = readRedirect(p_response);
            if (properties != null) {
                return;
            }
        }
        String l_docID = readDocID(p_response);
        // Without a document ID, docIDProperty stays null. A found ID is stored under
        // responseTagDocID.
        if (l_docID != null) {
            docIDProperty = new Property(responseTagDocID, l_docID);
        }
    }

    Property getDocIDProperty() {
        return docIDProperty;
    }

    Property[] getProperties() {
        return properties;
    }
}
