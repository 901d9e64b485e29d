package com.melsanor.clbaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.clbaction.dialogs.AddUserDialog;
import com.melsanor.clbaction.dialogs.ChatDialog;
import com.melsanor.clbaction.dialogs.CountdownDialog;
import com.melsanor.clbaction.dialogs.InitiateSessionDialog;
import com.melsanor.clbaction.dialogs.UserTableModel;
import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.CollaborationStateListener;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.dialogs.VuePlainDialog;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.jvueserver.collaboration.CollaborationManager;
import com.melsanor.jvueserver.connection.ConnectionManager;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.util.FeatureTable;
import com.melsanor.vueframe.FrameFixture;
import com.melsanor.vueframe.LocalServer;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Collaboration between viewer windows, behind the licence with the collaboration and markup
 * features allowed as a licensed session allows them. The windows' collaboration calls go, as
 * VCETConnection passes them and through object streams as over the socket, to one
 * CollaborationManager built as JVueServer.initCollaboration builds it; carol is made directly with
 * the server classes.
 */
class CollaborationTest {

	private final List<FrameFixture> windows = new ArrayList<>();
	private CollaborationManager manager;

	@BeforeAll
	static void licence() {
		byte[] marks = new byte[14];
		marks[7] = marks[9] = '_'; // collaboration, markups
		FeatureTable.getInstance().load(new byte[][] { marks, new byte[8] });
	}

	@AfterAll
	static void noLicence() {
		FeatureTable.getInstance().load(new byte[][] { new byte[0], new byte[0] });
	}

	@BeforeEach
	void server() throws Exception {
		File properties = File.createTempFile("jvueserver", ".properties");
		properties.deleteOnExit();
		try (ServerSocket free = new ServerSocket(0)) {
			Files.write(properties.toPath(), ("jvueserver.hostname=127.0.0.1\njvueserver.rmi.port=" + free.getLocalPort()).getBytes());
		}
		JVueSettings settings = new JVueSettings(properties.getPath());
		ConnectionManager connectionManager = new ConnectionManager(settings);
		manager = new CollaborationManager(settings, connectionManager);
		connectionManager.addCollaborationListener(manager);
		manager.init();
	}

	@AfterEach
	void close() throws Exception {
		for (FrameFixture w : windows) {
			FrameFixture.onEdt(() -> {
				w.frame.getVueController().setCollaborationEnabled(false);
				return null;
			});
			w.close();
		}
	}

	/**
	 * alice starts a session from Init Session, bob joins it through the COLLABORATION parameter
	 * and is taken to her document; a chat message to bob alone reaches bob and not carol; bob asks
	 * for control and alice grants it. The users tables show who is in the session, and the
	 * collaboration tool bar's buttons have their texts.
	 */
	@Test
	void aSessionStartedFromTheMenuIsJoinedChattedInAndHandedOver() throws Exception {
		FrameFixture alice = window("alice", null);
		alice.open("page.png");
		CollaborationSessionID id = start(alice);

		FrameFixture bob = window("bob", "join:CSI_ClbInternalSessionID=" + id.getSessionID());
		// the join, which the document-open job runs, opens alice's document on the event thread
		List<Boolean> openedOnEdt = new CopyOnWriteArrayList<>();
		bob.bean().getVueEventBroadcaster().addFileListener(e -> {
			if (e.getEvent() == 4) {
				openedOnEdt.add(SwingUtilities.isEventDispatchThread());
			}
		});
		FrameFixture.onEdt(() -> bob.frame.getVueController().setFile(new DocID("other.png"), true, true, true));
		CollaborationBean bobClb = bob.bean().getCollaborationBean();
		FrameFixture.await(() -> bobClb.isInSession() && "page.png".equals(bob.bean().getFile()));
		FrameFixture.await(() -> !openedOnEdt.isEmpty());
		assertFalse(openedOnEdt.contains(false), openedOnEdt.toString());
		User carol = manager.createNewUser(new User("carol"), false);
		assertNotNull(manager.joinSession(carol.getID(), id, null, false, -1));
		for (FrameFixture w : Arrays.asList(alice, bob)) {
			FrameFixture.await(() -> users(w).equals("[[alice, Yes, Host Controller ], [bob, Yes, ], [carol, Yes, ]]"));
		}
		assertEquals("[Request Control , Chat , Bold , Italic , Underline ]", edt(() -> labels((Container) find(alice.frame, "Collaboration"))).toString());

		alice.invoke("ClbActionChat", null);
		ChatDialog chat = (ChatDialog) field(alice.action("ClbActionChat"), "chatDialog");
		say(chat, "hello all", null);
		say(chat, "hello bob", "bob");
		FrameFixture.await(() -> chat(bob).contains("hello bob"));
		assertEquals("[hello all]", messages(carol).toString());

		bob.invoke("ClbActionRequestControl", null);
		FrameFixture.click(FrameFixture.shown(CountdownDialog.class), 0);
		for (FrameFixture w : Arrays.asList(alice, bob)) {
			FrameFixture.await(() -> users(w).equals("[[alice, Yes, Host ], [bob, Yes, Controller ], [carol, Yes, ]]"));
		}
	}

	/** alice finds bob, registered on the server, in the Online list of Init Session and invites him. */
	@Test
	void initSessionListsTheUsersOnlineToInvite() throws Exception {
		FrameFixture alice = window("alice", null);
		alice.open("page.png");
		manager.createNewUser(new User("bob"), false);
		start(alice, "bob");
		FrameFixture.await(() -> users(alice).equals("[[alice, Yes, Host Controller ], [bob, No, ]]"));
	}

	/**
	 * alice adds bob, registered on the server, to Init Session by typing his name in Add New; he
	 * is invited as the online bob.
	 */
	@Test
	void initSessionAddsByNameAUserWhoIsOnline() throws Exception {
		FrameFixture alice = window("alice", null);
		alice.open("page.png");
		manager.createNewUser(new User("bob"), false);
		alice.invokeLater("ClbActionInitSession", null);
		InitiateSessionDialog dialog = FrameFixture.shown(InitiateSessionDialog.class);
		// Add New waits in its own dialog for the name
		Method button = VuePlainDialog.class.getDeclaredMethod("getActionButton", int.class);
		button.setAccessible(true);
		SwingUtilities.invokeLater(((AbstractButton) edt(() -> button.invoke(dialog, 4)))::doClick);
		AddUserDialog add = FrameFixture.shown(AddUserDialog.class);
		edt(() -> ((CTextField) field(add, "nameField")).setText("bob"));
		FrameFixture.click(add, 0);
		edt(() -> ((CTextField) field(dialog, "subjectField")).setText("review"));
		FrameFixture.click(dialog, 0);
		FrameFixture.await(() -> users(alice).equals("[[alice, Yes, Host Controller ], [bob, No, ]]"));
	}

	/**
	 * alice invited bob, who is not in the session yet; a session update in which bob has joined
	 * meanwhile shows him in her users table as in the session.
	 */
	@Test
	void aSessionUpdateShowsAUserWhoJoinedMeanwhileAsInTheSession() throws Exception {
		FrameFixture alice = window("alice", null);
		alice.open("page.png");
		manager.createNewUser(new User("bob"), false);
		start(alice, "bob");
		FrameFixture.await(() -> users(alice).equals("[[alice, Yes, Host Controller ], [bob, No, ]]"));
		CollaborationBean clb = alice.bean().getCollaborationBean();
		CollaborationSessionInfo update = (CollaborationSessionInfo) copy(clb.getSessionInfo());
		User bob = update.getUsers()[1];
		bob.setLoggedOn(true);
		CheckPoint checkPoint = new CheckPoint();
		checkPoint.add(new RemoteStateEvent(0, bob.getID().getID(), new Object[] { update.getSessionID(), bob }));
		update.setCheckPoint(checkPoint);
		edt(() -> new CollaborationStateListener(clb).onSessionUpdate(update));
		FrameFixture.await(() -> users(alice).equals("[[alice, Yes, Host Controller ], [bob, Yes, ]]"));
	}

	/**
	 * Init Session with display options that allow Add and Add New but not Remove or Layer Color:
	 * Remove and Layer Color are greyed out, Add and Add New are not.
	 */
	@Test
	void initSessionGreysOutTheButtonsItsDisplayOptionsDisallow() throws Exception {
		FrameFixture alice = window("alice", null);
		alice.open("page.png");
		manager.createNewUser(new User("bob"), false);
		InitiateSessionDialog dialog = edt(() -> new InitiateSessionDialog(alice.frame));
		edt(() -> {
			dialog.setVueBean(alice.bean());
			dialog.setColors(null);
			dialog.setDisplayOptions(new Property("DisplayOptions", new Property[] { new Property("AllowAdd", "true"),
					new Property("AllowAddNew", "true"), new Property("AllowRemove", "false"), new Property("AllowLayerColor", "false") }));
			dialog.initUsers(alice.bean().getCollaborationBean().getActiveUsers());
		});
		SwingUtilities.invokeLater(dialog::show);
		FrameFixture.shown(InitiateSessionDialog.class);
		Method button = VuePlainDialog.class.getDeclaredMethod("getActionButton", int.class);
		button.setAccessible(true);
		List<Boolean> enabled = new ArrayList<>();
		for (int i = 2; i <= 5; i++) { // Add, Remove, Add New, Layer Color
			int n = i;
			enabled.add(edt(() -> ((AbstractButton) button.invoke(dialog, n)).isEnabled()));
		}
		FrameFixture.click(dialog, 1);
		assertEquals("[true, false, true, false]", enabled.toString());
	}

	/** bob, whose polling found nothing for longer than a poll interval, joins alice's session and gets her chat. */
	@Test
	void aUserIdleBeforeJoiningReceivesTheOthersEvents() throws Exception {
		FrameFixture alice = window("alice", null);
		alice.open("page.png");
		FrameFixture bob = window("bob", "join:CSI_ClbInternalSessionID=" + start(alice).getSessionID());
		FrameFixture.await(() -> bob.server.calls.stream().filter("clbGetRemoteEvents"::equals).count() >= 2);
		bob.open("page.png");
		FrameFixture.await(() -> bob.bean().getCollaborationBean().isInSession());
		edt(() -> ((ClbActionChat) alice.action("ClbActionChat")).sendMessage("hello bob", null));
		FrameFixture.await(() -> chat(bob).contains("hello bob"));
	}

	/** A document opened with collaboration on and no COLLABORATION parameter joins no session, with no failure. */
	@Test
	void openingWithNoSessionNamedJoinsNone() throws Exception {
		FrameFixture alice = window("alice", null);
		alice.open("page.png");
		assertTrue(alice.server.calls.contains("clbJoinSession"), alice.server.calls.toString());
		assertFalse(alice.server.calls.contains("failed clbJoinSession"), alice.server.calls.toString());
		assertFalse(alice.bean().getCollaborationBean().isInSession());
	}

	/**
	 * A window of the user as the viewer's first window, collaboration switched on as the viewer
	 * does at start, polling every fifth of a second.
	 */
	private FrameFixture window(String user, String collaboration) throws Exception {
		ClbServer server = new ClbServer();
		server.setUser(user);
		FrameFixture w = new FrameFixture(server);
		windows.add(w);
		Field parent = VueFrame.class.getDeclaredField("parentFrame");
		parent.setAccessible(true);
		parent.set(w.frame, null);
		if (collaboration != null) {
			w.frame.getApp().setValue("COLLABORATION", collaboration);
		}
		w.frame.getProfile().addInteger("Collaboration", "IdlePollingInterval", 200);
		w.frame.getProfile().addInteger("Collaboration", "ActivePollingInterval", 200);
		edt(w.frame::enableCollaboration);
		return w;
	}

	/**
	 * Starts a session on the window's document from Init Session, as its user does, inviting the
	 * users picked in its Online list, and gives its ID.
	 */
	private static CollaborationSessionID start(FrameFixture w, String... invited) throws Exception {
		w.invokeLater("ClbActionInitSession", null);
		InitiateSessionDialog dialog = FrameFixture.shown(InitiateSessionDialog.class);
		for (String user : invited) {
			edt(() -> ((JList<?>) field(dialog, "userList")).setSelectedValue(user, false));
			FrameFixture.click(dialog, 2);
		}
		edt(() -> ((CTextField) field(dialog, "subjectField")).setText("review"));
		FrameFixture.click(dialog, 0);
		CollaborationBean clb = w.bean().getCollaborationBean();
		FrameFixture.await(clb::isInSession);
		return clb.getSessionInfo().getSessionID();
	}

	/** The rows of the window's users table: name, in-session text and roles; none while the polling thread refills it. */
	private static String users(FrameFixture w) {
		return edt(() -> {
			UserTableModel model = (UserTableModel) field(w.action("ClbActionShowUsers"), "userTableModel");
			List<List<Object>> rows = new ArrayList<>();
			try {
				for (int r = 0; model != null && r < model.getRowCount(); r++) {
					rows.add(Arrays.asList(model.getValueAt(r, 0), model.getValueAt(r, 2), model.getValueAt(r, 3)));
				}
			} catch (RuntimeException refilled) {
				return "";
			}
			return rows.toString();
		});
	}

	/** Types the message in the chat and sends it to everyone, or to the user picked in its users list. */
	private static void say(ChatDialog chat, String message, String to) {
		edt(() -> {
			if (to != null) {
				((AbstractButton) field(chat, "selectedUsersButton")).doClick();
				Object users = field(chat, "usersAction");
				User[] listed = (User[]) field(users, "users");
				for (int i = 0; i < listed.length; i++) {
					if (listed[i].getName().equals(to)) {
						((CTable) field(users, "table")).select(i);
					}
				}
			}
			((CTextField) field(chat, "messageField")).setText(message);
			((AbstractButton) field(chat, "sendButton")).doClick();
		});
	}

	/** The text of the window's chat. */
	private static String chat(FrameFixture w) {
		return edt(() -> {
			Object dialog = field(w.action("ClbActionChat"), "chatDialog");
			return dialog == null ? "" : ((CTextComponent) field(dialog, "editor")).getText();
		});
	}

	/** The chat messages waiting for the user on the server. */
	private List<String> messages(User user) {
		List<String> texts = new ArrayList<>();
		for (RemoteEvent e : manager.getRemoteEvents(user.getID())) {
			if (e instanceof RemoteMessageEvent) {
				texts.add(((RemoteMessageEvent) e).getMessage());
			}
		}
		return texts;
	}

	private static Component find(Container c, String name) {
		for (Component child : c.getComponents()) {
			Component found = name.equals(child.getName()) ? child : child instanceof Container ? find((Container) child, name) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts of the container's buttons that have one. */
	private static List<String> labels(Container c) {
		List<String> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && !((AbstractButton) child).getText().isEmpty()) {
				found.add(((AbstractButton) child).getText());
			} else if (child instanceof Container) {
				found.addAll(labels((Container) child));
			}
		}
		return found;
	}

	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	private interface Step {
		void run() throws Exception;
	}

	private static void edt(Step step) {
		edt(() -> {
			step.run();
			return null;
		});
	}

	private static <T> T edt(Callable<T> call) {
		try {
			return FrameFixture.onEdt(call);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The server double, whose collaboration calls go to the manager; a call the manager fails is listed as failed. */
	private final class ClbServer extends LocalServer {
		@Override
		public Object exec(String method, DocID docId, Object[] args) throws VueRemoteException {
			if (!method.startsWith("clb")) {
				return super.exec(method, docId, args);
			}
			calls.add(method);
			try {
				return copy(clb(method, (Object[]) copy(args)));
			} catch (Exception e) {
				calls.add("failed " + method);
				throw e instanceof VueRemoteException ? (VueRemoteException) e : new VueRemoteException(method + " failed", e);
			}
		}
	}

	/** The call as VCETConnection makes it, with the user first. */
	private Object clb(String method, Object[] a) throws VueRemoteException {
		UserID user = a.length > 0 && a[0] instanceof UserID ? (UserID) a[0] : null;
		switch (method) {
			case "clbRegisterUser":
				return manager.createNewUser((User) a[0], (Boolean) a[1]);
			case "clbUnregisterUser":
				manager.unregisterUser(user);
				return null;
			case "clbGetActiveUsers":
				return manager.getActiveUsers();
			case "clbInitSession":
				return manager.initSession(user, (CollaborationSessionInfo) a[1], (byte[]) a[2]);
			case "clbJoinSession":
				return manager.joinSession(user, (CollaborationSessionID) a[1], (byte[]) a[2], (Boolean) a[3], (Integer) a[4]);
			case "clbRequestControl":
				manager.requestControl(user);
				return null;
			case "clbGrantControl":
				manager.grantControl(user, (User) a[1]);
				return null;
			case "clbNotifyRemoteListeners":
				manager.notifyRemoteListeners((RemoteEvent[]) a[1]);
				return null;
			case "clbGetRemoteEvents":
				return manager.getRemoteEvents(user);
			default:
				return null;
		}
	}

	private static Object copy(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}
}
