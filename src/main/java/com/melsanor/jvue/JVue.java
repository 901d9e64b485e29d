package com.melsanor.jvue;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.Property;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.CookieProvider;
import com.melsanor.util.FileCookieProvider;
import com.melsanor.util.JsBridge;
import com.melsanor.util.JsCookieStore;
import com.melsanor.util.MemoryCookieProvider;
import com.melsanor.util.Messages;
import com.melsanor.util.PrintWriterLogger;
import com.melsanor.util.Resources;
import com.melsanor.util.Task;
import com.melsanor.vueaction.VueActionWorkOffline;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.VueHost;
import com.melsanor.vueframe.ScriptStatusListener;
import com.melsanor.vueframe.ScriptManager;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JApplet;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Applet and standalone entry point for the viewer. It holds the parameter table, creates the
 * VueFrame through a launcher, and forwards scripting calls to the frame's ScriptManager.
 */
public class JVue extends JApplet implements IJVue, VueHost, ScriptStatusListener {

   // This Hashtable contains all the currently set parameters
   private final Hashtable m_parameter = new Hashtable(10);

   /**
    * True when started from main(). Applet parameters and browser JavaScript are then skipped, and
    * getLocale may return null.
    */
   private final boolean m_isStandAlone;

   /**
    * Only the standalone constructor path sets this, so System.exit is called only when running
    * from main().
    */
   private final boolean m_exitOnClose;

   /**
    * Null until the launcher has created the frame, and null again after destroy. Methods that use
    * it without a check must not be called outside that window.
    */
   private VueFrame m_vueFrame = null;

   private CookieProvider m_cookieProvider = null;

   /**
    * Guards the lazy creation of m_cookieProvider so that concurrent callers share one provider.
    */
   private final Object m_cookieProviderLock = new Object();

   /**
    * Name of the JavaScript function that receives script status. Status callbacks are registered
    * only while this is non-null.
    */
   private String m_statusListener = null;

   // This is the host of the vue frame
   private VueHost m_frameHost = this;

   /**
    * Initializes the applet.  
    */
   public JVue() {
      // The no-argument form is the browser applet: not standalone, embedded, and never exits the
      // VM.
      this(false, true);
   }

   /**
    * Creates an applet
    */
   public JVue(boolean isStandalone, boolean isEmbedded) {
      this(isStandalone, isEmbedded, false);
   }

   /**
    * Creates an applet
    */
   private JVue(boolean isStandalone, boolean isEmbedded, boolean exitOnClose) {
      // Defaults are loaded first so that the EMBEDDED value from the arguments overrides the
      // table default.
      super();

      m_isStandAlone = isStandalone;
      m_exitOnClose = exitOnClose;

      //Loading defaults
      applyDefaults();
      //Setting value
      setValue("EMBEDDED", "" + isEmbedded);

      // Starts as this applet. setFrameHost may replace it, but only before the frame exists.
      m_frameHost = this;
   }

   private final void applyDefaults() {
      // Each PARAM_VALUES row is {name, default, description}. Only the first two are used here.
      for (int i = 0; i < IJVue.PARAM_VALUES.length; i++) {
         setValue(IJVue.PARAM_VALUES[i][0], IJVue.PARAM_VALUES[i][1]);
      }
   }

   /**
    * Gets the value for a parameter.
    *
    * @param name name of the parameter
    * @return value
    */
   public final String getValue(String name) {
      // Keys are stored in upper case, so lookups ignore case. A null name throws
      // NullPointerException.
      return (String) m_parameter.get(name.toUpperCase());
   }

   /**
    * Gets all the parameter keys.
    *
    * @return parameters
    */
   public final Enumeration getParamKeys() {
      return m_parameter.keys();
   }

   /**
    * Sets a value for a parameter.
    *
    * @param name name of the parameter
    * @param value new value
    */
   public final void setValue(String name, String value) {
      // A null name is ignored. A null value removes the parameter, so later getters return null
      // for it.
      if (name != null) {
         final String key = name.toUpperCase();
         if (value != null) {
            if (getValue(key) != null)
               m_parameter.remove(key);
            m_parameter.put(key, value);
         }
         else {
            m_parameter.remove(key);
         }
      }
   }

   /**
    * Gets the Format parameter.
    *
    * @return null if there is no Format parameter, Format otherwise
    */
   public String getFormat() {
      String format = getValue("FORMAT");
      if (format != null) {
         // Upper-cased so callers can compare formats without regard to case.
         format = format.toUpperCase();
      }
      return format;
   }

   /**
    * Gets the Embedded parameter.
    *
    * @return null if there is no Embedded parameter, Embedded otherwise
    */
   public String getEmbedded() {
      return getValue("EMBEDDED");
   }

   /**
    * Gets the HeavyWeight parameter.
    *
    * @return null if there is no HeavyWeight parameter, HeavyWeight otherwise
    */
   public String getHeavyWeight() {
      return getValue("HEAVYWEIGHT");
   }

   /**
    * Gets the GUIKit parameter.
    *
    * @return null if there is no GUIKit parameter, GUIKit otherwise
    */
   public String getGuiKit() {
      return getValue("GUIKIT");
   }

   /**
    * Gets the GUIFile parameter.
    *
    * @return null if there is no GUIFile parameter, GUIFile otherwise
    */
   public String getGuiFile() {
      return getValue("GUIFILE");
   }

   /**
    * Gets the OnInit parameter.
    *
    * @return null if there is no OnInit parameter,OnInit otherwise
    */
   public String getOnInit() {
      return getValue("ONINIT");
   }

   /**
    * Gets the OnInitError parameter.
    *
    * @return null if there is no OnInitError parameter,OnInitError otherwise
    */
   public String getOnInitError() {
      return getValue("ONINITERROR");
   }

   /**
    * Gets the OnLastChildClosed parameter.
    *
    * @return null if there is no OnLastChildClosed parameter,OnLastChildClosed otherwise
    */
   public String getOnLastChildClosed() {
      return getValue("ONLASTCHILDCLOSED");
   }

   /**
    * Gets the Locale parameter.
    *
    * @return null if there is no Locale parameter, Locale otherwise
    */
   public Locale getLocale() {
      String locale = getValue("LOCALE");
      if (locale == null) {
         // Standalone with no LOCALE gives null. An applet falls back to the browser-supplied
         // locale.
         return (m_isStandAlone == true) ? null : super.getLocale();
      }
      // The same value is used for language and country, so "fr" becomes fr_FR.
      return new Locale(locale, locale.toUpperCase());

   }

   /**
    * Gets the UseProxy parameter.
    *
    * @return null if there is no UseProxy parameter, UseProxy otherwise
    */
   public String getUseProxy() {
      return getValue("USEPROXY");
   }

   /**
    * Gets the Verbose parameter.
    *
    * @return null if there is no Verbose parameter, Verbose otherwise
    */
   public String getVerbose() {
      return getValue("VERBOSE");
   }

   /**
    * Gets the JVueServer parameter.
    *
    * @return null if there is no JVueServer parameter, JVueServer otherwise
    */
   public String getJVueServer() {
      return getValue("JVUESERVER");
   }

   /**
    * Gets the DMS parameter.
    *
    * @return null if there is no DMS parameter, DMS otherwise
    */
   public String getDMS() {
      return getValue("DMS");
   }

   /**
    * Gets the FileName parameter.
    *
    * @return null if there is no FileName parameter, FileName otherwise
    */
   public String getFileName() {
      // Returns the first entry of the FILENAME list, or null when the list is empty.
      String files[] = getFileNames();
      if (files.length == 0) {
         return null;
      }
      return files[0];
   }

   /**
    * Gets the array of paths/ids of files passed as FileName 
    * parameter.
    *
    * @return list of paths/ids of files passed as FileName.
    *         Length of the array is always >= 0.
    */
   public String[] getFileNames() {
      String fileNames = getValue("FILENAME");
      if (fileNames == null) {
         return new String[0];
      }

      // Splits on ';' and keeps only non-empty entries. For example, "a.dwg;;b.pdf" gives two
      // names.
      StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
      List fileList = new ArrayList();
      while (tokenizer.hasMoreElements()) {
         final String file = tokenizer.nextToken();
         if (file.length() != 0) {
            fileList.add(file);
         }
      }

      String[] files = new String[fileList.size()];
      fileList.toArray(files);

      return files;
   }

   /**
    * Gets the NewWindow parameter.
    *
    * @return null if there is no NewWindow parameter, NewWindow otherwise
    */
   public String getNewWindow() {
      return getValue("NEWWINDOW");
   }

   /**
    * Gets the Collaboration parameter.
    *
    * @return null if there is no Collaboration parameter, Collaboration otherwise
    */
   public String getCollaborationInfo() {
      return getValue("COLLABORATION");
   }

   /**
    * Gets the ListUsers parameter.
    *
    * @return null if there is no ListUsers parameter, ListUsers otherwise
    */
   public String getListUsers() {
      String list = getValue("LISTUSERS");
      return list;
   }

   /**
    * Gets the NoCookies parameter.
    *
    * @return null if there is no NoCookies parameter, NoCookies otherwise
    */
   public String getNoCookies() {
      return getValue("NOCOOKIES");
   }

   /**
    * Gets the EnableEMF parameter.
    *
    * @return null if there is no EnableEMF parameter, EnableEMF otherwise
    */
   public String getEnableEMF() {
      return getValue("ENABLEEMF");
   }

   /**
    * Gets the SwingLAF parameter.
    *
    * @return null if there is no SwingLAF parameter, SwingLAF otherwise
    */
   public String getLookAndFeel() {
      return getValue("SWINGLAF");
   }

   /**
    * Gets the DMSArgs parameter.
    *
    * @return null if there is no DMSArgs parameter, DMSArgs otherwise
    */
   public String getDMSArgs() {
      return getValue("DMSARGS");
   }

   /**
    * Gets the DMSSeed parameter.
    *
    * @return null if there is no DMSSeed parameter, DMSSeed otherwise
    */
   public String getDMSSeed() {
      return getValue("DMSSEED");
   }

   /**
    * Gets the LogFile parameter.
    *
    * @return null if there is no LogFile parameter, LogFile otherwise
    */
   public String getLogFile() {
      return getValue("LOGFILE");
   }

   /**
    * Gets the DMS_PRESERVE_COOKIES parameter.
    *
    * @return null if there is no DMS_PRESERVE_COOKIES parameter, DMS_PRESERVE_COOKIES otherwise
    */
   public String getCookieForwarding() {
      return getValue("DMS_PRESERVE_COOKIES");
   }

   /**
    * Gets the ExtraResourceBundles parameter.
    *
    * @return null if there is no ExtraResourceBundles parameter, ExtraResourceBundles otherwise
    */
   public String getExtraResourceBundles() {
      return getValue("EXTRABUNDLES");
   }

   /**
    * Gets the CredentialObtainer parameter.
    *
    * @return null if there is no CredentialObtainer parameter, CredentialObtainer otherwise
    */
   public String getCredentialObtainer() {
      return getValue("CREDENTIALOBTAINER");
   }

   /**
    * Gets the AllowedFormatClasses parameter.
    *
    * @return the allowed Format Classes
    */
   public String getAllowedFormatClasses() {
      final String allowedClasses = getValue("ALLOWEDFORMATCLASSES");
      return allowedClasses;
   }

   /**
    * Returns a list of supported parameters.  Used by the applet tag.
    *
    * @return {{String parameter name, String datatype, String description}, {more parameters ...}}
    */
   public String[][] getParameterInfo() {
      // Each row reports type "String" and takes name and description from PARAM_VALUES. The
      // default column is not reported.
      final String info[][] = new String[PARAM_VALUES.length][3];
      for (int i = 0; i < PARAM_VALUES.length; i++) {
         info[i][0] = PARAM_VALUES[i][0];
         info[i][1] = "String";
         info[i][2] = PARAM_VALUES[i][2];
      }
      return info;
   }

   /**
    * Creates the applet as a standalone application.
    *
    * @param args command line arguments
    */
   public static void main(String[] args) {
      // Standalone runs start at debug verbosity until init() applies the configured level.
      Messages.setVerbosity("debug");

      // Standalone, not embedded, and exits the VM when closed.
      final JVue jvue = new JVue(true, false, true);

      //Loading command line parameter
      for (int i = 0; i < args.length; i++) {
         String param = null;

         final String paramArg = "-param";
         // Accepts "-paramNAME=VALUE" or "-param NAME=VALUE", with the prefix matched
         // case-insensitively. A trailing "-param" with nothing after it, or a value without '=',
         // is ignored.
         if (args[i].toLowerCase().startsWith(paramArg)) {
            if (args[i].length() > paramArg.length()) {
               param = args[i].substring(paramArg.length());
            }
            else if (i < args.length - 1) {
               i++;
               param = args[i];
            }

            final int eqPos = param == null ? -1 : param.indexOf('=');
            if (param != null && eqPos != -1 && eqPos < param.length()) {
               // Splits at the first '=', so "A=b=c" sets A to "b=c" and "A=" sets A to an empty
               // string.
               jvue.setValue(param.substring(0, eqPos), param.substring(eqPos + 1));
            }
         }
         else if (args[i].equalsIgnoreCase("-?") ||
         args[i].equalsIgnoreCase("-h")
               ||
               args[i].equalsIgnoreCase("-help")
               ||
               args[i].equalsIgnoreCase("--help")) {
            // Help prints the parameter table and then destroys the instance, which exits because
            // exitOnClose is set. init() is never reached.
            Messages.setVerbosity(1);
            Messages.msg("Usage: jVue [-param param1=value1] [-param param2=value2] ...");
            Messages.msg("Available parameters:");
            Messages.msg("\tParam:\t\tDefault\tDescription");
            for (int j = 0; j < IJVue.PARAM_VALUES.length; j++) {
               // Names shorter than 8 characters get an extra tab to keep the default column
               // aligned.
               Messages.msg("\t" + IJVue.PARAM_VALUES[j][0] + "\t"
                     + (IJVue.PARAM_VALUES[j][0].length() < 8 ? "\t" : "")
                     + IJVue.PARAM_VALUES[j][1] + "\t" + IJVue.PARAM_VALUES[j][2]);
            }

            jvue.destroy(true);

            return;
         }
      }

      jvue.init();
   }

   /**
    * Paints  without clearing.
    *
    * @param g the Graphics to paint into.
    */
   public void update(Graphics g) {
      // Skips the default background clear to avoid flicker. paint draws the whole area.
      paint(g);
   }

   /**
    * Initializes the applet.
    */
   public void init() {
      // Default Verbosity
      Messages.setVerbosity("100011#100");

      //Getting  applet parameters
      if (m_isStandAlone == false) {
         // Applet parameters override defaults only when present. JVUESERVER falls back to the
         // RMIHOST parameter.
         for (int i = 0; i < PARAM_VALUES.length; i++) {
            String val = getParameter(PARAM_VALUES[i][0]);
            if (PARAM_VALUES[i][0] == "JVUESERVER") {
               if (val == null) {
                  val = getParameter("RMIHOST");
               }
            }
            if (val != null) {
               setValue(PARAM_VALUES[i][0], val);
            }
         }
      }
      // LogFile: If the 'LogFile' parameter was specified then
      // divert subsequent output to the specified log file.
      if (getLogFile() != null) {
         // The log file is applied before verbosity and server messages, so their output goes to
         // the file.
         setLogger(getLogFile());
      }

      //Messages
      if (VueFrame.isHeavyVersion() == true) {
         // Only the heavy version honors VERBOSE. Otherwise verbosity is forced to debug.
         Messages.setVerbosity(getVerbose());
      }
      else {
         Messages.setVerbosity("debug");
      }
      initServerMessages();

      try {
         GUIFactory.setToolKit(getGuiKit());

         if (GUIFactory.isSwing() == true) {
            if (GUIFactory.getUtilities().isEventDispatchThread() == false) {
               // Look-and-feel and orientation must be set on the event thread. invokeAndWait
               // blocks so they are in place before the launcher is queued.
               SwingUtilities.invokeAndWait(new Runnable() {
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

         //Starting the launcher that will load the gui
         startLauncher();
      }
      catch (Exception e) {
         // Failures are logged only. init() returns normally and no frame is created.
         Messages.error("Unable to initialize AutoVue", e);
      }

   }

   protected JRootPane createRootPane() {
      // The root pane comes from GUIFactory. getCRootPane casts it, so the factory must return a
      // CRootPane.
      return (JRootPane) GUIFactory.createRootPane();
   }

   /**
    *  Returns the CRootPane of this JFrame.
    *                                                                                                      
    * @return a CRootPane everytime.
    * @see com.melsanor.gui.CRootPane                         
    */
   public CRootPane getCRootPane() {
      return (CRootPane) super.getRootPane();
   }

   private void createFrame() throws Exception {
      repaint();
      m_vueFrame = new VueFrame(this, m_frameHost);
   }

   /**
    * Any lookup exception, or a null or empty resource, yields the built-in default.
    */
   private static final String loadString(String key, String defaultString) {
      String value = null;
      try {
         value = Resources.loadFrameString(key);
      }
      catch (Exception ex) {
      }
      if (value == null || value.length() < 1) {
         value = defaultString;
      }
      return value;
   }

   private void showDemoExpired() {
      GUIFactory.createOptionPane().showMessageDialog(this,
         loadString("ERROR_DEMO_EXPIRED", "Your demonstration copy of AutoVue has expired."),
         loadString("JVUE_SHORTNAME", "AutoVue"), 2);

      // Standalone runs end after the expiry notice. An applet stays loaded with no frame.
      if (m_exitOnClose) {
         System.exit(0);
      }
   }

   /**
    * errKey is either a resource key or a raw exception message. An unknown key is shown after
    * "Initialization failed.".
    */
   private void showError(String errKey) {
      if ("ERROR_DEMO_EXPIRED".equals(errKey)) {
         showDemoExpired();
         return;
      }

      final String errString = loadString(errKey, "Initialization failed.  " + errKey);
      final String newString = "\n";

      String errTitle = null;
      String retmsg = null;

      // A license overload asks the user to verify the license. Every other error is presented as
      // a connection failure with a restart prompt.
      if ("ERROR_LICENSEOVERLOAD".equals(errKey)) {
         errTitle = loadString("ERROR_VERIFY_LICENSE_TITLE", "License Limit Exceeded");
         retmsg = loadString("ERROR_VERIFY_LICENSE", "Please Verify License");
      }
      else {
         errTitle = loadString("ERROR_ERROR", "Error");

         final String msgBody = loadString("ERROR_CONNECTION", "Connection failed");
         final String restmsg = loadString("RESTART_APPLET", "Restart applet");

         retmsg = msgBody + newString + restmsg + "?";
      }

      final String errStack = errString + newString + retmsg;
      final int answer = GUIFactory.createOptionPane().showOptionDialog(this, errStack,
         errTitle, 0, 3, null, null, null);
      // An answer of 0 retries the whole launch. Any other answer exits only in standalone mode.
      if (answer == 0) {
         startLauncher();
      }
      else if (m_exitOnClose) {
         System.exit(0);
      }
   }

   private final void startLauncher() {
      final LauncherThread ilt = new LauncherThread();
      // LauncherThread is handed to invokeLater and never started, so its run() executes on the
      // event dispatch thread.
      SwingUtilities.invokeLater(ilt);
   }

   /**
    * Called by the containing browser once when the applet page is loaded.
    */
   public void start() {
      try {
         Messages.msg("Starting AutoVue.");
      }
      catch (Exception e) {
      }
   }

   /**
    * Called by the containing browser when the applet page is backed off
    * of. This terminates the applet.
    */
   public void destroy() {
      destroy(false);
   }

   /**
    * exitVue is passed to closeSession and does not by itself end the VM. Only exitOnClose calls
    * System.exit.
    */
   public void destroy(final boolean exitVue) {
      // Without a direct server connection, shut down from a job that updates the offline files first
      if ((VueActionWorkOffline.isHeavyVersion() == true) && (m_vueFrame != null)
            && ((m_vueFrame.getServerControl().isDirectConnection()) == false)
            && (getActiveVueBean() != null)) {
         // Shutdown is deferred to a job on the active bean's root group, as JVueApp does, so it
         // runs after the jobs queued before it.
         getActiveVueBean().getRootJobGroup().add(
            new AbstractAction("Update Offline Files Upon Exit") {
               public void actionPerformed(ActionEvent e) {
                  destroyInternal(exitVue);
               }
            });
      } else {
         destroyInternal(exitVue);
      }
   }

   private void destroyInternal(final boolean exitVue) {
      
      try {
         Messages.msg("Destroying AutoVue.");
      }
      catch (Exception e) {
      }
      try {
         if (m_vueFrame != null) {
            // The session is closed before the field is cleared. Any throwable is logged so that
            // cleanup continues.
            m_vueFrame.closeSession(exitVue);
            m_vueFrame = null;
         }
      }
      catch (java.lang.Throwable t) {
         Messages.error("Got Throwable when closing frame.", t);
         Messages.msg("Throwable: ", t);
      }

      try {
         // Debug aid that logs every thread still active in this group at shutdown.
         Thread threads[] = new Thread[Thread.activeCount()];
         Thread.enumerate(threads);
         for (int i = 0; i < threads.length; i++) {
            Messages.debugMsg("Thread :" + threads[i] + " did not shut down.");
         }
      }
      catch (Throwable t) {
      }

      // References are dropped so that later host callbacks (the launcher checks m_frameHost) and
      // cookie use start fresh.
      m_frameHost = null;
      m_cookieProvider = null;

      System.gc();

      if (m_exitOnClose) {
         System.exit(0);
      }
   }

   /**
    * Called by the containing browser when AV is stopped
    *
    */
   public void stop() {
      try {
         Messages.msg("Stopping AutoVue.");
      }
      catch (Exception e) {//Do nothing
      }
   }

   public void terminate() {
      // Destroys only when the frame's exit checks pass. This must not be called before the frame
      // exists.
      if (m_vueFrame.runExitChecks() == true) {
         destroy(true);
      }
   }

   private final ScriptManager getScriptManager() {
      // Throws NullPointerException before the frame exists. The scripting methods below catch it
      // and only log.
      return m_vueFrame.getScriptManager();
   }

   /**
    * Gets the Active VueBean
    *
    * @return Active VueBean with <code>VueFrame</code> as parent.
    * @see com.melsanor.vuebean.VueBean
    * @see com.melsanor.vueframe.VueFrame
    */
   public VueBean getActiveVueBean() {
      VueBean vb = null;
      try {
         // Any failure, including a missing frame or view, yields null.
         vb = m_vueFrame.getActiveView().getVueBean();
      }
      catch (Exception e) {
         return null;
      }
      return vb;
   }

   /**
    * Sets file in view.
    *
    * @param name the file name.
    */
   public void setFileThreaded(String name) {
      // FILENAME is updated before building the DocID, so a DMS seed taken from getFileName uses
      // the new name.
      setValue("FILENAME", name);
      DocID docId = new DocID(name, getDMSInfo());
      m_vueFrame.getVueController().setFile(docId, true);
   }

   /**
    * Opens a file in a new window.
    *
    * @param name the file name.
    */
   public void setFileInNewWindowThreaded(final String name) {
      // Secondary window creation runs as a Task, off the caller's thread. Errors are logged only.
      Task.execute(new Task() {
         public Object run() {
            try {
               final DocID docId = new DocID(name, getDMSInfo());
               new VueFrame(m_vueFrame, docId);
            }
            catch (Exception e) {
               Messages.error("Error while creating secondary window", e);
            }
            return null;
         }
      });
   }

   public void setStatusListener(String listener) {
      try {
         // A null listener unregisters this host from status callbacks.
         m_statusListener = (listener != null ? (new String(listener)) : null);
         ScriptManager manager = getScriptManager();
         manager.setStatusListener(m_statusListener != null ? this : null);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception while setting status callback.", e);
      }
   }

   /**
    * Sets file in view.
    *
    * @param name the file name.
    */
   public void setFile(String name) {
      try {
         // FILENAME is stored even if forwarding to the script manager fails.
         setValue("FILENAME", name);
         ScriptManager manager = getScriptManager();
         manager.setFile(name);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while setting file.", e);
      }
   }

   /**
    * Sets page in view.
    *
    * @param newPage the page number in view
    */
   public void setPage(int newPage) {
      try {
         ScriptManager manager = getScriptManager();
         manager.setPage(newPage);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while setting page.", e);
      }
   }

   /**
    * Sets a compare file.
    */
   public void setCompareFile(String name) {
      try {
         ScriptManager manager = getScriptManager();
         manager.setCompareFile(name);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while setting compare file.", e);
      }
   }

   /**
    * Adds an overlay
    */
   public void addOverlay(String name) {
      try {
         ScriptManager manager = getScriptManager();
         manager.addOverlay(name);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while adding overlay.", e);
      }
   }

   /**
    * Print the active file in view.
    */
   public void printFile(PrintProperties props) {
      printFile(props, false);
   }

   public void printFile(PrintProperties props, boolean synchronous) {
      try {
         ScriptManager manager = getScriptManager();
         manager.printFile(props, synchronous);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while printing file.", e);
      }
   }

   /**
    * Print multiple documents
    */
   public void batchPrint(Vector docidList, PrintProperties props, boolean synchronous,
         boolean cancel) {
      try {
         ScriptManager manager = getScriptManager();
         manager.batchPrint(docidList, props, synchronous, cancel);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while printing files.", e);
      }
   }

   /**
    * Open markup/collabo layer
    */
   public void openMarkup(String markupLayer) {
      try {
         ScriptManager manager = getScriptManager();
         manager.openMarkup(markupLayer);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while opening markup.", e);
      }
   }

   /**
    * Save the active markup/collabo layer
    */
   public void saveActiveMarkup(String markupLayer) {
      try {
         ScriptManager manager = getScriptManager();
         manager.saveActiveMarkup(markupLayer);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while saving active markup.", e);
      }
   }

   /**
    * Save Modified markup/collabo layers
    */
   public void saveModifiedMarkups() {
      saveModifiedMarkups(true);
   }

   public void saveModifiedMarkups(boolean allPages) {
      try {
         ScriptManager manager = getScriptManager();
         manager.saveModifiedMarkups(allPages);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while saving modifed markups.", e);
      }
   }

   /**
    * Set markup mode
    */
   public void setMarkupMode(boolean mode) {
      try {
         ScriptManager manager = getScriptManager();
         manager.setMarkupMode(mode);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while setting markup mode.", e);
      }
   }

   /**
    * Import markup/collabo layers
    */
   public void importMarkup(String markupLayer) {
      try {
         ScriptManager manager = getScriptManager();
         manager.importMarkup(markupLayer);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while importing markup.", e);
      }
   }

   /**
    * Export markup/collabo layer
    */
   public void exportMarkup(String markupLayer) {
      try {
         ScriptManager manager = getScriptManager();
         manager.exportMarkup(markupLayer);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while exporting markup.", e);
      }
   }

   /**
    * Initiate a collaboration session
    */
   public void collaborationInit(String url) {
      try {
         ScriptManager manager = getScriptManager();
         manager.collaborationInit(url);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while initiating collaboration session.",
               e);
      }
   }

   /**
    * Join a collaboration session
    */
   public void collaborationJoin(String url) {
      try {
         ScriptManager manager = getScriptManager();
         manager.collaborationJoin(url);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while joining collaboration session.", e);
      }
   }

   /**
    * End a collaboration session
    */
   public void collaborationEnd() {
      try {
         ScriptManager manager = getScriptManager();
         manager.collaborationEnd();
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while ending collaboration session.", e);
      }
   }

   /**
    * Convert current document.
    */
   public void convertFile(ConvertOptions co) {
      try {
         ScriptManager manager = getScriptManager();
         manager.convertFile(co);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while converting file.", e);
      }
   }

   /**
    * Create mobile pack
    */
   public void createMobilePack(MobilePackOptions mpo) {
      try {
         ScriptManager manager = getScriptManager();
         manager.createMobilePack(mpo);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while creating mobile pack.", e);
      }
   }

   /**
    * Synchronize mobile pack
    */
   public void syncMobilePack(MobilePackSyncOptions mopt) {
      try {
         ScriptManager manager = getScriptManager();
         manager.syncMobilePack(mopt);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while synchronizing mobile pack.", e);
      }
   }

   /**
    * Set the DMS.
    */
   public void setDMS(String dms) {
      try {
         setValue("DMS", dms);
         ScriptManager manager = getScriptManager();
         manager.setDMS(dms);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received in setDMS.", e);
      }
   }

   /**
    * Close all open documents.
    */
   public void closeDocument() {
      try {
         ScriptManager manager = getScriptManager();
         manager.closeDocument();
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received in closeDocument.", e);
      }
   }

   /**
    * Cross Probe.
    */
   public void crossProbe(String probeString) {
      try {
         ScriptManager manager = getScriptManager();
         manager.crossProbe(probeString);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while cross-probing.", e);
      }
   }

   public void import3DFile(String filename, HMatrix initIdeas) {
      try {
         ScriptManager manager = getScriptManager();
         manager.import3DFile(filename, initIdeas);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while importing 3D file.", e);
      }
   }

   /**
    * Sets the GUI after initializations.
    *
    * @param guiFile Name of the GUI file.
    *
    */
   public void setGUI(String guiFile) {
      try {
         ScriptManager manager = getScriptManager();
         manager.setGUI(guiFile);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while setting GUI.", e);
      }
   }

   public void invokeAction(String action) {
      try {
         ScriptManager manager = getScriptManager();
         // The cast selects the two-String overload with no sub-action.
         manager.invokeAction(action, (String) null);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while invoking action " + action + ".", e);
      }
   }

   public void invokeAction(String action, String subAction) {
      try {
         ScriptManager manager = getScriptManager();
         manager.invokeAction(action, subAction);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while invoking subaction " + subAction
               + " of action " + action + ".", e);
      }
   }

   public void waitForLastMethod() {
      try {
         ScriptManager manager = getScriptManager();
         manager.waitForLastMethod();
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while waiting for last method.", e);
      }
   }

   /**
    * DMSARGS holds a ';' list of argument names, and each value is stored as its own parameter.
    * For example, with DMSARGS "user;pwd": ("PWD", null) leaves "user" and removes PWD, and
    * ("role", "x") gives "user;pwd;role".
    */
   public void setDMSArg(String name, String value) {
      if (name == null) {
         throw new IllegalArgumentException("Name should not be null");
      }

      final boolean removeIt = (value == null);
      boolean removed = false;

      final StringBuffer newArgs = new StringBuffer();
      final String allargs = getDMSArgs();
      if (allargs != null && allargs.length() > 0) {
         final StringTokenizer st = new StringTokenizer(allargs, ";");
         while (st.hasMoreTokens()) {
            final String next = st.nextToken();
            // Names match case-insensitively. When the name is already listed it is kept in place
            // unless it is being removed.
            if (next.equalsIgnoreCase(name)) {
               removed = true;
               if (removeIt) {
                  continue;
               }
            }

            if (newArgs.length() > 0) {
               newArgs.append(";");
            }
            newArgs.append(next);
         }
      }

      if (!removeIt && !removed) {
         if (newArgs.length() > 0) {
            newArgs.append(";");
         }
         newArgs.append(name);
      }

      // An emptied list removes DMSARGS entirely rather than storing "".
      setValue("DMSARGS", newArgs.length() > 0 ? newArgs.toString() : null);

      // A null value removes the named parameter as well.
      setValue(name, value);

      if (m_vueFrame != null) {
         // The frame rereads the DMS information so the change takes effect in an open session.
         m_vueFrame.updateDMSInfo();
      }
   }

   public Property[] getDMSArguments() {
      final String args = getDMSArgs();
      // Returns null, not an empty array, when no DMS arguments are set.
      if (args == null || args.length() == 0) {
         return null;
      }

      final StringTokenizer st = new StringTokenizer(args, ";");
      // The array is sized from the token count, so it has one Property per listed name. A value
      // may be null.
      final Property[] props = new Property[st.countTokens()];

      String value = "";

      int index = 0;
      while (st.hasMoreTokens()) {
         final String name = st.nextToken();
         value = getValue(name);
         if (value == null && !m_isStandAlone) {
            // An applet falls back to the page's parameter when the name was never set in the
            // table.
            value = getParameter(name);
         }

         props[index++] = new Property(name, value);

      }

      return props;
   }

   public DMSInfo getDMSInfo() {
      final String dms = getDMS();
      if (dms == null) {
         // No DMS parameter means no DMS info. DocID then receives null.
         return null;
      }

      final String username = null;
      final Property[] args = getDMSArguments();
      // The seed defaults to the first file name. A non-empty DMSSEED overrides it.
      String seed = getFileName();
      if (getDMSSeed() != null && getDMSSeed().length() > 0) {
         seed = getDMSSeed();
      }

      return new DMSInfo(dms, username, args, seed);
   }

   public Class getClass(String className) {
      try {
         return Class.forName(className);
      }
      catch (Exception e) {
         Messages.debugMsg(20, "getClass failed", e);
      }
      // Returns null for any load failure and logs at debug level only.
      return null;
   }

   public void setHotSpotHandler(String layerName, String hotSpotName, String handler) {
      try {
         ScriptManager manager = getScriptManager();
         manager.setHotSpotHandler(layerName, hotSpotName, handler);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while setting hotspot handler.", e);
      }
   }

   public void performHotSpot(String layerName, String hotSpotName, String action,
         String subAction) {
      try {
         ScriptManager manager = getScriptManager();
         manager.performHotSpot(layerName, hotSpotName, action, subAction);
      }
      catch (Exception e) {
         Messages.error("ScriptManager, exception received while performing hotspot action.", e);
      }
   }

   public void onScriptStatus(int requestID, String msg, Object data) {
      if (m_statusListener == null) {
         return;
      }

      try {
         // The JavaScript listener is invoked as listener.call(window, [requestID, msg, data]).
         // Failures are logged and never reach the caller.
         Object args[] = { new Integer(requestID), msg, data };
         final JsBridge jsb = new JsBridge(this);
         jsb.invokeMethod("call", jsb.getWindow(), new Object[] { m_statusListener, args });
      }
      catch (Exception e) {
         Messages.msg("Status notification call to [" + m_statusListener + "] failed !!!");
         Messages.debugMsg(20, "javascript exception ", e);
         if (e instanceof InvocationTargetException) {
            Messages.debugMsg(20, "invocation exception ",
               ((InvocationTargetException) e).getTargetException());
         }
      }
   }

   private final CookieProvider getCookieProvider() {
      synchronized (m_cookieProviderLock) {
         if (m_cookieProvider == null) {

            // NOCOOKIES is expected to be non-null here (its default comes from PARAM_VALUES).
            // "true" keeps cookies in memory only.
            if (getNoCookies().equalsIgnoreCase("true")) {
               m_cookieProvider = new MemoryCookieProvider();
            }
            else {
               CookieProvider cookieProvider = null;

               if (m_isStandAlone == false) {
                  // Check if cookie provider based on javascript works
                  try {
                     JsBridge jsb = new JsBridge(this);
                     cookieProvider = new JsCookieStore(jsb);

                     // Test that the method is supported
                     cookieProvider.getCookies();
                  }
                  catch (Exception e) {
                     Messages.msg("Unable to use javascript for cookies");
                     cookieProvider = null;
                  }
               }

               if (cookieProvider != null) {
                  m_cookieProvider = cookieProvider;
               }
               else {
                  // Used in standalone mode or when the JavaScript store failed.
                  m_cookieProvider = new FileCookieProvider();
               }
            }
         }
         return m_cookieProvider;
      }
   }

   /**
    * Return all cookies
    */
   public String getCookies() throws IOException {
      CookieProvider cookieProvider = getCookieProvider();

      if (cookieProvider != null) {
         return cookieProvider.getCookies();
      }
      return "";
   }

   /**
    * Return the cookie corresponding to the name.
    */
   public String getCookie(String cookieName) throws IOException {
      CookieProvider cookieProvider = getCookieProvider();
      if (cookieProvider != null) {
         return cookieProvider.getCookie(cookieName);
      }
      return "";
   }

   /**
    * Add a cookie to the cookie list
    */
   public void setCookie(String cookieName, String value) throws IOException {

      CookieProvider cookieProvider = getCookieProvider();
      if (cookieProvider != null) {
         cookieProvider.setCookie(cookieName, value);
      }
      else {
         Messages.error("Unable to set cookie !!");
      }

   }

   private void evalScript(final String script) {
      try {
         JsBridge jsb = new JsBridge(this);
         jsb.invokeMethod("eval", jsb.getWindow(), script);
      }
      catch (Exception e) {
         Messages.msg("Initialization script failed !!");
         Messages.debugMsg(20, "javascript exception ", e);
         if (e instanceof InvocationTargetException) {
            Messages.debugMsg(20, "invocation exception ",
               ((InvocationTargetException) e).getTargetException());
         }
      }
   }

   /**
    *  Enables logging to the specified file.
    */
   public void setLogger(String logFileName) {
      PrintWriterLogger outLogger = null;
      try {
         // The file is opened without append, so an existing log is overwritten. Normal and error
         // output share one stream.
         FileOutputStream fos = new FileOutputStream(logFileName);
         outLogger = new PrintWriterLogger(new PrintStream(fos));
         Messages.setOutLogger(outLogger);
         Messages.setErrLogger(outLogger);
      }
      catch (IOException ex) {
         // On failure the previous loggers stay in effect.
         Messages.error("Unable to open file " + logFileName + " for writing");
      }
   }

   public String[] getExtraBundles() {

      final String extraStr = getExtraResourceBundles();

      final List bundleList = new ArrayList();

      if (extraStr != null) {
         // The list is comma-separated and trimmed. A blank entry such as in "a, ,b" becomes an
         // empty string. The result is never null.
         final StringTokenizer tokens = new StringTokenizer(extraStr, ",");
         while (tokens.hasMoreTokens()) {
            final String bundle = tokens.nextToken().trim();
            bundleList.add(bundle);
            Messages.debugMsg("Setting extra resource bundle " + bundle);
         }
      }

      String[] bundles = new String[0];
      if (bundleList.size() > 0) {
         bundles = new String[bundleList.size()];
         for (int i = 0; i < bundleList.size(); i++) {
            bundles[i] = (String) bundleList.get(i);
         }
      }

      return bundles;
   }

   /**
    * The host is passed to VueFrame when it is created, so changes are accepted only before then.
    * Returns false afterwards.
    */
   public boolean setFrameHost(VueHost host) {
      if (m_vueFrame == null) {
         m_frameHost = host;
         return true;
      }
      return false;
   }

   public void onInitDone() {
      if (getOnInit() != null) {
         // The script runs on its own thread so the caller, often the event thread, is not blocked
         // by JavaScript.
         new Thread("Init Script Thread") {
            public void run() {
               evalScript(getOnInit());
            }
         }.start();
      }
   }

   public void onChildFramesClosed(VueFrame vueFrame) {
      // Check if it is the last child which is being closed
      if ((m_vueFrame == vueFrame) && (getOnLastChildClosed() != null)) {
         new Thread("LastChildClosed Script Thread") {
            public void run() {
               evalScript(getOnLastChildClosed());
            }
         }.start();
      }
   }

   public void onInitError(final Throwable error) {
      final String onInit = getOnInitError();
      if (onInit == null) {
         return;
      }

      // Only the function name before '(' is used. For example, "onErr(1)" calls onErr with the
      // stack trace text as its only argument.
      final int parenIndex = onInit.indexOf('(');
      final String function = parenIndex >= 0 ? onInit.substring(0, parenIndex) : onInit;
      // We run this as a separate thread because this could get called from within the event
      // thread
      new Thread("Init Error Script Thread") {
         public void run() {
            try {
               final JsBridge jsb = new JsBridge(JVue.this);
               final Object window = jsb.getWindow();

               final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
               PrintStream out = new PrintStream(outputStream);
               error.printStackTrace(out);
               out.close();

               jsb.invokeMethod("call", window, new Object[] { function,
                     new Object[] { outputStream.toString() } });
            }
            catch (Exception e) {
               Messages.error("Java script function " + function + " execution failed.", e);
            }
         }
      }.start();
   }

   public boolean isSupportSystemTray() {
      return true;
   }

   public boolean isSupportSingleInstance() {
      return true;
   }

   public Container getContainerParent() {
      return getParent();
   }

   /**
    * Server messages load through reflection because the server class may be absent. All failures
    * are ignored.
    */
   private static void initServerMessages() {
      if (VueFrame.isHeavyVersion()) {
         try {
            final Class clazz = Class.forName("com.melsanor.jvueserver.JVueServer");
            clazz.getMethod("initMessages").invoke(null);
         }
         catch (Throwable t) {
         }
      }
   }

   /**
    * Controls the initialization of VueFrame and notifies the user of errors
    * if we get one.
    */
   private class LauncherThread extends Thread {

      LauncherThread() {
         // Joins the creating thread's group and carries a fixed name that appears in thread
         // dumps.
         super(Thread.currentThread().getThreadGroup(), "AutoVue Launcher");
      }

      public void run() {
         String errString = null;
         Exception ise = null;
         try {
            createFrame();
         }
         catch (Exception ise1) {
            ise = ise1;
            Messages.msg("Initialization failed.", ise1);
            errString = ise1.getMessage();

            // An empty message is replaced so that showError has text to display.
            if (errString == null || errString.length() < 1) {
               errString = "Please enable logging.";
            }
         }

         if (errString != null) {
            repaint();
            // showError may block on a dialog and may queue a new launch before onInitError runs
            // below.
            showError(errString);
         }
         else {
            if (m_frameHost != null) {
               if (GUIFactory.getUtilities().isEventDispatchThread() == false) {
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        // Checked again because destroy may clear the host before the queued call
                        // runs.
                        if (m_frameHost != null) {
                           m_frameHost.onInitDone();
                        }
                     }
                  });
               }
               else if (m_frameHost != null) {
                  m_frameHost.onInitDone();
               }
            }
         }

         if (ise != null) {
            // The script error handler runs after the dialog, and only when frame creation threw.
            onInitError(ise);
         }
      }
   }
}
