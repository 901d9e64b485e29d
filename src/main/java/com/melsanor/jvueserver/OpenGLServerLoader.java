/*
 * Resolves the path of the native OpenGL library archive for the running platform inside a bin
 * directory. getLocalFile normalizes the OS name, builds a key such as "linux-amd64" and looks it
 * up in an optional opengl.properties file in that directory. When the key is absent it falls back
 * to "jogl-natives-<key>.jar". The file must exist and must resolve inside the bin directory, or a
 * VueRemoteException is thrown.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.logger.JVueLogger;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;

class OpenGLServerLoader
{
    private final static String OPENGL_PROPERTIES_FILE = "opengl.properties";
    
    /**
     * Gets jogl name based off of the platform
     */
    public static String getLocalFile(String binDir, String osName, String osVer,
                String osArch, String arch) throws VueRemoteException
    {
        // Properties are loaded before binDir is validated; a missing or unreadable file yields an
        // empty set, so every lookup falls back to the default name.
        Properties props = getOpenGLProperties(binDir);
        
        String os = parseOsName(osName);
        // Example: osName "Linux" and osArch "amd64" give the key "linux-amd64" and, with no
        // mapping, "jogl-natives-linux-amd64.jar".
        String name = os + "-" + osArch;
        getLogger().debug("library name searched is " + name);
        String fileName = props.getProperty(name);
        if (fileName == null)
        {
            fileName = "jogl-natives-" + name + ".jar";
        }

        getLogger().debug( "OpenGL library file used is " + fileName );

        if (binDir == null || binDir.trim().length() == 0)
        {
            throw new VueRemoteException();
        }
        
        File baseDir = new File(binDir);
        File binFile = new File( baseDir, fileName );
        
        // Existence is checked on the unnormalized path, before the containment check below.
        if ( !binFile.exists() )
        {
            throw new VueRemoteException("Failed to find OpenGL library. (OS: "
                    + os + ", architecture: " + osArch + ")");
        }
        
        // compare normalized paths so that ".." segments cannot leave the base directory
        Path absolutePath = binFile.toPath().toAbsolutePath().normalize();
        if ( !absolutePath.startsWith( baseDir.toPath().toAbsolutePath().normalize() ) )
        {
            throw new VueRemoteException("Security check failed.");
        }
        
        // A separator is inserted only when binDir does not already end with one.
        return binDir.endsWith( File.separator ) ? binDir + fileName
                : binDir + File.separator + fileName;
    }

    /**
     * Shares the connection-wide logger instead of holding its own.
     */
    static JVueLogger getLogger()
    {
        return (VCETConnection.getLogger());
    }
        
    
    /**
     * Maps a JVM os.name value to a short platform token by case-insensitive substring match,
     * testing in a fixed order. Unknown names keep only their first word, so "FreeBSD 13" gives
     * "freebsd" and "Windows 10" gives "windows".
     */
    private static String parseOsName( String osName )
    {
        osName = osName.trim().toLowerCase();
        if ( osName.indexOf( "windows" ) != -1 )
        {
            return "windows";
        }
        
        if ( osName.indexOf( "linux" ) != -1 )
        {
            return "linux";
        }
        
        if ( osName.indexOf( "solaris" ) != -1 || osName.indexOf( "sunos" ) != -1 )
        {
            return "solaris";
        }
        
        if ( osName.indexOf( "hp-ux" ) != -1 )
        {
            return "hp-ux";
        }
        
        if ( osName.indexOf( "mac" ) != -1 )
        {
            return "macosx";
        }
        
        int ind = osName.indexOf( ' ' );

        if (ind == -1)
        {
            return osName;
        }
        return osName.substring( 0, ind );
    }

    /**
     * Any failure, including a missing file, is logged rather than thrown, and whatever was loaded
     * so far is returned.
     */
    private static Properties getOpenGLProperties(String binDir)
    {
        FileInputStream in = null;
        Properties props = new Properties();
        try
        {
            in = new FileInputStream(binDir + File.separator + OPENGL_PROPERTIES_FILE );
            props.load( in );
            in.close();
        }
        catch (Throwable t)
        {
            getLogger().error("Cannot load opengl property file", t);
        }
        return ( props );
    }
}
