/*
 * The context is an original URL string, so the base class writes it as OriginalURL before the
 * Open command.
 */
package com.melsanor.dms;

import org.w3c.dom.Node;

class DMSRequestFileOpen extends DMSRequest {
    DMSRequestFileOpen(String originalURL) {
        super(originalURL);
    }

    @Override
    void writeRequest(Node request) {
        request.appendChild(request.getOwnerDocument().createElement("Open"));
    }
}
