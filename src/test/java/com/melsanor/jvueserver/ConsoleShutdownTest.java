package com.melsanor.jvueserver;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.jvueserver.console.JVueServerFrame;
import com.melsanor.jvueserver.console.ScheduleDialog;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JVueServer -u: the console window keeps its tables at their width beside the stacked buttons;
 * with -shutdown it finds the server's AdminManager over RMI and stops it.
 */
class ConsoleShutdownTest {

	@Test
	void consoleButtonsStackBesideTheTables() throws Exception {
		JVueServerFrame frame = new JVueServerFrame();
		frame.setupFrame();
		frame.pack();
		// The size is set after pack so the layout is checked at a fixed width of 500; more than
		// 250 means the tables keep over half of it.
		frame.setSize(500, 450);
		frame.validate();
		// the split pane of the tables (centre) and the button panel (line end) of the content pane
		assertTrue(frame.getContentPane().getComponent(0).getWidth() > 250);
		frame.dispose();
	}

	/**
	 * The cache utility's Schedule dialog: a weekly schedule on Tuesdays comes back as every week
	 * on day 3.
	 */
	@Test
	void weeklyScheduleKeepsItsWeekday() {
		ScheduleDialog dialog = new ScheduleDialog(null, "Schedule", true);
		dialog.setSchedule(ScheduleDialog.WEEKLY);
		// The options { 1, 3 } mean every 1 week, on day 3 (Tuesday); they must come back
		// unchanged.
		dialog.setOptions(new int[] { 1, 3 });
		assertArrayEquals(new int[] { 1, 3 }, dialog.getOptions());
		dialog.dispose();
	}

	@Test
	void shutdownReachesTheAdminManagerOfTheRunningServer(@TempDir Path dir) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<String> calls = new CopyOnWriteArrayList<>();
		// A proxy stands in for the server's AdminManager and records each remote call as name
		// plus arguments.
		AdminManager server = (AdminManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AdminManager.class },
			(p, m, a) -> {
				// The Object methods are answered here, so the hashing and comparing done by the
				// RMI export and the registry never land in calls.
				if (m.getDeclaringClass() == Object.class)
					return m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0] : "server";
				calls.add(m.getName() + Arrays.toString(a));
				return null;
			});
		Registry registry = LocateRegistry.createRegistry(port);
		try {
			// This is the name the console looks up in the registry at the host and rmi.port it
			// reads from the properties file.
			registry.bind("JVueServerAdmin", UnicastRemoteObject.exportObject(server, 0));
			Path properties = Files.write(dir.resolve("server.properties"),
				("jvueserver.hostname=127.0.0.1\njvueserver.rmi.port=" + port + "\n").getBytes());

			new JVueServerConsole(properties.toString()).shutdown();

			// Exactly one call is expected, so any other call the console made on the proxy would
			// show up in the list.
			assertEquals(List.of("shutDownServer[-1]"), calls);
		} finally {
			// Force unexports in finally, so neither the object nor the registry outlives the
			// test, whether it passed or failed.
			UnicastRemoteObject.unexportObject(server, true);
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
