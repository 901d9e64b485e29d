package com.melsanor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class TempFileUtil
{

    public TempFileUtil()
    {
    }

    public static void setFallbackSource(FallbackDirSource fallbackdirsource)
    {
        fallbackSource = fallbackdirsource;
    }

    /**
     * Always stores the directory with a trailing separator, so file names can be appended
     * directly. A non-null value is also saved to the profile.
     */
    private static void setTempDir(String s)
    {
        if(s != null)
        {
            if(!s.endsWith(File.separator))
                s = s + File.separator;
            Profile profile = Resources.getProfile();
            if(profile != null)
                profile.addString("Options", "TempDir", s);
        }
        tempDir = s;
    }

    public static String getTempDir()
    {
        // Resolution runs inside a Task.
        return (String)Task.execute(new Task() {

            public Object run()
            {
                return resolveTempDir();
            }

        });
    }

    private static String getSystemProperty(String s)
    {
        String s1 = null;
        try
        {
            if(s != null)
                s1 = System.getProperty(s);
        }
        catch(Exception exception)
        {
            Messages.debugMsg("Can't read " + s + " property...", exception);
        }
        return s1;
    }

    private static String validateDir(String s)
    {
        // On '/'-separator systems, a path containing a backslash is rejected.
        if('/' == File.separatorChar && s.indexOf("\\") >= 0)
        {
            Messages.debugMsg("TempFileUtil.isValidDir: rejecting dir=" + s);
            return null;
        }
        File file = new File(s);
        try
        {
            // A missing directory is created first. Any failure below makes the method return
            // null.
            if(!file.exists())
                file.mkdirs();
            if(file.isDirectory() && file.canWrite())
            {
                // probe that a file can actually be created here
                File file1 = new File(file, ".autovuetst");
                FileOutputStream fileoutputstream = new FileOutputStream(file1);
                fileoutputstream.close();
                try
                {
                    file1.delete();
                }
                catch(Exception throwable)
                {
                    Messages.debugMsg(50, "Cannot delete file " + s);
                }
                String s1 = file.getAbsolutePath();
                return s1;
            }
        }
        catch(Exception exception)
        {
            Messages.debugMsg(50, "Failed to validate directory : " + s, exception);
        }
        return null;
    }

    /**
     * Order of tries: profile setting, then java.io.tmpdir (Windows only, with a bare "C:\"
     * replaced by C:\temp), then user.home, then fallback candidates until one validates or a
     * blank one is returned. The result is cached, so later calls skip the search.
     */
    private static String resolveTempDir()
    {
        if(tempDir == null || tempDir.length() == 0)
        {
            String s = null;
            Profile profile = Resources.getProfile();
            if(profile != null)
            {
                String s1 = profile.getString("Options", "TempDir", "");
                if(s1 != null && s1.length() > 0)
                    s = validateDir(s1);
            }
            if(s == null)
            {
                String s3;
                if(JavaVendor.isWindows())
                {
                    s3 = getSystemProperty("java.io.tmpdir");
                    if(s3 == null || s3.length() == 0 || s3.equalsIgnoreCase("C:\\"))
                        s3 = "C:" + File.separator + "temp";
                    s = validateDir(s3);
                }
                if(s == null)
                {
                    s3 = getSystemProperty("user.home");
                    if(s3 != null && !s3.equals("") && !s3.equals("c:\\"))
                        s = validateDir(s3);
                }
            }
            if(s == null && fallbackSource != null)
            {
                do
                {
                    if(s != null)
                        break;
                    String s2 = fallbackSource.getCandidate();
                    if(s2 == null || s2.length() == 0)
                        break;
                    s = validateDir(s2);
                } while(true);
            }
            setTempDir(s);
        }
        return tempDir;
    }

    public static File createTempFile(String s)
        throws IOException
    {
        String s1 = getTempDir();
        // Returns null when no usable temp directory was found.
        if(s1 == null || s1.equals(""))
            return null;
        s = Util.getFileName(s);
        String s2 = s1 + s;
        File file = new File(s2);
        // On a name clash, "_1", "_2", ... is inserted before the extension. For example, a.txt
        // becomes a_1.txt. The file itself is not created.
        if(file.exists())
        {
            int i = 0;
            String s3 = getExtension(s);
            if(s3.trim().length() > 0)
                s = s.substring(0, s.length() - s3.length());
            do
            {
                i++;
                s2 = s1 + s + "_" + i + s3;
                file = new File(s2);
            } while(file.exists());
        }
        file.deleteOnExit();
        return file;
    }

    public static String createTempFileName()
    {
        String s = getTempDir();
        if(s == null || s.equals(""))
            return null;
        for(int i = 0; i < 100; i++)
        {
            // Gives up after 100 random names that already exist.
            Random random = new Random();
            int j = random.nextInt();
            String s1 = s + Integer.toHexString(j) + ".tmp";
            File file = new File(s1);
            if(!file.exists())
                return s1;
        }
        return null;
    }

    /**
     * Takes everything from the first dot onward, so "a.b.c" gives ".b.c". A leading dot does not
     * count as an extension.
     */
    private static String getExtension(String s)
    {
        String s1 = "";
        int i = s.indexOf(".");
        if(i > 0)
            s1 = s.substring(i);
        return s1;
    }

    protected static String tempDir = "";
    private static FallbackDirSource fallbackSource = null;

}
