package com.melsanor.jvueserver;

import com.melsanor.core.Authorization;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.DMSContext;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.dms.DMSClient;
import com.melsanor.jvueserver.util.JVueSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This data source obtains documents, their properties and their markups from a DMS through the
 * VueLink connector. Each DMS, identified by its URL, is reached through its own DMSClient. A
 * session keeps the client it used last, so contexts that carry no DMS information reach the same
 * DMS.
 */
class DMSDataSource extends DataSource {
	/** DMSClient per DMS URL. */
	private final Hashtable clients = new Hashtable();

	/** DMSInfo (without its arguments) per DMS URL. */
	private final Hashtable dmsInfos = new Hashtable();

	/** DMSClient last used by each session. */
	private final Hashtable sessionClients = new Hashtable();

	/**
	 * Creates a new DMSDataSource.
	 */
	public DMSDataSource(JVueSettings settings, MarkupManager markupManager) {
		super(settings, markupManager);
	}

	/**
	 * Returns the DMS this server has been connected to. The DMS arguments are left out, since they
	 * belong to the session that supplied them.
	 */
	DMSInfo[] getAvailableDMSList() {
		// dmsInfos is written together with clients in getClient, so both are read under the
		// clients lock. The list is empty until a DMS has been used.
		synchronized (clients) {
			DMSInfo[] list = new DMSInfo[dmsInfos.size()];
			int i = 0;
			for (Enumeration en = dmsInfos.elements(); en.hasMoreElements(); ) {
				list[i++] = (DMSInfo) en.nextElement();
			}
			return list;
		}
	}

	/**
	 * Returns the DMS information of a context: the DocID's own, or that of the document it was
	 * derived from, the DMSInfo itself or that of a collaboration session; null if there is none.
	 */
	private static DMSInfo getDMSInfo(DMSContext context) {
		if (context instanceof DocID) {
			DocID docID = (DocID) context;
			DMSInfo dmsInfo = docID.getDMSInfo();
			// Only one level is followed: the original DocID's own DMSInfo, not that of its
			// original.
			if (dmsInfo == null && docID.getOriginalDocID() != null) {
				dmsInfo = docID.getOriginalDocID().getDMSInfo();
			}
			return dmsInfo;
		} else if (context instanceof DMSInfo) {
			return (DMSInfo) context;
		} else if (context instanceof CollaborationSessionID) {
			return ((CollaborationSessionID) context).getDMSInfo();
		}
		return null;
	}

	/**
	 * Returns the client of the context's DMS, creating it on first use, and makes it the session's
	 * client. Without DMS information the session's client is returned, or null if there is none.
	 */
	private DMSClient getClient(SessionID sessionID, DMSContext context) {
		DMSInfo dmsInfo = getDMSInfo(context);
		// Without a DMS URL the session falls back to the last client it used; this is null for a
		// session that has used none.
		if (dmsInfo == null || dmsInfo.getUrl() == null) {
			return (DMSClient) sessionClients.get(sessionID);
		}
		DMSClient client;
		// Lookup and creation share one lock, so two sessions reaching a new DMS at once get the
		// same client.
		synchronized (clients) {
			client = (DMSClient) clients.get(dmsInfo.getUrl());
			if (client == null) {
				client = new DMSClient(dmsInfo, getSettings());
				clients.put(dmsInfo.getUrl(), client);
				dmsInfos.put(dmsInfo.getUrl(),
						new DMSInfo(dmsInfo.getUrl(), dmsInfo.getName(), null, dmsInfo.getSeedUrl()));
			}
		}
		// This runs on every call and outside the lock. The session's latest DMS arguments replace
		// its earlier ones on this client.
		client.setSessionDMSInfo(sessionID, dmsInfo);
		// Any call with DMS information, even a read such as getAuthorization, makes this client
		// the session's default.
		sessionClients.put(sessionID, client);
		return client;
	}

	/**
	 * Same as getClient, except that no known DMS becomes a DMSRemoteException instead of null.
	 */
	private DMSClient requireClient(SessionID sessionID, DMSContext context) throws DMSRemoteException {
		DMSClient client = getClient(sessionID, context);
		if (client == null) {
			throw new DMSRemoteException("No DMS known for " + context);
		}
		return client;
	}

	/**
	 * Builds the DocID of another DMS document (markup, image, xref) found through the document.
	 */
	private static DocID createDMSDocID(DocID docID, String url, String dmsDocID) {
		// The new DocID carries the DMS information of the base document (or its original), so
		// later calls on it reach the same client.
		return new DocID(url, getDMSInfo(docID), dmsDocID);
	}

	@Override
	public void removeAuthorization(SessionID sessionID) {
		synchronized (clients) {
			// Every client is cleared, since one session may have used several DMS.
			for (Enumeration en = clients.elements(); en.hasMoreElements(); ) {
				DMSClient client = (DMSClient) en.nextElement();
				client.removeAuthorization(sessionID);
				client.removeSessionDMSInfo(sessionID);
			}
		}
		// This runs after the loop, outside the clients lock; Hashtable methods synchronize on
		// their own.
		sessionClients.remove(sessionID);
	}

	@Override
	public void setAuthorization(SessionID sessionID, DMSContext context, Authorization auth) {
		DMSClient client = getClient(sessionID, context);
		if (client == null) {
			// Logged, not thrown: authorization for an unknown DMS is dropped.
			getLogger().warn("No DMS known to authorize " + context);
			return;
		}
		client.setAuthorization(sessionID, auth);
	}

	@Override
	public void updateSessionID(SessionID oldSessionID, SessionID newSessionID, DMSContext context) {
		synchronized (clients) {
			for (Enumeration en = clients.elements(); en.hasMoreElements(); ) {
				((DMSClient) en.nextElement()).updateSessionID(oldSessionID, newSessionID);
			}
		}
		// The default client is moved only when the old session had one.
		Object client = sessionClients.remove(oldSessionID);
		if (client != null) {
			sessionClients.put(newSessionID, client);
		}
	}

	/**
	 * Asks the DMS for the ID of a DMS document that has none yet, from its original URL.
	 * Documents outside any DMS give null.
	 */
	@Override
	public DocID queryDMSDocID(SessionID sessionID, DocID docID, Authorization auth) throws DMSRemoteException {
		if (docID == null || !docID.isDMS()) {
			return null;
		}
		// Authorization goes to the client first, so fileOpen runs with it.
		if (auth != null) {
			setAuthorization(sessionID, docID, auth);
		}
		// A DocID that already has a DMS ID is returned without a DMS call.
		if (docID.getDMSDocID() == null) {
			if (docID.getOriginalUrl() == null) {
				return null;
			}
			try {
				// The DMS ID is written into the DocID passed in, which is also the one returned.
				docID.setDMSDocID(requireClient(sessionID, docID).fileOpen(sessionID, docID.getOriginalUrl()));
			} catch (DMSRemoteException e) {
				// The failing DocID is attached to the exception before it is passed on.
				e.setDMSDocID(docID);
				throw e;
			}
		}
		return docID;
	}

	@Override
	public Property[] fileGetProperties(SessionID sessionID, DMSContext context, Property[] toGet) throws VueRemoteException {
		// This check comes before the client lookup, so a null request gives null even when no DMS
		// is known.
		if (toGet == null) {
			return null;
		}
		return requireClient(sessionID, context).fileGetProperties(sessionID, context, toGet);
	}

	/**
	 * Symbol libraries are kept by this server; every other property comes from the DMS.
	 */
	@Override
	public Property fileGetProperty(SessionID sessionID, DMSContext context, Property toGet) throws VueRemoteException {
		if (toGet == null) {
			return null;
		}
		if ("CSI_SymbolLibraries".equals(toGet.getName())) {
			return super.fileGetProperty(sessionID, context, toGet);
		}
		Property[] props = fileGetProperties(sessionID, context, new Property[] {toGet});
		// The DMS may return null entries or other properties; only the first one with the
		// requested name counts.
		for (int i = 0; props != null && i < props.length; i++) {
			if (props[i] != null && toGet.getName().equals(props[i].getName())) {
				return props[i];
			}
		}
		return null;
	}

	@Override
	public void fileSetProperties(SessionID sessionID, DMSContext context, Property[] toSet) throws VueRemoteException {
		requireClient(sessionID, context).fileSetProperties(sessionID, context, toSet);
	}

	@Override
	public void fileSetProperty(SessionID sessionID, DMSContext context, Property toSet) throws VueRemoteException {
		fileSetProperties(sessionID, context, new Property[] {toSet});
	}

	/**
	 * The size and date come from the CSI_DocSize and CSI_DocDateLastModified properties; a missing
	 * size is -1, so the document is always fetched again.
	 */
	@Override
	protected RemoteFileInfo queryRemoteFileInfo(SessionID sessionID, DocID docID) throws VueRemoteException {
		Property[] props = fileGetProperties(sessionID, docID,
				new Property[] {new Property("CSI_DocSize"), new Property("CSI_DocDateLastModified")});
		// -1 and 0 remain when a property is missing, empty or unreadable.
		int size = -1;
		long date = 0;
		for (int i = 0; props != null && i < props.length; i++) {
			if (props[i] == null || props[i].getValue() == null) {
				continue;
			}
			try {
				if ("CSI_DocSize".equals(props[i].getName())) {
					size = Integer.parseInt(props[i].getValue().trim());
				} else if ("CSI_DocDateLastModified".equals(props[i].getName())) {
					// new Date(String) is the deprecated string parser and throws
					// IllegalArgumentException on unreadable text. parseInt throws
					// NumberFormatException, a subclass of it, so one catch covers both.
					date = new Date(props[i].getValue()).getTime();
				}
			} catch (IllegalArgumentException e) {
				getLogger().debug("Unreadable " + props[i].getName() + " for " + docID + ": " + props[i].getValue());
			}
		}
		return new RemoteFileInfo(size, date);
	}

	@Override
	protected void fileDownload(SessionID sessionID, DocID docID, String key, OutputStream outStream) throws VueRemoteException {
		requireClient(sessionID, docID).fileDownload(sessionID, docID, outStream);
	}

	/**
	 * Downloads the document into the cache under its DMS ID, named after its CSI_DocName.
	 */
	@Override
	public String getLocalFile(SessionID sessionID, DocID docID, Cache cache) throws VueRemoteException {
		if (docID.getDMSDocID() == null) {
			// The DMS ID must be known first, as it is passed to getDownloadedFile below.
			queryDMSDocID(sessionID, docID, null);
		}
		Property nameProp = fileGetProperty(sessionID, docID, new Property("CSI_DocName"));
		String docName = (nameProp == null) ? null : nameProp.getValue();
		// A missing CSI_DocName keeps the name the DocID already has.
		if (docName != null) {
			docID.setDocName(docName);
		}
		String localFile = getDownloadedFile(sessionID, docID, docID.getDMSDocID(), null, docName, cache);
		if (localFile == null) {
			throw new VueRemoteException("Specified file not found.");
		}
		return localFile;
	}

	/**
	 * Finds the xref by file name in the parent's CSI_XREFS list and downloads it by its DMS ID.
	 * Returns null when the DMS does not list it.
	 */
	@Override
	public String getLocalXRefFile(SessionID sessionID, DocID xrefDoc, Cache cache) throws VueRemoteException {
		DocID parent = xrefDoc.getParent();
		// Only file names are compared, ignoring case, so differing paths still match.
		String name = getFileName(xrefDoc.getOriginalUrl());
		Property xrefs = fileGetProperty(sessionID, parent, new Property("CSI_XREFS"));
		Property[] list = (xrefs == null) ? null : xrefs.getChildren();
		for (int i = 0; list != null && i < list.length; i++) {
			Property xrefName = list[i].getFirstChildWithName("Name");
			Property xrefID = list[i].getFirstChildWithName("CSI_DocID");
			// Entries lacking a Name or a CSI_DocID are skipped.
			if (xrefName == null || xrefID == null || xrefName.getValue() == null
					|| !name.equalsIgnoreCase(getFileName(xrefName.getValue()))) {
				continue;
			}
			DocID dmsXref = createDMSDocID(parent, xrefDoc.getOriginalUrl(), xrefID.getValue());
			String localName = getDownloadedFile(sessionID, dmsXref, xrefID.getValue(), null, name, cache);
			if (localName != null) {
				// The name is set only when the download succeeded.
				xrefDoc.setDocName(name);
			}
			// The first matching entry decides; if its download gives null, later entries are not
			// tried.
			return localName;
		}
		return null;
	}

	/**
	 * Downloads an IntelliStamp image. Without its DMS ID, the ID is looked up by name in the
	 * document's CSI_IntelliStamp property.
	 */
	@Override
	public String getIntelliStampImageFile(SessionID sessionID, DocID docID, String stampName, String imageName, Cache cache)
			throws VueRemoteException {
		// A given image name is used as the DMS ID as it is; the lookup runs only without one.
		String imageID = imageName;
		if (imageID == null) {
			Property stamp = fileGetProperty(sessionID, docID, new Property("CSI_IntelliStamp"));
			Property images = (stamp == null) ? null : stamp.getFirstChildWithName("CSI_IntelliStamp_Images");
			Property[] list = (images == null) ? null : images.getChildren();
			// The loop stops at the first entry whose CSI_DocName equals stampName, which must not
			// be null here.
			for (int i = 0; list != null && i < list.length && imageID == null; i++) {
				Property name = list[i].getFirstChildWithName("CSI_DocName");
				Property id = list[i].getFirstChildWithName("CSI_DocID");
				if (name != null && id != null && stampName.equals(name.getValue())) {
					imageID = id.getValue();
				}
			}
			if (imageID == null) {
				throw new VueRemoteException("IntelliStamp image not found: " + stampName);
			}
		}
		DocID imageDocID = createDMSDocID(docID, docID.getOriginalUrl(), imageID);
		// The cache file is named after the stamp, not the image.
		return getDownloadedFile(sessionID, imageDocID, imageID, null, stampName, cache);
	}

	@Override
	public Property fileMarkupGetList(SessionID sessionID, DocID docID) throws VueRemoteException {
		return fileGetProperty(sessionID, docID, new Property("CSI_Markups"));
	}

	/**
	 * Downloads the markup, named by the CSI_DocID of the markup item, into its cache file and
	 * returns the file; a markup without a DMS ID gives null.
	 */
	@Override
	public String fileMarkupOpen(SessionID sessionID, DocID docID, Property markupItem, Cache cache) throws VueRemoteException {
		Property markupID = markupItem.getFirstChildWithName("CSI_DocID");
		if (markupID == null || markupID.getValue() == null) {
			return null;
		}
		// The cache file name is settled before the download starts.
		String fileName = getMarkupCacheFile(sessionID, docID, markupItem, cache);
		if (fileName == null) {
			throw new VueRemoteException("Unable to create markup cache file");
		}
		DocID markupDocID = createDMSDocID(docID, docID.getOriginalUrl(), markupID.getValue());
		try {
			OutputStream out = new CacheFileOutputStream(cache, fileName, -1);
			try {
				requireClient(sessionID, docID).fileDownload(sessionID, markupDocID, out);
			} finally {
				out.close();
			}
		} catch (VueRemoteException e) {
			throw e;
		} catch (IOException e) {
			throw new VueRemoteException("Unable to download markup " + markupID.getValue(), e);
		}
		return fileName;
	}

	/**
	 * Saves the gzipped markup as a DMS document attached to the base document. The markup item's
	 * children go along as properties; the returned item carries the DMS ID of the saved markup.
	 */
	@Override
	public Property fileMarkupSave(SessionID sessionID, String realId, DocID docID, Property markupItem, byte[] zippedMarkupData)
			throws VueRemoteException {
		Vector props = new Vector();
		Property[] children = markupItem.getChildren();
		for (int i = 0; children != null && i < children.length; i++) {
			props.addElement(children[i]);
		}
		// CSI_BaseDocID links the markup to its base document. It is added only when the item has
		// none and the base document has a DMS ID.
		if (markupItem.getFirstChildWithName("CSI_BaseDocID") == null && docID.getDMSDocID() != null) {
			props.addElement(new Property("CSI_BaseDocID", docID.getDMSDocID()));
		}
		// Always added, as the data is saved gzipped.
		props.addElement(new Property("CSI_Compression", "true"));
		Property[] toSave = new Property[props.size()];
		props.copyInto(toSave);

		Property docIDProp = requireClient(sessionID, docID).fileSave(sessionID, docID, zippedMarkupData, toSave, true);
		return Property.addChildProperty(markupItem, "CSI_DocID", docIDProp.getValue());
	}

	/**
	 * Deletes the DMS document named by the CSI_DocID of the property object, e.g. a markup.
	 */
	@Override
	public void fileDeletePropertyObject(SessionID sessionID, DocID docID, Property property) throws VueRemoteException {
		Property objectID = property.getFirstChildWithName("CSI_DocID");
		// Unlike fileMarkupOpen, a missing DMS ID is an error here.
		if (objectID == null || objectID.getValue() == null) {
			throw new VueRemoteException("No DMS document ID in " + property);
		}
		requireClient(sessionID, docID).fileDelete(sessionID,
				createDMSDocID(docID, docID.getOriginalUrl(), objectID.getValue()));
	}

	@Override
	public Property fileSave(SessionID sessionID, DMSContext context, InputStream fileInput, Property[] toSave)
			throws VueRemoteException {
		return requireClient(sessionID, context).fileSave(sessionID, context, fileInput, toSave, true);
	}

	/**
	 * Saves a collaboration session's chat transcript in the DMS of that session.
	 */
	void fileChatSave(SessionID sessionID, CollaborationSessionID clbSessionID, byte[] chatLog) throws VueRemoteException {
		// The chat is saved in the collaboration session's DMS, marked with CSI_ClbDocType "chat".
		requireClient(sessionID, clbSessionID).fileSave(sessionID, clbSessionID, chatLog,
				new Property[] {new Property("CSI_ClbDocType", "chat")}, true);
	}

	/**
	 * Returns the session's DMS cookies, encoded for use as a cookie value, or null.
	 */
	@Override
	public String getAuthorization(SessionID sessionID, DocID docID) throws UnsupportedEncodingException {
		// getClient also makes the client the session's default, even for this read.
		DMSClient client = getClient(sessionID, docID);
		return (client == null) ? null : client.getAuthorizationCookies(sessionID, docID);
	}
}
