/*
 * Checks two ways of starting the server. The shared ServerFixture answers init with an ObjectID,
 * and answers getHost with host and socket port only for a client of the server's own version. A
 * child JVM started with the Unix preloader must print "Preload done." and leave an X socket for
 * its display before it is destroyed.
 */
package com.melsanor.jvueserver;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.util.UnixPreloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The server starts from its properties file and its socket listener answers a client. */
class JVueServerStartTest {

	@Test
	void socketListenerAnswersInitAndGetHost() throws Exception {
		// One fixture server serves the whole run, so both socket tests share it and its request
		// counter.
		ServerFixture server = ServerFixture.get();

		Object master = server.call(null, "init");
		assertInstanceOf(ObjectID.class, master);

		// The version passed is the server's own, so the check passes and the answer is the
		// fixture's hostname with its socket port.
		Object host = server.call((ObjectID) master, "getHost", "guest", "client", CJNILicenseManager.getJVueVersion());
		assertEquals("127.0.0.1:" + server.socketPort, host);
	}

	@Test
	void clientOfAnotherVersionIsTurnedAway() throws Exception {
		ServerFixture server = ServerFixture.get();
		ObjectID master = (ObjectID) server.call(null, "init");

		// call returns a failed request's exception as its result instead of throwing it, so the
		// refusal is checked as a value.
		Object answer = server.call(master, "getHost", "guest", "client", "0.0.0");
		assertInstanceOf(VueRemoteException.class, answer);
		assertTrue(((VueRemoteException) answer).getMessage().startsWith("INCOMPATIBLE_CLIENT"));
	}

	/**
	 * The server started as the README starts it, with the Unix preloader: Xvfb on a display of its
	 * own (one no other X server uses), the sample WINE folder, then the native launcher.
	 */
	@Test
	@Timeout(120)
	void unixPreloaderStartsXvfbAndTheLauncher(@TempDir Path base) throws Exception {
		Files.createDirectories(base.resolve("bin"));
		Path wine = Files.createDirectories(base.resolve("wine"));
		Files.copy(Paths.get("conf", "wine", "jvuew_config"), wine.resolve("jvuew_config"));
		// The display starts at 20000 plus the pid modulo 10000 (pid 123456 gives 23456), and the
		// loop steps past any display whose X socket file already exists.
		int display = 20000 + (int) (ProcessHandle.current().pid() % 10000);
		while (new File("/tmp/.X11-unix/X" + display).exists()) {
			display++;
		}
		Path properties = Files.write(base.resolve("jvueserver.properties"), String.join("\n",
			"jvueserver.basedir=" + base,
			"jvueserver.hostname=127.0.0.1",
			"jvueserver.rmi.port=" + ServerFixture.freePort(),
			"jvueserver.socket.port=" + ServerFixture.freePort(),
			"jvueserver.processPoolSize=0",
			"jvueserver.metacache.enable=false",
			"jvueserver.preload=" + UnixPreloader.class.getName(),
			"xvfb.new=1",
			"xvfb.display=" + display,
			"wine.config.dir=" + wine, "").getBytes());
		String cp = System.getProperty("java.class.path");
		// The test classpath goes both to -cp and to jvueserver.classpath, and stderr is merged so
		// one reader sees every line.
		Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
			"-Djava.library.path=target/native", "-Djava.security.policy=conf/jvueserver.policy",
			"-Dlog4j.configurationFile=conf/log4j2.xml", "-Djvueserver.classpath=" + cp, JVueServer.class.getName(),
			"-p" + properties).redirectErrorStream(true).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
			String line;
			// The loop reads until the preloader's line or end of output.
			while ((line = out.readLine()) != null && !line.contains("Preload done.")) {
			}
			// A null line means the output ended, so the process finished without the preloader's
			// message.
			assertNotNull(line, "the server ended before its preloader was done");
			assertTrue(new File("/tmp/.X11-unix/X" + display).exists(), "no Xvfb on :" + display);
		} finally {
			server.destroy();
			// The wait is bounded to 30 seconds, so a child that ignores destroy cannot hold up
			// the test.
			server.waitFor(30, TimeUnit.SECONDS);
		}
	}
}
