/*
 * Checks that requests sent to the master object obtained from "init" are each run and answered,
 * and that a file open under a session id the server never issued is refused. server.call sends
 * one request and returns its result. server.request only builds a request, which server.exec
 * later sends together with others in a single frame. Failures come back as VueRemoteException
 * results instead of being thrown, so one bad request leaves the answers to the others intact.
 */
package com.melsanor.jvueserver;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.DocID;
import com.melsanor.core.ObjectID;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Decrypter;

import org.junit.jupiter.api.Test;

/** The requests of one socket frame are run on VCETConnection and answered in their order. */
class ChannelDispatchTest {

	@Test
	void frameOfRequestsIsDispatchedToTheConnection() throws Exception {
		ServerFixture server = ServerFixture.get();
		// The null target sends "init" to no object; the ObjectID it returns is the target of
		// every later request in the test.
		ObjectID master = (ObjectID) server.call(null, "init");
		String version = CJNILicenseManager.getJVueVersion();
		ChannelRequest state = server.request(master, "serverGetState");
		ChannelRequest key = server.request(master, "getPK", version);
		ChannelRequest unknown = server.request(master, "noSuchMethod", version);

		// Three requests go in one exec; the answers come back indexed in the order the requests
		// were passed.
		ChannelResponse[] answer = server.exec(state, key, unknown);

		assertEquals(3, answer.length);
		assertEquals(state.getRequestID(), answer[0].getRequestID());
		assertEquals(Boolean.TRUE, answer[0].getResult());
		assertArrayEquals(Decrypter.getDecrypter().getPublicKey(), (byte[]) answer[1].getResult());
		// An unknown method name does not fail the frame: its own answer carries a
		// VueRemoteException naming it, while the two answers before it hold normal results.
		assertInstanceOf(VueRemoteException.class, answer[2].getResult());
		assertTrue(((VueRemoteException) answer[2].getResult()).getMessage().contains("noSuchMethod"));
	}

	/** Opening a file in a session the server no longer knows is refused for that reason. */
	@Test
	void fileOpenInAnUnknownSessionTellsTheSessionIsInvalid() throws Exception {
		ServerFixture server = ServerFixture.get();
		ObjectID master = (ObjectID) server.call(null, "init");

		// 424242 is a session id no sessionOpen returned; the four trailing nulls fill fileOpen's
		// remaining arguments.
		Object answer = server.call(master, "fileOpen", new SessionID(424242), new DocID("file:///plans/plan.png"), null, null, null, null);

		assertTrue(((VueRemoteException) answer).getMessage().startsWith("Invalid session identifier"), ((VueRemoteException) answer).getMessage());
	}
}
