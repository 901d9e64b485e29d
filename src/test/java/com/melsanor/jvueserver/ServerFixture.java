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
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * One JVueServer for the tests of a run, started from a properties file in a temporary base
 * folder on free ports, rendering in its own process (no document server processes), users logged
 * in by the JAASAuthenticator with {@link PasswordModule}, and a client of its socket listener: a
 * frame is the 4-byte big-endian length and the serialized ChannelRequest[]; the answer is framed
 * the same way and read through ChannelRequestInputStream.
 */
final class ServerFixture {

	/**
	 * There is one server per JVM run; get() starts it on first use, and it then runs until the
	 * JVM exits.
	 */
	private static ServerFixture running;

	final int socketPort;

	/**
	 * IDs rise from 1 across all requests made by this fixture, so the requests of one frame never
	 * share an ID, and each response echoes its request's ID.
	 */
	private long nextRequestID = 1;

	private ServerFixture() throws Exception {
		Path base = Files.createTempDirectory("jvueserver-test");
		// The server outlives every test, so its base folder is removed only when the JVM exits.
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
			"jvueserver.authentication.enable=false",
			"jvueserver.authenticator=" + JAASAuthenticator.class.getName(), "").getBytes());
		// The JAAS configuration is global to the JVM: every login name gets a single required
		// PasswordModule.
		Configuration.setConfiguration(new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(PasswordModule.class.getName(),
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.emptyMap()) };
			}
		});

		// The server installs an RMISecurityManager; it runs under the policy shipped with it, and
		// the rest of the test run goes on without a security manager.
		System.setProperty("java.security.policy", Paths.get("conf", "jvueserver.policy").toAbsolutePath().toString());
		new JVueServer(properties.toString()).start();
		System.setSecurityManager(null);
	}

	/**
	 * Synchronized so that tests running in parallel still start only one server.
	 */
	static synchronized ServerFixture get() throws Exception {
		if (running == null) {
			running = new ServerFixture();
		}
		return running;
	}

	/** Sends the requests in one frame and returns the responses of the answer. */
	ChannelResponse[] exec(ChannelRequest... requests) throws Exception {
		// Each exec uses a fresh connection that carries one frame out and one frame in.
		try (Socket socket = new Socket("127.0.0.1", socketPort)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The requests are serialized into a buffer first, so their length is known before the
			// prefix is written.
			ObjectOutputStream objects = new ObjectOutputStream(bytes);
			objects.writeObject(requests);
			objects.flush();
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// writeInt writes 4 bytes, big-endian; for example, a 300-byte body is prefixed 00 00
			// 01 2C.
			out.writeInt(bytes.size());
			bytes.writeTo(out);
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			// readFully blocks until the whole body of the announced length has arrived, and
			// throws EOFException if the server closes first.
			byte[] answer = new byte[in.readInt()];
			in.readFully(answer);
			return (ChannelResponse[]) new ChannelRequestInputStream(new ByteArrayInputStream(answer)).readObject();
		}
	}

	/** A synchronous request on the session channel. */
	synchronized ChannelRequest request(ObjectID object, String method, Object... parameters) {
		// Synchronized so that callers on different threads never get the same request ID.
		return new ChannelRequest(ChannelRequest.CID_SESSION, nextRequestID++, object, method, parameters, true);
	}

	/** The result of one request: its return value, or the exception it failed with. */
	Object call(ObjectID object, String method, Object... parameters) throws Exception {
		// call sends a single request, so the frame's only response is at index 0.
		return exec(request(object, method, parameters))[0].getResult();
	}

	/** A JAAS login module that admits alice with the password s3cret. */
	public static final class PasswordModule implements LoginModule {

		private CallbackHandler handler;

		@Override
		public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> state, Map<String, ?> options) {
			this.handler = handler;
		}

		@Override
		public boolean login() throws LoginException {
			NameCallback name = new NameCallback("name");
			PasswordCallback password = new PasswordCallback("password", false);
			try {
				// Any failure of the handler becomes a LoginException, so JAAS reports it as a
				// failed login.
				handler.handle(new Callback[] { name, password });
			} catch (Exception e) {
				throw new LoginException(e.toString());
			}
			// Both the name and the password must match exactly; any other pair is refused.
			if (!"alice".equals(name.getName()) || !"s3cret".equals(new String(password.getPassword()))) {
				throw new FailedLoginException();
			}
			return true;
		}

		@Override
		public boolean commit() {
			// commit adds no principals to the subject, and abort and logout have nothing to undo.
			return true;
		}

		@Override
		public boolean abort() {
			return true;
		}

		@Override
		public boolean logout() {
			return true;
		}
	}

	static int freePort() throws IOException {
		// The socket is closed on return, and only the port number is handed on to be bound later.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void delete(Path dir) {
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse order puts every entry before its parent folder, so each folder is already
			// empty when it is deleted. A failed delete is ignored.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			// what is left stays in the temporary folder
		}
	}
}
