/*
 * Abstract base for DMS requests. write builds an XML document with a CSIDATA root and a Request
 * child. Inside Request it adds a section that depends on the type of the context object, then the
 * authorization block, then the subclass command element via writeRequest, and finally a
 * Properties element inserted just before that command element. Properties come from the
 * constructor (archive path and multi-content page for DocID contexts), from subclasses and from
 * the DMSInfo arguments. The finished document goes to XMLUtil.writeDocument together with the DMS
 * public key. Multipart subclasses override getMultiPartCount and writeMultiPart and use
 * writeMultipartHeader.
 */
package com.melsanor.dms;

import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.util.ArchiveUrlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class DMSRequest implements DMSCodes {
    //======================================================================
    // Class variables
    //======================================================================
    static private DocumentBuilder documentBuilder;
    private static final JVueLogger logger;

    //======================================================================
    // Instance variables
    //======================================================================
    private JVueSettings settings = null;
    private DMSInfo dmsInfo = null;
    private DMSAuthorization authorization = null;
    private Object context = null;
    /**
     * Holds Property objects in insertion order. Duplicate names are allowed, and all of them are
     * written to the Properties element.
     */
    private Vector properties = new Vector();
    /**
     * Both flags default to true. They decide whether write adds the authorization block and
     * whether a missing public key aborts the request.
     */
    private boolean authorizationBlockNeeded = true;
    private boolean encryptionNeeded = true;

    //======================================================================
    // Static initializer
    //======================================================================
    static {
        try {
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {}

        logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.dms");
    }

    //======================================================================
    // Constructor(s)
    //======================================================================
    DMSRequest(Object p_context) {
        // The DocID-derived properties are added here, before any subclass constructor body runs,
        // so they come first in the Properties element.
        context = p_context;
        Property l_baseProp = getArchiveProperty(p_context);
        if (l_baseProp != null) {
            addProperty(l_baseProp);
        }
        addMultiContentPage(p_context);
    }

    //======================================================================
    // Static methods
    //======================================================================
    static JVueLogger getLogger() {
        return logger;
    }

    //======================================================================
    // Instance methods
    //======================================================================
    void setSettings(JVueSettings settings) {
        this.settings = settings;
    }

    private JVueSettings getSettings() {
        return settings;
    }

    /**
     * The branch is chosen by the runtime type of the context. For a DocID, the original URL falls
     * back to the seed URL of dmsInfo, so setDMSInfo must have been called whenever the original
     * URL is null. An archive DMS document ID is reduced to its base URL.
     */
    protected void addContextSection(Element p_request, Document p_document) {
        if (context == null) {
            return;
        }

        if (context instanceof DocID) {
            DocID docID = (DocID)context;

            String l_seedUrl = docID.getOriginalDocID().getOriginalUrl();
            if (l_seedUrl == null) {
                l_seedUrl = dmsInfo.getSeedUrl();
            }

            if (l_seedUrl != null) {
                appendCDATASection(p_request, p_document, requestTagOriginalURL, l_seedUrl);
            }

            String dmsDocID = docID.getDMSDocID();
            if (dmsDocID != null) {
                if (ArchiveUrlUtil.isArchiveUrl(dmsDocID)) {
                    dmsDocID = ArchiveUrlUtil.getBaseUrl(dmsDocID);
                }
                appendCDATASection(p_request, p_document, requestTagDocID, dmsDocID);
            }
        }
        else if (context instanceof DMSInfo) {
            String seedUrl = ((DMSInfo)context).getSeedUrl();
            if (seedUrl != null) {
                appendCDATASection(p_request, p_document, requestTagOriginalURL, seedUrl);
            }
        }
        else if (context instanceof CollaborationSessionID) {
            String sessionData = ((CollaborationSessionID)context).getSessionData();
            if (sessionData != null) {
                appendCDATASection(p_request, p_document, requestTagClbSessionData, sessionData);
            }
        }
        else if (context instanceof String) {
            String seedUrl = (String)context;
            appendCDATASection(p_request, p_document, requestTagOriginalURL, seedUrl);
        }
        else if (context instanceof Hashtable) {
            // Each key becomes an element name and its value becomes CDATA content, so every key
            // string must be a legal XML element name or createElement throws a DOMException. The
            // element order follows Hashtable.keys(), which is unspecified.
            Hashtable contextTable = (Hashtable)context;
            Enumeration keyEnum = contextTable.keys();
            Object key;
            Object value;
            while (keyEnum.hasMoreElements()) {
                key = keyEnum.nextElement();
                value = contextTable.get(key);
                appendCDATASection(p_request, p_document, key.toString(), value.toString());
            }
        }
    }

    protected void appendCDATASection(Element p_request, Document p_document, String p_tag, String p_value) {
        Element elem = p_document.createElement(p_tag);
        elem.appendChild(p_document.createCDATASection(p_value));
        p_request.appendChild(elem);
    }

    /**
     * Setting null removes the authorization, so write then skips the block and the encryption
     * check.
     */
    public synchronized void setDMSAuthorization(DMSAuthorization auth) {
        authorization = auth;
    }

    public void setDMSInfo(DMSInfo p_dmsInfo) {
        dmsInfo = p_dmsInfo;
    }

    /**
     * A result above zero makes isMultiPart true. Only DMSRequestSaveDocument overrides this here,
     * returning 0 or 1.
     */
    public int getMultiPartCount() {
        return 0;
    }

    public final boolean isMultiPart() {
        return (getMultiPartCount() > 0);
    }

    /**
     * Walking backwards keeps the indices valid while removing, and every entry with the name is
     * removed. For example, the names [A, B, A] become [B] after removing A.
     */
    protected final void removeProperty(String prop) {
        for (int i = properties.size() - 1; i >= 0; i--) {
            if (prop.compareTo(((Property)properties.elementAt(i)).getName()) == 0) {
                properties.removeElementAt(i);
            }
        }
    }

    /**
     * Searching from the end returns the most recently added property when names repeat.
     */
    protected final Property getProperty(String prop) {
        for (int i = properties.size() - 1; i >= 0; i--) {
            if (prop.compareTo(((Property)properties.elementAt(i)).getName()) == 0) {
                return (Property)properties.elementAt(i);
            }
        }
        return null;

    }

    protected final void addProperty(String p_name, String p_value) {
        properties.addElement(new Property(p_name, p_value));
    }

    /**
     * A null property is ignored, so addProperties can pass arrays that contain null entries.
     */
    protected final void addProperty(Property p_property) {
        if (p_property == null) {
            return;
        }
        properties.addElement(p_property);
    }

    protected final void addProperties(Property[] p_properties) {
        if (p_properties == null) {
            return;
        }
        for (int i = 0; i < p_properties.length; i++) {
            addProperty(p_properties[i]);
        }
    }

    /**
     * This has no effect until setDMSAuthorization has supplied an authorization. It must be
     * called before write when encryption is needed.
     */
    protected void setAuthorizationPublicKey(String key) {
        if (authorization != null) {
            authorization.setDmsPublicKey(key);
        }
    }

    void setAuthorizationBlockNeeded(boolean needed) {
        authorizationBlockNeeded = needed;
    }

    protected boolean isAuthorizationBlockNeeded() {
        return authorizationBlockNeeded;
    }

    void setAuthorizationEncryption(boolean p_enc) {
        encryptionNeeded = p_enc;
    }

    protected boolean isEncryptionNeeded() {
        return encryptionNeeded;
    }

    /**
     * The base class is never multipart. Callers must check isMultiPart first.
     */
    void writeMultiPart(OutputStream p_outStream, String p_encoding, int p_partNumber) throws IOException {
        throw new IllegalArgumentException("This is not a multipart request");
    }

    /**
     * The order of children is fixed by the steps below. A request with a URL context,
     * authorization and a Save command ends up as OriginalURL, Authorization, Properties, Save.
     */
    void write(OutputStreamWriter p_outStreamWriter, String p_encoding) throws IOException {
        Document l_document = documentBuilder.newDocument();

        Element l_root = l_document.createElement(requestTagCSIMain);
        Element l_request;

        Property[] dmsArguments = null;

        l_document.appendChild(l_root);

        l_request = l_document.createElement(requestTagMain);

        l_root.appendChild(l_request);

        addContextSection(l_request, l_document);

        String l_dmsPublicKey = null;
        // The key is read only when the block is written. Without an authorization, or with the
        // block turned off, the document is written with a null key.
        if (authorization != null && isAuthorizationBlockNeeded()) {
            authorization.write(l_request);
            l_dmsPublicKey = authorization.getDmsPublicKey();
        }

        // Writing an authorization block without a key is refused unless encryption was turned off
        // with setAuthorizationEncryption(false). The DMSRemoteException stops the whole request
        // before anything is sent.
        if (l_dmsPublicKey == null && authorization != null && isAuthorizationBlockNeeded() && isEncryptionNeeded()) {
            throw new DMSRemoteException("Incompatible VueLink version\n" +
                "   Need to encrypt authorization block but the VueLink does not support encryption.\n" +
                "   Can not proceed, as authentication token can be stolen\n" +
                "Contact your administrator with the above error\n" +
                "   Error Detail: Update to a VueLink that properly handles the getPK request");
        }


        if (dmsInfo != null) {
            // DMS arguments are written after the request's own properties, inside the same
            // Properties element.
            dmsArguments = dmsInfo.getDMSArguments();
        }

        // writeRequest runs before the properties are collected because subclasses may change them
        // here. DMSRequestSaveDocument removes and re-adds CSI_Compression at this point.
        writeRequest(l_request);

        if ((properties != null && properties.size() > 0) || (dmsArguments != null && dmsArguments.length > 0)) {
            Element l_properties = l_document.createElement(requestTagProperties);
            Element l_prop;
            for (int i = 0; properties != null && i < properties.size(); i++) {
                l_prop = getPropertyElement(l_document, (Property)properties.elementAt(i));
                if (l_prop != null) {
                    l_properties.appendChild(l_prop);
                }
            }

            for (int i = 0; dmsArguments != null && i < dmsArguments.length; i++) {
                l_prop = getPropertyElement(l_document, dmsArguments[i]);
                if (l_prop != null) {
                    l_properties.appendChild(l_prop);
                }
            }

            // Inserting before the last child places Properties ahead of the command element that
            // writeRequest just appended. If Request had no children, a null reference node makes
            // insertBefore append instead.
            l_request.insertBefore(l_properties, l_request.getLastChild());
        }
        XMLUtil.writeDocument(l_document, p_encoding, l_dmsPublicKey, p_outStreamWriter);

        if (getLogger().isDebugEnabled()) {
            try {
                // Logged only at debug level, after writing, with sensitive content passed through
                // DMSClient.filterSensitiveInfo. A formatting failure is only warned about.
                getLogger().debug("Request:\n" + DMSClient.filterSensitiveInfo(XMLUtil.formatXML(l_document)));
            }
            catch (Exception e) {
                getLogger().warn("Failed to output request debug info", e);
            }
        }
    }

    /**
     * A Property element is created even when the name or value is null; it then has no name
     * attribute or value, but its children are still nested. Only a null property yields null.
     */
    private Element getPropertyElement(Document p_document, Property p_property) {
        if (p_property == null) {
            return null;
        }

        Element l_prop = p_document.createElement(requestTagProperty);

        String l_name = p_property.getName();
        String l_value = p_property.getValue();

        if (l_name != null && l_value != null) {
            l_prop.setAttribute(propertyAttrName, l_name);
            l_prop.appendChild(p_document.createCDATASection(l_value));
        }
        else {
            getLogger().debug("Null property or value received: " + p_property);
        }

        Property[] l_props = p_property.getChildren();
        Element l_child;
        for (int i = 0; l_props != null && i < l_props.length; i++) {
            l_child = getPropertyElement(p_document, l_props[i]);
            l_prop.appendChild(l_child);
        }

        return l_prop;
    }

    /**
     * Only DocID senders can produce an archive property. Every other context returns null.
     */
    private Property getArchiveProperty(Object p_sender) {
        Property l_prop = null;
        if (p_sender instanceof com.melsanor.core.DocID) {
            l_prop = getArchiveProperty((com.melsanor.core.DocID)p_sender, null);
        }
        return l_prop;
    }

    /**
     * This recursive function builds a path to the original document
     *
     * @param p_docID the docID
     * @param p_children the children properties
     *
     * @return The archive property
     */
    private Property getArchiveProperty(com.melsanor.core.DocID p_docID, Property[] p_children) {
        // The recursion builds the nesting outward. For document C inside archive B inside A,
        // where C and B have archive URLs and A does not, the call on C makes CSI_BaseDocName(C),
        // recurses on B with that as its child, and returns CSI_BaseDocName(B){C}.
        if (p_docID == null) {
            return null;
        }
        if (!ArchiveUrlUtil.isArchiveUrl(p_docID.getOriginalUrl())) {
            return null;
        }

        Property l_prop = new Property("CSI_BaseDocName", p_docID.getDocName(), p_children);

        com.melsanor.core.DocID l_parent = p_docID.getParent();
        if (l_parent == null || !ArchiveUrlUtil.isArchiveUrl(l_parent.getOriginalUrl())) {
            return l_prop;
        }
        else {
            return getArchiveProperty(l_parent, new Property[]{l_prop});
        }
    }

    /**
     * The page index is sent as its decimal string, for example "3".
     */
    private void addMultiContentPage(Object p_sender) {
        if (p_sender instanceof com.melsanor.core.DocID) {
            com.melsanor.core.DocID l_docID = (com.melsanor.core.DocID)p_sender;
            if (l_docID.isMultiContent()) {
                addProperty(tagMultiContentPage, "" + l_docID.getMultiContentIndex());
            }
        }
    }

    //======================================================================
    // Abstract methods
    //======================================================================
    abstract void writeRequest(Node p_request) throws IOException;

    //======================================================================
    // Final methods
    //======================================================================
    final void writeMultipartHeader(OutputStreamWriter p_writer, String p_name, String p_contentType, long p_contentLength) throws IOException {
        // The header is --CSI_MULTIPART, the disposition with the quoted name, an optional
        // Content-Type, an optional Content-Length and a blank line, each ended by a bare newline.
        // Length 0 or less is never written.
        p_writer.write(MULTIPART_TAG + MULTIPART_SEPARATOR);
        p_writer.write("\n");
        p_writer.write(MULTIPART_DISPOSITION + "\"" + p_name + "\"");
        p_writer.write("\n");
        if (p_contentType != null) {
            p_writer.write(MULTIPART_CONTENT_TYPE + p_contentType);
            p_writer.write("\n");
        }
        if (p_contentLength > 0 && isMultipartSaveLength()) {
            p_writer.write(MULTIPART_CONTENT_LENGTH + p_contentLength);
            p_writer.write("\n");
        }
        p_writer.write("\n");
    }

    /**
     * Reads dms.save.length with a default of false. setSettings must have been called first,
     * because getSettings returns the stored object as it is.
     */
    boolean isMultipartSaveLength() {
        return getSettings().getBooleanProperty("dms.save.length", false);
    }

    Object getDmsContext() {
        return context;
    }
}
