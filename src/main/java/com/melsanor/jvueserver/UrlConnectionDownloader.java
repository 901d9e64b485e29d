/*
 * Downloads a document, or reads its size and date, over any URLConnection scheme except file. An
 * Authorization supplies a cookie, which is sent as cookies. Its Userid and Password entries
 * become an Authorization header for HTTP or are placed in the URL for FTP. The decrypted password
 * lives only in character buffers, which are wiped after use. When the server demands credentials,
 * the thrown DMSRemoteException carries a copy of the login form.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.Authorization;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.GUIElement;
import com.melsanor.core.GUIElementCombo;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.GUIElementStatic;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.util.CookieManager;
import com.melsanor.util.Crypto;
import com.melsanor.util.Decrypter;
import com.melsanor.util.JavaVendor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import sun.net.ftp.FtpLoginException;

class UrlConnectionDownloader extends Downloader
{
    /**
     * This login form lists a message, the scheme choice, the user id and the password;
     * createAuthorizationGUI hands out copies of this array.
     */
    private static final GUIElement[] authElements = {
        new GUIElementStatic(
            "Authentication required by server."),
        new GUIElementCombo(
            "Type", "Type", "Basic", AUTH_SCHEMES, true),
        new GUIElementEdit("Userid", "Userid", null, false),
        new GUIElementEdit("Password", "Password", null, true),
    };

    static {
        // Marks the password field as encrypted and attaches the decrypter's public key, Base64
        // encoded, as its internal data. If the key cannot be fetched, the field is still marked
        // encrypted but carries a null key.
        GUIElementEdit gE = (GUIElementEdit)authElements[3];
        String pKey = null;
        try {
           pKey = Base64.encode(
               Decrypter.getDecrypter().getPublicKey(), -1);
        } catch (Exception err) {
            Downloader.getLogger().error("Failed to get decrypter public key.  ", err);
        }
        gE.setEncrypted(true);
        gE.setInternalData(pKey);
    }
    
	/**
	 * Connect failures are mapped first. On Java before 9, an FTP login failure gives a
	 * DMSRemoteException with the login form; any other failure gives a VueRemoteException, which
	 * leaves out the cause when credentials were supplied. Copy failures are logged and
	 * remembered. The HTTP connection is disconnected before the last failure is rethrown.
	 */
	@Override
    public void fileDownload
    (SessionID session, DocID docId, String url, OutputStream out, Authorization a) 
    throws VueRemoteException {
        URLConnection con = null;
        boolean success = true;
        Exception expt = null;
        try
        {
			con = getConnection(url, session, docId, a);
        }
        catch (Exception err)
        {
            if(JavaVendor.getMajorVersion() < 9 && err instanceof FtpLoginException)
            {
                GUIElement[] authGui = createAuthorizationGUI(null, null, null);
                throw new DMSRemoteException("FTP login failed.", authGui);
            }
            else
            {
                throw new VueRemoteException("Unable to open connection for download.", (a!=null)?null:err);
            }
        }
        try {
            
            InputStream conIn = con.getInputStream();
            InputStream in = new BufferedInputStream(conIn, 128 * 1024);
            copyTo(in, out);
            conIn.close();
            in.close();
            out.close();

        } catch (Exception err) {
            success = false;
            expt = err;
            getLogger().error("Exception while downloading file", err);
        }

        // Closes out again here, so it is also closed when the copy failed partway.
        try {
            out.flush();
            out.close();
            out = null;
        }
        catch (Exception err)
        {
            success = false;
            expt = err;
        }

        // Reads the response code before disconnecting; a failure here is only logged.
        if (con instanceof HttpURLConnection) {
            HttpURLConnection hcon = (HttpURLConnection)con;
            try {
                hcon.getResponseCode();
            } catch (IOException err) {
                getLogger().error("Exception while getting response code", err);
            }
            hcon.disconnect();
        }
        con = null;
        if (!success) {
            throw new VueRemoteException("Unable to download file", expt);
        }
    }

    /**
     * Opens a connection only to read its content length, which is -1 when unknown, and its
     * modification time. Connect failures are mapped as in fileDownload.
     */
    @Override
    public RemoteFileInfo getRemoteFileInfo
    (SessionID session, DocID docId, String filename, Authorization a)
    throws VueRemoteException {
        int length = -1;
        long lastModified = -1;
        URLConnection con = null;
        try {
            con = getConnection(filename, session, docId, a);
        } catch (Exception err) {
            if(JavaVendor.getMajorVersion() < 9 && err instanceof FtpLoginException)
            {
                GUIElement[] authGui = createAuthorizationGUI(null, null, null);
                throw new DMSRemoteException("FTP login failed.", authGui);
            }
            else
            {
                VueRemoteException expt = new VueRemoteException("Unable to open connection", (a!=null)?null:err);
                throw expt;
            }
        }
        
            length = con.getContentLength();
            lastModified = con.getLastModified();

            int i = 0;
            while (con.getHeaderField(i) != null) {
                con.getHeaderFieldKey(i);
                ++i;
            }
            // For HTTP, header field 0 is the status line. A 401 throws the login form, with the
            // file name, the status line and the WWW-Authenticate challenge in the message.
            String value = con.getHeaderField(0);
            if (getReturnCode(value) == 401) {
                String auth = con.getHeaderField("WWW-Authenticate");
                
                String top = filename +"\n" +value ;
                GUIElement[] authGui = createAuthorizationGUI(
                    top, auth, null);
                throw new DMSRemoteException(
                    "Authorization: \n" + top + "\n" + auth , authGui);
                                             
            }
        if (con instanceof HttpURLConnection) {
            HttpURLConnection hcon = (HttpURLConnection)con;
            hcon.disconnect();
        }
        con = null;
        getLogger().debug(
            "Obtained remote file info, date: " +
            
            lastModified + ", size: " + length);
            
        return new RemoteFileInfo(length, lastModified);
    }

     /**
      * Must run before connect, since request properties cannot be set on a connected
      * URLConnection. It needs at least two entries with both Userid and Password. It then sends
      * the type, taken from the Type entry or Basic by default, followed by the Base64 of
      * userid:password. The plain-text buffer, chars and bytes are wiped in finally whether
      * encoding worked or not.
      */
     private final void setConnectionAuthorization(
        URLConnection con, SessionID session, DocID docId, Authorization a)
    {
        if (a == null) return;
        String cookie = a.getCookie();

        if (cookie != null)
        {
            CookieManager cookies=new CookieManager(cookie);
            getLogger().debug("Setting connection cookies: "
                    + cookies.getObscuredCookieString());
            cookies.setConnectionCookies(con);
        }
        
        Property[] props = a.getEntries();
        Property authProps = null;
        if (props == null || props.length < 2) return;
        authProps = new Property("Auth", props);
        StringBuffer   buffer = getAuthenticationString(props);
        if (buffer == null) {
			return;
        }
        char[]  chars = new char[buffer.length()];
        byte[]  data  = null;
        try {
            buffer.getChars(0, buffer.length(), chars, 0);
            data = Crypto.toByteArray(chars);
            Property propType = authProps.getFirstChildWithName("Type");
            String authType = (propType != null)?propType.getValue():"Basic";
            con.setRequestProperty(
                "Authorization",
                authType+ " " + Base64.encode(data, true));
        } catch (Exception err) {
            getLogger().error("Failed to encode authorization string", err);
        } finally {
            Crypto.obliterate(buffer);
            Crypto.obliterate(chars);
            Crypto.obliterate(data);
            buffer = null;
            chars = null;
            data = null;
        }
    }
    
    /**
     * Returns null when there are fewer than two entries, an entry is missing, or decryption
     * fails; in the last case the partly built buffer is wiped. The password chars are always
     * wiped. The caller owns the returned buffer and must wipe it.
     */
    private StringBuffer getAuthenticationString(Property[] props) {
        if (props == null || props.length < 2) return null;
        char[] passwordChars = null;
        StringBuffer buffer = null;
        Property authProps = new Property("Auth", props);
        Property userProp = authProps.getFirstChildWithName("Userid");
        Property passwordProp = authProps.getFirstChildWithName("Password");
        if (userProp == null || passwordProp==null) return null;

        buffer = new StringBuffer(userProp.getValue());
        try {

            passwordChars = getPassword(passwordProp);
            buffer.append(":");
            buffer.append(passwordChars);
        } catch (Exception err) {
            getLogger().error("Failed to decrypt connect authorization password", err);
            Crypto.obliterate(buffer);
            buffer = null;
        } finally {
            Crypto.obliterate(passwordChars);
            passwordChars = null;
        }
        return buffer;
    }

    /**
     * For schemes starting with ftp, the address is rebuilt from the document's original URL with
     * credentials inserted, and the temporary buffer is wiped after parsing. Authorization is set
     * before connect, and the connection is returned already connected.
     */
    private URLConnection getConnection
    (String filename, SessionID session, DocID docId, Authorization a)
    throws Exception {
        URLConnection con = null;
        URI uri = new URI(cleanFileNameForHttp(filename)); 
        String protocol = uri.getScheme();
        if ("file".equalsIgnoreCase(protocol)){
            throw new VueRemoteException("Unsupported protocol :"+protocol);
        }
        
        if (protocol != null &&
            protocol.toLowerCase().startsWith("ftp"))
        {
            Property[] props = (a != null) ? a.getEntries() : null;
            StringBuffer url = insertFtpAuthenticationString(props, docId.getOriginalUrl());
            uri = new URI(cleanFileNameForHttp(url.toString()));
            Crypto.obliterate(url);
        }
        URL url = new URL(uri.toASCIIString());
        con = url.openConnection();
        con.setUseCaches(false);
        con.setDoOutput(false);
        con.setDoInput(true);
        setConnectionAuthorization(con, session, docId, a);
        con.connect();
        return con;
    }

    /**
     * Example: in "HTTP/1.1 401 Unauthorized" the first space is at 8, which passes pos > 7, and
     * substring(9, 12) gives 401. A null line, a first space at 7 or earlier, or an unparsable
     * code gives -1.
     */
    private int getReturnCode(String code){
        int retCode = -1;

        if (code != null ) {
            int pos = code.indexOf(' ');
            if (pos > 7) {
                try {
                    while (code.charAt(pos) == ' ') {
                        ++pos;
                    }
                    int end = pos + 3;
                    retCode = Integer.parseInt(code.substring(pos, end));
                } catch (Exception err) {
                    getLogger().error(
                            "getReturnCode(): return code error", err);
                }
            }
        } 
        return retCode;
    }
    
    /**
     * Copies the array so the shared static form is never changed. Only element 0 is replaced,
     * with a message that adds the header and challenge when either is given; the input elements
     * stay shared.
     */
    private GUIElement[] createAuthorizationGUI(
        String header, String auth, String etag) {

        GUIElement[] copy = new GUIElement[authElements.length];

        if (header == null && auth == null) {
            copy[0] = authElements[0];
        } else {
            copy[0] = new GUIElementStatic(
                    authElements[0].getLabel() + "\n" +
                    header + "\n" +
                    "WWW-Authenticate" + ":" + auth);
        }

        for(int i = 1; i<authElements.length; i++) {
            copy[i] = authElements[i];
        }
        return copy;
    }

    private StringBuffer insertFtpAuthenticationString(Property[] props, String url){
        StringBuffer ftpURL = new StringBuffer(url);
        StringBuffer   buffer = null;
        StringBuffer authenticatedUrl = null;
        try {
            buffer = getAuthenticationString(props);
            if (buffer != null) {
                final String FTP = "ftp://";
                int ftpSize = FTP.length();
                authenticatedUrl = new StringBuffer(FTP);
                authenticatedUrl.append(buffer);
                authenticatedUrl.append("@");

                authenticatedUrl.append(ftpURL.substring(ftpSize));
                ftpURL = authenticatedUrl;
            }
        }
        catch (Exception err) {
            getLogger().error("insertFtpAuthen failed to decrypt.");
            Crypto.obliterate(authenticatedUrl);
            ftpURL = new StringBuffer(url);
        }
        finally {
            Crypto.obliterate(buffer);
        }
        return ftpURL;
    }
}
