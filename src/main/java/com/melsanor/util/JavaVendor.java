package com.melsanor.util;

import java.util.StringTokenizer;

/**
 * This class is used to determine the vendor of the JVM. <br>
 */

public class JavaVendor
{
    // contants for return values from getVendorID
    public static final char UNKNOWN = '0';
    public static final char SUN = '1';
    public static final char NETSCAPE = '2';
    public static final char MICROSOFT = '3';
    
    public static final char WINDOWS = '1';
    public static final char UNIX = '2';
    public static final char MAC = '3';

    private static String vendor = null;
    private static String osName = null;
    private static String osVersion = null;
	private static String osArch = null;
    
    public static String getVendor()
    {
        if (vendor == null)
        {
            try 
            {
                // Cached on the first call. A null property stays null and is read again on every
                // call.
                vendor = System.getProperty("java.vendor");
            } 
            catch (Exception e) 
            {
                vendor = "Unknown";
            }
        }

        return vendor;
    }

    /**
     * @returns the unique id of the vendor
     * See the assigned constants for the ID: <br> 
     * JavaVendor.NETSCAPE <br> 
     * JavaVendor.MICROSOFT <br>
     * JavaVendor.SUN <br>
     */
    public static char getVendorID()
    {
        String vendor = getVendor();

        try 
        {
            // toLowerCase is added to cover the MacOs variations
            if (vendor.toLowerCase().contains("netscape"))
            {
                return NETSCAPE;
            }

            // toLowerCase is added to cover the MacOs variations
            if (vendor.toLowerCase().contains("microsoft"))
            {
                return MICROSOFT;
            }

            if (vendor.toLowerCase().contains("sun"))
            {
                return SUN;
            }
            return UNKNOWN;
        }
        catch (Exception e)
        {
            // Covers a null vendor, where toLowerCase throws.
            return UNKNOWN;
        }
    }

    public static boolean isSun()
    {
        return (getVendorID() == SUN);
    }

    public static boolean isMicrosoft()
    {
        return (getVendorID() == MICROSOFT);
    }
    
    public static boolean isNetscape()
    {
        return (getVendorID() == NETSCAPE);
    }

    /**
     * True whenever the javaplugin.version property is set.
     */
    public static boolean isPlugin()
    {
        boolean retVal = false;
        String pluginVersion = null;

        try
        {
            pluginVersion = System.getProperty("javaplugin.version");
        }
        catch (Exception e)
        {
            // Used when reading the property directly is not permitted.
            pluginVersion = PrivilegedUtil.getSystemProperty("javaplugin.version");
        }

        if (pluginVersion != null)
        {
            retVal = true;
        }

        return retVal;
    }

    /**
     * @return  the version defined in the java.version
     * system property in an unqualified, all numeric format,
     * e.g. the 1.1.5 will converted to 115
     */
    public static String getVersion()
    {
        String version = null;

        try
        {
			version = System.getProperty("java.version");
        }
        catch (Exception e){}
            
        // if version is null, then
        // we can't do anything use..
        if (version == null) return "";

        //remove . from the java version string
        StringTokenizer st = new StringTokenizer(version, ".");
        // The dots are dropped, not replaced. For example, "1.8.0_292" becomes "180_292".
        String ret = new String();

        while (st.hasMoreTokens()) 
        {
            ret = ret + st.nextToken();
        }

        return ret;
    }

    /**
     * @return the major number of the Java version
     */
    public static int getMajorVersion()
    {
        String version = null;

        try 
        {
			version = System.getProperty("java.version");
        }
        catch (Exception e)
        {
            Messages.error("Failed to get Java version: Not defined in system properties", e);
        }

        if (version == null) 
        {
            return 0;
        }

        // Splits on "." and "-". For example, "1.8.0_292" gives 8, "11.0.2" gives 11, and "17-ea"
        // gives 17.
        StringTokenizer st = new StringTokenizer(version, ".-");

        if (st.hasMoreTokens())
        {
            version = st.nextToken();
        }
        // A leading "1" marks the old numbering scheme, so the second token is the major version.
        if (version.equals("1"))
        {
            version = st.nextToken();
        }

        try 
        {
            return Integer.parseInt(version);
        }
        catch (NumberFormatException e)
        {
            Messages.error("failed to get Java Major version from version string " + version, e);
            
            return 0;
        }
    }
    
    /**
    * @return the OS name
    */
    public static String getOSName()
    {
        if (osName == null)
        {
            try 
            {
                osName = System.getProperty("os.name");
            }
            catch (Exception e)
            {
                osName = "Unknown";
            }
        }

        return osName;
    }

    /**
     * @return the OS version
     */
    public static String getOSVersion()
    {
        if (osVersion == null)
        {
            try 
            {
                osVersion = System.getProperty("os.version");
            }
            catch (Exception e)
            {
                osVersion = "Unknown";
            }
        }

        return osVersion;
    }
    
    /**
     * @return the OS architecture string as provided by System.getProperty("os.arch") 
     */
    public static String getOSArch()
    {
        if (osArch == null)
        {
            try 
            {
                osArch = System.getProperty("os.arch");
            }
            catch (Exception e)
            {
                osArch = "Unknown";
            }
        }
    
        return osArch;
    }    
    
    public static char getOSID()
    {
        return getOSID(getOSName());
    }

    public static char getOSID(String osName)
    {
        try 
        {
            osName = osName.toLowerCase();
            // Windows is tested first. The "mac" test comes last so that earlier substring matches
            // take priority.
            if (osName.contains("windows"))
            {
                return WINDOWS;
            }
        
            if (osName.contains("unix")    || 
                osName.contains("solaris") || 
                osName.contains("sunos")   || 
                osName.contains("hp-ux")   || 
                osName.contains("aix")   ||
                osName.contains("linux"))
            {
                return UNIX;
            }   
          
            if (osName.contains("mac"))
            {
                  return MAC;
            }
            return UNKNOWN;
        }
        catch (Exception e)
        {
            return UNKNOWN;
        }   
    }

    public static boolean isWindows() 
    {
        return (getOSID() == WINDOWS);
    }

    public static boolean isUnix()
    {
        return (getOSID() == UNIX);
    }

    public static boolean isMac() 
    {
        return (getOSID() == MAC);
    } 

    public static boolean isBrowser() 
    {
        return (isMicrosoft() || isNetscape() || isPlugin());                
    }

    /**
     * @return true if the OS a Windows 98
     * It checks the OSName for the string
     * "windows 98"
     */
    public static boolean isWindows98()
    {
        String osName = JavaVendor.getOSName();
          
        try 
        { 
            if (osName.toLowerCase().contains("windows 98"))
            {
                  return true;
            }  
        }
        catch (Exception e)
        {
            //Failed to determine the Os type from the OSName
            return false;
        }
        return false;
    }

    /**
     * @return true if the OS a Windows NT
     * It checks the OSName for the string
     * "windows NT"
     */
    public static boolean isWindowsNT()
    {
        String osName = JavaVendor.getOSName();
          
        try 
        { 
            if (osName.toLowerCase().contains("windows nt"))
            {
                  return true;
            }       
        } 
        catch (Exception e)
        {
            //Failed to determine the Os type from the OSName
            return false;
        }
        return false;
    }
    
    /**
     * @return true if the OS is Vista based operating system (Vista, Server 2008)
     */
    public static boolean isVistaBased()
    {
        try
        {
            // Version 6.0 alone counts as Vista based. Windows 7 reports 6.1.
            return (isWindows() && (getOSVersion().startsWith("6.0")));
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * @return true if the OS is Windows 7 or higher
     */
    public static boolean isWindows7OrLater()
    {
        try
        {
            // Parsed as a float, so "6.1" gives 6.1, which is greater than 6 and counts as true. A
            // version such as "6.1.7601" fails to parse and returns false.
            return (isWindows() && (Float.parseFloat(getOSVersion()) > 6));
        }
        catch (Exception e)
        {
            return false;
        }
    }    
    
    /**
     * @return true if the OS is a HP Unix
     * It checks the OSName for the string "HP-UX"
     */
    public static boolean isHPUnix()
    {
        String osName = JavaVendor.getOSName();
          
        try 
        { 
            if (osName.toLowerCase().contains("hp-ux"))
            {
                  return true;
            }
        }
        catch (Exception e)
        {
            //Failed to determine the Os type from the OSName
            return false;
        }
        return false;
    }
}
