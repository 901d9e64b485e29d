package com.bc.amviewxbeans;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melsanor.jvue.JVueParametersTest;
import com.melsanor.vueaction.BCActionSelectHotspot;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.FrameFixture;

import java.awt.Dialog;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An add-on action's event reaches the native host that embeds the viewer. The action posts
 * its event on the viewer bean; the wrapper's VueFileListenerImpl hands it to the host library's
 * NotifyOwner together with the host's handle. The host here is the stand-in of stubs/native/host
 * (libVueHost, looked up on java.library.path), which writes each call to the file named by the
 * system property vuehost.events.
 */
class ActionEventToHostTest {

	/**
	 * This is the handle given to the wrapper; the host writes it after the call name in each
	 * NotifyOwner line.
	 */
	private static final long OWNER = 4711L;

	private File library;
	private Path events;

	/** The host stand-in, writing its calls to a file of the test's own folder. */
	@BeforeEach
	void host(@TempDir Path dir) {
		library = findLibrary("VueHost");
		// Without the built library the tests are skipped, not failed.
		assumeTrue(library != null, "host stand-in not built: sh stubs/native/build.sh target/native stubs/native/host/VueHost.c VueHost");
		events = dir.resolve("events.txt");
		// Each test gets a fresh file in its own folder, so lines from an earlier test cannot
		// satisfy the assertions.
		System.setProperty("vuehost.events", events.toString());
	}

	@Test
	void actionEventsReachTheHost() throws Exception {

		JVueWrapper wrapper = new JVueWrapper(library.getPath(), OWNER);
		PageView view = new PageView(200, 150);
		// The wrapper's listener must be on the view's broadcaster before the events below are
		// posted, or none of them reaches the host.
		view.getVueEventBroadcaster().addFileListener(wrapper.m_Logger.m_Listener);
		// Event 872 is also passed to this editor; the mode assertion at the end depends on it.
		wrapper.m_HotSpotEditor = new HotSpotEditor(view);

		// select hotspot (0x367): passed on to the host
		BCActionSelectHotspot select = new BCActionSelectHotspot() {
			@Override
			public VueBean getPerformer() {
				return view;
			}
		};
		// 0x367 is 871, the number carried by the first NotifyOwner line and the DebugMsg line.
		select.perform();
		// new hotspot (872): passed on to the host and to the hotspot editor
		view.notifyVueEvent(1, 872);
		// the print options dialog tells the host it was closed
		wrapper.NotifyOwner(new VueEvent(1, 800));

		// The host writes one call per line, with tab-separated fields: the call name, then its
		// arguments.
		List<String> lines = Files.readAllLines(events);
		assertTrue(lines.contains("NotifyOwner\t4711\t1\t871\tnull"), lines.toString());
		assertTrue(lines.contains("NotifyOwner\t4711\t1\t872\tnull"), lines.toString());
		assertTrue(lines.contains("NotifyOwner\t4711\t1\t800\tnull"), lines.toString());
		assertTrue(lines.contains("DebugMsg\tonFileEvent EVENT(1,871) 871 1"), lines.toString());
		assertEquals(HotSpotEditor.MODE_DRAWING, wrapper.m_HotSpotEditor.m_interactMode);
	}

	/**
	 * The host starts the viewer with its parameters through init: the viewer tries the server the
	 * host gave and reports the session the server refused without a licence.
	 */
	@Test
	void hostStartTriesTheServerItGave() throws Exception {
		String address = null;
		// Port 0 takes a free port. The server stays open until the error dialog is closed, so the
		// viewer's connection finds it.
		try (ServerSocket server = new ServerSocket(0)) {
			address = "socket://localhost:" + server.getLocalPort();
			// The peer runs as a daemon thread, so an exchange that never ends cannot keep the JVM
			// alive.
			Thread peer = new Thread(() -> JVueParametersTest.answer(server, new CopyOnWriteArrayList<>()));
			peer.setDaemon(true);
			peer.start();
			HashMap<String, String> params = new HashMap<>();
			params.put("JVUESERVER", address);
			params.put("GUIFILE", "file://" + FrameFixture.GUI_FILE);
			params.put("VERBOSE", "info"); // a window of an earlier test may have turned the messages off
			new JVueWrapper(library.getPath(), OWNER).init(params);
			// the failed start is shown in a dialog: closed as the user does
			Dialog error = FrameFixture.shown(Dialog.class);
			// The dialog is disposed on the event thread, as Swing requires.
			FrameFixture.onEdt(() -> {
				error.dispose();
				return null;
			});
		}
		String text = Files.readString(events);
		assertTrue(text.contains("DebugMsg\tTrying host: " + address + "\n"), text);
		assertTrue(text.contains("ERROR_LICENSEOVERLOAD"), text);
	}

	static File findLibrary(String name) {
		String path = System.getProperty("java.library.path", "");
		for (String entry : path.split(File.pathSeparator)) {
			File library = new File(entry, System.mapLibraryName(name));
			if (library.isFile()) {
				return library.getAbsoluteFile();
			}
		}
		return null;
	}
}
