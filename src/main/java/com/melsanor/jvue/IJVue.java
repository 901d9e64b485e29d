package com.melsanor.jvue;

import com.melsanor.core.DMSInfo;
import com.melsanor.core.Property;
import com.melsanor.util.CookieProvider;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.VueHost;

import java.awt.Container;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.JRootPane;

/**
 * The application that hosts the viewer frames: the applet or standalone {@link JVue}, or
 * {@link JVueApp}. It holds the start parameters (names are case-insensitive and stored upper
 * case) and supplies the cookies of the client.
 */
public interface IJVue extends CookieProvider
{
    /**
     * The start parameters: {name, default value, description}. The defaults are loaded before
     * the applet parameters or the -param arguments are read; a null default leaves the
     * parameter unset. The table is printed by -help.
     */
    public static final String[][] PARAM_VALUES = {
        { "FORMAT", "AUTO", "Format of the documents: AUTO detects it" },
        { "EMBEDDED", "false", "true to draw the viewer inside the host page instead of its own window" },
        { "HEAVYWEIGHT", "auto", "Heavyweight client area and popups: true, false or auto" },
        { "GUIKIT", "SWING", "GUI toolkit" },
        { "GUIFILE", null, "User interface definition on the server, or file://path for a local one" },
        { "ONINIT", null, "Script function called when the viewer is initialized" },
        { "ONINITERROR", null, "Script function called with the error when initialization fails" },
        { "ONLASTCHILDCLOSED", null, "Script function called when the last child window is closed" },
        { "LOCALE", null, "Language code of the user interface, for example en or de" },
        { "USEPROXY", "false", "true to connect through the browser's proxy settings" },
        { "VERBOSE", null, "Logging level: off, error, info, debug, all or flags#level" },
        { "JVUESERVER", null, "Servers to connect to, separated by ';': socket://host:port, http(s)://.../VueServlet or direct://propertiesFile" },
        { "DMS", null, "URL of the document management system" },
        { "FILENAME", "", "Documents to open at start, separated by ';'" },
        { "NEWWINDOW", "false", "true to open the first document in a new window" },
        { "COLLABORATION", null, "Collaboration session to start or join; disable... turns collaboration off" },
        { "LISTUSERS", "false", "true to list the users of a collaboration session" },
        { "NOCOOKIES", "false", "true to keep cookies in memory only" },
        { "ENABLEEMF", "false", "true to render EMF data on the client" },
        { "SWINGLAF", null, "Class name of the Swing look and feel" },
        { "DMSARGS", null, "Names of the parameters passed to the DMS, separated by ';'" },
        { "DMSSEED", null, "Seed URL of the DMS; the first document by default" },
        { "LOGFILE", null, "File the log is written to" },
        { "DMS_PRESERVE_COOKIES", "false", "Cookies forwarded to the DMS: true, false or names separated by ';'" },
        { "EXTRABUNDLES", null, "Additional resource bundles, separated by ','" },
        { "CREDENTIALOBTAINER", null, "Class that supplies the credentials for the server, for example com.melsanor.vueframe.UsernamePasswordObtainer" },
        { "ALLOWEDFORMATCLASSES", null, "Format classes the server may open for this client" },
        { "JSONRPC_PORT", null, "JVueApp: ports or port ranges of the JSON-RPC control server, for example 5100-5105;6000" },
        { "LOADMINIMIZED", "false", "JVueApp: true to start without showing a window" },
        { "LOADHIDDEN", "false", "JVueApp: true to keep the main window hidden" },
        { "COOKIES", null, "JVueApp: cookies of the client, optionally encrypted (see EncryptionKey)" },
    };

    /**
     * Names are case-insensitive.
     */
    public String getValue(String name);

    /**
     * Names are stored upper case, so "filename" and "FILENAME" set the same parameter.
     */
    public void setValue(String name, String value);

    /**
     * @return the names of all parameters that have a value
     */
    public Enumeration getParamKeys();

    /**
     * FORMAT parameter; the default AUTO detects the format.
     */
    public String getFormat();

    /**
     * EMBEDDED as text, "false" by default; callers compare the string.
     */
    public String getEmbedded();

    /**
     * HEAVYWEIGHT as text: "true", "false" or "auto", which is the default.
     */
    public String getHeavyWeight();

    public String getGuiFile();

    public Locale getLocale();

    public String getUseProxy();

    /**
     * VERBOSE: off, error, info, debug, all, or flags#level.
     */
    public String getVerbose();

    /**
     * JVUESERVER; may list several servers separated by ';'.
     */
    public String getJVueServer();

    /**
     * @return the FILENAME entries; never null
     */
    public String[] getFileNames();

    /**
     * NEWWINDOW only affects the first document.
     */
    public String getNewWindow();

    /**
     * COLLABORATION; a value starting with "disable" turns collaboration off.
     */
    public String getCollaborationInfo();

    public String getEnableEMF();

    /**
     * DMS_PRESERVE_COOKIES: "true", "false", or cookie names separated by ';'.
     */
    public String getCookieForwarding();

    /**
     * CREDENTIALOBTAINER, a class name.
     */
    public String getCredentialObtainer();

    public String getAllowedFormatClasses();

    /**
     * @return the EXTRABUNDLES entries; never null
     */
    public String[] getExtraBundles();

    /**
     * @return the DMS arguments named by DMSARGS, or null
     */
    public Property[] getDMSArguments();

    /**
     * @return the document management system given by the DMS parameters, or null
     */
    public DMSInfo getDMSInfo();

    /**
     * Writes the log to the given file from now on.
     */
    public void setLogger(String logFileName);

    public URL getCodeBase();

    public URL getDocumentBase();

    public Container getContentPane();

    public Container getParent();

    public void validate();

    /**
     * Closes every frame and ends the application.
     */
    public void destroy(boolean flag);

    /**
     * Called when the frame could not be built.
     */
    public void onInitError(Throwable error);

    /**
     * Called when the last child frame of the given frame has closed.
     */
    public void onChildFramesClosed(VueFrame frame);

    /**
     * GUIKIT, "SWING" by default.
     */
    public String getGuiKit();

    /**
     * Name of a script function, not script code.
     */
    public String getOnInit();

    public String getOnInitError();

    public String getOnLastChildClosed();

    public String getDMS();

    /**
     * @return the first FILENAME entry, or null
     */
    public String getFileName();

    /**
     * LISTUSERS as text, "false" by default.
     */
    public String getListUsers();

    /**
     * SWINGLAF, a look-and-feel class name.
     */
    public String getLookAndFeel();

    /**
     * The raw DMSARGS text separated by ';'; getDMSArguments gives the resolved properties.
     */
    public String getDMSArgs();

    /**
     * DMSSEED; when it is unset, the first document serves as the seed.
     */
    public String getDMSSeed();

    public String getLogFile();

    /**
     * The raw EXTRABUNDLES text separated by ','; getExtraBundles gives the split entries.
     */
    public String getExtraResourceBundles();

    /**
     * @return {name, type, description} of each parameter in PARAM_VALUES
     */
    public String[][] getParameterInfo();

    public String getParameter(String name);

    public void start();

    public void stop();

    /**
     * Closes every frame without ending the application.
     */
    public void destroy();

    /**
     * Ends the application when the frame's exit checks pass.
     */
    public void terminate();

    /**
     * @return the view bean of the active frame, or null
     */
    public VueBean getActiveVueBean();

    /**
     * Sets the host told when the frame is initialized; only before the main frame exists.
     *
     * @return false when the main frame exists already
     */
    public boolean setFrameHost(VueHost host);

    public JRootPane getRootPane();

    public void setContentPane(Container contentPane);
}
