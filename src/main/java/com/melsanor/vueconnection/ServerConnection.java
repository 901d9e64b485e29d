/*
 * Works out which server host a session should use. The constructor creates the remote object on
 * the suggested host, then calls "getHost" with user, password and client version to learn the
 * host to connect to. If the answer names a different server, judged by resolved address and port,
 * the object is released, the channel is reconnected to that host and a new object is initialized.
 * Local channels skip the lookup, and a failed lookup that is not a version mismatch keeps the
 * suggested host. Server state, last error and stream creation all go through the same channel.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ObjectID;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Encapsulates connection parameters to connect to the server.
 */
public class ServerConnection extends RemoteObjectBase
		implements RemoteMethodConstants
{
	/**
	 * The host to connect to.
	 */
	private String host;

	public ServerConnection( RemoteChannel channel, String suggestedHost, String loginUser, String loginPass)
		throws Exception
	{
		super( channel, null);
		host = suggestedHost;

		// On a LocalChannel no "getHost" call is made and host stays the suggested one.
		if (channel instanceof LocalChannel)
			return;

		String connectionHost = "";
		try
		{
			connectionHost = fetchHost(loginUser, loginPass);
		}
		catch (VueRemoteException ex)
		{
			// A NoSuchMethodException detail means the server has no "getHost" and is reported as
			// a version mismatch; a message starting with INCOMPATIBLE_CLIENT is rethrown
			// unchanged.
			if (ex.getDetail() instanceof NoSuchMethodException)
			{
				String m = "Incompatible client and server versions.\n" +
						"client = " + getVersion() + "\n" +
						"server = pre 20.2.1 ";
				throw new InstantiationException(m);
			}
			else if ((ex.getMessage() != null) && (ex.getMessage().startsWith("INCOMPATIBLE_CLIENT")))
				throw ex;
			else
			{
				Messages.msg("Exception when trying to get the host. Trying central host.", ex);
				// Any other failure is only logged, and construction ends with host still set to
				// the suggested host.
				return;
			}
		}
		Messages.debugMsg(100, "Connection server: " + connectionHost);

		// A null or blank answer makes the server's last error be fetched on a best-effort basis,
		// reported as fatal, and construction fail.
		if (connectionHost == null || connectionHost.trim().length() < 1)
		{
			Messages.msg("All host are overloaded or not responding properly, unable to resume normal operation.");
			String lastError = "";
			try
			{
				lastError = getLastError();
			}
			catch (VueRemoteException ex)
			{
				Messages.debugMsg(100, "Error in sessionGetLastError ", ex);
			}
			Messages.fatalError(lastError);
			String m = "Unable to get a valid connecting host from " + suggestedHost + " to server." +
					"  Check for socket port restrictions on server and client sides.";
			throw new InstantiationException(m);
		}

		// The order matters: release must run while still connected to the old host so its
		// "finalize" reaches the object made there; after reconnecting, initialize creates a new
		// object because release cleared the id.
		if (!sameServer(suggestedHost, connectionHost, channel.getDefaultPort()))
		{
			release();
			channel.close();
			channel.connect(connectionHost);
			initialize();
		}
		host = connectionHost;
	}

	String getHost() { return host; }

    private final String extractHost(String s) {
        if (s == null) return null;
        int p = s.indexOf("://");
        int start = (p < 0)?0 : (p+3);
        int p2 =  s.indexOf(":", start);
        p = s.indexOf("/",Math.max(p2+1,start));
        if (p2>0) p = p2;
        if (p<0) p = s.length();
        return s.substring(start,p);
     }

    private final int extractPort(String s,int def) {
        if (s == null) return def;
        int p = s.indexOf("://");
        int start = (p < 0)?0 : (p+3);
        int p2 =  s.indexOf(":", start);
        if (p2<=0 || (p2+1>=s.length())) return def;
        p = s.indexOf("/",Math.max(p2+1,start));
        if (p<0) p = s.length();
        try {
            return Integer.parseInt(s.substring(p2+1, p));
        } catch (NumberFormatException nfe) {
            return def;
        }
    }

	/**
	 * Equal strings match at once. Otherwise the ports, defaulting to defPort, must be equal and
	 * both names must resolve to equal InetAddress values, so "a:5099" and "a" match when defPort
	 * is 5099. A name that cannot be resolved counts as a different server.
	 */
	private boolean sameServer(String http, String suggest, int defPort) {
        if (http.equals(suggest)) return true;
        String h = extractHost(http);
        int portH = extractPort(http, defPort);
        String s = extractHost(suggest);
        int portS = extractPort(suggest, defPort);
        if (portH!=portS) return false;
        try {
            return InetAddress.getByName(h).equals(InetAddress.getByName(s));
        } catch (UnknownHostException ex) { ex.printStackTrace(); }
        return false;
	}

	/**
	 * Tries the "__VERSION" resource first, turning commas into dots; if that lookup returns null,
	 * it uses "_VERSION" with any .\" sequence and any other quotes removed; if both return null,
	 * the result is "Unknown".
	 */
	String getVersion()
	{
		String version = Resources.loadDialogString("__VERSION");
		if (version != null)
			return version.replace(',', '.').trim();
		else
		{
			version = Resources.loadDialogString("_VERSION");
			if (version != null)
				return version.replace(".\"", "").replace("\"", "").trim();
			else
				return "Unknown";
		}
	}

	private String fetchHost(String loginUser, String loginPass)
			throws VueRemoteException
	{
		// The reply is cast to String, so a server answer of another type fails here with
		// ClassCastException.
		return (String)execute( 1, "getHost",
				new Object[] {loginUser, loginPass, getVersion()});
	}

	VueInputStream createInputStream( ObjectID streamId)
			throws VueRemoteException
	{
		try { return new VueInputStream( getChannel(), streamId); }
		catch (Exception e) { throw new VueRemoteException( "Exception when creating VueInputStream", e); }
	}

	VueOutputStream createOutputStream( ObjectID streamId)
			throws VueRemoteException
	{
		try { return new VueOutputStream( getChannel(), streamId); }
		catch (Exception e) { throw new VueRemoteException( "Exception when creating VueInputStream", e); }
	}

	public boolean getServerState() throws VueRemoteException
	{
		// The reply is cast straight to Boolean, so a null reply throws NullPointerException
		// during unboxing.
		return ((Boolean)execute( 1, "serverGetState", null)).booleanValue();
	}

	public String getLastError() throws VueRemoteException
	{
		return (String)execute( 1, "sessionGetLastError", new Object[] { SessionID.NULLID});
	}
}
