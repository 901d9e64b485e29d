/*
 * Serializes a PrintProperties holding one named pen into a byte array with Java object streams,
 * reads it back, and checks that the pen's value survived.
 */
package com.melsanor.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/** Print properties, which declare themselves serializable, are written and read back whole. */
class PrintPropertiesTest {

	@Test
	void printPropertiesWithAPenAreSerializedAndReadBack() throws Exception {
		PrintProperties properties = new PrintProperties();
		properties.getPenSettings().putPen("PEN1", "Thin,0.1");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(properties);
		}

		// A fresh object is built from the captured bytes, so the pen lookup below succeeds only
		// if the pen settings were part of what was written.
		PrintProperties read = (PrintProperties) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals("Thin,0.1", read.getPenSettings().getPenByName("PEN1"));
	}
}
