/*
 * Captures what the ID generator's main prints and checks that it is exactly a group ID line then
 * a pipe ID line, each of 32 uppercase hex digits, with the two IDs different.
 */
package com.melsanor.jvueserver.collaboration;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The properties lines the startup tool takes from GenerateID. */
class GenerateIDTest {

	@Test
	void printsAGroupAndAPipeIdOfItsOwn() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			GenerateID.main(new String[0]);
		} finally {
			// Restored in finally so later tests print to the real console even if main throws.
			System.setOut(stdout);
		}
		Matcher m = Pattern.compile("jvueserver\\.collaboration\\.group\\.id=([0-9A-F]{32})\\R"
			+ "jvueserver\\.collaboration\\.pipe\\.id=([0-9A-F]{32})").matcher(printed.toString());
		assertTrue(m.matches(), printed.toString());
		assertNotEquals(m.group(1), m.group(2));
	}
}
