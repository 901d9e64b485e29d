/*
 * Checks the rules beneath the DMS calls, using a DMSChainFixture that lives for the class. The
 * first two tests go through DMSClient and the connector. The ticket test relies on the static map
 * WSHandler.m_SessionsTickets, which is keyed by the session= value of the viewer URL, and it
 * removes its entries afterwards because that map outlives the test. The mapping test skips the
 * HTTP hop and calls GetProp actions directly on a DMSContextImp, pointing them at the fixture's
 * WSDL through BLUE_PRINT_WS.
 */
package com.melsanor.vuelink;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;
import com.melsanor.dms.DMSClient;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.vuelink.propsaction.DMSGetPropAction;
import com.melsanor.vuelink.propsaction.DMSProperty;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;
import com.melsanor.vuelink.wsclient.backend.DMSBackendImp;
import com.melsanor.vuelink.wsclient.backend.WSHandler;
import com.melsanor.vuelink.wsclient.context.DMSContextImp;
import com.melsanor.vuelink.wsclient.propactions.GetPropCSI_DocName;
import com.melsanor.vuelink.wsclient.propactions.GetPropCSI_DocSize;
import com.melsanor.vuelink.wsclient.propactions.GetPropCSI_ListAllProperties;
import com.melsanor.vuelink.wsclient.propactions.GetPropCSI_Versions;
import com.melsanor.vuelink.wsclient.propactions.GetPropCSI_XREFS;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the DMS jobs rest on: the session's ticket, the download in chunks and the mapping of
 * the service's answers to the GetProp properties.
 */
class VueLinkRulesTest {

	private static DMSChainFixture dms;

	@BeforeAll
	static void start() throws Exception {
		dms = new DMSChainFixture();
	}

	@AfterAll
	static void stop() throws Exception {
		dms.close();
	}

	/**
	 * The ticket registered for the session= of the OriginalURL goes with every call; a call whose
	 * ticket the DMS does not admit, or no longer admits, is refused and the refusal reaches the
	 * server as a DMSRemoteException.
	 */
	@Test
	void sendsSessionTicketAndIsRefusedWithWrongOrExpiredTicket() throws Exception {
		Path tickets = Files.write(dms.folder.resolve(".dms/tickets"), "alice\n".getBytes());
		// Each ticket is registered under a session value, and the session= parameter of the URL
		// picks which one goes with the calls.
		WSHandler.AddTicketForSession("S-alice", "alice");
		WSHandler.AddTicketForSession("S-mallory", "mallory");
		try {
			SessionID alice = new SessionID(11);
			DMSClient client = dms.client(alice);
			String url = "http://web/files/sample.png?session=S-alice";
			DocID doc = dms.doc(url, client.fileOpen(alice, url));
			// CSI_UserName gives back the user of the ticket that was sent, which shows the
			// registered ticket reached the DMS.
			Property user = client.fileGetProperties(alice, doc, new Property[] {new Property("CSI_UserName")})[0];
			assertEquals("alice", user.getValue());

			SessionID mallory = new SessionID(12);
			DMSRemoteException wrong = assertThrows(DMSRemoteException.class,
				() -> dms.client(mallory).fileOpen(mallory, "http://web/files/sample.png?session=S-mallory"));
			assertTrue(wrong.getMessage().contains("Ticket refused"), wrong.getMessage());

			// the DMS lets alice's ticket expire: her next call is refused as GetPropCSI_DocName does
			Files.write(tickets, "bob\n".getBytes());
			DMSRemoteException expired = assertThrows(DMSRemoteException.class,
				() -> client.fileGetProperties(alice, doc, new Property[] {new Property("CSI_DocName")}));
			// For properties the refusal arrives as this generic message, not as the DMS's own
			// text.
			assertEquals("Failed to Get Property", expired.getMessage());
		} finally {
			Files.delete(tickets);
			// The entries are removed because the map is static and would otherwise carry tickets
			// into later tests.
			WSHandler.m_SessionsTickets.remove("S-alice");
			WSHandler.m_SessionsTickets.remove("S-mallory");
		}
	}

	/**
	 * A document larger than one chunk of 1,024,000 bytes comes in chunks and is put together byte
	 * for byte; an empty document after it comes back empty.
	 */
	@Test
	void reassemblesDownloadInChunks() throws Exception {
		// 2,500,000 bytes is two full chunks of 1,024,000 bytes (2,048,000) plus a last partial
		// chunk of 452,000. That covers full chunks, a remainder and the joining of chunks.
		byte[] big = new byte[2500000];
		// A fixed seed keeps the random content the same from run to run.
		new Random(7).nextBytes(big);
		Files.write(dms.folder.resolve("big.bin"), big);
		// A zero-length file checks the case where no chunk carries any data.
		Files.write(dms.folder.resolve("empty.txt"), new byte[0]);
		SessionID session = new SessionID(21);
		DMSClient client = dms.client(session);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.fileDownload(session, dms.doc("http://web/files/big.bin", client.fileOpen(session, "http://web/files/big.bin")), out);
		assertArrayEquals(big, out.toByteArray());

		// Resetting the buffer lets size 0 prove that nothing came back for the empty file.
		out.reset();
		client.fileDownload(session, dms.doc("http://web/files/empty.txt", client.fileOpen(session, "http://web/files/empty.txt")), out);
		assertEquals(0, out.size());
	}

	/**
	 * The GetProp actions as the connector calls them map the service's attributes, versions and
	 * cross references to the CSI_* properties.
	 */
	@Test
	void mapsServiceAnswersToProperties() throws Exception {
		// The metadata folder .dms/sample.png holds the extra version and the cross-reference
		// list. They stay in the fixture folder until close deletes it.
		Path meta = dms.folder.resolve(".dms/sample.png");
		Files.createDirectories(meta.resolve("versions"));
		// With versions/1 present, the service reports two versions: the first under the ID ending
		// 1, the second numbered 2.
		Files.write(meta.resolve("versions/1"), new byte[] {1});
		Files.createDirectories(dms.folder.resolve("parts"));
		Files.write(dms.folder.resolve("parts/bolt.png"), new byte[] {2});
		// Each line of xrefs is a path relative to the folder. The XREF keeps that path in its ID
		// and only the file name in Name.
		Files.write(meta.resolve("xrefs"), "parts/bolt.png\n".getBytes());

		// The context is given a DMSBackendImp so that the actions reach the service without going
		// through DMSClient or the connector.
		DMSContextImp context = new DMSContextImp();
		context.setBackend(new DMSBackendImp());
		DMSSession session = new DMSSession("mapping");
		// The query carries the WSDL as BLUE_PRINT_WS, as the fixture's DMSInfo does for the
		// connector.
		DMSQuery query = new DMSQuery("GetProperties", "sample.png;2;null;null;CSI_Document", "http://web/files/sample.png",
			null, null, null, new Property[] {new DMSProperty("BLUE_PRINT_WS", dms.wsdl)});

		assertEquals("sample.png", get(new GetPropCSI_DocName(), context, session, query, "CSI_DocName").getValue());
		assertEquals(String.valueOf(Files.size(dms.folder.resolve("sample.png"))),
			get(new GetPropCSI_DocSize(), context, session, query, "CSI_DocSize").getValue());

		DMSProperty all = get(new GetPropCSI_ListAllProperties(), context, session, query, "CSI_ListAllProperties");
		assertEquals("Sample drawing", all.getFirstChildWithName("Title").getValue());
		// A single value is flagged with isSingleValue. A repeated attribute is instead marked
		// multi and keeps all its values.
		assertTrue(all.getFirstChildWithName("Title").isSingleValue());
		Property keywords = all.getFirstChildWithName("Keywords");
		assertArrayEquals(new String[] {"grid", "sample"}, keywords.getValues());
		assertEquals(Boolean.TRUE, keywords.getAttribute("multi"));

		Property[] versions = get(new GetPropCSI_Versions(), context, session, query, "CSI_Versions").getChildren();
		// There are two entries, one per version. Each is named VERSION and has CSI_DocID,
		// CSI_Version and CSI_DocName children.
		assertEquals(2, versions.length);
		assertEquals("VERSION", versions[0].getName());
		assertEquals("sample.png;1;null;null;CSI_Document", versions[0].getFirstChildWithName("CSI_DocID").getValue());
		assertEquals("2", versions[1].getFirstChildWithName("CSI_Version").getValue());
		assertEquals("sample.png", versions[1].getFirstChildWithName("CSI_DocName").getValue());

		Property xref = get(new GetPropCSI_XREFS(), context, session, query, "CSI_XREFS").getChildren()[0];
		assertEquals("XREF", xref.getName());
		assertEquals("parts/bolt.png;1;null;null;CSI_Document", xref.getFirstChildWithName("CSI_DocID").getValue());
		assertEquals("bolt.png", xref.getFirstChildWithName("Name").getValue());
	}

	/**
	 * Runs one action with no arguments and a fresh DMSProperty of the given name, and returns the
	 * property that the action fills in.
	 */
	private static DMSProperty get(DMSGetPropAction<DMSContextImp> action, DMSContextImp context, DMSSession session,
			DMSQuery query, String name) throws VuelinkException {
		return action.execute(context, session, query, new DMSArgument[0], new DMSProperty(name));
	}
}
