/*
 * Builds a password-protected pack from a three-byte base file and checks it two ways. The first
 * test drives a viewer frame whose local server, on each fileOpen, hands any authorization it
 * carries to the package file manager and then asks for the base file, so a wrong password must
 * bring the dialog back and the right one must open the pack. The second extracts the pack
 * directly with the right password, deletes its one markup, and checks that a fresh extraction
 * into another directory still succeeds.
 */
package com.melsanor.jvueserver.packagefile;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.Authorization;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.Cache;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.util.Crypto;
import com.melsanor.vueaction.dialogs.AuthorizationDialog;
import com.melsanor.vueframe.FrameFixture;
import com.melsanor.vueframe.LocalServer;
import com.melsanor.vuelink.io.Base64;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A mobile pack with a password opened in the viewer: the server's package file manager asks for
 * the password until the right one is given.
 */
class PackageFilePasswordTest {

	@TempDir
	Path dir;

	@Test
	void aWrongPasswordIsAskedAgain() throws Exception {
		File base = Files.write(dir.resolve("plan.dwg"), new byte[] { 1, 2, 3 }).toFile();
		PackageFileInfo info = new PackageFileInfo();
		info.setBaseFile(base.getPath());
		info.setBaseFileIncluded(true);
		info.setBaseFileDocID(new DocID(base.getPath()));
		// the password as the viewer's dialog sends it: hashed as the pack tells
		info.setPassword(Crypto.hash(Crypto.toByteArray("right".toCharArray()), info.getCryptoInfo().getHashSpec()));
		// The pack is written into the temp directory; its path is what the stubbed cache hands
		// back below.
		String pack = new PackageFileCreator(info, dir.toString()).getPackageFile(dir.resolve("plan.avp").toString(), null);
		Path extracted = Files.createDirectory(dir.resolve("extracted"));
		// The proxy answers getLocalName with the pack just built and every other call with the
		// extraction directory plus a separator, so the manager reads this pack and extracts into
		// that directory.
		Cache cache = (Cache) Proxy.newProxyInstance(Cache.class.getClassLoader(), new Class<?>[] { Cache.class },
				(proxy, method, args) -> method.getName().equals("getLocalName") ? pack : extracted + File.separator);
		// The settings come from a properties file holding only jvueserver.direct.enable=true.
		PackageFileManagerImpl packs = new PackageFileManagerImpl(cache,
				new JVueSettings(Files.write(dir.resolve("jvueserver.properties"), "jvueserver.direct.enable=true".getBytes()).toString()));
		SessionID session = new SessionID(1);

		// the server opens a pack as its file download and package data source do
		FrameFixture fixture = new FrameFixture(new LocalServer() {
			@Override
			public Object exec(String method, DocID docId, Object[] args) throws VueRemoteException {
				// Only fileOpen is intercepted; the manager is asked for the base file before the
				// default handling runs, so a manager failure ends the open.
				if (method.equals("fileOpen")) {
					try {
						// With no authorization in args[0] the manager is asked without one, so
						// the pack's password is still missing.
						if (args[0] != null)
							packs.setAuthorization(session, docId, (Authorization) args[0]);
						packs.getBaseFile(session, docId.getOriginalUrl());
					} catch (DMSRemoteException e) {
						// The DMS exception is tagged with the document and rethrown as is; the
						// second password prompt in this test rests on it reaching the viewer.
						e.setDMSDocID(docId);
						throw e;
					} catch (RemoteException e) {
						// Other remote failures are wrapped so exec keeps its declared exception
						// type.
						throw new VueRemoteException("Failed to get base file", e);
					}
				}
				return super.exec(method, docId, args);
			}
		});
		try {
			FrameFixture.onEdt(() -> fixture.frame.getVueController().setFile(new DocID("plan.avp"), true, true, true));
			// The wrong password must lead to a second dialog; if the pack opened or the open
			// failed instead, the next enter would find no dialog to fill.
			enter("wrong");
			enter("right");
			// Waits until the bean reports the pack as its file and has file info for it.
			FrameFixture.await(() -> "plan.avp".equals(fixture.bean().getFile()) && fixture.bean().getFileInfo() != null);
		} finally {
			fixture.close();
			// The manager is an exported remote object; forced unexport frees it even if a call is
			// still pending.
			UnicastRemoteObject.unexportObject(packs, true);
		}
	}

	@Test
	void theRightPasswordStillOpensThePackAfterAMarkupIsDeleted() throws Exception {
		File base = Files.write(dir.resolve("plan.dwg"), new byte[] { 1, 2, 3 }).toFile();
		PackageFileInfo info = new PackageFileInfo();
		info.setBaseFile(base.getPath());
		info.setBaseFileIncluded(true);
		info.setBaseFileDocID(new DocID(base.getPath()));
		byte[] password = Crypto.hash(Crypto.toByteArray("right".toCharArray()), info.getCryptoInfo().getHashSpec());
		info.setPassword(password);
		Property markup = new Property("Markup", new Property[] { new Property("CSI_DocName", "redline") });
		info.setMarkupList(new Property[] { markup });
		info.setMarkupData(markup, new byte[] { 7, 8, 9 });
		String pack = new PackageFileCreator(info, dir.toString()).getPackageFile(dir.resolve("plan.avp").toString(), null);
		// The authorization carries the hashed password in Base64 under the property name
		// password, the form the manager reads from the viewer.
		Authorization right = new Authorization(new Property[] { new Property("password", Base64.encode(password, -1)) });

		PackageFile file = new PackageFile(pack, Files.createDirectory(dir.resolve("first")) + File.separator, right);
		assertEquals(PackageFile.PKG_EXTRACT_SUCCESS, file.extract());
		assertTrue(file.init());
		assertTrue(file.deleteMarkup(markup));

		// the pack opened afresh, as by another session
		PackageFile again = new PackageFile(pack, Files.createDirectory(dir.resolve("again")) + File.separator, right);
		assertEquals(PackageFile.PKG_EXTRACT_SUCCESS, again.extract());
	}

	/** Types the password into the dialog that asks for it and clicks OK. */
	private static void enter(String password) throws Exception {
		AuthorizationDialog dialog = FrameFixture.shown(AuthorizationDialog.class);
		FrameFixture.onEdt(() -> {
			FrameFixture.find(dialog, JPasswordField.class).get(0).setText(password);
			return null;
		});
		FrameFixture.click(dialog, 0);
	}
}
