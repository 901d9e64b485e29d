package com.melsanor.jvueserver.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A user's profile file is read in the encoding its byte order mark names. */
class UserProfileTest {

	@Test
	void profileSavedAsUtf32LittleEndianIsRead(@TempDir Path dir) throws Exception {
		Path ini = Files.write(dir.resolve("bob.ini"), "\uFEFF[Options]\r\nXREFPATHS=/data/xrefs\r\n".getBytes("UTF-32LE"));
		UserProfile profile = new UserProfile();

		profile.read(ini.toFile(), true);

		assertEquals("/data/xrefs", profile.getValue("Options", "XREFPATHS"));
	}
}
