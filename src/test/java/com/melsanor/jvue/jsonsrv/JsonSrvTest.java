/*
 * Starts a JsonSrv on a free port and posts the same JSON-RPC checkModifiedMarkups call twice,
 * once with a foreign Origin header and once without. The foreign call must get status 403, and
 * the plain one a result of false.
 */
package com.melsanor.jvue.jsonsrv;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.jvue.JVueApp;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The JSON-RPC control server of the viewer answers a local client and refuses a page of another site. */
class JsonSrvTest {

	@Test
	void aPageOfAnotherSiteIsRefusedAndALocalClientAnswered() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; closing the socket frees that port for
		// the server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		new JsonSrv(new JVueApp(), port);
		HttpRequest.Builder call = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
			.POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"checkModifiedMarkups\",\"params\":[null]}"));
		HttpClient client = HttpClient.newHttpClient();

		// copy() leaves the base builder without the Origin header, so the second request goes out
		// as a local client.
		HttpResponse<String> foreign = client.send(call.copy().header("Origin", "http://pages.example").build(), HttpResponse.BodyHandlers.ofString());
		HttpResponse<String> local = client.send(call.build(), HttpResponse.BodyHandlers.ofString());

		assertEquals(403, foreign.statusCode(), foreign.body());
		assertTrue(local.body().contains("\"result\":false"), local.body());
	}
}
