/*
 * A request whose command element is an empty Download. Properties and context come from the base
 * class.
 */
package com.melsanor.dms;

import org.w3c.dom.Node;

class DMSRequestFileDownload extends DMSRequest {
    private int downloadState = 0;

    DMSRequestFileDownload(Object p_sender) {
        super(p_sender);
    }

    @Override
    void writeRequest(Node p_request) {
        p_request.appendChild(p_request.getOwnerDocument().createElement("Download"));
    }
}
