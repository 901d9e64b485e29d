/*
 * Packs a base file with one external reference resolved to a second file, extracts and
 * initializes the pack in a fresh directory, and checks that the first resource read back keeps
 * the name and type the reference was created with.
 */
package com.melsanor.jvueserver.packagefile;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.ResourceFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A mobile pack made by the server keeps the resource type of each reference it holds. */
class PackageFileXrefTest {

	@TempDir
	Path dir;

	@Test
	void externalReferenceReadsBackAsAnXref() throws Exception {
		File base = Files.write(dir.resolve("plan.dwg"), new byte[] { 1, 2, 3 }).toFile();
		File xref = Files.write(dir.resolve("frame.dwg"), new byte[] { 4, 5, 6 }).toFile();
		// Created with type 3; the final assertion compares against this same value.
		PAN_RESOURCEINFO reference = new PAN_RESOURCEINFO(3, "frame.dwg", "frame.dwg", 1);
		reference.setResolvedFiles(new ResourceFile[] { new ResourceFile(xref.getPath()) });
		PackageFileInfo info = new PackageFileInfo();
		info.setBaseFile(base.getPath());
		info.setBaseFileIncluded(true);
		info.setBaseFileDocID(new DocID(base.getPath()));
		info.setResources(new PAN_RESOURCEINFO[] { reference });
		String pack = new PackageFileCreator(info, dir.toString()).getPackageFile(dir.resolve("plan.avp").toString(), null);

		Path extracted = Files.createDirectory(dir.resolve("extracted"));
		// No authorization is given, as the pack was made without a password.
		PackageFile file = new PackageFile(pack, extracted + File.separator, null);
		assertEquals(PackageFile.PKG_EXTRACT_SUCCESS, file.extract());
		// Extract and then init, the order used by both pack tests here, before the resource infos
		// are asked for.
		assertTrue(file.init());
		PAN_RESOURCEINFO[] resources = file.getResourceInfos();
		assertEquals("frame.dwg", resources[0].getName());
		assertEquals(3, resources[0].getType());
	}
}
