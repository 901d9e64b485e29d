/*
 * Hosts a document viewer's main window inside an AWT panel, keeping its configuration as named
 * string parameters with upper-cased keys that the viewer frames read through getters. Startup
 * either comes from main or from init with a parameter map. main parses -param arguments, then
 * either calls init or starts a JSON-RPC server thread and shows the frame. init sets up logging
 * and the GUI toolkit, then a launcher on the event dispatch thread builds the main VueFrame and
 * reports success or failure to the frame host. Most script-style methods take an optional frame
 * ID, route through getScriptManager2 to the main or a secondary frame's ScriptManager, and log
 * errors instead of throwing them. Statuses and frame events go back to the client as named
 * callbacks through the JSON-RPC server, so nothing is delivered until that server is set.
 */
package com.melsanor.jvue;

import com.melsanor.common.PrintProperties;
import com.melsanor.common.PrintStatus;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.HMatrix;
import com.melsanor.core.Property;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue.jsonsrv.JsonSrv;
import com.melsanor.util.CookieManager;
import com.melsanor.util.CookieProvider;
import com.melsanor.util.Messages;
import com.melsanor.util.PrintWriterLogger;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionWorkOffline;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueStateListener;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.VueHost;
import com.melsanor.vueframe.MarkupVueFrame;
import com.melsanor.vueframe.VuePrinter;
import com.melsanor.vueframe.event.VuePrintEvent;
import com.melsanor.vueframe.event.VuePrintListener;
import com.melsanor.vueframe.ScriptManager;
import com.melsanor.vueframe.ScriptStatusListener;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class JVueApp extends Panel implements IJVue, VueHost, ScriptStatusListener {

  /**
   * Parameter store keyed by upper-cased names. Hashtable accepts no null keys or values, so
   * setValue turns a null value into a removal and ignores a null key.
   */
  private final Hashtable m_parameter = new Hashtable(10);
  private final boolean m_isStandAlone;
  private final boolean m_exitOnClose;
  /**
   * The main window. getMainFrame only treats it as the main frame when it is a VueFrame, and
   * createMainFrame disposes any earlier one before replacing it.
   */
  JFrame m_frame = null;
  private CookieProvider m_cookieProvider = null;
  /**
   * Set once decryptCookies succeeds, so later calls leave the plain COOKIES value alone instead
   * of decrypting it a second time.
   */
  private boolean m_cookiesDone = false;
  /**
   * Callback name from setStatusListener. onScriptStatus forwards statuses only while it is
   * non-null, and every frame registered for statuses shares this one name.
   */
  private String m_statusListener = null;
  private ScriptEventListener m_scriptEventListener = null;
  protected boolean rootPaneCheckingEnabled = false;
  private boolean m_loggingDone = false;
  /**
   * init sets m_isInitializing, and the launcher clears it only on success, when m_isInitDone
   * becomes true. While either flag is set, init returns early and showFrameLater does nothing.
   * After a failed launch it stays set, so a retry comes from the dialog in showInitError, not
   * from a second init call.
   */
  private boolean m_isInitDone = false;
  private boolean m_isInitializing = false;
  protected JRootPane rootPane;
  /**
   * Receiver of onInitDone. It starts as this object, setFrameHost can replace it only before the
   * main frame exists, and closeFrames nulls it so no init notice goes out afterwards.
   */
  private VueHost m_frameHost = this;
  /**
   * Set by the JSON-RPC thread. notifyCallback and onScriptStatus drop every notification while it
   * is null.
   */
  private JsonSrv myJsonRPCServer = null;
  /**
   * Secondary frames keyed by their script frame ID. createSecondaryFrame fills it, and
   * removeFrame empties it entry by entry as windows close.
   */
  private HashMap m_frames = new HashMap();

  /**
   * Not standalone and embeddable; like the other public constructor, it never exits the JVM on
   * close.
   */
  public JVueApp() {
    this(false, true);
  }

  public JVueApp(boolean isStandAlone, boolean isEmbeddable) {
    this(isStandAlone, isEmbeddable, false);
  }

  /**
   * Only main passes exitOnClose as true, so only that instance ends the JVM from closeFrames,
   * showDemoExpired or showInitError.
   */
  private JVueApp(boolean isStandAlone, boolean isEmbeddable,
      boolean exitOnClose) {
    // This runs before the final fields are set. The parameter table already exists because field
    // initializers run first. Defaults are applied before EMBEDDED so that the constructor
    // argument, "true" or "false", replaces any default.
    configureComponents();

    m_isStandAlone = isStandAlone;
    m_exitOnClose = exitOnClose;

    setDefaultParameters();
    setValue("EMBEDDED", "" + isEmbeddable);
    m_frameHost = this;
  }

  /**
   * Each PARAM_VALUES row is read as name, default and description, as main's help text shows.
   * Only the first two columns are used here.
   */
  private final void setDefaultParameters() {
    for (int i = 0; i < PARAM_VALUES.length; i++) {
      setValue(PARAM_VALUES[i][0], PARAM_VALUES[i][1]);
    }
  }

  /**
   * The key must be non-null because it is upper-cased. That also makes lookups case-insensitive,
   * so "filename" and "FILENAME" reach the same entry.
   */
  @Override
  public final String getValue(String key) {
    return (String) m_parameter.get(key.toUpperCase());
  }

  @Override
  public final Enumeration getParamKeys() {
    return m_parameter.keys();
  }

  @Override
  public final void setValue(String key, String value) {
    if (key != null) {
      key = key.toUpperCase();
      if (value != null) {
        if (getValue(key) != null) {
          m_parameter.remove(key);
        }
        m_parameter.put(key, value);
      }
      else {
        m_parameter.remove(key);
      }
    }
  }

  @Override
  public String getFormat() {
    String value = getValue("FORMAT");
    if (value != null) {
      value = value.toUpperCase();
    }
    return value;
  }

  @Override
  public String getEmbedded() {
    return getValue("EMBEDDED");
  }

  @Override
  public String getHeavyWeight() {
    return getValue("HEAVYWEIGHT");
  }

  @Override
  public String getGuiKit() {
    return getValue("GUIKIT");
  }

  @Override
  public String getGuiFile() {
    return getValue("GUIFILE");
  }

  @Override
  public String getOnInit() {
    return getValue("ONINIT");
  }

  @Override
  public String getOnInitError() {
    return getValue("ONINITERROR");
  }

  @Override
  public String getOnLastChildClosed() {
    return getValue("ONLASTCHILDCLOSED");
  }

  @Override
  public Locale getLocale() {
    // LOCALE serves as both the language and, upper-cased, the country, so "fr" gives fr_FR. With
    // no LOCALE, a standalone instance returns null and an embedded one returns the locale
    // inherited from the component.
    String locale = getValue("LOCALE");
    return (locale == null) ? (m_isStandAlone ? null : super.getLocale())
        : new Locale(locale, locale.toUpperCase());
  }

  @Override
  public String getUseProxy() {
    return getValue("USEPROXY");
  }

  @Override
  public String getVerbose() {
    return getValue("VERBOSE");
  }

  @Override
  public String getJVueServer() {
    return getValue("JVUESERVER");
  }

  @Override
  public String getDMS() {
    return getValue("DMS");
  }

  @Override
  public String getFileName() {
    String filenames[] = getFileNames();
    if (filenames.length == 0) {
      return null;
    }
    return filenames[0];
  }

  /**
   * FILENAME may list several files split by ';', with empty parts skipped, so "a.dwg;;b.pdf"
   * gives two names. With no FILENAME set an empty array is returned.
   */
  @Override
  public String[] getFileNames() {
    String fileNameString = getValue("FILENAME");
    if (fileNameString == null) {
      return new String[0];
    }
    StringTokenizer filenameToken = new StringTokenizer(fileNameString, ";");
    List fileNames = new ArrayList();
    while (filenameToken.hasMoreElements()) {
      String fname = filenameToken.nextToken();
      if (fname.length() == 0) {
        continue;
      }
      fileNames.add(fname);
    }
    String[] filenames = new String[fileNames.size()];
    fileNames.toArray(filenames);
    return filenames;
  }

  @Override
  public String getNewWindow() {
    return getValue("NEWWINDOW");
  }

  @Override
  public String getCollaborationInfo() {
    return getValue("COLLABORATION");
  }

  @Override
  public String getListUsers() {
    return getValue("LISTUSERS");
  }

  @Override
  public String getEnableEMF() {
    return getValue("ENABLEEMF");
  }

  @Override
  public String getLookAndFeel() {
    return getValue("SWINGLAF");
  }

  @Override
  public String getDMSArgs() {
    return getValue("DMSARGS");
  }

  @Override
  public String getDMSSeed() {
    return getValue("DMSSEED");
  }

  @Override
  public String getLogFile() {
    return getValue("LOGFILE");
  }

  @Override
  public String getCookieForwarding() {
    return getValue("DMS_PRESERVE_COOKIES");
  }

  @Override
  public String getExtraResourceBundles() {
    return getValue("EXTRABUNDLES");
  }

  @Override
  public String getCredentialObtainer() {
    return getValue("CREDENTIALOBTAINER");
  }

  @Override
  public String getAllowedFormatClasses() {
    return getValue("ALLOWEDFORMATCLASSES");
  }

  /**
   * Builds a name/type/description row per parameter from PARAM_VALUES, with every type reported
   * as "String".
   */
  @Override
  public String[][] getParameterInfo() {
    String pinfo[][] = new String[PARAM_VALUES.length][3];
    for (int i = 0; i < PARAM_VALUES.length; i++) {
      pinfo[i][0] = PARAM_VALUES[i][0];
      pinfo[i][1] = "String";
      pinfo[i][2] = PARAM_VALUES[i][2];
    }
    return pinfo;
  }

  public static void main(String args[]) {
    Messages.setVerbosity("debug");
    JVueApp mainApp = new JVueApp(true, false, true);
    // Arguments take the form -paramKEY=VALUE or -param KEY=VALUE; for example "-param" followed
    // by "FILENAME=a.dwg" consumes two arguments and sets FILENAME. The prefix matches
    // case-insensitively, and an entry without '=' is skipped. A VERBOSE value is remembered so
    // the JSON-RPC path knows to set up logging early.
    String param, paramStart = "-param", logSet = null;
    for (int i = 0; i < args.length; i++) {
      param = null;
      if (args[i].toLowerCase().startsWith(paramStart)) {
        if (args[i].length() > paramStart.length()) {
          param = args[i].substring(paramStart.length());
        }
        else if (i < args.length - 1) {
          param = args[++i];
        }
        int eqIdx = (param == null) ? -1 : param.indexOf('=');
        if ((param != null) && (eqIdx != -1) && (eqIdx < param.length())) {
          // Parameter found
          String key = param.substring(0, eqIdx);
          String value = param.substring(eqIdx + 1);
          mainApp.setValue(key, value);
          if (key.equalsIgnoreCase("VERBOSE")) {
            logSet = value;
          }
        }
      }
      else if (args[i].equalsIgnoreCase("-?")
          || args[i].equalsIgnoreCase("-h")
          || args[i].equalsIgnoreCase("-help")
          || args[i].equalsIgnoreCase("--help")) {
        // The help text lists name, default and description for each parameter. destroy(true) then
        // reaches closeFrames, which exits the JVM because this instance was built with
        // exitOnClose.
        Messages.setVerbosity(1);
        Messages
            .msg("Usage: jVue [-param param1=value1] [-param param2=value2] ...");
        Messages.msg("Available parameters:");
        Messages.msg("\tParam:\t\tDefault\tDescription");
        for (int j = 0; j < PARAM_VALUES.length; j++) {
          Messages.msg("\t" + PARAM_VALUES[j][0] + "\t"
              + (PARAM_VALUES[j][0].length() < 8 ? "\t" : "")
              + PARAM_VALUES[j][1] + "\t"
              + PARAM_VALUES[j][2]);
        }
        mainApp.destroy(true);
        return;
      }
    }
    // Without JSONRPC_PORT, full initialization runs at once. With it, the server thread starts
    // and the frame is shown without init; logging is set up here only when VERBOSE was given,
    // otherwise it waits until init runs initLogging.
    final String jsonRPCPortNum = mainApp.getValue("JSONRPC_PORT");
    if (jsonRPCPortNum == null) {
      mainApp.init(null);
    }
    else {
      if (logSet != null) {
        // Log was set, might need logging file
        mainApp.initLogging();
      }
      mainApp.startJsonRpcServer(jsonRPCPortNum);
      mainApp.showFrameLater();
    }
    return;
  }

  /**
   * JSONRPC_PORT holds ';'-separated entries, each a single port or an inclusive "start-end"
   * range, such as "9000-9002;9100". Each port is probed by connecting to localhost. A successful
   * connection means the port is taken and the scan moves on. The IOException from a refused
   * connection marks a free port, where JsonSrv is started and joined, so this thread lives as
   * long as the server does.
   */
  private void startJsonRpcServer(final String portRange) {
    new Thread("JSON-RPC Server") {
      @Override
      public void run() {
        int portNum = 0;
        boolean portExists = false;
        String ranges[] = portRange.split(";");
        if (ranges != null) {
          for (int i = 0; i < ranges.length; i++) {
            try {
              final String startEnd[] = ranges[i].split("-");
              final int start = Integer.parseInt(startEnd[0]);
              final int end = (startEnd.length > 1) ? Integer
                  .parseInt(startEnd[1]) : start;
              for (portNum = start; portNum <= end; portNum++) {
                // Zero, negative values and 65535 or above are logged and skipped without setting
                // portExists.
                if (portNum <= 0 || portNum >= 65535) {
                  Messages.error("Invalid port: " + portNum);
                  continue;
                }
                portExists = true;
                // Connecting throws an IOException if nothing is using
                // the port
                new Socket("localhost", portNum).close();
              }
              // Reached only when every port in the range accepted a connection, so the range ends
              // with no server and portNum back at 0.
              portNum = 0;
            }
            catch (NumberFormatException nfe) {
              Messages.error("Invalid port range: " + ranges[i]);
              continue;
            }
            catch (IOException ioError) {
              // This error means that no other Service is running
              // on the port
              try {
                // join blocks until the server ends. The break then leaves the range loop with
                // portNum still non-zero, so no error dialog follows.
                myJsonRPCServer = new JsonSrv(JVueApp.this, portNum);
                myJsonRPCServer.join();
                Messages.debugMsg("JSON-RPC Server terminated");
                break;
              }
              catch (Exception e2) {
                // Something happened while starting
                // the JSON-RPC Server, try
                // other ports if available
                Messages
                    .debugMsg("Exception hit while starting and joining JSON-RPC Server on port "
                        + portNum);
                // Resetting to 0 marks the attempt as failed. Leaving the catch ends this range,
                // and the outer loop continues with the next entry.
                portNum = 0;
              }
            }
          }
        }
        // portNum is 0 only when no server ran. If at least one valid port was tried, the message
        // says no port is free; otherwise it reports the whole setting as invalid.
        if (portNum == 0) {
          myJsonRPCServer = null;
          String errorMessage = Resources.loadFrameString("JSON_PORT_INVALID")
              + ": " + portRange;

          if (portExists) {
            errorMessage = Resources.loadFrameString("JSON_PORT_NO_FREE");
          }
          GUIFactory.createOptionPane().showMessageDialog(m_frame,
              errorMessage, Resources.loadFrameString("ERROR_ERROR"),
              JOptionPane.ERROR_MESSAGE);
        }
      }
    }.start();
  }

  /**
   * Used only on the JSON-RPC path, where the window must appear before any init call.
   * LOADMINIMIZED suppresses it.
   */
  private void showFrameLater() {
    // If initialization is in progress or done, then no need to show here
    if ((m_isInitializing || m_isInitDone)
        || Boolean.parseBoolean(getValue("LOADMINIMIZED"))) {
      return;
    }
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Checked again on the event dispatch thread because init may have started between
        // scheduling and running.
        if (m_isInitializing || m_isInitDone) {
          return;
        }
        try {
          createMainFrame();
        }
        catch (Exception e) {
          Messages.error("Unable to create the AutoVue frame", e);
          return;
        }
        if (m_frame != null && !m_frame.isVisible()) {
          m_frame.setVisible(true);
        }
      }
    });
  }

  @Override
  public void update(Graphics g) {
    // Paints directly without the background fill that the default update performs first.
    paint(g);
  }

  /**
   * Parameters from the map are applied even on a repeated call, so later calls can still change
   * values while startup itself runs once. The toolkit is chosen, and look-and-feel and component
   * orientation are set on the event dispatch thread. From another thread the call waits for that
   * step before the frame build is queued.
   */
  public void init(HashMap params) {
    if (params != null && !params.isEmpty()) {
      // An "EncryptionKey" entry is used to decrypt COOKIES rather than being stored. The
      // decryption runs after all other entries have been applied.
      applyParameters(params);
    }
    initLogging();
    if (m_isInitializing || m_isInitDone) {
      Messages.debugMsg("init API is invoked again but AutoVue is already "
          + (m_isInitDone ? "initialized" : "initializing"));
      return;
    }
    m_isInitializing = true;
    // Outside standalone mode each known parameter is read again through getParameter, and any
    // non-null result overwrites the stored value.
    if (!m_isStandAlone) {
      for (int i = 0; i < PARAM_VALUES.length; i++) {
        // Browse all of the parameters
        String paramValue;
        if (PARAM_VALUES[i][0] == "JVUESERVER"
            && (paramValue = getParameter(PARAM_VALUES[i][0])) == null) {
          paramValue = getParameter("RMIHOST");
        }
        else {
          paramValue = getParameter(PARAM_VALUES[i][0]);
        }
        if (paramValue != null) {
          setValue(PARAM_VALUES[i][0], paramValue);
        }
      }
    }
    try {
      GUIFactory.setToolKit(getGuiKit());
      if (GUIFactory.isSwing()) {
        if (!GUIFactory.getUtilities().isEventDispatchThread()) {
          SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              GUIFactory.setLookAndFeel(getLookAndFeel());
              GUIFactory.setLocaleComponentOrientation(getLocale());
            }
          });
        }
        else {
          GUIFactory.setLookAndFeel(getLookAndFeel());
          GUIFactory.setLocaleComponentOrientation(getLocale());
        }
      }
      launchInBackground();
    }
    catch (Exception e) {
      Messages.error("Unable to initialize AutoVue", e);
    }
  }

  public boolean isInitDone() {
    return m_isInitDone;
  }

  /**
   * EncryptionKey is matched case-insensitively and never stored. Decrypting after the loop means
   * a COOKIES value from the same map is in place whatever order the map iterates in.
   */
  private void applyParameters(HashMap params) {
    Iterator keysIT = params.keySet().iterator();
    boolean hasEncryptionKey = false;
    String encryptionKey = null;
    while (keysIT.hasNext()) {
      String key = (String) keysIT.next();
      String value = (String) params.get(key);
      if (key.equalsIgnoreCase("EncryptionKey")) {
        hasEncryptionKey = true;
        encryptionKey = value;
      }
      else {
        setValue(key, value);
      }
    }
    if (hasEncryptionKey) {
      decryptCookies(encryptionKey);
    }
  }

  /**
   * Runs once. VERBOSE sets the message level, LOGFILE sends both output and error messages to a
   * file, and server messages are initialized.
   */
  private void initLogging() {
    if (m_loggingDone) {
      return;
    }
    final String verbose = getVerbose();
    Messages.setVerbosity(verbose);
    if (getLogFile() != null) {
      setLogger(getLogFile());
    }
    initServerMessages();
    m_loggingDone = true;
  }

  protected JRootPane createRootPane() {
    return (JRootPane) GUIFactory.createRootPane();
  }

  @Override
  public CRootPane getCRootPane() {
    return (CRootPane) getRootPane();
  }

  /**
   * The new frame gets m_frameHost as its host. Exceptions propagate: the launcher turns them into
   * the init error dialog, and showFrameLater logs them.
   */
  private void createMainFrame() throws Exception {
    repaint();
    if (m_frame != null) {
      m_frame.setVisible(false);
      m_frame.dispose();
    }
    m_frame = new VueFrame(this, m_frameHost);
    if (Boolean.parseBoolean(getValue("LOADHIDDEN"))) {
      // Keep the newly created frame hidden
      m_frame.setVisible(false);
    }
  }

  /**
   * For internal use only.
   */
  private static final String loadStringOrDefault(String key, String defaultVal) {
    String s = null;
    try {
      s = Resources.loadFrameString(key);
    }
    catch (Exception e) {
      // Fall back to the default value
    }
    if (s == null || s.length() < 1) {
      s = defaultVal;
    }
    return s;
  }

  /**
   * Returns the main frame's active frame when there is one, else the main frame itself, or null
   * before any main frame exists.
   */
  private VueFrame getActiveFrame2() {
    if (getMainFrame() == null || getMainFrame().getActiveFrame() == null) {
      // Main frame
      return getMainFrame();
    }
    else {
      // Active window
      return getMainFrame().getActiveFrame();
    }
  }

  private void showDemoExpired() {
    String msg = loadStringOrDefault("ERROR_DEMO_EXPIRED",
        "Your demonstration copy of AutoVue has expired.");
    String title = loadStringOrDefault("JVUE_SHORTNAME", "AutoVue");
    GUIFactory.createOptionPane().showMessageDialog(this, msg, title,
        JOptionPane.WARNING_MESSAGE);
    if (m_exitOnClose) {
      System.exit(0);
    }
  }

  /**
   * errorKey is the exception message from the launcher, used as a resource key, so unknown text
   * falls back to "Initialization failed." followed by that message. License overload gets its own
   * title and text; every other failure asks whether to restart. Yes queues another launch, and No
   * exits only when exitOnClose is set.
   */
  private void showInitError(String errorKey) {
    if ("ERROR_DEMO_EXPIRED".equals(errorKey)) {
      showDemoExpired();
      return;
    }
    String error = loadStringOrDefault(errorKey, "Initialization failed.  "
        + errorKey);
    String title = null;
    String errorMsg = null;
    if ("ERROR_LICENSEOVERLOAD".equals(errorKey)) {
      // More detailed error message and title
      title = loadStringOrDefault("ERROR_VERIFY_LICENSE_TITLE",
          "License Limit Exceeded");
      errorMsg = loadStringOrDefault("ERROR_VERIFY_LICENSE",
          "Please Verify License");
    }
    else {
      // Simplified error message and title
      title = loadStringOrDefault("ERROR_ERROR", "Error");
      errorMsg = loadStringOrDefault("ERROR_CONNECTION",
          "Connection failed");
      errorMsg += "\n"
          + loadStringOrDefault("RESTART_APPLET", "Restart app")
          + "?";
    }
    int button = GUIFactory.createOptionPane().showOptionDialog(this,
        error + "\n" + errorMsg, title, JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE, null, null, null);
    if (button == JOptionPane.YES_OPTION) {
      launchInBackground();
    }
    else if (m_exitOnClose) {
      System.exit(0);
    }
  }

  /**
   * Schedules the main frame creation on the event dispatch thread.
   **/
  private final void launchInBackground() {
    // LauncherThread is passed as a plain Runnable. invokeLater calls its run on the event
    // dispatch thread, and the Thread itself is never started.
    SwingUtilities.invokeLater(new LauncherThread());

  }

  @Override
  public void start() {
    try {
      Messages.msg("Starting AutoVue.");
    }
    catch (Exception e) {
      // Ignore error
    }
  }

  @Override
  public void destroy() {
    destroy(false);
  }

  /**
   * In the heavy version, with a server connection that is not direct and an open view, closing is
   * added as an action to the active bean's root job group instead of running here. Otherwise the
   * frames close at once. skipOfflineMsg is passed on as the force-close flag.
   */
  @Override
  public void destroy(final boolean skipOfflineMsg) {
    if (getMainFrame() != null && VueActionWorkOffline.isHeavyVersion()
        && !getMainFrame().getServerControl().isDirectConnection()
        && getActiveVueBean() != null) {
      Action loadOfflineAction = new AbstractAction(
          "Update Offline Files Upon Exit") {
        @Override
        public void actionPerformed(ActionEvent e) {
          closeFrames(skipOfflineMsg);
        }
      };
      getActiveVueBean().getRootJobGroup().add(loadOfflineAction);
    }
    else {
      closeFrames(skipOfflineMsg);
    }
  }

  /**
   * This method closes frames of this applet.
   * @param isForceClose forcefully close
   **/
  private void closeFrames(boolean isForceClose) {
    try {
      Messages.msg("Destroying AutoVue.");
    }
    catch (Exception e) {
      // Ignore error
    }
    try {
      if (getMainFrame() != null) {
        getMainFrame().closeSession(isForceClose);
      }
      else if (m_frame != null) {
        m_frame.setVisible(false);
        m_frame.dispose();
      }
      m_frame = null;
    }
    catch (Throwable t) {
      Messages.error("Got Throwable when closing frame.", t);
      Messages.msg("Throwable: ", t);
    }
    // Report the threads that are still alive.
    try {
      // Thread.enumerate copies threads from the current thread's group and its subgroups.
      // activeCount is only an estimate, so unfilled slots stay null, and the calling thread is
      // listed too.
      Thread[] nonDaemonThreads = new Thread[Thread.activeCount()];
      Thread.enumerate(nonDaemonThreads);

      for (int i = 0; i < nonDaemonThreads.length; i++) {
        Messages
            .debugMsg("Thread :" + nonDaemonThreads[i] + " did not shut down.");
      }
    }
    catch (Throwable t) {
      // Ignore
    }
    m_frameHost = null;
    m_cookieProvider = null;
    System.gc();
    if (m_exitOnClose) {
      System.exit(0);
    }
  }

  @Override
  public void stop() {
    try {
      Messages.msg("Stopping AutoVue.");
    }
    catch (Exception e) {
      // Ignore error
    }
  }

  /**
   * The JVM exits through the finally block, also when an exception is thrown, unless the exit
   * checks veto closing.
   */
  @Override
  public void terminate() {
    boolean vetoed = false;
    try {
      // Do not close the main frame if exit checks fail
      if (getMainFrame() == null || getMainFrame().runExitChecks()) {
        destroy(true);
      }
      else {
        vetoed = true;
      }
    }
    catch (Exception e) {
      Messages.error("Exception encoutered while terminating AutoVue", e);
      return;
    }
    finally {
      if (!vetoed) {
        System.exit(0);
      }
    }
  }

  /**
   * Creates a new Secondary frame
   */
  private VueFrame createSecondaryFrame(String id) throws Exception {
    // A null ID gives null. The new frame is built under the main frame and joins the script event
    // listener when one is active. Its window adapter removes the map entry once the window
    // closes.
    if (id == null) {
      return null;
    }
    VueFrame newFrame = new VueFrame(getMainFrame(), id);
    if (m_scriptEventListener != null) {
      m_scriptEventListener.addListeners(newFrame);
    }
    newFrame.addWindowListener(new FrameWindowAdapter(id));
    m_frames.put(id, newFrame);
    return newFrame;
  }

  public void removeFrame(String id) {
    VueFrame removedFrame = (VueFrame) m_frames.remove(id);
    if (m_scriptEventListener != null && removedFrame != null) {
      m_scriptEventListener.removeListeners(removedFrame);
    }
  }

  /**
   * Resolves the target: no main frame is an error, an ID finds or creates that secondary frame,
   * and no ID means the visible main frame. Callers invoke the result inside try blocks catching
   * Exception, so a null return shows up as a logged exception there.
   */
  private ScriptManager getScriptManager2(String id) {
    if (getMainFrame() == null) {
      Messages
          .error("AutoVue Client not initialized. Need to call the scripting method 'init' at first in order to start using the scripting API");
    }
    else if (id != null) {
      VueFrame secFrame = (VueFrame) m_frames.get(id);
      if (secFrame == null) {
        // Create this frame
        try {
          secFrame = createSecondaryFrame(id);
          return secFrame.getScriptManager();
        }
        catch (Exception e) {
          Messages.error("Error while creating secondary window with ID " + id,
              e);
          return null;
        }
      }
      else {
        return secFrame.getScriptManager();
      }
    }
    else if (m_frame.isVisible()) {
      return getMainFrame().getScriptManager();
    }
    else {
      Messages.error("Wrong call to Scripting API: Invalid frame ID");
    }
    return null;
  }

  @Override
  public VueBean getActiveVueBean() {
    // Any failure along the chain, including a missing main frame or view, yields null.
    try {
      return getMainFrame().getActiveView().getVueBean();
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * A non-null name registers this object as the status listener of the chosen frame's script
   * manager. Because the name is kept in one field, the latest call's name is used for statuses
   * from every frame registered earlier.
   */
  public void setStatusListener(String name, String id) {
    try {
      m_statusListener = (name != null) ? new String(name) : null;
      getScriptManager2(id).setStatusListener(
          (m_statusListener != null) ? this : null);
    }
    catch (Exception e) {
      Messages.error("ScriptManager, exception while setting status callback.",
          e);
    }
  }

  /**
   * The old listener is unhooked from every frame before a new one hooks itself into the main and
   * current secondary frames. A null name only clears.
   */
  public void setEventListener(String name, int eventMask) {
    if (m_scriptEventListener != null) {
      // Clear any existing listeners
      m_scriptEventListener.removeAllListeners();
      m_scriptEventListener = null;
    }
    if (name != null) {
      // Set up new listeners and register them
      m_scriptEventListener = new ScriptEventListener(name, eventMask);
    }
  }

  public void setFile(String fileName, String id) {
    try {
      // FILENAME is updated before the manager call, so getFileNames reflects the new name even
      // when the call fails.
      setValue("FILENAME", fileName);
      getScriptManager2(id).setFile(fileName);
    }
    catch (Exception e) {
      Messages.error("ScriptManager, exception received while setting file.", e);
    }
  }

  public void setPage(int page, String id) {
    try {
      getScriptManager2(id).setPage(page);
    }
    catch (Exception e) {
      Messages.error("ScriptManager, exception received while setting page.", e);
    }
  }

  public void setCompareFile(String compareFile, String id) {
    try {
      getScriptManager2(id).setCompareFile(compareFile);
    }
    catch (Exception e) {
      Messages.error(
          "ScriptManager, exception received while setting compare file.", e);
    }
  }

  public void addOverlay(String overlayName, String id) {
    try {
      getScriptManager2(id).addOverlay(overlayName);
    }
    catch (Exception e) {
      Messages.error(
          "ScriptManager, exception received while adding overlay.", e);
    }
  }

  public void printFile(PrintProperties printProps, boolean showPostFeedback,
      String id) {
    try {
      getScriptManager2(id).printFile(printProps, showPostFeedback);
    }
    catch (Exception e) {
      Messages.error(
          "ScriptManager, exception received while printing file.", e);
    }
  }

  public void batchPrint(Vector printJobs, PrintProperties printProps,
      boolean synchMarkups, boolean showPostFeedback, String id) {
    try {
      getScriptManager2(id).batchPrint(printJobs, printProps, synchMarkups,
          showPostFeedback);
    }
    catch (Exception e) {
      Messages.error(
          "ScriptManager, exception received while printing files.", e);
    }
  }

  public void openMarkup(String fileName, String id) {
    try {
      getScriptManager2(id).openMarkup(fileName);
    }
    catch (Exception e) {
      Messages.error(
          "ScriptManager, exception received while opening markup.", e);
    }
  }

  /**
   * Never creates a frame. An unknown ID, or no ID while the main frame is hidden or missing,
   * gives false.
   */
  public boolean checkModifiedMarkups(String id) {
    VueFrame secFrame = null;
    if (id != null) {
      secFrame = (VueFrame) m_frames.get(id);
    }
    else if (m_frame != null && m_frame.isVisible()) {
      secFrame = getMainFrame();
    }
    return (secFrame != null && secFrame.getVueController()
        .checkModifiedMarkups());
  }

  public void saveActiveMarkup(String markupType, String id) {
    try {
      getScriptManager2(id).saveActiveMarkup(markupType);
    }
    catch (Exception e) {
      Messages.error(
          "ScriptManager, exception received while saving active markup.", e);
    }
  }

  public void saveModifiedMarkups(boolean overwrite, String id) {
    try {
      getScriptManager2(id).saveModifiedMarkups(overwrite);
    }
    catch (Exception e) {
      Messages.error(
          "ScriptManager, exception received while saving modifed markups.", e);
    }
  }

  public void collaborationInit(String collabInfo, String id) {
    try {
      getScriptManager2(id).collaborationInit(collabInfo);
    }
    catch (Exception e) {
      Messages
          .error(
              "ScriptManager, exception received while initiating collaboration session.",
              e);
    }
  }

  public void collaborationJoin(String collabInfo, String id) {
    try {
      getScriptManager2(id).collaborationJoin(collabInfo);
    }
    catch (Exception e) {
      Messages.error(
          "ScriptManager, exception received while joining collaboration session.",
          e);
    }
  }

  public void convertFile(ConvertOptions convOpts, String id) {
    try {
      getScriptManager2(id).convertFile(convOpts);
    }
    catch (Exception e) {
      Messages.error(
          "ScriptManager, exception received while converting file.", e);
    }
  }

  public void closeDocument(String id) {
    try {
      getScriptManager2(id).closeDocument();
    }
    catch (Exception e) {
      Messages.error(
          "ScriptManager, exception received in closeDocument.", e);
    }
  }

  /**
   * Always goes to the main frame's script manager; there is no frame ID to choose a secondary
   * frame.
   */
  public void close() {
    try {
      if (getMainFrame() == null) {
        Messages
            .error("Cannot terminate AutoVue using the scripting API as init API was not called or didn't complete");
      }
      else {
        getMainFrame().getScriptManager().close();
      }
    }
    catch (Exception e) {
      Messages.error(
          "ScriptManager, exception received in close.", e);
    }
  }

  /**
   * Here linkID selects the frame and the first argument is the probe target, the same split used
   * by performHotSpot and getInfo.
   */
  public void crossProbe(String id, String linkID) {
    try {
      getScriptManager2(linkID).crossProbe(id);
    }
    catch(Exception e){
      Messages.error("ScriptManager, exception received while cross-probing.", e);
    }
  }

  public void import3DFile(String fileName, HMatrix matrix, String linkID) {
    try {
      getScriptManager2(linkID).import3DFile(fileName, matrix);
    }
    catch(Exception e) {
      Messages.error("ScriptManager, exception received while importing 3D file.", e);
    }
  }

  public void setGUI(String guiName, String linkID) {
    try {
      getScriptManager2(linkID).setGUI(guiName);
    }
    catch(Exception e) {
      Messages.error("ScriptManager, exception received while setting GUI.", e);
    }
  }

  public void invokeAction(String actionName, String linkID) {
    try {
      getScriptManager2(linkID).invokeAction(actionName, (String) null);
    }
    catch(Exception e) {
      Messages.error("ScriptManager, exception received while invoking action " + actionName + ".", e);
    }
  }

  public void waitForLastMethod(String linkID) {
    try {
      getScriptManager2(linkID).waitForLastMethod();
    }
    catch(Exception e) {
      Messages.error("ScriptManager, exception received while waiting for last method.",e);
    }
  }

  public void setHotSpotHandler(String databaseName, String cardFileName, String handlerURL, String id) {
    try {
      getScriptManager2(id).setHotSpotHandler(databaseName, cardFileName, handlerURL);
    }
    catch(Exception e) {
      Messages.error("ScriptManager, exception received while setting hotspot handler.", e);
    }
  }

  public void performHotSpot(String cardFileName, String objectName, String flagFileName, String id, String linkID) {
    try {
      getScriptManager2(linkID).performHotSpot(cardFileName, objectName, flagFileName, id);
    }
    catch(Exception e) {
      Messages.error("ScriptManager, exception received while performing hotspot action.", e);
    }
  }

  public void getInfo(String type, String id, String linkID) {
    try {
      getScriptManager2(linkID).getInfo(type, id);
    }
    catch(Exception e) {
      Messages.error("ScriptManager: Exception received while trying to get the info requested by the API");
    }
  }

  @Override
  public void onScriptStatus(int statusCode, String functionCall, Object returnValue) {
    if (myJsonRPCServer == null) {
      Messages.error("Failed to notify status: JSON-RPC Server not intialized");
      return;
    }
    if (m_statusListener != null) {
      if (functionCall.compareTo("batchPrint") == 0) {
        PrintStatus[] printStatusArray = (PrintStatus[])returnValue;
        String[] returnStringArray = new String[printStatusArray.length];
        for (int i = 0; i < returnStringArray.length; i++) {
          returnStringArray[i] = printStatusArray[i].toString();
        }
        returnValue = returnStringArray;
      }
      notifyCallback(m_statusListener, new Object[] {
          Integer.valueOf(statusCode), functionCall, returnValue
      }, null);
    }
  }

  /**
   * linkedID names the frame an event came from and is passed to the JSON-RPC server unchanged.
   */
  public void notifyCallback(String callbackName, Object[] arguments, String linkedID) {
    if (myJsonRPCServer == null) {
      Messages.error("Failed to notify JavaScript Callback: JSON-RPC Server not intialized");
      return;
    }
    myJsonRPCServer.notifyCallback(callbackName, arguments, linkedID);
  }

  public void notifyCallback(String callbackName, Object[] arguments) {
    notifyCallback(callbackName, arguments, null);
  }

  /**
   * Returns the cookies given in the COOKIES parameter.
   * @return Returns a string of cookies.
   */
  @Override
  public String getCookies() throws java.io.IOException {
    return getValue("COOKIES");
  }

  /**
   * getCookie Looks up the value of a particular cookie in the COOKIES
   * parameter.
   * @param name Name of the cookie required.
   * @return Returns the value of the specified cookie.
   */
  @Override
  public String getCookie(String name) throws java.io.IOException {
    // Reads whatever COOKIES holds at the time; the value is plain text only after decryptCookies
    // has succeeded.
    return (new CookieManager(getCookies())).getCookieValue(name);
  }

  @Override
  public void setCookie(String arg0, String arg1) throws java.io.IOException {
    Messages
        .error("SetCookie is not supported since AutoVue Client is not an applet");
  }

  /**
   * COOKIES must be "dataHex-keyHex", exactly two parts around '-'. The hex key is a PKCS#8 RSA
   * private key that unwraps keyHex into an AES key, which decrypts dataHex into UTF-8 text that
   * replaces COOKIES. A wrong format or any crypto failure is logged, COOKIES stays unchanged and
   * m_cookiesDone stays false, so another key can be tried.
   */
  public void decryptCookies(String key) {
    if (m_cookiesDone) {
      // Already decrypted
      return;
    }
    // Decrypt the cookies
    final String cookies = getValue("COOKIES");
    final String[] elements = (cookies == null) ? null : cookies.split("-");
    if (elements != null && elements.length == 2) {
      try {
        final PrivateKey privkey = KeyFactory.getInstance("RSA")
            .generatePrivate(new PKCS8EncodedKeySpec(hexToBytes(key)));
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, privkey);
        final byte[] encodedKey = cipher.doFinal(hexToBytes(elements[1]));
        final SecretKeySpec skeySpec = new SecretKeySpec(encodedKey, "AES");
        // Decoding AES bits to cookies
        final Cipher cipher2 = Cipher.getInstance("AES");
        cipher2.init(javax.crypto.Cipher.DECRYPT_MODE, skeySpec);
        setValue(
            "COOKIES",
            new String(cipher2.doFinal(hexToBytes(elements[0])),
                "UTF-8"));
        m_cookiesDone = true;
      }
      catch (Exception e) {
        Messages.error("Failed to decrypt the cookies", e);
      }
      return;
    }
    Messages.error("Failed to decrypt cookies: Unexpected String Format");
  }

  /**
   * Two hex digits per byte, so "0aff" gives {0x0a, (byte) 0xff}. Null, empty or odd-length input,
   * or a pair that fails to parse, is logged and gives an empty array.
   */
  private byte[] hexToBytes(String aHex) {
    try {
      if (aHex == null || aHex.length() <= 0 || aHex.length() % 2 != 0) {
        Messages.error("Invalid key string : null, empty, or length not even");
        return new byte[] {
        };
      }
      byte[] buffer = new byte[aHex.length() / 2];
      for (int i = 0; i < buffer.length; i++) {
        buffer[i] = (byte) (Integer.parseInt(aHex.substring(2 * i,
            2 * i + 2), 16) & 0xFF);
      }
      return buffer;
    }
    catch (java.lang.NumberFormatException nfe) {
      Messages.error("Failed to parse HEX serialized string", nfe);
    }
    return new byte[] {
    };
  }

  private void runScript(String script) {
    // Scripts are not executed by this host
  }

  /**
   * DMSARGS names other parameters separated by ';', and each name becomes a Property with that
   * parameter's value; "USER;REPO" gives two properties, either of which may hold null.
   * StringTokenizer skips empty tokens, so countTokens matches the number of loop passes.
   */
  @Override
  public Property[] getDMSArguments() {
    String dmsArgs = getDMSArgs();
    if (dmsArgs == null || dmsArgs.length() == 0) {
      return null;
    }
    StringTokenizer st = new StringTokenizer(dmsArgs, ";");
    Property[] props = new Property[st.countTokens()];
    String key = "", value;
    int pos = 0;
    while (st.hasMoreTokens()) {
      value = null;
      key = st.nextToken();
      value = getValue(key);
      if (value == null && !m_isStandAlone) {
        value = getParameter(key);
      }
      props[pos++] = new Property(key, value);
    }
    return props;
  }

  @Override
  public DMSInfo getDMSInfo() {
    // The server field is always null. The object is DMSSEED when non-empty, else the first
    // FILENAME entry, which may be null.
    String type = getDMS();
    if (type == null) {
      return null;
    }
    String server = null;
    Property[] properties = getDMSArguments();
    String object = getFileName();
    if (getDMSSeed() != null && getDMSSeed().length() > 0) {
      object = getDMSSeed();
    }
    return new DMSInfo(type, server, properties, object);
  }

  /**
   * FileOutputStream truncates an existing file, and one logger serves both output and error
   * messages. If opening fails, the error is logged and the previous loggers stay in place.
   */
  @Override
  public void setLogger(String logFile) {
    PrintWriterLogger logger = null;
    try {
      logger = new PrintWriterLogger(new PrintStream(
          new FileOutputStream(logFile)));
      Messages.setOutLogger(logger);
      Messages.setErrLogger(logger);
    }
    catch (IOException ioe) {
      Messages.error("Unable to open file " + logFile + " for writing");
    }
  }

  /**
   * Comma-separated names, each trimmed, so "a, b" gives {"a", "b"}. An unset value gives a
   * zero-length array.
   */
  @Override
  public String[] getExtraBundles() {
    String extraBundlesStr = getExtraResourceBundles();
    List bundles = new ArrayList();
    if (extraBundlesStr != null) {
      StringTokenizer tokens = new StringTokenizer(extraBundlesStr, ",");
      String bundle;
      while (tokens.hasMoreTokens()) {
        bundle = tokens.nextToken().trim();
        bundles.add(bundle);
        Messages.debugMsg("Setting extra resource bundle " + bundle);
      }
    }
    String bundlesArr[] = new String[0];
    if (bundles.size() > 0) {
      bundlesArr = new String[bundles.size()];
      for (int i = 0; i < bundles.size(); i++) {
        bundlesArr[i] = (String) bundles.get(i);
      }
    }
    return bundlesArr;
  }

  /**
   * Returns whether the host was accepted; once the main frame exists, the current host stays.
   */
  @Override
  public boolean setFrameHost(VueHost frameHost) {
    // Accept the frame host, only if the main frame has not been created yet
    if (getMainFrame() == null) {
      m_frameHost = frameHost;
      return true;
    }
    return false;
  }

  @Override
  public void onInitDone() {
    // The ONINIT script is handed to runScript on its own thread, only when ONINIT is set.
    if (getOnInit() != null) {
      (new Thread("Init Script Thread") {
        @Override
        public void run() {
          runScript(getOnInit());
        }
      }).start();
    }
  }

  @Override
  public void onChildFramesClosed(VueFrame frame) {
    if ((getMainFrame() == frame) && (getOnLastChildClosed() != null)) {
      (new Thread("LastChildClosed Script Thread") {
        @Override
        public void run() {
          runScript(getOnLastChildClosed());
        }
      }).start();
    }
  }

  /**
   * ONINITERROR is cut at the first '(', so "onErr(msg)" calls back "onErr". The full stack trace
   * goes as one string argument, from a new thread, through notifyCallback.
   */
  @Override
  public void onInitError(final Throwable error) {
    // Report the error to the configured script callback
    final String onInitErrorScript = getOnInitError();
    if (onInitErrorScript != null) {
      int idx = onInitErrorScript.indexOf('(');
      final String functionName = (idx >= 0) ? onInitErrorScript.substring(0,
          idx) : onInitErrorScript;
      (new Thread("Init Error Script Thread") {
        @Override
        public void run() {
          try {
            ByteArrayOutputStream errorOutStream = new ByteArrayOutputStream();
            PrintStream errorPrintStream = new PrintStream(errorOutStream);
            error.printStackTrace(errorPrintStream);
            errorPrintStream.close();
            notifyCallback(functionName, new Object[] {
              errorOutStream.toString()
            }, null);
          }
          catch (Exception e) {
            Messages.error("Java script function " + functionName
                + " execution failed.", e);
          }
        }
      }).start();
    }
  }

  @Override
  public boolean isSupportSystemTray() {
    return true;
  }

  @Override
  public boolean isSupportSingleInstance() {
    return true;
  }

  @Override
  public Container getContainerParent() {
    return getParent();
  }

  /**
   * Loading the server class by name means that if it is absent, the lookup fails inside the catch
   * that ignores every Throwable.
   */
  private static void initServerMessages() {
    if (VueFrame.isHeavyVersion()) {
      try {
        Class ic = Class.forName("com.melsanor.jvueserver.JVueServer");
        ic.getMethod("initMessages").invoke(null);
      }
      catch (Throwable t) {
        // Ignore this error
      }
    }
  }

  public boolean isPrinting() {
    return (getMainFrame() != null && getMainFrame().isPrinting());
  }

  @Override
  public String getParameter(String name) {
    return name;
  }

  @Override
  public JRootPane getRootPane() {
    return rootPane;
  }

  @Override
  public Container getContentPane() {
    return getRootPane().getContentPane();
  }

  @Override
  public void setContentPane(Container contentPane) {
    getRootPane().setContentPane(contentPane);
  }

  /**
   * The old pane is removed first. The new one is added in the centre with checking turned off,
   * and the finally block restores the earlier flag even if add throws.
   */
  protected void replaceRootPane(JRootPane root) {
    if (this.rootPane != null) {
      remove(this.rootPane);
    }
    this.rootPane = root;
    if (this.rootPane != null) {
      boolean checkingEnabled = isRootPaneCheckingEnabled();
      try {
        setRootPaneCheckingEnabled(false);
        add(this.rootPane, BorderLayout.CENTER);
      }
      finally {
        setRootPaneCheckingEnabled(checkingEnabled);
      }
    }
  }

  protected boolean isRootPaneCheckingEnabled() {
    return rootPaneCheckingEnabled;
  }

  protected void setRootPaneCheckingEnabled(boolean enabled) {
    rootPaneCheckingEnabled = enabled;
  }

  /**
   * The root pane is created and placed before checking is turned on. enableEvents lets this panel
   * receive key events even when no key listener is registered.
   */
  private void configureComponents() {
    setForeground(Color.black);
    setBackground(Color.white);
    setLocale(JComponent.getDefaultLocale());
    setLayout(new BorderLayout());

    replaceRootPane(createRootPane());
    setRootPaneCheckingEnabled(true);
    setFocusTraversalPolicyProvider(true);

    enableEvents(AWTEvent.KEY_EVENT_MASK);
  }

  @Override
  public URL getCodeBase() {
    return null;
  }

  @Override
  public URL getDocumentBase() {
    return null;
  }

  /**
   * Null when no frame exists or it is not a VueFrame, which most methods read as "not
   * initialized".
   */
  private VueFrame getMainFrame() {
    return (m_frame instanceof VueFrame ? (VueFrame) m_frame : null);
  }

  public class FrameWindowAdapter extends WindowAdapter {

    private String frameId = null;

    public FrameWindowAdapter(String id) {
      frameId = id;
    }

    @Override
    public void windowClosed(WindowEvent we) {
      if (frameId != null) {
        removeFrame(frameId);
      }
    }
  }

  private class LauncherThread extends Thread {

    LauncherThread() {
      // Built in the creating thread's group, but its run executes on the event dispatch thread
      // through launchInBackground.
      super(Thread.currentThread().getThreadGroup(), "AutoVue Launcher");
    }

    @Override
    public void run() {
      // Initialize data
      String errorStr = null;
      Exception e = null;

      try {
        createMainFrame();
      }
      catch (Exception excep) {
        e = excep;
        Messages.msg("Initialization failed.", excep);
        errorStr = excep.getMessage();
        if (errorStr == null || errorStr.length() < 1) {
          errorStr = "Please enable logging.";
        }
      }

      // Error, or start up the applet
      if (errorStr != null) {
        repaint();
        showInitError(errorStr);
      }
      else {
        // Applet is up, notify the frame host
        m_isInitializing = false;
        m_isInitDone = (e == null);
        if (m_frameHost != null) {
          if (GUIFactory.getUtilities().isEventDispatchThread()) {
            if (m_frameHost != null) {
              m_frameHost.onInitDone();
            }
          }
          else {
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                if (m_frameHost != null) {
                  m_frameHost.onInitDone();
                }
              }
            });
          }
        }
      }
      // Report the failure to the init error callback
      if (e != null) {
        // The init error callback fires after showInitError has returned, whatever the user chose
        // there.
        onInitError(e);
      }
    }

  }

  private class ScriptEventListener implements VueFileListener,
      VueMarkupListener, VueStateListener, VueViewListener, VuePrintListener {

    /**
     * Bits of the event mask. addListeners registers only file, markup and print listeners, so a
     * mask of 0x013 hooks all three while 0x00C hooks none.
     */
    private static final int FILE_EVENT_FLAG = 0x001;
    private static final int MARKUP_EVENT_FLAG = 0x002;
    private static final int VIEW_EVENT_FLAG = 0x004;
    private static final int STATE_EVENT_FLAG = 0x008;
    private static final int PRINT_EVENT_FLAG = 0x010;

    private String callbackName = null;
    private int eventMask = 0;

    /**
     * Hooks into the main frame and existing secondary frames at once; frames created later are
     * hooked by createSecondaryFrame.
     */
    ScriptEventListener(String name, int mask) {
      callbackName = name;
      eventMask = mask;
      // Add listeners to the main and secondary frames
      addAllListeners();
    }

    void addListeners(VueFrame frame) {
      if (frame == null) {
        Messages
            .error("Internal Error: Script Event Listener cannot unregister an invalid frame");
        return;
      }
      if ((eventMask & FILE_EVENT_FLAG) != 0) {
        (frame.getVueEventBroadcaster()).addFileListener(this);
      }
      if ((eventMask & MARKUP_EVENT_FLAG) != 0) {
        (frame.getVueEventBroadcaster()).addMarkupListener(this);
      }
      if ((eventMask & PRINT_EVENT_FLAG) != 0) {
        (frame.getVueController().getVuePrintEventBroadcaster()).addListener(this);
      }
    }

    void addAllListeners() {
      // Add listeners to main frame
      addListeners(getMainFrame());
      // Add listeners to all secondary frames
      Iterator iter = m_frames.values().iterator();
      while (iter.hasNext()) {
        addListeners((VueFrame) iter.next());
      }
    }

    /**
     * All three listener kinds are removed whatever the mask was.
     */
    void removeListeners(VueFrame frame) {
      if (frame == null) {
        Messages
            .error("Internal Error: Script Event Listener cannot unregister an invalid frame");
        return;
      }
      (frame.getVueEventBroadcaster()).removeFileListener(this);
      (frame.getVueEventBroadcaster()).removeMarkupListener(this);
      (frame.getVueController().getVuePrintEventBroadcaster()).removeListener(this);
    }

    void removeAllListeners() {
      // Remove listeners for main frame
      removeListeners(getMainFrame());
      // Remove listeners for secondary frames
      Iterator iter = m_frames.values().iterator();
      while (iter.hasNext()) {
        removeListeners((VueFrame) iter.next());
      }
    }

    @Override
    public void onFileEvent(VueEvent event) {
      notifyVueEvent("File Event", event);
    }

    @Override
    public void onViewEvent(VueEvent event) {
      notifyVueEvent("View Event", event);
    }

    @Override
    public void onMarkupEvent(VueEvent event) {
      notifyVueEvent("Markup Event", event);
    }

    @Override
    public void onStateEvent(VueEvent event) {
      notifyVueEvent("State Event", event);
    }

    @Override
    public void onVuePrintEvent(VuePrintEvent event) {
      notifyEvent("Print Event", event.getSource(), event.getParameter(), event
          .getTypeName());
    }

    private void notifyVueEvent(String eventType, VueEvent event) {
      notifyEvent(eventType, event.getSource(), event.getParameter(), event
          .getEventName());
    }

    /**
     * Parameters whose class name starts with the package prefix are dropped; any other parameter
     * is sent as its toString. The map keeps insertion order, so the client receives Type,
     * EventName and, when present, Parameter, for example {Type: "File Event", EventName: ...,
     * Parameter: ...}.
     */
    private void notifyEvent(String eventType, Object source, Object parameter,
        String typeName) {
      // Objects from com.melsanor packages are left out, so only the type and event name are sent
      // for them.
      if (parameter != null
          && parameter.getClass().getName().startsWith("com.melsanor")) {
        // Internal objects are not passed to the callback
        parameter = null;
      }
      LinkedHashMap eventObject = new LinkedHashMap();
      eventObject.put("Type", eventType);
      eventObject.put("EventName", typeName);
      if (parameter != null) {
        eventObject.put("Parameter", parameter.toString());
      }
      notifyCallback(callbackName,
          new Object[] {
              eventType, eventObject
          }, getSourceFrameId(source));
    }

    /**
     * Finds the originating frame from a VueFrame directly, from a component's parent
     * MarkupVueFrame, or from a VuePrinter. Any other source, or a missing frame, gives a null ID.
     */
    private String getSourceFrameId(Object source) {
      VueFrame frame = null;
      if (source instanceof VueFrame) {
        frame = (VueFrame) source;
      }
      else if (source instanceof Component) {
        // Markup type event
        // Getting the source components to know which frame generates the event
        MarkupVueFrame mvFrame = (MarkupVueFrame) ((Component) source)
            .getParent();
        if (mvFrame != null) {
          frame = mvFrame.getVueFrame();
        }
      }
      else if (source instanceof VuePrinter) {
        // Printing events
        frame = ((VuePrinter) source).getVueFrame();
      }
      return (frame == null) ? null : frame.getFrameID();
    }
  }
}
