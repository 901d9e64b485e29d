package com.melsanor.jvueserver;

import com.melsanor.core.Authorization;
import com.melsanor.core.AvImageIcon;
import com.melsanor.core.DMSContext;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.ResourceFile;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.util.IOUtil;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.UserProfile;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.util.CookieManager;
import com.melsanor.util.SystemFlags;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.UIManager;

/**
 * This data source obtains uploaded files from the cache or the local file system,
 * and other files via a URL connection (e.g. HTTP or FTP).
 */

class NativeDataSource extends DataSource {
	/**
	 * Maps each SessionID to its current Authorization; Hashtable is synchronized, so sessions can
	 * read and write it concurrently.
	 */
	private Hashtable authorizations = new Hashtable();

	private JFileChooser fileChooser = null;
	/**
	 * Guards the shared file chooser: every icon and type lookup goes through it, including its
	 * lazy creation.
	 */
	private Object fileChooserLock = new Object();

	static {
		// If the system look and feel cannot be set, the failure is logged and class loading still
		// completes.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable e) {
			getLogger().error("Failed to set laf", e);
		}
	}

	/**
	 * Creates a new NativeDataSource.
	 */
	public NativeDataSource(JVueSettings settings, MarkupManager markupManager) throws VueRemoteException {
		super(settings, markupManager);
	}

	private String getServerDir(int index) throws VueRemoteException {
		if (index == 0) {
			return "";
		} else {
			return getSettings().getServerDir(index);
		}
	}

	/**
	 * The URL is not inspected: every protocol gets a new URL-connection downloader.
	 */
	private Downloader getDownloader(String url) {
		return new UrlConnectionDownloader();
	}

	@Override
	public void removeAuthorization(SessionID sessionID) {
		authorizations.remove(sessionID);
	}

	@Override
	public void setAuthorization(SessionID sessionID, DMSContext dmsCtx, Authorization auth) {
		// A null auth leaves the stored entry untouched; clearing goes through
		// removeAuthorization.
		Authorization existingAuth = (Authorization) authorizations.get(sessionID);
		if (auth != null) {
			String cookie = auth.getCookie();
			Property[] props = auth.getEntries();
			// An update carrying only a cookie keeps the credential entries stored earlier for the
			// session.
			if (props == null && existingAuth != null) {
				props = existingAuth.getEntries();
			}
			authorizations.put(sessionID, new Authorization(cookie, props));
		}
	}

	protected final Authorization getAuthObject(SessionID sessionID, DocID docID) {
		return (Authorization) authorizations.get(sessionID);
	}

	/**
	 * Returns the authorization string previously set for the session (HTTP authorization
	 * built from the entries, or a cookie value), or <i>null</i> if none was set.
	 */
	@Override
	public String getAuthorization(SessionID sessionID, DocID docID) throws UnsupportedEncodingException {
		String authStr = null;
		Authorization auth = (Authorization) authorizations.get(sessionID);
		if (auth == null) {
			return null;
		}
		Property[] props = auth.getEntries();
		// Builds a header value only when the first entry is named Type: e.g. Type=Basic,
		// Userid=u, Password=p gives "Basic " plus the Base64 of "u:p"; entries after the first
		// are joined with colons.
		if (props != null && props.length > 1 && "Type".equals(props[0].getName())) {
			String credentials = props[1].getValue();
			for (int i = 2; i < props.length; i++) {
				credentials += ":" + props[i].getValue();
			}
			authStr = props[0].getValue() + " " + Base64.encode(credentials.getBytes());
		}
		if (authStr == null) {
			// Without usable Type entries, the value falls back to a cookie whose name starts with
			// user.dms_null.
			authStr = getCookieAuthorizationString(auth);
		}

		return authStr;
	}

	/**
	 * Returns HTTP authorization string stored in a cookie.
	 */
	private String getCookieAuthorizationString(Authorization auth) {
		if (auth == null || auth.getCookie() == null) {
			return null;
		}
		CookieManager cookies = new CookieManager(auth.getCookie());
		for (Enumeration en = cookies.getCookies(); en.hasMoreElements(); ) {
			String cookie = (String) en.nextElement();
			if (cookie.startsWith("user.dms_null")) {
				String value = cookies.getCookieValue(cookie);
				// Empty cookie values are skipped so a later matching cookie can still supply the
				// value.
				if (value != null && value.length() > 0) {
					return value;
				}
			}
		}
		return null;
	}

	/*
	 * Finds authorization info in the given URL string and sets it for the 
	 * file specified by the given session and doc IDs. Returns URL without
	 * the authorization part. Otherwise, returns given URL.
	 */
	private String saveAuthorization(SessionID sessionID, DocID docID, String urlString) {
		// Any failure, such as a malformed URL or a URL with no authority, is logged at debug
		// level and the input is returned unchanged.
		try {
			URL url = new URL(urlString);
			String urlAuthStr = url.getAuthority();
			int atIndex = urlAuthStr.indexOf("@");
			// Credentials are taken only when @ is not the first character and the first colon
			// lies before it: "u:p@host" gives user u and password p.
			if (atIndex > 0) {
				// url contains authorization info, extract it
				int colonIndex = urlAuthStr.indexOf(":");
				if (colonIndex > 0 && colonIndex < atIndex) {
					String userName = urlAuthStr.substring(0, colonIndex);
					String password = urlAuthStr.substring(colonIndex + 1, atIndex);
					Authorization auth = getAuthObject(sessionID, docID);
					// The session's existing cookie is kept, while the URL credentials replace any
					// stored entries.
					String cookie = auth == null ? null : auth.getCookie();
					Property[] props = new Property[] {
						new Property("Type", "Basic"), 
						new Property("Userid", userName),
						new Property("Password", password)
					};
					// set authorization
					setAuthorization(sessionID, docID, new Authorization(cookie, props));

					// create URL without authorization part
					if (!"ftp".equals(url.getProtocol())) {
						// Rebuilding from protocol, host, port and file drops the user:password
						// part; ftp URLs keep it in the returned string.
						String host = url.getHost();
						url = new URL(url.getProtocol(), host, url.getPort(), url.getFile());
					}

				}
			}
			return url.toString();
		} catch (Exception e) {
			getLogger().debug("Unable to extract auth info from " + urlString, e);
			return urlString;
		}
	}

	@Override
	protected RemoteFileInfo queryRemoteFileInfo(SessionID sessionID, DocID docID) throws VueRemoteException {
		// Credentials are those stored for the session; the DocID does not select them.
		Authorization auth = getAuthObject(sessionID, docID);
		String filename = docID.getOriginalUrl();
		return getDownloader(filename).getRemoteFileInfo(sessionID, docID, filename, auth);
	}

	@Override
	protected void fileDownload(SessionID sessionID, DocID docID, String filename, OutputStream outStream) throws VueRemoteException {
		Authorization auth = getAuthObject(sessionID, docID);
		getDownloader(filename).fileDownload(sessionID, docID, docID.getOriginalUrl(), outStream, auth);
	}

	/**
	 * Returns the local path of the specified file; throws if it cannot be found.
	 */
	@Override
	public String getLocalFile(SessionID sessionID, DocID docID, Cache cache) throws VueRemoteException {
		// getFile returns null when an uploaded local-mode file is missing, and that is turned
		// into an exception here.
		String cachedFile = getFile(sessionID, docID, cache);
		if (cachedFile == null) {
			throw new VueRemoteException("Specified file not found.");
		}
		return cachedFile;
	}

	private final String getFile(SessionID sessionID, DocID docID, Cache cache) throws VueRemoteException {
		String localOriginalFile = null;

		String url = docID.getOriginalUrl();
		String protocol = getProtocol(url);

		// Protocols are matched case-insensitively; a URL without "://" has a null protocol and is
		// handled as a remote file.
		if (protocol != null && protocol.equalsIgnoreCase("upload")) {
			if (SystemFlags.isLocalFileMode()) {
				localOriginalFile = SystemFlags.getLocalFilePath(url);
				// In local file mode a missing path or a nonexistent file leads to null, not an
				// exception.
				if (localOriginalFile == null || (!new File(localOriginalFile).exists())) {
					localOriginalFile = null;
				} else {
					try {
						// touch cache to synchronize access to the file
						cache.getFileCacheName(url, 0L, -1, null);
						docID.setDocName(localOriginalFile);
					} catch (RemoteException e) {
						String msg = "Failed to find local file: " + url;
						throw new VueRemoteException(msg, e);
					}
				}
			} else {
				try {
					localOriginalFile = cache.getLocalName(url);
					//for upload://host.example/Sample.txt we want Sample.txt
					//for upload://host.example/folder1/Sample.txt we want folder1/Sample.txt
					int index = url.indexOf("/", protocol.length() + 3);
					if (index > 0) {
						url = url.substring(index + 1);
						docID.setDocName(url);
					}
				} catch (RemoteException e) {
					String msg = "Failed to find uploaded file in the cache: " + url;
					throw new VueRemoteException(msg, e);
				}
			}
		} else {
			// server and file URLs are rejected here even though server paths are resolved
			// elsewhere for directory listings.
			if (protocol != null && protocol.equalsIgnoreCase("server")) {
				throw new VueRemoteException("Unsupported protocol: " + protocol);
			} else if (protocol != null && protocol.equalsIgnoreCase("file")) {
				throw new VueRemoteException("Unsupported protocol :" + protocol);
			} else if (protocol != null && protocol.equalsIgnoreCase("ftp")) {
				// ftp URLs are downloaded as given, without pulling credentials out of them first.
				localOriginalFile = fileOpenRemote(sessionID, docID, docID.getOriginalUrl(), cache);
			} else {
				// remote file
				Authorization auth = getAuthObject(sessionID, docID);
				url = saveAuthorization(sessionID, docID, url);
				try {
					localOriginalFile = fileOpenRemote(sessionID, docID, url, cache);
				} catch (VueRemoteException e) {
					// retry with the authorization that was set before the URL credentials
					if (auth != null && getAuthObject(sessionID, docID) != auth) {
						setAuthorization(sessionID, docID, auth);
						localOriginalFile = fileOpenRemote(sessionID, docID, url, cache);
					} else {
						throw e;
					}
				}
			}
		}
		return localOriginalFile;
	}

	private String getProtocol(String url) {
		String protocol = null;
		int colonIndex = url.indexOf("://");
		if (colonIndex >= 0) {
			protocol = url.substring(0, colonIndex);
		}
		return protocol;
	}

	/**
	 * Returns the local file name for a URL which starts with "protocolName://".
	 * The path may begin with "@n" to select server directory n (default is 1).
	 */
	private String getServerLocalName(String url, String protocolName) throws VueRemoteException {
		String localName = url.substring((protocolName + "://").length());
		int index = 1;

		// extracts server directory index from the file local name
		if (localName.startsWith("@")) {
			int delimIndex = localName.indexOf("/");
			String indexStr;
			if (delimIndex < 0) {
				indexStr = localName.substring(1);
			} else {
				indexStr = localName.substring(1, delimIndex);
			}
			try {
				index = Integer.parseInt(indexStr);
			} catch (NumberFormatException e) {
				String msg = "Wrong server directory index format: " + indexStr;
				throw new VueRemoteException(msg, new FileNotFoundException(msg));
			}
			// extract file name from URL
			if (delimIndex < 0) {
				localName = "";
			} else {
				localName = localName.substring(delimIndex + 1);
			}
		}

		String serverDir = this.getServerDir(index);
		// When directory 1 is not configured, the default directory at index -1 is used instead.
		if (serverDir == null && index == 1) {
			serverDir = this.getServerDir(-1);
		}
		getLogger().debug("Server Directory for index " + index + ": " + serverDir);

		if (serverDir == null) {
			String msg = "Server directory not configured";
			throw new VueRemoteException(msg, new FileNotFoundException(msg));
		}

		// Directory and name are joined by plain concatenation, so "/srv/data/" plus "a/b.txt"
		// gives "/srv/data/a/b.txt"; slashes then become the platform separator.
		localName = (serverDir + localName).replace('/', File.separatorChar);

		getLogger().debug("Local file name: " + localName);

		// Existence is checked before the containment test, so a missing file reports not found
		// even if it lies outside the directory.
		if (!(new File(localName).exists())) {
			String msg = "File with name: " + localName + " does not exist on the server";
			throw new VueRemoteException(msg, new FileNotFoundException(msg));
		}
		if (isServerFileAccessSecure(localName, serverDir)) {
			return localName;
		} else {
			throw new VueRemoteException("Trying to access server's local file system out of permitted path");
		}
	}

	private static boolean isHeavyVersion() {
		// True only when the system property autovue.desktop is "true", ignoring case; it enables
		// the XREFPATHS lookup in resolveResource.
		return "true".equalsIgnoreCase(System.getProperty("autovue.desktop"));
	}

	private boolean isServerFileAccessSecure(String filePath, String serverDir) {
		if (filePath == null || serverDir == null) {
			return false;
		}
		try {
			// Canonical paths resolve ".." and links before comparing, so "/srv/data/../etc" does
			// not count as inside "/srv/data".
			String serverDirPath = new File(serverDir).getCanonicalPath();
			String filePathCanonical = new File(filePath).getCanonicalPath();
			if (filePathCanonical.length() < serverDirPath.length()) {
				return false;
			}
			String serverDirWithSeparator = serverDirPath;
			// The trailing separator stops sibling prefixes: with "/srv/data", "/srv/database/x"
			// fails while "/srv/data/x" passes.
			if (!serverDirWithSeparator.endsWith(String.valueOf(File.separatorChar))) {
				serverDirWithSeparator += File.separatorChar;
			}
			return filePathCanonical.equals(serverDirPath) || filePathCanonical.startsWith(serverDirWithSeparator);

		} catch (Exception e) {
			// Any error during canonicalization denies access.
			return false;
		}
	}

	private String fileOpenRemote(SessionID sessionID, DocID docID, String url, Cache cache) throws VueRemoteException {
		// No root document ID and no mask are passed to the inherited download.
		return getDownloadedFile(sessionID, docID, url, null, null, cache);
	}

	/**
	 * Returns the absolute path of a requested XRef.
	 */
	@Override
	public String getLocalXRefFile(SessionID sessionID, DocID xrefDoc, Cache cache) throws VueRemoteException {
		// The xref name is looked up in the parent document's folder, as getLastPath gives it, not
		// at the xref's own URL.
		String path = xrefDoc.getParent().getOriginalUrl();
		String name = getFileName(xrefDoc.getOriginalUrl());
		path = getLastPath(path).concat(name);
		String localName = getFile(sessionID, new DocID(path), cache);
		// The xref DocID is rewritten to the found location only when a local file exists;
		// otherwise it keeps its original values.
		if (localName != null) {
			xrefDoc.setOriginalUrl(path);
			xrefDoc.setDocName(name);
		}
		return localName;
	}

	/**
	 * Returns a list of all markup files associated with the specified file.
	 */
	@Override
	public Property fileMarkupGetList(SessionID sessionID, DocID docID) throws VueRemoteException {
		return getMarkupManager().markupGetList(sessionID, docID);
	}

	/**
	 * Returns the fully qualified path of the specified markup file.
	 */
	@Override
	public String fileMarkupOpen(SessionID sessionID, DocID docID, Property markupName, Cache cache) throws VueRemoteException 
	{
		try {
			// Any failure, including one from getPropDocName, is wrapped in a VueRemoteException.
			String name = getPropDocName(markupName);
			return getMarkupManager().markupGetFile(sessionID, docID, name);
		} catch (Exception e) {
			throw new VueRemoteException("Unable to get markup doc name", e);
		}
	}

	/**
	 * Saves the specified markup file to the data source.
	 */
	@Override
	public Property fileMarkupSave(SessionID sessionID, String sessionName, DocID docID, Property prop, byte[] data) throws VueRemoteException 
	{
		try 
		{
			String name = getPropDocName(prop);
			String saveName = getMarkupManager().markupSetFile(sessionID, docID, name);
			// A blank name from the markup manager aborts the save before any data is written.
			if (saveName == null || saveName.trim().length() < 1) 
			{
				throw new VueRemoteException("Invalid markup name");
			}
			saveMarkupDataToFile(data, saveName, null);
			// With local markup saving enabled, the database entry for the markup is removed once
			// the file has been written.
			if (getSettings().isMarkupSaveLocal()) 
			{
				getMarkupManager().removeDatabaseEntry(sessionID, docID, name);
			}
		} 
		catch (Exception e) 
		{
			// VueRemoteExceptions pass through unwrapped; other exceptions are wrapped with a save
			// message.
			if (e instanceof VueRemoteException) {
				throw (VueRemoteException) e;
			}
			throw new VueRemoteException("Unable to save markup", e);
		}
		return prop;
	}

	/**
	 * Serves two property names directly; any other name gives null.
	 */
	public Property fileGetProperty(SessionID sessionID, DocID docID, String propName) throws VueRemoteException {
		if ("CSI_Markups".equals(propName)) {
			return fileMarkupGetList(sessionID, docID);
		} else if ("CSI_SymbolLibraries".equals(propName)) {
			return getSymbolLibraries(sessionID, docID);
		}
		return null;
	}

	@Override
	public Property fileGetProperty(SessionID sessionID, DMSContext dmsCtx, Property prop, UserProfile userProfile) throws VueRemoteException {
		// The three-argument lookup is tried first; the markup policy is read only when it returns
		// null.
		Property res = fileGetProperty(sessionID, dmsCtx, prop);
		if (res != null) {
			return res;
		}

		String propName = prop.getName();

		if ("CSI_MarkupPolicy".equals(propName)) {
			// The policy file name comes from the MrkPolicyFile entry of the user profile's
			// AutoVueMobile section.
			return getMarkupPolicyProperty(userProfile.getValue("AutoVueMobile", "MrkPolicyFile"));
		}
		return null;
	}

	private Property getMarkupPolicyProperty(String policyPathName) throws VueRemoteException {
		if (policyPathName == null || policyPathName.trim().equals("")) {
			return null;
		}

		// Only the file-name part of the profile value is used, so the policy is always read from
		// the configuration directory.
		String policyFile = FileUtil.joinPath(getSettings().getConfigDir(), getFileName(policyPathName.trim()));
		if (new File(policyFile).exists()) {
			try {
				byte[] buffer = IOUtil.getFileDataInBytes(policyFile);
				// The bytes are decoded with the platform default charset.
				return new Property("CSI_MarkupPolicy", new String(buffer));
			} catch (IOException e) {
				throw new VueRemoteException("Can not access markup policy file: ", e);
			}
		} else {
			return null;
		}
	}

	@Override
	protected PAN_RESOURCEINFO resolveResource(SessionID sessionID, DocID docID, PAN_RESOURCEINFO res, UserProfile userProfile, Cache cache) {
		// Blank names and names whose file part contains * or ? are returned unchanged, since they
		// cannot name one file to download.
		String name = res.getName();
		if (name == null || name.trim().length() == 0) {
			return res;
		}
		String shortName = getFileName(name);
		if (shortName.indexOf('*') != -1 || shortName.indexOf('?') != -1) {
			return res;
		}
		String mask = null;
		// Resolution order: the name as a URL, each URL in the semicolon-separated search paths,
		// the document's own folder, then the profile's font or xref paths; later steps run only
		// while isMissing reports true.
		if (isUrl(name)) {
			DocID resDocID = new DocID(name);
			String localFileName = downloadUrlFile(sessionID, resDocID, name, mask, shortName, cache);
			if (localFileName != null) {
				ResourceFile file = createResourceFile(name, localFileName, cache);
				res.setResolvedFiles(new ResourceFile[] {file} );
				res.setState(1);
			}
		}
		if (res.isMissing()) {
			String searchPaths = res.getSearchPaths();
			if (searchPaths != null) {
				// Backslashes become slashes so Windows-style search paths still parse as URLs.
				searchPaths = searchPaths.replace('\\', '/');
				StringTokenizer st = new StringTokenizer(searchPaths, ";");
				while (st.hasMoreTokens()) {
					String path = st.nextToken();
					// Search paths that are not valid URLs are skipped.
					if (isUrl(path)) {
						if (!path.endsWith("/")) {
							path += "/";
						}
						String docName = path + shortName;
						DocID resDocID = new DocID(docName);
						String localFileName = downloadUrlFile(sessionID, resDocID, docName, mask, shortName, cache);
						if (localFileName != null) {
							ResourceFile file = createResourceFile(docName, localFileName, cache);
							res.setResolvedFiles(new ResourceFile[] {file} );
							res.setState(1);
							break;
						}
					}
				}
			}
		}

		if (res.isMissing()) {
			// Looks in the folder of the document itself when that document came from a URL.
			String url = docID.getOriginalUrl();
			if (isUrl(url)) {
				resolveResourceByUrlPaths(getLastPath(url), sessionID, res, cache);
			}
		}
		if (res.isMissing() && userProfile != null) {

			// Type 0 is a font and type 3 an xref, as the inline comments mark; xref paths are
			// used only in the desktop mode reported by isHeavyVersion.
			if (res.getType() == 0) { // font
				String urlPaths = userProfile.getValue("Options", "XFONTPATHS");
				resolveResourceByUrlPaths(urlPaths, sessionID, res, cache);
			} else if (res.getType() == 3 && isHeavyVersion()) { // xref
				String urlPaths = userProfile.getValue("Options", "XREFPATHS");
				resolveResourceByUrlPaths(urlPaths, sessionID, res, cache);
			}
		}
		return res;
	}

	private PAN_RESOURCEINFO resolveResourceByUrlPaths(String urlPaths, SessionID sessionID, PAN_RESOURCEINFO res, Cache cache) {
		if (urlPaths == null) {
			return res;
		}
		DocID resDocID;
		String localFileName = null;
		String mask = null;
		String path;
		String docName;
		String resName = res.getName();
		String fileName = getFileName(resName);
		String absoluteDocName = null;
		// When the resource name carries a path part, a second attempt per search path uses the
		// whole name.
		if (!fileName.equals(resName)) {
			absoluteDocName = getLastPath(resName);
		}
		StringTokenizer readPaths = new StringTokenizer(urlPaths, ";");
		while (readPaths.hasMoreElements()) {
			path = (String) readPaths.nextElement();
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			docName = path + fileName;
			resDocID = new DocID(docName);
			// try to resolve document using its file name
			localFileName = downloadUrlFile(sessionID, resDocID, docName, mask, fileName, cache);
			if (localFileName == null && absoluteDocName != null) {
				// try to resolve document using its full absolute name
				resName = resName.replace('\\', '/');
				docName = path + resName;
				resDocID = new DocID(docName);
				localFileName = downloadUrlFile(sessionID, resDocID, docName, mask, fileName, cache);
			}
			if (localFileName != null) {
				ResourceFile file = createResourceFile(docName, localFileName, cache);
				res.setResolvedFiles(new ResourceFile[] {file} );
				res.setState(1);
				// The first path that downloads wins; later paths are not tried.
				break;
			}
		}
		return res;
	}

	private ResourceFile createResourceFile(String docName, String localFileName, Cache cache) {
		RemoteFileInfo fileInfo;
		try {
			fileInfo = cache.getRemoteFileInfo(docName);
		} catch (RemoteException e) {
			getLogger().error("Failed to get date and size for " + docName, e);
			// When the cache cannot report date and size, both default to zero and the resource
			// file is still created.
			fileInfo = new RemoteFileInfo(0, 0L);
		}

		// The fourth argument is always true here.
		return new ResourceFile(docName, fileInfo.getDate(), fileInfo.getSize(), true, localFileName);
	}

	/**
	 * Every exception is swallowed and null returned, so callers treat any failure as not found
	 * and move on to the next candidate.
	 */
	private String downloadUrlFile(SessionID sessionID, DocID docID, String docName, String rootDocId, String mask, Cache cache) {
		String localFileName = null;
		try {
			if (isUrl(docName)) {
				localFileName = getDownloadedFile(sessionID, docID, docName, rootDocId, mask, cache);
			}
		} catch (Exception ex) {
		}
		return localFileName;
	}

	/**
	 * Valid means java.net.URL accepts it, which requires a protocol with a known handler.
	 */
	private boolean isUrl(String name) {
		try {
			new URL(name);
		} catch (MalformedURLException ex) {
			return false;
		}
		return true;
	}

	public RemoteFileData getServerFiles(RemoteFileData remoteFileData, Map workMap) {
		// Returns its argument unchanged; workMap is not touched.
		return remoteFileData;
	}

	private void connectToRoot(RemoteFile rootFile, RemoteFile file, boolean loadTypes, boolean loadIcons, Map workMap) {
		String filePath = file.getPath();
		String childPath = "server://";
		RemoteFile child = rootFile;
		int index;
		do {
			// The search starts one past the current prefix, so the slash that ends the previous
			// segment is not found again.
			index = filePath.indexOf('/', childPath.length() + 1);
			if (index >= 0) {
				childPath = filePath.substring(0, index);
			} else {
				childPath = filePath;
			}
			child = child.getChild(childPath);
			// Only nodes not yet listed are filled, and the walk stops at the first segment with
			// no matching child.
			if (child != null && child.listFiles() == null) {
				setContents(child, loadTypes, loadIcons, workMap);
			}
		} while (index >= 0 && child != null);
	}

	private RemoteFile[] getServerDirs(boolean loadTypes, boolean loadIcons, Map workMap) {
		List files = new ArrayList();
		String dir;
		RemoteFile serverFile;
		int i = 1;
		// Indexes are tried upward from 1 until the settings return null; configured directories
		// that do not exist are skipped, but the scan continues.
		while ((dir = getSettings().getServerDir(i)) != null) {
			serverFile = createServerFile(i, dir, loadTypes, loadIcons, workMap);
			if (serverFile != null) {
				files.add(serverFile);
			}
			i++;
		}
		// The default directory at index -1 is used only when no numbered directory produced an
		// entry.
		if (files.size() == 0 && (dir = getSettings().getServerDir(-1)) != null) {
			// fall back to the default server directory
			serverFile = createServerFile(-1, dir, loadTypes, loadIcons, workMap);
			if (serverFile != null) {
				files.add(serverFile);
			}
		}
		return (RemoteFile[]) files.toArray(new RemoteFile[files.size()]);
	}

	private RemoteFile createServerFile(int index, String dir, boolean loadTypes, boolean loadIcons, Map workMap) {
		RemoteFile serverFile;
		File file = new File(dir);
		if (file.exists()) {
			serverFile = new RemoteFile("server://@" + index, file);
			String name = file.getName();
			// Drive roots on Windows have an empty name, so the full path is shown instead.
			if (name == null || name.length() == 0) { // drives on windows
				name = file.getPath();
			}
			serverFile.setDisplayName(name);
			setContents(serverFile, loadTypes, loadIcons, workMap);
			if (loadTypes) {
				serverFile.setTypeID(getTypeID(file, workMap));
			}
			if (loadIcons) {
				serverFile.setIconID(getIconID(file, workMap));
			}
		} else {
			serverFile = null;
		}
		return serverFile;
	}

	private void setContents(RemoteFile serverFile, boolean loadTypes, boolean loadIcons, Map workMap) {
		String filePath;
		try {
			filePath = getServerLocalName(serverFile.getPath(), "server");
		} catch (VueRemoteException e) {
			getLogger().debug("Failed to resolve server file: " + serverFile.getPath(), e);
			return;
		}
		// listFiles returns null for a non-directory or an I/O error, in which case no contents
		// are set.
		File files[] = new File(filePath).listFiles();
		if (files != null) {
			RemoteFile contents[] = new RemoteFile[files.length];
			for (int index = 0; index < files.length; index++) {
				// Child paths are the parent's path plus "/" and the entry name, so each child
				// resolves through getServerLocalName in the same way.
				String path = serverFile.getPath() + "/" + files[index].getName();
				contents[index] = new RemoteFile(path, files[index], loadTypes);
				if (loadTypes) {
					contents[index].setTypeID(getTypeID(files[index], workMap));
				}
				if (loadIcons) {
					contents[index].setIconID(getIconID(files[index], workMap));
				}
			}
			serverFile.setContents(contents);
		}
	}

	/**
	 * Refreshes one node from disk; a path that cannot be resolved is logged and the node is left
	 * unchanged.
	 */
	private void loadServerFile(RemoteFile serverFile, boolean loadTypes, boolean loadIcons, Map workMap) {
		String filePath;
		try {
			filePath = getServerLocalName(serverFile.getPath(), "server");
		} catch (VueRemoteException e) {
			getLogger().debug("Failed to resolve server file: " + serverFile.getPath(), e);
			return;
		}
		File file = new File(filePath);
		serverFile.load(file, loadTypes);
		serverFile.setExists(file.exists());
		if (loadTypes) {
			serverFile.setTypeID(getTypeID(file, workMap));
		}
		if (loadIcons) {
			serverFile.setIconID(getIconID(file, workMap));
		}
	}

	private int getIconID(File file, Map workMap) {
		// ImageIcons are wrapped so the stored object is an AvImageIcon, while the comparison key
		// is the underlying image.
		Object icon = getFileIcon(file);
		if (icon instanceof ImageIcon) {
			icon = new AvImageIcon((ImageIcon) icon);
		}
		Object image = icon instanceof AvImageIcon ? ((AvImageIcon) icon).getImageIcon().getImage() : icon;
		List images = getImageCache(workMap);
		// The images and icons lists grow together, so one ID indexes both: the first new image
		// gets 0, the next 1, and a repeated image reuses its earlier ID.
		int id = images.indexOf(image);
		if (id < 0) {
			id = images.size();
			images.add(image);
			getIconCache(workMap).add(icon);
		}
		return id;
	}

	/**
	 * Creates the list on first use and stores it in workMap under "icons", so every call with the
	 * same map shares it.
	 */
	private List getIconCache(Map workMap) {
		List icons = (List) workMap.get("icons");
		if (icons == null) {
			icons = new ArrayList();
			workMap.put("icons", icons);
		}
		return icons;
	}

	private List getImageCache(Map workMap) {
		List images = (List) workMap.get("images");
		if (images == null) {
			images = new ArrayList();
			workMap.put("images", images);
		}
		return images;
	}

	/**
	 * Type IDs are positions in the "types" list of workMap, so equal descriptions share one ID
	 * for the whole listing.
	 */
	private int getTypeID(File file, Map workMap) {
		String desc = getFileTypeDescription(file);
		List types = getTypeDescriptionCache(workMap);
		int id = types.indexOf(desc);
		if (id < 0) {
			id = types.size();
			types.add(desc);
		}
		return id;
	}

	private List getTypeDescriptionCache(Map workMap) {
		List desc = (List) workMap.get("types");
		if (desc == null) {
			desc = new ArrayList();
			workMap.put("types", desc);
		}
		return desc;
	}

	/**
	 * Not synchronized itself; it is called only while fileChooserLock is held, which keeps
	 * creation to a single instance.
	 */
	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
		}
		return fileChooser;
	}

	private Object getFileIcon(File file) {
		Icon icon;
		// The lock serializes access to the single shared chooser across request threads.
		synchronized (fileChooserLock) {
			icon = getFileChooser().getIcon(file);
		}
		return icon;
	}

	private String getFileTypeDescription(File file) {
		synchronized (fileChooserLock) {
			return getFileChooser().getTypeDescription(file);
		}
	}

}
