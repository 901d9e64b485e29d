package com.melsanor.dms;

import org.w3c.dom.Element;

/**
 * Answer to an Open: the DMS document ID for the original URL.
 */
class DMSResponseFileOpen extends DMSResponse {
    private String docID = null;

    @Override
    void readResponse(Element p_response) {
        // Whatever readDocID returns is kept, null included.
        docID = readDocID(p_response);
    }

    String getDocID() {
        return docID;
    }
}
