package com.melsanor.jvueserver.packagefile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The crypto info of a package file read back from its serialized string. */
class PackageFileCryptoInfoTest {

	@Test
	void aCryptoInfoStringCutShortIsRefused() {
		String whole = new PackageFileCryptoInfo(3).serialize();
		PackageFileCryptoInfo info = new PackageFileCryptoInfo(3);

		assertThrows(IOException.class, () -> info.deserialize(whole.substring(0, whole.length() / 2)));
	}
}
