package com.melsanor.dms;

import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.Property;
import com.melsanor.io.Base64ReaderInputStream;
import com.melsanor.io.StreamUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

import org.w3c.dom.Element;

/**
 * Answer to a Download: the document comes as raw bytes, or Base64 encoded inside the XML answer,
 * and is copied to the output stream. An XML answer naming another DMS server is a redirect; its
 * properties are kept for the client to follow when redirects are allowed.
 */
class DMSResponseFileDownload extends DMSResponse {
    private final OutputStream out;
    private final boolean followRedirects;
    private Property[] properties = null;

    DMSResponseFileDownload(OutputStream p_out, boolean p_followRedirects) {
        out = p_out;
        followRedirects = p_followRedirects;
    }

    @Override
    void read(BufferedInputStream p_input) throws IOException {
        // Raw answer: the bytes go to the output stream unchanged, with no Base64 decoding.
        StreamUtil.copy(p_input, out);
    }

    @Override
    void readResponse(Element p_response) throws IOException {
        Property[] l_redirect = readRedirect(p_response);
        if (l_redirect != null) {
            // When redirects are not followed, any redirect answer fails with DMSRemoteException
            // and nothing is stored.
            if (!followRedirects) {
                throw new DMSRemoteException("DMS redirected a redirected download");
            }
            properties = l_redirect;
            return;
        }
        Element l_download = findElement(p_response, "Download");
        // The Base64 text comes from the Download element, or from the answer element itself when
        // there is none.
        String l_content = getText(l_download != null ? l_download : p_response);
        // With no text, nothing is written to the output stream.
        if (l_content != null) {
            StreamUtil.copy(new Base64ReaderInputStream(new StringReader(l_content)), out);
        }
    }

    /**
     * Returns the redirect properties, or null when the document itself was received.
     */
    Property[] getProperties() {
        // Also null after a raw byte answer.
        return properties;
    }
}
