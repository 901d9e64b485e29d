package com.melsanor.jvueserver;

import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.License;
import com.melsanor.jvueserver.util.ServerInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Provides the server's license and processor/session load information
 */

final class LicenseManager {

    /** logger we are using */
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.management");
    /**
     * Stays null when the native layer returns no license string.
     */
    private License license = null;
    private int numProcessors = 0;

    protected final JVueServer server;

    /** Creates a new instance based on the server reference */
    LicenseManager(JVueServer server) throws VueRemoteException {

        // save our reference to the JVue server (so we have access to them)
        this.server = server;

        // Read in and set license info
        String licenseString = CJNILicenseManager.getLicense();

        if (licenseString != null) {
            license = new License(licenseString);
        }
    }

    /**
     * Returns the logger for the class
     */
    private static JVueLogger getLogger() {
        return logger;
    }

    /**
     * Returns a reference to the JVue server
     */
    JVueServer getServer() {
        return this.server;
    }

    /**
     * Returns a reference to the settings
     */
    protected JVueSettings getSettings() {
        return this.server.getSettings();
    }

    /**
     * Returns a reference to the session manager
     */
    protected SessionManager getSessionManager() {
        return this.server.getSessionManager();
    }

    /**
     * Returns the host IP address for the server's default host Of the form xxx.xxx.xxx.xxx, or a hostname if an IP address can't be resolved
     */
    protected final String getHostIP() {
        return getHostIP(getSettings().getHostName(), false);
    }

    /**
     * Returns the host IP address for the given host Of the form xxx.xxx.xxx.xxx, or a hostname if an IP address can't be resolved
     */
    protected final String getHostIP(String host) {
        return getHostIP(host, false);
    }

    /**
     * Returns the host IP address for the given host Of the form xxx.xxx.xxx.xxx, or a hostname if an IP address can't be resolved
     */
    protected final String getHostIP(String host, boolean withport) {
        String port = null;

        // The port is kept with its leading colon, so "host:8080" splits into "host" and ":8080".
        // A colon at position 0 is not treated as a port.
        int pos = host.indexOf(':');
        if (pos > 0) {
            port = host.substring(pos);
            host = host.substring(0, pos);
        }

        try {
            // If the name does not resolve, the bare host name is returned unchanged.
            host = InetAddress.getByName(host).getHostAddress();
        }        // end try
        catch (UnknownHostException e) {
            // ignore
        }        // end catch

        if (port != null && withport) {
            host += port;
        }
        return host;
    }

    public License getLicense() {
        return license;
    }

    void updateLicense(License licenseNew) throws VueRemoteException {
        if (licenseNew.getType() == 0) {
        }        // end if
    }

    /**
     * With no administrator, only the local count is reported. A null server list gives 0.
     */
    public int getTotalNumProcessors() {

        int totalProcessors = 0;
        ServerAdministrator admin = getServer().getServerAdministrator();

        if (admin == null) {
            return getNumProcessors();
        }

        ServerInfo[] servers = admin.getServerInfo();

        if (servers != null) {
            for (int i = 0; i < servers.length; i++) {
                totalProcessors += servers[i].getNumProcessors();
            }        // end for
        }        // end if

        return totalProcessors;

    }        // end getTotalNumProcessors

    public int getTotalNumSessions() {
        int totalSessions = 0;
        ServerAdministrator admin = getServer().getServerAdministrator();

        if (admin != null) {
            ServerInfo[] servers = admin.getServerInfo();

            if (servers != null) {
                for (int i = 0; i < servers.length; i++) {
                    totalSessions += servers[i].getNumSessions();
                }        // end for
            }        // end if
        }
        return totalSessions;
    }        // end getTotalNumSessions

    public int getNumProcessors() {
        // The value is cached after the first call. A failed or non-positive result falls back to
        // 1, so this never returns less than 1.
        if (numProcessors==0 ){
            try {
                numProcessors=CJNILicenseManager.getNumProcessors();
            }
            catch (VueRemoteException e) {
                getLogger().error("Unable to get number of processors", e);
            }
            if (numProcessors < 1) numProcessors=1;  //just return default value
        }

        return numProcessors;

    }


    public String displayServerLoad() throws VueRemoteException {
	return displayServerLoad(true);
    }

    public String displayServerLoad(boolean showFullDetails) throws VueRemoteException {
 
 	StringBuffer status = new StringBuffer();
       
	JVueSettings settings = getSettings();
        String buildNum = settings.getBuildNumber();
        String buildDate = settings.getBuildDate();      
        status.append("<b> Build: " + buildNum + " (" + buildDate + ") " + "</b><br>\n");

        String serverList = "";
        Session[] sessions = null;
	int totalNumSessions=0;
	int totalNumProcessors=0; 

	ServerAdministrator serverAdmin = getServer().getServerAdministrator();
        // Like the totals above, a missing administrator or server list gives no server entries.
        ServerInfo[] servers = serverAdmin == null ? null : serverAdmin.getServerInfo();
	
        for (int i = 0; servers != null && i < servers.length; i++) {
            ServerInfo info = servers[i];
            String address = info.getAddress();
            String socketAddress = info.getSocketAddress();

            if (!showFullDetails) {
                // When full details are off, the real address and socket are hidden, the slot
                // index is shown in their place, and the session load is omitted.
                address= "farm-server["+i+"]";
                socketAddress="xxx.xxx.xxx.xxx:xxx";
            }

            serverList += "Server: "
                            + "<b>" + address + "</b>"
                            + " (" + socketAddress + ")"
                            + " Processors: " + "<b>" + info.getNumProcessors() + "</b>";
               

            if (showFullDetails) {
               serverList += " Load: " + "<b>" + info.getNumSessions() + "</b>";
            }
            

            serverList += "<br>\n";

        }  // end for


        // A reference comparison with the literal. It holds only while serverList is still that
        // same literal, which is the case exactly when the loop ran zero times.
        if (serverList != "") {
            status.append("<u><b>Server Load:</b></u><br>\n");
            status.append(serverList);
        }


	return status.toString();

    }        // end displayServerLoad


    public boolean dateTimeRolledBack() throws VueRemoteException {
        return CJNILicenseManager.dateTimeRolledBack();
    }
}
