/*
 * Wraps a ServerControl so the rest of the package can call server-side collaboration methods by
 * name. Construction registers a user with the server and keeps the returned User. Every later
 * call through invokeRemote or invokeAsync puts that user's ID in front of the argument array and
 * sends it on the same channel. Blocking calls return the server's result cast to the expected
 * type, while the async calls go out through execAsync and return nothing to callers. When the
 * link drops, recoverConnection restores it and registers the stored user again, replacing the
 * kept User.
 */
package com.melsanor.collaboration;

import com.melsanor.core.ChannelResponse;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Messages;
import com.melsanor.vueconnection.ServerControl;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class is used to invoke server-side methods
 */
class CollaborationClient implements RemoteMethodConstants {

  /**
   * Shared transport for every remote call, set once in the constructor.
   */
  private ServerControl serverControl;
  /**
   * Holds the User the server returned, not the one built locally; its ID leads each call's
   * arguments, and recoverConnection replaces it.
   */
  private User user;

  CollaborationClient(ServerControl serverControl, String userName)
      throws VueRemoteException, CollaborationDisabledException {
    this.serverControl = serverControl;
    User user = createUser(userName);
    this.user = this.serverControl.registerUser(user);
    // A null reply from registration means collaboration is off, so construction fails rather than
    // leaving a client with no user ID to send.
    if (this.user == null) {
      throw new CollaborationDisabledException("Collaboration disabled on server");
    }
  }

  /**
   * Builds a User carrying this host's IP address; if the local host cannot be resolved, the error
   * is reported and the user is returned without an address, so registration still goes ahead.
   */
  private User createUser(String userName) {
    User user = new User(userName);
    try {
      user.setInetAddress(InetAddress.getLocalHost().getHostAddress());
    }
    catch (UnknownHostException e) {
      Messages.error("Unknown host", e);
    }
    return user;
  }

  /**
   * Registers a fresh user for the name and returns the server's reply without storing it in the
   * user field, so the ID sent with later calls stays the same.
   */
  User registerUser(String userName) throws VueRemoteException {
    return serverControl.registerUser(createUser(userName));
  }

  void unregisterUser() throws VueRemoteException {
    serverControl.unregisterUser(getUserID());
  }

  User[] getActiveUsers() throws VueRemoteException {
    // No extra arguments, so the server receives only the user ID.
    return (User[])invokeRemote("clbGetActiveUsers", null);
  }

  CollaborationSessionInfo initSession(CollaborationSessionInfo info, byte[] encryptionKey)
      throws VueRemoteException {

    return (CollaborationSessionInfo)invokeRemote("clbInitSession",
        new Object[] {
            info, encryptionKey
        });
  }

  void closeSession(String reason, byte[] encryptionKey) throws VueRemoteException {
    invokeAsync("clbCloseSession", new Object[] {
        reason, encryptionKey
    });
  }

  CollaborationSessionInfo[] getSessions() throws VueRemoteException {
    return (CollaborationSessionInfo[])invokeRemote("clbGetSessions",
      null);
  }

  CollaborationSessionInfo joinSession(CollaborationSessionID sessionID, byte[] encryptionKey,
      boolean readOnly, int startRole) throws VueRemoteException {

    // The two primitives are boxed because the argument array holds objects; the server receives
    // them in this order after the user ID.
    return (CollaborationSessionInfo)invokeRemote("clbJoinSession",
        new Object[] {
            sessionID, encryptionKey, new Boolean(readOnly), new Integer(startRole)
        });
  }

  void leaveSession() throws VueRemoteException {
    invokeAsync("clbLeaveSession", null);
  }

  User[] inviteUsers(User[] users) throws VueRemoteException {
    return (User[])invokeRemote("clbInviteUsers", new Object[] {
        users
    });
  }

  void requestControl() throws VueRemoteException {
    invokeAsync("clbRequestControl", null);
  }

  CollaborationSessionInfo recoverSessionFromCheckPoint(CollaborationSessionInfo info,
      byte[] encryptionKey) throws VueRemoteException {

    return (CollaborationSessionInfo)invokeRemote("clbRecoverSessionFromCheckPoint",
        new Object[] {
            info, encryptionKey
        });
  }

  Property[] getProperties(CollaborationSessionID id, String[] names) throws VueRemoteException {
    Object[] parameters = new Object[] {id, names};
    // Unlike the other calls, this goes straight to exec without prependUser, so the server gets
    // only the session ID and names, and the call blocks until the reply.
    return (Property[])getServerControl().exec(getChannelId(), "fileGetProperties", parameters, true);
  }

  void grantControl(User user) throws VueRemoteException {
    invokeAsync("clbGrantControl", new Object[] {
        user
    });
  }

  void denyControl(User user) throws VueRemoteException {
    invokeAsync("clbDenyControl", new Object[] {
        user
    });
  }

  void assignHost(User hostUser) throws VueRemoteException {
    invokeAsync("clbAssignHost", new Object[] {
        hostUser
    });
  }

  void notifyRemoteListeners(RemoteEvent[] events) throws VueRemoteException {
    invokeAsync("clbNotifyRemoteListeners", new Object[] {
        events
    });
  }

  RemoteEvent[] getRemoteEvents() throws VueRemoteException {
    // Passes false for blocking, while every other result-returning call blocks through the
    // two-argument invokeRemote.
    return (RemoteEvent[])invokeRemote("clbGetRemoteEvents",
      null,
      false);
  }

  void setFile(DocID docID) throws VueRemoteException {
    invokeAsync("clbSetFile", new Object[] {
        docID
    });
  }

  void requestSetFilePermission(DocID docID) throws VueRemoteException {
    invokeAsync("clbRequestSetFilePermission", new Object[] {
        docID
    });
  }

  void denySetFilePermission(DocID docID) throws VueRemoteException {
    invokeAsync("clbDenySetFilePermission", new Object[] {
        docID
    });
  }

  void grantSetFilePermission(DocID docID) throws VueRemoteException {
    invokeAsync("clbGrantSetFilePermission", new Object[] {
        docID
    });
  }

  void markupSaved(String userTransID) throws VueRemoteException {
    invokeAsync("clbMarkupSaved", new Object[] {
        userTransID
    });
  }

  private ServerControl getServerControl() {
    return serverControl;
  }

  User getUser() {
    return user;
  }

  UserID getUserID() {
    // Before a user is stored this returns null, and callers that prepend it then send null as the
    // first argument.
    if (user == null) {
      return null;
    }
    else {
      return user.getID();
    }
  }

  private int getChannelId() {
    return 1;
  }

  /**
   * Returns a new array with object first and the parameters shifted one place right, e.g. {a, b}
   * becomes {id, a, b} and null becomes {id}; the caller's array is left unchanged.
   */
  private Object[] prependUser(Object object, Object[] parameters) {
    if (parameters == null) {
      Object[] newParams = new Object[1];
      newParams[0] = object;
      return newParams;
    }

    Object[] newParams = new Object[parameters.length + 1];
    newParams[0] = object;

    for (int i = 1; i < newParams.length; i++) {
      newParams[i] = parameters[i - 1];
    }

    return newParams;
  }

  private Object invokeRemote(String methodName, Object[] parameters)
      throws VueRemoteException {
    return invokeRemote(methodName, parameters, true);
  }

  private Object invokeRemote(String methodName, Object[] parameters, boolean blocking)
      throws VueRemoteException {
    Object[] newParams = prependUser(getUserID(), parameters);
    // All result-returning calls except getProperties pass through here, so the user ID is the
    // first server argument.
    return getServerControl().exec(getChannelId(), methodName, newParams, blocking);
  }

  private ChannelResponse invokeAsync(String methodName, Object[] parameters)
      throws VueRemoteException {
    Object[] newParams = prependUser(getUserID(), parameters);
    // Every caller in this class drops the returned ChannelResponse.
    return getServerControl().execAsync(getChannelId(), methodName, newParams);
  }

  /**
   * Restores the connection first, because registering over a dead link would fail. It then
   * registers the stored user again with the true flag and keeps the server's reply. Any remote
   * failure is reported and turned into false instead of being thrown.
   */
  boolean recoverConnection(boolean retry) {
    try {
      if (!serverControl.restoreVueConnection(retry)) {
        return false;
      }
      user = serverControl.registerUser(getUser(), true);
      return true;
    }
    catch (VueRemoteException vre) {
      Messages.error("Failed to recover session", vre);
      return false;
    }
  }
}
