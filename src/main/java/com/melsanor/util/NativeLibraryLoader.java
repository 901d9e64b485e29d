/*
 * Loads the native libraries packed in jogl_natives.jar. The archive is first extracted to a file
 * through the given BytesProvider, and the names of its manifest's per-entry sections are taken as
 * library names. Each name that is not excluded is read from the archive, then extracted and
 * loaded through NativeLibraryLoader2. A failure with one library is logged and makes the result
 * false without ending the loop.
 */
package com.melsanor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class NativeLibraryLoader  {

	/**
	 * Loads the native libraries listed in the manifest of the
	 * jogl_natives.jar archive.
	 * 
	 * @return true if all libraries were loaded successfully.
	 */
	public synchronized static boolean loadNativeLibraries(BytesProvider bp, boolean loadAWT) {
		
		String zipName = "jogl_natives.jar";
		
		boolean success = true;
		
		TempFileUtil.getTempDir();
		
		try {
			String input=resolveLibrary(bp , zipName);
			JarFile nativesArchive = new JarFile(input);
			// Iterate through and load each file in the archive.
			Set<String> entries = nativesArchive.getManifest().getEntries().keySet();
			Iterator<String> itr = entries.iterator();
			// jawt is loaded only when AWT is requested and not on Mac; a failure is logged at
			// debug level and does not change the result.
			if (loadAWT && !JavaVendor.isMac()) {
				try {
					System.loadLibrary("jawt");
				} catch (UnsatisfiedLinkError e) {
					Messages.debugMsg("Attempt to load jawt library failed: " + e.getMessage());
				}
			}
			while (itr.hasNext()) {
				final String libraryName = itr.next();

				boolean jogl_ll           = libraryName.indexOf("jogl_cg") >= 0;
				boolean jogl_cpu_specific = libraryName.indexOf("jogl_es") >= 0;
				boolean jogl_os_specific  = libraryName.indexOf("jogl_gl2es") >= 0;
				boolean newt_win_lib      = libraryName.indexOf("jogl_mobile") >= 0;
				boolean newtlib           = libraryName.indexOf("newt") >= 0;
				
				// A name containing any of the five substrings tested above is skipped entirely;
				// for example, an entry whose name contains "newt" is neither extracted nor
				// loaded.
				if (!jogl_ll           && 
					!jogl_cpu_specific && 
					!jogl_os_specific  &&
					!newt_win_lib      &&
					!newtlib) {
					
					if (!loadAWT && libraryName.indexOf("_awt") >= 0) {
						// awt libraries are not skipped
					}
					try {
						final ZipEntry jarEntry = nativesArchive.getEntry(libraryName);
						final InputStream iStream = nativesArchive.getInputStream(jarEntry);

						// The entry's bytes are read only when the provider's getBytes is called;
						// a read failure is logged and yields null.
						if(!hasResolvableLibrary(new BytesProvider(){
							
							public byte[] getBytes() {
								byte[] data=null;
								try {
									int size = iStream.available();
									data= new byte[size];
									for (int read = 0; read < size;) {
										read += iStream.read(data, read, size - read);
									}
								} catch (IOException e) {
									Messages.error("Failed to extract library: " + libraryName, e);
									return null;
								}
								return data;
							}
						}, libraryName)) 
							success = false;
					} catch (IOException e) {
						Messages.error("Failed to load library: " + libraryName, e);
						success = false;
					}
				
				}
			}
		} catch (IOException e) {
			Messages.error("Failed to parse native libraries archive.", e);
			success = false;
		}

		return success;
	}

	private static String resolveLibrary(BytesProvider prov, String lib) {
		return resolveLibraryPath(prov, lib, false);
	}

	private static boolean hasResolvableLibrary(BytesProvider prov, String lib) {
		return resolveLibraryPath(prov, lib, true) != null;
	}

	// Extracts the resource and returns its path; when test is set, the extracted library must also load.
	private static String resolveLibraryPath(BytesProvider prov, String lib, boolean test) {
		String fPath = null;
		String name = stripExtension(lib);
		String ext = extensionOf(lib);
		try {
			fPath = NativeLibraryLoader2.extractResource(name, ext, false, prov);
			// With test set, a failed load discards the path, so hasResolvableLibrary reports
			// false; any exception from extraction or loading also leaves the path null.
			if (test && !NativeLibraryLoader2.loadLibrary(fPath)) fPath = null;
		} catch (Exception e) {
		}
		return fPath;
	}

	/**
	 * For example, "libfoo.so" gives "libfoo" here and ".so" from extensionOf, which keeps the dot
	 * with the extension; a name without a dot keeps its full name and gets an empty extension.
	 */
	private static String stripExtension(String fname) {
		int idx = fname.lastIndexOf('.');
		if (idx >= 0)
			return fname.substring(0, idx);
		return fname;
	}

	private static String extensionOf(String fname) {
		int idx = fname.lastIndexOf('.');
		if (idx >= 0)
			return fname.substring(idx);
		return "";
	}

}
