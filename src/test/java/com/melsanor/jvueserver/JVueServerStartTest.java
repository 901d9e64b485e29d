package com.melsanor.jvueserver;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;

import org.junit.jupiter.api.Test;

/** J19: the server starts from its properties file and its socket listener answers a client. */
class JVueServerStartTest {

	@Test
	void socketListenerAnswersInitAndGetHost() throws Exception {
		ServerFixture server = ServerFixture.get();

		Object master = server.call(null, "init");
		assertInstanceOf(ObjectID.class, master);

		Object host = server.call((ObjectID) master, "getHost", "guest", "client", CJNILicenseManager.getJVueVersion());
		assertEquals("127.0.0.1:" + server.socketPort, host);
	}

	@Test
	void clientOfAnotherVersionIsTurnedAway() throws Exception {
		ServerFixture server = ServerFixture.get();
		ObjectID master = (ObjectID) server.call(null, "init");

		Object answer = server.call(master, "getHost", "guest", "client", "0.0.0");
		assertInstanceOf(VueRemoteException.class, answer);
		assertTrue(((VueRemoteException) answer).getMessage().startsWith("INCOMPATIBLE_CLIENT"));
	}
}
