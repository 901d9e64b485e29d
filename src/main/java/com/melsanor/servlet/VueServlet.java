package com.melsanor.servlet;

import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>The <code>VueServlet</code> provides the connectivity between AutoVue Client 
 * and a AutoVue Server using a servlet-gateway approach. The <code>VueServlet</code>
 * gets deployed in a servlet engine.
 *
 */
public class VueServlet extends HttpServlet implements VueLogger {
	
    /**
     * Content types.
     */
    private static final String TYPE_MULTIPART_FORM = "multipart/form-data";

    private static final String TYPE_APPLICATION_STREAM = "application/octet-stream";

    private final static String TYPE_TEXT_HTML = "text/html";

    private static final String TYPE_TEXT_PLAIN = "text/plain";

    /**
     * Default character encoding.
     */
    private final static String DEFAULT_ENCODING = "UTF-8";

    /**
     * Default maximum number of invokers per host.
     */
    private static final int DEFAULT_INVOKER_COUNT = 100;

    /**
     * The configuration entry that stores the host list.
     */
    private static final String ENTRY_JVUESERVER = "JVueServer";

    /**
     * Buffer size used for the request input stream.
     */
    private static final int BUFFER_SIZE = 16384;

    /**
     * The list of hosts.
     */
    private String[] m_host = null;

	/**
	 * The number of times a bad server should be retried
	 * before giving up.
     */
	private int m_reconnectCount = 2;

	/**
	 * The cache that maps a host key to the vector of
	 * remote executables created for it.
	 */
	private final Hashtable m_hostsCache = new Hashtable();

	/**
	 * The random generator used when too many clients are
	 * connected to a host.
	 */
	private final Random m_random = new Random();

	/**
	 * The level of debugging in the servlet.
	 */
	private int m_debugLevel = 0;

	/**
	 * The number of invokers.
	 */
	private int m_invoker_count = DEFAULT_INVOKER_COUNT;

	/**
	 * The server version.
	 */
	private String m_version = "21.0.1";

	/**
	 * The server's build.
	 */
	private String m_build = "";

	/**
	 * The server's build date.
	 */
	private String m_buildDate = "";

	/**
	 * Servlet tunneling should be implemented using SSL. 
	 */
	private boolean m_enableSSL = false;

	/**
	 * The list of cipher suites that we should explicitly enable.
	 */
	private String m_enabledCipherSuites = null;

	/**
	 * When <code>true</code>, the info/status page will
	 * report in detail about the server(s) status,
	 * when <code>false,</code> only an ok/nok status
	 * information will be reported.
	 */
	private boolean m_enableInfo = true;

	/**
	 * Enables the Enterprise Manager status report.
	 */
	private boolean m_enableEM = false;

	/**
	 * Sets the list of servers to serve the incomming requests. This method transforms
	 * the ';' separated string into a proper list of servers. Each server name may be
	 * followed by the listening port number (server:port); surrounding blanks are
	 * removed and empty entries are skipped.
	 * 
	 * If no valid server name exists, the local machine name will be used instead.
	 * 
	 * @param newServerList The new server list.
	 * @return The previous server list.
	 */
	private final String[] setHostList(String newServerList) {
		// Blank entries are dropped. For example, " a:1 ;; b " gives ["a:1", "b"].
		Vector cleanServerList = new Vector();

		if (newServerList != null) {

			// Parse the hosts string by ';'
			StringTokenizer tokenizer = new StringTokenizer(newServerList , ";");
			String currentServer;
			while (tokenizer.hasMoreTokens()) {
				currentServer = tokenizer.nextToken().trim();
				
				// Only add non empty server names.
				if (currentServer.length() > 0) {
					cleanServerList.addElement(currentServer);
				}
			}

		}

		// Get the local machine name if there's no
		// valid server in the list.
		if (cleanServerList.size() == 0) {
			String local;
			try {
				// 5099 is the port assumed here when the list provides no host at all.
				local = InetAddress.getLocalHost().getHostName() + ":5099";
			}
			catch(UnknownHostException ex) {
				local = "localhost:5099";
			}	
			log("No item found in the host list using " + local);
			cleanServerList.addElement(local);
		}

		// Save a reference to the previous list, it is returned.
		String hostListHolder[] = m_host;

		// Create final servers list
		m_host = new String[cleanServerList.size()];
		// Replaces m_host as a whole; readers that already hold the old array keep their copy.
		cleanServerList.copyInto(m_host);
		return hostListHolder;
	}

    /**
     * Initializes the servlet.
     * 
     * <br><br>Servlet parameters considered by this method are:
     * <ul>
     * <li><b>JVueServer</b>:	The list, separated by ';' of machine names
     * (optionally followed by the port number [default port 5099]).
     * 
     * <li><b>RMIHost:</b>	When the <i>JVueServer</i> parameter is missing, the ';' separated
     * list of machine names will be obtained from this parameter.
     * 
     * <li><b>DebugLevel:</b>		The debug level of the log messages written by this servlet.
     * 
     * <li><b>Verbose:</b>		Used as the debug level when <i>DebugLevel</i> is missing.
     * 
     * <li><b>TryReconnect:</b>		The number of connection attempts made to a server
     * before giving up.
     * 
     * <li><b>InvokerCount</b>		The number of sockets that will be created
     * for each target server to be able to handle concurrent requests. When this number
     * is reached and all of them are busy, a randomly picked one is reused.
     * Default value is 100.
     *
     * <li><b>EnableEM</b>		When <b>true</b>, the Enterprise Manager status report is enabled.
     *
     * <li><b>EnableSSL</b> 		Should communication between this web server and 
     * AutoVue server be done using SSL.
     *  
     * <li><b>SSLCipherSuites</b>	List of cipher suites to 
     * explicitly enable. Refer to <code>com.melsanor.servlet.SSLRemoteExecutable</code>
     * documentation for more details.
     * 
     * <li><b>ServerInfo</b>		When <b>true</b>, a detailed description if the
     * target AutoVue server is attached to the info/status page.
     * </ul>
     * 
	 * @param config Class config is the object that stores the servlet parameters. 
	 *
     * @exception ServletException Fails for many reasons.
     */
    public void init(ServletConfig config)
    throws ServletException {

		super.init(config);
		log("Initializing!");

		String serverList;

		// Get the list of hosts where AutoVue Servers are residing
		// Give preference to the entry JVueServer over
		// the RMIHost entry.
		serverList = config.getInitParameter(ENTRY_JVUESERVER);
		if( serverList == null ) {
			serverList = config.getInitParameter("RMIHost");
		}

		// Get the server list.
		setHostList(serverList);
		
		// Get global verbose info
		String verbose = config.getInitParameter("Verbose");
		String debugLevel = config.getInitParameter("DebugLevel");
		// Once DebugLevel is present, Verbose is ignored even when DebugLevel fails to parse, and
		// the level then stays at 0.
		boolean levelAssigned = false;
		if( debugLevel != null ) {
			try {
				m_debugLevel = Integer.parseInt(debugLevel);
			}
			catch(NumberFormatException ex) {}
			levelAssigned = true;
		}

		if( !levelAssigned && verbose != null ) {
			try {
                m_debugLevel = Integer.parseInt(verbose);
            }
            catch(NumberFormatException ex) {}
		}

		// Number of reconnect attempts
		String reconnectCount = config.getInitParameter("TryReconnect");
		if( reconnectCount != null ) {
			try {
				m_reconnectCount = Integer.parseInt(reconnectCount);
			}
			catch(NumberFormatException ex) {}
		}

		// Number of invokers per host.
		String invokerCount = config.getInitParameter("InvokerCount");
		if( invokerCount != null ) {
			try {
				m_invoker_count = Integer.parseInt(invokerCount);
			}
			catch(NumberFormatException ex) {
				m_invoker_count = DEFAULT_INVOKER_COUNT;
			}
			// Zero or a negative value would block any invoker from being cached for reuse, so
			// these values reset to the default of 100.
			if( m_invoker_count < 1 ) {
				m_invoker_count = DEFAULT_INVOKER_COUNT;
			}
		}

		// Should the Enterprise Manager options be enabled?
		String enableEMOption = config.getInitParameter("EnableEM");
		// EnableEM is trimmed before the comparison; EnableSSL and ServerInfo are not, so " true"
		// disables those two.
		if ((enableEMOption != null) && ("true".equalsIgnoreCase(enableEMOption.trim()))) {
			log("Enabling Enterprise Manager status report");
			m_enableEM = true;
		}
		else {
			m_enableEM = false;
		}

		// Get version details
		InputStream aStream =
			VueServlet.class.getResourceAsStream(
				"/com/melsanor/servlet/version.properties");
		if (aStream != null ) {
			try {
				PropertyResourceBundle aBundle =
					new PropertyResourceBundle(aStream);
				// A missing key stops the remaining reads; values already read are kept, while the
				// rest stay at their defaults.
				m_build = aBundle.getString("_BUILD"); // NOT I18N
				m_buildDate = aBundle.getString("_BUILDDATE"); // NOT I18N
				m_version = aBundle.getString("_VERSION"); // NOT I18N

				// Remove trailing ." and quotes
				m_version = m_version.replace(".\"","");
				m_version = m_version.replace("\"","");

				aStream.close();
			}
			catch (MissingResourceException mrEx) {}
			catch (IOException e) {}
		}
		
		// Should communication be done using SSL?
		String useSSL = config.getInitParameter("EnableSSL");
		m_enableSSL = ((useSSL != null) && (useSSL.equalsIgnoreCase("true")));
		
		// List of cipher suites to be explicitly enabled.
		m_enabledCipherSuites = config.getInitParameter("SSLCipherSuites");
		String showInfo = config.getInitParameter("ServerInfo");
		// Detailed server info is on by default, but init switches it off unless ServerInfo is
		// "true".
		m_enableInfo = ((showInfo != null) && ("true".equalsIgnoreCase(showInfo)));
	}

	/**
	 * Resolves the IP address for a given host. This method is
	 * used to pre process the server list.
	 * 
	 * @param host The server or the host:port particular string.
	 * @param defaultString If resolution fails for any reason
	 * the value of <code>defaultString</code> is returned.
	 * 
	 * @return String The resolved IP address without any port number.
	 */
	String getHostIP(String host, String defaultString) {

		String hostName;
		String  hostIPAddress = defaultString;
		StringTokenizer tokenizer = new StringTokenizer(host , ":");
		try {
			hostName = tokenizer.nextToken();
			// Only the part before ':' is resolved. A bare hostname without a port goes through
			// the same path.
			hostIPAddress = InetAddress.getByName(hostName).getHostAddress();
		}
		catch(UnknownHostException ex) {}
		
		return hostIPAddress;
	}

	/**
	 *  Converts the host name to an IP address. Note that this method
	 * is also in charge of extracting the port number from the host:port
	 * combination since it has to convert just the host part. If hostname
	 * lookup fails the original host name is kept.
	 * 
	 * @param host The server host name, the combination server:port or
	 * just server.
	 * 
	 * @return String Will be in the format "ip.ip.ip.ip:port", if only a host name is
	 * specified, then a pure "ip.ip.ip.ip" string will be returned.
	 */
	String convertHostnameToIP(String host) {
		StringTokenizer tokenizer = new StringTokenizer(host, ":");
		// An empty host string throws NoSuchElementException here, because the tokenizer yields no
		// tokens.
		String hostName = tokenizer.nextToken();
		String host_ip = getHostIP(hostName, hostName);
		if(tokenizer.hasMoreTokens()) {
			host_ip = host_ip + ":" + tokenizer.nextToken();
		}
		
		return host_ip;
	}

	/**
	 * Returns <code>true</code> when communication should be done using
	 * SSL or <code>false</code> otherwise.
	 * 
	 * @return boolean
	 */
	private boolean isSSLEnabled() {
		return m_enableSSL;
	}
	
	/**
	 * Returns the list of cipher suites that should be explicitly enabled
	 * when using SSL.
	 * 
	 * @return String The list of cipher suites or <code>
	 * null</code> if none specified. 
	 */
	private String getEnabledCipherSuites() {
		return m_enabledCipherSuites;
	}

    /**
     * Process the <code>HTTP</code> GET request.
     * For now, these are the supported function:
     * 
     * <ul>
     * <li><b>/status.xml:</b> Retuns the server status. This URL
     * is meant for sysadmins only. If the servlet was not configured
     * properly, an error message will be returned instead [code 404].
     * </ul>
     * 
     * This implementation returns the current host list and tries to
     * make connections to all of them. If connection is succesful
     * the current-host gets listed displaying some information about
     * the remote server. If connection is not successful the current host
     * gets listed together with an error message asking the user to verify
     * the process or computer status.
     *
     * @param request Class request is the object that represents the <code>HTTP</code>
     * request from the client.
     * @param response Class response is the object that represents the <code>HTTP</code>
     * response to be send to the client.
     *
     * @exception ServletException Fails for many reasons.
     * @exception IOException Fails for many reasons.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

    	// In this section, we'll create an HTML page with the
    	// status of the Vue server.
    	// Note that no cache facilities should be used!

		log(10,">> doGet");
		response.setHeader("Cache-Control",
		                   "must-revalidate, max-age=0");

  		// Figure out what our caller is asking
		String cmd = request.getPathInfo();
		// Only the exact path "/status.xml", case-insensitive, selects the status report; any
		// other path shows the HTML page.
		if (cmd != null && cmd.length() > 0 && cmd.equalsIgnoreCase("/status.xml") ) {
			if (m_enableEM) {
				returnStatusInfo(response);
			}
            else {
            	log("Enterprise Manager status report NOT enabled");
            	// Site not supported.
            	response.sendError(HttpServletResponse.SC_NOT_FOUND,"Not supported");
            }
			return;
		}

		// Return status page
		returnInfoPage(response, m_enableInfo);
   }

	/**
	 * Returns status information regarding the status of the managed
	 * servers. The first server that answers is reported.
	 * 
	 * @param response
	 */
	private void returnStatusInfo(HttpServletResponse response)
	throws ServletException, IOException {
		
		// We'll use the plain text mime-type
		response.setContentType(TYPE_TEXT_PLAIN);

		// Check to see if we can communicate with
		// the remote host.
		int userCount = 0;
		int status = 0;
		
		// Check each configured server!
		for(int i = 0; i < m_host.length; i++) {
			SocketRemoteExecutable executable = null;
			try {
				// Create an invoker that will work for us.
				executable = createRemoteExecutable(m_host[i]);
				// Now handle the connection to the server.
				ObjectID id = (ObjectID)executable.exec("init", null, null);
				// Check for a status (number of users).
				Integer numberOfUsers = (Integer) executable.exec("serverGetNumberOfUsers", null, id);
				userCount = numberOfUsers.intValue();

				// We have a status
				status = 1;
				executable.disconnect();
				break;
			}
			catch(Throwable e) {
				log(10, "Failed for retrieving server status: ", e);
			}
			
		}
		
		// Get the stream writer
		PrintWriter writer = response.getWriter();
		
		// Create response
		StringBuffer aBuffer = new StringBuffer();
		aBuffer.append("<Response>");
		aBuffer.append("<ENTRY NAME=\"ServerRunning\" VALUE=\""); // NOT I18N
		aBuffer.append(status);
		aBuffer.append("\"/>");
		aBuffer.append("<ENTRY NAME=\"ConnectedUsers\" VALUE=\""); // NOT I18N
		aBuffer.append(userCount);
		aBuffer.append("\"/>");
 		aBuffer.append("</Response>");
 		String statusStr = aBuffer.toString();
		// Send it!
		writer.println(statusStr);
		writer.close();
		log(10,"<< doGet status: " + statusStr);
	}

	/**
	 * Creates a proper <code>SocketRemoteExecutable</code> based on
	 * server settings. When SSL communication is enabled, the SSL class
	 * is loaded by reflection (to avoid ClassNotFound exceptions).
	 * 
	 * If instantiation of the new <code>SSLRemoteExecutable</code> class fails,
	 * we fallback to the <code>SocketRemoteExecutable</code> object (plain).
	 * 
	 * @param hostName The server name to connect to. 
	 * 
	 * @exception VueRemoteException If creation/connection fails.
	 * 
	 * @return SocketRemoteExecutable A newly created and connected remote executable.
	 */
	private SocketRemoteExecutable createRemoteExecutable(String hostName)
	throws VueRemoteException {

		SocketRemoteExecutable executable = null;
		
		if (isSSLEnabled()) {
			try {
				Class newClass = Class.forName("com.melsanor.servlet.SSLRemoteExecutable"); // NOT I18N

				// Prepare for construction, we need to pass two arguments.
				Class[] typesArray = new Class[] {com.melsanor.servlet.VueLogger.class, String.class};
				// The constructor is resolved by reflection, so the SSL class is only needed at
				// runtime when SSL is enabled. Any failure falls back to a plain socket.
				Object[] argsArray = new Object[] { this, getEnabledCipherSuites()};

				Constructor constructor = newClass.getConstructor(typesArray);
				executable = (SocketRemoteExecutable)constructor.newInstance(argsArray);
		
			}
			catch(Throwable e) {
				log("Failed to initialize SSL support", e);
			}
		}

		// Fall back on plain socket communication.
		if (executable == null) {
			executable = new SocketRemoteExecutable(this);
		}
		
		// connect may throw VueRemoteException; callers treat that exception as "server
		// unreachable".
		executable.connect(hostName);
		return executable;
	}

	/**
	 * Prints down an info page with the servers status.
	 * @param response Class response is the object that represents the <code>HTTP</code>
	 *
	 * @exception ServletException Fails for many reasons.
	 * @exception IOException Fails for many reasons.
	 */
	private final void returnInfoPage(HttpServletResponse response)
	throws ServletException, IOException {
		returnInfoPage(response, true);
	}

	/**
	 * Prints down an info page with the servers status.
	 * @param response Class response is the object that represents the <code>HTTP</code>
	 * @param giveServerInfo The info will be given only when this boolean is set to true.
	 *
	 * @exception ServletException Fails for many reasons.
	 * @exception IOException Fails for many reasons.
	 */
	private final void returnInfoPage(HttpServletResponse response, boolean giveServerInfo)
	throws ServletException, IOException {

		response.setContentType(TYPE_TEXT_HTML);

		// We'll automagicaly ask for a page refresh every 60 seconds
		response.setHeader("Refresh", "60");

		// Prepare the place where all the information will be dumped.
    	PrintWriter writer = response.getWriter();

		// Print headers. Note that they will NOT be internationalized
		// since their contents shall be intelligible by people
		// manning the web server, not the end users!
		send( new String[] {
						"<html>",
						"<head>",
						"<title>Oracle AutoVue Servlet tunneling</title></head>", // NOT I18N
						"<body>",  // NOT I18N
						// Title about this servlet.
						"<dl><center><dt><b><font size=+2>\n",
						"Oracle AutoVue\n", // NOT I18N
						"</font></b></dt></center></dl>\n",    // NOT I18N
						"<b> VueServlet for AutoVue " + m_version + " Build: " + m_build + " (" + m_buildDate + ") </b><br>\n"  // NOT I18N
						},
                        writer
                        );

		// Walk across the host list
		for(int i = 0; i < m_host.length; i++) {

			String message = null;
			String messageErrorStack = null;

			// The lookup runs for every host even when giveServerInfo hides the address, so DNS
			// delays still affect the page.
			String HostIP = getHostIP(m_host[i], "IP not resolved"); // NOT I18N

			// Treat servers differently in case we'll just report status (or not).
			String currentHost = m_host[i];
			if (!giveServerInfo) {
				HostIP = "xxx.xxx.xxx.xxx";
				currentHost = "server["+i+"]"; // NOT I18N
			}
			
			// In the following try block a simple connection
			// to a remote AutoVue Server is performed. The first
			// call, init(), passes a null caller ID and returns
			// the ID of the remote object.
            
			try {
				// Create an appropriate connection for this server.
				SocketRemoteExecutable executable = createRemoteExecutable(m_host[i]);

				ObjectID id = (ObjectID)executable.exec("init", null, null);
				
				// We have a connected invoker, check the server
				// status. If the serverGetStateDescription is not
				// implemented with this signature, the server is
				// reported as an out of date version.

				String serverInfo = null;
				String errMsg = "Failure"; // NOT I18N

				try {
					serverInfo = (String)executable.exec(
										"serverGetStateDescription",    // NOT I18N
										new Object[] {new Boolean(giveServerInfo)},
										id);           // NOT I18N
				}
				catch (VueRemoteException vEx) {
					if (vEx.getDetail() instanceof NoSuchMethodException) {
						// Out of date server!
						log("Out of date server, wrong version");

						// Return an error stating that the server farm is improperly configured
						final String outOfDateMessage =
								"<font color=\"#FF0000\">\n" +   // NOT I18N
								"Improperly configured server farm.  All servers in a farm must be the same version and build number\n"    +   // NOT I18N
								"<br></font>\n";   // NOT I18N

						// Retrieve information about the local server 					
						try {
                        	if (giveServerInfo) {
								serverInfo = (String)executable.exec(
															"serverGetStateDescription",// NOT I18N
															null,
															id);              // NOT I18N
                        	}
                        	else {
							    serverInfo = "";
                        	}
				   			serverInfo = outOfDateMessage + serverInfo;									
						}
						catch(VueRemoteException ex) {
                        	// The server is for sure out-of date, throw original exception.
                        	throw vEx;
						}
					}
					else {
						throw vEx;
					}
				}
				finally {
					// Disconnect is possible
					executable.disconnect();
				}
                
				// A server that answers without any information
				// about its current state of health is reported
				// as a communication issue.
				if (executable != null && serverInfo != null) {
					message = "AutoVue server is up and running.<br>" + // NOT I18N
											serverInfo;
				}
				else {
                	messageErrorStack = "AutoVue server has been contacted, but the connection is broken.";
				}

			}
			// Catch any possible exception ONLY for debugging purposes.
			// First thing first: Aquire the full stack trace.
			catch(Throwable e) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter traceDumper = new PrintWriter(stringWriter);
				e.printStackTrace(traceDumper);
				traceDumper.flush();
				// Close the writers
				traceDumper.close();
				stringWriter.flush();
				stringWriter.close();
				// Now, convert all the content into a String, to be later dumped.
				String fullStack = stringWriter.toString();
				// If server info will not be reported the fully qualified domain name
				// will be hidden. Replace the host name here.
				if (!giveServerInfo) {
					// The host string is used as a regular expression here, so its '.' characters
					// match any character.
					fullStack = fullStack.replaceAll(m_host[i], currentHost);
				}
				// Now iterate through the trace and replace \n characters for
				// <br> HTML references.
				StringTokenizer aTokenizer = new StringTokenizer(fullStack, "\n"); // NOT I18N
				messageErrorStack = "";
				while(aTokenizer.hasMoreTokens()) {
					// The trace is turned into HTML lines so that it shows inside the page.
					messageErrorStack += aTokenizer.nextToken() + "<br>\n"; // NOT I18N
				}
			}

			// Now we prepare specific error reporting details. Since we know for sure
			// the connection and communication failed at a certain specific server
			// we can give the user some usefull information on which server to
			// fix in case it's a server malfunction.

			// Success and error parts from the detail page for this server.
			String[] success = null;
			String[] error = null;

			// Now append the error message
			// (last part of the table)
			if (message != null) {
          		success = new String[] {
							"Connection state: \n", // NOT I18N
							"<font color=\"#00FF00\">\n",  // NOT I18N
							"OK <br></font>\n",    // NOT I18N
							"\n",   // NOT I18N
							message,
							"</font>\n"  // NOT I18N
                            };
			}

			if (messageErrorStack != null) {
				// Okay, we have everything we need...
				error = new String[] {
						"Connection state: \n", // NOT I18N
						"<font color=\"#FF0000\">\n",  // NOT I18N
						"ERROR <br></font>\n",    // NOT I18N
						"<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n", // NOT I18N
						"<tr><td><font color=\"#FF0000\">\n",     // NOT I18N
						messageErrorStack,
						"</font></table></tr></td>\n"    // NOT I18N
						};

			}

			// Add contents for current host, the top part of the table,
			// no matter the situation is successful or not (always useful).
			send( new String[] {
							"<font size=\"3\" face=\"Arial, Helvetica, sans-serif\">",    // NOT I18N
		                    "<hr WIDTH=\"100%\"><b>\n",    // NOT I18N
                            "Servlet tunneling to " + currentHost + " (IP=" + HostIP + ") <br>\n",  // NOT I18N
		                    "</b></font>"},   // NOT I18N
                            writer );

			// Append success and/or error.
			send(success, writer);
			send(error, writer);
		}

		// Add end flags to the HTML page
		send(new String[] {
								"</hr>\n",     // NOT I18N
								"</body>\n",  // NOT I18N
								"</html>"     // NOT I18N
							},
			 writer );

		// Dump info through the HTTP response object.
		writer.close();

		log(10,"<< doGet");
	}

    private void send(String[] lines, PrintWriter writer)
    throws IOException {
    	if (lines == null || lines.length == 0) {
        	// Nothing to send
        	return;
    	}
    
		for (int line=0; line<lines.length; line++) {
			writer.println(lines[line]);
		}
    }

	/**
	 * Retrieves an idle invoker for the given host key. When all cached
	 * invokers are busy and the maximum invoker count is reached, a
	 * randomly picked one is returned; otherwise null is returned so
	 * that a new invoker gets created.
	 *
	 * @param host The host key to search for.
	 *
	 * @return SocketRemoteExecutable The invoker found for the given
	 * host, or null.
	 */
	private final SocketRemoteExecutable getInvoker(String host) {
		Vector invokers = (Vector)m_hostsCache.get(host);
		// The size check is made outside the lock; the loop below reads the size again under the
		// lock.
		if (invokers == null || invokers.size() <= 0) {
			return null;
		}
		// Vector request should be synchronized!
		synchronized(invokers) {
			// Search for a non-executing invoker.
			int invokercount = invokers.size();
			for(int i = 0; i < invokercount; i++) {
				SocketRemoteExecutable invoker = (SocketRemoteExecutable)invokers.elementAt(i);
				if (!invoker.isExec()) {
					return invoker;
				}
			}
			// Return a new invoker.
			if (invokercount < m_invoker_count) {
				return null;
			}
			// Will return a randomly picked invoker
			int pick = (int)(m_random.nextFloat() * invokercount);
			return (SocketRemoteExecutable)invokers.elementAt(pick);
		}
	}

	/**
	 * Adds an invoker to the cache for the requested host key.
	 * If the host or the invoker is null, the invoker is disconnected instead.
	 *
	 * @param host The host key.
	 * @param invoker The invoker object to be remembered for this host.
	 */
	private final void addInvoker(String host, SocketRemoteExecutable invoker) {

		if (host == null || invoker == null) {
			// Since the invoker could be a pointer leak, we'll
			// clean up its resources just in case.
			try { invoker.disconnect(); } catch (Throwable ex) {};
			return;
		}

		// Both the lookup and the possible put of a new vector happen under the cache lock, so two
		// requests for the same new key cannot each install their own vector.
		synchronized(m_hostsCache) {
			String hostID;   //FORMAT: ip.ip.ip.ip:port&channel
			hostID = convertHostnameToIP(host);
			Vector invokers = (Vector)m_hostsCache.get(hostID);
			if (invokers == null) {
				invokers = new Vector();
				// Add invoker to remember
				invokers.addElement(invoker);
				m_hostsCache.put(hostID, invokers);
				return;
			}
			// Add invoker to remember
			synchronized(invokers) {
				// The same invoker can come back here after being reused from getInvoker, so it is
				// added only once.
				if (invokers.indexOf(invoker) < 0) {
					invokers.addElement(invoker);
				}
			}
		}
	}

	/**
	 * Removes the given invoker from the cache and disconnects it.
	 *
	 * @param host If non null, the method will perform a direct
	 * search of the vector stored for this host. If null, an
	 * exhaustive search of the cache contents is done.
	 *
	 * @param invoker The invoker object to be found and removed from the cache.
	 */
	private final void removeInvoker(String host, SocketRemoteExecutable invoker) {

		// If no vector or no element, we've clearly finished.
		if (invoker != null) {

			synchronized(m_hostsCache) {

				if (host != null) {
					// Convert host to IP address first
					String hostID;   //FORMAT: ip.ip.ip.ip:port&channel
					
					hostID = convertHostnameToIP(host);

					Vector vector =  (Vector)m_hostsCache.get(hostID);
					if (vector != null) {
						// Only the vector for this exact key is searched. An invoker stored under
						// a different key stays in the cache, but it is still disconnected below.
						if (vector.removeElement(invoker)) {
							log(10, "Removed invoker for host = " + hostID);
						}
					}
				}
				else {
					// Perform an exhaustive search among the whole cache.
					Enumeration enumeration = m_hostsCache.elements();
					Vector vector;
					boolean removed = false;
					// Walk through the cache and look for this invoker.
					while (enumeration.hasMoreElements() && !removed) {
						// get next vector
						vector = (Vector)enumeration.nextElement();
						// Remove the object if still in the vector
						removed = vector.removeElement(invoker);
					}
					// Report result if removed.
					if (removed) {
						log(10, "Removed (exhaustive search) invoker for host = " + host);
					}
				}
			}

			// Disconnect (clean up resources) from socket, just in case.
			try { invoker.disconnect(); } catch (Throwable ex) {}

		}

	}

	/**
	 * Gets the current invoker for the given host name and channel. If there
	 * is no such invoker it'll try to create one, up to the reconnect count.
	 *
	 * @param hostname The hostname used as key to search the Hashtable
	 * for the invoker.
	 * @param channel The channel used as part of the key.
	 *
	 * @return The invoker, or null if none could be created.
	 */
	private final SocketRemoteExecutable getExecutable(String hostname, String channel) {
		SocketRemoteExecutable invoker;
		// ip:port form assured.
		String host_ip = convertHostnameToIP(hostname);
		// Check if it reuses the channel.
		invoker = getInvoker(host_ip + "&" + channel);

		// If there's none, create it.
		if (invoker == null) {
			// try to reconnect.
			for(int i = 0; i < m_reconnectCount && invoker == null; i++) {
				try {
					log(10, "*** Trying to create socket on " + host_ip + "...");
					invoker = createRemoteExecutable(host_ip);
				}
				catch(VueRemoteException ex) {
					log("*** FAILED to create socket on " + host_ip);
				}
			}
		}
		if (invoker != null) {
			log(10, "*** Add host " + host_ip + " " + invoker);
			// Reused invokers pass through here as well; addInvoker skips an invoker already in
			// the vector, so a host's list does not fill with duplicates.
			addInvoker(host_ip + "&" + channel, invoker);
		}
		
		return invoker;
	}

    /**
     * Processes the <code>HTTP</code> POST request.
     *
     * @param request Class request is the object that represents the <code>HTTP</code>
     * request from the client.
     * @param response Class response is the object that represents the <code>HTTP</code>
     * response to be send to the client.
     *
     * @exception ServletException Fails for many reasons.
     * @exception IOException Fails for many reasons.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

		if (m_debugLevel >= 10) {
			log(10,">> doPost");
		}

		// Get the input stream
		int reqLength = request.getContentLength();
		InputStream inStream = null;
		try {
			inStream = request.getInputStream();
			
			// Without a known length, buffer the stream.
			if (reqLength <= 0) {
				// Construct a buffered reader for later read ops.
				inStream = new BufferedInputStream(inStream, BUFFER_SIZE);
			}
		}
		catch(Exception ex) {
			log("Exception when opening request input stream", ex);
			// Returns without writing a body, so the client receives an empty response instead of
			// a serialized exception.
			return;
		}

        // Get the type of service requested by the
		// HTTP request.
		String requestType = request.getContentType();

		// Parse the query string.
		String queryString = request.getQueryString();

		String host = getQueryStringField(queryString, "host");
		String channel = getQueryStringField(queryString, "channel");	// Default "0"
		if (channel == null || channel.length()==0) {
			channel = "0";
		}

		if (m_debugLevel >= 10) {
			log(10, "Auth.\t  = " + request.getRequestedSessionId());
			log(10, "Req ID\t  = " + request.getAuthType());
			log(10, "Req length\t= " + reqLength);
			log(10, "Req type\t= " + requestType);

			Cookie[] cookies = request.getCookies();
			// At debug level 20 or higher, each cookie is logged individually; below that, only
			// the array reference is logged.
			if (m_debugLevel >= 20 && cookies != null) {
				for (int i=0; i<cookies.length; i++) {
					log(10, "Cookie[" + i + "]  = " +
							cookies[i].getName() + "=" +
							cookies[i].getValue());
				}
			}
			else {
				log(10, "Cookies    = " + cookies);
			}

			log(10, "Host = " + host);
			log(10, "Channel = " + channel);
		}

		// Verify if there is a suitable executable in the cache.
		SocketRemoteExecutable executable = null;

		// If the client specified one of the configured hosts, it is
		// used as the only possible server. Otherwise each host declared
		// in the servlet parameters is tried in sequence.

		// Nullity check host.
		boolean hostIsInvalid =
			(host == null ||
			host.trim().length() == 0);

		if (!hostIsInvalid) {
			// An explicit host from the query string is accepted only when it matches the
			// configured list, by name or by resolved IP; any other host gets no executable and
			// receives the "Cannot connect" exception.
			if (isConfiguredHost(host)) {
				// Try to get remote executable.
				executable = getExecutable(host, channel);
			}
			else {
				log("Host not in the configured server list: " + host);
			}
		}
		else {
			// Try each host in the server farm. At the end,
			// we should have a executable or nothing.
			int currentHost = 0;
			// Search for an executable...
			while((executable == null) &&
					currentHost < m_host.length) {
				// Assign host name from cached list and
				// increase pointer
				host = m_host[currentHost++];
				if (host == null || host.trim().length() == 0) {
					log("Invalid primary server on the host list" + host + '.');
				}
				else {
					executable = getExecutable( host, channel);
				}
			}
		}

		// Get a buffer where we'll store the results.
		// In each possible situation, we should dump the
		// contents of the actual response through this stream.
		ByteArrayOutputStream buffout = new ByteArrayOutputStream();

		// All response output (either for failure or success
		// is going to be written with this content type
		response.setContentType(TYPE_APPLICATION_STREAM);

		// Get the output stream, we'll need it later...
		OutputStream mainOutStream = response.getOutputStream();

		try {

			// Check if anything was retrieved.
			if (executable == null) {
				log("*** Cannot connect! Returning exception");
				// Thrown inside the try on purpose, so a missing executable goes through the same
				// path as a failed call: the client receives a serialized exception instead of an
				// HTTP error.
				throw new VueRemoteException("Cannot connect to " + host);
			}

			if( m_debugLevel >= 100 ) {
				log(100, " Before Exec()");
			}

			// Process the call.
			executable.exec(inStream,reqLength, buffout); 

			if( m_debugLevel >= 100 ) {
				log(100, " After Exec()");
			}
			
		}
		catch(Exception ex) {
			// At this point, we should dump the exception in the given
			// output stream.
			log("*** Exception in doPost, writing back to client.", ex);
			// OK. Write the exception.
			ObjectOutputStream outObj = new ObjectOutputStream(buffout);
			// Write the exception, receiving end is expecting a Throwable.
			outObj.writeObject(ex);
			// Perform Flush!
			outObj.flush();

			// Forget this particular executable no matter what its state variable
			// says. If we were able to use an already created stub in the
			// getExecutable method, we won't retry it. This is ok since something
			// went wrong and even if we could use it again later, it is likely
			// that the error will persist (we don't want to create a potential
			// loop...).
			removeInvoker(convertHostnameToIP(host) + "&" + channel, executable);
		}

		// Now we can write to the main output stream.
		response.setContentType(TYPE_APPLICATION_STREAM);

		// Need the entire size
		response.setContentLength(buffout.size());

		// In success or error case, write the buffer contents to the connection's
		// main output stream.
		buffout.flush();	// Buffered object, flush it (super.flush()!)
		// The whole reply is built in memory first so Content-Length can be set to the exact size
		// before any byte reaches the client; errors and results share this single write path.
		buffout.writeTo(mainOutStream);
		mainOutStream.flush();
		buffout.reset();
		buffout = null;

		// OK. We're done!
		if (m_debugLevel >= 10) {
			log(10,"<< doPost");
		}
    }

    /*
     * Logs the given message, if any, followed by the full stack trace
     * of the given throwable, if any.
     *
     * @param	msg as a message string to be logged.
     * @param	t with an exception to log.
     */
    public void log(String msg, Throwable t) {
		if (msg != null) {
			log(msg);
		}
		if (t != null) {
			StringWriter stringWriter =
				new StringWriter();
			PrintWriter traceDumper =
				new PrintWriter(stringWriter);
			t.printStackTrace(traceDumper);
			traceDumper.flush();
			log(stringWriter.toString());
		}
    }

    /*
     * Writes to the log a given string without exception error tracing.
     *
     * @param	message as a message string to be logged.
     */
	public void log(String message) {
		if( message != null ) {
			super.log("VueServlet: " + message);
		}
	}

	/**
	 * Logs the specified message only when the
	 * debug level is equal or above the
	 * given value.
	 *
	 * @param level The debug level used to decide
	 * if the log message should be logged or not.
	 *
	 * @param message The message to dump.
	 *
	 */
	public void log(int level, String message) {
		// A message is logged when its level is at or below the configured level. Level 0 logs
		// only messages of level 0 or lower.
		if (level <= m_debugLevel) {
			log(message);
		}
	}

	/**
	 * Logs the specified throwable and its message
	 * information only when the
	 * debug level is equal or above the
	 * given value.
	 *
	 * @param level The debug level used to decide
	 * if the log message should be logged or not.
	 *
	 * @param message The message to dump.
	 *
	 * @param aThrowable Exception object.
	 *
	 */
	public void log(int level, String message, Throwable aThrowable) {
		if (level <= m_debugLevel) {
			log(message, aThrowable);
		}
	}

	/**
	 * Tells whether the given host is one of the servers declared
	 * in the servlet parameters.
	 *
	 * @param host The server name, or the combination server:port.
	 * @return <code>true</code> if the host is part of the server list.
	 */
	private boolean isConfiguredHost(String host) {
		String candidate = host.trim();
		for (int i = 0; i < m_host.length; i++) {
			// An exact but case-insensitive match against the configured strings is tried first,
			// which avoids DNS lookups for the usual case.
			if (m_host[i].equalsIgnoreCase(candidate)) {
				return true;
			}
		}
		// Falls back to comparing resolved forms, so "name:port" and "ip:port" for the same
		// machine match. Entries without a port match only other entries without a port.
		String candidateIP = convertHostnameToIP(candidate);
		for (int i = 0; i < m_host.length; i++) {
			if (convertHostnameToIP(m_host[i]).equalsIgnoreCase(candidateIP)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the value of a field in the query string.
	 *
	 * @param queryString The query string.
	 * @param fieldName The field to be retrieved.
	 * @return The field value, null if not found.
	 */
	private String getQueryStringField(String queryString, String fieldName) {
		// If no query nothing to search for.
		if (queryString == null) {
			return null;
		}
		StringTokenizer stEncoded = new StringTokenizer(queryString, "&");
		String strEncoded = null;
		// Parse one by one
		while (stEncoded.hasMoreTokens()) {
			strEncoded = stEncoded.nextToken();
			StringTokenizer stNameValue = new StringTokenizer(strEncoded, "=");
			// Token has odd format, invalid entry.
			if (stNameValue.countTokens() != 2) {
				continue;
			}
			String token = stNameValue.nextToken();
			// Not the entry we're looking for.
			if (!token.equals(fieldName)) {
				continue;
			}
			// Last record in name/value pair
			return stNameValue.nextToken();
		}
		// Can't found the entry!
		return null;
	}

}
