/*
 * Keeps name/value cookies in a CookieManager and stores them in a file of serialized strings. The
 * file is either the path given to the constructor or jvcookie.txt under the user.home directory.
 * Every public read or write first calls updateCookies, which loads the file into the manager once
 * per instance, so later writes merge with what was already on disk. setCookie then rewrites the
 * whole file from the manager through saveCookies. Names beginning with user.dms, in any case, are
 * neither loaded nor saved, and read and write errors are logged through Messages rather than
 * thrown.
 */
package com.melsanor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;

public class FileCookieProvider implements CookieProvider
{
    private static final String USER_HOME_PROPERTY = "user.home";
    private static final String COOKIE_FILE_NAME = "jvcookie.txt"; 
    
    /**
     * Explicit file path; null selects the default file in the home directory, which is resolved
     * again on each load and save.
     */
    private final String cookieFilePath;
    private final CookieManager cookieManager = new CookieManager();
    /**
     * Set before the first read attempt, so a failed or partial load is not retried by later calls
     * on the same instance.
     */
    private boolean loaded = false;
    
    public FileCookieProvider()
    {
        this(null);
    }

    /**
     * A null path falls back to the default file, the same as the no-argument constructor.
     */
    public FileCookieProvider(String cookieFilePath)
    {
        this.cookieFilePath = cookieFilePath;
    }

    /**
     * Builds the File from the explicit path or from user.home, read through Task.execute; for
     * example a home of /home/ann with separator / gives /home/ann/jvcookie.txt.
     */
    private final File resolveCookieFile()
    {
        final File result;

        if (cookieFilePath == null)
        {
            final String userHome = (String)Task.execute(new Task()
            {
                @Override
                public Object run()
                {
                    return System.getProperty(USER_HOME_PROPERTY);
                };
            });
            
            result = new File(userHome + File.separator + COOKIE_FILE_NAME);
        }
        else
        {
            result = new File(cookieFilePath);             
        }

        return result;
    }
    
    /* (non-Javadoc)
     * @see com.melsanor.util.CookieProvider#getCookie(java.lang.String)
     */
    @Override
    public final String getCookie(String name) throws IOException
    {
        updateCookies();
        return cookieManager.getCookieValue(name);
    }
    
    /* (non-Javadoc)
     * @see com.melsanor.util.CookieProvider#getCookies()
     */
    @Override
    public final String getCookies() throws IOException
    {
        updateCookies();
        return cookieManager.getCookieString();
    }
    
    public final void updateCookies() throws IOException
    {
        // The cookie file is read only once per instance of this class
        if (loaded) 
        {
            return;
        }
        else
        {
            loaded = true;

            try 
            {        
                final File cookieFile = resolveCookieFile();
        
                // A missing file is not an error: the manager simply starts empty and the file is
                // created on the first save.
                if (cookieFile.exists())
                {
                    ObjectInputStream in = new ObjectInputStream(new FileInputStream(cookieFile));
                    boolean endReached = false;
        
                    // The file holds name/value string pairs ended by a pair of nulls, as
                    // saveCookies writes them; a truncated file ends this loop with an exception
                    // that the catch below logs.
                    while (!endReached)
                    {
                        String name = (String)in.readObject();
                        String value = (String)in.readObject();
                        
                        // A pair with only one null side is skipped with a debug message, and
                        // reading continues with the next pair.
                        if ((name == null) && (value == null))
                        {
                            endReached = true;
                        }
                        else if ((name != null) && (value != null))
                        {
                            name = name.trim();
                            value = value.trim();
                            
                            // Names are trimmed and compared in lower case, so " USER.DMS..." is
                            // refused as well and reported as an error instead of being loaded.
                            if (name.toLowerCase().startsWith("user.dms"))
                            {
                                Messages.error("Trying to read security token from persistent storage");
                            }
                            else if (name.length() > 0)
                            {
                               cookieManager.setCookie(name, value);
                            }
                            else 
                            {
                                Messages.debugMsg(30, "Empty cookie name");
                            }
                        }
                        else
                        {
                            Messages.debugMsg(25, "Invalid cookie name or value");
                        }
                    }
                    
                    in.close();
                }
            }
            catch (Exception e)
            {
                // Any failure, including a malformed file, is only logged; cookies read before the
                // failure stay in the manager.
                Messages.debugMsg(21, "getCookies: unexpected error", e);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.melsanor.util.CookieProvider#setCookie(java.lang.String, java.lang.String)
     */
    @Override
    public final void setCookie(String name, String value) throws IOException
    {
        // Loading first means the rewrite below keeps cookies already in the file, instead of
        // replacing them with only those set in this session.
        updateCookies();
        cookieManager.setCookie(name, value);
        saveCookies();
    }
    
    private final void saveCookies()
    {
        try 
        {
            final File cookieFile = resolveCookieFile();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cookieFile));
                        
            // Writes each cookie as two objects, name then value, leaving out names that start
            // with user.dms after trimming and lowering case; kept names are written untrimmed.
            for (Enumeration cookies = cookieManager.getCookies(); cookies.hasMoreElements();)
            {
                String name = (String)cookies.nextElement();
                
                if (!name.trim().toLowerCase().startsWith("user.dms"))
                {
                    String value = cookieManager.getCookieValue(name);
                 
                    out.writeObject(name);
                    out.writeObject(value);
                }
            }
            
            // The null pair is the end marker that updateCookies looks for when reading.
            out.writeObject(null);
            out.writeObject(null);
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            Messages.debugMsg(21, "setCookies unexpected error", e);
        }    
    }        
}
