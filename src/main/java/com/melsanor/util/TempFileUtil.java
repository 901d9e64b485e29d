/*
 * Finds a writable directory for temporary files, remembers it, and builds unique file names
 * inside it. getTempDir runs resolveTempDir through Task.execute, and resolution happens only
 * while tempDir is null or empty. setTempDir then stores the answer and also writes it to the
 * profile's Options/TempDir entry. Candidates are tried in order: the profile entry, then on
 * Windows java.io.tmpdir or C:\temp, then user.home, then each path from the fallback source until
 * one validates or the source returns null or empty.
 */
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

    /**
     * The source is consulted only during a later resolution; once a directory has been stored it
     * is not asked again.
     */
    public static void setFallbackSource(FallbackDirSource source)
    {
        fallbackSource = source;
    }

    private static void setTempDir(String dir)
    {
        if(dir != null)
        {
            // A trailing separator is added so that callers can append a file name directly, as
            // createTempFile does with dir + name.
            if(!dir.endsWith(File.separator))
                dir = dir + File.separator;
            Profile profile = Resources.getProfile();
            if(profile != null)
                profile.addString("Options", "TempDir", dir);
        }
        // A null dir is stored as well, leaving tempDir null so that the next getTempDir tries to
        // resolve again.
        tempDir = dir;
    }

    public static String getTempDir()
    {
        return (String)Task.execute(new Task() {

            public Object run()
            {
                return resolveTempDir();
            }

        });
    }

    /**
     * Returns null for a null name, or when reading the property throws, for example a
     * SecurityException, which is logged.
     */
    private static String getSystemProperty(String name)
    {
        String value = null;
        try
        {
            if(name != null)
                value = System.getProperty(name);
        }
        catch(Exception exception)
        {
            Messages.debugMsg("Can't read " + name + " property...", exception);
        }
        return value;
    }

    private static String validateDir(String dir)
    {
        // On systems whose separator is '/', a path containing a backslash is turned down before
        // any directory is created.
        if('/' == File.separatorChar && dir.indexOf("\\") >= 0)
        {
            Messages.debugMsg("TempFileUtil.isValidDir: rejecting dir=" + dir);
            return null;
        }
        File file = new File(dir);
        try
        {
            // Missing directories are created; if that does not succeed, the isDirectory check
            // below leads to null.
            if(!file.exists())
                file.mkdirs();
            if(file.isDirectory() && file.canWrite())
            {
                // probe that a file can actually be created here
                File probe = new File(file, ".autovuetst");
                FileOutputStream out = new FileOutputStream(probe);
                out.close();
                try
                {
                    // Failure to delete the probe does not reject the directory.
                    probe.delete();
                }
                catch(Exception e)
                {
                    Messages.debugMsg(50, "Cannot delete file " + dir);
                }
                // The absolute path comes back without a trailing separator; setTempDir adds one.
                return file.getAbsolutePath();
            }
        }
        catch(Exception exception)
        {
            Messages.debugMsg(50, "Failed to validate directory : " + dir, exception);
        }
        return null;
    }

    private static String resolveTempDir()
    {
        if(tempDir == null || tempDir.length() == 0)
        {
            String dir = null;
            Profile profile = Resources.getProfile();
            if(profile != null)
            {
                String configured = profile.getString("Options", "TempDir", "");
                if(configured != null && configured.length() > 0)
                    dir = validateDir(configured);
            }
            if(dir == null)
            {
                String systemDir;
                if(JavaVendor.isWindows())
                {
                    systemDir = getSystemProperty("java.io.tmpdir");
                    // An unset tmpdir, or the bare drive root "C:\" in any case, is replaced by
                    // C:\temp.
                    if(systemDir == null || systemDir.length() == 0 || systemDir.equalsIgnoreCase("C:\\"))
                        systemDir = "C:" + File.separator + "temp";
                    dir = validateDir(systemDir);
                }
                if(dir == null)
                {
                    systemDir = getSystemProperty("user.home");
                    // An empty user.home, or one exactly equal to lowercase "c:\", is skipped;
                    // this comparison is case-sensitive.
                    if(systemDir != null && !systemDir.equals("") && !systemDir.equals("c:\\"))
                        dir = validateDir(systemDir);
                }
            }
            if(dir == null && fallbackSource != null)
            {
                // The loop ends only when a candidate validates or the source returns null or an
                // empty string.
                do
                {
                    if(dir != null)
                        break;
                    String candidate = fallbackSource.getCandidate();
                    if(candidate == null || candidate.length() == 0)
                        break;
                    dir = validateDir(candidate);
                } while(true);
            }
            setTempDir(dir);
        }
        return tempDir;
    }

    /**
     * Returns null when no temp directory is available. A clash puts a counter before the
     * extension, so if report.txt exists then report_1.txt, report_2.txt and so on are tried. The
     * file itself is not created here, only marked for deletion when the JVM exits.
     */
    public static File createTempFile(String name)
        throws IOException
    {
        String dir = getTempDir();
        if(dir == null || dir.equals(""))
            return null;
        name = Util.getFileName(name);
        String path = dir + name;
        File file = new File(path);
        if(file.exists())
        {
            int counter = 0;
            String extension = getExtension(name);
            // A name with no extension gets the counter at its end, so data becomes data_1.
            if(extension.trim().length() > 0)
                name = name.substring(0, name.length() - extension.length());
            do
            {
                counter++;
                path = dir + name + "_" + counter + extension;
                file = new File(path);
            } while(file.exists());
        }
        file.deleteOnExit();
        return file;
    }

    public static String createTempFileName()
    {
        String dir = getTempDir();
        if(dir == null || dir.equals(""))
            return null;
        // Up to 100 random hex names ending in .tmp are tried, giving null if all of them exist;
        // the path is returned without creating the file.
        for(int i = 0; i < 100; i++)
        {
            Random random = new Random();
            int randomNumber = random.nextInt();
            String path = dir + Integer.toHexString(randomNumber) + ".tmp";
            File file = new File(path);
            if(!file.exists())
                return path;
        }
        return null;
    }

    private static String getExtension(String name)
    {
        String extension = "";
        int dot = name.indexOf(".");
        // Requiring dot > 0 ignores a leading dot, so ".cfg" has no extension; the first dot is
        // used, so "a.tar.gz" gives ".tar.gz" and a clash becomes a_1.tar.gz.
        if(dot > 0)
            extension = name.substring(dot);
        return extension;
    }

    /**
     * Starts empty, which resolveTempDir treats as unresolved.
     */
    protected static String tempDir = "";
    private static FallbackDirSource fallbackSource = null;

}
