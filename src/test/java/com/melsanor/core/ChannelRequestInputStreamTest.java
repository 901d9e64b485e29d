/*
 * Round-trips values through standard Java serialization into memory and reads them back with
 * ChannelRequestInputStream, checking which classes pass and how remote exceptions keep their
 * cause, stack trace and document id.
 */
package com.melsanor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The allow-list stream that every client and servlet reply goes through. */
class ChannelRequestInputStreamTest {

	private static Object roundTrip(Object value) throws Exception {
		// The output stream is closed before reading so that all serialized bytes are flushed into
		// the array.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		}
		try (ChannelRequestInputStream in = new ChannelRequestInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return in.readObject();
		}
	}

	@Test
	void serverErrorArrivesWithItsCauseRebuilt() throws Exception {
		// IllegalStateException has a (String) constructor, so the received detail keeps its type
		// and message; only the message prefix is checked.
		VueRemoteException sent = new VueRemoteException("fileOpen failed", new IllegalStateException("no such page"));
		Object got = roundTrip(new Object[] { sent });
		VueRemoteException received = (VueRemoteException) ((Object[]) got)[0];
		assertInstanceOf(IllegalStateException.class, received.getDetail());
		assertEquals("no such page", received.getDetail().getMessage());
		assertTrue(received.getMessage().startsWith("fileOpen failed"));
	}

	@Test
	void dmsErrorWhoseCauseCannotBeRebuiltArrivesWhole() throws Exception {
		// UncheckedIOException has no (String) constructor: the cause arrives as a plain Exception
		DMSRemoteException sent = new DMSRemoteException("open failed", new UncheckedIOException("disk gone", new IOException()));
		// The document id must survive the trip as well.
		sent.setDMSDocID(new DocID("http://web/a.png"));
		DMSRemoteException received = (DMSRemoteException) roundTrip(sent);
		assertEquals("disk gone", received.getDetail().getMessage());
		assertEquals(sent.getDetailStackTrace(), received.getDetailStackTrace());
		assertEquals("http://web/a.png", received.getDMSDocID().getOriginalUrl());
	}

	@Test
	void classOutsideTheListIsRefused() {
		// The exception's classname field names the class that was refused.
		InvalidClassException e = assertThrows(InvalidClassException.class, () -> roundTrip(new Object[] { new Date() }));
		assertEquals(Date.class.getName(), e.classname);
	}

	@Test
	void listedJdkTypesPass() throws Exception {
		// A nested primitive array and the destination ids of a RemoteEvent must come back
		// unchanged.
		assertArrayEquals(new int[][] { { 1, 2 } }, (int[][]) roundTrip(new int[][] { { 1, 2 } }));
		// a chat sent to chosen users
		assertArrayEquals(new long[] { 3, 4 }, ((RemoteEvent) roundTrip(new RemoteEvent(1, 2, new long[] { 3, 4 }))).getDestinationIDs());
		// Any IOException is accepted here, so the test holds whichever refusal the stream raises
		// for TreeMap.
		assertThrows(IOException.class, () -> roundTrip(new java.util.TreeMap<String, String>()));
	}
}
