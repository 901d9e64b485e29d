/*
 * The test runs a socket peer on a background thread, points a ServerControl at it and drives
 * connect, sessionOpen and disconnect from the test thread. The peer decodes each frame and adds
 * every request to a shared list. The test reads that list after joining the peer thread and
 * checks the order of methods, their object ids and their channel.
 */
package com.melsanor.vueconnection;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelRequestInputStream;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The client connects to a socket peer that answers as the server does without a licence: a
 * frame is the 4-byte big-endian length and the serialized ChannelRequest[], the answer a
 * ChannelResponse[] framed the same way; "init" gives the connection object, "getHost" the host
 * to use, "getPK" the public key, and "sessionOpen" is refused with ERROR_LICENSEOVERLOAD.
 */
class ServerControlConnectTest {

	/**
	 * The object id the peer returns for "init"; each later request must carry it.
	 */
	private static final ObjectID CONNECTION = new ObjectID(7);

	/**
	 * Filled on the peer thread and read by the test only after the join.
	 */
	private final List<ChannelRequest> received = new ArrayList<>();

	@Test
	void connectsAndIsRefusedTheSessionForWantOfALicence() throws Exception {
		byte[] publicKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
		// Port 0 lets the system choose a free port, which becomes the address used by both the
		// client and the "getHost" answer.
		try (ServerSocket server = new ServerSocket(0)) {
			String address = "localhost:" + server.getLocalPort();
			Thread peer = new Thread(() -> answer(server, address, publicKey));
			peer.start();

			ServerControl control = new ServerControl();
			control.setHost("socket://" + address);
			control.connect();
			control.setUser("guest");
			VueRemoteException refused = assertThrows(VueRemoteException.class, control::sessionOpen);
			assertEquals("ERROR_LICENSEOVERLOAD", refused.getMessage());
			assertTrue(control.isSessionClosed());
			control.disconnect();
			// The peer's loop ends only when a read meets end of stream after the disconnect; the
			// join waits at most five seconds for that.
			peer.join(5000);
		}

		assertEquals(List.of("init", "getHost", "getPK", "sessionOpen", "finalize"),
			received.stream().map(ChannelRequest::getMethod).toList());
		// "init" is sent before any connection object exists, so it carries none.
		assertNull(received.get(0).getObjectID());
		for (ChannelRequest request : received.subList(1, received.size())) {
			assertEquals(CONNECTION, request.getObjectID());
			assertEquals(ChannelRequest.CID_SESSION, request.getChannelID());
		}
		// Index 3 is "sessionOpen": its first parameter is the user set above and its sixth a
		// Hashtable.
		Object[] open = received.get(3).getParameters();
		assertEquals("guest", open[0]);
		assertInstanceOf(Hashtable.class, open[5]);
	}

	/** Answers the frames of one connection until the client closes it. */
	private void answer(ServerSocket server, String address, byte[] publicKey) {
		try (Socket socket = server.accept()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				// A read that meets end of stream at a frame boundary throws EOFException, which
				// is the normal end of the loop.
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				ChannelRequest[] requests = (ChannelRequest[]) new ChannelRequestInputStream(
					new ByteArrayInputStream(frame)).readObject();
				ChannelResponse[] responses = new ChannelResponse[requests.length];
				for (int i = 0; i < requests.length; i++) {
					ChannelRequest request = requests[i];
					received.add(request);
					// Each response echoes the request's channel and request id.
					responses[i] = new ChannelResponse(request.getChannelID(), request.getRequestID());
					switch (request.getMethod()) {
					case "init" -> responses[i].setResult(CONNECTION, true);
					case "getHost" -> responses[i].setResult(address, true);
					case "getPK" -> responses[i].setResult(publicKey, true);
					// The exception is passed back as a result, not thrown here; the client then
					// throws it from sessionOpen.
					case "sessionOpen" -> responses[i].setResult(new VueRemoteException("ERROR_LICENSEOVERLOAD"), true);
					// "finalize", and any other method, gets a null result.
					default -> responses[i].setResult(null, true);
					}
				}
				// The array is serialized into a buffer first so that its length can be written
				// ahead of it.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream objects = new ObjectOutputStream(bytes);
				objects.writeObject(responses);
				objects.flush();
				out.writeInt(bytes.size());
				bytes.writeTo(out);
				out.flush();
			}
		} catch (EOFException closed) {
			// the client has closed the connection
		} catch (Exception e) {
			// Rethrown on the peer thread, where it does not reach JUnit directly.
			throw new IllegalStateException(e);
		}
	}
}
