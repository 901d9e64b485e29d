/*
 * Runs the top-level viewer window. The window logs in to a server, builds its menus, toolbars and
 * status bars from a UI definition, hosts one or more preview views, and reacts to file, view,
 * markup, state and collaboration events. The root frame is built by the first constructor, which
 * calls connectToServer before initialize creates the controller, the broadcasters, the
 * ToolbarManager and the first VueBean. Child frames reuse the root's app, ServerControl, format
 * and GUI file and are tracked in the parent's childFrames. VueBean events flow through the
 * frame's VueEventBroadcaster into changeMode, which picks a UI definition index and passes it to
 * setMode to rebuild the layout. Teardown runs through closeSession for the root and
 * destroyChildFrame for children; both end in clearReferences, after which the frame cannot be
 * used.
 */
package com.melsanor.vueframe;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.CollaborationEventBroadcaster;
import com.melsanor.collaboration.event.CollaborationEventListener;
import com.melsanor.core.Authorization;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.ClbBeanInfo;
import com.melsanor.core.CompareState;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.GUIElement;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState3D;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.VueRemoteMarkupAccessException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.dialogs.ErrorDialog;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.SFrame;
import com.melsanor.gui.STooltipManager;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue.IJVue;
import com.melsanor.jvue.JVueApp;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupBroadcaster;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.model.Streaming3DLoader;
import com.melsanor.util.ArchiveUtil;
import com.melsanor.util.BytesProvider;
import com.melsanor.util.Crypto;
import com.melsanor.util.DesktopComposition;
import com.melsanor.util.DocIdProvider;
import com.melsanor.util.Encrypter;
import com.melsanor.util.FallbackDirSource;
import com.melsanor.util.FeatureTable;
import com.melsanor.util.HashSpec;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.MetaText;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;
import com.melsanor.util.Task;
import com.melsanor.util.TempFileUtil;
import com.melsanor.util.Util;
import com.melsanor.vueaction.OfflineFileManager;
import com.melsanor.vueaction.ProductUpdater;
import com.melsanor.vueaction.VueActionFileOpen;
import com.melsanor.vueaction.dialogs.AuthorizationDialog;
import com.melsanor.vueaction.dialogs.MissingResourceDialog;
import com.melsanor.vueaction.dialogs.PasswordDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.ResourceLocator;
import com.melsanor.vuebean.UnsupportedFeatureException;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueErrorState;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueStateListener;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueconnection.AuthorizationHandler;
import com.melsanor.vueconnection.CredentialObtainer;
import com.melsanor.vueconnection.ServerControl;
import com.melsanor.vueframe.hotspot.HotSpotManager;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The frame implements every listener interface itself so that initialize can register it on its
 * own three broadcasters. As ResourceLocator and AuthorizationHandler it is also called back by
 * its beans and its session for missing resources, credentials and file passwords.
 */
public class VueFrame extends SFrame implements CollaborationEventListener, MarkupEventListener,
		ResourceLocator, VueFileListener, VueMarkupListener, VueStateListener, VueViewListener,
		AuthorizationHandler, PropertyChangeListener {

	/**
	 * These are the profile section and key prefix that help() reads. The key is the prefix, an
	 * underscore and a language code, so English uses FILE_en in section HELP.
	 */
	private static final String helpSection = "HELP";
	private static final String fileSection = "FILE";

	/**
	 * The host application or applet. Child frames copy this reference, and clearReferences nulls
	 * it.
	 */
	private IJVue app;
	/**
	 * This is null for the root frame. Child frames use it to forward focus tracking and
	 * idle-scheduler lookup upward and to detach themselves on close.
	 */
	private VueFrame parentFrame = null;
	/**
	 * Only the root frame's copy is written, because setLastFocusedFrame recurses up to the root
	 * first.
	 */
	private VueFrame lastFocusedFrame = null;

	private VueController controller = null;
	/**
	 * The root creates this in connectToServer and sets it back to null if no host accepted a
	 * session. Child constructors copy the parent's instance, so the whole frame tree shares one
	 * session.
	 */
	private ServerControl serverControl;
	/**
	 * addChildFrame creates this lazily and removeAllChildFrames sets it back to null, so every
	 * reader must check for null.
	 */
	private Vector childFrames = null;

	private WindowAdapter windowListener;
	private FramePositionListener framePositionListener;

    /**
     * initialize creates a fresh set of broadcasters for each frame, so child frames do not share
     * the root's event channels.
     */
    private VueEventBroadcaster vueEventBroadcaster;
    private MarkupBroadcaster markupBroadcaster;
    private CollaborationEventBroadcaster collaborationBroadcaster;

	private Profile profile = null;

	/**
	 * This label is only set while connectToServer runs; the constructor's finally block clears
	 * it.
	 */
	private transient CLabel connectStatusLabel = null;

	/**
	 * This format hint is passed to every VueBean the frame creates. The root constructor replaces
	 * a null or empty value with AUTO.
	 */
	private String format = "";
	private boolean embedded = false;
	private String guiFile = null;

	/**
	 * Both flags are static, so the heavyweight decision made by the first frame's initHeavyWeight
	 * holds for every later frame in the JVM.
	 */
	private static boolean heavyWeightPopups = true;
	private static boolean heavyWeightInitialized = false;
	private boolean popupEnabled;
	private ViewMouseHandler mouseHandler = new ViewMouseHandler();
	private ModeChangeTimerListener modeChangeListener = new ModeChangeTimerListener(null);
	/**
	 * This static timer holds one deferred mode change. changeMode stops and drops it on every
	 * run, so at most one deferred change is pending across all frames.
	 */
	private static CTimer modeChangeTimer = null;
	/**
	 * Views are kept in the order they were added. removeView then shows the last one left, which
	 * makes this list act as a stack of views.
	 */
	private Vector views;
	private PreviewPanelBase activeView;
	/**
	 * Maps each component that receives mouse clicks to the trigger that names its popup menu.
	 * ViewMouseHandler looks the trigger up by the event's component.
	 */
	private final Hashtable popupTriggers = new Hashtable(11);
	private ScriptManager scriptManager = null;
	/**
	 * The monitor that getScriptManager uses, so concurrent callers get the same manager.
	 */
	private Object scriptLock = new Object();
	private String frameID = null;
	private boolean crossProbeEnabled = false;
	/**
	 * The navigation stack. addHistoryEntry pushes onto it, goBack and goBackTo pop from it, and
	 * clearReferences empties it.
	 */
	private final Stack history = new Stack();
	private ComponentListener westPaneWidthListener = null;
	/**
	 * Holds named UI states such as MARKUP, COLLABORATION or MOBILE_PACK. Access is synchronized
	 * on the list itself, and a change notifies changeListeners through fireStateChanged.
	 */
	private ArrayList activeStates = new ArrayList();
	private ArrayList changeListeners = new ArrayList();
	private boolean systemTrayActive = false;
	/**
	 * Static, so the first desktop frame creates it and schedules it once. Later desktop frames
	 * only add it as a file listener, and each frame removes it again on close.
	 */
	private static IdleGcTask sessionFileListener = null;

	private VueHost hostConfig = null;

	/**
	 * Only the root constructor creates a scheduler. Child frames leave this null and reach the
	 * root's scheduler through getIdleTaskHandler.
	 */
	private IdleTaskScheduler idleTaskHandler = null;
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport( this );

	private ToolbarManager uiManager;

	/**
	 * The panels are created lazily by buildLayout and getCenterPanel. clearWindowPanels removes
	 * and nulls them, except the center panel, which lives as long as the frame.
	 */
	private CPanel centerPanel = null;
	private CPanel northPanel = null;
	private CPanel westPanel = null;
	private CPanel eastPanel = null;
	private CPanel southPanel = null;
	private CStatusBar statusBar = null;
	private CStatusBar secondaryStatusBar = null;

    /**
     * Constructs the top level frame.
     * @param app application or applet context
     * @param host frame configuration parameters 
     */
	public VueFrame(IJVue app, VueHost host) throws Exception {
		// Order matters here. REMOTE PARAMS overrides must be applied before any app value is
		// read, the session must exist before configureLogging and initHeavyWeight read the
		// profile, and guiFile must be set before initialize passes it to setGUI.
		this.app = app;
        hostConfig = host;
        idleTaskHandler = new IdleTaskScheduler();
        logEnvironment();

        // Desktop builds with an online connection copy every entry of the config profile's REMOTE
        // PARAMS section into the app's values. The section name is compared without case.
        if (isHeavyVersion() && OfflineFileManager.isOnlineConnection()) { 
            // Override JVue Server parameters for heavy versions
            Profile configProfile = OfflineFileManager.loadConfigProfile();
            if (configProfile != null && !configProfile.isEmpty()) {
                final WIN_INIENTRY[] entries = configProfile.getAllSections();
                for (int i = 0; i < entries.length; i++) {
                    if (entries[i].getSection().equalsIgnoreCase("REMOTE PARAMS")) {
                        this.app.setValue(entries[i].getKey(), entries[i].getValue());
                    }
                }
            }
        }

		// getUseProxy returns a string, and Boolean's string constructor yields true only for a
		// case-insensitive "true".
		if(new Boolean(this.app.getUseProxy()).booleanValue())
			configureProxy();

		// The locale and default font are set before any label is created, so the connect panel
		// below uses the right language and font.
		Resources.setLocale(this.app.getLocale());
		GUIFactory.initDefaultFont(Resources.getLocale());

		// A temporary status row is shown in the app's content pane while the frame logs in.
		// connectToServer writes each host it tries into connectStatusLabel.
		CLabel label = GUIFactory.createLabel(Resources.loadFrameString("CONNECT_SERVER"), 0);
		connectStatusLabel = GUIFactory.createLabel("... ", 0);
		Container panel = (Container) GUIFactory.createPanel(new FlowLayout(FlowLayout.CENTER));
		panel.add((Component) label);
		panel.add((Component) connectStatusLabel);

		label.setForeground(Color.black);
		connectStatusLabel.setForeground(Color.green);
		this.app.getContentPane().add(panel);
		this.app.getContentPane().validate();

		// getEmbedded is a string. Only "true", in any case, makes the frame embedded in its host
		// container instead of a window of its own.
		this.embedded = new Boolean(this.app.getEmbedded()).booleanValue();

		// Fallback prompts for the temp directory and the mailer path are registered statically
		// here. clearReferences unregisters both when a frame closes.
		setupTmpDirPrompt();
		setupMailerPrompt();

        // If a desktop instance is already running, this process hands its files over and exits
        // without logging in. The first file opens in a new window only when NewWindow is true;
        // every later file asks for one. With files a and b and NewWindow false, the running
        // instance receives open(a,false) and open(b,true).
        if (isHeavyVersion() && hostConfig != null && hostConfig.isSupportSingleInstance()) {
            DesktopInstanceLauncher launcher = DesktopInstanceLauncher.getInstance(this);
            if (launcher.isAlreadyRunning()) {
                launcher.requestRestore();

                final String[] fileNames = getApp().getFileNames();
                if (fileNames.length != 0) {
                    for (int i = 0; i < fileNames.length; i++) {
                        DocID id = null;
                        if (PathUtil.isLocalPath(fileNames[i])) {
                            id = new DocID(fileNames[i]);
                        } else {
                            id = new DocID(fileNames[i], getApp().getDMSInfo());
                        }
                        final boolean openNewWindow = i > 0 // every file after the first opens in a new window
                                || Boolean.TRUE.toString().equalsIgnoreCase(getApp().getNewWindow());
                        launcher.requestOpenDocument(id, openNewWindow);
                    }
                }
                System.exit(0);
            }
        }

		// Display connection status while logging in
		try {
			// The finally block removes the status row whether or not login succeeds. A login
			// failure still propagates out of the constructor.
			connectToServer();
		} finally {
			this.app.getContentPane().remove(panel);
			connectStatusLabel = null;
		}

		configureLogging();

		// This runs after login because initHeavyWeight reads the profile field that
		// connectToServer has just set.
		initHeavyWeight();

		this.format = this.app.getFormat();
		if (this.format == null || this.format.length() == 0)
			this.format = "AUTO";

		// Closing the root window first asks runExitChecks. With a tray icon installed, the window
		// is only hidden through closeWindow; otherwise the whole app is destroyed.
		windowListener = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (runExitChecks()) {
					if (isSystemTrayActive())
						closeWindow();
					else
						VueFrame.this.app.destroy(true);
				}

			}

			@Override
			public void windowStateChanged(WindowEvent e) {
				// Each window state change is stored in the profile, except iconified states,
				// which saveFrameState filters out.
				saveFrameState(e.getNewState());
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
                // On focus, this frame becomes the root's last focused frame, and its bounds and
                // state are written to the profile.
                setLastFocusedFrame(VueFrame.this);
				saveFramePosition();
                saveFrameState(getExtendedState());
			}
		};
		addWindowListener(windowListener);
		addWindowStateListener(windowListener);
		addWindowFocusListener(windowListener);
		// The close button does nothing on its own, so the windowClosing handler alone decides
		// whether the window goes away.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setTitle(Resources.loadFrameString("JVUE_LONGNAME"));

		if (GUIFactory.isSwing()) {
			VueBean.ENV_HINT = 1;
		}

		// GUI definition file from the application parameters
		this.guiFile = getApp().getGuiFile();

		try {
			// With a null id, initialize builds an empty view. The files named on the command line
			// are opened below, after collaboration is set up.
			initialize((DocID) null);

			// Switch default mode
			getVueEventBroadcaster().notifyListeners(
					new VueEvent(1, 3, this, null));

			// Collaborate
			enableCollaboration();

			// VueFile open
			String[] args = getApp().getFileNames();
			// Local paths become plain DocIDs; other names get the app's DMS info. Desktop builds
			// send every file through the instance launcher, with a new window for all but the
			// first. Other builds load the first file here and create a child VueFrame for each
			// further file.
			for (int i = 0; i < args.length; i++) {
				DocID id = null;
				if (PathUtil.isLocalPath(args[i]))
					id = new DocID(args[i]);
				else {
					id = new DocID(args[i], getApp().getDMSInfo());
                }

                if (isHeavyVersion()) {
                    DesktopInstanceLauncher.getInstance(this).requestOpenDocument(id, i > 0);
                } else {
                    if (i == 0) {
                        getVueController().setFile(id, true, true, true);
					} else {
                        new VueFrame(this, id);
					}
				}
			}
		} catch (Throwable t) {
			// Any Throwable while building the UI is logged and replaced by IllegalStateException,
			// so callers never see the original cause.
			Messages.error("Failed to build UI", t);
			throw new IllegalStateException("No UI");
		}

		// The frame registers itself under the static property VueFrame. The key is the host
		// component when embedded and the frame itself otherwise. closeSession removes both keys.
		if (isEmbedded())
			Util.putStaticProperty((Component) this.app, "VueFrame", this);
		else
			Util.putStaticProperty(this, "VueFrame", this);
	}

	/**
	 * __VERSION is used first, with commas turned into dots, so a value like 1,2,3 becomes 1.2.3.
	 * Otherwise _VERSION is used with its quote characters stripped, and Unknown is returned when
	 * neither resource exists.
	 */
	private String getBuildVersion() {
		String version = Resources.loadDialogString("__VERSION");
		if (version != null)
			return version.replace(",", ".");
		else {
			version = Resources.loadDialogString("_VERSION");
			if (version != null)
				return version.replace(".\"", "").replace("\"", "");
		}
		return "Unknown";
	}

	/**
	 * Writes the JVM, OS, heap limit and build lines only when info logging is enabled. The heap
	 * figure is maxMemory divided by 1024, so 268435456 bytes prints as 262144 K.
	 */
	private void logEnvironment() {
		if (Messages.isInfoEnabled()) {
			Messages.msg("JVM vendor : " + JavaVendor.getVendor());
			Messages.msg("JVM version: " + JavaVendor.getVersion());
			Messages.msg("OS name    : " + JavaVendor.getOSName());
			Messages.msg("OS version : " + JavaVendor.getOSVersion());
			Messages.msg("Max memory : " + (Runtime.getRuntime().maxMemory() / 1024L) + " K");
			Messages.msg("AutoVue Build : " + getBuildVersion() + " - "
                    + Resources.loadDialogString("_BUILD") + "  ("
                    + Resources.loadDialogString("_BUILDDATE") + ")");
		}
	}

	/**
	 * Only non-desktop builds read the Logging section. VERBOSE defaults to the app's verbose
	 * value, and a non-blank LOGFILE redirects logging and writes the environment header again
	 * into the new file.
	 */
	private void configureLogging() {
		if (!isHeavyVersion()) {
			final Profile profile = getProfile();
			Messages.setVerbosity(profile.getString("Logging", "VERBOSE", this.app.getVerbose()));
			String fname = profile.getString("Logging", "LOGFILE", "");
			if (fname != null && !fname.trim().equals("")) {
				this.app.setLogger(fname);
				logEnvironment();
			}
		}
	}

   /**
    * Construct child frame. Makes sense to use after parent frame is fully
    * initialized.
    * 
    * @param frame parent frame
    * @param id id of similar or different file
    */
	public VueFrame(VueFrame frame, DocID id) throws Exception {
		// The call to super must come first, so the parent's title is the child's initial title.
		// The child shares the parent's app and session, gets a new Profile built from the session
		// profile, and never logs in itself.
		super(frame.getTitle());

		parentFrame = frame;
		app = frame.app;
		serverControl = frame.serverControl;
		embedded = false;
		format = frame.format;
		guiFile = frame.guiFile;
		setProfile(new Profile(serverControl.getProfile()));

		windowListener = new WindowAdapter() {
			// Closing a child passes the same exit checks as the root. It then removes the child's
			// frame ID from a JVueApp and asks the parent to detach and destroy it.
			@Override
			public void windowClosing(WindowEvent e) {
				if (runExitChecks()) {
					if (frameID != null && app instanceof JVueApp) {
						((JVueApp) app).removeFrame(frameID);
					}
					parentFrame.removeChildFrame(VueFrame.this);
				}
			}

			@Override
			public void windowStateChanged(WindowEvent e) {
				// Child windows also save their state and position to their own profile, just as
				// the root does.
				saveFrameState(e.getNewState());
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
                setLastFocusedFrame(VueFrame.this);
				saveFramePosition();
                saveFrameState(getExtendedState());
			}
		};
		addWindowListener(windowListener);
		addWindowStateListener(windowListener);
		addWindowFocusListener(windowListener);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		if (parentFrame != null) {
			// initialize runs before the child is registered with its parent. If the parent's
			// active bean controls a collaboration session, the child enables collaboration too
			// and so joins the same session.
			initialize(id);
			parentFrame.addChildFrame(this);
			final VueBean parentBean = getParentFrame().getActiveVueBean();
			if (parentBean != null) {
				final CollaborationBean collaborationBean = parentBean.getCollaborationBean();
				if (collaborationBean != null && collaborationBean.isInSession()
						&& collaborationBean.isController()) {
					// joins the child frame to the collaboration
					// session of the parent frame
					getVueController().setCollaborationEnabled(true);
				}
			}
		}
	}

   /**
    * Helper constructor, same as {@link VueFrame#VueFrame(VueFrame,DocID)} but
    * initializes {@link VueFrame#frameID}
    * 
    * @param frame parent frame
    * @param frameId unique frame id
    */
	public VueFrame(VueFrame frame, String frameId) throws Exception {
		// frameID is only set once construction has finished, so it is still null during
		// initialize and the constructor's collaboration check.
		this(frame, (DocID) null);
		frameID = frameId;
	}

    /**
     * Keeps track of last focused frame.
     */
    private void setLastFocusedFrame(VueFrame frame) {
        // Recursion to the root keeps a single lastFocusedFrame for the whole tree. Passing null
        // clears it, and getActiveFrame then returns the root.
        if (parentFrame != null) {
            parentFrame.setLastFocusedFrame(frame);
        } else {
            lastFocusedFrame = frame;
        }
    }

    /**
     * Gets last focused frame
     * @return last focused frame, or the root frame if none
     */
    public VueFrame getActiveFrame() {
        // Child frames delegate to the root. The root returns the last focused frame, or itself
        // when no frame has taken focus yet or the focused child was destroyed.
        if (parentFrame != null) {
            return parentFrame.getActiveFrame(); // root frame
        } else {
            return lastFocusedFrame != null ? lastFocusedFrame : this;
        }
    }

    /**
     * Loads the GUI definition from a local file.
     * @param fileUrl path of the local file
     * @return file content as string, or null
     */
	private static String loadLocalUI(final String fileUrl) {
		// The read runs through Task.execute, and its result is cast to String. It is null when
		// the file is missing, empty or unreadable.
		final String text = (String) Task.execute(new Task() {
			@Override
			public Object run() {
				return readLocalFile(fileUrl);
			}
		});
		return text;
	}

	/**
	 * Reads one character at a time with the platform default charset, because InputStreamReader
	 * is built without a charset. A missing or zero-length file, or any exception, yields null,
	 * which setGUI takes as the signal to ask the server.
	 */
	private static String readLocalFile(String fileUrl) {
		try {
			File f = new File(fileUrl);
			if (!f.exists() || f.length() <= 0L)
				return null;

			FileInputStream uiStream = new FileInputStream(f);
			InputStreamReader reader = new InputStreamReader(uiStream);
			StringBuffer buf = new StringBuffer();
			int chars = 0, ch;
			while ((ch = reader.read()) >= 0) {
				buf.append((char) ch);
			}
			reader.close();
			Messages.msg("Lodead local UI file " + fileUrl + " : " + buf.length() + " chars");
			return buf.toString();
		} catch (Exception e) {
			Messages.error("Failed to open local UI file " + fileUrl, e);
		}
		return null;
	}

	/**
    * Loads the UI definition named by {@link VueFrame#guiFile}, either from a
    * local <tt>file://</tt> location or from the server, and applies it to
    * this frame and its child frames.
    * 
    * @param guiFile name of the UI definition resource
    */
	public void setGUI(String guiFile) {
		try {
			this.guiFile = guiFile;

            String xmlSpec = null;
			if (guiFile != null && guiFile.startsWith("file://")) {
				int p = guiFile.lastIndexOf("\\");
				if (p < 0)
					p = guiFile.lastIndexOf("/");
                String fileUrl = guiFile.substring("file://".length());
                if (p > 0)
					guiFile = guiFile.substring(p + 1);
				xmlSpec = loadLocalUI(fileUrl);

			}

			if (xmlSpec == null) {
				xmlSpec = getServerControl().sessionGetUI(guiFile);
			}
			// The ToolbarManager parses the definition text. Child frames are then updated
			// recursively, so the whole tree uses the same definition.
			uiManager.load(xmlSpec);

			if (childFrames != null) {
				for (Enumeration e = childFrames.elements(); e.hasMoreElements();) {
					VueFrame child = (VueFrame) e.nextElement();
					child.setGUI(guiFile);
				}
			}

		} catch (Exception e) {
			// Any failure is only logged; setGUI never throws to its caller.
			Messages.error("Error reading UI definition.", e);
		}
    }

	/**
	 * Adds menu/ toolbar entry.
	 * 
	 * @param key token name
	 * @param value token value
	 */
	void setUIEntry(String key, String value) {
		// Forwards a single token to the ToolbarManager's menu values.
		uiManager.addMenuValue(key, value);
	}

	/**
	 * Builds one frame's content: broadcasters, controller, markup view, UI definition, the first
	 * VueBean and the listener registrations. Showing the window is left to a Runnable that runs
	 * on the event thread. Both constructors call this method exactly once.
	 */
	private void initialize(DocID id) {
		getContentPane().setLayout(new BorderLayout());
		setIconImage(Resources.loadImage("autovue.png"));
		vueEventBroadcaster = new VueFrameEventBroadcaster();
        markupBroadcaster = new MarkupBroadcaster();
        collaborationBroadcaster = new CollaborationEventBroadcaster();
		// Child frames cascade 35 pixels right and 25 pixels down from their parent's location.
		if (parentFrame != null) {
			Point p = parentFrame.getLocation();
			p.translate(35, 25);
			setLocation(p);
		}

        // initialize controller
		controller = new VueController(this);

		// This view is the frame's first view. The first VueBean is placed in it below, and the
		// Runnable shows it when no file is opening.
		final MarkupVueFrame p = new MarkupVueFrame(this);

		// no broadcasting while the UI definition is loaded
		getVueEventBroadcaster().setBroadcast(false);

		// Read in UI definitions. A new ui manager
        // requires a fresh UI definition to be parsed and loaded 
		if (uiManager == null) {
			// Only the first initialize on a frame creates the ToolbarManager and loads the
			// definition. Broadcasting is switched off around this call, so no VueEvents are
			// delivered while the definition is loaded.
			uiManager = new ToolbarManager(this);
			setGUI(guiFile);
		}
		getVueEventBroadcaster().setBroadcast(true);

		// Popup menus start enabled. ViewMouseHandler checks this flag before it shows any menu.
		enablePopupMenu(true);

        // setup active VueBean/Markup panel
		VueBean bean = new VueBean(this.format);
		// The first bean gets the session user and interactive loading. prepareVueBean then
		// connects its server, broadcaster, profile, popup trigger and drop target.
		bean.setUser(getServerControl().getUser());
        bean.setInteractiveLoading(true);
		prepareVueBean(bean);

		// addView with show set to false activates the view without refreshUI. The UI mode is
		// chosen later, by showView in the Runnable or by the file open.
		p.setVueBean(bean);
		addView(p, false);

		// Event listeners
		getVueEventBroadcaster().addFileListener(this);
		// The frame subscribes to its own broadcasters. Beans share the VueEvent broadcaster
		// through setupVueBean, so their file, view, markup and state events arrive in the
		// on*Event methods.
		getVueEventBroadcaster().addViewListener(this);
		getVueEventBroadcaster().addMarkupListener(this);
		getVueEventBroadcaster().addStateListener(this);
		getMarkupBroadcaster().addMarkupEventListener(this);
		getClbEventBroadcaster().addCollaborationEventListener(this);

		// ViewMouseHandler reads this frame property to hide any open tooltip before it shows a
		// popup.
		setFrameProperty("TOOLTIP_MANAGER", new STooltipManager(this));

		// A child frame given a DocID starts loading it here, before idle tasks are registered and
		// before the window is shown.
		if (id != null)
			getVueController().setFile(id, false);

        // This registers the frame with the shared idle scheduler. Desktop builds also attach the
        // static session file listener.
        initIdleTasks(); // initialize idle tasks

		// The file name is read before the Runnable runs. If a file is already set, setFile shows
		// the view, and the Runnable only handles the window itself.
		final String activeFile = getActiveVueBean().getFile();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (activeFile == null || activeFile.trim().length() == 0) {
					try {
						// if a file is opened this is executed by setFile()
						showView(p);
					} catch (RuntimeException e) {
                        // onInitError is told about the failure, and the exception is then
                        // rethrown so the event thread still sees it.
                        getApp().onInitError(e);
						throw e;
					} catch (Error e) {
                        getApp().onInitError(e);
						throw e;
					}
				}

                // A standalone frame restores its saved bounds or falls back to pack. It starts
                // iconified when LOADMINIMIZED is true and becomes visible before the bean shows
                // its file. An embedded frame is disposed as a window and gives focus back to its
                // top-level host frame.
                if (!isEmbedded()) {
                    if (!restoreFramePosition())
                        pack();
                    if (Boolean.parseBoolean(getApp().getValue("LOADMINIMIZED")))
                        setState(Frame.ICONIFIED);
                    setVisible(true);
                    getActiveVueBean().showFile(true);
                } else {
                    setVisible(false);
                    dispose();
                    // Return input focus back to container
                    getTopLevelParentFrame().requestFocus();
                }
                
                // Only the root desktop frame with single-instance support tells the launcher that
                // later starts should open new documents here.
                if (isHeavyVersion() && getParentFrame() == null
                        && hostConfig != null && hostConfig.isSupportSingleInstance()) {
                    DesktopInstanceLauncher.getInstance(VueFrame.this).setStartNew(true);
                }

                // The position listener is added only after the bounds have been restored or
                // packed.
                framePositionListener = new FramePositionListener();
				addComponentListener(framePositionListener);
			}
		};
		// The Runnable runs at once on the event thread; from any other thread it is queued, and
		// initialize returns before the window is visible.
		if (GUIFactory.getUtilities().isEventDispatchThread())
			r.run();
		else
			GUIFactory.getUtilities().invokeLater(r);
	}

	public IJVue getApp() {
		return app;
	}

	public VueFrame getParentFrame() {
		return parentFrame;
	}

	/**
	 * Only the root constructor creates a scheduler, so child frames walk up their parents to find
	 * it. Once clearReferences has nulled both fields, this method returns null.
	 */
	public IdleTaskScheduler getIdleTaskHandler() {
        if( idleTaskHandler != null ) return idleTaskHandler;

        final VueFrame parentFrame = getParentFrame();
        if( parentFrame != null ) return parentFrame.getIdleTaskHandler();
        
		return null;
	}

	/**
	 * Lazily creates the list. removeAllChildFrames may set it back to null, so a later add starts
	 * a new list.
	 */
	private void addChildFrame(VueFrame child) {
		if (childFrames == null)
			childFrames = new Vector();
		childFrames.addElement(child);
	}

	public void removeChildFrame(VueFrame child) {
		// The child's collaboration is removed from this frame's collaboration before the child is
		// destroyed. When the list becomes empty, the app is told through onChildFramesClosed. The
		// child must have been added earlier, since childFrames is not null-checked here.
		final VueBean childBean = child.getActiveVueBean();
		if (childBean != null) {
			final CollaborationBean childCollaboration = childBean.getCollaborationBean();
			if (childCollaboration != null) {
				final VueBean parentBean = getActiveVueBean();
				if (parentBean != null) {
					final CollaborationBean parentCollaboration = parentBean.getCollaborationBean();
					if (parentCollaboration != null) {
                        // remove a child from parent collaboration
						parentCollaboration.removeChild(childCollaboration);
					}
				}
			}
		}

		childFrames.removeElement(child);
		child.destroyChildFrame();

		if (childFrames.isEmpty()) {
			getApp().onChildFramesClosed(this);
		}
	}

	/**
	 * Destroys every child without detaching collaborations and notifies the app once at the end,
	 * even though childFrames was reset to null.
	 */
	public void removeAllChildFrames() {
		if (childFrames == null)
			return;

		for (Enumeration e = childFrames.elements(); e.hasMoreElements();)
			((VueFrame) e.nextElement()).destroyChildFrame();

		childFrames = null;

		getApp().onChildFramesClosed(this);
	}

	/**
	 * Returns null rather than an empty array, so callers such as onCollaborationEvent check for
	 * null.
	 */
	public VueFrame[] getChildFrames() {
		if (childFrames == null || childFrames.isEmpty())
			return null;
		VueFrame[] frames = new VueFrame[childFrames.size()];
		childFrames.copyInto(frames);
		return frames;
	}

	/**
	 * Walks up from the app's parent, or from the host's container parent when a VueHost is set,
	 * and keeps the outermost Frame it meets. If none is found, the result is this frame.
	 */
	public Frame getTopLevelParentFrame() {
		if (!this.isEmbedded())
			// quick win if this is a standalone frame
			return this;

		// A VueFrame may be a child of a JVue applet but there can be
		// tabbed panes and frames in between.
		Component vueApp = getApp().getParent();
        if( hostConfig != null )
            vueApp = hostConfig.getContainerParent();
        
		Frame top = this;
		for (Component c = vueApp; c != null; c = c.getParent()) {
			if (c instanceof Frame)
				top = (Frame) c;
        }
		return top;
	}

	/**
	 * Sets JVM-wide proxy system properties to the host and port of the app's code base, so they
	 * affect every connection in the process. A failure is only logged.
	 */
	private void configureProxy() {
		try {
            System.getProperties().put("proxySet", true);
            System.getProperties().put("proxyHost", getApp().getCodeBase().getHost()); 
            System.getProperties().put("proxyPort", getApp().getCodeBase().getPort());
		} catch (Exception e) {
			Messages.error("Unable to set up proxy properties. Connection may fail.");
		}
    }

	/**
	 * Returns null unless both OfflineConnection and OnlineConnection are set. In offline mode,
	 * which is the default when IsOffline is missing, only the offline host is returned. Otherwise
	 * the result is online;offline, so connectToServer tries the online host first. With online A,
	 * offline B and IsOffline false, the result is A;B.
	 */
	private String getOnlineOfflineConnection(Profile configProfile) {
		String url = "";
		boolean isOffline = configProfile.getBoolean("Work Offline", "IsOffline", true);
		String offline = configProfile.getString("Work Offline", "OfflineConnection", "");
		String online = configProfile.getString("Work Offline", "OnlineConnection", "");
		if (offline.length() > 0 && online.length() > 0) {
			if (isOffline)
				url = offline;
			else
				url = online + ";" + offline;
			return url;
		}
		return null;
	}

	/**
	 * Returns "" rather than null when the key is absent.
	 */
	private String getOfflineConnection(Profile configProfile) {
		return configProfile.getString("Work Offline", "OfflineConnection", "");
	}

    /**
     * @return true if running desktop application
     */
    public static boolean isHeavyVersion() {
        // Reads the desktop system property; only a case-insensitive "true" counts as the desktop
        // build.
        return "true".equalsIgnoreCase(System.getProperty("autovue.desktop"));
    }

	/**
	 * Connect to server, open service session (access point to all server-side
	 * functions).
	 * 
	 * @exception Exception session cannot be opened
	 */
	private void connectToServer() throws Exception {
		// Connect to the standard AUTOVUE HOST or alias file name
		String hosts = null;
		// The host comes from the explicit server parameter, then the code base host, then a local
		// socket default when both are missing or empty.
		String targetHost = getApp().getJVueServer();
		if (targetHost == null)
			targetHost = getApp().getCodeBase().getHost();
		if (targetHost == null || targetHost.length() == 0)
			targetHost = "socket://localhost:5099";
		hosts = targetHost;
		Messages.msg("Hosts: " + hosts);

		// Try the specified username, or use a default.
		String userID = null;
		try {
			// The OS login name becomes the session user. guest is used when reading it throws or
			// yields null or an empty string.
			userID = System.getProperty("user.name");
		} catch (Exception ex) {
			userID = "guest";
		}
		if (userID == null || userID.length() == 0)
			userID = "guest";

        // The ServerControl is created before any host is tried. This frame is registered as its
        // property listener, so propertyChange can turn server status and ERROR messages into
        // VueEvents.
        serverControl = new ServerControl();
        getServerControl().setCookieProvider(getApp()); // required for http
                                                        // cookie forwarding

		getServerControl().addPropertyChangeListener(this);
		getServerControl().setJobGroup(JobGroup.getRootJobGroup(this));

		// Specify whether to use cookie forwarding
		String cookieFwd = getApp().getCookieForwarding();
		// A value of true or false forces cookie forwarding on or off, ignoring case. Any other
		// value turns forwarding on and treats the value as a semicolon-separated list of cookie
		// names to forward.
		if ("true".equalsIgnoreCase(cookieFwd)) {
			// always on
			getServerControl().setCookieForwarding(true);
		} else if ("false".equalsIgnoreCase(cookieFwd)) {
			// always off
			getServerControl().setCookieForwarding(false);
		} else {
            // from limited set of provided cookies
            getServerControl().setCookieForwarding(true);
			getServerControl().setForwardedCookies(StringUtil.splitOnDelimiter(cookieFwd, ";"));
		}
		getServerControl().setCredentialObtainer(getCredentialObtainer());

		// bSessionSuccess stops further host attempts, authFailure stops all retries, and ex keeps
		// the most recent failure so it can be rethrown.
		boolean bSessionSuccess = false;
		Exception ex = null;
		int tryCount = 0;
		boolean authFailure = false;

		// check if offline file set exists for online hosts
		if (isHeavyVersion() && hosts.indexOf("direct://") != -1) {
			Profile configProfile = OfflineFileManager.loadConfigProfile();
			if (configProfile != null && !configProfile.isEmpty()) {
				final String offline = getOnlineOfflineConnection(configProfile);
				if (offline != null)
					hosts = offline;
            }

			// If the result is not a direct host and the standalone upgrade does not succeed, only
			// the offline connection is used, when the profile names one.
			if (!hosts.startsWith("direct://")
					&& !new ProductUpdater(this).upgradeStandalone()) {
                final String offline = getOfflineConnection(configProfile);
                if (offline.length() > 0)
					hosts = offline;
            }
		}

		// The whole semicolon-separated host list is tried for up to five rounds. With hosts A;B
		// where A is down and B accepts, A logs a failure, B opens the session, and later rounds
		// try nothing because the inner loop checks bSessionSuccess.
		while (!authFailure && tryCount < 5) {
			// Try as many hosts as are supplied until one succeeds.
			StringTokenizer st = new StringTokenizer(hosts, ";");
			while (st.hasMoreTokens() && !bSessionSuccess) {
				String token = st.nextToken();
				Messages.msg("Trying host: " + token);
                getServerControl().setHost(token);
                // The status row shows the host being tried, and validate repaints the app's
                // content pane during the blocking login.
                connectStatusLabel.setText(token);
				app.getContentPane().validate();

				// Try to connect
				try {
                    // connect runs before the session parameters are set. DMS info, authorization
                    // handler, user, client language and allowed format classes are all in place
                    // before sessionOpen.
                    getServerControl().connect();
					Messages.msg("Using host: " + token);

					// Load the server control with actual server location info
                    getServerControl().setDMSInfo(app.getDMSInfo());
                    getServerControl().setAuthorizationHandler(this);
                    getServerControl().setUser(userID);

					// Need locale name to send to server.
					Locale locale = app.getLocale();
					// Only the language part of the locale is sent; for example, a French locale
					// sends fr.
					if (locale == null) {
						locale = Locale.getDefault();
					}
					if (locale != null) {
						String lang = locale.getLanguage();
                        getServerControl().setClientLocale(lang);
					}
                    getServerControl().setAllowedFormatClasses(app.getAllowedFormatClasses());
          
					// Service API opened here.
                    getServerControl().sessionOpen();

					bSessionSuccess = true;
					// Save the profile so we know it for printing and shutdown
	                setProfile(new Profile(getServerControl().getProfile()));
					Resources.setProfile(getProfile());
					continue;
				} catch (DMSRemoteException e) {
					Messages.msg("Failed to connect to " + token
							+ ".  Server did not recognize credentials.", e);
					authFailure = true;
					ex = e;
				} catch (Exception e) {
					Messages.msg("Failed to connect to :" + token, e);
					// Try the next one, if there is one...
					ex = e;
					continue;
				}
				break;
			}
			tryCount++;
		}

		// When every attempt has failed, serverControl is cleared and the last exception
		// propagates to the constructor. If the host list had no tokens at all, ex stays null,
		// nothing is thrown, and serverControl stays set without a session.
		if (!bSessionSuccess && ex != null) {
            serverControl = null;
			throw ex;
		}
	}

	public VueController getVueController() {
		return controller;
	}

	ToolbarManager getToolbarManager() {
		return uiManager;
	}

	public ServerControl getServerControl() {
		return serverControl;
	}

	private void setProfile(Profile profile) {
		this.profile = profile;
	}

	public Profile getProfile() {
		// The profile field takes precedence. Before it is set, the session's profile is used,
		// which requires serverControl to exist.
		return (profile != null) ? profile : getServerControl().getProfile();
	}

  /**
   * Gets the product feature table.
   * 
   * @return FeatureTable product key representation
   */
	public final FeatureTable getProduct() {
		return FeatureTable.getInstance();
  }

  /**
   * @return true if frame is on a parent container
   */
	public boolean isEmbedded() {
		return embedded;
  }

  private boolean isHeavyWeightPopups() {
    return heavyWeightPopups;
  }

  @Override
  public Container getContentPane() {
    // For an embedded frame, both the content pane and the glass pane come from the host's
    // CRootPane instead of this window's own.
    return getCRootPane().getContentPane();
  }

  @Override
  public Component getGlassPane() {
    return getCRootPane().getGlassPane();
  }

  /**
   * @return true if any view is printing (current frame or child frames)
   */
  public boolean isPrinting() {
    // Checks this frame's controller first and then recurses into each child, so a print job
    // anywhere below this frame counts.
    if (getVueController().isPrinting()) {
      return true;
    }
    if (childFrames != null) {
      for (VueFrame frame : (Vector<VueFrame>) childFrames) {
        if (frame.isPrinting()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Cancels any active print jobs (current frame or children).
   */
  public void cancelPrinting() {
    // The null check lets this run after clearReferences; child frames are cancelled recursively.
    if (controller != null) {
      controller.cancelPrintJobs();
    }
    if (childFrames != null) {
      for (VueFrame frame : (Vector<VueFrame>) childFrames) {
        frame.cancelPrinting();
      }
    }
  }

  /**
   * Returns advanced graphics container {@link CRootPane}.
   * 
   * @return CRootPane graphics container
   */
  @Override
  public CRootPane getCRootPane() {
    // An embedded frame draws into the host's root pane, which needs hostConfig; a standalone
    // frame uses SFrame's own.
    return isEmbedded() ? hostConfig.getCRootPane() : super.getCRootPane();
  }

  /**
   * Gets owner container
   * 
   * @return embedded container if AutoVue is embedded, otherwise parent frame
   * @see #isEmbedded()
   */
  @Override
  public Container getParent() {
		// When embedded, the owner is the app's parent container, or null once clearReferences has
		// dropped the app.
		return isEmbedded() ? (app != null ? app.getParent() : null) : super.getParent();
	}

   /**
    * Gets localized text to be displayed in AutoVue UI.
    * 
    * @param label label key in resource file
    * @return resource label
    */
	String loadFrameText(String label) {
		return Resources.loadFrameString(label);
  }

  /**
   * Returns the popup menu corresponding to the {@code menuName}.
   * 
   * @param menuName name from UI definition
   * @return popup menu
   */
  public CPopupMenu getPopupMenu(String menuName) {
    // A null name yields null without asking the ToolbarManager.
    return menuName != null ? uiManager.getPopupMenu(menuName) : null;
  }

  public void enablePopupMenu(boolean enable) {
    popupEnabled = enable;
  }

  private boolean isPopupEnabled() {
    return popupEnabled;
  }

  /**
   * Adds a popup trigger.
   * <p>
   * Installs a mouse listener to activate popup menu associated with
   * {@link PopupTrigger}.
   * 
   * @param trigger popup context
   * @param popupComponent client area to respond to mouse click
   */
  public void addPopup(PopupTrigger trigger, Component popupComponent) {
    // For a bean trigger, the shared mouse handler is placed in slot 7 of the bean's mouse tool
    // manager; any other component gets it as an AWT mouse listener. Removing before adding keeps
    // the handler from being registered twice when the same bean is re-registered on later file
    // events.
    if (popupComponent != null && trigger != null) {
      popupTriggers.put(popupComponent, trigger);
      if (trigger instanceof VueBeanPopupTrigger) {
        final VueMouseToolManager mouseToolManager = ((VueBeanPopupTrigger) trigger).getMouseToolManager();
        mouseToolManager.removeMouseListener(7, mouseHandler);
        mouseToolManager.setMouseListener(7, mouseHandler);
      } else {
        popupComponent.removeMouseListener(mouseHandler);
        popupComponent.addMouseListener(mouseHandler);
      }
    }
  }

  /**
   * Removes mouse trigger listener for the given component.
   * 
   * @param popupComponent client area to remove mouse listener 
   */
  void removePopup(Component popupComponent) {
		if (popupComponent != null) {
			// The trigger entry is removed. If the stored trigger is itself a VueBean, the handler
			// is taken out of that bean's slot 7; otherwise it is removed as an AWT listener from
			// the component.
			final PopupTrigger trigger = (PopupTrigger) popupTriggers.remove(popupComponent);
			if (trigger != null && trigger instanceof VueBean) {
				final VueMouseToolManager mouseToolManager = ((VueBean) trigger).getMouseToolManager();
                mouseToolManager.removeMouseListener(7, mouseHandler);
            } else {
                popupComponent.removeMouseListener(mouseHandler);
            }
        }
    }

  /**
   * Gets popup trigger corresponding to a client area (usually VueBean
   * client area)
   * 
   * @param c component on which popup is triggered
   * @return popup trigger or null
   */
  public PopupTrigger getTrigger(Component c) {
    return (PopupTrigger) popupTriggers.get(c);
  }

  /**
   * Gets views registered with the frame (VueBeans and markup panel)
   * 
   * @return views registered with frame in the order they were added
   */
  public Vector getViews() {
    // This is null until the first addView. Callers get the live Vector, not a copy.
    return views;
  }

  /**
   * Adds view and activates it on the UI.
   * 
   * @param p view
   */    
  void addView(PreviewPanelBase p) {
    addView(p, true);
  }

  /**
   * The view is installed and activated before it is appended, so activateView runs while the list
   * does not yet contain the new view.
   */
  private void addView(PreviewPanelBase p, boolean show) {
    if (views == null) {
      views = new Vector();
    }
    if (p != null) {
      p.install();
      activateView(p, show);
      views.addElement(p);
      p.viewAdded();
    }
  }

  void removeView(PreviewPanelBase p) {
    // The removed view is destroyed, and the last remaining view is shown. With views [main,
    // compare], removing compare shows main again. An empty list leaves the center panel as it is.
    views.removeElement(p);
    p.destroy();
    int index = views.size();
    if (index > 0)
      showView((PreviewPanelBase) views.elementAt(index - 1));
  }

  /**
   * Returns the active view
   * 
   * @return active view or null
   */
  public PreviewPanelBase getActiveView() {
    return activeView;
  }

  /**
   * Sets view as active and displays it in the UI.
   * 
   * @param view
   */
  private void showView(PreviewPanelBase view) {
    activateView(view, true);
  }

  private void activateView(PreviewPanelBase newView, boolean refreshUI) {
    // The title and visibility are updated even when this view is already active. Only the
    // container swap is skipped in that case.
    setTitle(newView.getViewTitle());
    newView.setVisible(true);

		if (activeView != newView) {
			// The center panel keeps at most one view. Every child container whose first component
			// is a view is removed, while toolbars placed there are kept. The new view is then
			// wrapped in a bevel-bordered panel at the center.
			Component[] content = getCenterPanel().getComponents();
			for (int i = 0; content != null && i < content.length; i++) {
				if (content[i] instanceof Container) {
					final Container container = (Container) content[i];
					final Component[] components = container.getComponents();
					// only remove containers that hold a view
					if (components.length > 0 && components[0] instanceof PreviewPanelBase) {
						getCenterPanel().remove(content[i]);
					}
				}
			}
			CPanel border = GUIFactory.createPanel();
			border.setLayout(new BorderLayout());
			border.setBorder(GUIFactory.createBevelBorder(1, Color.lightGray,
					Color.gray));
			border.setOpaque(false);
			border.add(newView, BorderLayout.CENTER);
			getCenterPanel().add((Component) border, BorderLayout.CENTER);
		}

		// refreshUI re-evaluates the UI mode for the new active view. Every call ends with a
		// VueEvent(1,1), so listeners learn that the view selection changed.
		this.activeView = newView;
        if(refreshUI) {
            this.refreshUI();
        }

        // notify event listeners
        final VueEvent viewSelectionEvent = new VueEvent(1, 1, this, null);
        getVueEventBroadcaster().notifyListeners(viewSelectionEvent);
	}

	public VueBean getActiveVueBean() {
		// The frame has no bean of its own; the active view's bean answers every frame-level bean
		// query.
		return getActiveView().getVueBean();
	}

	void openFile(DocID fileToLoad) {
		getVueController().setFile(fileToLoad);
	}

   /**
    * Setup for comparing another file with the active file. Opens another
    * VueBean to render the second file in a split view.
    * 
    * @param file file to compare
    * @exception UnsupportedFeatureException function is not part of product
    *            key
    */
    public void setCompareFile(DocID file) {
        // This requires product option 5; otherwise UnsupportedFeatureException is thrown before
        // any bean is created.
        if (!getProduct().isOption5())
            throw new UnsupportedFeatureException("File Compare not supported.");

      // The active bean becomes the first side of the comparison. The second bean uses the frame
      // format, and a CompareVueBean combines both inside a CompareFrame view.
      final VueBean firstBean = getActiveVueBean();
      final VueBean secondBean = new VueBean(getFormat());
      secondBean.setInteractiveLoading(true);
      final CompareVueBean compareBean = new CompareVueBean(firstBean, secondBean);
            final CompareFrame compareFrame = new CompareFrame(this, firstBean, secondBean,
                    compareBean);
            // The overlays are recorded and then removed from the first bean. The HistoryEntry
            // stored as the compare view's user data lets installKeyListener restore the document,
            // view state and overlays on exit; it carries no hyperlink properties.
            final OverlayInfo[] oldOverlays = collectOverlayInfos(firstBean);
            Overlay[] olays = firstBean.getOverlays();
            if (olays != null && olays.length > 0) {
                for (int i = 0; i < olays.length; i++) {
                    firstBean.removeOverlay(olays[i]);
                }
            }
            compareFrame.setUserData(new HistoryEntry(firstBean.getDocID(),
                    firstBean.getController().getViewState(), null, oldOverlays));

            prepareVueBean(secondBean);
            prepareVueBean(compareBean);

            // SynchronizePages defaults to false and governs page alignment on both the 3D and the
            // 2D path.
            final boolean syncPages = getProfile().getBoolean("Options", "SynchronizePages", false);

            boolean compare3DFile = false;
            // On a 3D page, the base bean's 3D controller is asked to compare the file itself.
            // Only when it returns false is the file loaded into the second bean.
            if (firstBean.is3dPage()) {
                final PAN_CtlCompareFile compareFileInfo = new PAN_CtlCompareFile(file);
                if (syncPages) {
                    compareFileInfo.setPage(firstBean.getPage());
                }
                if (firstBean.getController().get3DController().compare3DFile(compareFileInfo)) {
                    compare3DFile = true;
                    compareBean.setup3DCompare();
                }
            }

            if (!compare3DFile) {
                secondBean.setFile(file);
                // With SynchronizePages on, the second file opens at the first bean's page when it
                // has that many pages. If the first bean is on page 3 and the second file has 2
                // pages, the second stays on its default page.
                if (syncPages) {
                    int maxPages = secondBean.getFileInfo().getPagesNumber();
                    if (firstBean.getPage() <= maxPages) {
                        secondBean.setPage(firstBean.getPage());
                    }
                }
            }
            // The compare view is added and all three beans are zoomed to fit on the event thread.
            // invokeAndWait blocks the caller until that is done, and any failure is only logged.
            Runnable addCompareRunnable = new Runnable() {
                @Override
                public void run() {
                    addView(compareFrame);
                    firstBean.getController().zoomFit();
                    secondBean.getController().zoomFit();
                    compareBean.getController().zoomFit();
                }
            };

            try {
                if (GUIFactory.getUtilities().isEventDispatchThread()) {
                    addCompareRunnable.run();
                } else {
                    GUIFactory.getUtilities().invokeAndWait(addCompareRunnable);
                }
            } catch (Throwable ex) {
                Messages.error("Failed to enter compare mode", ex);
            }
	}

	/**
	 * Leaves compare mode and restores the state saved when it was entered.
	 */
	void installKeyListener() {
        // Acts only while a compare view is active. It closes that view and, if the view carries a
        // HistoryEntry, restores the state saved by setCompareFile.
        PreviewPanelBase view = getActiveView();
        if (view instanceof CompareFrame) {
            closeCompareView((CompareFrame) view);
            final Object userData = ((CompareFrame) view).getUserData();
			if (userData instanceof HistoryEntry)
				restoreHistoryEntry((HistoryEntry) userData);
		}
	}

	private void closeCompareView(CompareFrame view) {
		final CompareVueBean compareBean = view.getCompareBean();
		// In 3D mode, the comparison is ended on the base bean's 3D controller before the compare
		// bean is reset. After that, the compare and second beans are destroyed and the view is
		// removed.
		if (compareBean.is3DMode()) {
			compareBean.getBaseVueBean().getController().get3DController().endCompare();
			compareBean.reset3DCompare();
		}
		compareBean.reset3DClientArea();
		compareBean.destroy();
        view.getSecondBean().destroy();

		removeView(view);
        // After removeView, the previous view is active again. It is re-installed and its bean is
        // set again and marked active, and setDefaultView is deferred to a later event-thread
        // turn.
        getActiveView().install();
        getActiveView().setVueBean(getActiveVueBean());
        getActiveView().getVueBean().getViewer().setActiveView(true);
        // restore default view later
        GUIFactory.createUtilities().invokeLater(new Runnable() {
            @Override
            public void run() {
                getActiveVueBean().getController().setDefaultView();
            }

        });
    }

    public VueEventBroadcaster getVueEventBroadcaster() {
        return vueEventBroadcaster;
  }

    public MarkupBroadcaster getMarkupBroadcaster() {
        return markupBroadcaster;
  }

    public CollaborationEventBroadcaster getClbEventBroadcaster() {
        return collaborationBroadcaster;
    }

	public String getFormat() {
		return this.format;
    }

   /**
    * Processes an authorization request from the server.
    * 
    * @param elements related data
    * @return authorization details
    */
	@Override
	public Authorization authorize(GUIElement[] elements) {
		// The dialog is shown and its result read afterwards. The authorization is returned only
		// when the user confirmed; otherwise the result is null.
		Messages.msg("Processing authorization request");
		AuthorizationDialog authDialog;

		authDialog = new AuthorizationDialog(this);
		authDialog.setElements(elements);
		Messages.msg("Showing dialog");
		authDialog.show();
		Messages.msg("Response is " + authDialog.getResult());
		if (authDialog.getResult()) {
			return authDialog.getAuthorization();
		}
		return null;
	}

   /**
    * Processes an authorization action. 
    * 
    * @param remoteException exception thrown
    * @return authorization details
    */
	@Override
	public Authorization authorize(VueRemoteException remoteException) {
		// Only markup access exceptions prompt the user. The dialog names the markup document and
		// takes a hash spec from the exception's child property. The password is cleared from the
		// dialog after its result is read, whether or not the user confirmed. Any other exception
		// type returns null.
		Authorization authObject = null;
		if (remoteException instanceof VueRemoteMarkupAccessException) {
			PasswordDialog passDialog = new PasswordDialog(this);
			passDialog.setFileName(((VueRemoteMarkupAccessException) remoteException).getMarkupDocID()
					.getDocName());
			passDialog.setHashSpec(HashSpec.propertyToHashSpec(((VueRemoteMarkupAccessException) remoteException)
					.getChild()));
			passDialog.show();
			if (passDialog.getResult()) {
				authObject = passDialog.getAuthorization();
			}
			passDialog.clearPassword();
		}
		return authObject;
	}

	@Override
	public String[] preLocate(PAN_RESOURCEINFO aResource, String resourceName) {
		// Returning null adds no candidate paths before the bean's own resource search.
		return null;
	}

	@Override
	public String[] postLocate(PAN_RESOURCEINFO aResource, String basePath) {
		// The user is prompted only when PROMPT_MISSING_RESOURCE is true. The chosen path is
		// returned as a one-element array, and a cancel yields null.
		if (!getProfile().getBoolean("Options", "PROMPT_MISSING_RESOURCE", false)) {
			return null;
		}
		Messages.msg("Notifying user for a missing resource");
		MissingResourceDialog notificationDialog = new MissingResourceDialog(this, aResource,
				basePath);
		notificationDialog.show();
		if (notificationDialog.getResult()) {
			return new String[] { notificationDialog.getPath() };
		} else {
			return null;
		}
	}

	/**
    * Prompts the user to enter a password for the active file and then return
    * it encrypted.
    * 
    * @return an encrypted form of the password
    */
	@Override
	public byte[] getPasswordFromUser() {
		// The password characters and their byte form are wiped in the finally block, so neither
		// stays in memory once encryption is done. An encryption failure returns null and queues
		// an error dialog on the event thread.
		byte[] encrypted = null;
		PasswordDialog passDialog = new PasswordDialog(this);
		passDialog.show();
		if (passDialog.getResult()) {
			char[] password = passDialog.getPassword();
			if (password != null) {
				byte[] passwordBytes = null;
				try {
					passwordBytes = Crypto.toByteArray(password);
					encrypted = Encrypter.getEncrypter().encrypt(passwordBytes);
				} catch (Exception e) {
					encrypted = null;
					Messages.msg("Failed to encrypt file password entered by user.", e);
					this.showPasswordError();
				} finally {
					Crypto.obliterate(password);
					Crypto.obliterate(passwordBytes);
				}
			}
		}
		return encrypted;
	}

	private void showPasswordError() {
		// The dialog is queued with invokeLater and centred on the active bean's client area.
		GUIFactory.createUtilities().invokeLater(new Runnable() {
			@Override
			public void run() {
				String msg = Resources.loadFrameString("ERROR_PASSWORD_PROCESSING");
				String title = Resources.loadFrameString("ERROR_ERROR");
                COptionPane pane = GUIFactory.createOptionPane();
                pane.showMessageDialog(getActiveVueBean().getClientArea(),
                        msg, title, 0);
			}
		});
    }

	void prepareVueBean(VueBean bean) {
		// prepareVueBean always links the bean to the frame's shared VueEvent broadcaster.
		setupVueBean(bean, true);
	}

	public void setupVueBean(VueBean bean, boolean linkBroadcaster) {
        setupVueBean(bean, getServerControl(), linkBroadcaster);
	}

   /**
    * Configure {@link VueBean} for usage in this context. Sets up event
    * listeners, share states, drop target and popup menu.
    * 
    * @param bean instance to setup
    * @param serverInterface remote communication interface
    * @param linkBroadcaster share VueEvent broadcaster
    */
    public void setupVueBean(VueBean bean, ServerControl serverInterface, boolean linkBroadcaster) {
        // Connects a bean to this frame. It receives the given session, the app's DMS info and EMF
        // flag, the shared VueEvent broadcaster when linkBroadcaster is true, and the frame
        // profile.
        bean.setServerControl(serverInterface);
		bean.setDMSInfo(getApp().getDMSInfo());
        bean.setEMFEnabled(Boolean.valueOf(getApp().getEnableEMF()));
        if (linkBroadcaster) {
			bean.setVueEventBroadcaster(this.vueEventBroadcaster);
		}
		bean.setProfile(getProfile());

		// Every call also sets GUIFactory's global heavyweight-popup flag from the static frame
		// decision. Only heavyweight mode switches the bean's client area as well.
		if (isHeavyWeightPopups()) {
            // hook heavy weight client area
            Messages.msg("Using HeavyWeight client area");
			bean.setClientAreaToHeavyWeight(true);
			GUIFactory.setHeavyWeightPopups(true);
		} else {
            // light weight popup menus
			GUIFactory.setHeavyWeightPopups(false);
		}

		// Registers a popup trigger for the bean's client area, the frame's root job group, this
		// frame as resource locator and the root pane's key listener on the client area. Compare
		// beans get no file drop target.
		PopupTrigger trigger = new VueBeanPopupTrigger(bean);
		addPopup(trigger, trigger.getPopupComponent(0));

		// Job Support on the client side
		bean.setRootJobGroup(JobGroup.getRootJobGroup(this));
		bean.getController().setResourceLocator(this);
		bean.getClientArea().addKeyListener(getCRootPane().getKeyListener());

        if (!(bean instanceof CompareVueBean)) { // Allow drag and drop
			getVueController().createDropTarget(bean);
		}

        // Relative zoom is turned on for every bean set up through this method.
        bean.setMaintainZoomEnabled(true);  // enable relative zoom
	}

	@Override
	public void onFileEvent(VueEvent e) {
        // The popup trigger is re-attached before the event is dispatched, for codes 4, 16 and 8.
        attachEventPopup(e);

		switch (e.getEvent()) {
        // For code 4, the title follows the active view. MOBILE_PACK is added for package files
        // and removed otherwise, and replaceState ignores a removal that is not needed.
        case 4: {
				setTitle((getActiveView()).getViewTitle());
            // mobile packages get their own menu state
				final DocID fname = getActiveVueBean().getDocID();
            if (fname != null && fname.isPackageFile()) {
					replaceState(null, "MOBILE_PACK");
            } else {
					replaceState("MOBILE_PACK", null);
            }
                break;
        }
            // Code 12 only re-evaluates the UI mode; code 16 also updates the title afterwards.
            case 12:
                changeMode(e);
                break;
            case 6:
            getCRootPane().hideMenus();
                break;
            // setMode raises code 15 itself when a UI definition index is missing and the UI is
            // not task-oriented.
            case 15: // notify no UI found on server
            GUIFactory.createOptionPane().showMessageDialog(this,
                    Resources.loadFrameString("UI_NOTFOUND"),
                    Resources.loadFrameString("JVUE_SHORTNAME"),
					2);
                break;
            // For code 7, the parameter is a resource key, so it must be a String; the dialog
            // shows its localized text.
            case 7: // message key passed as parameter
            GUIFactory.createOptionPane().showMessageDialog(this,
                    Resources.loadFrameString((String) e.getParameter()),
                    Resources.loadFrameString("JVUE_SHORTNAME"),
                    2);
                break;
            case 16:
                changeMode(e);
				setTitle((getActiveView()).getViewTitle());
                break;
            // The warning appears only when the file info has type 5, the description Unknown
            // Format and comes from a metafile, and the document is a package file.
            case 18: {
                PAN_CtlFileInfo fileInfo = getActiveVueBean().getFileInfo();
                if (fileInfo != null && fileInfo.getType() == 5
                        && "Unknown Format".equals(fileInfo.getDescription())
                        && fileInfo.isFromMetafile()
                        && getActiveVueBean().getDocID().isPackageFile()) {
                    // notify user if an old packaging tool was detected
                    GUIFactory.createOptionPane().showMessageDialog(this,
                            Resources.loadFrameString("ERROR_MOBILEPACK_OLD_METAFILE"),
                            Resources.loadFrameString("JVUE_SHORTNAME"),
                            2);
                }
                break;
            }
            default:
                break;
		}
    }

   /**
    * Attaches a popup menu to the VueBean that is the source of the event.
    */
    private void attachEventPopup(VueEvent e) {
        // For codes 4, 16 and 8 from a VueBean, a fresh trigger is registered for its client area,
        // because addPopup replaces the entry for that component.
        final int code = e.getEvent();
        if (code == 4 || code == 16 || code == 8) {
			Object source = e.getSource();
            if (source instanceof VueBean) {
				VueBean bean = ((VueBean) source);
				final PopupTrigger trigger = new VueBeanPopupTrigger(bean);
				addPopup(trigger, trigger.getPopupComponent(0));
			}
		}
	}

	/**
	 * A null event makes changeMode use the active bean's file info and skip the source check.
	 */
	private void refreshUI() {
		changeMode((VueEvent) null);
	}

	/**
	 * Picks the UI definition index for the active bean and applies it through setMode. The base
	 * index is 0, or 3 when the type 2 file info has hint bit 0x400 set, or 7 when it has a bit of
	 * 0x180000 set. Markup mode, collaboration, compare view, print preview and the OpenGL check
	 * then adjust that value.
	 */
	private void changeMode(final VueEvent e) {
		// Jobs (markup open, collaboration join) change the mode too: their layout would hold the
		// tree lock while the viewer bean waits for the event thread, so it runs there.
		if (!GUIFactory.getUtilities().isEventDispatchThread()) {
			// Off the event thread, the call is re-queued with the same event, so the rest of the
			// method always runs on the event thread.
			GUIFactory.getUtilities().invokeLater(new Runnable() {
				public void run() {
					changeMode(e);
				}
			});
			return;
		}
        // A newer call supersedes any deferred retry, so an old event cannot overwrite the mode
        // chosen now.
        if( modeChangeTimer != null ) {
            // discard any previously deferred mode change action
            modeChangeTimer.stop();
            modeChangeTimer = null;
        }
        
		// Events from a bean that is not active are ignored. In compare mode, the compare, first
		// and second beans all count as active sources.
		VueBean bean = getActiveVueBean();
        if (e != null && e.getSource() != bean) {
            // In compare mode only events from the compare view are tracked:
            boolean compareEvent = false;
			PreviewPanelBase activeView = getActiveView();
            if (activeView instanceof CompareFrame) {
                CompareFrame activeFrame = (CompareFrame) activeView;
				Object source = e.getSource();
                if (activeFrame.getCompareBean() == source
                        || activeFrame.getSecondBean() == source
                        || activeFrame.getFirstBean() == source) {
                    compareEvent = true;
                }
            }
            if (!compareEvent) {
                Messages.debugMsg(20, "Not active view UI change refused " + e);
                return;
            }
        }
		// File info carried by the event takes precedence over the active bean's current info.
		// Both bits below are only read when the info has type 2.
		PAN_CtlFileInfo info = (e != null && (e.getParameter() instanceof PAN_CtlFileInfo)) ? (PAN_CtlFileInfo) e.getParameter()
                : bean.getFileInfo();

        final boolean shared = (info != null && info.getType() == 2) ? ((info.getHints() & 0x400) != 0)
                : false;
        final boolean emptySheet = (info != null && info.getType() == 2) ? ((info.getHints() & 0x180000) != 0)
                : false;
        // index of the UI definition to activate
        int mode = shared ? 3 : (emptySheet ? 7 : 0);

        boolean taskOriented = false;
        // If isTaskOrientedUI throws because the UI manager is not ready, the UI is treated as not
        // task-oriented.
        try {
            taskOriented = isTaskOrientedUI();
        } catch (Exception uiEx) {
            // UI is not ready
        }
        // In a task-oriented UI, markup and collaboration do not change the index. Otherwise,
        // markup maps 3/7/0 to 4/8/2, and a collaboration session maps them to 6/9/5. A shared
        // type 2 file in markup mode thus gives 4, and then 6 once a session is joined.
        if (!taskOriented) {
			if (bean.isMarkupModeEnabled()) {
                mode = shared ? 4 : (emptySheet ? 8 : 2);
            }

			// During a collaboration session without markup mode, the method returns without
			// changing the UI.
			final CollaborationBean collaborationBean = getActiveVueBean().getCollaborationBean();
			if (collaborationBean != null && collaborationBean.isInSession()) {
                if (!bean.isMarkupModeEnabled()) {
                    // not an interactive component in collaboration
                    return;
                }
                mode = shared ? 6 : (emptySheet ? 9 : 5);
            }
        }

        // Compare and print preview override every earlier choice: 11 for a 3D comparison, 1 for a
        // 2D comparison and 10 for print preview.
        if (getActiveView() instanceof CompareFrame) {
            if (((CompareFrame) getActiveView()).getCompareBean().is3DMode()) {
                mode = 11;
            } else {
                mode = 1;
            }
        } else if (getActiveView() instanceof PrintPreviewPanel) {
            mode = 10;
        }

        // Index 3 waits for OpenGL. The check is retried through a 100 ms one-shot timer whose
        // listener replays the same event, or calls refreshUI for a null event, so the check
        // repeats until OpenGL reports ready.
        if (mode == 3) {
            // the mode cannot be activated until OpenGL is loaded
            boolean bOpenGLInitialized = false;
            try {
                bOpenGLInitialized = Streaming3DLoader.isOpenGLInitialized();
            } catch (Throwable ex) {
                Messages.msg("Failed VueFrame.checkAndChangeMode(PAN.SMVIEW_MODE)", ex);
            }

            // e can be null here when called from refreshUI.
            if (!bOpenGLInitialized) {
				Messages.msg("bOpenGLInitialized = false in VueFrame.checkAndChangeMode(PAN.SMVIEW_MODE). Rethrowing event "
						+ (e != null ? e.getEventName() : "null"));
				try {
				    modeChangeTimer = GUIFactory.createTimer(100, new ModeChangeTimerListener(e));
					modeChangeTimer.setRepeats(false);
					modeChangeTimer.restart();
				} catch (Throwable ex) {
					Messages.msg("Exception thrown by m_OpenGLInitializationTimer in VueFrame.checkAndChangeMode(PAN.SMVIEW_MODE)", ex);
				}
				return;
			}
		}

		setMode(mode);
	}

	// markup mode state
	@Override
	public void onMarkupEvent(VueEvent e) {
		// Code 12000 connects the markup bean to the frame's markup broadcaster and controller and
		// gives it a file-open dialog provider. It then switches the UI and adds MARKUP. Code
		// 12001 switches back and removes MARKUP.
		switch (e.getEvent()) {
			case 12000: {
            // open markup toolbox
				VueBean vw = getActiveVueBean();
				vw.getMarkupBean().setMarkupBroadcaster(getMarkupBroadcaster());
			getVueController().initMarkupBean(vw.getMarkupBean());
				MarkupBean markupBean = vw.getMarkupBean();
                markupBean.setProperty("FileBrowser", createFileOpenHandler());
            changeMode(e); // kick in markup UI change
            replaceState(null, "MARKUP");
			break;
			}
		case 12001:
            changeMode(e); // set view mode
            replaceState("MARKUP", null);
			break;
		default:
			break;
		}
	}

	/**
	 * Re-installs popup menus when the popup component changes and opens
	 * archive entries that are double-clicked in the preview.
	 * 
	 * @param e view event
	 */
	@Override
	public void onViewEvent(VueEvent e) {
        // Code 3032 reports a new popup component. The old component, passed as the parameter,
        // loses its popup, and the source bean's client area gets a new trigger.
        if (e.getEvent() == 3032) {
            if (e.getParameter() instanceof Component) {
				final Component oldPopupComponent = (Component) e.getParameter();
				removePopup(oldPopupComponent);
			}

            if (e.getSource() instanceof VueBean) {
				VueBean viewToPopup = (VueBean) e.getSource();
				final PopupTrigger trigger = new VueBeanPopupTrigger(viewToPopup);
				addPopup(trigger, trigger.getPopupComponent(0));
			}
        } else if (e.getEvent() == 3052) {
            // Update URL to contain reference to archive item before 
            // updating model on the client side
			Object[] params = (Object[]) e.getParameter();
			// For code 3052, the parameter is a two-element array: the mouse event of the
			// double-click and the row number of the archive entry.
			MouseEvent evt = (MouseEvent) params[0];
			int row = ((Integer) params[1]).intValue();

			Messages.debugMsg("Open archive corresponding to row " + row);

            final VueBean activeBean = getActiveVueBean();
			final DocID originalDocId = activeBean.getDocID();
            // The entry's URL is built from the archive's original URL and the row. DMS documents
            // get a DMS doc ID built the same way, and the new DocID keeps the archive as its
            // parent.
            final String newUrl = ArchiveUtil.archiveEntryUrl(originalDocId.getOriginalUrl(), row);
            final DocID newFileId = new DocID(newUrl);
            newFileId.setParent(originalDocId);
            if (originalDocId.isDMS()) {
                String dmsUrl = ArchiveUtil.archiveEntryUrl(originalDocId.getDMSDocID(), row);
                newFileId.setDMSInfo(originalDocId.getDMSInfo());
                newFileId.setDMSDocID(dmsUrl);
            }
            // close archive file
            ArchiveUtil.removeArchive(originalDocId.getOriginalUrl());

			// The archive is removed from ArchiveUtil before the entry opens. The bean's state
			// pair is set for opening here and swapped back once the open has been handed off; in
			// the new-frame case, that happens only after the job has run.
			activeBean.setState("STATE_OPENING", "CLIENT_IDLE");

			if ((evt.getModifiers() & 2) != 0) {
				// ctrl-dbl-click opens the archive entry in a new frame
				activeBean.getRootJobGroup().add(new Job("Open archive file") {
					@Override
					public void doWork() {
						try {
                            new VueFrame(VueFrame.this, newFileId);
						} catch (Exception ex) {
							Messages.error("Exception creating new frame ", ex);
						} finally {
							activeBean.setState("CLIENT_IDLE", "STATE_OPENING");
						}
					}
				});
			} else {
                // root VueBean receives file open
				getVueController().setFile(newFileId, true, false);
				activeBean.setState("CLIENT_IDLE", "STATE_OPENING");

			}
		}

	}

	@Override
	public void onMarkupEvent(MarkupEvent e) {
		// For codes 4 and 6, MARKUP_ENTITY_EDIT is active while the markup bean is in action mode
		// A or has a selected entity, and inactive otherwise.
		switch (e.getEvent()) {
		case 4:
		case 6: {
			MarkupBean markupBean = getActiveVueBean().getMarkupBean();
			if (markupBean != null
					&& (markupBean.getActionMode() == 'A' || markupBean.selectionGetEntity() != null))
				replaceState(null, "MARKUP_ENTITY_EDIT");
			else
				replaceState("MARKUP_ENTITY_EDIT", null);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A key with no resource text is appended as the key itself. Entries are separated by
	 * newlines, so two keys give two lines.
	 */
	private static final void appendErrorText(StringBuffer sb, String token) {
		if (token != null) {
			String text = Resources.loadFrameString(token);
			if (text == null)
				text = token;
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(text);
		}
	}

	/**
	 * Turns an error parameter into display text. A String is looked up as a resource key, and a
	 * String[] gives one line per key. A VueErrorState whose first error is ERROR_FILENOTFETCHED
	 * formats that message with its second error as the argument. Any other object is appended
	 * with its string form, and null gives an empty string.
	 */
	public static final String parseStateErrorParameter(Object param) {
		StringBuffer sb = new StringBuffer();
		if (param instanceof String)
			appendErrorText(sb, (String) param);
		else if (param instanceof String[]) {
			String[] keyArray = (String[]) param;
			for (int i = 0; i < keyArray.length; i++) {
				appendErrorText(sb, keyArray[i]);
			}
		} else if (param instanceof VueErrorState) {
			final VueErrorState state = (VueErrorState) param;
			if ("ERROR_FILENOTFETCHED".equals(state.getError(0))) {
				final MessageFormat mf = new MessageFormat(
						Resources.loadFrameString(state.getError(0)));
				final Object[] args = { state.getError(1) };
				sb.append(mf.format(args));
			} else {
				for (int i = 0; i < state.getErrorCount(); i++) {
					appendErrorText(sb, state.getError(i));
				}
			}
		} else if (param != null) {
			sb.append("" + param);
		}
		return sb.toString();
	}

	@Override
	public void onStateEvent(VueEvent e) {
        // Code 9002 reports a file error. Its token is the String parameter, the first array
        // element, or the first error of a VueErrorState, which may also carry a Throwable detail.
        // Only the listed tokens produce a dialog; any other token is only logged.
        if (e.getEvent() == 9002) {
			Object param = e.getParameter();
			String token = null;
			Throwable errorDetail = null;
			if (param instanceof String)
				token = (String) param;
			else if (param instanceof String[]) {
				String[] keyArray = (String[]) param;
				if (keyArray.length > 0) {
					token = keyArray[0];
				}
			} else if (param instanceof VueErrorState) {
				token = ((VueErrorState) param).getError(0);
				errorDetail = ((VueErrorState) param).getErrorDetail();
			}
			if ("FILE_NOTFOUND".equals(token) || "FILE_FORMAT_NOT_SUPPORTED".equals(token)
					|| "FILE_ERROR".equals(token) || "ERROR_SERVER".equals(token)
					|| "FILE_NOTUPLOADED".equals(token) || "ERROR_FILENOTFETCHED".equals(token)
					|| "FILE_NOTSUPPORTED".equals(token)
					|| "OUT_OF_MEMORY_WARNING".equals(token)
                    || "OUT_OF_MEMORY_ERROR".equals(token)
                    || "FILE_ACCESS_DENIED".equals(token)
                    || "PACKAGEFILE_IS_EXPIRED".equals(token)
                    || "ERROR_3DNOTSUPPORTED".equals(token)
                    || "PAGE_NOTLOADED".equals(token)) {
				// show the error message
				final String message = parseStateErrorParameter(e.getParameter());
				// The dialog is queued on the event thread. With an error detail, an ErrorDialog
				// shows it. Otherwise an option pane is shown over the active bean:
				// OUT_OF_MEMORY_WARNING uses message type 2 with the short product title, and
				// every other token uses type 0 with the error title.
				final Throwable error = errorDetail;
				final boolean outOfMemory = "OUT_OF_MEMORY_WARNING".equals(token);
				GUIFactory.createUtilities().invokeLater(new Runnable() {
					@Override
					public void run() {
						if (error != null) {
							ErrorDialog dlg = new ErrorDialog(
                                    VueFrame.this, message, error);
							dlg.show();
							return;
						}

						VueBean b = getActiveVueBean();
						if (b != null) {
							COptionPane pane = GUIFactory.createOptionPane();
							if (outOfMemory) {
								pane.showMessageDialog(b.getClientArea(), message,
										Resources.loadFrameString("JVUE_SHORTNAME"),
										2);
                            } else {
								pane.showMessageDialog(b.getClientArea(), message,
										Resources.loadFrameString("ERROR_ERROR"),
										0);
                            }
                        }
                    }
                });
			} else
				Messages.msg("ONFILEERROR = " + token);
        } else if (e.getEvent() == 9004) {
			// Code 9004 shows a dialog only when the parameter is a DMSRemoteException, using its
			// message text.
			final Object param = e.getParameter();
			if (param instanceof DMSRemoteException) {
				GUIFactory.createUtilities().invokeLater(new Runnable() {
					@Override
					public void run() {
						VueBean b = getActiveVueBean();
						if (b != null) {
                            GUIFactory.createOptionPane().showMessageDialog(b.getClientArea(),
									((DMSRemoteException) param).getMessage(),
									Resources.loadFrameString("ERROR_ERROR"), 0);
                        }
                    }
                });
			}
		}
	}

	@Override
	public void onCollaborationEvent(CollaborationEvent e) {
        // Codes 5 and 6 add COLLABORATION and code 7 removes it. Each of them then re-evaluates
        // the UI mode.
        switch (e.getEvent()) {
            case 5:
                replaceState(null, "COLLABORATION");
                refreshUI();
                break;
            case 6:
                replaceState(null, "COLLABORATION");
                refreshUI();
                break;
            case 7:
                replaceState("COLLABORATION", null);
                refreshUI();
                break;
            // Code 8 carries a remote event. When that event is 8000 with a ClbBeanInfo, the child
            // frame whose collaboration bean ID matches is looked up. Command 1 creates a child
            // frame collaborating under that ID if none exists yet; command 2 destroys the
            // matching frame.
            case 8: {
                // Setting up or tearing down child frames.
                RemoteViewEvent remote = (RemoteViewEvent) e.getParameter();
                if (remote.getEvent() == 8000) {
                    Object param = remote.getParameter();
                    if (param instanceof ClbBeanInfo) {
						ClbBeanInfo info = (ClbBeanInfo) param;
						ClbBeanID id = info.getClbBeanID();
						int code = info.getCommand();

						VueFrame[] childFrames = getChildFrames();
						VueFrame frame = null;
						if (childFrames != null && childFrames.length > 0) {
							for (int i = 0; i < childFrames.length; i++) {
								CollaborationBean clb = childFrames[i].getActiveVueBean()
										.getCollaborationBean();
								if (clb != null && clb.getClbBeanID().equals(id)) {
									frame = childFrames[i];
									break;
								}
							}
                        }

                        if (code == 1) {
							if (frame == null) {
								// Create a new collaboration.
								try {
									new VueFrame(VueFrame.this, (DocID) null).getVueController()
                                            .enableCollaboration(true, id);
                                } catch (Exception ex) {
                                    Messages.error("Failed to create child frame", ex);
								}
							}
                        } else if (code == 2 && frame != null) {
                            removeChildFrame(frame);
						}
					}
				}
                break;
            }
            default:
                break;
		}
	}

   /**
    * Clean up window panels. Removes menu bar, toolbars and panels from the
    * content pane so that the layout can be rebuilt.
    * 
    * @param destroyComponents true if status bars are removed as well
    */
    private void clearWindowPanels(boolean destroyComponents) {
		// Removes the menu bar, the toolbar containers in the center panel and the four edge
		// panels, so setMode can rebuild the layout. The view container stays. Status bars are
		// detached from the south panel only when destroyComponents is true.
		getCRootPane().setCMenuBar(null);

		Component[] content = getCenterPanel().getComponents();
		for (int i = 0; content != null && i < content.length; i++) {
			if (content[i] instanceof Container) {
				final Container container = (Container) content[i];
				final Component[] components = container.getComponents();
				// keep the containers that hold a view
				if (components.length == 0 || !(components[0] instanceof PreviewPanelBase)) {
					getCenterPanel().remove(container);
				}
			}
		}

		if (northPanel != null) {
			getContentPane().remove((Component) northPanel);
			northPanel = null;
		}
		if (westPanel != null) {
			getContentPane().remove((Component) westPanel);
			setWestBarsVisible(westPanel, false);
			// The west panel's visible tabbed panes may be floating in palette dialogs. For each
			// one, the walk starts at the pane's parent and disposes the first Dialog found above
			// it.
			final List previousSelection = uiManager.getActiveToolbars();
			// close floating palette windows
			if (previousSelection != null) {
				for (Iterator it = previousSelection.iterator(); it.hasNext();) {
					Component c = (Component) it.next();
					if (c instanceof CTabbedPane && c.isVisible()) {
						// dispose the dialog hosting a floating tabbed pane
						Component view = c.getParent();
						while (view != null) {
							view = view.getParent();
							if (view instanceof Dialog) {
								((Dialog) view).dispose(); // destroy window
								break;
							}
						}
					}
				}
			}
			westPanel = null;
		}
		if (eastPanel != null) {
			getContentPane().remove((Component) eastPanel);
			eastPanel = null;
		}
		if (southPanel != null) {
			if (statusBar != null && destroyComponents) {
				southPanel.remove((Component) statusBar);
			}
			if (secondaryStatusBar != null && destroyComponents) {
				southPanel.remove((Component) secondaryStatusBar);
			}
			getContentPane().remove((Component) southPanel);
			southPanel = null;
		}
	}

   /**
	 * Load toolbars for by AutoVue or task specific mode.
	 * <ul>
	 * <li>Removes panels from the content pane when mode changes</li>
	 * <li>Sets up menus (menu bar)</li>
	 * <li>Creates toolbars laying them out at the edges of the content
	 * pane</li>
	 * </ul>
	 * @param mode index of the UI definition to activate
	 * @return true if the mode has been changed
	 */
    private boolean setMode(int mode) {
        // Returns false when the ToolbarManager is missing. An index without a definition raises
        // code 15, except in a task-oriented UI, and falls back to the active index, or to 0 when
        // none is active yet.
        if (uiManager == null) {
            return false;
        }
        if (!uiManager.hasUiDefinition(mode)) {
            if (!isTaskOrientedUI()) {
				final VueEvent ev = new VueEvent(1, 15, this);
                getVueEventBroadcaster().notifyListeners(ev);
            }
            mode = uiManager.getActiveIndex() < 0 ? 0 : uiManager.getActiveIndex();
		}

        // Re-activating the index that is already active and ready does nothing. This keeps
        // repeated refreshUI calls from rebuilding the panels.
        if (uiManager.getActiveIndex() == mode && uiManager.isReady())
			return false;

        Messages.debugMsg("Changing mode to: " + uiManager.getUiTypeName(mode));
        // Open popup menus are hidden before the panels that own them are removed.
        getCRootPane().hideMenus(); // close any open popup menu

        // clean up existing panels
        clearWindowPanels(true);
        // Embedded frames validate the host's root pane and content pane, because this window is
        // not the one being laid out.
        if (isEmbedded()) {
			getCRootPane().validate(); 
			getContentPane().validate();
		}

        // Windows 98 asks the ToolbarManager to regenerate components when it activates the
        // definition.
        boolean regenerate = (JavaVendor.isWindows98());
        uiManager.activate(mode, regenerate);
		buildLayout();
		if (isEmbedded()) {
			getCRootPane().validate();
			getContentPane().validate();
		} else
			validate();

		return true;
	}

	/**
	 * Creates the edge panel once with a single-column StackLayout and adds it to the content
	 * pane. Each bar added later raises the column count to the number of bars, so the third bar
	 * gives three columns side by side.
	 */
	private CPanel addBarToPanel(CPanel bar, Object constraint, CToolBar component) {
		if (bar == null) {
			bar = GUIFactory.createPanel();
			bar.setLayout(new StackLayout(1, 28, 0, 0));
			bar.setMinimumSize(new Dimension(5, 5));
			getContentPane().add((Component) bar, constraint);
		}

		bar.add((Component) component);
        if (bar != null && bar instanceof Container && ((Container) bar).getLayout() instanceof StackLayout) {
			((StackLayout) ((Container) bar).getLayout()).setColumns(bar.getComponentCount());
		}

		return bar;
	}

	private CPanel getCenterPanel() {
		// The center panel is created once and never removed. clearWindowPanels and activateView
		// only swap its children.
		if (centerPanel == null) {
			centerPanel = GUIFactory.createPanel();
			centerPanel.setLayout(new BorderLayout());
			getContentPane().add((Component) centerPanel, BorderLayout.CENTER);
		}
		return centerPanel;
	}

    private CPanel createBrandPanel() {
        // The logo sits before and the product text after it in a two-column StackLayout. Both
        // labels are transparent, so the header image painted beneath them shows through.
        CLabel logo = GUIFactory.createLabel();
        logo.setOpaque(false);
        CIcon icon = IconCache.loadIcon(
            "/com/melsanor/vueframe/images/oracleLogo.gif");

        logo.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 2, 0)));
        logo.setCHorizontalAlignment(0);
        logo.setIcon(icon);

        CLabel text = GUIFactory.createLabel();
        text.setOpaque(false);
        text.setFont(new java.awt.Font("Arial", 1, 13));
        text.setForeground(new java.awt.Color(247, 244, 239));
        text.setCVerticalAlignment(4);
        text.setText(" AutoVue");

        CPanel brandPanel = GUIFactory.createPanel(new StackLayout(2, 16, 0, 0));
        brandPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 10, 6, 10)));
        brandPanel.setOpaque(false);
        brandPanel.add((Component) logo, "Before");
        brandPanel.add((Component) text, "After");

        return brandPanel;
    }

	/**
	 * Add toolbars to the content pane in the specified location.
	 */
	private void buildLayout() {
		// 1.The menu bar
        if (uiManager.getActiveMenuBar() != null)
			getCRootPane().setCMenuBar(uiManager.getActiveMenuBar());

        // 2. General toolbar
        if (isTaskOrientedUI() || uiManager.getActiveToolBar() != null) {
            // 2a. Content pane layout (stacked vertically) to create a space
            // for app title and tabbed pane buttons
            if (northPanel == null) {
                // buildLayout adds the menu bar, then the header toolbars and tabs, then the south
                // panel, then each toolbar at its preferred edge, and finally the status bars and
                // the optional tray icon. northPanel is null here after clearWindowPanels, so it
                // is created with the painted header container as its first child.
                northPanel = GUIFactory.createPanel(new StackLayout(1, 16, 0, 0));
                northPanel.setBorder(null);
                northPanel.setMinimumSize(new Dimension(5, 5));
				getContentPane().add((Component) northPanel, "First");

                // put branded header into northPanel
                Container container = new Container() {
                    // The header container paints its background image before its children. update
                    // calls paint directly, without clearing the background first.
                    private Image headerImage = Resources.loadImage(
                            "/com/melsanor/vueframe/images/headerBg.jpg");

                    @Override
                    public void update(Graphics g) {
                        this.paint(g);
                    }

					@Override
					public void paint(Graphics g) {
						g.drawImage(headerImage, 0, 0, this);
						super.paint(g);
					}
				};
                container.setLayout(new StackLayout(1, 16, 0, 0));
				northPanel.add(container, BorderLayout.CENTER);
			}

            // 2b. There is a container to hold the toolbars above the tabbed
            // pane button
			Container headerPanel = (Container) northPanel.getComponents()[0];
            if (uiManager.getActiveToolBar() != null) {
                // 2c. Set up toolbar components: brand, spring and general toolbar
                CPanel p = GUIFactory.createPanel(new BorderLayout());
				p.setOpaque(false);
                p.setBorder(GUIFactory.createEmptyBorder(new Insets(2, 0, 2, 0)));
                p.add((Component) uiManager.getActiveToolBar(), BorderLayout.CENTER);

                // The wrapper's maximum size is fixed at its preferred size, so the toolbar keeps
                // its width, including the border inset, when the header grows.
                p.setMaximumSize(p.getPreferredSize()); // transfer dim.
                                                        // preserving border
                                                        // inset

                Component spring = GUIFactory.createToolBarSpring(0);
                CToolBar center = GUIFactory.createToolBar(this);
                center.setFloatable(false);
                center.setOpaque(false);
				center.setBorder(null);
                center.add(createBrandPanel());
                center.add(spring);
                center.add(p);
                // The header toolbar gets a preferred width of 4096 so it spans the full frame
                // width. The spring between the brand panel and the toolbar pushes the toolbar to
                // the right.
                Dimension prefSize = center.getPreferredSize();
                prefSize.width = 4096; // span whole width
                center.setPreferredSize(prefSize);
                headerPanel.add((Component) center);
            }
            // 2d. Add tabbed pane
            if (isTaskOrientedUI()) {
				// The task-oriented tab view sits in the header below the toolbar.
				headerPanel.add((Component) uiManager.getActiveTabbedPaneView());
			}
		}

		// 3. South panel hosts status bar and bottom tabbed pane
		if (southPanel == null) {
			// The south panel is created when missing and always placed in the Last slot, even
			// when no status bar is shown.
			southPanel = GUIFactory.createPanel();
			southPanel.setLayout(new BorderLayout());
			southPanel.setMinimumSize(new Dimension(5, 5));
			getContentPane().add((Component) southPanel, "Last");
		}

		// 4. VueBean toolbars based on current UI definition
		int southHeight = 1;
        // Populate the container with the toolbars defined in this XML object.
        for (Iterator it = uiManager.getActiveToolbars().iterator(); it.hasNext();) {
            // Each toolbar goes to the edge given by its preferred location: n, s, w or e.
            // Toolbars with any other location are skipped.
            CToolBar bar = (CToolBar) (it.next());
			switch (bar.getPreferredLocation()) {
			case 'n': {
				// A north panel created here has no header container. Its resize listener
				// recomputes the tab rows through relayoutTabs.
				if (northPanel == null) {
                    northPanel = GUIFactory.createPanel(new StackLayout(1, 16, 0, 0));
					northPanel.setBorder(null);
					northPanel.setMinimumSize(new Dimension(5, 5));
					getContentPane().add((Component) northPanel, "First");
					((Component) northPanel).addComponentListener(new ComponentAdapter() {
						@Override
						public void componentResized(ComponentEvent event) {
							relayoutTabs();
						}
					});
				}
				northPanel.add((Component) bar);
            }
				break;
            case 's':
                // A south tabbed pane goes to the bottom of the center panel; any other south bar
                // goes to the centre of the south panel.
                if (bar instanceof CTabbedPane)
					getCenterPanel().add((Component) bar, "Last");
				else
					southPanel.add((Component) bar, BorderLayout.CENTER);
				break;
            case 'w':
					// With MaximizeSouthPane on, a west tabbed pane goes straight into the center
					// panel; otherwise it is stacked in the west panel.
					if(shouldMaximizeSouthPane() && bar instanceof CTabbedPane)
						getCenterPanel().add((Component) bar, "Before");
					else
						westPanel = addBarToPanel(westPanel, "Before", bar);
					
					// One shared resize listener stores the west tabbed pane's width in the
					// profile, ignoring zero widths. It is removed before it is added, so a bar is
					// never listened to twice after repeated layouts.
					if (westPaneWidthListener == null) {
						westPaneWidthListener = new ComponentAdapter() {
							@Override
							public void componentResized(ComponentEvent e) {
								Object source = e.getSource();
								if (source instanceof CTabbedPane) {
									final int width = ((Component) source).getWidth();
                                    if (width > 0)
										getProfile().addInteger("Options_Bars", "WestTabbedPaneWidth", width);
								}

							}
                        };
                    }
                    // reset listener instance
					((Component) bar).removeComponentListener(westPaneWidthListener);
					((Component) bar).addComponentListener(westPaneWidthListener);
					
				break;
			case 'e':
					// East bars follow the same rule as west bars, but use the After slot and get
					// no width listener.
					if(shouldMaximizeSouthPane() && bar instanceof CTabbedPane)
						getCenterPanel().add((Component) bar, "After");
					else
                eastPanel = addBarToPanel(eastPanel, "After", bar);
                break;
			default:
				// do nothing
				break;
			}
		}

		// Re-applies the saved toolbar visibility. This also writes the bar settings back to the
		// profile.
		setToolBarsVisible(uiManager.isToolbarVisible());

		// 5. Set up footer
		// Compare status bar (bottom most)
		final CPanel stackPanel = GUIFactory.createPanel();
		// The status bars stack in a one-column grid, and each adds 25 pixels to a starting height
		// of 1. A root frame with both bars gets 51 pixels, and a child gets 26, since child
		// frames never show the compare status bar.
		stackPanel.setLayout(new GridLayout(0, 1));

		secondaryStatusBar = getParentFrame() != null ? null : uiManager.getCompareStatusBar();
        if (secondaryStatusBar != null) {
			southHeight += 25;
			stackPanel.setPreferredSize(new Dimension(45, southHeight));
            stackPanel.add((Component) secondaryStatusBar);
        }
        // AutoVue status bar (under compare status bar)
		statusBar = uiManager.getStatusBar();
        if (statusBar != null) {
			southHeight += 25;
			stackPanel.setPreferredSize(new Dimension(45, southHeight));
			stackPanel.add((Component) statusBar);
        }
		southPanel.add((Component) stackPanel, "Last");

		// Re-applies the saved status bar visibility, which also persists the bar settings.
		setStatusBarVisible(isStatusBarVisible());

		// The tray icon is installed only on the desktop build, when the host supports it and the
		// Disable section does not turn it off. Its result decides how the root's close button
		// behaves.
		if (hostConfig != null && hostConfig.isSupportSystemTray() && isHeavyVersion()
				&& !getProfile().getBoolean("Disable", "SystemTray", false)) {

			setSystemTrayActive(installSystemTray());
		}

	}

    /**
     * Installs the system tray icon with the tray menu taken from the active
     * UI definition.
     * 
     * @return true if the tray icon has been installed
     */
	private boolean installSystemTray() {
		// system tray
		Map trayMap = uiManager.getTrayMap();
		// Uses the first tray entry with a non-empty name and a menu. That name's resource is
		// split into parts: the first part is skipped, the second is the icon path and the third
		// is a tooltip key. A missing piece logs an error and returns false.
		if (trayMap.isEmpty()) {
			Messages.error("System tray menu not found");
			return false;
		}

		final Iterator it = trayMap.keySet().iterator();
		String trayName = (String) it.next();
		CPopupMenu trayMenu = (CPopupMenu) trayMap.get(trayName);
		while (it.hasNext() && (trayName.length() == 0 || trayMenu == null)) {
			trayName = (String) it.next();
			trayMenu = (CPopupMenu) trayMap.get(trayName);
		}

		if (trayName.length() == 0 || trayMenu == null) {
			Messages.error("System tray menu definition not found");
			return false;
		}

		StringBuffer values = Resources.loadStringBuffer(trayName, "VueFrame");
		if (values == null) {
			Messages.error("System tray resource not found");
			return false;
		}

		Resources.nextPart(values);
		String path = Resources.nextPart(values);
		if (path == null) {
			Messages.error("System tray icon image missing");
			return false;
		}

		final Image trayImage = Resources.loadImage(path);
		String tooltipRef = Resources.nextPart(values);
		if (tooltipRef == null) {
			Messages.error("system tray tooltip missing");
			return false;
		}

		final String tooltip = Resources.getText(tooltipRef);

		// actual tray starts here
		boolean startTray = false;
		try {
			final Class[] paramTypes = { Image.class, String.class, PopupMenu.class,
					ActionListener.class };
			final String STM = "com.melsanor.jvueserver.SystemTrayManager";
			// The tray manager is looked up by name and called through reflection, so this class
			// does not link to it at compile time. setTrayIcon is invoked as a static method.
			final Method makeTrayIcon = Class.forName(STM).getMethod("setTrayIcon", paramTypes);

			final PopupMenu awtMenu = trayMenu.toAWTPopupMenu();
			// The first menu item is the default action. Its first listener is passed to the tray,
			// and its font is made bold while the other items keep the plain font.
			final MenuItem defaultMenuItem = awtMenu.getItem(0);
			ActionListener defaultMenuItemListener = null;
			ActionListener[] listeners = defaultMenuItem.getActionListeners();
			if (listeners.length > 0 && listeners[0] != null) {
				defaultMenuItemListener = listeners[0]; // keep
				// ref
				Font font = defaultMenuItem.getFont();
				if (font == null) {
					// Without a font on the item, Windows reads the menu font from the AWT
					// localization bundle, and other systems use an 11-point plain font.
					if (JavaVendor.isWindows()) {
						try {
							// Get the menu font from Windows.
							ResourceBundle rb = ResourceBundle
									.getBundle("sun.awt.windows.awtLocalization");
							String key = "menuFont";
							String system = rb.getString(key);
							font = Font.decode(system);
						} catch (MissingResourceException ex) {
							font = new Font("SanSerif", Font.PLAIN, 11);
						}
					} else {
						font = new Font("SanSerif", Font.PLAIN, 11);
					}
				}
				if (font != null) {
					defaultMenuItem.setFont(font.deriveFont(Font.BOLD));
					for (int i = 1, n = awtMenu.getItemCount(); i < n; i++) {
						awtMenu.getItem(i).setFont(font);
					}
				}
			}

			// A reflection failure or an exception thrown by the tray leaves startTray false and
			// is only logged.
			startTray = (Boolean) makeTrayIcon.invoke(null, trayImage, tooltip, awtMenu,
					defaultMenuItemListener);
        } catch (Exception ex) {
            Messages.error("Failed to initialized the system tray !", ex);
        }
        return startTray;
	}

	private void setSystemTrayActive(boolean active) {
		systemTrayActive = active;

	}

   /**
    * Called on frame close. Asks the user to confirm when jobs are still
    * printing or, in the desktop version, when child windows are open.
    * 
    * @return true if user agrees to close the frame
    */      
	public boolean runExitChecks() {
        // Printing is checked first. The child-window prompt appears only on the desktop build,
        // and only if the user agreed to cancel printing.
        boolean proceed = true;

        if (isPrinting()) {
            proceed = confirmCancelPrinting();
        }
        if (proceed && isHeavyVersion()) {
            proceed = confirmCloseChildWindows();
        }

        return proceed;
    }

	private boolean confirmCloseChildWindows() {
		// No prompt appears without open child windows. A confirm result of 2 keeps the frame
		// open.
		if (childFrames != null && childFrames.size() > 0) {
			final int result = GUIFactory.createOptionPane().showConfirmDialog(this,
					loadFrameText("CLOSE_CHILD_WINDOWS"),
					loadFrameText("JVUE_SHORTNAME"), 2);
			if (result == 2)
				// user cancelled the close
				return false;
		}
		return true;

	}

   /**
    * Notifies user that the frame is about to be closed but there are jobs
    * printing.
    * 
    * @return true if user requires to cancel printing and close frame, false to
    *         keep printing
    */
	private boolean confirmCancelPrinting() {
		Messages.msg("Attempting to close the window while jobs are still printing");
		// Result 0 cancels every print job in this frame and its children and allows the close;
		// any other answer keeps the frame open.
		final int result = GUIFactory.createOptionPane().showConfirmDialog(this,
				loadFrameText("FILE_PRINT_CANCEL_ALL"), loadFrameText("JVUE_SHORTNAME"),
				2);
		if (result == 0) {
			// cancel printing (set by user)
			cancelPrinting();
		} else {
			return false; // cancel close, keep printing
		}
		return true;
	}

	/**
	 * Returns <code>true</code> if a system tray icon has been installed for
	 * this frame.
	 * 
	 * @return true if system tray is active
	 */
	public boolean isSystemTrayActive() {
		return systemTrayActive;
	}

	public String getUIDefinitions() {
        return uiManager.getUiName();
	}

    /**
     * Returns {@link Profile#getBoolean(String, String, boolean)} for
     * MaximizeSouthPane option
     */
    private boolean shouldMaximizeSouthPane() {
        // Without a profile entry, MaximizeSouthPane follows whether the UI is task-oriented.
        return getProfile().getBoolean("Options", "MaximizeSouthPane", isTaskOrientedUI());
    }

	// ===================== Properties ===================

	/**
	 * Toggles the visibility of toolbars.
	 */
	public void setToolBarsVisible(boolean visible) {
        // Applies the setting to the north panel and the side panels and writes the bar settings
        // to the profile on every call.
        uiManager.setToolbarVisible(visible);
        if (northPanel != null) {
			northPanel.setVisible(visible);
		}
		if (westPanel != null) {
			setWestBarsVisible(westPanel, visible);
		}
		if (eastPanel != null) {
			setWestBarsVisible(eastPanel, visible);
		}

        getContentPane().validate(); // update content pane
        persistUI();
	}

	private void persistUI() {
        // Fails with a NullPointerException when called after destroyFrame has dropped the
        // ToolbarManager.
        if (uiManager == null) {
            throw new NullPointerException("Null UI - cannot write profile");
        }
        uiManager.saveBarSettings();
	}

	private void setWestBarsVisible(CPanel westPanel, boolean visible) {
		if (westPanel == null)
			return;
		if (this.westPanel == null)
			return;

		// Each child of the frame's west panel that is not a tabbed pane is shown or hidden. A
		// tabbed pane keeps its visibility, but when shown it gets the width saved in
		// WestTabbedPaneWidth; the default -1 means no width is saved.
		final Component[] comps = this.westPanel.getComponents();
		if (comps == null)
			return;
		for (int i = 0; i < comps.length; i++) {
			if (!(comps[i] instanceof CTabbedPane))
				comps[i].setVisible(visible);
			else {
				if (visible) {
					final int width = getProfile().getInteger("Options_Bars",
							"WestTabbedPaneWidth", -1);
					if (width != -1) {
						((CComponent) comps[i]).setPreferredSize(new Dimension(width, 5));
					}
				}
			}
		}

	}

	/**
	 * @return true if toolbars are visible
	 */
	public boolean areToolBarsVisible() {
        return uiManager.isToolbarVisible();
	}

	/**
	 * Gets AutoVue status bar visibility.
	 * 
	 * @return true if status bars are visible
	 */
	public boolean isStatusBarVisible() {
		return uiManager.isStatusbarVisible();
	}

	/**
	 * Indicates whether a tabbed pane view user interface is active.
	 * 
	 * @return true if frame is using tab-view
	 */
	public boolean isTaskOrientedUI() {
        // The UI counts as task-oriented when the active definition has a tabbed pane view.
        return uiManager.getActiveTabbedPaneView() != null;
	}

    public void setStatusBarVisible(boolean visible) {
        // Both status bars follow the flag, and the bar settings are persisted on every call.
        uiManager.setStatusbarVisible(visible);
        if (statusBar != null)
			statusBar.setVisible(visible);
		if (secondaryStatusBar != null)
			secondaryStatusBar.setVisible(visible);
        getContentPane().validate(); // update container
        persistUI();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Notify event listeners on the vueframe
		VueEvent vueEvent = null;
		// Session property changes become VueEvents of category 4. ERROR from the ServerControl
		// becomes 9001, and every other change becomes 9000. The new value must be a String.
		if (event.getSource() == getServerControl()) {
			if ("ERROR".equals(event.getPropertyName()))
				vueEvent = new VueEvent(4, 9001, this,
						(String) event.getNewValue());
			else
				vueEvent = new VueEvent(4, 9000, this,
						(String) event.getNewValue());
		} else {
			vueEvent = new VueEvent(4, 9000, this,
					(String) event.getNewValue());
		}
		getVueEventBroadcaster().notifyListeners(vueEvent);
	}

	/**
	 * Drops the frame's references to the app, session, controller, broadcasters and listeners.
	 * Nothing that needs them may run afterwards. The static temp-dir and mailer fallbacks are
	 * removed as well, which affects every frame in the JVM.
	 */
	private void clearReferences() {
		app = null;
		parentFrame = null;
		hostConfig = null;
        idleTaskHandler = null;

		controller = null;
        if( serverControl != null ) {
            serverControl.setCookieProvider(null);
        }
		serverControl = null;
		profile = null;
		scriptManager = null;

		vueEventBroadcaster = null;
        markupBroadcaster = null;
        collaborationBroadcaster = null;
		history.removeAllElements();
        mouseHandler = null;
		activeStates.clear();
		changeListeners.clear();

		TempFileUtil.setFallbackSource((FallbackDirSource) null);
		MetaText.setFallbackSource((FallbackDirSource) null);
	}

	/**
	 * Closes service session and reclaims any memory assigned for this frame.
	 * Call this method to close the application.
	 */
	public void closeSession() {
		closeSession(false);
	}

   /**
    * Closes the service session and reclaims any memory assigned for this
    * frame. Call it to close the application.
    * 
    * @param save true if markups are to be saved
    */
	public void closeSession(boolean save) {
		// Markups are saved first, when asked, then the frame leaves the idle scheduler and the
		// markup profile is saved. On the desktop build, IsOffline is stored as whether the
		// connection is direct.
		if (save) {
			try {
                getVueController().saveModifiedMarkups(false);
            } catch (Exception ex) {
                Messages.error("Markup save failed", ex);
            }
        }

		final IdleTaskScheduler idleScheduler = this.getIdleTaskHandler();
		if( idleScheduler != null ) {
		    idleScheduler.unregisterFrame(this);
            idleScheduler.stopIdleTasks();
		}

        if (sessionFileListener != null) {
            getVueEventBroadcaster().removeFileListener(sessionFileListener);
        }

		if (getActiveVueBean().isMarkupModeEnabled()) {
            getActiveVueBean().getMarkupBean().saveProfile();
        }
        if (isHeavyVersion()) {
            // Save offline/ online profile
            Profile configProfile = OfflineFileManager.loadConfigProfile();
            configProfile.addBoolean("Work Offline", "IsOffline", getServerControl().isDirectConnection());
			OfflineFileManager.writeConfigFile(configProfile);
        }

        // The session is marked not restorable. If it is already closed, the method returns here,
        // before views are destroyed or references cleared.
        getServerControl().setRestorable(false);
        if (getServerControl().isSessionClosed()) {

            return;
        }
		// Broadcasting is stopped and the broadcaster destroyed before the session closes, so
		// session teardown raises no events for listeners. A failed sessionClose is only logged,
		// and disconnect still runs.
		getVueEventBroadcaster().setBroadcast(false); // turn off broadcasting
		getVueEventBroadcaster().destroy();
		try {
            getServerControl().sessionClose(); // session close
            Messages.msg("Session closed");
		} catch (Exception ex) {
            Messages.error("Could not close session for some reason", ex);
        }
        getServerControl().disconnect();

		// The root job group is killed before views and the window are destroyed. The desktop
		// build runs this directly on the calling thread; other builds move it to the event thread
		// and wait.
		final Runnable destroyer = new Runnable() {
			@Override
			public void run() {
				JobGroup.killRootJobGroup(VueFrame.this);
				destroyViews();
				destroyFrame(true);
			}
		};
		if (isHeavyVersion() || GUIFactory.getUtilities().isEventDispatchThread())
                destroyer.run();
            else {
			try {
				GUIFactory.getUtilities().invokeAndWait(destroyer);
			} catch (Exception ex) {
					Messages.error("Could not destroy views!", ex);
				}
			}

		// The static VueFrame properties are removed under both keys the constructor may have
		// used. clearReferences runs last, since the destroyer still needs the references.
		Util.removeStaticProperties(this);
		Util.removeStaticProperties((Component) app);

		// Drop references to some root objects, to maximize their disposal.
		clearReferences();
		Messages.msg("Frame closed.");
    }

    private void destroyChildFrame() {
        // A closing child frame that was the last focused one is forgotten, so getActiveFrame
        // falls back to the root.
        if (this == getActiveFrame()) {
            setLastFocusedFrame(null);
        }
        final IdleTaskScheduler idleScheduler = getIdleTaskHandler();
        if( idleScheduler != null ) {
            idleScheduler.unregisterFrame(this);
        }
        // Unlike closeSession, markups are always saved and the session stays open for the other
        // frames. The job group is killed only after the views are destroyed and references are
        // cleared.
        if (sessionFileListener != null) {
            getVueEventBroadcaster().removeFileListener(sessionFileListener);
        }
        // a failed save should not prevent the remaining cleanup work
        try {
            getVueController().saveModifiedMarkups(false);
        } catch (Exception ex) {
            Messages.error("Markup save failed", ex);
        }

        getVueEventBroadcaster().setBroadcast(false);
        getVueEventBroadcaster().destroy();

        Runnable destroyer = new Runnable() {
            @Override
            public void run() {
                destroyViews();
                destroyFrame(false);
            }
        };

        // Views and the window are destroyed on the event thread, waiting for completion when
        // called from another thread.
        if (GUIFactory.getUtilities().isEventDispatchThread()) {
            destroyer.run();
        } else {
            try {
                GUIFactory.getUtilities().invokeAndWait(destroyer);
            } catch (Exception ex) {
                Messages.error("Failed to destroy frame properly", ex);
            }
        }
        clearReferences();
        JobGroup.killRootJobGroup(this);
        Util.removeStaticProperties(this);
    }

    /**
     * Displays localized help file
     */
	public void help() {

		// The help location is read from the HELP profile section, under the current language's
		// key and then the English key. When both are blank, a help path under the code base is
		// chosen by edition.
		String urlSpec = getProfile().getString(helpSection, fileSection + "_"
				+ Resources.getLocale().getLanguage(), "");
		if (urlSpec == null || urlSpec.trim().length() == 0) {
			urlSpec = getProfile().getString(helpSection, fileSection + "_en", "");
		}
		if (urlSpec == null || urlSpec.trim().length() == 0) {
			final String edition = getProduct().isFlag3OrFive() ? "smpro" : "pro";
			final String helpRef = "help/en/" + edition + "/AutoVueOnLineHelp.html";
			try {
                urlSpec = new URL(getApp().getCodeBase(), helpRef).toExternalForm();
            } catch (Exception ex) {
                String host = getServerControl().getHost();
				int p = host.indexOf("://");
				if (p >= 0) {
					host = host.substring(p + "://".length());
				}
				p = host.indexOf(":");
				if (p >= 0) {
					host = host.substring(0, p);
				}
                p = host.indexOf("/");
                if (p >= 0) {
					host = host.substring(0, p);
				}
                urlSpec = "http://" + host + "/jvue/" + helpRef;
			}
        }

		// On Windows, the page opens through the rundll32 URL handler. Any failure shows a
		// file-not-fetched message naming the URL over the active bean.
		try {
			final AppletContext applet = null;
			if (applet != null) {
				applet.showDocument(new URL(urlSpec), "__blank");
			} else if (JavaVendor.isWindows()) {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + urlSpec + "\"");
			}
		} catch (Exception ex) {
			final Object[] args = { "[" + urlSpec + "]" };
			final MessageFormat mf = new MessageFormat(Resources.loadFrameString("ERROR_FILENOTFETCHED"));
			final COptionPane pane = GUIFactory.createOptionPane();
			pane.showMessageDialog(getActiveVueBean().getClientArea(), mf.format(args),
					Resources.loadFrameString("ERROR_ERROR"), 0);
		}
	}

  /**
   * Gets frame-wide {@link ScriptManager}. A new manager is created and added
   * to the root job group if none exists or the previous one has completed.
   * 
   * @return frame-wide script manager
   */
  public final ScriptManager getScriptManager() {
    // A completed manager is replaced by a new one added to the root job group. The lock makes
    // concurrent callers share one instance.
    final ScriptManager sm;
    synchronized (scriptLock) {
			if (scriptManager == null || scriptManager.isCompleted()) {
				scriptManager = new ScriptManager(this);
				JobGroup.getRootJobGroup(this).add(scriptManager);
			}
      sm = scriptManager;
    }
    return sm;
  }

  /**
   * Returns an ID given to this window using {@link VueFrame#VueFrame(VueFrame, String)}
   *
   * @return String
   */
  public final String getFrameID() {
    return frameID;
  }

  public void enableCollaboration() {
    // Collaboration starts only when DONOTDISTURB is false, the app's collaboration argument does
    // not begin with "disable" in any case, and the product key has option 7. A missing argument
    // counts as enabled.
    boolean configurationDisabled = getProfile().getBoolean("Collaboration", "DONOTDISTURB", false);
    if (!configurationDisabled) {
      String clbArgument = getApp().getCollaborationInfo();
      if (clbArgument != null) {
        configurationDisabled = clbArgument.toLowerCase().startsWith("disable");
      }
      if (!configurationDisabled) { // argument passed or parameter missing
        if (getProduct().isOption7()) { // product key allows collaboration
          getVueController().setCollaborationEnabled(true);
        }
      }
    }
	}

   /**
    * Sets the state of the cross probe option and notifies listeners.
    * 
    * @param enable <code>true</code> to enable cross probing
    */
	public void setCrossProbeEnabled(boolean enable) {
        // Listeners receive the new value as a Boolean in a model event with code 33.
        crossProbeEnabled = enable;

        final VueModelEvent event = new VueModelEvent(33, this, null, new Boolean(enable));
        getVueEventBroadcaster().notifyListeners(event);
	}

   /**
    * 
    * @return true if cross probing is enabled
    */
	public boolean isCrossProbeEnabled() {
		return crossProbeEnabled;
	}

	/**
	 * Child frames are destroyed first. Each view is detached from the frame before it is
	 * destroyed, and a failure during the view loop is logged so the remaining fields are still
	 * cleared.
	 */
	private void destroyViews() {
		removeAllChildFrames();

		try {
			if (views != null) {
				PreviewPanelBase v;
				for (Enumeration e = views.elements(); e.hasMoreElements();) {
					v = (PreviewPanelBase) e.nextElement();
                    v.setFrame((VueFrame) null);
                    v.destroy();
				}
				views = null;
			}
		} catch (Exception ex) {
			Messages.error("Client VIEWS clean-up failed", ex);
		}

        activeView = null;
        mouseHandler = null;
		popupTriggers.clear();
    }

  /**
   * Cleans up window related resources such as listeners, menus and panels.
   */
  private void destroyFrame(boolean clearUI) {
      // Removes the window listeners, hides and disposes the window, and disposes the
      // ToolbarManager. Desktop builds also clear the panels, keeping the status bars. Any
      // exception is logged.
      try {
			removeWindowListener(windowListener);
			removeWindowStateListener(windowListener);
			removeWindowFocusListener(windowListener);
          windowListener = null;
			removeComponentListener(framePositionListener);
          framePositionListener = null;
            setVisible(false);
            dispose();
			if (isHeavyVersion())
				clearWindowPanels(false);
            uiManager.dispose();
		uiManager = null;

      } catch (Exception ex) {
          Messages.error("Client UI clean-up failed", ex);
    }
  }

	// --------------- Property change support ----------------

	@Override
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		propertyChangeSupport.addPropertyChangeListener(pcl);
    }

	@Override
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		propertyChangeSupport.removePropertyChangeListener(pcl);
    }

	/**
	 * Frame properties live in Util's static property store keyed on this frame, and a null value
	 * removes the key. A change event is fired under the key's string form, and
	 * PropertyChangeSupport skips it when the old and new values are equal and not null.
	 */
	public void setFrameProperty(Object key, Object value) {
		Object oldValue = getFrameProperty(key);
		if (value == null)
			Util.removeStaticProperty(this, key);
		else
			Util.putStaticProperty(this, key, value);
		if (key != null) {
			propertyChangeSupport.firePropertyChange(key.toString(), oldValue, value);
		}
	}

	public Object getFrameProperty(Object key) {
		return Util.getStaticProperty(this, key);
	}

	// ----------------- About dialog support --------------------
	public String getProductName() {
		// The RUNTIME section may name another resource key for the long name. A blank result
		// falls back to AV_LONGNAME.
		String propString = Resources.loadFrameString(getProfile().getString("RUNTIME",
				"JVUE_LONGNAME", "AV_LONGNAME"));
		if (propString == null || propString.trim().length() == 0)
			propString = Resources.loadFrameString("AV_LONGNAME");
		return propString;
	}

	public String getProductVersion() {
		// The AV_VERSION resource is a MessageFormat pattern, and its first argument is the
		// profile's JVUEVERSION.
		String format = Resources.loadFrameString("AV_VERSION");
		Object[] args = { getProfile().getString("RUNTIME", "JVUEVERSION", "") };
		MessageFormat mf = new MessageFormat(format);
		return mf.format(args);
	}

	// ----------------- Frame position ---------------------
	private void saveFramePosition() {
		// Bounds are saved only for a standalone frame in NORMAL state, so maximised bounds never
		// replace the saved ones. A window at 10,20 sized 800x600 is stored as 10,20,800,600.
		if (!isEmbedded()) {
			if (getExtendedState() == Frame.NORMAL) {
				Rectangle bounds = getBounds();
				String str = "" + bounds.x + "," + bounds.y + "," + bounds.width + ","
                        + bounds.height;
				getProfile().addString("Options", "FramePosition", str);
			}
		}
	}

	private void saveFrameState(int state) {
		// Iconified states are not saved, so restoreFramePosition never starts a frame minimised
		// from a saved state.
		if (!isEmbedded() && (state & Frame.ICONIFIED) == 0) {
			getProfile().addInteger("Options", "FrameState", state);
		}
    }

   /**
    * Restores the frame position and state from the Options profile section.
    * 
    * @return true if frame position was set
    */  
    public boolean restoreFramePosition() {
        if (!isEmbedded()) {
            final String def = null;
            // A saved position is parsed as four comma-separated integers, and a malformed value
            // is only logged. Without one, the frame fills the middle 80% of the screen: a
            // 1920x1080 screen gives bounds 192,108,1536,864.
            final String pos = getProfile().getString("Options", "FramePosition", def);

            if (pos != null) {
                try {
                    StringTokenizer t = new StringTokenizer(pos, ",");
                    setBounds(Integer.parseInt(t.nextToken()),
                            Integer.parseInt(t.nextToken()),
                            Integer.parseInt(t.nextToken()),
                            Integer.parseInt(t.nextToken()));
                } catch (Exception ex) {
                    Messages.debugMsg("Failed to restore frame position", ex);
                }
            } else {
                try {
                    Dimension screenSize = Toolkit.getDefaultToolkit().
                            getScreenSize();
                    int x = screenSize.width / 10;
                    int y = screenSize.height / 10;
                    setBounds(x, y, screenSize.width - 2 * x,
                            screenSize.height - 2 * y);
                } catch (Exception ex) {
                    Messages.debugMsg("Failed to set default frame position", ex);
                }
            }
            // The saved state is applied after the bounds. The method returns true for any
            // standalone frame, even when parsing failed.
            setExtendedState(getProfile().getInteger("Options", "FrameState",
                    Frame.NORMAL));
            return true;
        }

        return false;
    }

   /**
    * 
    * @param bean
    * @return array of overlay info objects associated with the bean or null
    */
	private OverlayInfo[] collectOverlayInfos(VueBean bean) {
		// Returns null rather than an empty array when the bean has no overlays.
		OverlayInfo[] overLayInfos = null;
		Overlay[] oLays = bean.getOverlays();
		if (oLays != null && oLays.length > 0) {
			overLayInfos = new OverlayInfo[oLays.length];
			for (int i = 0; i < oLays.length; i++) {
				overLayInfos[i] = oLays[i].getOverlayInfo();
			}
		}
		return overLayInfos;
	}

	/**
	 * Adds a history entry for the active document, view state, hyperlink
	 * markups and overlays.
	 */
	public void addHistoryEntry() {
		Property[] hyperLinkProperties = null;
		// In markup mode, each markup group property whose CSI_DocName equals a markup's name is
		// kept as a hyperlink property. The array is sized to the markup count, so unused slots
		// stay null. If there are more matches than slots, the index exception is caught and the
		// entry keeps no properties.
		if (getActiveVueBean().isMarkupModeEnabled()) {
			Property[] markupGroup = getActiveVueBean().getMarkupProperty()
					.getChildrenWithName("Markup");
			Markup[] markups = getActiveVueBean().getMarkupBean().getMarkups();
			hyperLinkProperties = new Property[markups.length];
			try {
				int count = 0;
				for (int i = 0; i < markupGroup.length; i++) {
					for (int j = 0; j < markups.length; j++) {
						String hyperLinkName = markupGroup[i].getSinglePropertyValue("CSI_DocName");
						if (hyperLinkName != null && hyperLinkName.equals(markups[j].getName())) {
							hyperLinkProperties[count] = markupGroup[i];
							count++;
						}
					}
				}
			} catch (Exception e) {
				hyperLinkProperties = null;
			}
		}
		HistoryEntry entry = new HistoryEntry(getActiveVueBean().getDocID(), getActiveVueBean()
				.getController().getViewState(), hyperLinkProperties, collectOverlayInfos(getActiveVueBean()));
		history.push(entry);
	}

  /**
   * @return true if history button is enabled, false otherwise
   */
	public boolean canGoBack() {
		// The back action is enabled whenever the stack holds at least one entry.
		return !history.empty();
  }

  /**
   * Gets files of history entries that have hyperlink properties
   * 
   * @return array of DocID objects, or null if history is empty
   */
	public DocID[] getHyperlinkFiles() {
		// Returns null for an empty history and an empty array when no entry has hyperlink
		// properties. Files are listed from the oldest entry to the newest.
		DocID[] list = null;
		if (history.empty())
			return list;
		Vector hyperLinkVector = new Vector();
		for (int i = 0; i < history.size(); i++) {
			HistoryEntry entry = (HistoryEntry) (history.elementAt(i));
			if (entry.getProperties() != null) {
				hyperLinkVector.addElement(entry.getDocID2());
			}
		}
		list = new DocID[hyperLinkVector.size()];
		hyperLinkVector.copyInto(list);
		return list;
	}

  /**
   * Pops all history items, restoring those that match the given file.
   * 
   * @param file reference file to restore
   */
	public void goBackTo(DocID file) {
		// Pops the whole stack and restores every entry whose remote name matches. With entries
		// [A, B, A2] for file A, A2 is restored and then A, and the history ends empty.
		while (canGoBack()) {
			HistoryEntry entry = (HistoryEntry) history.pop();
			if (entry.getDocID2().getRemoteName().equals(file.getRemoteName())) {
				restoreHistoryEntry(entry);
			}
		}
	}

	public void goBack() {
		if (canGoBack()) {
			HistoryEntry entry = (HistoryEntry) history.pop();
			restoreHistoryEntry(entry);
		}
    }

	/**
	 * Reloads the file only when the remote name differs, then the page, then the view state,
	 * which goes to the 3D controller for a ViewState3D. Hyperlink markups are reopened, and
	 * overlays are re-added one by one, each failure logged on its own.
	 */
	private void restoreHistoryEntry(HistoryEntry entry) {
        final DocID docId = entry.getDocID2();
        final ViewState viewState = entry.getViewState2();

        if (!docId.getRemoteName().equals(this.getActiveVueBean().getDocID().getRemoteName())) {
			getActiveVueBean().setFile(docId);
		}
        if (viewState.getPage() != getActiveVueBean().getPage()) {
			getActiveVueBean().setPage(viewState.getPage());
		}
        if (!viewState.equals(this.getActiveVueBean().getController().getViewState())) {
            if (viewState instanceof ViewState3D) {
				getActiveVueBean().getController().get3DController()
                        .setViewState((ViewState3D) viewState, true);
			} else {
                getActiveVueBean().getController().setViewState(viewState);
			}
		}

		Property[] props = entry.getProperties();
		if (props != null) {// import hyperlink markups if any
			getVueController().openMarkupArray(props, true);
		}

		// restore overlays
		OverlayInfo[] oLayInfos = entry.getOverlayInfos();
		if (oLayInfos != null) {
			for (int i = 0; i < oLayInfos.length; i++) {
				try {
					Overlay oLay = getActiveVueBean().addOverlay(oLayInfos[i].docID, null);
					oLay.setVisible(oLayInfos[i].visible);
				} catch (Exception e) {
					Messages.error("Failed to restore overlay, doc ID: " + oLayInfos[i].docID, e);
				}
			}

		}
	}

	private void setupTmpDirPrompt() {
		// When a temp directory is needed, the user is asked for one in an input dialog, and the
		// answer is returned unchecked.
		TempFileUtil.setFallbackSource(new FallbackDirSource() {
			@Override
			public String getCandidate() {
				return GUIFactory.createOptionPane().showInputDialog(VueFrame.this,
						Resources.loadDialogString("SELECTTMPDIR"),
						Resources.loadDialogString("TMPDIR"), 3);
			}
		});
	}

	private void setupMailerPrompt() {
		MetaText.setFallbackSource(new FallbackDirSource() {
			@Override
			public String getCandidate() {
				// Keeps prompting until the path exists. A cancel, giving null, or a blank answer
				// ends the loop and is returned as is.
				String path = promptPath();
				while ((path != null && !path.trim().equals("")) && !new File(path).exists()) {
					path = promptPath();
				}
				return path;
			}

			private String promptPath() {
				return GUIFactory.createOptionPane().showInputDialog(VueFrame.this,
						Resources.loadDialogString("ENTER_MAILER_PATH"),
						Resources.loadFrameString("JVUE_SHORTNAME"), 3);
			}
		});
	}

   /**
    * Arranges the north panel components into rows: the number of columns is
    * the smallest count of components that fit into the panel width.
    */
	private void relayoutTabs() {
		// With fewer than two components there is nothing to arrange. Otherwise, widths are summed
		// until a component no longer fits, and the smallest count that fitted on a row becomes
		// the column count. Three 100-pixel tabs in a 250-pixel panel fit two per row, so the
		// result is 2 columns; if all fit, the column count equals the number of components.
		if (northPanel != null) {
			Component[] tabs = northPanel.getComponents();
			if (tabs.length < 2)
				return;

			Dimension size = northPanel.getSize();
			int priorConstraints = tabs.length, countX = 0;
			int totalWidth = 0;
			for (int i = 0; i < tabs.length; i++) {
				Component tab = tabs[i];
				totalWidth += tab.getPreferredSize().width;
				if (size.width > totalWidth) {
					++countX;
					}
				else {
					totalWidth = tab.getPreferredSize().width;
					priorConstraints = Math.min(priorConstraints, countX);
					countX = 1;
				}

            }

            countX = Math.max(priorConstraints, 1);
            northPanel.setLayout(new StackLayout(countX, 16, 0, 0));
            northPanel.invalidate();
            validate();
        }
    }

    /**
     * Creates a provider for file open dialog.
     * 
     * @return file open action handler
     */
    private DocIdProvider createFileOpenHandler() {
        // The markup bean calls this provider whenever it needs a document; it shows the frame's
        // file-open dialog.
        return new DocIdProvider() {
            @Override
            public DocID getDocId() {
                return VueActionFileOpen.showFileOpenDialog(VueFrame.this);
            }
        };
    }

    /**
     * Updates DMS info of the active VueBean from the application.
     */
    public void updateDMSInfo() {
        getActiveVueBean().setDMSInfo(getApp().getDMSInfo());
    }

    /**
     * Updates active states.
     * 
     * @param oldState state to be superseded (nullable)
     * @param newState state to be added (nullable)
     */
    void replaceState(String oldState, String newState) {
        // A state is added only if absent and removed only if present. Listeners are notified only
        // when the set really changed, so replaceState("MARKUP", null) without an active MARKUP
        // fires nothing.
        boolean modified = false;

        synchronized (activeStates) {
            if (oldState != null && activeStates.contains(oldState)) {
                activeStates.remove(oldState);
                modified = true;
            }
            if (newState != null && !activeStates.contains(newState)) {
                activeStates.add(newState);
                modified = true;
            }
        }

        if (modified)
            fireStateChanged();
    }

    boolean isStateActive(String state) {
        synchronized (activeStates) {
            return activeStates.contains(state);
        }
    }

    /**
     * Add a CChangeListener to the listener list.
     * 
     * @param listener the {@link CChangeListener} to be added.
     */
    void addChangeListener(CChangeListener listener) {
        // Null listeners and duplicates are ignored.
        synchronized (changeListeners) {
            if (listener != null && !changeListeners.contains(listener)) {
                changeListeners.add(listener);
            }
        }

	}

    /**
     * Returns the extra resource bundles of the application.
     * 
     * @return array of Strings, each string is a bundle name
     */
    String[] getExtraBundles() {
        return app.getExtraBundles();
    }

	/**
	 * Remove a CChangeListener from the listener list.
	 * 
	 * @param listener the {@link CChangeListener} to be removed.
	 */
	private void removeChangeListener(CChangeListener listener) {
		synchronized (changeListeners) {
			if (listener != null) {
				changeListeners.remove(listener);
            }
        }
    }

   /**
    * Notifies listeners that the active states changed.
    */
    private void fireStateChanged() {
        // Listeners are called synchronously on the caller's thread while the listener list is
        // locked, each with an EventObject whose source is this frame.
        synchronized (changeListeners) {
        final EventObject e = new EventObject(this);
            for (final Iterator it = changeListeners.iterator(); it.hasNext();) {
            final CChangeListener l = (CChangeListener) it.next();
            l.stateChanged(e);
        }
    }
	}

	/**
	 * Instantiates the {@link CredentialObtainer} plug-in named by the
	 * application. The class must have a default no-parameter constructor.
	 * 
	 * @return a CredentialObtainer instance, or null
	 * @see CredentialObtainer
	 * @see UsernamePasswordObtainer
	 */
	public CredentialObtainer getCredentialObtainer() {
		// Loads the class named by the app and creates it with its no-argument constructor. A
		// class that is not a CredentialObtainer, or any Throwable while loading it, is logged and
		// yields null. A UsernamePasswordObtainer gets this frame as its owner.
		CredentialObtainer obtainer = null;
		String className = app.getCredentialObtainer();
		if (className != null && className.trim().length() > 0) {
			Messages.debugMsg("CredentialObtainer class: " + className);

			try {
				Class retClass = Class.forName(className.trim());
				Object o = retClass.newInstance();
				if (o instanceof CredentialObtainer) {
					obtainer = (CredentialObtainer) o;
					Messages.debugMsg("Created CredentialObtainer.");
					if (obtainer instanceof UsernamePasswordObtainer) {
						((UsernamePasswordObtainer) obtainer).setFrame(this);
					}
				} else {
					Messages.error("Failed to load plug-in.  " + className
							+ " is not a CredentialObtainer.");
				}
			} catch (Throwable e) {
				Messages.error("Failed to instantiate CredentialObtainer class " + className
						+ ".  ", e);
			}
		}
		return obtainer;
	}

    /**
     * Closes frame and saves markup
     */
    public void closeWindow() {
        // The tray close path saves markups and the markup profile and closes every child frame.
        // It then leaves compare mode through installKeyListener, closes the active file and hides
        // the window; the session stays open.
        try {
            getVueController().saveModifiedMarkups(false);
        } catch (Exception ex) {
            Messages.error("Markup save failed", ex);
        }

        if (getActiveVueBean().isMarkupModeEnabled()) {
            getActiveVueBean().getMarkupBean().saveProfile();
        }

        // clean up
        removeAllChildFrames();
        installKeyListener();
        getActiveVueBean().closeFile();

        setVisible(false);
    }

	HotSpotManager getHotSpotManager(boolean create) {
		// The hotspot manager is stored as a frame property, so it is created once per frame and
		// only when create is true. It is bound to the bean that is active at that moment.
		HotSpotManager hs = (HotSpotManager) getFrameProperty("HOTSPOT_MANAGER");
		if (hs == null && create) {
			hs = new HotSpotManager(this, getActiveVueBean());
			setFrameProperty("HOTSPOT_MANAGER", hs);
		}

        return hs;
	}

   /**
    * Initializes idle tasks (memory management)
    */
    private void initIdleTasks() {
        // Without a scheduler, as after clearReferences, nothing is registered. Desktop frames all
        // share the single static IdleGcTask.
        final IdleTaskScheduler idleScheduler = getIdleTaskHandler();
        if (idleScheduler != null) {
            idleScheduler.registerFrame(this);
            if (isHeavyVersion()) {
                if (sessionFileListener == null) {
                    sessionFileListener = new IdleGcTask();
                    idleScheduler.addIdleTask(sessionFileListener);
                }
                getVueEventBroadcaster().addFileListener(sessionFileListener);
            }
        }
	}

   /**
    * Decides once whether heavy weight client areas and popup menus are used.
    */
	private void initHeavyWeight() {
        // Runs once per JVM. For auto, Mac uses lightweight popups. Elsewhere the default is
        // heavyweight unless the system is Windows 7 or later or desktop composition is on, and
        // the profile's HeavyWeight option overrides that default. Any other hint is parsed as a
        // boolean, so only "true" enables heavyweight.
        if( !heavyWeightInitialized ) {
            heavyWeightInitialized = true;
            
            String uiHint = app.getHeavyWeight().toLowerCase().trim();
            if ("auto".equals(uiHint)) {
                // use lightweight on mac
                if (JavaVendor.isMac()) {
                    heavyWeightPopups = false;
                } else {
                    boolean autoOption = !(JavaVendor.isWindows7OrLater() || checkDesktopComposition());
                    heavyWeightPopups = profile.getBoolean("Options", "HeavyWeight", autoOption);
                }
            } else {
                heavyWeightPopups = Boolean.valueOf(uiHint).booleanValue();
            }
        }
	}

    /**
     * Checks whether Windows desktop composition is enabled (Vista and later).
     * The required native library is downloaded from the server.
     * 
     * @return <code>true</code> if desktop composition is enabled
     */
    private boolean checkDesktopComposition() {
        // Systems other than Vista-based Windows or Windows 7 and later return false at once. The
        // native library is downloaded from the session only when DesktopComposition asks the
        // provider for its bytes; a download failure gives null bytes.
        if (!(JavaVendor.isVistaBased() || JavaVendor.isWindows7OrLater())) {
            return false;
        }
        final BytesProvider provider = new BytesProvider() {
            @Override
            public byte[] getBytes() {
                final String libName = DesktopComposition.getRequiredLibrary();

                byte[] data = null;

                try {
                    data = getServerControl().sessionDownloadServerFile(libName, null);
                } catch (VueRemoteException e) {
                    Messages.error("Failed to download " + libName + " library from server", e);
                }

                return data;
            }
        };

        try {
            // Composition counts as enabled only if the library initialises and reports
            // composition on. Any Throwable, including a failure to load the native library,
            // yields false.
            return DesktopComposition.initHighResPrint(provider)
                    && DesktopComposition.isDesktopCompositionEnabled();
        } catch (Throwable t) {
            Messages.msg("Failed to check Windows desktop composition", t);
        }

        return false;
    }

    /**
     * Saves the frame position when the frame is moved or resized.
     */
    private class FramePositionListener extends ComponentAdapter {
        /**
         * Every move or resize writes the bounds to the profile, and saveFramePosition skips the
         * write unless the frame is in NORMAL state.
         */
        @Override
        public void componentResized(ComponentEvent e) {
            saveFramePosition();
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            saveFramePosition();
        }
    }

    /**
     * Names the popup menu for a click on one bean's client area. getPopupName picks the name from
     * the bean's current mode and selection at the moment of the click.
     */
    private class VueBeanPopupTrigger implements PopupTrigger {
        private VueBean bean = null;

        public VueBeanPopupTrigger(VueBean vw) {
            bean = vw;
        }

        public VueMouseToolManager getMouseToolManager() {
            return bean.getMouseToolManager();
        }

        @Override
        public String getPopupName(MouseEvent e) {
            // HOTSPOT wins when a hotspot manager exists, the click is not on a markup entity (or
            // markup mode is off), a HOTSPOT menu is defined and the hit test finds a hotspot.
            HotSpotManager hs = getHotSpotManager(false);
            if (hs != null && (!bean.isMarkupModeEnabled() ||
                    bean.getMarkupBean().getHitEntity(
                            new PAN_CtlPoint(e.getPoint())) == null)) {
                final String pmiSelection = "HOTSPOT";
                if (getPopupMenu(pmiSelection) != null &&
                        hs.hotspotHitTest(e.getPoint()) != null) {
                    return pmiSelection;
                }
            }

            // On a 3D page outside markup mode, the 3D selection decides the menu. PMISELECT is
            // used when every selected entity has type 5, and SELECT when the first entity has no
            // compare state. COMPARESELECT is used for compare states 2 and 4. In a compare view,
            // SELECT is used when the bean is the compare bean or owns the entity's side.
            if (!bean.isMarkupModeEnabled() && bean.is3dPage()) {
                final VueEntity[] entityAry =
                        bean.getController().get3DController().getSelector().get();
                if (entityAry != null && entityAry.length > 0) {
                    if (allPmiEntities(entityAry)) {
                        // PMI entities selection
                        return "PMISELECT";
                    }
                    VueEntity lastEntity = entityAry[0];
                    if (lastEntity != null) {
                        CompareState compEnt = (CompareState) lastEntity.getEntityAttributes()
                                .getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
                        if (compEnt == null) {
                            return "SELECT";
                        }
                        if (compEnt != null
                                && (compEnt.getState() == 2 || compEnt
                                        .getState() == 4)) {
                            return "COMPARESELECT";
                        }
                        if (getActiveView() instanceof CompareFrame) {
                            CompareFrame compFrame = (CompareFrame) getActiveView();
                            if (bean == compFrame.getCompareBean()
                                    || (lastEntity.getID() == compEnt.getFirstEntityID() && bean == compFrame
                                            .getFirstBean())
                                    || (lastEntity.getID() == compEnt.getSecondEntityID() && bean == compFrame
                                            .getSecondBean())) {
                                return "SELECT";
                            }

                        }

                    }
                }

            } else if (bean.isMarkupModeEnabled()) {
                return "MARKUP";
            } else if (isEcadSelection()) {
                return "ENTITYSELECT";
            }

            // An empty name results when no rule matched, such as a 3D page with nothing selected;
            // getPopupMenu then receives the empty string.
            return "";
        }

        /**
         * @return true if all entities are PMI entities
         */
        private boolean allPmiEntities(VueEntity[] entities) {
            // An empty or null selection gives false, so PMISELECT needs at least one entity.
            boolean ret = false;
            if (entities != null && entities.length > 0) {
                ret = true;
                for (int i = 0; i < entities.length; i++) {
                    if (entities[i].getType() != 5) {
                        ret = false;
                        break;
                    }
                }
            }
            return ret;
        }

        private boolean isEcadSelection() {
            // Only an ECAD page with a non-null 2D selection array counts as an entity selection.
            return bean.isEcadPage()
                    && bean.getController().get2DController().getSelector().get() != null;
        }

        @Override
        public Component getPopupComponent(int index) {
            // The bean has one popup component, its client area, so the index is ignored.
            return bean.getClientArea();
        }

        @Override
        public int getNumPopupComponents() {
            return 1;
        }

    }

    /**
     * Navigation history entry.
     */
    private class HistoryEntry {
        /** Active reference file in entry */
        private DocID docID;
        /**
         * The view state is compared with the bean's current state on restore, to skip an unneeded
         * update.
         */
        private ViewState viewState;
        /** Hyperlink properties */
        private Property[] properties;
        /**
         * Overlay descriptions are stored instead of live overlays, so restoring re-adds each
         * overlay by DocID with its visibility.
         */
        private OverlayInfo[] overlays;

        public HistoryEntry(DocID docID, ViewState state, Property[] properties,
                OverlayInfo[] overlayInfos) {
            this.docID = docID;
            this.viewState = state;
            this.properties = properties;
            this.overlays = overlayInfos;
        }

        /**
         * @return source reference file
         */
        public DocID getDocID2() {
            return this.docID;
        }

        public ViewState getViewState2() {
            return viewState;
        }

        public Property[] getProperties() {
            return this.properties;
        }

        public OverlayInfo[] getOverlayInfos() {
            return overlays;
        }

        @Override
        public String toString() {
            return "" + docID + " " + viewState;
		}
	}

    /**
     * Drives the OpenGL retry scheduled by changeMode. The stored event may be null when the retry
     * came from refreshUI.
     */
    private class ModeChangeTimerListener implements ActionListener {
        private VueEvent event;

        ModeChangeTimerListener(VueEvent event) {
            this.event = event;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Replays the deferred mode-change event through the broadcaster, which calls
            // changeMode again. A deferred refresh without an event calls refreshUI instead.
            Messages.msg("invoking checkAndChangeMode(" + (event != null ? event.getEventName() : "null") + ") inside timer.");
            if (event == null) {
                refreshUI();
                return;
            }
            // Replaying through the broadcaster calls changeMode again, which repeats the OpenGL
            // check and may schedule another retry.
            vueEventBroadcaster.notifyListeners(event);
        }
    }

    /**
     * Handles active view mouse events.
     */
    private class ViewMouseHandler extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
          // Events already consumed by another handler, such as a mouse tool, are ignored.
          if (e.isConsumed()) return;

            // in compare mode the pressed bean becomes the active one
            if (getActiveView() instanceof CompareFrame) {
                // In compare mode, pressing inside one bean's client area makes that bean the
                // compare view's active bean before the popup check runs.
                final VueBean compareSource = getSourceBean(e);
                if (compareSource != null && compareSource != getActiveVueBean()) {
                getActiveView().setVueBean(compareSource);
                }
            }
            // Popup triggers are checked on both press and release, because AWT reports
            // isPopupTrigger on press on some platforms and on release on others.
            handlePopupTrigger(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isConsumed()) return;
            handlePopupTrigger(e);
        }

        private void handlePopupTrigger(MouseEvent e) {
            // Nothing happens while popups are disabled. Otherwise the tooltip is hidden, the
            // trigger is found by the clicked component, and the named menu opens one pixel below
            // and to the right of the pointer.
            if (e.isPopupTrigger() && isPopupEnabled()) {
                STooltipManager ttMgr = (STooltipManager) getFrameProperty("TOOLTIP_MANAGER");
                if (ttMgr != null)
                    ttMgr.hideTipWindow();

                Component c = e.getComponent();
                PopupTrigger popupTrigger = getTrigger(c);
                if (popupTrigger != null) {
                    CPopupMenu popup = getPopupMenu(popupTrigger.getPopupName(e));
                    if (popup != null) {
                        popup.show(c, e.getX() + 1, e.getY() + 1);
                    }
                }
            }
        }

        private VueBean getSourceBean(MouseEvent e) {
            // A bean is found only when the event's component is a direct child of a VueBean;
            // otherwise the result is null and the active bean is left unchanged.
            Component c = (Component) e.getSource();
            if (c.getParent() instanceof VueBean) {
                // the client area is a child of its VueBean
                return (VueBean) c.getParent();
            }
            return null;
        }
    }
}
