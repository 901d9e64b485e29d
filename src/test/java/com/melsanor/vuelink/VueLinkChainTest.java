/*
 * Runs the server's DMS calls end to end through one DMSChainFixture, built before the class's
 * tests and closed after them. Each test makes its own DMSClient for its own SessionID number,
 * opens a document by its viewer URL and then uses the returned ID to build the DocID that the
 * later download, property and save calls take. The fixture's temporary folder is shared by all
 * the tests, so a test that adds a file there deletes it in a finally block.
 */
package com.melsanor.vuelink;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.Authorization;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;
import com.melsanor.dms.DMSClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server's DMS jobs as DMSDataSource runs them: dms.DMSClient posts CSIDATA to the connector,
 * which calls the web-service plug-in (007), which calls FolderDMS over conf/dms-sample.
 */
class VueLinkChainTest {

	private static DMSChainFixture dms;

	@BeforeAll
	static void start() throws Exception {
		dms = new DMSChainFixture();
	}

	@AfterAll
	static void stop() throws Exception {
		dms.close();
	}

	@Test
	void opensDocumentAndDownloadsIt() throws Exception {
		SessionID session = new SessionID(1);
		DMSClient client = dms.client(session);
		String id = client.fileOpen(session, "http://web/files/sample.png");
		// The connector answers an open with this ID string, and the test reuses it as the DMS ID
		// of the document.
		assertEquals("sample.png;1;null;null;CSI_Document", id);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The download needs a DocID that pairs the viewer URL with the ID that fileOpen returned.
		client.fileDownload(session, dms.doc("http://web/files/sample.png", id), out);
		// The expected bytes come from the fixture's copy of the sample folder, which is the
		// folder the DMS serves.
		assertArrayEquals(Files.readAllBytes(dms.folder.resolve("sample.png")), out.toByteArray());

		// A URL whose file is not in the folder makes fileOpen throw. The message must name the
		// file so that the refusal can be traced to it.
		DMSRemoteException e = assertThrows(DMSRemoteException.class,
			() -> client.fileOpen(session, "http://web/files/missing.png"));
		assertTrue(e.getMessage().contains("missing.png"), e.getMessage());
	}

	/**
	 * A DMS that admits listed tickets only: the ticket is the cookie of the session's Authorization,
	 * which reaches the DMS through the connector and a backend session made anew for it.
	 */
	@Test
	void opensDocumentForAdmittedTicketOnly() throws Exception {
		// Files.write does not create parent folders, so .dms must already exist in the copied
		// sample. Listing a ticket turns on ticket checks for the calls that follow, until the
		// finally block deletes the file.
		Path tickets = Files.write(dms.folder.resolve(".dms/tickets"), "alice\n".getBytes());
		try {
			SessionID session = new SessionID(4);
			DMSClient client = dms.client(session);
			// The Authorization's cookie, ticket=..., is what the DMS sees as the ticket. This one
			// is not in the list.
			client.setAuthorization(session, new Authorization("ticket=mallory", null));
			DMSRemoteException refused = assertThrows(DMSRemoteException.class,
				() -> client.fileOpen(session, "http://web/files/sample.png"));
			assertTrue(refused.getMessage().contains("Ticket refused (unknown or expired): mallory"), refused.getMessage());

			// The same client and session succeed once the authorization is replaced with the
			// listed ticket, so each call uses the current authorization.
			client.setAuthorization(session, new Authorization("ticket=alice", null));
			assertEquals("sample.png;1;null;null;CSI_Document", client.fileOpen(session, "http://web/files/sample.png"));
		} finally {
			Files.delete(tickets);
		}
	}

	@Test
	void readsDocumentProperties() throws Exception {
		SessionID session = new SessionID(2);
		DMSClient client = dms.client(session);
		DocID doc = dms.doc("http://web/files/sample.png", client.fileOpen(session, "http://web/files/sample.png"));
		// The answer keeps the order of the request, so indexes 0 to 3 match the four properties
		// asked for.
		Property[] props = client.fileGetProperties(session, doc, new Property[] {new Property("CSI_DocName"),
			new Property("CSI_DocSize"), new Property("CSI_DocDateLastModified"), new Property("CSI_ListAllProperties")});

		assertEquals("sample.png", props[0].getValue());
		Path file = dms.folder.resolve("sample.png");
		// The size arrives as a decimal string of the byte count.
		assertEquals(String.valueOf(Files.size(file)), props[1].getValue());
		// DMSDataSource reads the date with new Date(String): the file's time to the second
		assertEquals(Files.getLastModifiedTime(file).toMillis() / 1000, new Date(props[2].getValue()).getTime() / 1000);
		Property all = props[3];
		assertEquals("Sample drawing", all.getFirstChildWithName("Title").getValue());
		// Keywords is one property with several values, returned in this order.
		assertArrayEquals(new String[] {"grid", "sample"}, all.getFirstChildWithName("Keywords").getValues());
	}

	@Test
	void savesMarkupAndListsItBack() throws Exception {
		SessionID session = new SessionID(3);
		DMSClient client = dms.client(session);
		String baseID = client.fileOpen(session, "http://web/files/sample.png");
		DocID doc = dms.doc("http://web/files/sample.png", baseID);

		// as DMSDataSource.fileMarkupSave: the gzipped markup, the item's children, the base document
		byte[] markup = "<markup>circle</markup>".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		// Closing the GZIPOutputStream writes the gzip trailer. Reading zipped before the close
		// would give an incomplete stream.
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
			gzip.write(markup);
		}
		// The returned property's value is the new markup's own DMS ID, which the list and the
		// download below check against.
		Property saved = client.fileSave(session, doc, zipped.toByteArray(), new Property[] {
			new Property("CSI_DocName", "review"), new Property("CSI_MarkupType", "master"),
			new Property("CSI_BaseDocID", baseID), new Property("CSI_Compression", "true")}, true);

		// The CSI_Markups answer starts with a GUI child. Markups follow it, so the single saved
		// markup is child 1.
		Property list = client.fileGetProperties(session, doc, new Property[] {new Property("CSI_Markups")})[0];
		assertEquals("GUI", list.getChildren()[0].getName());
		Property item = list.getChildren()[1];
		assertEquals("Markup", item.getName());
		assertEquals(saved.getValue(), item.getFirstChildWithName("CSI_DocID").getValue());
		assertEquals("review", item.getFirstChildWithName("CSI_DocName").getValue());
		assertEquals("master", item.getFirstChildWithName("CSI_MarkupType").getValue());
		assertEquals("1", item.getFirstChildWithName("CSI_Version").getValue());
		assertEquals("false", item.getFirstChildWithName("CSI_DocReadOnly").getValue());

		// opened as DMSDataSource.fileMarkupOpen does: a download by the markup's own DMS ID
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.fileDownload(session, dms.doc("http://web/files/sample.png", saved.getValue()), out);
		// Although the upload was gzipped and marked CSI_Compression true, the download must give
		// back the uncompressed markup bytes.
		assertArrayEquals(markup, out.toByteArray());
	}
}
