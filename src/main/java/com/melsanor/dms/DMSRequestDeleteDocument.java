/*
 * A request whose command element is an empty Delete. Context and authorization are handled by the
 * base class.
 */
package com.melsanor.dms;

import org.w3c.dom.Node;

class DMSRequestDeleteDocument extends DMSRequest {
    DMSRequestDeleteDocument(Object context) {
        super(context);
    }

    @Override
    void writeRequest(Node request) {
        request.appendChild(request.getOwnerDocument().createElement("Delete"));
    }
}
