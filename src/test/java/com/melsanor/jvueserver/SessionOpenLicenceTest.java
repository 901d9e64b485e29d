package com.melsanor.jvueserver;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.Authorization;
import com.melsanor.core.GUIElement;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.ObjectID;
import com.melsanor.core.Property;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Decrypter;
import com.melsanor.util.Encrypter;
import com.melsanor.vueaction.dialogs.AuthorizationDialog;
import com.melsanor.vueconnection.ServerControl;
import com.melsanor.vueframe.FrameFixture;
import com.melsanor.vueframe.UsernamePasswordObtainer;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** A client logs in through the JAAS authenticator, then its session is refused on the wire for want of a licence; a DMS log-in is asked in the viewer. */
class SessionOpenLicenceTest {

	/** Credentials of a type the server does not take are refused by the class's name. */
	@Test
	void credentialsOfAnotherTypeAreRefused() throws Exception {
		ServerFixture server = ServerFixture.get();
		ObjectID master = (ObjectID) server.call(null, "init");
		ByteArrayOutputStream credentials = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(credentials)) {
			out.writeObject(new int[0]);
		}
		Encrypter.getEncrypter().setPublicKey(Decrypter.getDecrypter().getPublicKey());

		Object answer = server.call(master, "sessionOpen", "guest", "osuser", "clienthost", null, null,
			new Hashtable<String, String>(), Encrypter.getEncrypter().encrypt(credentials.toByteArray()));

		assertTrue(((VueRemoteException) answer).getMessage().endsWith("failed:  [I; Invalid Credentials Type. Expecting byte[][] or Object[]{String, char[]}"));
	}

	/** Credentials sent as a two-dimensional byte array are read and handed to the authenticator. */
	@Test
	void byteArrayCredentialsReachTheAuthenticator() throws Exception {
		ServerFixture server = ServerFixture.get();
		ObjectID master = (ObjectID) server.call(null, "init");
		ByteArrayOutputStream credentials = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(credentials)) {
			out.writeObject(new byte[][] { { 1, 2 } });
		}
		Encrypter.getEncrypter().setPublicKey(Decrypter.getDecrypter().getPublicKey());

		Object answer = server.call(master, "sessionOpen", "guest", "osuser", "clienthost", null, null,
			new Hashtable<String, String>(), Encrypter.getEncrypter().encrypt(credentials.toByteArray()));

		assertEquals("Credentials Object is invalid type.", ((VueRemoteException) answer).getMessage());
	}

	/** The user name and password typed in the obtainer's dialog pass the server's JAAS login. */
	@Test
	void userLogsInWithNameAndPasswordThenIsRefusedForWantOfALicence() throws Exception {
		FrameFixture viewer = new FrameFixture();
		UsernamePasswordObtainer obtainer = new UsernamePasswordObtainer();
		obtainer.setFrame(viewer.frame);
		ServerControl control = new ServerControl();
		control.setCredentialObtainer(obtainer);
		control.setHost("socket://127.0.0.1:" + ServerFixture.get().socketPort);
		control.connect();
		control.setUser("guest");
		FutureTask<Void> open = new FutureTask<>(() -> {
			control.sessionOpen();
			return null;
		});
		new Thread(open).start();

		answer("alice", "s3cret");
		ExecutionException refused = assertThrows(ExecutionException.class, () -> open.get(20, TimeUnit.SECONDS));
		assertEquals("ERROR_LICENSEOVERLOAD", refused.getCause().getMessage());
		control.disconnect();
		viewer.close();
	}

	/** A DMS that asks for a log-in waits in the viewer's prompt until OK, and gets what the user typed. */
	@Test
	void dmsLogInPromptWaitsForTheUsersAnswer() throws Exception {
		FrameFixture viewer = new FrameFixture();
		FutureTask<Authorization> asked = new FutureTask<>(() -> viewer.frame.authorize(new GUIElement[] {
			new GUIElementEdit("Username", "USERNAME", "", false) }));
		new Thread(asked).start();

		answer("bob");
		Property entry = asked.get(20, TimeUnit.SECONDS).getEntries()[0];
		assertEquals("Username=bob", entry.getName() + "=" + entry.getValue());
		viewer.close();
	}

	/** Types the values into the fields of the log-in dialog once it shows, and presses OK. */
	private static void answer(String... values) throws Exception {
		AuthorizationDialog dialog = FrameFixture.shown(AuthorizationDialog.class);
		FrameFixture.onEdt(() -> {
			List<JTextField> fields = fields(dialog, new ArrayList<>());
			for (int i = 0; i < values.length; i++) {
				fields.get(i).setText(values[i]);
			}
			return null;
		});
		FrameFixture.click(dialog, 0);
	}

	private static List<JTextField> fields(Container container, List<JTextField> found) {
		for (Component c : container.getComponents()) {
			if (c instanceof JTextField) {
				found.add((JTextField) c);
			} else if (c instanceof Container) {
				fields((Container) c, found);
			}
		}
		return found;
	}
}
