package com.melsanor.jvueserver;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** J1: a client's session is refused on the wire when the server has no licence. */
class SessionOpenLicenceTest {

	@Test
	void sessionOpenIsRefusedForWantOfALicence() throws Exception {
		ServerFixture server = ServerFixture.get();
		ObjectID master = (ObjectID) server.call(null, "init");

		Object answer = server.call(master, "sessionOpen", "guest", "osuser", "clienthost", null, null,
			new Hashtable<String, String>(), null);

		assertInstanceOf(VueRemoteException.class, answer);
		assertEquals("ERROR_LICENSEOVERLOAD", ((VueRemoteException) answer).getMessage());
	}
}
