package com.melsanor.jvueserver;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.DocID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The server reaches a document on an FTP server, the first time with no authorization: it logs in as anonymous. */
class FtpDocumentTest {

	@Test
	void anFtpDocumentIsReachedWithoutAnAuthorization() throws Exception {
		try (ServerSocket ftp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			List<String> commands = Collections.synchronizedList(new ArrayList<>());
			Thread server = new Thread(() -> {
				try (Socket client = ftp.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
						Writer out = new OutputStreamWriter(client.getOutputStream())) {
					out.write("220 ready\r\n");
					out.flush();
					for (String line; (line = in.readLine()) != null;) {
						commands.add(line);
						out.write(line.startsWith("USER") ? "331 password\r\n" : line.startsWith("PASS") ? "230 logged in\r\n" : "502 no\r\n");
						out.flush();
					}
				} catch (IOException e) {
					// the connection ends with the test
				}
			});
			server.setDaemon(true);
			server.start();
			String url = "ftp://127.0.0.1:" + ftp.getLocalPort() + "/page.png";

			new UrlConnectionDownloader().getRemoteFileInfo(null, new DocID(url), url, null);

			assertTrue(commands.get(0).startsWith("USER anonymous"), commands.toString());
		}
	}

	/** The user and password of an ftp URL with a port are taken out of the URL the client gets back; host and port stay. */
	@Test
	void theLogInIsTakenOutOfAnFtpUrlWithAPort() {
		assertEquals("ftp://files.example:2121/plans/page.png",
			VCETConnection.stripUrlAuthorization("ftp://bob:pw@files.example:2121/plans/page.png"));
	}
}
