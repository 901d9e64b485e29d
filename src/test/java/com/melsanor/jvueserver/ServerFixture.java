package com.melsanor.jvueserver;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelRequestInputStream;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * One JVueServer for the tests of a run, started from a properties file in a temporary base
 * folder on free ports, rendering in its own process (no document server processes), and a
 * client of its socket listener: a frame is the 4-byte big-endian length and the serialized
 * ChannelRequest[]; the answer is framed the same way and read through ChannelRequestInputStream.
 */
final class ServerFixture {

	private static ServerFixture running;

	final int socketPort;

	private long nextRequestID = 1;

	private ServerFixture() throws Exception {
		Path base = Files.createTempDirectory("jvueserver-test");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(base)));
		Files.createDirectories(base.resolve("bin"));
		socketPort = freePort();
		Path properties = Files.write(base.resolve("jvueserver.properties"), String.join("\n",
			"jvueserver.basedir=" + base,
			"jvueserver.hostname=127.0.0.1",
			"jvueserver.rmi.port=" + freePort(),
			"jvueserver.socket.port=" + socketPort,
			"jvueserver.processPoolSize=0",
			"jvueserver.metacache.enable=false",
			"jvueserver.authentication.enable=false", "").getBytes());

		// The server installs an RMISecurityManager; it runs under the policy shipped with it, and
		// the rest of the test run goes on without a security manager.
		System.setProperty("java.security.policy", Paths.get("conf", "jvueserver.policy").toAbsolutePath().toString());
		new JVueServer(properties.toString()).start();
		System.setSecurityManager(null);
	}

	static synchronized ServerFixture get() throws Exception {
		if (running == null) {
			running = new ServerFixture();
		}
		return running;
	}

	/** Sends the requests in one frame and returns the responses of the answer. */
	ChannelResponse[] exec(ChannelRequest... requests) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", socketPort)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream objects = new ObjectOutputStream(bytes);
			objects.writeObject(requests);
			objects.flush();
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(bytes.size());
			bytes.writeTo(out);
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] answer = new byte[in.readInt()];
			in.readFully(answer);
			return (ChannelResponse[]) new ChannelRequestInputStream(new ByteArrayInputStream(answer)).readObject();
		}
	}

	/** A synchronous request on the session channel. */
	synchronized ChannelRequest request(ObjectID object, String method, Object... parameters) {
		return new ChannelRequest(ChannelRequest.CID_SESSION, nextRequestID++, object, method, parameters, true);
	}

	/** The result of one request: its return value, or the exception it failed with. */
	Object call(ObjectID object, String method, Object... parameters) throws Exception {
		return exec(request(object, method, parameters))[0].getResult();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void delete(Path dir) {
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			// what is left stays in the temporary folder
		}
	}
}
