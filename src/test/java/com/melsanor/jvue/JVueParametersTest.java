/*
 * Checks how the viewer reads its parameters, first in process and then in a separate JVM that
 * talks to a fake server. The first test compares each default in IJVue.PARAM_VALUES with what
 * getValue returns. The second test starts answer on a background thread, then launches the viewer
 * pointed at that socket. It waits until the viewer's log reports failure, stops the viewer, and
 * checks both the log and the requests the fake server collected.
 */
package com.melsanor.jvue;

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
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The viewer takes its defaults from IJVue.PARAM_VALUES and its arguments in both -param
 * forms; started with a server address it connects there and reports the refused session.
 */
public class JVueParametersTest {

	@Test
	void defaultsComeFromTheParameterTable() {
		JVue jvue = new JVue(true, false);
		for (String[] row : IJVue.PARAM_VALUES) {
			// EMBEDDED is left out of the loop and checked separately through getEmbedded.
			if (!row[0].equals("EMBEDDED")) {
				assertEquals(row[1], jvue.getValue(row[0]), row[0]);
			}
		}
		assertEquals("false", jvue.getEmbedded());
		// ";;" separates file names, so this string yields two names.
		jvue.setValue("filename", "a.dwg;;b.pdf");
		assertArrayEquals(new String[] { "a.dwg", "b.pdf" }, jvue.getFileNames());
	}

	@Test
	void startsWithTheGivenServerAndLogFile() throws Exception {
		Path log = Files.createTempFile("jvue", ".log");
		// The peer thread adds to this list while the test thread reads it, so the list must be
		// thread-safe.
		List<ChannelRequest> received = new CopyOnWriteArrayList<>();
		// Port 0 takes any free port. Closing the socket at the end makes accept fail, which ends
		// the answer thread.
		try (ServerSocket server = new ServerSocket(0)) {
			Thread peer = new Thread(() -> answer(server, received));
			peer.setDaemon(true);
			peer.start();
			// The child uses the same JVM and class path. The server uses the joined
			// "-paramNAME=value" form and the log file uses the split "-param NAME=value" form, so
			// both forms are covered.
			Process viewer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), JVue.class.getName(),
				"-paramJVUESERVER=socket://localhost:" + server.getLocalPort(), "-param", "LOGFILE=" + log)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			try {
				// Polls the log every 200 ms for at most 60 s. If time runs out, the assertions
				// below fail and print the log text.
				long end = System.currentTimeMillis() + 60000;
				while (!Files.readString(log).contains("Initialization failed.") && System.currentTimeMillis() < end) {
					Thread.sleep(200);
				}
			} finally {
				// waitFor lets the child exit before its log is read, and the finally block makes
				// sure the child is stopped even if waiting fails.
				viewer.destroyForcibly().waitFor();
			}
		}
		String text = Files.readString(log);
		assertTrue(text.contains("Trying host: socket://localhost:"), text);
		assertTrue(text.contains("ERROR_LICENSEOVERLOAD"), text);
		// Only the first four requests are compared, since the viewer may send more, including on
		// later connections.
		assertEquals(List.of("init", "getHost", "getPK", "sessionOpen"),
			received.subList(0, 4).stream().map(ChannelRequest::getMethod).toList());
		// Request 3 is sessionOpen, whose first parameter carries the user name.
		assertEquals(System.getProperty("user.name"), received.get(3).getParameters()[0]);
	}

	/** Answers as the server does without a licence, on every connection of the viewer. */
	public static void answer(ServerSocket server, List<ChannelRequest> received) {
		// The outer catch also covers accept failing once the test closes the server socket.
		try {
			byte[] publicKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
			String address = "localhost:" + server.getLocalPort();
			while (true) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					while (true) {
						// Each frame is a 4-byte big-endian length followed by a serialized
						// ChannelRequest array.
						byte[] frame = new byte[in.readInt()];
						in.readFully(frame);
						ChannelRequest[] requests = (ChannelRequest[]) new ChannelRequestInputStream(
							new ByteArrayInputStream(frame)).readObject();
						ChannelResponse[] responses = new ChannelResponse[requests.length];
						for (int i = 0; i < requests.length; i++) {
							received.add(requests[i]);
							// Each response copies the channel and request ids of the request it
							// answers.
							responses[i] = new ChannelResponse(requests[i].getChannelID(), requests[i].getRequestID());
							// sessionOpen gets an exception object as its result. Any method not
							// listed gets null.
							responses[i].setResult(switch (requests[i].getMethod()) {
							case "init" -> new ObjectID(7);
							case "getHost" -> address;
							case "getPK" -> publicKey;
							case "sessionOpen" -> new VueRemoteException("ERROR_LICENSEOVERLOAD");
							default -> null;
							}, true);
						}
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						ObjectOutputStream objects = new ObjectOutputStream(bytes);
						objects.writeObject(responses);
						objects.flush();
						// The reply uses the same framing as the request: length first, then the
						// serialized bytes.
						out.writeInt(bytes.size());
						bytes.writeTo(out);
						out.flush();
					}
				} catch (java.io.EOFException closed) {
					// the viewer closed this connection; it may open another
				}
			}
		} catch (Exception e) {
			// the server socket is closed at the end of the test
		}
	}
}
