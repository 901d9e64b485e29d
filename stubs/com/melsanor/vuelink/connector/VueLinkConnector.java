// Stands in for the VueLink connector framework, which can't be had here: a short example of its connector.
package com.melsanor.vuelink.connector;

import com.melsanor.core.Property;
import com.melsanor.core.VueRemoteException;
import com.melsanor.vuelink.authentication.DecrypterFactory;
import com.melsanor.vuelink.defs.DocID;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.vuelink.propsaction.DMSGetPropAction;
import com.melsanor.vuelink.propsaction.DMSProperty;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;
import com.melsanor.vuelink.wsclient.DMS;
import com.melsanor.vuelink.wsclient.actions.ActionSave;
import com.melsanor.vuelink.wsclient.actions.ActionSetProperties;
import com.melsanor.vuelink.wsclient.backend.DMSBackendImp;
import com.melsanor.vuelink.wsclient.context.DMSContextImp;
import com.melsanor.vuelink.wsclient.defs.ISDKDocID;
import com.melsanor.vuelink.wsclient.propactions.GetPropDefault;
import com.melsanor.vuelink.xml.DMSXmlAction;
import com.melsanor.vuelink.xml.DMSXmlDocumentDefs;
import com.melsanor.vuelink.xml.DMSXmlElementsAttributes;
import com.melsanor.vuelink.xml.DMSXmlProperties;
import com.melsanor.vuelink.xml.DMSXmlResponse;
import com.melsanor.vuelink.xml.DOMUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A VueLink connector for the web-service plug-in (007): it receives the CSIDATA requests the
 * server's dms.DMSClient posts, calls the plug-in as the framework would and answers with 006's
 * DMSXmlResponse (a download with the bytes themselves).
 * <pre>
 *   java -cp $CP com.melsanor.vuelink.connector.VueLinkConnector [port] [wsdl]
 * </pre>
 * The DMS URL for the server is then http://localhost:port/vuelink (port 8090 by default). The
 * plug-in reaches the DMS service at the BLUE_PRINT_WS argument of the request, else at the wsdl
 * given here, else at its default address.
 * <p>
 * Open, Download and Delete go to the backend, Save and SetProperties to the plug-in's actions;
 * GetProperties answers PK with the connector's public key and hands each other property to the
 * plug-in's GetProp&lt;name&gt; class, else to GetPropDefault. The client keeps its session by the
 * cookie the connector sets. The request's Authorization block, its entries and its Cookie
 * decrypted, is the query's Authorization.
 */
public class VueLinkConnector implements HttpHandler, DMSXmlDocumentDefs {

	private static final String SESSION_COOKIE = "VueLinkSession";

	private static final String PROPACTIONS = "com.melsanor.vuelink.wsclient.propactions.GetProp";

	private final DMSContextImp m_context = new DMSContextImp();

	private final Hashtable<String, DMSSession> m_sessions = new Hashtable<String, DMSSession>();

	private final DMSXmlElementsAttributes m_elements = new DMSXmlElementsAttributes();

	private final DMSXmlProperties m_properties = new DMSXmlProperties();

	public VueLinkConnector() {
		m_context.setBackend(new DMSBackendImp());
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8090;
		if (args.length > 1) {
			DMS.WSDL = args[1];
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/vuelink", new VueLinkConnector());
		server.start();
		System.out.println("VueLink connector on http://localhost:" + port + "/vuelink");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		File upload = null;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			String contentType = exchange.getRequestHeaders().getFirst("Content-type");
			List<DMSArgument> args = new ArrayList<DMSArgument>();
			String boundary = (contentType == null || contentType.indexOf("boundary=") < 0) ? null
					: contentType.substring(contentType.indexOf("boundary=") + 9).trim();
			if (boundary != null) {
				// The CSIDATA comes as the part "xml", the document saved as the part "file".
				byte[] xml = null;
				for (Object[] part : parts(body, boundary)) {
					if ("xml".equals(part[0])) {
						xml = (byte[]) part[2];
					} else if ("file".equals(part[0])) {
						upload = File.createTempFile("vuelink", ".part");
						Files.write(upload.toPath(), (byte[]) part[2]);
						args.add(new DMSArgument("file", (String) part[1], upload));
					}
				}
				body = xml;
			}
			answer(exchange, body, args, session(exchange));
		} catch (Exception e) {
			DMSXmlResponse response = DMSXmlResponse.createDMSResponse();
			response.addError(true, 1, String.valueOf(e.getMessage()));
			send(exchange, response);
		} finally {
			if (upload != null) {
				upload.delete();
			}
		}
	}

	/**
	 * Reads the request and answers it: the bytes of a download, else a DMSXmlResponse with the
	 * properties found or the error met.
	 */
	private void answer(HttpExchange exchange, byte[] xml, List<DMSArgument> args, DMSSession session)
			throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		Element request = m_elements.findElement(TAG_REQUEST, root);
		Element action = new DMSXmlAction().getAction(request);
		if (action == null) {
			throw new VuelinkException(2, "No action in the DMS request");
		}
		Element authorization = m_elements.findElement("Authorization", request);
		DMSQuery query = new DMSQuery(action.getTagName(), text(request, "CSI_DocID"), text(request, "OriginalURL"),
				text(request, "CSI_ClbSessionData"),
				(authorization == null) ? null : new DMSProperty("Authorization", authorization(authorization)),
				properties(action), properties(m_elements.findElement("Properties", request)));
		if (action.getTagName().equals("Save") && args.isEmpty() && action.getTextContent().trim().length() > 0) {
			// The document came inline as Base64 text.
			args.add(new DMSArgument("xml", "text/plain", action.getTextContent()));
		}
		DMSArgument[] arguments = args.toArray(new DMSArgument[args.size()]);

		DMSXmlResponse response = DMSXmlResponse.createDMSResponse();
		try {
			DMSBackendImp be = m_context.getBackendAPI();
			String name = query.getActionName();
			if (name.equals("Open")) {
				DocID docID = be.openFile(m_context.getBackendSession(session, query), query.getOriginalURL());
				if (docID == null) {
					throw new VuelinkException(8002, "No document for " + query.getOriginalURL());
				}
				response.addProperty(new DMSProperty("CSI_DocID", docID.DocID2String()));
			} else if (name.equals("Download")) {
				InputStream in = be.download(m_context.getBackendSession(session, query), docID(query));
				try {
					exchange.getResponseHeaders().set("Content-type", "application/octet-stream");
					exchange.sendResponseHeaders(200, 0);
					try (OutputStream out = exchange.getResponseBody()) {
						in.transferTo(out);
					}
				} finally {
					// Closing the stream frees the backend's download buffer for the next download.
					in.close();
				}
				return;
			} else if (name.equals("Delete")) {
				if (!be.deleteMarkup(m_context.getBackendSession(session, query), docID(query))) {
					throw new VuelinkException(8002, "Failed to delete " + query.getDocID());
				}
			} else if (name.equals("GetProperties")) {
				List<DMSProperty> found = new ArrayList<DMSProperty>();
				for (Property asked : query.getProperties()) {
					DMSProperty property = getProperty(session, query, arguments, asked);
					if (property != null) {
						found.add(property);
					}
				}
				response.addProperties(found.toArray(new DMSProperty[found.size()]), "GetProperties");
			} else if (name.equals("SetProperties")) {
				new ActionSetProperties().execute(m_context, session, query, arguments);
			} else if (name.equals("Save")) {
				Object saved = new ActionSave().execute(m_context, session, query, arguments);
				if (!(saved instanceof DocID)) {
					throw new VuelinkException(8004, "The DMS did not save the document");
				}
				response.addProperty(new DMSProperty("CSI_DocID", ((DocID) saved).DocID2String()));
			}
		} catch (VuelinkException e) {
			response.addError(e);
		}
		send(exchange, response);
	}

	/**
	 * The public key Vue encrypts the authorization block with, or what the plug-in answers for
	 * the property.
	 */
	@SuppressWarnings("unchecked")
	private DMSProperty getProperty(DMSSession session, DMSQuery query, DMSArgument[] args, Property asked)
			throws VuelinkException {
		if ("PK".equals(asked.getName())) {
			return new DMSProperty("PK",
					Base64.encode(DecrypterFactory.getDecrypter().getPublicKey(), Base64.NO_LINE_BREAKS));
		}
		DMSGetPropAction<DMSContextImp> action;
		try {
			action = (DMSGetPropAction<DMSContextImp>) Class.forName(PROPACTIONS + asked.getName())
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			action = new GetPropDefault();
		}
		return action.execute(m_context, session, query, args, asked);
	}

	private static DocID docID(DMSQuery query) throws VuelinkException {
		if (query.getDocID() == null) {
			throw new VuelinkException(1, "Could not find doc ID in DMS request");
		}
		return new ISDKDocID().String2DocID(query.getDocID());
	}

	/**
	 * The session named by the client's cookie; a new one, sent as a cookie, when there is none.
	 */
	private DMSSession session(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		String id = null;
		for (String cookie : (cookies == null) ? new String[0] : cookies.split(";")) {
			if (cookie.trim().startsWith(SESSION_COOKIE + "=")) {
				id = cookie.trim().substring(SESSION_COOKIE.length() + 1);
			}
		}
		DMSSession session = (id == null) ? null : m_sessions.get(id);
		if (session == null) {
			id = UUID.randomUUID().toString();
			session = new DMSSession(id);
			m_sessions.put(id, session);
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id);
		}
		return session;
	}

	/**
	 * The entries of the Authorization block with its Cookie as one more, their values decrypted
	 * where Vue encrypted them with the connector's public key (an element with a PK attribute).
	 */
	private Property[] authorization(Element authorization) throws VueRemoteException {
		decrypt(authorization);
		List<Property> entries = new ArrayList<Property>(Arrays.asList(properties(authorization)));
		if (text(authorization, "Cookie") != null) {
			entries.add(new DMSProperty("Cookie", text(authorization, "Cookie")));
		}
		return entries.toArray(new Property[entries.size()]);
	}

	private static void decrypt(Element element) throws VueRemoteException {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				decrypt((Element) n);
			} else if (element.hasAttribute("PK") && n.getNodeValue().trim().length() > 0) {
				n.setNodeValue(new String(DecrypterFactory.getDecrypter().decrypt(Base64.decode(n.getNodeValue().trim())),
						StandardCharsets.UTF_8));
			}
		}
	}

	private Property[] properties(Element parent) {
		List<DMSProperty> list = m_properties.getProperties(parent, m_elements);
		return list.toArray(new Property[list.size()]);
	}

	private String text(Element parent, String name) {
		Element element = m_elements.findElement(name, parent);
		return (element == null) ? null : element.getTextContent().trim();
	}

	private static void send(HttpExchange exchange, DMSXmlResponse response) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		Writer writer = new OutputStreamWriter(buffer, StandardCharsets.UTF_8);
		new DOMUtil(writer).writeXmlToFile(response.getXMLDoc(), "UTF-8");
		writer.flush();
		exchange.getResponseHeaders().set("Content-type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, buffer.size());
		try (OutputStream out = exchange.getResponseBody()) {
			buffer.writeTo(out);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * The parts of a multipart body as {name, content type, bytes}. A part without a length runs
	 * up to the next boundary, less the new line written after it.
	 */
	private static List<Object[]> parts(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<Object[]> parts = new ArrayList<Object[]>();
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			pos += delimiter.length;
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
				break;
			}
			String name = null;
			String type = null;
			int length = -1;
			while (pos < body.length) {
				int eol = indexOf(body, new byte[] { '\n' }, pos);
				eol = (eol < 0) ? body.length : eol;
				String line = new String(body, pos, eol - pos, StandardCharsets.ISO_8859_1).trim();
				pos = eol + 1;
				if (line.length() == 0) {
					if (name != null || type != null) {
						break;
					}
					continue;
				}
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:") && line.indexOf("name=") >= 0) {
					name = line.substring(line.indexOf("name=") + 5).replace("\"", "").trim();
				} else if (lower.startsWith("content-type:")) {
					type = line.substring(13).trim();
				} else if (lower.startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			int next = indexOf(body, delimiter, (length >= 0) ? pos + length : pos);
			int end = (length >= 0) ? pos + length : (next < 0) ? body.length : next;
			if (length < 0 && next >= 0 && end > pos && body[end - 1] == '\n') {
				end--;
			}
			byte[] content = new byte[Math.max(0, end - pos)];
			System.arraycopy(body, pos, content, 0, content.length);
			parts.add(new Object[] { name, type, content });
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
