package com.melsanor.jvueserver.packagefile;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.ResourceFile;
import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.Cache;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.IOUtil;
import com.melsanor.util.Crypto;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.poifs.filesystem.POIFSWriterEvent;
import org.apache.poi.poifs.filesystem.POIFSWriterListener;

/**
 * Builds a package as a POIFS file system, all inside the constructor. Manifest type codes used
 * here: 0 base file, 1 markup, 2 resource, 3 rendition, 4 metafile, 6 markup policy, 7 stamp
 * definition, 8 stamp image.
 */
public class PackageFileCreator {

	private static final JVueLogger LOGGER = JVueLogger
			.getJVueLogger("com.melsanor.jvueserver.mobilepack");

	private POIFSFileSystem poiFileSystem;

	private PackageFileInfo packageInfo;

	private PackageFileManifest manifest;

	private PackageFileProperty property;

	private long uniqueCounter;

	// files need to be clean up when finishing writing package.
	private ArrayList tempFiles = null;

	private String tempDirectory;
	
	public PackageFileCreator(PackageFileInfo packageInfo, String tempDir) {
		this.packageInfo = packageInfo;
		this.poiFileSystem = new POIFSFileSystem();
		// Unique names are this counter in hex, incremented per document, e.g. 255 gives "ff" and
		// the next call "100". Seeding from the clock only keeps names distinct within one
		// package.
		this.uniqueCounter = System.currentTimeMillis();
		// Manifest and property streams are both written in format version 3.
		this.manifest = new PackageFileManifest(3);
		this.property = new PackageFileProperty(3);
		this.tempDirectory = tempDir;
		initPackageFile();
	}

	/**
	 * Gets a unique name for a document in the package.
	 * 
	 * @return name a unique document name
	 */
	private String getUniqueName() {
		return Long.toHexString(uniqueCounter++);
	}

	/**
	 * Gets the package's manifest.
	 * 
	 * @return the manifest object
	 */
	private PackageFileManifest getManifest() {
		return manifest;
	}

	static JVueLogger getLogger() {
		return LOGGER;
	}

	/**
	 * Inits the package file.
	 */
	private void initPackageFile() {
		try {
			PackageFileCryptoInfo pfcInfo = packageInfo.getCryptoInfo();

			// Every content step adds manifest entries, so all of them must run before the
			// manifest is serialised below.
			addBaseFile(pfcInfo);
			addMetafile(pfcInfo);
			addResourceFiles(pfcInfo);
			addMarkups(pfcInfo);

			// Add markup GUI from DMS
			if (packageInfo.getBaseFileDocID().isDMS()) {
				Property markupGUI = packageInfo.getMarkupGUI();
				Property markupProp = new Property("CSI_Markups",
						new Property[] { markupGUI });
				addFileProperty(2, "", markupProp);
			}

			addMarkupPolicy(pfcInfo);
			addIntelliStamp(pfcInfo);
			addRendition(pfcInfo);

			// Write the manifest file
			byte[] manifestData = getManifestData();
			// Any file entry added after this point would be missing from the written manifest.
			addDocument(manifestData, "CSI_MANIFEST", createBaseCipher(pfcInfo));

			// The access-control stream hashes the plaintext manifest bytes, so it must get the
			// same array that was written above.
			addProtectionFile(manifestData, pfcInfo);

			// Written last because addMarkups and the DMS branch above add entries to the property
			// table.
			addProperty(pfcInfo);

		} catch (Exception e) {
			getLogger().error("Can't create package file.", e);
			// getPackageFile, the other cleanup path, can never run when the constructor throws,
			// so encrypted temp files are removed here.
			deleteTempFiles();
			throw new IllegalStateException("Can't create package file.", e);
		}
	}

	/**
	 * Builds the CSI_ACCESSCONTROL data: the crypto info, a manifest hash when the package has a
	 * password, an optional expiry date, and a hash of each password-protected markup's plaintext.
	 */
	private byte[] getProtectionData(byte[] manifestData,
			PackageFileCryptoInfo pfcInfo) throws IOException,
			NoSuchAlgorithmException {

		AccessControlInfo aci = new AccessControlInfo();
		aci.setCryptoInfo(pfcInfo);

		if (packageInfo.getPassword() != null) {
			aci.setBaseFileProtectionData(Crypto.hash(manifestData, pfcInfo
					.getHashSpec()));
		}

		Date expiryDate = packageInfo.getExpiryDate();
		if (expiryDate != null) {
			aci.setExpiryDate(expiryDate);
		}

		// A markup gets a hash only if it has both a password and data; a password entry with no
		// data is skipped.
		HashMap markupPasswords = packageInfo.getMarkupPasswords();
		if (markupPasswords != null) {
			Iterator it = markupPasswords.entrySet().iterator();
			if (it != null) {
				while (it.hasNext()) {
					String markupName = (String) ((Map.Entry) it
							.next()).getKey();
					byte[] data = packageInfo.getMarkupData(markupName);
					if (data != null) {
						aci.addMarkupProtectionData(markupName, Crypto.hash(
								data, pfcInfo.getHashSpec()));
					}
				}
			}
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);
		aci.save(bos);
		// Closing flushes the buffered stream into baos; calling toByteArray before this could
		// miss buffered bytes.
		bos.close();

		return baos.toByteArray();
	}

	private void addProtectionFile(byte[] manifestData,
			PackageFileCryptoInfo pfcInfo) throws IOException,
			NoSuchAlgorithmException {
		byte[] protectionData = getProtectionData(manifestData, pfcInfo);
		ByteArrayInputStream accessControlInputStream = new ByteArrayInputStream(
				protectionData);
		// This stream is always stored without a cipher, even when the package has a password.
		poiFileSystem.createDocument(accessControlInputStream, "CSI_ACCESSCONTROL");

	}

	/**
	 * Gets the package file as a byte array.
	 * 
	 * @return the package file data
	 */
	public byte[] getPackageFileData() {

		byte[] b = null;

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Produces a gzip-compressed file system, unlike getPackageFile, which writes it
			// uncompressed. Temp files are not deleted here.
			GZIPOutputStream gos = new GZIPOutputStream(bos);
			poiFileSystem.writeFilesystem(gos);
			// finish writes the gzip trailer; bytes taken before it would be an incomplete
			// archive.
			gos.finish();
			gos.close();

			b = bos.toByteArray();
		} catch (IOException e) {
			getLogger().error("Exception when get package file data: ", e);
		}

		return b;
	}

	/** Save package file data to local and return file path
	 * @param dest - desation file path, if the value is null, then create and use a default file
	 * @param tempFile - use to create a default desation file if dest is null
	 * @return String - package file path if success, otherwise null
	 */
	public String getPackageFile(String dest, String tempFile) {
		
		String filePath = dest;

		// if given dist name is null, get a default one
		if (filePath == null) {
			filePath = getLocalFile(tempFile);
			if (filePath == null) {
				// fail to get a local file for package file
				getLogger().error("Can not create a local file for saving package file");
			}
		}
		
		try {
			if (!FileUtil.isValidFilePath(filePath))
				throw new IOException("Invalid access to destination file:" + filePath);
			
			FileOutputStream fos = new FileOutputStream(filePath);
			poiFileSystem.writeFilesystem(fos);
			fos.close();
			
		} catch (IOException e) {
			getLogger().error("Exception when writing package file data to local file: " + e);
			filePath = null;
		}
		finally{
			deleteTempFiles();
		}
		
		return filePath;
	}
	
	private void deleteTempFiles() {
		if (tempFiles != null) {
			for (int i = 0; i<tempFiles.size(); i++) {
				String fileName = (String)tempFiles.get(i);
				File f = new File(fileName);
				// Only paths that FileUtil accepts are deleted; others are left in place.
				if (FileUtil.isValidFile(f)) {
					if(f.exists())
						f.delete();
				}
			}
		}
	}

	/**
	 * Gets a local file for a path.
	 * 
	 * @param path
	 *            The path to base the name of the local file on
	 * @return The local file's path
	 */
	private String getLocalFile(String path) {
		// The new file goes in the same directory as the given path, e.g. "/tmp/a.pdf" gives
		// "/tmp/" plus a hex unique name.
		File source = new File(path);
		File dest = new File(source.getParent(), getUniqueName());
		return dest.getAbsolutePath();
	}

	/**
	 * Adds base file to package.
	 * 
	 * @param pfcInfo
	 *            The crypto info object
	 */
	private void addBaseFile(PackageFileCryptoInfo pfcInfo) throws IOException,
			GeneralSecurityException {

		String filePath = packageInfo.getBaseFile();
		// The name is taken even when the base file is not embedded, so the manifest entry still
		// carries a unique name.
		String uniqueName = getUniqueName();

		// Add document only when base file is embeded
		if (packageInfo.isBaseFileIncluded()) {
			addDocument(filePath, uniqueName, createBaseCipher(pfcInfo));
		}

		// Add base file entry
		DocID baseFileDocID = packageInfo.getBaseFileDocID();
		String fileName = getFileName(baseFileDocID);

		// Add the base file property
		addFileProperty(0, fileName, packageInfo
				.getBaseFileProperty());

		// The entry is added whether or not the content is embedded; lastModified is 0 when the
		// local file does not exist.
		PackageFileManifest.FileEntry entry = addFileEntry(0, uniqueName,
				fileName, new File(filePath).lastModified());

		//add its docID to fileEntry
		entry.setDocID(baseFileDocID);

		getLogger().debug("Added the base file to package: " + filePath);
	}

	/**
	 * Gets the base cipher.
	 * 
	 * @param pfcInfo
	 *            The crypto info object
	 * @return The base cipher
	 */
	private PackageFileCipher createBaseCipher(PackageFileCryptoInfo pfcInfo) {
		// With no package password this returns null and callers store the content unencrypted.
		PackageFileCipher cipher = null;
		byte[] password = packageInfo.getPassword();
		if (password != null) {
			cipher = new PackageFileCipher(password, pfcInfo);
		}
		return cipher;
	}

	/*
	 * Gets the file name based on the DocID
	 */
	private String getFileName(DocID docID) {

		if (docID == null) {
			return null;
		}
		
		// DMS names are kept whole. Other names are cut after the last "/" or "\", e.g.
		// "C:\docs\a.dwg" gives "a.dwg"; with no separator the index is 0 and the name is
		// unchanged.
		if (docID.isDMS()) {
			return docID.getDocName();
		}

		String docName = docID.getDocName();
		if (docName == null)
			return null;

		int i = docName.lastIndexOf("/");
		int j = docName.lastIndexOf("\\");
		int index = Math.max(i, j) + 1;
		if (index > 0) {
			return docName.substring(index);
		}

		return docName;
	}

	/**
	 * Adds a document to the package file.
	 * 
	 * @param data
	 *            the document's data
	 * @param uniqueName
	 *            the unique name of the document
	 * @param cipher
	 *            the package file cipher
	 */
	private void addDocument(byte[] data, String uniqueName,
			PackageFileCipher cipher) throws IOException,
			GeneralSecurityException {
		InputStream is = new ByteArrayInputStream(data);
		if (cipher != null) {
			is = cipher.getCipherInputStream(Cipher.ENCRYPT_MODE, is);
		}
		poiFileSystem.createDocument(is, uniqueName);
		is.close();
	}

	/**
	 * Adds a document to the package file.
	 * 
	 * @param filePath
	 *            The file path of the document
	 * @param uniqueName
	 *            The unique name of the document
	 * @param cipher
	 *            The package file cipher
	 */
	private void addDocument(String filePath, String uniqueName,
			PackageFileCipher cipher) throws IOException,
			GeneralSecurityException {

		// POIFS is given the document size up front, taken from the file length, so an encrypted
		// file is written to disk first and that copy's length is used, not the plaintext length.
		String tmpFilePath = filePath;
		if (cipher != null) {
			tmpFilePath = encryptFile(tmpFilePath, cipher);
		}
		
		if(!FileUtil.hasExistingParentDirectory(tmpFilePath) || !FileUtil.isValidFilePath(tmpFilePath))
			throw new IOException("Invalid access to local file:" + tmpFilePath);

		
		final File file = new File(tmpFilePath);

		// This runs during writeFilesystem, not now, so the file must still exist and be unchanged
		// when the package is written.
		POIFSWriterListener pwl = new POIFSWriterListener() {
			public void processPOIFSWriterEvent(POIFSWriterEvent event) {
				try {
					OutputStream ostream = event.getStream();
					InputStream istream = new FileInputStream(file);

					int totalBytesRead = 0;
					int limit = event.getLimit();
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					// Copies until end of file; the declared size is the length measured at
					// creation, so the file must not change in between.
					while (totalBytesRead <= limit && bytesRead >= 0) {
						bytesRead = istream.read(buffer);
						if (bytesRead > 0) {
							ostream.write(buffer, 0, bytesRead);
							totalBytesRead += bytesRead;
						}
					}
					istream.close();
				} catch (IOException ex) {
					getLogger().error("Error when writing document using POIFSWriterListener: ", ex);
				}
			}
		};

		// The size is cast to int, so the file must be under 2 GiB.
		poiFileSystem.createDocument(uniqueName, (int) (file.length()), pwl);

	}

	/**
	 * extrapolate file name from the given path.
	 * 
	 * @param filePath
	 *            The file path
	 * @return file name
	 */
	private String getFileName(String filePath) {
		int i = filePath.lastIndexOf("/");
		int j = filePath.lastIndexOf("\\");
		int index = Math.max(i, j) + 1;
		return filePath.substring(index);
	}

	/**
	 * Copies in the given file to the local directory and encrypt it.
	 * 
	 * @param filePath
	 *            The file to be read.
	 * @param cipher
	 *            The cipher used in encrypting.
	 * @return the encrypted file path.
	 */
	private String encryptFile(String filePath, PackageFileCipher cipher)
			throws IOException, GeneralSecurityException {

		// tempDirectory is joined without a separator, so it must end with one, e.g. "/tmp/" +
		// "a.dwg" + ".en" gives "/tmp/a.dwg.en".
		String encFilePath = tempDirectory + getFileName(filePath) + ".en";

		if (tempFiles == null) {
			tempFiles = new ArrayList();
		}
		// Registered before the file is written, so a copy left by a failure part-way through is
		// still deleted.
		tempFiles.add(encFilePath);
		
		InputStream is = cipher.getCipherInputStream(Cipher.ENCRYPT_MODE, new FileInputStream(
				filePath));
		FileOutputStream fos = new FileOutputStream(encFilePath);
		IOUtil.copyTo(is, fos);
		fos.close();
		is.close();
		return encFilePath;
	}

	/**
	 * Adds a metafile to the package file.
	 * 
	 * @param pfcInfo
	 *            the crypto info object
	 */
	private void addMetafile(PackageFileCryptoInfo pfcInfo) throws IOException,
			GeneralSecurityException {
		String metaFilePath = packageInfo.getMetafile();
		if (metaFilePath == null) {
			return;
		}
		File file = new File(metaFilePath);
		String uniqueName = getUniqueName();
		addDocument(metaFilePath, uniqueName, createBaseCipher(pfcInfo));
		addFileEntry(4, uniqueName, Cache.CSI_METAFILE_CACHE, file.lastModified());
	}

	/**
	 * Adds internal resource files to the package file.
	 * 
	 * @param pfcInfo
	 *            the crypto info objec
	 */
	private void addResourceFiles(PackageFileCryptoInfo pfcInfo)
			throws IOException, GeneralSecurityException {

		// Get resource files info
		PAN_RESOURCEINFO[] infos = packageInfo.getResources();

		// Resources are packaged only when the base file itself is embedded.
		if (infos == null || infos.length == 0 ||!packageInfo.isBaseFileIncluded()) {
			return;
		}
		
		// this list is to avoid to add multiple times for a same file
		ArrayList addedResourceFile = new ArrayList();

		for (int i = 0; i < infos.length; i++) {
			ResourceFile[] files = infos[i].getResolvedFiles();
			for (int j = 0; j < files.length; j++) {

				// only add the found files, not excluded files
				if (files[j].isResourceExcluded() ) continue;
				String filePath = files[j].getServerResolvedPath(); 
				
				// The server-resolved path is preferred, with the resolved path as a fallback.
				if (filePath == null)
					filePath = files[j].getResolvedPath();
				File file = new File(filePath);
				// Duplicates are detected by file name alone, so a later resource with the same
				// name in another directory is skipped.
				if (file.exists() && !addedResourceFile.contains(file.getName())) {
					String uniqueName = getUniqueName();
					addDocument(filePath, uniqueName,
							createBaseCipher(pfcInfo));
					addedResourceFile.add(file.getName());
					PackageFileManifest.FileEntry fe = addFileEntry(2, uniqueName,
							file.getName(), file.lastModified());
					fe.setResourceType(infos[i].getType());
					// The resolved path recorded is the resource info's, not that of the
					// individual file.
					fe.setResolvedPath(infos[i].getResolvedPath());
				}
			}
		}
	}

	/**
	 * Adds the markups to the package file.
	 * 
	 * @param pfcInfo
	 *            the crypto info object
	 */
	private void addMarkups(PackageFileCryptoInfo pfcInfo) throws Exception,
			GeneralSecurityException {

		Property[] markupPro = packageInfo.getMarkupList();
		if (markupPro != null) {
			for (int i = 0; i < markupPro.length; i++) {
				// Add "Original" flag for all mark-ups.
				String markupName = markupPro[i].getSinglePropertyValue("CSI_DocName");
				// Builds a new property with "Original" appended; the one held by packageInfo is
				// not modified.
				Property p = addOriginalProperty(markupPro[i]);

				// Add property file info
				property.addPropertyEntry(1, markupName, p);

				// Add the markup document
				String uniqueName = getUniqueName();
				byte[] data = packageInfo.getMarkupData(markupPro[i]);
				// markupName, taken from CSI_DocName, is also the key into the markup password
				// map.
				addMarkupStream(markupName, data, uniqueName, pfcInfo);

				// Add the file entry
				addFileEntry(1, uniqueName, markupName, -1);

				getLogger().debug("Added the markup to package: " + markupName);
			}
		}
	}

	/**
	 * Adds a markup stream to the package file.
	 * 
	 * @param markupName
	 *            the markup name
	 * @param data
	 *            the markup's data
	 * @param uniqueName
	 *            the markup's unique name
	 * @param pfcInfo
	 *            the crypto info object
	 */
	private void addMarkupStream(String markupName, byte[] data,
			String uniqueName, PackageFileCryptoInfo pfcInfo)
			throws IOException, GeneralSecurityException {

		// Markup data is encrypted twice: first with the markup password, then with the package
		// password. A reader must decrypt in the reverse order.
		PackageFileCipher pfCipher = createMarkupCipher(markupName, pfcInfo);
		PackageFileCipher baseCipher = createBaseCipher(pfcInfo);
		InputStream is = new ByteArrayInputStream(data);
		if (pfCipher != null) {
			is = pfCipher.getCipherInputStream(Cipher.ENCRYPT_MODE, is);
		}
		if (baseCipher != null) {
			is = baseCipher.getCipherInputStream(Cipher.ENCRYPT_MODE, is);
		}
		poiFileSystem.createDocument(is, uniqueName);
		is.close();
	}

	/**
	 * Creates a cipher for a markup.
	 * 
	 * @param markupName
	 *            the markup's name
	 * @param pfcInfo
	 *            the crypto info object
	 * @return the package file cipher
	 */
	private PackageFileCipher createMarkupCipher(String markupName,
			PackageFileCryptoInfo pfcInfo) {
		HashMap markupPasswords = packageInfo.getMarkupPasswords();
		PackageFileCipher cipher = null;
		if (markupPasswords != null) {
			byte[] password = (byte[]) markupPasswords.get(markupName);
			if (password != null) {
				cipher = new PackageFileCipher(password, pfcInfo);
			}
		}
		return cipher;
	}

	/**
	 * Append an Original property to the property passed-in.
	 * 
	 * @param p
	 *            the property object
	 * @return the modified property object
	 */
	private Property addOriginalProperty(Property p) {

		Property[] children = p.getChildren();
		
		// One extra slot for the "Original" child, e.g. 2 children give a 3-element array with
		// "Original" last; null children give a single-element array.
		Property[] newChildren = new Property[(children != null ? children.length : 0) + 1];
		if (null != children)
			System.arraycopy(children, 0, newChildren, 0, children.length);
		Property orig = new Property("Original", "true");
		newChildren[newChildren.length - 1] = orig;

		Property newp = new Property(p.getName(), p.getValues(), newChildren);

		return newp;
	}

	/**
	 * Adds a markup policy to the package file.
	 * 
	 * @param pfcInfo
	 *            the crypto info object
	 */
	private void addMarkupPolicy(PackageFileCryptoInfo pfcInfo)
			throws IOException, GeneralSecurityException {

		Property prop = packageInfo.getMarkupPolicy();
		if (prop == null) {
			return;
		}

		String markupPolicy = prop.getValue();
		if (markupPolicy != null) {
			String uniqueName = getUniqueName();

			// create markup policy to document
			addDocument(prepareByteArrayForTextContent(markupPolicy), uniqueName,
					createBaseCipher(pfcInfo));
			addFileEntry(6, uniqueName, "MarkupPolicy", -1);
		}
	}

	/**
	 * Adds an intell-stamp definition and intell-stamp image files.
	 * 
	 * @param pfcInfo
	 *            The crypto info object
	 */
	private void addIntelliStamp(PackageFileCryptoInfo pfcInfo)
			throws IOException, GeneralSecurityException {
		// Add intell-stamp definition
		addIntelliStampDefinition(pfcInfo);

		// Add intell-stamp images
		addIntelliStampImages(pfcInfo);
	}

	private byte[] prepareByteArrayForTextContent(String textContent) {
		PrintWriter pw = null;
		byte[] b = null;
		try {
			ByteArrayOutputStream stroutput = new ByteArrayOutputStream();
			BufferedOutputStream imgstream = new BufferedOutputStream(stroutput);

			// Text is encoded by PackageFile for format version 3, the same version as the
			// manifest and properties.
			pw = PackageFile.getPrintWriterForTextContent(imgstream, 3);

			pw.print(textContent);

			// flush the pw, imgstream and stroutput
			pw.flush();
			imgstream.flush();
			stroutput.flush();

			pw.close();
			imgstream.close();
			stroutput.close();
			// ByteArrayOutputStream keeps its bytes after close, so reading them here is still
			// valid.
			b = stroutput.toByteArray();
		} catch (IOException ioe) {
			return null;
		}

		return b;
	}

	/**
	 * Adds an intell-stamp definition to the package file.
	 * 
	 * @param pfcInfo
	 *            The crypto info object
	 */
	private void addIntelliStampDefinition(PackageFileCryptoInfo pfcInfo)
			throws IOException, GeneralSecurityException {

		Property prop = packageInfo.getIntelliStampDefinition();
		if (prop == null) {
			return;
		}
		String intelliStampDef = prop.getValue();
		if (intelliStampDef != null) {
			String uniqueName = getUniqueName();

			// create intell-stamp definition document
			addDocument(prepareByteArrayForTextContent(intelliStampDef), uniqueName,
					createBaseCipher(pfcInfo));
			addFileEntry(7,
					uniqueName, "IntelliStampDefinition",
					-1);
		}
	}

	/**
	 * Adds intell-stamp images to the package file.
	 * 
	 * @param pfcInfo
	 *            The crypto info object
	 */
	private void addIntelliStampImages(PackageFileCryptoInfo pfcInfo)
			throws IOException, GeneralSecurityException {
		Iterator imageNames = packageInfo.getIntelliStampImageNames();
		if (imageNames == null) {
			return;
		}
		while (imageNames.hasNext()) {
			String imageName = (String) imageNames.next();
			String imageFileName = packageInfo
					.getIntelliStampImageFile(imageName);
			String uniqueName = getUniqueName();
			addDocument(imageFileName, uniqueName, createBaseCipher(pfcInfo));
			addFileEntry(8,
					uniqueName, imageName, -1);
			getLogger().debug(
					"Added the intell-stamp image file to package: "
							+ imageName);
		}
	}

	/**
	 * Adds a rendition file to the package file.
	 * 
	 * @param pfcInfo
	 *            the crypto info object
	 */
	private void addRendition(PackageFileCryptoInfo pfcInfo) throws IOException,
			GeneralSecurityException {

		String rendition = packageInfo.getRendition();

		if (rendition == null)
			return;

		File file = new File(rendition);
		String uniqueName = getUniqueName();
		addDocument(rendition, uniqueName, createBaseCipher(pfcInfo));

		addFileEntry(3, uniqueName, getRenditionFileName(), file
				.lastModified());
		
		if (tempFiles == null) {
			tempFiles = new ArrayList();
		}
		// The rendition file itself, not a copy, is registered, so it is deleted after the package
		// is written.
		tempFiles.add(rendition);
	}

	private String getRenditionFileName() {
		String format = packageInfo.getRenditionFormat();
		String baseFile = getFileName(packageInfo.getBaseFileDocID());
		// The suffix is "PDF" only for "PCVC_PDF", otherwise "TIFF", e.g. "a.dwg PDF". The format
		// must be non-null whenever a rendition is set.
		return baseFile
				+ " "
				+ (format.equals("PCVC_PDF") ? "PDF"
						: "TIFF");
	}

	/**
	 * Gets the manifest data.
	 * 
	 * @return the manifest data
	 */
	private byte[] getManifestData() throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);
		manifest.write(bos);
		bos.flush();
		bos.close();
		return baos.toByteArray();
	}

	/**
	 * Adds the property information document to the package file.
	 * 
	 * @param pfcInfo
	 *            The crypto info object
	 */
	private void addProperty(PackageFileCryptoInfo pfcInfo) throws IOException,
			GeneralSecurityException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);
		property.write(bos);
		bos.flush();
		bos.close();
		byte[] propertyData = baos.toByteArray();
		addDocument(propertyData,
				"CSI_PROPERTY", createBaseCipher(pfcInfo));
		getLogger().debug("Added the manifest to the package file");

	}

	/**
	 * Adds the file property information.
	 * 
	 * @param typeCode
	 *            The file's type code
	 * @param fileName
	 *            The file's name
	 * @param prop
	 *            The property object
	 */
	private void addFileProperty(int typeCode, String fileName, Property prop) {
		if (prop != null) {
			property.addPropertyEntry(typeCode, fileName, prop);
		}
	}

	/**
	 * Creates a file entry and adds it to the manifest.
	 * 
	 * @param typeCode
	 *            The type code of the file
	 * @param uniqueName
	 *            The unique name of the file
	 * @param fileName
	 *            the file's name
	 * @param dateEntryModified
	 *            the date the file was modified
	 * @return the file entry
	 */
	private PackageFileManifest.FileEntry addFileEntry(int typeCode, String uniqueName,
			String fileName, long dateEntryModified) {
		PackageFileManifest.FileEntry entry = new PackageFileManifest.FileEntry(typeCode, uniqueName, fileName,
				dateEntryModified);
		manifest.addFileEntry(entry);
		return entry;
	}

}
