package com.melsanor.vueframe;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.jvue.JVue;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop edition started as the README starts it, with its server in the viewer's process:
 * the first start writes its lock file in the user's home, a second start hands its file to the
 * first and exits. The class path names the jar the build makes (packaged after the tests, its
 * classes come from the build's folders here).
 */
class DesktopStartTest {

	@TempDir
	Path home;

	@Test
	void secondStartHandsItsFileToTheFirstAndExits() throws Exception {
		Path base = Files.createDirectories(home.resolve("server").resolve("bin")).getParent();
		Path properties = Files.write(home.resolve("jvueserver.properties"), String.join("\n",
			"jvueserver.basedir=" + base,
			"jvueserver.hostname=127.0.0.1",
			"jvueserver.rmi.port=" + freePort(),
			"jvueserver.socket.port=" + freePort(),
			"jvueserver.processPoolSize=0",
			"jvueserver.metacache.enable=false", "").getBytes());
		Process first = start(properties);
		try {
			long end = System.currentTimeMillis() + 60000;
			while (home.toFile().list((dir, name) -> name.startsWith(".") && name.contains("desktop")).length == 0) {
				assertTrue(first.isAlive() && System.currentTimeMillis() < end, "no lock file");
				Thread.sleep(100);
			}
			Process second = start(properties, "-paramFILENAME=" + Paths.get("conf/dms-sample/sample.png").toAbsolutePath());
			assertTrue(second.waitFor(60, TimeUnit.SECONDS), "the second start goes on");
			assertEquals(0, second.exitValue());
		} finally {
			first.destroy();
			first.waitFor();
		}
	}

	private Process start(Path properties, String... more) throws IOException {
		String cp = System.getProperty("jvue.jar") + File.pathSeparator + System.getProperty("java.class.path");
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-Duser.home=" + home, "-D" + desktopProperty() + "=true", "-cp", cp, "-Djava.library.path=target/native",
			"-Djava.security.policy=conf/jvueserver.policy", "-Djvueserver.classpath=" + cp, JVue.class.getName(),
			"-paramJVUESERVER=direct://" + properties, "-paramGUIFILE=file://" + FrameFixture.GUI_FILE));
		command.addAll(Arrays.asList(more));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
	}

	/** The system property that makes the viewer the desktop edition, as VueFrame reads it. */
	private static String desktopProperty() {
		VueFrame.isHeavyVersion(); // the class is set up first
		Properties system = System.getProperties();
		List<String> read = new ArrayList<>();
		System.setProperties(new Properties(system) {
			@Override
			public String getProperty(String key) {
				read.add(key);
				return super.getProperty(key);
			}
		});
		try {
			VueFrame.isHeavyVersion();
		} finally {
			System.setProperties(system);
		}
		return read.get(0);
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
