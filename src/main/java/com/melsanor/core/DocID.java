package com.melsanor.core;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Identifies a document: where it comes from (original URL, or the document ID in a document
 * management system), how it is shown, how it relates to other documents (parent, overlay, xref,
 * package file entry) and, once the server has opened it, the numeric ID the server gave it.
 * <p>
 * Equality and hash code depend only on the numeric server ID, which is 0 until the server has
 * created the document (see <code>isNullDocID</code>), so all documents that are not open yet
 * are equal; callers compare those through their URLs or remote names.
 */
public class DocID implements DMSContext, Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = 5883642157706449701L;

	/**
	 * Prefix of the string form written by <code>toDocIDString</code>.
	 */
	private static final String STRING_PREFIX = "DocID:";

	/**
	 * The numeric ID given by the server, 0 when none.
	 */
	private long m_docID = 0;

	/**
	 * The URL or path the document was opened from.
	 */
	private String m_originalUrl;

	/**
	 * The name shown for the document, or null.
	 */
	private String m_docName = null;

	/**
	 * The document ID in the DMS, or null.
	 */
	private String m_dmsDocID;

	/**
	 * The DMS the document belongs to, or null.
	 */
	private DMSInfo m_dmsInfo;

	/**
	 * The document this one was derived from (archive, package file, base of an overlay), or
	 * null.
	 */
	private DocID m_parent = null;

	/**
	 * Open flags; bit 1 skips loading the default page.
	 */
	private int m_flags = 0;

	/**
	 * The 1-based content shown from a multi-content document.
	 */
	private int m_multiContentIndex = 1;

	/**
	 * The number of contents in a multi-content document, 0 when not known.
	 */
	private int m_multiContentSize = 0;

	private boolean m_packageFile = false;

	private boolean m_markupFile = false;

	private boolean m_overlay = false;

	private boolean m_mockup = false;

	private boolean m_xref = false;

	private boolean m_offlineFile = false;

	/**
	 * Create a document ID for a URL or path.
	 *
	 * @param originalUrl - String the URL or path of the document
	 */
	public DocID(String originalUrl)
	{
		this(originalUrl, null, null);
	}

	/**
	 * Create a document ID for a document of a DMS.
	 *
	 * @param originalUrl - String the URL of the document
	 * @param dmsInfo - DMSInfo the DMS
	 */
	public DocID(String originalUrl, DMSInfo dmsInfo)
	{
		this(originalUrl, dmsInfo, null);
	}

	/**
	 * Create a document ID for a document of a DMS.
	 *
	 * @param originalUrl - String the URL of the document
	 * @param dmsInfo - DMSInfo the DMS
	 * @param dmsDocID - String the document ID in the DMS
	 */
	public DocID(String originalUrl, DMSInfo dmsInfo, String dmsDocID)
	{
		m_originalUrl = originalUrl;
		m_dmsInfo = dmsInfo;
		m_dmsDocID = dmsDocID;
	}

	/**
	 * Create a copy of a document ID. The parent and the DMS description are shared.
	 *
	 * @param src - DocID the document ID to copy
	 */
	public DocID(DocID src)
	{
		// The server ID is copied too, so the copy is equal to the source.
		m_docID = src.m_docID;
		m_originalUrl = src.m_originalUrl;
		m_docName = src.m_docName;
		m_dmsDocID = src.m_dmsDocID;
		m_dmsInfo = src.m_dmsInfo;
		m_parent = src.m_parent;
		m_flags = src.m_flags;
		m_multiContentIndex = src.m_multiContentIndex;
		m_multiContentSize = src.m_multiContentSize;
		m_packageFile = src.m_packageFile;
		m_markupFile = src.m_markupFile;
		m_overlay = src.m_overlay;
		m_mockup = src.m_mockup;
		m_xref = src.m_xref;
		m_offlineFile = src.m_offlineFile;
	}

	/**
	 * Return the numeric ID given by the server.
	 *
	 * @return long - the ID, 0 when the document is not open
	 */
	public long getDocID()
	{
		return m_docID;
	}

	/**
	 * Set the numeric ID given by the server.
	 *
	 * @param docID - long the ID
	 */
	public void setDocID(long docID)
	{
		m_docID = docID;
	}

	/**
	 * Test whether the server has not given a numeric ID yet.
	 *
	 * @return boolean - true if the numeric ID is 0
	 */
	public boolean isNullDocID()
	{
		return m_docID == 0;
	}

	public String getOriginalUrl()
	{
		return m_originalUrl;
	}

	public void setOriginalUrl(String originalUrl)
	{
		m_originalUrl = originalUrl;
	}

	/**
	 * Return the name shown for the document.
	 *
	 * @return String - the name or null when none was set
	 */
	public String getDocName()
	{
		return m_docName;
	}

	public void setDocName(String docName)
	{
		m_docName = docName;
	}

	/**
	 * Set the name shown for the document; the same as <code>setDocName</code>.
	 *
	 * @param displayName - String the name
	 */
	public void setDisplayName(String displayName)
	{
		setDocName(displayName);
	}

	/**
	 * Return the last part of the document name, or of the remote name when no name is set. For
	 * "http://host/dir/a.dwg" this gives "a.dwg".
	 *
	 * @return String - the short name or null
	 */
	public String getShortDocName()
	{
		String name = (m_docName != null) ? m_docName : getRemoteName();
		if (name == null)
			return null;
		// Trailing separators are dropped first, so "dir/sub/" gives "sub". Both / and \ separate
		// parts, so "C:\dir\a.dwg" gives "a.dwg".
		int end = name.length();
		while (end > 1 && (name.charAt(end - 1) == '/' || name.charAt(end - 1) == '\\'))
			end--;
		int start = Math.max(name.lastIndexOf('/', end - 1), name.lastIndexOf('\\', end - 1)) + 1;
		return name.substring(start, end);
	}

	public String getDMSDocID()
	{
		return m_dmsDocID;
	}

	public void setDMSDocID(String dmsDocID)
	{
		m_dmsDocID = dmsDocID;
	}

	public DMSInfo getDMSInfo()
	{
		return m_dmsInfo;
	}

	public void setDMSInfo(DMSInfo dmsInfo)
	{
		m_dmsInfo = dmsInfo;
	}

	/**
	 * A document belongs to a DMS when it has a DMS description with a connector URL.
	 */
	public boolean isDMS()
	{
		return m_dmsInfo != null && m_dmsInfo.isDMS();
	}

	/**
	 * Return the name the document is fetched by: the DMS document ID, except for package file
	 * entries, otherwise the original URL.
	 *
	 * @return String - the remote name
	 */
	public String getRemoteName()
	{
		// A package file entry is fetched by its original URL even when it has a DMS document ID.
		if (m_dmsDocID != null && !m_packageFile)
			return m_dmsDocID;
		return m_originalUrl;
	}

	public DocID getParent()
	{
		return m_parent;
	}

	public void setParent(DocID parent)
	{
		m_parent = parent;
	}

	/**
	 * Return the document this one was derived from: the root of the parent chain. An overlay is
	 * a document of its own, so the chain stops there.
	 *
	 * @return DocID - the original document
	 */
	public DocID getOriginalDocID()
	{
		DocID id = this;
		// The walk stops at the first overlay it reaches and returns that overlay. The parent
		// chain must not loop without an overlay in it, since this loop has no other end.
		while (id.m_parent != null && !id.m_overlay)
			id = id.m_parent;
		return id;
	}

	public int getFlags()
	{
		return m_flags;
	}

	public void setFlags(int flags)
	{
		m_flags = flags;
	}

	/**
	 * Return the 1-based content shown from a multi-content document.
	 *
	 * @return int - the content index
	 */
	public int getMultiContentIndex()
	{
		return m_multiContentIndex;
	}

	public void setMultiContentIndex(int multiContentIndex)
	{
		m_multiContentIndex = multiContentIndex;
	}

	/**
	 * Return the number of contents of a multi-content document.
	 *
	 * @return int - the number of contents, 0 when not known
	 */
	public int getMultiContentSize()
	{
		return m_multiContentSize;
	}

	public void setMultiContentSize(int multiContentSize)
	{
		m_multiContentSize = multiContentSize;
	}

	/**
	 * Test whether the document holds more than one content.
	 *
	 * @return boolean - true if there are at least two contents
	 */
	public boolean isMultiContent()
	{
		return m_multiContentSize > 1;
	}

	public boolean isPackageFile()
	{
		return m_packageFile;
	}

	public void setPackageFile(boolean packageFile)
	{
		m_packageFile = packageFile;
	}

	public boolean isMarkupFile()
	{
		return m_markupFile;
	}

	public void setMarkupFile(boolean markupFile)
	{
		m_markupFile = markupFile;
	}

	public boolean isOverlay()
	{
		return m_overlay;
	}

	public void setOverlay(boolean overlay)
	{
		m_overlay = overlay;
	}

	public boolean isMockup()
	{
		return m_mockup;
	}

	public void setMockup(boolean mockup)
	{
		m_mockup = mockup;
	}

	public boolean isXRef()
	{
		return m_xref;
	}

	public void setXRef(boolean xref)
	{
		m_xref = xref;
	}

	public void setOfflineFile(boolean offlineFile)
	{
		m_offlineFile = offlineFile;
	}

	/**
	 * Write a document ID as a single line of text that <code>parseDocID</code> reads back. The
	 * numeric server ID is left out, since it is only valid while the document is open.
	 *
	 * @param id - DocID the document ID
	 * @return String - the text, or null for a null ID
	 */
	public static String toDocIDString(DocID id)
	{
		if (id == null)
			return null;
		// The text is "DocID:" followed by key=value pairs joined by &. Values are URL-encoded, so
		// a name "a&b" is written name=a%26b and cannot split a pair.
		StringBuffer buf = new StringBuffer(STRING_PREFIX);
		append(buf, "url", id.m_originalUrl);
		append(buf, "name", id.m_docName);
		append(buf, "dmsid", id.m_dmsDocID);
		if (id.m_dmsInfo != null)
		{
			DMSInfo dms = id.m_dmsInfo;
			append(buf, "dms", dms.getUrl());
			append(buf, "dmsname", dms.getName());
			append(buf, "dmsseed", dms.getSeedUrl());
			Property[] args = dms.getDMSArguments();
			for (int i = 0; args != null && i < args.length; i++)
			{
				// The pairs an0/av0, an1/av1 and so on keep the name and value of each argument
				// together by index.
				append(buf, "an" + i, args[i].getName());
				append(buf, "av" + i, args[i].getValue());
			}
		}
		// Defaults are left out: flags 0, an unknown size and false booleans. The content index is
		// written only with the size, so without a size it reads back as 1.
		if (id.m_flags != 0)
			append(buf, "flags", Integer.toString(id.m_flags));
		if (id.m_multiContentSize != 0)
		{
			append(buf, "mcsize", Integer.toString(id.m_multiContentSize));
			append(buf, "mcindex", Integer.toString(id.m_multiContentIndex));
		}
		// On reading, a boolean key alone sets the flag; its value is not looked at.
		if (id.m_packageFile)
			append(buf, "package", "1");
		if (id.m_markupFile)
			append(buf, "markup", "1");
		if (id.m_overlay)
			append(buf, "overlay", "1");
		if (id.m_mockup)
			append(buf, "mockup", "1");
		if (id.m_xref)
			append(buf, "xref", "1");
		if (id.m_offlineFile)
			append(buf, "offline", "1");
		// The parent is written by this same method and URL-encoded as one value, so its own & and
		// = do not split the outer pairs. Reading decodes it once and parses it again.
		append(buf, "parent", toDocIDString(id.m_parent));
		return buf.toString();
	}

	/**
	 * Read a document ID written by <code>toDocIDString</code>. Any other text is taken as the
	 * original URL of a plain document ID.
	 *
	 * @param s - String the text
	 * @return DocID - the document ID, or null for null text
	 */
	public static DocID parseDocID(String s)
	{
		if (s == null)
			return null;
		// Text without the prefix, such as a plain path, becomes the original URL.
		if (!s.startsWith(STRING_PREFIX))
			return new DocID(s);

		// The cast picks the String constructor; a bare null would be ambiguous with the copy
		// constructor.
		DocID id = new DocID((String) null);
		String dmsUrl = null;
		String dmsName = null;
		String dmsSeed = null;
		ArrayList argNames = new ArrayList();
		ArrayList argValues = new ArrayList();
		StringTokenizer st = new StringTokenizer(s.substring(STRING_PREFIX.length()), "&");
		while (st.hasMoreTokens())
		{
			String pair = st.nextToken();
			int eq = pair.indexOf('=');
			// A pair without '=' is skipped, and unknown keys are ignored.
			if (eq < 0)
				continue;
			String key = pair.substring(0, eq);
			// URLDecoder throws IllegalArgumentException on a malformed escape, and
			// Integer.parseInt below throws NumberFormatException on a non-numeric flag, size or
			// index.
			String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			// A key beginning with "an" or "av" must end in a number, or put throws
			// NumberFormatException.
			if (key.equals("url"))
				id.m_originalUrl = value;
			else if (key.equals("name"))
				id.m_docName = value;
			else if (key.equals("dmsid"))
				id.m_dmsDocID = value;
			else if (key.equals("dms"))
				dmsUrl = value;
			else if (key.equals("dmsname"))
				dmsName = value;
			else if (key.equals("dmsseed"))
				dmsSeed = value;
			else if (key.startsWith("an"))
				put(argNames, key.substring(2), value);
			else if (key.startsWith("av"))
				put(argValues, key.substring(2), value);
			else if (key.equals("flags"))
				id.m_flags = Integer.parseInt(value);
			else if (key.equals("mcsize"))
				id.m_multiContentSize = Integer.parseInt(value);
			else if (key.equals("mcindex"))
				id.m_multiContentIndex = Integer.parseInt(value);
			else if (key.equals("package"))
				id.m_packageFile = true;
			else if (key.equals("markup"))
				id.m_markupFile = true;
			else if (key.equals("overlay"))
				id.m_overlay = true;
			else if (key.equals("mockup"))
				id.m_mockup = true;
			else if (key.equals("xref"))
				id.m_xref = true;
			else if (key.equals("offline"))
				id.m_offlineFile = true;
			else if (key.equals("parent"))
				id.m_parent = parseDocID(value);
		}
		// The DMS description is rebuilt only if a URL, name, seed or argument name was read;
		// argument values without names are dropped.
		if (dmsUrl != null || dmsName != null || dmsSeed != null || argNames.size() > 0)
		{
			Property[] args = null;
			if (argNames.size() > 0)
			{
				args = new Property[argNames.size()];
				// A missing value gives null, and a gap in the name indexes leaves a null name.
				for (int i = 0; i < args.length; i++)
					args[i] = new Property((String) argNames.get(i),
						(i < argValues.size()) ? (String) argValues.get(i) : null);
			}
			// Each parse builds a new description, so documents that shared one description no
			// longer share it after a round trip.
			id.m_dmsInfo = new DMSInfo(dmsUrl, dmsName, args, dmsSeed);
		}
		return id;
	}

	private static void append(StringBuffer buf, String key, String value)
	{
		// Null fields are not written at all, so they read back as null.
		if (value == null)
			return;
		// The buffer is longer than the prefix only once a pair has been written, so every pair
		// but the first is preceded by '&'.
		if (buf.length() > STRING_PREFIX.length())
			buf.append('&');
		buf.append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	private static void put(ArrayList list, String index, String value)
	{
		int i = Integer.parseInt(index);
		// The list is padded with nulls so indexes may arrive in any order, for example av1 before
		// av0.
		while (list.size() <= i)
			list.add(null);
		list.set(i, value);
	}

	public boolean equals(Object o)
	{
		return (o instanceof DocID) && ((DocID) o).m_docID == m_docID;
	}

	public int hashCode()
	{
		// The high and low 32 bits are folded together: ID 0x100000002 hashes to 1 ^ 2 = 3.
		return (int) (m_docID ^ (m_docID >>> 32));
	}

	public String toString()
	{
		return "DocID " + m_docID + " url=" + m_originalUrl
			+ ((m_dmsDocID != null) ? " dmsDocID=" + m_dmsDocID : "")
			+ ((m_docName != null) ? " name=" + m_docName : "");
	}
}
