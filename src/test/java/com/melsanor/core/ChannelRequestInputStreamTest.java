package com.melsanor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The allow-list stream that every client and servlet reply goes through. */
class ChannelRequestInputStreamTest {

	private static Object roundTrip(Object value) throws Exception {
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
		VueRemoteException sent = new VueRemoteException("fileOpen failed", new IllegalStateException("no such page"));
		Object got = roundTrip(new Object[] { sent });
		VueRemoteException received = (VueRemoteException) ((Object[]) got)[0];
		assertInstanceOf(IllegalStateException.class, received.getDetail());
		assertEquals("no such page", received.getDetail().getMessage());
		assertTrue(received.getMessage().startsWith("fileOpen failed"));
	}

	@Test
	void classOutsideTheListIsRefused() {
		InvalidClassException e = assertThrows(InvalidClassException.class, () -> roundTrip(new Object[] { new Date() }));
		assertTrue(e.getMessage().contains(Date.class.getName()));
	}

	@Test
	void listedJdkTypesPass() throws Exception {
		assertArrayEquals(new int[][] { { 1, 2 } }, (int[][]) roundTrip(new int[][] { { 1, 2 } }));
		assertThrows(IOException.class, () -> roundTrip(new java.util.TreeMap<String, String>()));
	}
}
