package com.melsanor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The verbosity parameter decides what reaches the log. */
class MessagesTest {

	private final List<String> out = new ArrayList<>();
	private final List<String> err = new ArrayList<>();

	private VueLogger into(List<String> lines) {
		return new VueLogger() {
			public void debug(String message, Throwable t) { lines.add("D " + message); }
			public void info(String message, Throwable t) { lines.add("I " + message); }
			public void error(String message, Throwable t) { lines.add("E " + message); }
		};
	}

	@AfterEach
	void restore() {
		Messages.setOutLogger(new PrintWriterLogger(System.out));
		Messages.setErrLogger(new PrintWriterLogger(System.err));
		Messages.setVerbosity("100011#100");
	}

	@Test
	void flagStringSetsKindsAndDebugLevel() {
		Messages.setOutLogger(into(out));
		Messages.setErrLogger(into(err));
		Messages.setVerbosity("010011#20");
		Messages.msg("opened");
		Messages.debugMsg(10, "band 1");
		Messages.debugMsg(30, "band 2");
		Messages.error("lost", new IllegalStateException("socket"));
		assertEquals(List.of("D band 1"), out);
		assertEquals(List.of("E lost: java.lang.IllegalStateException: socket"), err);
		assertEquals(20, Messages.getDebugLevel());
	}

	@Test
	void wordsSwitchWholeGroups() {
		Messages.setOutLogger(into(out));
		Messages.setErrLogger(into(err));
		Messages.setVerbosity("off");
		Messages.error("hidden");
		Messages.setVerbosity("info");
		Messages.msg("shown");
		Messages.debugMsg("hidden too");
		assertEquals(List.of("I shown"), out);
		assertTrue(err.isEmpty());
	}
}
