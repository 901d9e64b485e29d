/*
 * Checks that credentials are a two-element array of a String user name and a char array password,
 * then logs in through a JAAS LoginContext named "AVServer" whose callback handler supplies those
 * two values. It returns normally on success and turns every failure into a DMSRemoteException.
 * The password array is wiped on each failure path and after the login attempt. initialize must be
 * called first, because the logger is only set there.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.DMSRemoteException;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.util.Crypto;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class JAASAuthenticator implements Authenticator {

	private JVueLogger logger = null;
	
	public void initialize() {
		logger = JVueServer.getLogger();
	}
	
	public void shutdown() {
		// nop
	}
	
	public void authenticate(Object credentstials) throws DMSRemoteException {
		if (credentstials == null) {
			throw new DMSRemoteException("No authentication credentials passed to server.  Was client CredentialObtainer plug-in specified via CREDENTIALOBTAINER param?");
		}
		
		String username = null;
		char[] password = null;
		
		boolean credentialsOK = false;
		
		if (credentstials instanceof Object[]) {
			
			Object[] credentialsVector = (Object[]) credentstials;
			
			// The instanceof checks also reject null elements, and any other array length or
			// element type is refused.
			if (credentialsVector.length == 2 && credentialsVector[0] != null && credentialsVector[0] instanceof java.lang.String && credentialsVector[1] != null && credentialsVector[1] instanceof char[]) {
				username = (String) credentialsVector[0];
				password = (char[]) credentialsVector[1];
				credentialsOK = true;
			}
		}
		
		if (credentialsOK == false) {
			throw new DMSRemoteException("Credentials Object is invalid type.");
		}
		
		LoginContext lc = null;
		
		try {
			lc = new LoginContext("AVServer", new UsernamePasswordCallbackHandler(username, password));
		}
		catch (LoginException le) {
			getLogger().error("JAASAuthenticator cannot create LoginContext. " + le.getMessage());
			// The array is wiped before throwing, because the finally block further down is never
			// reached on this path.
			Crypto.obliterate(password);
			throw new DMSRemoteException(le.getMessage());
		}
		catch (SecurityException se) {
			getLogger().error("JAASAuthenticator Cannot create LoginContext. " + se.getMessage());
			Crypto.obliterate(password);
			throw new DMSRemoteException(se.getMessage());
		}

		try {
			lc.login();
		}
		catch (LoginException le) {
			getLogger().error("JAASAuthenticator authentication failed:  " + le);
			// The same message is returned whatever the cause of the login failure, while the full
			// exception goes only to the log.
			throw new DMSRemoteException("Incorrect username/password.");
		}
		finally {
			// The handler holds the same array reference, so after this point it supplies a wiped
			// password.
			Crypto.obliterate(password);
		}
        
		getLogger().debug("JAASAuthenticator.authenticate:  authentication succeeded");
	}
	
	
	private JVueLogger getLogger() {
		return logger;
	}
	
	
	private class UsernamePasswordCallbackHandler implements CallbackHandler {
	    private String userName = null;
	    private char[] password = null;

	    public UsernamePasswordCallbackHandler(String username, char[] password) {
		   this.userName = username;
		   this.password = password;
	    }

	    /**
	     * Answers only name and password callbacks; any other callback type makes the login
	     * attempt fail.
	     */
	    public void handle(Callback[] callbacks) throws
		    IOException, UnsupportedCallbackException {

		for (int i = 0; i < callbacks.length; i++) {
		    if (callbacks[i] instanceof NameCallback) {
				NameCallback nc = (NameCallback)callbacks[i];
				nc.setName(userName);
		    } else if (callbacks[i] instanceof PasswordCallback) {
				PasswordCallback pc = (PasswordCallback)callbacks[i];
				pc.setPassword(password);
		    } else {
				throw new UnsupportedCallbackException
				  	(callbacks[i], "Callback not supported");
		    }
	    }
	  }
	}
}
