package com.melsanor.dms;

import com.melsanor.core.VueRemoteException;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.util.Encrypter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serializes the DOM documents exchanged with the DMS. When the DMS supplied a public key, every
 * value of the authorization block is encrypted with it before the document is written.
 */
final class XMLUtil implements DMSCodes {
    private XMLUtil() {
    }

    /**
     * Writes the document with the given encoding. With a public key (Base64 of its encoded form),
     * the text of each element inside the Authorization block is replaced by its Base64 encrypted
     * form and the element gets a PK attribute holding the key used, as the client does for
     * encrypted GUI values.
     */
    static void writeDocument(Document p_document, String p_encoding, String p_publicKey, Writer p_writer)
            throws IOException {
        // Without a public key, the authorization values are written as they stand.
        if (p_publicKey != null) {
            byte[] l_key = Base64.decode(p_publicKey);
            NodeList l_blocks = p_document.getElementsByTagName(tagAuthorization);
            // getElementsByTagName returns every Authorization element in the document, nested
            // ones included.
            for (int i = 0; i < l_blocks.getLength(); i++) {
                encryptValues((Element)l_blocks.item(i), l_key, p_encoding);
            }
        }
        // Encryption changes the DOM in place, so it must come before the transform. The caller's
        // document keeps the encrypted values afterwards.
        transform(p_document, p_encoding, false, p_writer);
    }

    /**
     * Returns the document as indented text, for logging.
     */
    static String formatXML(Document p_document) throws IOException {
        StringWriter l_writer = new StringWriter();
        // Always indented UTF-8 with no encryption step. The text shows the DOM as it stands at
        // that moment.
        transform(p_document, DMSClient.utf8Encoding, true, l_writer);
        return l_writer.toString();
    }

    private static void encryptValues(Element p_element, byte[] p_key, String p_encoding)
            throws IOException {
        NodeList l_children = p_element.getChildNodes();
        StringBuffer l_text = new StringBuffer();
        // Child elements are handled first, depth-first. The element's own text and CDATA pieces
        // are joined into one value, e.g. text "ab" and CDATA "cd" give "abcd".
        for (int i = 0; i < l_children.getLength(); i++) {
            Node l_child = l_children.item(i);
            if (l_child.getNodeType() == Node.ELEMENT_NODE) {
                encryptValues((Element)l_child, p_key, p_encoding);
            }
            else if (l_child.getNodeType() == Node.TEXT_NODE || l_child.getNodeType() == Node.CDATA_SECTION_NODE) {
                l_text.append(l_child.getNodeValue());
            }
        }
        // Only elements carrying a value are encrypted; the Authorization element itself only
        // groups its entries.
        if (l_text.length() == 0 || tagAuthorization.equals(p_element.getTagName())) {
            return;
        }
        // Runs backwards because removeChild shrinks the live NodeList. Going forwards would skip
        // the node after each removed one.
        for (int i = l_children.getLength() - 1; i >= 0; i--) {
            Node l_child = l_children.item(i);
            if (l_child.getNodeType() == Node.TEXT_NODE || l_child.getNodeType() == Node.CDATA_SECTION_NODE) {
                p_element.removeChild(l_child);
            }
        }
        byte[][] l_encrypted = encrypt(l_text.toString(), p_key, p_encoding);
        // The cipher text becomes the first child, ahead of any child elements that remain.
        p_element.insertBefore(p_element.getOwnerDocument().createCDATASection(
                Base64.encode(l_encrypted[0], -1)), p_element.getFirstChild());
        // The second entry of the encrypter's result, Base64 encoded, goes into the PK attribute.
        p_element.setAttribute(guiAttrPK, Base64.encode(l_encrypted[1], -1));
    }

    private static byte[][] encrypt(String p_value, byte[] p_key, String p_encoding) throws IOException {
        try {
            // The value is turned into bytes with the document's own encoding, so the decrypted
            // bytes match the declared charset.
            byte[][] l_encrypted = Encrypter.getEncrypter().encrypt(p_value.getBytes(p_encoding), p_key);
            // A null result or a null first entry aborts the whole write with VueRemoteException.
            if (l_encrypted == null || l_encrypted[0] == null) {
                throw new VueRemoteException("Failed to encrypt the authorization block");
            }
            return l_encrypted;
        }
        catch (UnsupportedEncodingException e) {
            throw new VueRemoteException("Unsupported encoding " + p_encoding, e);
        }
    }

    private static void transform(Document p_document, String p_encoding, boolean p_indent, Writer p_writer)
            throws IOException {
        try {
            // A new factory and transformer are made on each call.
            Transformer l_transformer = TransformerFactory.newInstance().newTransformer();
            l_transformer.setOutputProperty(OutputKeys.ENCODING, p_encoding);
            l_transformer.setOutputProperty(OutputKeys.INDENT, p_indent ? "yes" : "no");
            l_transformer.transform(new DOMSource(p_document), new StreamResult(p_writer));
            // Flushed but not closed: the writer stays open and belongs to the caller.
            p_writer.flush();
        }
        catch (TransformerException e) {
            throw new VueRemoteException("Failed to write the DMS request", e);
        }
    }
}
