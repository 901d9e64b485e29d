// Stands in for the DMS web service "BluePrint" that the VueLink plug-in (007) calls, which can't be had here.
package com.melsanor.stub.dms;

import com.melsanor.vuelink.wsclient.artifact.Attribute;
import com.melsanor.vuelink.wsclient.artifact.BasicAttribute;
import com.melsanor.vuelink.wsclient.artifact.BluePrint;
import com.melsanor.vuelink.wsclient.artifact.DmsConfig;
import com.melsanor.vuelink.wsclient.artifact.DocAttribute;
import com.melsanor.vuelink.wsclient.artifact.DocList;
import com.melsanor.vuelink.wsclient.artifact.Field;
import com.melsanor.vuelink.wsclient.artifact.Intellistamp;
import com.melsanor.vuelink.wsclient.artifact.MarkupGui;
import com.melsanor.vuelink.wsclient.artifact.MarkupList;
import com.melsanor.vuelink.wsclient.artifact.OptionList;
import com.melsanor.vuelink.wsclient.artifact.RelatedDocument;
import com.melsanor.vuelink.wsclient.artifact.RendType;
import com.melsanor.vuelink.wsclient.artifact.Rendition;
import com.melsanor.vuelink.wsclient.artifact.RtcCollaboration;
import com.melsanor.vuelink.wsclient.artifact.RtcGui;
import com.melsanor.vuelink.wsclient.artifact.RtcSession;
import com.melsanor.vuelink.wsclient.artifact.SessionData;
import com.melsanor.vuelink.wsclient.artifact.WsDocID;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOM;

/**
 * A small DMS: the BluePrint web service over a folder of documents, published on localhost with
 * the JAX-WS runtime (com.sun.xml.ws:jaxws-rt):
 * <pre>
 *   java -cp $CP com.melsanor.stub.dms.FolderDMS &lt;folder&gt; [address]
 * </pre>
 * The address defaults to the one the plug-in's BluePrint_Service names,
 * http://localhost:9090/FakeWS4ISDK/BluePrint (WSDL at ?wsdl); it is the BLUE_PRINT_WS argument of
 * the DMS.
 * <p>
 * Every file and folder under the folder is a document; its WsDocID.ID is its path relative to
 * the folder with '/' separators, its version the number of its versions. What the service keeps
 * for a document P lies under <code>.dms/P/</code>: <code>attributes.properties</code> (the
 * attributes set, several values separated by new lines), <code>versions/1</code>,
 * <code>versions/2</code> ... (the earlier versions; the file itself is the last),
 * <code>xrefs</code> (the documents P refers to, one path a line), <code>renditions/TYPE</code>
 * (TYPE a rendition type such as CSI_META) and <code>markups/NAME</code> with
 * <code>markups/NAME.properties</code> (markup type, base version, author, fields). The folder
 * also holds <code>.dms/MarkupPolicy.xml</code>, <code>.dms/intellistamp/definition</code> with
 * the stamp images beside it, and the saved chats in <code>.dms/chats/</code>.
 * <p>
 * The ticket of the session data, else the cookie "ticket" of the request (seen when the service
 * is published with {@link #publish}), is the user name. Any ticket is accepted unless the folder
 * holds <code>.dms/tickets</code>, the tickets admitted one a line. The service defines no
 * browse, search, markup or collaboration GUI of its own, so the plug-in uses its defaults.
 */
@WebService(endpointInterface = "com.melsanor.vuelink.wsclient.artifact.BluePrint",
		serviceName = "BluePrintService", portName = "BasicHttpBinding_BluePrint",
		targetNamespace = "artifact.wsclient.vuelink.melsanor.com")
@MTOM
public class FolderDMS implements BluePrint {

	/** The folder of the service's own data, under the root. */
	private static final String META = ".dms";

	private static final String ATTRIBUTES = "attributes.properties";

	private static final String DOC_NAME = "CSI_DocName";

	private final Path m_root;

	/** The cookies of the request being answered, kept by the handler {@link #publish} sets. */
	private static final ThreadLocal<String> COOKIES = new ThreadLocal<String>();

	/** The open collaboration sessions by id. */
	private final Map<String, Collaboration> m_collaborations = new LinkedHashMap<String, Collaboration>();

	public FolderDMS(File root) {
		m_root = root.toPath().toAbsolutePath().normalize();
	}

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("usage: FolderDMS <folder> [address]");
			System.exit(1);
		}
		String address = (args.length > 1) ? args[1] : "http://localhost:9090/FakeWS4ISDK/BluePrint";
		publish(address, new File(args[0]));
		System.out.println("DMS service on " + address + "?wsdl serving " + new File(args[0]).getAbsolutePath());
	}

	/**
	 * Publishes the service over the folder at the address, with a handler that keeps the cookies
	 * of each request for the call it makes.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Endpoint publish(String address, File root) {
		Endpoint endpoint = Endpoint.create(new FolderDMS(root));
		List<Handler> handlers = new ArrayList<Handler>();
		handlers.add(new LogicalHandler<LogicalMessageContext>() {
			@Override
			public boolean handleMessage(LogicalMessageContext context) {
				if (!(Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
					Map<?, ?> headers = (Map<?, ?>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
					Object cookies = (headers == null) ? null : headers.get("Cookie");
					COOKIES.set((cookies == null) ? null : String.join(";", (List<String>) cookies));
				}
				return true;
			}

			@Override
			public boolean handleFault(LogicalMessageContext context) {
				return true;
			}

			@Override
			public void close(MessageContext context) {
			}
		});
		endpoint.getBinding().setHandlerChain(handlers);
		endpoint.publish(address);
		return endpoint;
	}

	// ---------------------------------------------------------------- documents

	@Override
	public WsDocID openFile(String fileName, SessionData session) {
		admit(session);
		if (fileName == null) {
			return null;
		}
		String path = fileName.trim();
		try {
			URI uri = new URI(path);
			if (uri.getPath() != null) {
				path = uri.getPath();
			}
		} catch (URISyntaxException e) {
			int query = path.indexOf('?');
			path = (query < 0) ? path : path.substring(0, query);
		}
		// The longest tail of the URL path that names a document under the folder.
		String[] parts = path.replace('\\', '/').split("/");
		for (int i = 0; i < parts.length; i++) {
			Path doc = resolve(String.join("/", Arrays.copyOfRange(parts, i, parts.length)));
			if (doc != null && !doc.equals(m_root) && Files.exists(doc)) {
				return id(doc);
			}
		}
		return null;
	}

	@Override
	public BasicAttribute getBasicAttributes(WsDocID docId, SessionData session) {
		admit(session);
		return attributes(new BasicAttribute(), docId);
	}

	@Override
	public DocAttribute getAllAttributes(WsDocID docId, SessionData session) {
		admit(session);
		DocAttribute attrs = attributes(new DocAttribute(), docId);
		if (attrs == null) {
			return null;
		}
		Properties stored = load(meta(doc(docId), ATTRIBUTES));
		for (String name : stored.stringPropertyNames()) {
			Attribute attr = new Attribute();
			attr.setName(name);
			attr.getValues().addAll(Arrays.asList(stored.getProperty(name).split("\n")));
			attr.setMultiValues(attr.getValues().size() > 1);
			attrs.getOptionalFields().add(attr);
		}
		return attrs;
	}

	@Override
	public boolean setAttributes(WsDocID docId, List<Attribute> attributes, SessionData session) {
		admit(session);
		Path doc = doc(docId);
		if (doc == null || !Files.exists(doc)) {
			return false;
		}
		Path file = meta(doc, ATTRIBUTES);
		Properties stored = load(file);
		for (Attribute attr : attributes) {
			stored.setProperty(attr.getName(), String.join("\n", attr.getValues()));
		}
		return store(stored, file);
	}

	@Override
	public byte[] download(WsDocID docId, SessionData session) {
		admit(session);
		Path file = content(docId);
		try {
			return (file == null || !Files.isRegularFile(file)) ? null : Files.readAllBytes(file);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public byte[] downloadChunk(WsDocID docId, SessionData session, String offset, String length) {
		Path file = content(docId);
		if (file == null || !Files.isRegularFile(file)) {
			return null;
		}
		try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
			long start = Long.parseLong(offset.trim());
			int count = (int) Math.max(0, Math.min(Long.parseLong(length.trim()), in.length() - start));
			byte[] chunk = new byte[count];
			in.seek(start);
			in.readFully(chunk);
			return chunk;
		} catch (IOException | NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Deletes a document (a folder only when empty) with what the service kept for it, a markup
	 * with its properties.
	 */
	@Override
	public boolean delete(WsDocID docId, SessionData session) {
		admit(session);
		Path doc = doc(docId);
		if (doc == null || doc.equals(m_root)) {
			return false;
		}
		try {
			boolean deleted = Files.deleteIfExists(doc);
			Files.deleteIfExists(doc.resolveSibling(doc.getFileName() + ".properties"));
			deleteTree(meta(doc, ""));
			return deleted;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean[] getPrivileges(WsDocID docId, int[] privileges, SessionData session) {
		admit(session);
		Path doc = doc(docId);
		boolean[] granted = new boolean[(privileges == null) ? 0 : privileges.length];
		Arrays.fill(granted, doc != null && Files.isWritable(doc));
		return granted;
	}

	@Override
	public List<RelatedDocument> getRevisions(WsDocID docId, SessionData session) {
		admit(session);
		List<RelatedDocument> revisions = new ArrayList<RelatedDocument>();
		Path doc = doc(docId);
		if (doc != null && Files.exists(doc)) {
			int current = version(doc);
			for (int i = 1; i <= current; i++) {
				WsDocID id = id(doc);
				id.setVersion(String.valueOf(i));
				revisions.add(related(id, name(doc)));
			}
		}
		return revisions;
	}

	@Override
	public List<RelatedDocument> getXrefs(WsDocID docId, SessionData session) {
		admit(session);
		List<RelatedDocument> xrefs = new ArrayList<RelatedDocument>();
		Path doc = doc(docId);
		for (String line : (doc == null) ? new ArrayList<String>() : lines(meta(doc, "xrefs"))) {
			Path xref = resolve(line.trim());
			if (xref != null && Files.exists(xref)) {
				xrefs.add(related(id(xref), name(xref)));
			}
		}
		return xrefs;
	}

	// ---------------------------------------------------------------- renditions

	/**
	 * The rendition types saved for the document; the stream file is the CSI_META rendition, else
	 * the first one. Null when there is none.
	 */
	@Override
	public Rendition getRendition(WsDocID docId, SessionData session) {
		admit(session);
		Path doc = doc(docId);
		Rendition rendition = new Rendition();
		for (Path file : (doc == null) ? new ArrayList<Path>() : list(meta(doc, "renditions"))) {
			for (RendType type : RendType.values()) {
				if (type.value().equals(name(file))) {
					rendition.getSupportedRenditions().add(type);
					if (rendition.getWsDocID() == null || type == RendType.CSI_META) {
						rendition.setWsDocID(id(file));
					}
				}
			}
		}
		return rendition.getSupportedRenditions().isEmpty() ? null : rendition;
	}

	@Override
	public WsDocID saveRendition(byte[] content, WsDocID docId, String name, SessionData session) {
		admit(session);
		Path doc = doc(docId);
		return (doc == null || !Files.exists(doc) || name == null) ? null
				: write(meta(doc, "renditions").resolve(RendType.fromValue(name).value()), content);
	}

	// ---------------------------------------------------------------- markups

	@Override
	public List<MarkupList> listMarkup(WsDocID docId, List<Field> fields, SessionData session) {
		String user = admit(session);
		List<MarkupList> markups = new ArrayList<MarkupList>();
		Path doc = doc(docId);
		for (Path file : (doc == null) ? new ArrayList<Path>() : list(meta(doc, "markups"))) {
			if (name(file).endsWith(".properties")) {
				continue;
			}
			Properties props = load(file.resolveSibling(name(file) + ".properties"));
			MarkupList markup = new MarkupList();
			markup.setDocID(id(file));
			markup.setName(name(file));
			markup.setMarkupType(props.getProperty("type"));
			markup.setBaseRevision(props.getProperty("baseRevision"));
			// A markup is read-only to everyone but its author.
			markup.setReadOnly(props.getProperty("author") != null && !props.getProperty("author").equals(user));
			for (Field asked : (fields == null) ? new ArrayList<Field>() : fields) {
				markup.getOptionField().add(field(asked.getName(), props.getProperty(asked.getName())));
			}
			markups.add(markup);
		}
		return markups;
	}

	/**
	 * Saves the markup of the document docId under its name (a new name when none is given); its
	 * type, the version it was made on, its author and the fields are kept beside it.
	 */
	@Override
	public synchronized WsDocID saveMarkup(byte[] content, WsDocID docId, List<MarkupList> markups, String name,
			String details, List<Field> fields, SessionData session) {
		String user = admit(session);
		Path doc = doc(docId);
		if (docId == null || doc == null || !Files.exists(doc)) {
			return null;
		}
		Path dir = meta(doc, "markups");
		for (int i = 1; name == null || name.trim().length() == 0; i++) {
			name = Files.exists(dir.resolve("markup" + i)) ? null : "markup" + i;
		}
		Path file = dir.resolve(new File(name).getName());
		Properties props = new Properties();
		for (Field field : (fields == null) ? new ArrayList<Field>() : fields) {
			if (field.getName() != null && field.getValue() != null) {
				props.setProperty(field.getName(), field.getValue());
			}
		}
		props.setProperty("type", (details == null) ? "normal" : details);
		props.setProperty("baseRevision", (docId.getVersion() == null) ? String.valueOf(version(doc)) : docId.getVersion());
		props.setProperty("author", user);
		WsDocID saved = write(file, content);
		return (saved != null && store(props, file.resolveSibling(name(file) + ".properties"))) ? saved : null;
	}

	@Override
	public MarkupGui getMarkupGui(SessionData session) {
		admit(session);
		return null;
	}

	@Override
	public String getMarkupPolicy(SessionData session) {
		admit(session);
		return text(m_root.resolve(META).resolve("MarkupPolicy.xml"));
	}

	@Override
	public Intellistamp getIntellistamp(SessionData session) {
		admit(session);
		Path dir = m_root.resolve(META).resolve("intellistamp");
		String definition = text(dir.resolve("definition"));
		if (definition.length() == 0) {
			return null;
		}
		Intellistamp stamp = new Intellistamp();
		stamp.setDefinition(definition);
		for (Path image : list(dir)) {
			if (!name(image).equals("definition")) {
				stamp.getImage().add(related(id(image), name(image)));
			}
		}
		return stamp;
	}

	// ---------------------------------------------------------------- browse and search

	@Override
	public DmsConfig getDmsConfig() {
		DmsConfig config = new DmsConfig();
		config.setBrowseEnabled(Files.isDirectory(m_root));
		config.setSearchEnabled(Files.isDirectory(m_root));
		config.setRedirect(false);
		return config;
	}

	@Override
	public boolean isBrowseEnabled() {
		return getDmsConfig().isBrowseEnabled();
	}

	@Override
	public boolean isSearchEnabled() {
		return getDmsConfig().isSearchEnabled();
	}

	@Override
	public boolean isRedirect() {
		return getDmsConfig().isRedirect();
	}

	@Override
	public String getGUIDMS() {
		return getDmsConfig().getDmsGui();
	}

	@Override
	public List<Field> getBrowseGui(SessionData session) {
		admit(session);
		return new ArrayList<Field>();
	}

	@Override
	public List<Field> getSearchGui(SessionData session) {
		admit(session);
		return new ArrayList<Field>();
	}

	/**
	 * The documents in the folder docId (the root when there is none), with the fields asked.
	 */
	@Override
	public List<DocList> dmsBrowse(WsDocID docId, List<Field> fields, SessionData session) {
		admit(session);
		Path dir = doc(docId);
		List<DocList> items = new ArrayList<DocList>();
		for (Path doc : (dir == null) ? new ArrayList<Path>() : list(dir)) {
			if (!doc.equals(m_root.resolve(META))) {
				items.add(item(doc, fields));
			}
		}
		return items;
	}

	/**
	 * The document name and every attribute name the documents have, the values found offered as
	 * options.
	 */
	@Override
	public List<Attribute> getSearchCriteria(SessionData session) {
		admit(session);
		Map<String, Set<String>> found = new LinkedHashMap<String, Set<String>>();
		found.put(DOC_NAME, new LinkedHashSet<String>());
		try (Stream<Path> files = Files.walk(m_root.resolve(META))) {
			for (Path file : files.filter(f -> name(f).equals(ATTRIBUTES)).collect(Collectors.toList())) {
				Properties stored = load(file);
				for (String name : stored.stringPropertyNames()) {
					found.computeIfAbsent(name, n -> new LinkedHashSet<String>())
							.addAll(Arrays.asList(stored.getProperty(name).split("\n")));
				}
			}
		} catch (IOException e) {
			// no attributes kept yet
		}
		List<Attribute> criteria = new ArrayList<Attribute>();
		for (Map.Entry<String, Set<String>> entry : found.entrySet()) {
			Attribute attr = new Attribute();
			attr.setName(entry.getKey());
			if (!entry.getValue().isEmpty()) {
				OptionList options = new OptionList();
				options.getOptions().addAll(entry.getValue());
				attr.setOptionList(options);
			}
			criteria.add(attr);
		}
		return criteria;
	}

	/**
	 * The documents under the folder docId (the root when there is none) whose name contains the
	 * CSI_DocName criterion and whose attributes have the values of the other criteria, case
	 * ignored; empty criteria match all.
	 */
	@Override
	public List<DocList> dmsSearch(WsDocID docId, List<Field> fields, List<Attribute> criteria, SessionData session) {
		admit(session);
		Path dir = doc(docId);
		List<DocList> items = new ArrayList<DocList>();
		if (dir == null || !Files.isDirectory(dir)) {
			return items;
		}
		try (Stream<Path> docs = Files.walk(dir)) {
			for (Path doc : docs.filter(d -> !d.startsWith(m_root.resolve(META)) && !d.equals(dir))
					.collect(Collectors.toList())) {
				if (matches(doc, criteria)) {
					items.add(item(doc, fields));
				}
			}
		} catch (IOException e) {
			// the documents found so far
		}
		return items;
	}

	private boolean matches(Path doc, List<Attribute> criteria) {
		Properties stored = load(meta(doc, ATTRIBUTES));
		for (Attribute criterion : (criteria == null) ? new ArrayList<Attribute>() : criteria) {
			String wanted = criterion.getValues().isEmpty() ? null : criterion.getValues().get(0);
			if (wanted == null || wanted.trim().length() == 0) {
				continue;
			}
			wanted = wanted.trim().toLowerCase(Locale.ENGLISH);
			if (DOC_NAME.equals(criterion.getName())) {
				if (!name(doc).toLowerCase(Locale.ENGLISH).contains(wanted)) {
					return false;
				}
			} else {
				String values = stored.getProperty(criterion.getName());
				if (values == null || !Arrays.asList(values.toLowerCase(Locale.ENGLISH).split("\n")).contains(wanted)) {
					return false;
				}
			}
		}
		return true;
	}

	private DocList item(Path doc, List<Field> fields) {
		DocList item = new DocList();
		item.setDocID(id(doc));
		item.setName(name(doc));
		Properties stored = load(meta(doc, ATTRIBUTES));
		for (Field asked : (fields == null) ? new ArrayList<Field>() : fields) {
			String name = asked.getName();
			String value = DOC_NAME.equals(name) ? name(doc)
					: ("Version".equals(name) || "CSI_Version".equals(name)) ? String.valueOf(version(doc))
					: stored.getProperty(String.valueOf(name));
			item.getOptionField().add(field(name, (value == null) ? null : value.replace('\n', ',')));
		}
		return item;
	}

	// ---------------------------------------------------------------- collaboration

	/**
	 * The collaboration session id of a key; the same key always gives the same id.
	 */
	@Override
	public String getClbSessionID(String key, SessionData session) {
		admit(session);
		return (key == null) ? null : UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
	}

	@Override
	public synchronized boolean clbInitSession(String clbSessionId, String value, SessionData session) {
		String user = admit(session);
		if (clbSessionId == null) {
			return false;
		}
		Collaboration clb = new Collaboration();
		clb.values.put("CSI_ClbInitSession", value);
		clb.users.add(user);
		m_collaborations.put(clbSessionId, clb);
		return true;
	}

	@Override
	public synchronized boolean clbDocumentSet(String clbSessionId, String value, SessionData session) {
		admit(session);
		return note(clbSessionId, "CSI_DocumentSet", value);
	}

	@Override
	public synchronized boolean clbMarkupSaved(String clbSessionId, String value, SessionData session) {
		admit(session);
		return note(clbSessionId, "CSI_MarkupSaved", value);
	}

	@Override
	public synchronized boolean clbUserJoined(String clbSessionId, String value, SessionData session) {
		admit(session);
		Collaboration clb = m_collaborations.get(clbSessionId);
		if (clb == null || value == null) {
			return false;
		}
		clb.users.add(value);
		return true;
	}

	@Override
	public synchronized boolean clbUserLeft(String clbSessionId, String value, SessionData session) {
		admit(session);
		Collaboration clb = m_collaborations.get(clbSessionId);
		return clb != null && clb.users.remove(value);
	}

	@Override
	public synchronized boolean clbCloseMeeting(String clbSessionId, String value, SessionData session) {
		admit(session);
		return m_collaborations.remove(clbSessionId) != null;
	}

	@Override
	public RtcGui clbGui(String clbSessionId, SessionData session) {
		admit(session);
		return null;
	}

	/**
	 * The open sessions, with the fields asked taken from what was noted on each; the users of the
	 * session clbSessionId are the invited ones, the users of the other sessions those who can be
	 * invited.
	 */
	@Override
	public synchronized RtcCollaboration getRtcCollaboration(String clbSessionId, List<Field> fields,
			SessionData session) {
		admit(session);
		RtcCollaboration rtc = new RtcCollaboration();
		Collaboration own = m_collaborations.get(clbSessionId);
		for (Map.Entry<String, Collaboration> entry : m_collaborations.entrySet()) {
			RtcSession rtcSession = new RtcSession();
			rtcSession.setClbSessionId(entry.getKey());
			rtcSession.setClbSessionTypeIsPublic(true);
			for (Field asked : (fields == null) ? new ArrayList<Field>() : fields) {
				rtcSession.getLabel().add(field(asked.getName(), entry.getValue().values.get(asked.getName())));
			}
			rtc.getRtcSession().add(rtcSession);
			for (String user : entry.getValue().users) {
				if (own != null && own.users.contains(user)) {
					continue;
				}
				if (!rtc.getUserToBeInvited().contains(user)) {
					rtc.getUserToBeInvited().add(user);
				}
			}
		}
		if (own != null) {
			rtc.getUserInvited().addAll(own.users);
		}
		return rtc;
	}

	private boolean note(String clbSessionId, String name, String value) {
		Collaboration clb = m_collaborations.get(clbSessionId);
		if (clb == null) {
			return false;
		}
		clb.values.put(name, value);
		return true;
	}

	@Override
	public synchronized WsDocID saveChat(byte[] content, String name, SessionData session) {
		admit(session);
		Path dir = m_root.resolve(META).resolve("chats");
		return write(dir.resolve("chat" + (list(dir).size() + 1) + ".txt"), content);
	}

	@Override
	public String getUserName(SessionData session) {
		return admit(session);
	}

	@Override
	public String ping(String message) {
		return message;
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * The user of a call: the ticket of its session data, else of its request's cookie, else the
	 * user running the service. When the folder holds <code>.dms/tickets</code> (the tickets the
	 * service admits, one a line), a call whose ticket is not among them is refused as unknown or
	 * expired.
	 */
	private String admit(SessionData session) {
		String ticket = null;
		for (Field field : (session == null) ? new ArrayList<Field>() : session.getData()) {
			if ("ticket".equals(field.getName()) && field.getValue() != null && field.getValue().length() > 0) {
				ticket = field.getValue();
			}
		}
		for (String cookie : (ticket == null && COOKIES.get() != null) ? COOKIES.get().split(";") : new String[0]) {
			if (cookie.trim().startsWith("ticket=")) {
				ticket = cookie.trim().substring("ticket=".length());
			}
		}
		Path admitted = m_root.resolve(META).resolve("tickets");
		if (Files.exists(admitted) && !lines(admitted).contains(ticket)) {
			throw new WebServiceException("Ticket refused (unknown or expired): " + ticket);
		}
		return (ticket == null) ? System.getProperty("user.name") : ticket;
	}

	/**
	 * The path a document id names, or null when it leaves the folder.
	 */
	private Path resolve(String id) {
		while (id.startsWith("/")) {
			id = id.substring(1);
		}
		Path path = m_root.resolve(id).normalize();
		return path.startsWith(m_root) ? path : null;
	}

	/** The document of an id, the root for none. */
	private Path doc(WsDocID docId) {
		return (docId == null || docId.getID() == null) ? m_root : resolve(docId.getID());
	}

	/** The file with the content of the version the id names. */
	private Path content(WsDocID docId) {
		Path doc = doc(docId);
		if (doc == null || docId == null || docId.getVersion() == null
				|| docId.getVersion().equals(String.valueOf(version(doc)))) {
			return doc;
		}
		return meta(doc, "versions").resolve(new File(docId.getVersion()).getName());
	}

	/** Where the service keeps a part of what it holds for a document. */
	private Path meta(Path doc, String part) {
		return m_root.resolve(META).resolve(m_root.relativize(doc)).resolve(part);
	}

	/** The current version: one more than the earlier versions kept. */
	private int version(Path doc) {
		return list(meta(doc, "versions")).size() + 1;
	}

	private WsDocID id(Path doc) {
		WsDocID id = new WsDocID();
		id.setID(m_root.relativize(doc).toString().replace(File.separatorChar, '/'));
		id.setVersion(String.valueOf(version(doc)));
		id.setFolder(Files.isDirectory(doc));
		return id;
	}

	private <T extends BasicAttribute> T attributes(T attrs, WsDocID docId) {
		Path doc = doc(docId);
		Path file = content(docId);
		if (doc == null || file == null || !Files.exists(file)) {
			return null;
		}
		try {
			attrs.setDocID(id(doc));
			if (docId != null && docId.getVersion() != null) {
				attrs.getDocID().setVersion(docId.getVersion());
			}
			attrs.setName(name(doc));
			attrs.setSize(String.valueOf(Files.isDirectory(file) ? 0 : Files.size(file)));
			SimpleDateFormat gmt = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			attrs.setLastModifiedDate(gmt.format(new Date(Files.getLastModifiedTime(file).toMillis())));
			attrs.setFolder(String.valueOf(Files.isDirectory(doc)));
			attrs.setMultiContent("0");
			return attrs;
		} catch (IOException e) {
			return null;
		}
	}

	private static String name(Path path) {
		return (path.getFileName() == null) ? path.toString() : path.getFileName().toString();
	}

	private static RelatedDocument related(WsDocID id, String name) {
		RelatedDocument related = new RelatedDocument();
		related.setDocID(id);
		related.setDocName(name);
		return related;
	}

	private static Field field(String name, String value) {
		Field field = new Field();
		field.setName(name);
		field.setValue(value);
		return field;
	}

	/** The entries of a folder by name; none when it does not exist. */
	private static List<Path> list(Path dir) {
		if (!Files.isDirectory(dir)) {
			return new ArrayList<Path>();
		}
		try (Stream<Path> entries = Files.list(dir)) {
			return entries.sorted().collect(Collectors.toList());
		} catch (IOException e) {
			return new ArrayList<Path>();
		}
	}

	private static List<String> lines(Path file) {
		try {
			return Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<String>();
		} catch (IOException e) {
			return new ArrayList<String>();
		}
	}

	/** The text of a file, "" when there is none. */
	private static String text(Path file) {
		try {
			return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			return "";
		}
	}

	private WsDocID write(Path file, byte[] content) {
		try {
			Files.createDirectories(file.getParent());
			Files.write(file, (content == null) ? new byte[0] : content);
			return id(file);
		} catch (IOException e) {
			return null;
		}
	}

	private static Properties load(Path file) {
		Properties props = new Properties();
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				// an unreadable file holds nothing
			}
		}
		return props;
	}

	private static boolean store(Properties props, Path file) {
		try {
			Files.createDirectories(file.getParent());
			try (OutputStream out = Files.newOutputStream(file)) {
				props.store(out, null);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir)) {
			return;
		}
		try (Stream<Path> entries = Files.walk(dir)) {
			for (Path entry : entries.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
				Files.delete(entry);
			}
		}
	}

	/** What the service notes of an open collaboration session. */
	private static class Collaboration {
		final Set<String> users = new LinkedHashSet<String>();
		final Map<String, String> values = new LinkedHashMap<String, String>();
	}
}
