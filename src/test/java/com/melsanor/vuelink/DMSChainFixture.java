package com.melsanor.vuelink;

import com.melsanor.core.DMSInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;
import com.melsanor.dms.DMSClient;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.stub.dms.FolderDMS;
import com.melsanor.vuelink.connector.VueLinkConnector;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.ws.Endpoint;

/**
 * The VueLink chain of a test class: FolderDMS over a copy of conf/dms-sample in a temporary
 * folder, published with the JAX-WS runtime on a free port; the example connector on another free
 * port; and the server's dms.DMSClient reaching the connector as DMSDataSource makes it, the
 * service's WSDL given as the DMS argument BLUE_PRINT_WS. {@link #close()} stops both servers.
 */
final class DMSChainFixture implements AutoCloseable {

	final Path folder;

	final String wsdl;

	final DMSInfo dmsInfo;

	private final Endpoint endpoint;

	private final HttpServer connector;

	private final JVueSettings settings;

	private final Path settingsFile;

	DMSChainFixture() throws Exception {
		// The tests write tickets, metadata and extra files, so they work on a copy and
		// conf/dms-sample itself is never changed.
		folder = Files.createTempDirectory("dms-sample");
		Path sample = Paths.get("conf", "dms-sample");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path from : files.collect(Collectors.toList())) {
				// Each path keeps its place relative to conf/dms-sample. Files.walk lists a
				// directory before its contents, so each directory exists before its files are
				// copied into it.
				Path to = folder.resolve(sample.relativize(from).toString());
				if (Files.isDirectory(from)) {
					Files.createDirectories(to);
				} else {
					Files.copy(from, to);
				}
			}
		}
		// publish needs the whole address up front, so the port is picked before it. The connector
		// below binds port 0 instead and reads its port back after create.
		String address = "http://localhost:" + freePort() + "/FakeWS4ISDK/BluePrint";
		endpoint = FolderDMS.publish(address, folder.toFile());
		// The JAX-WS runtime serves the service's WSDL at its address plus ?wsdl.
		wsdl = address + "?wsdl";
		connector = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		connector.createContext("/vuelink", new VueLinkConnector());
		connector.start();
		// The connector is the DMS URL. FolderDMS is reached only through the BLUE_PRINT_WS
		// argument.
		dmsInfo = new DMSInfo("http://localhost:" + connector.getAddress().getPort() + "/vuelink", "FolderDMS",
			new Property[] {new Property("BLUE_PRINT_WS", wsdl)}, null);
		settingsFile = Files.createTempFile("jvueserver", ".properties");
		settings = new JVueSettings(settingsFile.toString());
	}

	/** A client of the DMS for a server session, as DMSDataSource makes it. */
	DMSClient client(SessionID session) {
		DMSClient client = new DMSClient(dmsInfo, settings);
		client.setSessionDMSInfo(session, dmsInfo);
		return client;
	}

	/** A document of the DMS by the URL the viewer opened, with its DMS ID once it is opened. */
	DocID doc(String url, String dmsDocID) {
		return new DocID(url, dmsInfo, dmsDocID);
	}

	/**
	 * The port of a socket bound to port 0, given back after that socket is closed.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Override
	public void close() throws IOException {
		// Both servers stop before the folder they serve is removed.
		endpoint.stop();
		connector.stop(0);
		try (Stream<Path> files = Files.walk(folder)) {
			// Reverse path order puts every file before its directory. Files.delete fails on a
			// directory that is not empty.
			List<Path> all = files.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			for (Path file : all) {
				Files.delete(file);
			}
		}
		Files.delete(settingsFile);
	}
}
