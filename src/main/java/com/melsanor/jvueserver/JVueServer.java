/*
 * Boots the server process from a properties file: main parses command-line switches, then either
 * hands control to a console object (start or shutdown) or builds the server, runs start and
 * registers a JMX monitor bean. start runs a fixed chain of init steps (message routing, logging,
 * decryption, proxies, RMI registry, authenticator, collaboration, preloader, native library),
 * then creates the license manager, connection, document and session managers and, outside direct
 * mode, the administrator and shared cache, before installing the server proxies and periodic
 * timers. The settings object built in the constructor drives every step. initDirectServer reuses
 * the same start path for an in-process caller and returns the proxy that executes channel
 * requests.
 */
package com.melsanor.jvueserver;

import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.collaboration.CollaborationManager;
import com.melsanor.jvueserver.connection.ConnectionManager;
import com.melsanor.jvueserver.docserver.VcetControlBridge;
import com.melsanor.jvueserver.event.ServerEventBroadcaster;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.logger.JVuePatternConverter;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.Preloader;
import com.melsanor.util.ChannelRequestExec;
import com.melsanor.util.Decrypter;
import com.melsanor.util.Encrypter;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.VueLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.Timer;

import org.apache.logging.log4j.Level;

public class JVueServer {
    /**
     * Process-wide logger, assigned in the static block only after the process-index property has
     * been defined.
     */
    private final static JVueLogger logger;
    /**
     * Process-wide flag written through setShuttingDown and read through isShuttingDown; the class
     * itself only initializes it to false.
     */
    private static boolean shuttingDown;

    private VCETConnection vcetConnection = null;

    private LicenseManager licenseManager = null;
    private SessionManager sessionManager = null;
    private CollaborationManager collaborationManager = null;

    private ServerEventBroadcaster eventBroadcaster = new ServerEventBroadcaster();

    private Timer cleanupTimer = null;
    private Timer diagnosticsTimer = null;

    /**
     * Holds two slots, but addServerProxies fills at most one, so the other stays null;
     * getChannelRequestExec scans the whole array.
     */
    private ServerProxy[] serverProxies;

    private JVueSettings settings;
    private ServerAdministrator serverAdministrator;
    private CacheUtilityManagerImpl cacheUtilityManager;

    private FileTransferManager fileTransferManager;
    private Authenticator authenticator = null;
    
    /**
     * 1024 * 1024 = 1048576 bytes, the base unit for the memory threshold below.
     */
    private static final long bytesPerMegabyte = 1024*1024; 

    // The minimum memory threshold, currently 256 MB.
    private static final long minMemoryThreshold = bytesPerMegabyte * 256;

    static {
        // The property is defined as empty before the first logger is obtained; the constructor
        // later hands the real process index to the pattern converter.
        System.setProperty("jvueserver.processIndex", "");
        logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.management");
        shuttingDown = false;
    }

// ====================================================================
//         CONSTRUCTOR
// --------------------------------------------------------------------
    public JVueServer(String propertiesFile) {
        // Settings must exist first: the process index passed to the converter on the next line
        // comes from them.
        settings = new JVueSettings(propertiesFile);
        JVuePatternConverter.setSettings(settings.getProcessIndex());
        // Makes this instance's broadcaster the one reached through the static accessor, so each
        // new server replaces the previous one.
        ServerEventBroadcaster.setBroadcaster(eventBroadcaster);
    }

// ====================================================================
//         INITIALIZATION
// --------------------------------------------------------------------
    static JVueLogger getLogger() {
        return logger;
    }

    static void setShuttingDown(boolean _shuttingDown) {
        shuttingDown = _shuttingDown;
    }

    static boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * The order matters: message routing comes first so later output reaches the logger;
     * initLibrary loads the native library and writes memory settings before the license manager
     * and connection exist; initCacheManager needs both the administrator and the connection;
     * addServerProxies needs the connection. Any InstantiationException thrown by a step aborts
     * the whole start.
     */
    public void start() throws IOException, InstantiationException {
        initMessages();
        initLogSettings();
        initDecryption();
        initProxySettings();
        initRegistry();
        initAuthenticator();
        initCollaboration();
        initPreloader();
        initLibrary();

        outputSystemInfo();

        // extract the DLL Version number etc...
        getSettings().getDllFileVersionInfo();

        licenseManager = new LicenseManager(this);
        vcetConnection = new VCETConnection(this);

        // create the session manager
        DocumentManager docManager = new DocumentManager(getSettings());
        sessionManager = new SessionManager(this, docManager);

        // Outside direct mode an administrator and an RMI-exported cache are created; in direct
        // mode both stay null.
        if (!getSettings().isDirectConnection() ) {
            serverAdministrator = new ServerAdministrator(this);
            initCacheManager();
        }

        // initialize the document servers
        docManager.initDocServers();

        // The administrator connects only after the document servers are initialized.
        if (serverAdministrator != null ) {
            serverAdministrator.connect();
        }

        addServerProxies();
        // The timers run only outside direct mode, so in direct mode getServerAdministrator can
        // stay null without the diagnostics listener ever calling it.
        if (!getSettings().isDirectConnection() ) {
            startCleanupTimer();
            startDiagnosticsTimer();

            logger.info("AutoVue server started");
        }
    }

    // route Messages output to the frontend logger and set its verbosity
    public static void initMessages() {
        // Frontend output from Messages, both normal and error, is forwarded through this one
        // logger, and its configured level decides the Messages verbosity.
        JVueLogger jvueLogger = JVueLogger.getJVueLogger("com.melsanor.frontend");

        VueLogger vueLogger = new VueLogger() {
            private JVueLogger logger = jvueLogger;

            @Override
            public void debug(String message, Throwable throwable) {
                logger.debug(message, throwable);
            }

            @Override
            public void info(String message, Throwable throwable) {
                logger.info(message, throwable);
            }

            @Override
            public void error(String message, Throwable throwable) {
                logger.error(message, throwable);
            }
        };

        Messages.setOutLogger(vueLogger);
        Messages.setErrLogger(vueLogger);

        // Levels are compared by identity and mapped to a verbosity name, e.g. DEBUG gives
        // "debug"; a level matching none of the branches keeps the "off" default.
        Level logLevel = jvueLogger.getLevel();
        String verbosity = "off";
        if (logLevel == Level.ALL)
            verbosity = "all";
        else if (logLevel == Level.DEBUG)
            verbosity = "debug";
        else if (logLevel == Level.INFO)
            verbosity = "info";
        else if (logLevel == Level.WARN)
            verbosity = "info";
        else if (logLevel == Level.ERROR)
            verbosity = "error";
        else if (logLevel == Level.FATAL)
            verbosity = "off";
        else if (logLevel == Level.OFF)
            verbosity = "off";

        Messages.setVerbosity(verbosity);
        Messages.setPrompt("");
    }

    // Determine and init the configureAndWatch of the Logger
    private void initLogSettings() {
        // Runtime re-reading of the log4j configuration happens only when this property is true;
        // otherwise the method does nothing.
        boolean watch = getSettings().getBooleanProperty("jvueserver.log4j.configureandwatch",
                                                         false);
        if (watch) {
            String configFileFullPath = null;
            // If the config directory cannot be resolved, the fallback path stays null and only
            // the system property can supply a file.
            try {
                String configDir = getSettings().getConfigDir();
                configFileFullPath = FileUtil.joinPath(configDir, "log4j.properties");
            } catch (Exception e) {
                // do nothing
            }
            // The fallback is the log4j.properties path built above; when both are null no
            // watching is scheduled.
            String log4jConfigFile =
                getSettings().getSystemStringProperty("log4j.configurationFile",
                                                      configFileFullPath);
            if (log4jConfigFile != null) {
                // strip the file URL prefix
                if (log4jConfigFile.startsWith("file:///")) {
                    log4jConfigFile = log4jConfigFile.substring(8);
                } else if (log4jConfigFile.startsWith("file:/")) {
                    log4jConfigFile = log4jConfigFile.substring(6);
                }
                long watchInterval =
                    getSettings().getIntegerProperty("jvueserver.log4j.configureandwatch.delay",
                                                     60);
                try {
                    // A failure here is logged only; startup continues with the configuration
                    // already in effect.
                    JVueLogger.configureAndWatch(log4jConfigFile, watchInterval);
                } catch (Exception e) {
                    logger.error("Failed to schedule log4j re-configuration", e);
                }
            }
        }
    }

    private void outputSystemInfo() {
        RuntimeMXBean mbean = ManagementFactory.getRuntimeMXBean();

        // Max memory is reported in kilobytes: the JVM maximum in bytes divided by 1024.
        logger.info(new StringBuilder().append("AutoVue server starting up\n")
                    .append("JVM name    : ").append(mbean.getVmName()).append("\n")
                    .append("JVM vendor  : ").append(mbean.getVmVendor()).append("\n")
                    .append("JVM version : ").append(mbean.getVmVersion()).append("\n")
                    .append("JVM ID      : ").append(mbean.getName()).append("\n")
                    .append("OS name     : ").append(JavaVendor.getOSName()).append("\n")
                    .append("OS version  : ").append(JavaVendor.getOSVersion()).append("\n")
                    .append("Max memory  : ").append(Runtime.getRuntime().maxMemory() /
                                             1024).append(" K\n")
                    .append("Release     : ").append(getSettings().getJVueVersion()).append("\n")
                    .append("Build       : ").append(getSettings().getBuildNumber()).append("  (").append(getSettings().getBuildDate()).append(")").toString());
    }

    // initialize the Preloader class
    private void initPreloader() throws InstantiationException {
        // The preloader is optional; a null or blank class name skips this step. The class is
        // instantiated through its no-argument constructor.
        String preloaderClassName = getSettings().getPreloader();
        if (preloaderClassName != null && preloaderClassName.trim().length() > 0) {
            logger.info("Preload class: " + preloaderClassName);
            try {
                Object preloader = Class.forName(preloaderClassName.trim()).newInstance();
                // An object of the wrong type is only logged, and startup goes on without
                // preloading.
                if (preloader instanceof Preloader) {
                    ((Preloader)preloader).load(getSettings());
                    logger.info("Preload done.");
                } else {
                    logger.error("Invalid preloader class");
                }
            } catch (InstantiationException ie) {
                logger.fatal("Failed to initialize preloader class, aborting ...", ie);
                throw ie;
            } catch (Throwable throwable) {
                logger.error("Failed to initialize preloader class", throwable);
            }
        }
    }

    // instantiate the Authenticator class
    private void initAuthenticator() throws InstantiationException {
        // Unlike the preloader, a configured authenticator that cannot be loaded, has the wrong
        // type or fails to initialize stops startup with an InstantiationException.
        String atorClassName = getSettings().getAuthenticator();

        if (atorClassName != null && atorClassName.trim().length() > 0) {
            String errMessage = null;
            try {
                Object ator = Class.forName(atorClassName.trim()).newInstance();
                if (ator instanceof Authenticator) {
                    authenticator = (Authenticator)ator;

                    authenticator.initialize();

                    // The hook is registered only after initialize returned normally, so shutdown
                    // is never called on an authenticator that failed to initialize.
                    Runtime.getRuntime().addShutdownHook(getAuthenticatorShutdownHook());

                    logger.info("Successfully loaded ator " + atorClassName);
                } else
                    errMessage = atorClassName + " is not an ator.";
            } catch (Throwable e) {
                errMessage = e.getMessage();
            }

            if (errMessage != null) {
                logger.fatal("Failed to load and instantiate ator " + atorClassName + ".  " +
                             errMessage + "  Aborting.  ");
                throw new InstantiationException("Unable to load ator.  " + errMessage);
            }
        }
    }

    private Thread getAuthenticatorShutdownHook() {
        // The authenticator is captured when the hook is built. The hook also stops the
        // diagnostics timer, which may never have been started, so stopDiagnosticTimer must
        // tolerate null.
        final Authenticator currentAuthenticator = getAuthenticator();
        return new Thread("Authenticator Shutdown Hook") {
            @Override
            public void run() {
                if (currentAuthenticator != null)
                    currentAuthenticator.shutdown();

                stopDiagnosticTimer();

                logger.debug("Exiting Authenticator shutdown hook");
            }
        };
    }

    // initialize HTTP/HTTPS/FTP proxy settings
    private void initProxySettings() {
        // Each proxy setting is "host" or "host:port", split at the first colon: "proxyhost:8080"
        // gives host "proxyhost" and port "8080", while a value without a colon gives port "-1".
        String httpProxy = getSettings().getStringProperty("jvueserver.http.proxyhost", null);
        if (httpProxy != null) {
            logger.info("Using HTTP proxyserver: " + httpProxy);
            System.setProperty("http.proxySet", "true");
            System.setProperty("http.proxyHost", getHost(httpProxy));
            System.setProperty("http.proxyPort", "" + getPort(httpProxy));
        }

        String httpsProxy = getSettings().getStringProperty("jvueserver.https.proxyhost", null);
        if (httpsProxy != null) {
            logger.info("Using HTTPS proxyserver: " + httpsProxy);
            System.setProperty("https.proxySet", "true");
            System.setProperty("https.proxyHost", getHost(httpsProxy));
            System.setProperty("https.proxyPort", "" + getPort(httpsProxy));
        }

        // Sets the JVM-wide list of protocol handler packages used when URLs are opened.
        String protocolHandler = getSettings().getStringProperty("jvueserver.https.protocol.handler", null);
        if (protocolHandler != null) {
            System.setProperty("java.protocol.handler.pkgs", protocolHandler);
        }

        String ftpProxy = getSettings().getStringProperty("jvueserver.ftp.proxyhost", null);
        if (ftpProxy != null) {
            logger.info("Using FTP proxyserver: " + ftpProxy);
            System.setProperty("ftp.proxySet", "true");
            System.setProperty("ftp.proxyHost", getHost(ftpProxy));
            System.setProperty("ftp.proxyPort", "" + getPort(ftpProxy));
        }
    }

    /**
     * Base limit of 1024^3 bytes (1 GiB), tripled to 3 GiB when a 64-bit system is detected; it
     * caps the computed memory threshold.
     */
    private static long getMaxMemorySize() {
        long maxMemorySize = 1024L*1024L*1024L;
        boolean x64 = false;
        if (JavaVendor.isWindows()) {
            Map<String, String> environ = System.getenv();
            if (environ != null) {
                // PROCESSOR_ARCHITECTURE ends in "64" on a 64-bit Windows (e.g. "AMD64"); a 32-bit
                // process on 64-bit Windows sees the real architecture in PROCESSOR_ARCHITEW6432
                // instead.
                String arch = environ.get("PROCESSOR_ARCHITECTURE");
                if (arch != null && arch.endsWith("64"))
                    x64 = true;
                else {
                    arch = environ.get("PROCESSOR_ARCHITEW6432");
                    if (arch != null && arch.endsWith("64")) {
                        x64 = true;
                    }
                }
            }
        } else {
            // Outside Windows, only an os.version string ending in "_64" counts as 64-bit.
            String arch = System.getProperty("os.version");
            if (arch != null && arch.endsWith("_64")) {
                x64 = true;
            }
        }

        if (x64) {
            maxMemorySize *= 3;
        }

        return maxMemorySize;
    }

    /**
     * Called only from initLibrary after the native library is loaded. It loads the INI file,
     * writes PerformancePreference and, when memory is managed, MaxMemUsage, then saves the file
     * on every branch.
     */
    private void setMemoryManagementDefaultSetting() {
        long maxMemorySize = getMaxMemorySize();

        getSettings().loadIniFile();
        if (getSettings().isMemoryManaged() ) {
            long memThreshold = getSettings().getMemoryThreshold();
            // A threshold of zero means it is derived from system memory; any other configured
            // value is written as given.
            if (memThreshold == 0) {
                long physMem = CJNILicenseManager.getSystemTotalMemory();
                long maxMemSize = CJNILicenseManager.getProcessMaxMemSize();
                // use the memory settings if they exist
                if (physMem > 0 && maxMemSize > 0) {
                    // Example: 16 GiB physical, pool of 3 plus a metafile process gives 4; 16/4 *
                    // 1.2 = 4.8 GiB; under an 8 GiB process limit and below physical memory, but
                    // capped to 3 GiB on 64-bit; 4 * 3 GiB = 12 GiB fits, so no warning is logged.
                    int activeProcesses = getSettings().getProcessPoolSize();
                    // A pool size of zero or less counts as one process, which also keeps the
                    // division below from failing.
                    if (activeProcesses <= 0) activeProcesses = 1;

                    // if metafile processes are run...add one
                    if (getSettings().isMetafileProcessEnabled() &&
                        getSettings().isMetafileCachingEnabled() ) {
                        // The extra process is counted only when metafile processing and metafile
                        // caching are both enabled.
                        ++activeProcesses;
                    }

                    // take 1.2 times an equal share of the physical memory per process
                    memThreshold = (long)((physMem/activeProcesses) * 1.2); 
                    // cap at 80% of the maximum process memory, the physical memory and the address space limit
                    if (memThreshold > maxMemSize)
                        memThreshold = (long)(maxMemSize * 0.8);
                    if (memThreshold > physMem)
                        memThreshold = physMem;
                    if (memThreshold > maxMemorySize) 
                        memThreshold = maxMemorySize;
                    if (memThreshold < minMemoryThreshold)
                        memThreshold = minMemoryThreshold;
                    // The total for all processes is checked against physical memory only to warn;
                    // the threshold itself is kept.
                    if ((activeProcesses * memThreshold) > physMem)
                        logger.warn(new StringBuilder().append("AutoVue servers may use more memory than available, set value manually\n").append("AutoVue max memory is = ").append(memThreshold).append(", active process count ").append(activeProcesses).append(", System total memory ").append(physMem).toString());

                } else {
                    // default to fixed memory limit
                    logger.error("Unable to get system memory values, Using " + minMemoryThreshold);
                    memThreshold = minMemoryThreshold;
                }
            }

            logger.info("Setting memory setting MaxMemUsage to " + memThreshold);
            // The PerformancePreference values are written as given: one for direct mode, one for
            // server mode, and a third when memory is not managed.
            if (getSettings().isDirectConnection() )
                getSettings().setIniSettings("Options", "PerformancePreference", "0");
            else
                getSettings().setIniSettings("Options", "PerformancePreference", "1");

            getSettings().setIniSettings("Options", "MaxMemUsage",
                                         new Long(memThreshold).toString());
        } else {
            getSettings().setIniSettings("Options", "PerformancePreference", "4");
        }

        getSettings().saveIniFile();
    }

    /**
     * Load failures under both library names abort startup; the memory settings and the bridge are
     * set up only after a successful load.
     */
    private void initLibrary() throws InstantiationException {
        logger.info("Loading VueServer library");

        try {
            // System.loadLibrary maps the name to the platform's file name, so the lowercase name
            // is tried as a second choice when the first fails.
            System.loadLibrary("VueServer");
        } catch (Throwable e) {
            try {
                System.loadLibrary("vueserver");
            } catch (Throwable t) {
                logger.fatal("Failed to load VueServer library. Aborting.", t);
                throw new InstantiationException("Unable to load native library");
            }
        }

        logger.info("VueServer library loaded");

        setMemoryManagementDefaultSetting();

        // The bridge gets the INI file after the memory settings have been saved to it.
        VcetControlBridge.initializeLibrary(getSettings().getIniFile());
    }

    private void initRegistry() throws InstantiationException {
        /* don't init rmiRegistry if all of the following are true
         *   --direct connection
         *   --not a multi-process server
         *   --not a collaboration process
         */

        if ( (getSettings().isDirectConnection() && !getSettings().isMultiProcess() && !getSettings().isCollaborationEnabled())) {
            return;
        }
        logger.info("Starting RMI Registry");

        // An RMI security manager is installed only when none is present; an existing one is kept.
        if ( System.getSecurityManager() == null) {
            System.setSecurityManager(new RMISecurityManager());
        }

        int rmiPort = getSettings().getRMIPort();

        int rmiLowerPort = 0;
        int rmiUpperPort = 0;
        // Expected form is "lower-upper", e.g. "5000-5010". A missing or non-numeric token leaves
        // that bound at 0; if either bound is 0 the default socket factory is kept.
        String rmiPortsString = getSettings().getStringProperty("jvueserver.rmi.objectPorts", null);

        if (rmiPortsString != null) {
            StringTokenizer portTokens = new StringTokenizer(rmiPortsString, "-");
            try {
                rmiLowerPort = (new Integer(portTokens.nextToken())).intValue();
                rmiUpperPort = (new Integer(portTokens.nextToken())).intValue();
            } catch (Exception e) {
                //leave default values of 0, 0
            }
        }

        if ( (rmiLowerPort != 0) && (rmiUpperPort != 0) ) {
            try {
                logger.info("Setting RMI remote ports to [" + rmiLowerPort + ", " + rmiUpperPort + "]");
                // A failure to install the factory is logged only; the registry is still created
                // on the default sockets.
                RMISocketFactory.setSocketFactory(new VueRMISocketFactory(rmiLowerPort,
                    rmiUpperPort));
            } catch (IOException ex) {
                logger.error("Error in setSocketFactory", ex);
            }
        }

        try {
            // Failing to create the registry, for example because the port is taken, aborts
            // startup.
            LocateRegistry.createRegistry(rmiPort);
            logger.info("Started RMI Registry on port: " + rmiPort);
        } catch (Exception e) {
            logger.error("Failed to create registry on port " + rmiPort, e);
            throw new InstantiationException("Unable to create registry on port " + rmiPort);
        }

    }

    /**
     * Both the collaboration manager and the file transfer manager listen to one connection
     * manager, and init runs only after both are registered. This runs before start creates the
     * connection and session managers, so those getters still return null here.
     */
    private void initCollaboration() {
        if (getSettings().isCollaborationEnabled() ) {
            logger.info("Initializing collaboration framework");

            ConnectionManager connectionManager = new ConnectionManager(getSettings());

            collaborationManager = new CollaborationManager(getSettings(),
                connectionManager);
            connectionManager.addCollaborationListener(collaborationManager);

            fileTransferManager = new FileTransferManager(this);
            connectionManager.addCollaborationListener(fileTransferManager);

            collaborationManager.init();
        }
    }

    /**
     * The encrypter is always told the connection mode; the decrypter is initialized only outside
     * direct mode, and a failure there is only logged.
     */
    private void initDecryption() {
        boolean isDirect = getSettings().isDirectConnection();
        Encrypter.setDirectConnection(isDirect);

        if ( !isDirect ) {
            try {
                Decrypter.init();
            } catch (Exception e) {
                logger.error("Failed to initialize decryption.", e);
            }
        }
    }

    /**
     * Direct mode always gets an in-process proxy. Otherwise SSL is used when enabled, and the
     * plain socket proxy is used when SSL is off and sockets are enabled (the default). If neither
     * is enabled, startup fails.
     */
    private void addServerProxies() throws IOException, InstantiationException {
        serverProxies = new ServerProxy[2];

        VCETConnection vcetConnection = getVCETConnection();
        JVueSettings settings = getSettings();
        int index = 0;

        if (getSettings().isDirectConnection() ) {
            serverProxies[index++] = new DirectServerProxy(vcetConnection);
        } else {
            if (getSettings().getBooleanProperty("jvueserver.ssl.enable", false) ) {
                serverProxies[index++] = new SSLServerProxy(vcetConnection, settings);
            } else if (getSettings().getBooleanProperty("jvueserver.socket.enable", true) ) {
                serverProxies[index++] = new SocketServerProxy(vcetConnection, settings);
            }

            if (index == 0) {
                throw new InstantiationException("No RMI or socket connection allowed: exiting...");
            }
        }
    }

// ====================================================================
//         ACCESS TO MANAGERS AND CONNECTIONS
// --------------------------------------------------------------------
    public JVueSettings getSettings() {
        return settings;
    }

    LicenseManager getLicenseManager() {
        return licenseManager;
    }

    VCETConnection getVCETConnection() {
        return vcetConnection;
    }

    SessionManager getSessionManager() {
        return sessionManager;
    }

    CollaborationManager getCollaborationManager() {
        return collaborationManager;
    }

    ServerEventBroadcaster getEventBroadcaster() {
        return eventBroadcaster;
    }

    ServerAdministrator getServerAdministrator() {
        return serverAdministrator;
    }

// ====================================================================
//         TIMER METHODS
// --------------------------------------------------------------------
    /**
     * Start the cleanup timer.
     */
    private void startCleanupTimer() {
        // Swing timers run listeners on the event dispatch thread; every Throwable is caught and
        // logged so a failed cleanup stays inside the listener.
        ActionListener cleanupListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    getVCETConnection().cleanup();
                } catch (Throwable t) {
                    logger.error("Error while cleaning sessions", t);
                }
            }
        };

        // The configured delay is the Swing Timer period in milliseconds; the timer repeats until
        // stopped.
        cleanupTimer = new Timer(getSettings().getTimerDelay(), cleanupListener);
        cleanupTimer.start();
    }

    /**
     * Start the diagnostics timer, if the diagnostics period is greater than 0.
     */
    private void startDiagnosticsTimer() {
        // A period of zero or less disables diagnostics; otherwise it is the repeat interval in
        // milliseconds.
        int period = getSettings().getDiagnosticsPeriod();

        if (0 < period) {
            ActionListener diagnosticsListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    try {
                        getServerAdministrator().generateDiagnosticsReport();
                    } catch (Throwable t) {
                        logger.error("Error while generating diagnostics", t);
                    }
                }
            };

            diagnosticsTimer = new Timer(period, diagnosticsListener);
            diagnosticsTimer.start();
        }
    }

    /**
     * Stop the diagnostic timer and null out the reference.
     */
    private void stopDiagnosticTimer() {
        // The null check covers calls from the shutdown hook when the timer was never started or
        // was already stopped.
        if (null != diagnosticsTimer) {
            diagnosticsTimer.stop();
            diagnosticsTimer = null;
        }
    }

    /**
     * Requires startCleanupTimer to have run; otherwise cleanupTimer is null here.
     */
    private void stopCleanupTimer() {
        cleanupTimer.stop();
        cleanupTimer = null;
    }

    // extract port from host:port string
    private int getPort(String hostAndPort) {
        // Text after the first colon is parsed as a number, so "host:" or "host:abc" throws
        // NumberFormatException; a value without a colon returns -1.
        int colonPos = hostAndPort.indexOf(":");
        if (colonPos == -1) {
            // no port
            return -1;
        }
        return (new Long(hostAndPort.substring(colonPos + 1))).intValue();
    }

    // extract host from host:port string
    private String getHost(String hostAndPort) {
        // Returns the text before the first colon, or the whole string when there is none.
        int colonPos = hostAndPort.indexOf(":");
        if (colonPos == -1) {
            return hostAndPort;
        }
        return (hostAndPort.substring(0, colonPos));
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    /**
     * Switches carry their values with no space between them. -mN sets the pool size, -pFILE names
     * the properties file, -u selects console mode, and -shutdown (any case) takes effect only
     * when -u came earlier, so "-u -shutdown" shuts down while "-shutdown -u" starts the console.
     */
    public static void main(String[] args) {
        String propertiesFile = null;
        boolean started = false;
        boolean shutdown = false;

        try {
            int i = 0;
            while (i < args.length) {
                // Any argument that is shorter than two characters or does not start with '-' is
                // rejected, and usage is printed.
                if ( (args[i].length() < 2) || (args[i].charAt(0) != '-') ) {
                    throw new IllegalArgumentException("Unknown option: " + args[i]);
                }

                switch (args[i].charAt(1)) {
                case 'm':
                    if (args[i].length() > 2) {
                        // A non-numeric count throws NumberFormatException, a subclass of
                        // IllegalArgumentException, so it also ends in the usage message.
                        int processPoolSize = Integer.parseInt(args[i].substring(2));
                        System.setProperty("jvueserver.processPoolSize", "" + processPoolSize);
                        ++i;
                    } else {
                        throw new IllegalArgumentException("Expecting a multiprocess count");
                    }
                    break;

                case 'p':
                    propertiesFile = args[i].substring(2);
                    ++i;
                    break;

                case 'u':
                    started = true;
                    ++i;
                    break;
                case 'S':
                case 's':
                    if ("-shutdown".equalsIgnoreCase(args[i]) ) {
                        if (started) {
                            shutdown = true;
                        }

                        ++i;
                    } else {
                        throw new IllegalArgumentException("Unknown option: " + args[i]);
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Unknown option: " + args[i]);
                }
            }

            // An empty -p value is treated as missing, since the properties file is mandatory.
            if ( (propertiesFile == null) || (propertiesFile.length() < 1) ) {
                throw new IllegalArgumentException("Properties file argument is mandatory");
            }
        } catch (IllegalArgumentException e) {
            logger.fatal("Error while parsing parameters", e);
            usage();
            return;
        }

        // Console mode never builds a server in this process; it starts or shuts one down through
        // the console object, and any failure exits with status 201.
        if (started) {
            try {
                JVueServerConsole console = new JVueServerConsole(propertiesFile);

                if (shutdown) {
                    console.shutdown();
                } else {
                    console.start();
                }

            } catch (Throwable t) {
                logger.fatal("Error while starting up the server console.", t);
                System.exit(201);
            }
        } else {
            logger.info("AutoVue server starting up");

            try {
                JVueServer server = new JVueServer(propertiesFile);
                server.start();

                // JMX registration failure is logged only; the started server keeps running.
                try {
                    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                    ObjectName name = new ObjectName("AutoVue:type=ServerMonitor");
                    ServerMonitor mbean = new ServerMonitor(server);
                    mbs.registerMBean(mbean, name);
                } catch (Exception e) {
                    logger.error("Failed to start up JMX support.", e);
                }
            } catch (Throwable t) {
                // Any startup failure, including an InstantiationException from start, exits the
                // process with status 201.
                logger.fatal("Error while starting up the server.", t);
                System.exit(201);
            }
        }
    }

    private static final void usage() {
        System.err.println("Usage: jvueserver [-u | -m x] -pPROPERTIESFILE");
        System.err.println("       No space between switches and options values.");
    }

    FileTransferManager getFileTransferManager() {
        return fileTransferManager;
    }
    
    /**
     * Returns the first proxy that implements ChannelRequestExec, or null if none does; empty
     * slots fail the instanceof test. It is only meaningful after start has filled serverProxies.
     */
    public ChannelRequestExec getChannelRequestExec() {
        for (int i = 0; i < serverProxies.length; ++i) {
            ServerProxy serverProxy = serverProxies[i];
            if (serverProxy instanceof ChannelRequestExec) 
                return (ChannelRequestExec)serverProxy;
        }
        return null;
    }

    // Loads and initializes all the necessary components for a direct (in-process) connection
    public static ChannelRequestExec initDirectServer(String propertiesFile) throws IOException,
                                                                        InstantiationException {
        // Direct mode is set as a system property before the server and its settings are
        // constructed.
        System.setProperty("jvueserver.direct.enable", "true");
        JVueServer jvueServer = new JVueServer(propertiesFile);
        jvueServer.start();

        // The connection's meta shutdown hook is added only on this in-process path.
        Runtime.getRuntime().addShutdownHook(jvueServer.getVCETConnection().getMetaShutdownHook());

        return jvueServer.getChannelRequestExec();
    }

    private void initCacheManager() throws IOException {
            // The cache is exported on an anonymous port (0). rebind replaces any existing binding
            // under that name in the registry that initRegistry always creates outside direct
            // mode.
            cacheUtilityManager = new CacheUtilityManagerImpl(serverAdministrator);
            // The local cache is bound as "Cache" so that the other servers of the farm reach it.
            Naming.rebind("//" + getSettings().getServerName() + "/Cache",
                UnicastRemoteObject.exportObject(getVCETConnection().getLocalCache(), 0));
    }
    
    CacheUtilityManagerImpl getCacheUtilityManager() {
        return cacheUtilityManager;
    }

}
