package com.melsanor.vueconnection;

import com.melsanor.core.Authorization;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.ObjectID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.SessionID;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.job.JobGroup;
import com.melsanor.util.CookieProvider;
import com.melsanor.util.Crypto;
import com.melsanor.util.Encrypter;
import com.melsanor.util.FeatureTable;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The client's access point to a server: it opens the connection, holds the service session and
 * sends every remote call with the session ID in front of its arguments.
 * <p>
 * Host syntax: "socket://host[:port]" or "host[:port]" (socket channel, port 5099 by default),
 * "http://..." or "https://..." (HTTP tunnel through the servlet), "direct://propertiesFile"
 * (server in this JVM, desktop edition). The server may redirect the connection to another host
 * of its farm.
 * <p>
 * Property changes fired to the listeners: "ERROR" = "SERVER_DOWN" when the connection is found
 * lost, "STATE" = "SERVER_UP" when it has been restored.
 */
public class ServerControl
{
    private static final String SOCKET_PREFIX = "socket://";
    private static final String DIRECT_PREFIX = "direct://";

    /** Reconnect attempts of one restore. */
    private static final int RESTORE_ATTEMPTS = 3;
    /** Pause between two reconnect attempts, in ms. */
    private static final long RESTORE_DELAY = 2000L;

    private String host = null;
    private String user = null;
    private DMSInfo dmsInfo = null;
    private String clientLocale = null;
    private String allowedFormatClasses = null;

    private RemoteChannel channel = null;
    private ServerConnection connection = null;
    private SessionID sessionID = null;
    private Profile profile = new Profile();

    private AuthorizationHandler authorizationHandler = null;
    private CredentialObtainer credentialObtainer = null;
    private CookieProvider cookieProvider = null;
    private boolean cookieForwarding = false;
    private String[] forwardedCookies = null;

    private JobGroup jobGroup = null;
    private CollaborationSessionID clbSessionID = null;
    private UserID collaborationUserID = null;
    private boolean restorable = true;

    /** Serializes the document calls of all documents opened through this control. */
    private final Object docExecLock = new Object();

    /** Documents open in the session, and the authorizations given for documents. */
    private final List openDocuments = new ArrayList();
    private final Map authorizations = new HashMap();

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    // ------------------------------------------------------------------ settings

    /**
     * Sets the server address used by the next {@link #connect()}.
     */
    public void setHost(String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        return host;
    }

    /**
     * Sets the user name sent when the session is opened.
     */
    public void setUser(String user)
    {
        this.user = user;
    }

    /**
     * @return the user name; after the session is open, the name the server settled on
     */
    public String getUser()
    {
        return user;
    }

    public void setDMSInfo(DMSInfo dmsInfo)
    {
        this.dmsInfo = dmsInfo;
    }

    public DMSInfo getDMSInfo()
    {
        return dmsInfo;
    }

    /**
     * Sets the language of the client, sent with the session properties.
     */
    public void setClientLocale(String language)
    {
        this.clientLocale = language;
    }

    /**
     * Sets the format classes the server may open for this client (the ALLOWEDFORMATCLASSES
     * parameter), sent with the session properties.
     */
    public void setAllowedFormatClasses(String allowedFormatClasses)
    {
        this.allowedFormatClasses = allowedFormatClasses;
    }

    public void setAuthorizationHandler(AuthorizationHandler handler)
    {
        this.authorizationHandler = handler;
    }

    public AuthorizationHandler getAuthorizationHandler()
    {
        return authorizationHandler;
    }

    public void setCredentialObtainer(CredentialObtainer obtainer)
    {
        this.credentialObtainer = obtainer;
    }

    public CredentialObtainer getCredentialObtainer()
    {
        return credentialObtainer;
    }

    /**
     * Sets where the client's cookies come from (the browser or a cookie file).
     */
    public void setCookieProvider(CookieProvider provider)
    {
        this.cookieProvider = provider;
    }

    public CookieProvider getCookieProvider()
    {
        return cookieProvider;
    }

    /**
     * Sets whether the client's cookies go along with the HTTP requests and with the
     * authorizations sent to the server (for the document management system).
     */
    public void setCookieForwarding(boolean forwarding)
    {
        this.cookieForwarding = forwarding;
    }

    public boolean getCookieForwarding()
    {
        return cookieForwarding;
    }

    /**
     * Limits the forwarded cookies to the given names; null forwards all of them.
     */
    public void setForwardedCookies(String[] names)
    {
        this.forwardedCookies = names;
    }

    public String[] getForwardedCookies()
    {
        return forwardedCookies;
    }

    /**
     * Sets the job group that runs the background work of the connection.
     */
    public void setJobGroup(JobGroup jobGroup)
    {
        this.jobGroup = jobGroup;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Allows or forbids {@link #restoreVueConnection()} to reconnect.
     */
    public void setRestorable(boolean restorable)
    {
        this.restorable = restorable;
    }

    /**
     * Sets the collaboration session the calls of this client belong to.
     */
    public void setClbSessionID(CollaborationSessionID id)
    {
        this.clbSessionID = id;
        // A session that is already open is moved into the collaboration session at once.
        if (sessionID != null)
            sessionID.setClbSessionID(id);
    }

    /**
     * Sets the collaboration user of this client; the server removes it from collaboration when
     * the session closes.
     */
    public void setCollaborationUserID(UserID id)
    {
        this.collaborationUserID = id;
    }

    /**
     * @return the lock that serializes the document calls on this connection
     */
    public Object getDocExecLock()
    {
        return docExecLock;
    }

    /**
     * @return true when the server runs in this JVM (direct:// host)
     */
    public boolean isDirectConnection()
    {
        // False when not connected, since channel is then null.
        return channel instanceof LocalChannel;
    }

    /**
     * @return the profile read from the server when the session was opened (empty before)
     */
    public Profile getProfile()
    {
        return profile;
    }

    /**
     * @return true when no session is open
     */
    public boolean isSessionClosed()
    {
        return sessionID == null;
    }

    // ------------------------------------------------------------------ connection

    /**
     * Connects to the host set with {@link #setHost(String)}: creates the channel, asks the
     * server for the host to use and, except for a direct connection, fetches the server's public
     * key for encrypting passwords and credentials.
     */
    public void connect() throws Exception
    {
        // Any earlier channel is torn down first, so one control never holds two channels; each
        // restore attempt relies on this.
        disconnect();
        final String osUser = getOSUser();
        final String clientHost = getClientHost();
        final String address;
        final RemoteChannel newChannel;
        if (host.startsWith(DIRECT_PREFIX)) {
            address = host.substring(DIRECT_PREFIX.length());
            newChannel = new LocalChannel(jobGroup, address);
        }
        else if (host.startsWith("http://") || host.startsWith("https://")) {
            address = host;
            final HttpChannel httpChannel = new HttpChannel(jobGroup, address);
            if (cookieForwarding && cookieProvider != null) {
                // The cookies are read once, when the HTTP channel is made.
                httpChannel.configureCookies(cookieProvider.getCookies(), forwardedCookies);
            }
            newChannel = httpChannel;
        }
        else {
            // A host without a known prefix is taken as a socket address.
            address = host.startsWith(SOCKET_PREFIX) ? host.substring(SOCKET_PREFIX.length())
                    : host;
            newChannel = new SocketChannel(jobGroup, address);
        }
        try {
            final ServerConnection newConnection = new ServerConnection(newChannel, address,
                    osUser, clientHost);
            if (!(newChannel instanceof LocalChannel)) {
                // A direct connection skips this, so the encrypter keeps whatever public key it
                // was given before.
                final byte[] key = (byte[]) newConnection.execute(1, "getPK",
                        new Object[] { newConnection.getVersion() });
                // The key goes to the encrypter returned by Encrypter.getEncrypter(), which
                // getEncryptedCredentials uses too.
                Encrypter.getEncrypter().setPublicKey(key);
            }
            // Channel and connection are stored only after the key is set, so a failed connect
            // leaves both null (disconnect cleared them) rather than half set up.
            channel = newChannel;
            connection = newConnection;
        }
        catch (Exception e) {
            try {
                newChannel.close();
            }
            catch (VueRemoteException ignore) {
            }
            throw e;
        }
        Messages.debugMsg(100, "Connected to " + connection.getHost());
    }

    /**
     * Drops the connection. The session is not closed by this; see {@link #sessionClose()}.
     */
    public void disconnect()
    {
        final RemoteChannel oldChannel = channel;
        final ServerConnection oldConnection = connection;
        // The fields are cleared before the teardown, so calls made meanwhile fail in
        // getConnection instead of using the old connection.
        channel = null;
        connection = null;
        if (oldChannel != null) {
            // A failed release is only logged, so the channel is still closed after it.
            oldChannel.cancelPendingRequests();
            try {
                if (oldConnection != null)
                    oldConnection.release();
            }
            catch (VueRemoteException ex) {
                Messages.debugMsg(50, "Failed to release the server connection", ex);
            }
            try {
                oldChannel.close();
            }
            catch (VueRemoteException ex) {
                Messages.debugMsg(50, "Failed to close the channel", ex);
            }
        }
    }

    /**
     * Opens the service session and reads the user's profile and the licence's feature table
     * ({@link FeatureTable}). When the document management system asks for authorization, the
     * authorization handler asks the user and the open is tried again.
     *
     * @throws VueRemoteException for example ERROR_UNAUTHENTICATED, ERROR_LICENSEOVERLOAD or
     *         ERROR_DEMO_EXPIRED, or a DMSRemoteException for refused credentials
     */
    public void sessionOpen() throws VueRemoteException
    {
        final Hashtable properties = new Hashtable();
        if (allowedFormatClasses != null)
            properties.put("AllowedFormatClasses", allowedFormatClasses);
        if (clientLocale != null)
            properties.put("ClientLocale", clientLocale);

        Authorization dmsAuthorization = null;
        Object[] result = null;
        while (result == null) {
            final byte[] credentials = getEncryptedCredentials();
            try {
                // The open goes straight to the connection instead of through exec, because there
                // is no session ID to put in front yet. The first try sends no DMS authorization;
                // each retry reads the credentials again and sends the authorization the handler
                // returned, with the client cookies added. The loop ends only on success or when
                // the exception is thrown on, so it repeats as long as the handler keeps giving an
                // authorization.
                result = (Object[]) getConnection().execute(1, "sessionOpen", new Object[] {
                        user, getOSUser(), getClientHost(), dmsInfo, dmsAuthorization,
                        properties, credentials });
            }
            catch (VueRemoteException e) {
                final DMSRemoteException dmsException = DMSRemoteException.getInnerDMSRemoteException(e);
                if (dmsException == null || dmsException.getGuiElements() == null
                        || authorizationHandler == null)
                    throw e;
                dmsAuthorization = authorizationHandler.authorize(dmsException.getGuiElements());
                if (dmsAuthorization == null)
                    throw e;
                dmsAuthorization = getClientAuthorization(dmsAuthorization);
            }
        }
        // The server may settle on another user name, which replaces the one that was set.
        sessionID = (SessionID) result[0];
        if (result[1] != null)
            user = (String) result[1];
        // The collaboration session set earlier is put on each new session, so it outlasts a
        // reconnect.
        if (clbSessionID != null)
            sessionID.setClbSessionID(clbSessionID);

        final WIN_INIENTRY[] entries = (WIN_INIENTRY[]) exec(1, "sessionReadProfile",
                new Object[] { null });
        profile = new Profile(entries);

        // The licence's feature marks and format flags; null entries leave the profile as it is
        final byte[][] features = (byte[][]) exec(1, "sessionRevise", new Object[] { null, null });
        // Without features from the server, the feature table keeps what it held.
        if (features != null)
            FeatureTable.getInstance().load(features);
    }

    /**
     * Closes the session: writes the profile back and closes the open documents on the server.
     */
    public void sessionClose() throws VueRemoteException
    {
        if (sessionID == null)
            return;
        final DocID[] documents;
        synchronized (openDocuments) {
            // The IDs are copied under the lock so that the remote call doesn't hold it.
            documents = (DocID[]) openDocuments.toArray(new DocID[openDocuments.size()]);
        }
        try {
            exec(1, "sessionClose", new Object[] { collaborationUserID,
                    (profile != null) ? profile.getAllSections() : null, documents });
        }
        finally {
            // The session counts as closed even when the remote close fails; later exec calls then
            // send a null session ID. The authorizations are kept.
            sessionID = null;
            synchronized (openDocuments) {
                openDocuments.clear();
            }
        }
    }

    /**
     * Checks the connection and the session, and reconnects when they are lost.
     *
     * @return true when the connection works (again)
     */
    public boolean restoreVueConnection()
    {
        return restoreVueConnection(false);
    }

    /**
     * Checks the connection and the session, and reconnects when they are lost: connects again,
     * opens a new session and gives the server the known authorizations again. Nothing is done
     * while restoring is off (see {@link #setRestorable(boolean)}).
     *
     * @param force true to reconnect even when the connection seems to work
     * @return true when the connection works (again)
     */
    public boolean restoreVueConnection(boolean force)
    {
        if (!restorable)
            return false;
        if (!force && isConnectionAlive())
            return true;

        // The old value is null, so PropertyChangeSupport fires this on every restore, even when
        // SERVER_DOWN was the last value sent.
        propertyChangeSupport.firePropertyChange("ERROR", null, "SERVER_DOWN");
        // restorable is checked again before each attempt, so setRestorable(false) stops the
        // attempts still to come. The first attempt runs at once and later ones wait
        // RESTORE_DELAY, so with 3 attempts a failed restore sleeps 2 × 2000 ms = 4000 ms in all.
        for (int attempt = 0; attempt < RESTORE_ATTEMPTS && restorable; attempt++) {
            try {
                if (attempt > 0)
                    Thread.sleep(RESTORE_DELAY);
                connect();
                sessionOpen();
                restoreAuthorizations();
                propertyChangeSupport.firePropertyChange("STATE", null, "SERVER_UP");
                return true;
            }
            catch (InterruptedException ex) {
                // The interrupt flag is set again and the attempts stop, so the caller still sees
                // the interrupt.
                Thread.currentThread().interrupt();
                break;
            }
            catch (Exception ex) {
                Messages.debugMsg(10, "Failed to restore the connection to " + host, ex);
            }
        }
        return false;
    }

    private boolean isConnectionAlive()
    {
        if (connection == null || sessionID == null)
            return false;
        try {
            // Any exception, and any answer other than Boolean.TRUE, counts as a lost connection.
            return connection.getServerState()
                    && Boolean.TRUE.equals(exec(1, "sessionGetState", null));
        }
        catch (Exception ex) {
            return false;
        }
    }

    private void restoreAuthorizations() throws VueRemoteException
    {
        final Object[] entries;
        synchronized (authorizations) {
            // The entries are copied under the lock so that the remote calls below don't hold it.
            // The first failed send throws and ends this restore attempt.
            entries = authorizations.entrySet().toArray();
        }
        for (int i = 0; i < entries.length; i++) {
            final Map.Entry entry = (Map.Entry) entries[i];
            sendAuthorization((DocID) entry.getKey(), (Authorization) entry.getValue());
        }
    }

    // ------------------------------------------------------------------ remote calls

    /**
     * Runs a document method: the session and document IDs go in front of the arguments.
     */
    public Object exec(String method, DocID docId, Object[] args) throws VueRemoteException
    {
        // Document calls go on channel 0 and session calls mostly on channel 1. The order is
        // session ID, then document ID, then the method's arguments. Before sessionOpen the
        // session ID sent is null.
        return getConnection().execute(0, method, prepend(new Object[] { sessionID, docId }, args));
    }

    /**
     * Runs a session method on the given channel: the session ID goes in front of the arguments.
     */
    public Object exec(int channelID, String method, Object[] args) throws VueRemoteException
    {
        return getConnection().execute(channelID, method, prepend(new Object[] { sessionID }, args));
    }

    /**
     * Like {@link #exec(int, String, Object[])}. A blocking call waits until no document call is
     * running on this connection; a non-blocking one (event polling) does not.
     */
    public Object exec(int channelID, String method, Object[] args, boolean blocking)
            throws VueRemoteException
    {
        // Non-blocking calls skip docExecLock, so event polling is not held up by a long document
        // call.
        if (!blocking)
            return exec(channelID, method, args);
        // This is the lock getDocExecLock hands out, so a caller holding it for a document call
        // keeps blocking calls out.
        synchronized (docExecLock) {
            return exec(channelID, method, args);
        }
    }

    /**
     * Starts a session method without waiting; the response is completed when the server has
     * the result.
     */
    public ChannelResponse execAsync(int channelID, String method, Object[] args)
            throws VueRemoteException
    {
        return getConnection().execAsync(channelID, method,
                prepend(new Object[] { sessionID }, args));
    }

    /**
     * Runs several document methods in one request; each gets the session and document IDs in
     * front of its arguments.
     *
     * @return the result of each method, or the exception it threw
     */
    public Object[] batchExec(DocID docId, RemoteMethod[] methods) throws VueRemoteException
    {
        final RemoteMethod[] calls = new RemoteMethod[methods.length];
        for (int i = 0; i < methods.length; i++) {
            // The method names are kept and the arguments rebuilt into new objects, so the given
            // array is left unchanged.
            calls[i] = new RemoteMethod(methods[i].getName(),
                    prepend(new Object[] { sessionID, docId }, methods[i].getArguments()));
        }
        return getConnection().batchExec(0, calls);
    }

    // ------------------------------------------------------------------ documents

    /**
     * Records a document the server opened, with the authorization it was opened with.
     */
    public void onFileOpen(DocID docId, Authorization authorization)
    {
        synchronized (openDocuments) {
            // A document is listed only once, as equals decides. A null authorization leaves any
            // earlier one for the document in place.
            if (!openDocuments.contains(docId))
                openDocuments.add(docId);
        }
        if (authorization != null) {
            synchronized (authorizations) {
                authorizations.put(docId, authorization);
            }
        }
    }

    public void fileClose(DocID docId) throws VueRemoteException
    {
        try {
            exec("fileClose", docId, null);
        }
        finally {
            // The document leaves the list even when the server call fails; its authorization
            // stays for a reconnect.
            synchronized (openDocuments) {
                openDocuments.remove(docId);
            }
        }
    }

    /**
     * Makes the server copy an open document.
     *
     * @return the ID of the copy
     */
    public DocID fileClone(DocID docId) throws VueRemoteException
    {
        final DocID clone = (DocID) exec("fileClone", docId, null);
        if (clone != null) {
            synchronized (openDocuments) {
                // The clone is added without checking for an existing entry.
                openDocuments.add(clone);
            }
        }
        return clone;
    }

    /**
     * @return true when the server can reach the named file
     */
    public boolean fileExist(String fileName)
    {
        return fileExist(new DocID(fileName, dmsInfo));
    }

    /**
     * @return true when the server can reach the document
     */
    public boolean fileExist(DocID docId)
    {
        try {
            final Authorization auth;
            synchronized (authorizations) {
                auth = (Authorization) authorizations.get(docId);
            }
            // The authorization stored for the document goes along, with the client cookies added.
            // Any remote error gives false, so false also stands for an unreachable server.
            return Boolean.TRUE.equals(exec(1, "fileExists",
                    new Object[] { docId, getClientAuthorization(auth) }));
        }
        catch (VueRemoteException ex) {
            Messages.debugMsg(10, "Failed to check file " + docId, ex);
            return false;
        }
    }

    /**
     * Gives the server the authorization for a document (or a DMS) and keeps it for a reconnect.
     */
    public void setAuthorization(DocID docId, Authorization authorization)
            throws VueRemoteException
    {
        // The authorization is kept only after the server took it, so a refused one is not sent
        // again on reconnect.
        sendAuthorization(docId, authorization);
        synchronized (authorizations) {
            authorizations.put(docId, authorization);
        }
    }

    /**
     * Gives the server the authorization for a markup document.
     */
    public void setMarkupAuthorization(DocID markupDocId, Authorization authorization)
            throws VueRemoteException
    {
        // Markup authorizations are not kept, so a restored session does not get them back.
        sendAuthorization(markupDocId, authorization);
    }

    private void sendAuthorization(DocID docId, Authorization authorization)
            throws VueRemoteException
    {
        exec(1, "setAuthorization", new Object[] { docId, getClientAuthorization(authorization) });
    }

    /**
     * Adds the forwarded client cookies to an authorization before it goes to the server, where
     * they are passed on to the document management system.
     *
     * @return the authorization to send; the given one when no cookies are forwarded
     */
    public Authorization getClientAuthorization(Authorization authorization)
    {
        if (!cookieForwarding || cookieProvider == null)
            return authorization;
        String cookies = null;
        try {
            if (forwardedCookies == null) {
                cookies = cookieProvider.getCookies();
            }
            else {
                // The named cookies are joined in the given order and empty values are skipped.
                // For example, names {"A", "B"} with A = "1" and B = "" give "A=1".
                final StringBuffer sb = new StringBuffer();
                for (int i = 0; i < forwardedCookies.length; i++) {
                    final String value = cookieProvider.getCookie(forwardedCookies[i]);
                    if (value != null && value.length() > 0) {
                        if (sb.length() > 0)
                            sb.append("; ");
                        sb.append(forwardedCookies[i]).append('=').append(value);
                    }
                }
                cookies = sb.toString();
            }
        }
        catch (IOException ex) {
            // When the cookies can't be read, the authorization goes out unchanged.
            Messages.debugMsg(20, "Failed to read the client cookies", ex);
        }
        if (cookies == null || cookies.length() == 0)
            return authorization;
        // The new authorization carries the cookies plus the entries of the given one; with no
        // given authorization the entries are null.
        return new Authorization(cookies, (authorization != null) ? authorization.getEntries() : null);
    }

    public Property[] getDocProperties(DocID docId, Property[] properties)
            throws VueRemoteException
    {
        return (Property[]) exec(1, "getDocProperties", new Object[] { docId, properties });
    }

    // ------------------------------------------------------------------ session services

    /**
     * @return the user interface definition (GUI file) of the session, or null; the server sends
     *         it GZIP-compressed
     */
    public String sessionGetUI(String guiFile) throws VueRemoteException
    {
        final byte[] data = (byte[]) exec(1, "sessionGetUI", new Object[] { guiFile });
        // A null answer from the server is passed on as null, with nothing to decompress.
        if (data == null)
            return null;
        try {
            final InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // The loop reads until read returns -1 at the end of the GZIP stream.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                text.write(buffer, 0, n);
            in.close();
            // The bytes are decoded with the platform's default charset.
            return new String(text.toByteArray());
        }
        catch (IOException e) {
            throw new VueRemoteException("Failed to read the user interface definition", e);
        }
    }

    /**
     * @return the last error the server recorded for the session, or null when it can't be asked
     */
    public String sessionGetLastError()
    {
        try
        {
            return (String) exec(1, "sessionGetLastError", null);
        }
        catch (VueRemoteException e)
        {
            return null;
        }
    }

    /**
     * Downloads a file of the server's client directory (or an IntelliStamp image).
     */
    public byte[] sessionDownloadServerFile(String file, Object[] flags) throws VueRemoteException
    {
        return (byte[]) exec(1, "sessionDownloadServerFile", new Object[] { file, flags });
    }

    /**
     * @return a stream over the document as the server fetched it (gzip compressed), or null
     */
    public VueInputStream sessionFileDownload(DocID docId) throws VueRemoteException
    {
        final ObjectID streamId = (ObjectID) exec(1, "sessionFileDownload", new Object[] { docId });
        return (streamId != null) ? getRemoteInputStream(streamId) : null;
    }

    /**
     * @return a stream that uploads a local file into the server's cache
     */
    public OutputStream sessionGetServerOutputStream(PAN_CtlFileInfo fileInfo)
            throws VueRemoteException
    {
        final ObjectID streamId = (ObjectID) exec(1, "sessionGetServerOutputStream",
                new Object[] { fileInfo });
        // A null stream ID from the server gives a null stream.
        if (streamId == null)
            return null;
        return new VueOutputStreamAdapter(getConnection().createOutputStream(streamId));
    }

    /**
     * @return the info when the server has the file cached, the info with date -1 when it is too
     *         large to cache, null when it must be uploaded
     */
    public PAN_CtlFileInfo sessionGetFileCacheInfo(PAN_CtlFileInfo fileInfo)
            throws VueRemoteException
    {
        return (PAN_CtlFileInfo) exec(1, "sessionGetFileCacheInfo", new Object[] { fileInfo });
    }

    /**
     * @return a proxy of the server stream with the given ID
     */
    public VueInputStream getRemoteInputStream(ObjectID streamId) throws VueRemoteException
    {
        return getConnection().createInputStream(streamId);
    }

    public RemoteFileData getServerFiles(RemoteFileData path) throws VueRemoteException
    {
        return (RemoteFileData) exec(1, "sessionGetServerFiles", new Object[] { path });
    }

    /**
     * @return the document management systems the server knows, or null when they cannot be read
     */
    public DMSInfo[] getAvailableDMSList()
    {
        try {
            return (DMSInfo[]) exec(1, "getAvailableDMSList", null);
        }
        catch (VueRemoteException ex) {
            Messages.error("Failed to get the DMS list", ex);
            return null;
        }
    }

    /**
     * Downloads the OpenGL native library package for the client's platform.
     */
    public byte[] fileGetOpenGLLibrary(String os, String osVersion, String hardware,
            String fileType) throws VueRemoteException
    {
        return (byte[]) exec(1, "fileGetOpenGLLibrary",
                new Object[] { os, osVersion, hardware, fileType });
    }

    // ------------------------------------------------------------------ collaboration users

    public User registerUser(User user) throws VueRemoteException
    {
        return registerUser(user, false);
    }

    /**
     * Registers a collaboration user with the server.
     *
     * @return the registered user, or null when collaboration is disabled on the server
     */
    public User registerUser(User user, boolean localizeControlEvents) throws VueRemoteException
    {
        return (User) exec(1, "clbRegisterUser",
                new Object[] { user, Boolean.valueOf(localizeControlEvents) });
    }

    public void unregisterUser(UserID userId) throws VueRemoteException
    {
        exec(1, "clbUnregisterUser", new Object[] { userId });
    }

    // ------------------------------------------------------------------ helpers

    private ServerConnection getConnection() throws VueRemoteException
    {
        // The field is read once, so a disconnect on another thread can't turn it null between the
        // check and the return.
        final ServerConnection current = connection;
        if (current == null)
            throw new VueRemoteException("Not connected to a server");
        return current;
    }

    private static Object[] prepend(Object[] first, Object[] args)
    {
        if (args == null)
            return first;
        // For example, first {sessionID, docId} and args {a, b} give {sessionID, docId, a, b},
        // length 4. With null args, first itself is returned.
        final Object[] all = new Object[first.length + args.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(args, 0, all, first.length, args.length);
        return all;
    }

    /**
     * Serializes the obtainer's credentials and encrypts them with the server's public key.
     *
     * @return the encrypted credentials, or null without an obtainer or credentials
     */
    private byte[] getEncryptedCredentials() throws VueRemoteException
    {
        if (credentialObtainer == null)
            return null;
        final Object credentials = credentialObtainer.getCredentials();
        if (credentials == null)
            return null;
        byte[] plain = null;
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The credentials must be serializable; otherwise ObjectOutputStream throws an
            // IOException, which is wrapped below.
            final ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(credentials);
            out.close();
            plain = bytes.toByteArray();
            return Encrypter.getEncrypter().encrypt(plain);
        }
        catch (IOException ex) {
            throw new VueRemoteException("Failed to encode the credentials", ex);
        }
        finally {
            // The plain bytes are wiped in every case, also when encryption fails, so only the
            // encrypted form stays.
            Crypto.obliterate(plain);
        }
    }

    private static String getOSUser()
    {
        try {
            // Without permission to read user.name, null is sent as the OS user.
            return System.getProperty("user.name");
        }
        catch (SecurityException ex) {
            return null;
        }
    }

    private static String getClientHost()
    {
        try {
            // An unknown local host name (UnknownHostException is an IOException) falls back to
            // "localhost".
            return InetAddress.getLocalHost().getHostName();
        }
        catch (IOException ex) {
            return "localhost";
        }
    }
}
