/*
 * Builds a small little-endian definitions stream, writes it to a temporary file and runs
 * DefinitionLoader.main on it with System.out captured. A stream whose attribute points at index 0
 * must print the group and its definition's fields, while index 1, past the one definition, must
 * print nothing.
 */
package com.melsanor.jvue3d.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The developer tool prints the entity definitions of a stream written as the server writes it. */
class DefinitionLoaderTest {

	/**
	 * Writes a length-prefixed string: the char count, then the bytes in the platform charset,
	 * which agree only for single-byte text such as these ASCII names.
	 */
	private static void putString(ByteBuffer b, String s) {
		b.putInt(s.length()).put(s.getBytes());
	}

	/** One named group with one attribute referring to its one definition; no indexed groups. */
	private static byte[] definitions(int attributeIndex) {
		ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(1);
		putString(b, "Part");
		b.putInt(1);
		putString(b, "Mass");
		// A zero byte, then the attribute's index into the definition list; 0 is its one entry and
		// 1 is past its end.
		b.put((byte) 0).putInt(attributeIndex);
		b.putInt(1);
		b.put((byte) 3);
		putString(b, "double");
		putString(b, "public");
		putString(b, "Mass (kg)");
		// Two zero counts end the stream, one of them the empty list of indexed groups.
		b.putInt(0);
		b.putInt(0);
		// The array is sized from the position, so only the written bytes, not the whole 256-byte
		// buffer, go to the file.
		byte[] data = new byte[b.position()];
		b.flip();
		b.get(data);
		return data;
	}

	private static String run(Path file) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The previous stream is restored in finally, so a throwing main still leaves System.out
		// as it was.
		System.setOut(new PrintStream(printed, true));
		try {
			DefinitionLoader.main(new String[] { file.toString() });
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void printsTheGroupsAndTheirDefinitions(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("defs.dat"), definitions(0));
		String printed = run(file);
		assertTrue(printed.startsWith("Part"), printed);
		assertTrue(printed.contains("valueTypeName: double") && printed.contains("displayName: Mass (kg)"), printed);
	}

	@Test
	void referenceOutsideTheDefinitionsStopsTheLoad(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("defs.dat"), definitions(1));
		// Empty output shows that the load stops before anything is printed, not partway through.
		assertEquals("", run(file));
	}
}
