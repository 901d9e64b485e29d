/*
 * Exercises the tunnelling servlet against a local ServerSocket that stands in for the server.
 * servletTo starts a daemon thread that accepts one connection and, for each length-prefixed
 * serialized ChannelRequest array, records the first request and writes back a framed
 * ChannelResponse array whose result comes from the test's answer function. The servlet is
 * configured with that socket's port, then driven through doPost with a framed request body or
 * doGet of /status.xml. The requests the peer saw are kept in received for the assertions.
 */
package com.melsanor.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelRequestInputStream;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;

/** The HTTP tunnel and its status report, against a socket peer that answers as the server does. */
class VueServletTest {

	/**
	 * Written by the peer thread and read by the test thread, hence a copy-on-write list.
	 */
	private final List<ChannelRequest> received = new CopyOnWriteArrayList<>();
	private ServerSocket peer;

	@AfterEach
	void close() throws Exception {
		// Closing the server socket makes a still pending accept throw, which ends the peer
		// thread; the thread is a daemon, so an open connection does not keep the JVM running.
		peer.close();
	}

	/** 4-byte big-endian length, then the serialized object: the framing of both directions. */
	private static byte[] frame(Object o) throws Exception {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// Closing the object stream flushes its buffered block data before payload.size() is
		// taken.
		try (ObjectOutputStream out = new ObjectOutputStream(payload)) {
			out.writeObject(o);
		}
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		// writeInt writes the length big-endian straight into framed, ahead of the payload bytes
		// copied next.
		new DataOutputStream(framed).writeInt(payload.size());
		payload.writeTo(framed);
		return framed.toByteArray();
	}

	private static Object read(byte[] payload) throws Exception {
		try (ChannelRequestInputStream in = new ChannelRequestInputStream(new ByteArrayInputStream(payload))) {
			return in.readObject();
		}
	}

	/** Starts the peer: each framed request gets one response holding answer(request). */
	private VueServlet servletTo(Function<ChannelRequest, Object> answer) throws Exception {
		// Port 0 lets the system pick a free port, read back with getLocalPort for the JVueServer
		// setting.
		peer = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try (Socket s = peer.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					// readFully blocks until the whole payload has arrived, however the bytes were
					// split on the wire.
					byte[] payload = new byte[in.readInt()];
					in.readFully(payload);
					// Only the first request of each array is answered; the response carries that
					// request's channel and request IDs, which the post test checks come back as
					// 42.
					ChannelRequest rq = ((ChannelRequest[]) read(payload))[0];
					received.add(rq);
					ChannelResponse rs = new ChannelResponse(rq.getChannelID(), rq.getRequestID());
					rs.setResult(answer.apply(rq), true);
					s.getOutputStream().write(frame(new ChannelResponse[] { rs }));
				}
			} catch (Exception endOfConnection) {
			}
		});
		t.setDaemon(true);
		t.start();
		VueServlet servlet = new VueServlet();
		servlet.init(ServletDoubles.config("JVueServer", "localhost:" + peer.getLocalPort(), "EnableEM", "true"));
		return servlet;
	}

	@Test
	void postIsRelayedToTheServerSocketAndItsAnswerReturned() throws Exception {
		// For the request below the answer is "done fileOpen a.tif": the method name and the first
		// parameter.
		VueServlet servlet = servletTo(rq -> "done " + rq.getMethod() + " " + rq.getParameters()[0]);
		byte[] body = frame(new ChannelRequest[] { new ChannelRequest(1, 42, new ObjectID(5), "fileOpen", new Object[] { "a.tif" }, true) });
		HttpServletRequest request = ServletDoubles.of(HttpServletRequest.class, (m, a) ->
			m.equals("getContentLength") ? body.length : m.equals("getInputStream") ? ServletDoubles.input(body) : null);
		ServletDoubles.Response response = new ServletDoubles.Response();

		servlet.doPost(request, response.response);

		// The servlet's reply comes through getOutputStream, so it is decoded from body.
		ChannelResponse[] answer = (ChannelResponse[]) read(response.body.toByteArray());
		assertEquals("done fileOpen a.tif", answer[0].getResult());
		assertEquals(42, answer[0].getRequestID());
		assertEquals(new ObjectID(5), received.get(0).getObjectID());
	}

	@Test
	void statusReportTellsTheUsersOfTheServer() throws Exception {
		// A request without an object ID is answered with ObjectID(7), and the user count only
		// when asked of that object, so 3 shows up only if the servlet queries with the ID it got
		// back.
		VueServlet servlet = servletTo(rq -> rq.getObjectID() == null ? new ObjectID(7)
			: rq.getMethod().equals("serverGetNumberOfUsers") && rq.getObjectID().equals(new ObjectID(7)) ? Integer.valueOf(3) : null);
		HttpServletRequest request = ServletDoubles.of(HttpServletRequest.class, (m, a) -> m.equals("getPathInfo") ? "/status.xml" : null);
		ServletDoubles.Response response = new ServletDoubles.Response();

		servlet.doGet(request, response.response);

		// The report goes through getWriter, so it is read from text; trim drops surrounding
		// whitespace or line ends.
		assertEquals("<Response><ENTRY NAME=\"ServerRunning\" VALUE=\"1\"/><ENTRY NAME=\"ConnectedUsers\" VALUE=\"3\"/></Response>",
			response.text.toString().trim());
		// The first request the peer saw was init.
		assertEquals("init", received.get(0).getMethod());
	}
}
