/*
 * Loads a server properties file when constructed, plus a version resource bundle from the class
 * path, and answers typed configuration lookups by key with defaults. Every lookup goes through
 * getStringProperty, where a key beginning with "jvueserver." falls back to the same key under
 * "autovue.", and some keys are read from JVM system properties first. Directory getters build
 * paths under the configured base or bin directory, create some of them, and return them with a
 * trailing separator. A separate INI settings store is read and written in the config directory,
 * whose file name and location both come from the properties, so loadIniFile and saveIniFile
 * depend on the properties already loaded by the constructor. Version and library information is
 * fetched once from CJNILicenseManager and cached in fields.
 */
package com.melsanor.jvueserver.util;

import com.melsanor.core.VueRemoteException;
import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.CJNILicenseManager;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.util.PropertiesFile;
import com.melsanor.vuelink.util.SectionPropertiesFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * The class is Serializable but resourceBundle is transient, so after deserialization the build
 * number and date are null and getBuildInfo falls back to the native call.
 */
public class JVueSettings implements JVueServerDefs, Serializable
{
    /**
     * Multiplies settings given in megabytes into bytes, for example 16 becomes 16,777,216.
     */
    private static final long bytesPerMegabyte = 1024 * 1024;
    /**
     * Stays null when version.properties is missing or cannot be read, in which case the build
     * getters return null.
     */
    private transient ResourceBundle resourceBundle = null;
    private final PropertiesFile m_properties = new PropertiesFile();
    private File m_file = null;
    private final SectionPropertiesFile m_iniSettings = new SectionPropertiesFile();
    /**
     * Caches the native library version info; it stays null until a call succeeds, so a failed
     * call is retried on the next request.
     */
    private String[] m_dllInfo = null;
    private String m_productVersion = null;
    /**
     * A single static lock shared by every instance; setJNILock replaces it, and code that fetched
     * the previous object keeps synchronizing on that one.
     */
    private static Object jniLock = new Object();
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.configuration");
    
    /**
     * The bundle is loaded before the properties, and neither step throws: failures are logged and
     * leave empty settings, so every getter then returns its default.
     */
    public JVueSettings(String fileName)
    {
        loadResourceBundle();
        loadProperties(fileName);
    }
    private static JVueLogger getLogger() { return logger; }
    public final String getFileName()
    {
        // loadProperties assigns m_file even when reading failed, so a path is returned whether or
        // not the file loaded.
        if (m_file != null)
            return m_file.getAbsolutePath();
        else
            return null;
    }

    /**
     * Loads the version resource bundle.
     */
    private final void loadResourceBundle()
    {
        // The leading slash makes getResourceAsStream resolve the path from the class path root
        // instead of from this class's package.
        String path = "/com/melsanor/jvueserver/version.properties";
        
        InputStream is = JVueSettings.class.getResourceAsStream(path);
        
        if (is != null)
        {
            try
            {
                // If the bundle constructor throws IOException, resourceBundle keeps its null
                // value and the exception is dropped.
                resourceBundle = new PropertyResourceBundle(is);
                is.close();
            }
            catch(IOException e) {}
        }
    }

    /**
     * Loads the properties file.
     */
    private final void loadProperties(String filename)
    {
        // Clearing first means a failed read leaves no stale values from an earlier load.
        m_file = null;
        m_properties.clear();
    
        File file = new File(filename);
        
        try
        {
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
            
            m_properties.load(stream);
            
            stream.close();
            getLogger().info("Loaded properties from file: " + filename);
        }
        catch(Exception e)
        {
            getLogger().error("Failed to load properties from file: "+filename, e);
        }
        
        // Set outside the try, so the file is recorded even when loading threw.
        m_file = file;
    }

    /** 
     * Loads the ini file. 
     */
    public final void loadIniFile()
    {
        // The name comes from jvueserver.inifile (default VueServer.ini) and is resolved against
        // getConfigDir, which is the bin directory.
        String filename = getIniFile();
        
        // Cleared first, so a failed read leaves the INI store empty.
        m_iniSettings.clear();
        
        try
        {
            // When getConfigDir returns null, new File throws NullPointerException, which the
            // catch below logs.
            File dir = new File(getConfigDir());
            File file = new File(dir, filename);
            
            // saveIniFile runs the same charset lookup on the same path, so reads and writes use a
            // single charset choice for the file.
            String cs = Unicode.getCharsetNameFromFile(file.getAbsolutePath(), "UTF-16LE");
            FileInputStream fis = new FileInputStream(file);
            
            m_iniSettings.load(new InputStreamReader(new BufferedInputStream (fis), cs));
            
            fis.close();
            
            getLogger().info("Loaded INI settings from file: "+file.getAbsolutePath());
        }
        catch(Exception e)
        {
            getLogger().error("Failed to load INI settings from file: "+filename, e);
        }
    }

    /**
     * Saves the ini file.
     */
    public final void saveIniFile()
    {
        String filename = getIniFile();
        
        try
        {
            File dir = new File(getConfigDir());
            File file = new File(dir, filename);
            
            // The charset lookup runs before the FileOutputStream is opened, because opening it
            // truncates the file that the lookup would inspect.
            String cs = Unicode.getCharsetNameFromFile(file.getAbsolutePath(), "UTF-16LE");
            FileOutputStream fos = new FileOutputStream(file);
            
            m_iniSettings.save(new OutputStreamWriter(new BufferedOutputStream(fos), cs), "", false);
            
            fos.close();
        }
        catch(Exception e)
        {
            getLogger().error("Failed to save INI settings from file: "+filename, e);
        }
    }
    
    /**
     * Returns the _BUILD entry, or null when there is no bundle or the key is absent.
     */
    public final String getBuildNumber()
    {
        try
        {
            if (resourceBundle == null)
                return null;
            else
                return resourceBundle.getString("_BUILD");
        }
        catch (MissingResourceException mre)
        {
            return null;
        }
    }
    
    public final String getBuildDate()
    {
        try
        {
            if (resourceBundle == null)
                return null;
            else
                return resourceBundle.getString("_BUILDDATE");
        }
        catch (MissingResourceException mre)
        {
            return null;
        }
    }

    public final String getBuildInfo()
    {
        String info = "No build info";
        String buildNo = getBuildNumber();
        String buildDate = getBuildDate();
        
        // With both values present the result is the build number, a colon and a space, then the
        // build date; otherwise the native build string is used.
        if (buildNo != null && buildDate != null)
        {
            info =  buildNo + ": " + buildDate;
        }
        else
        {
            try
            {
                // If the native call fails, the result stays "No build info".
                info = CJNILicenseManager.getBuildInfo();
            }
            catch (VueRemoteException e)
            {
                getLogger().error("Failed to get build info", e);
            }
        }

        return info;
    }
    
    public final String getJVueVersion()
    {
        // The version is cached after the first successful call; a failure returns null, and the
        // next call tries again.
        if (m_productVersion == null)
        {
            try
            {
                m_productVersion = CJNILicenseManager.getJVueVersion();
            }
            catch (VueRemoteException e)
            {
                getLogger().error("Failed to get AutoVue version", e);
            }
        }
        
        return m_productVersion;
    }

    /**
     * Cuts the version at its second dot: "21.0.2" becomes "21.0", while "21" and "21.0" are
     * returned unchanged, as is null.
     */
    public final String getMajorJVueVersion()
    {
        String version = getJVueVersion();
        int f_dot = 0;
        int s_dot = 0;
        
        if (version != null)
        {
            f_dot = version.indexOf('.');
            // f_dot > 0 also skips a version that starts with a dot.
            if (f_dot > 0)
            {
                s_dot = version.indexOf('.', f_dot + 1);
                if (s_dot > 0)
                    version = version.substring(0, s_dot);
            }
        }
        
        return version;
    }

    public final String[] getDllFileVersionInfo()
    {
        if (m_dllInfo != null)
            return m_dllInfo;

        try
        {
            String key = "jvueserver.version.extralibraries";
            // The extralibraries value is passed to the native call unchanged and is empty when
            // the key is not set.
            String dlls = getStringProperty(key, "");
            
            m_dllInfo = CJNILicenseManager.getDllFileVersionInfo(dlls);
        }
        catch (VueRemoteException e)
        {
            getLogger().error("Failed to get dll version info", e);
        }
        
        return m_dllInfo;
    }

    /**
     * Changes only the in-memory INI store; saveIniFile must be called to write it to disk.
     */
    public void setIniSettings(String section, String key, String value)
    {
        m_iniSettings.putValue(section, key, value);
    }

    /**
     * Collects the keys and trimmed values of all properties whose key starts with the prefix.
     */
    private final void getKeyValues(String prefix, List keys, List values)
    {
        // Both lists are cleared before filling, and either may be null to skip it.
        if (keys != null) 
            keys.clear();
        
        if (values != null) 
            values.clear();

        String key = null;
        String value = null;
        
        // Keys and values are appended together, so index i of both lists refers to the same
        // property; the order is whatever PropertiesFile iteration yields.
        Iterator itr = m_properties.propertyNames();
        
        if (itr != null)
        {
            while(itr.hasNext())
            {
                key = itr.next().toString();
                
                // Matching uses the raw property names, so the autovue fallback of
                // getStringProperty does not apply to prefix searches.
                if (key != null && key.startsWith(prefix))
                {
                    if (keys != null) 
                        keys.add(key);
                    
                    if (values != null)
                    {
                        value = m_properties.getProperty(key);
                        // A null value becomes "" so both lists keep the same length.
                        if (value != null)
                            values.add(value.trim());
                        else
                            values.add("");
                    }
                }
            }
        }
    }

    /** 
     * Get the value from the property file, if not found then 
     * return the default.
     * 
     * @param name
     * @param defaultValue
     * @return
     */
    public final String getStringProperty(String name, String defaultValue)
    {
        if (m_properties == null)
            return defaultValue;
        
        String value = m_properties.getProperty(name, null);

        // For example, a missing "jvueserver.cache.size" is looked up as "autovue.cache.size";
        // replaceFirst hits the prefix because the name starts with it.
        if (value == null && name != null && name.startsWith("jvueserver."))
        {
            // look for the old autovue key and use it if found
            String oldKey = name.replaceFirst("jvueserver", "autovue");
            value = m_properties.getProperty(oldKey, null);
        }
        
        // A value under the jvueserver key wins over one under the old autovue key.
        if (value == null) // if not found in both
            value = defaultValue;
        
        return value;
    }

    /**
     * Get an int value from the property file.
     * 
     * @param name
     * @param defaultValue
     * @return
     */
    public final int getIntegerProperty(String name, int defaultValue)
    {
        int value = defaultValue;

        try
        {
            // The default is passed as a string so that a missing key parses back to it; a
            // non-numeric value such as "abc" throws, is logged at debug level, and yields
            // defaultValue.
            value = Integer.parseInt(getStringProperty(name, ""+defaultValue));        }
        catch (Exception e)
        {
            getLogger().debug("Error while parsing integer property", e);
        }

        return value;
    }

    /**
     * Get a long value from the property file.
     * 
     * @param name
     * @param defaultValue
     * @return
     */
    public final long getLongProperty(String name, long defaultValue)
    {
        long value = defaultValue;
        String prop = null;
        
        // Works like getIntegerProperty: a missing key parses the default, and an unparsable value
        // returns defaultValue.
        prop = getStringProperty(name, ""+defaultValue);
        try {
            value = Long.parseLong(prop);
        } catch (Exception e)
        {
            getLogger().debug("Error while parsing long property", e);
        }

        return value;
    }

    /** 
     * Get a boolean value from the property file.
     * 
     * @param name
     * @param defaultValue
     * @return
     */
    public final boolean getBooleanProperty(String name, boolean defaultValue)
    {
        String prop = getStringProperty(name, (defaultValue ? "true" : "false"));
        // The Boolean string constructor yields true only for "true" in any case, so values such
        // as "yes" or "1" read as false.
        return new Boolean(prop).booleanValue();
    }

    public final String getSystemStringProperty(String name, String defaultValue)
    {
        // A JVM system property overrides the file, and the file lookup keeps the autovue
        // fallback.
        String value = System.getProperty(name, null);
        
        if (value == null)
            value = getStringProperty(name, defaultValue);
        
        return value;
    }
    
    public int getTimerDelay()
    {
        // The default is 20 * 1000 = 20000.
        return getIntegerProperty("jvueserver.timer.delay", 20 * 1000);
    }

    /**
     * 
     * @return - hostname
     */
    public String getHostName()
    {
        String hostname = getStringProperty("jvueserver.hostname", "localhost");

        // "localhost" in any case is replaced by the local host's IP address, not its name; if the
        // lookup fails, "localhost" is returned.
        if ("localhost".equalsIgnoreCase(hostname))
        {
            try{ hostname = InetAddress.getLocalHost().getHostAddress(); }
            catch(Exception e){
                getLogger().warn(   "Warning localhost is being used, wait for notification", e); 
            }
        }
        
        return hostname;
    }

    /**
     * 
     * @return - process index
     */
    public int getProcessIndex()
    {
        int index = 0;

        try {
            // Read only from the JVM system property, never from the file.
            String s = System.getProperty("jvueserver.processIndex", "0");

            // treat an empty value as 0
            if (s.isEmpty()) s = "0"; 

            // An empty value, a non-number, or anything outside 0 to 100 all give 0, which makes
            // the process the primary one.
            index = Integer.parseInt(s);
            // bounds check, sanity
            if (index < 0 || index > 100) index = 0;
        } catch (NumberFormatException nfe) {
            getLogger().debug("Error while parsing int property", nfe);
        }

        return index;
    }

    public int getProcessPoolSize()
    {
        int size = 0;

        try 
        {
            // Unlike the process index, this value may also come from the file, with the same 0 to
            // 100 bounds and 0 as the fallback.
            String s = getSystemStringProperty("jvueserver.processPoolSize", "0");

            size = Integer.parseInt(s);
            
            // bounds check, sanity
            if (size < 0 || size > 100) size = 0;
        } catch (NumberFormatException nfe) {
            getLogger().debug("Error while parsing int property", nfe);
        }

        return size;
    }

    public boolean isMultiProcess()
    {
        // Enabled metafile processes alone make the server multi-process even when the pool size
        // is 0.
        return (getProcessPoolSize() > 0) || (isMetafileProcessEnabled());
    }
    
    public int getPrimaryRMIPort()
    {
        return getIntegerProperty("jvueserver.rmi.port", 1099);
    }

    public int getRMIPort()
    {
        // Each process gets its own port: with the default 1099, index 3 listens on 1102.
        return getPrimaryRMIPort() + getProcessIndex();
    }

    public String getPrimaryServerName()
    {
        // Gives "host:port" using the primary port, for example "host:1099", whatever this
        // process's index is.
        return getHostName() + ":" + getPrimaryRMIPort();
    }
    
    public String getServerName()
    {
        return getHostName() + ":" + getRMIPort();
    }

    public int getSocketPort()
    {
        return getIntegerProperty("jvueserver.socket.port", 5099);
    }

    public boolean isCollaborationEnabled()
    {
        return getBooleanProperty("jvueserver.collaboration.enable", false);
    }

    public String getCollaborationProtocol()
    {
        return getStringProperty("jvueserver.collaboration.protocol", "rmi");
    }

    public long getCollaborationMinRange()
    {
        long min = 0;
        // A system property takes precedence; its value is parsed without a catch, so a
        // non-numeric -D value throws NumberFormatException to the caller, whereas a bad file
        // value falls back to 0.
        String prop = System.getProperty("jvueserver.collaboration.id.min");
        if (prop == null)
            min = getLongProperty("jvueserver.collaboration.id.min", 0);
        else
            min = Long.parseLong(prop);
        
        return min;
    }

    public long getCollaborationMaxRange()
    {
        long max = 0;
        String prop = System.getProperty("jvueserver.collaboration.id.max");
        if (prop == null)
            max = getCollaborationMinRange() + getLongProperty("jvueserver.collaboration.id.range", 100000) - 1;
        else
            max = Long.parseLong(prop);
        
        return max;
    }

    public final String getIniFile()
    {
        return getStringProperty("jvueserver.inifile", "VueServer.ini");
    }
    
    /**
     * Indicates if the metafile caching is enabled.
     * 
     * Direct mode always disables metafile caching.
     *
     * @return
     */
    public boolean isMetafileCachingEnabled()
    {
        // Direct mode overrides jvueserver.metacache.enable, and through isMetafileProcessEnabled
        // it also turns metafile processes off.
        if (isDirectConnection())
            return false;
        else        
            return getBooleanProperty("jvueserver.metacache.enable", true);
    }

    public int getMetafileThreshold()
    {
        return getIntegerProperty("jvueserver.metacache.threshold", 0);
    }

    /**
     * Indicates if the metafile processes have been enabled
     * @return
     */
    public boolean isMetafileProcessEnabled()
    {
        if (!isMetafileCachingEnabled())
            return false; // metafile caching must be enabled to allow for metafile processes
        else
            return getBooleanProperty("jvueserver.metacache.process", true);
    }

    /**
     * Indicates if the pdf metafiles are enabled
     * 
     * @return
     */
    public boolean isPDFMetafileCachingEnabled()
    {
        return getBooleanProperty("jvueserver.metacache.pdf.enable", false);
    }
    
    public boolean isMetacacheZipfileEnabled()
    {
        return getBooleanProperty("jvueserver.metacache.zipfile.enable", false);
    }
    
    public boolean isPrimaryServer()
    {
        // Because invalid or out-of-range process indices become 0, such a process also counts as
        // primary.
        return (getProcessIndex() == 0);
    }

    public String getPreloader()
    {
        return getStringProperty("jvueserver.preload", "");
    }

    public String getAuthenticator()
    {
        return getStringProperty("jvueserver.authenticator", "");
    }
    
    public boolean isMemoryManaged()
    {
        return getBooleanProperty("jvueserver.memory.managed", true);
    }

    /**
     * Returns the streaming threshold in bytes.
     * 
     * @return
     */
    public long getStreamThreshold()
    {
        // The default of 16 MB gives 16,777,216 bytes.
        return getLongProperty("jvueserver.streaming.threshold", 16) * bytesPerMegabyte;
    }

    /** 
     * Returns the memory threshold in bytes.
     * 
     * @return
     */
    public long getMemoryThreshold()
    {
        return getLongProperty("jvueserver.memory.threshold", 0) * bytesPerMegabyte;
    }

    /** 
     * Fills the lists with the server url keys and values from the config file
     * 
     * @param keys - keys
     * @param urls - urls
     */
    public final void getServerURLs(List keys, List urls)
    {
        // Both lists are cleared and refilled; the keys keep their full "jvueserver.server.url."
        // prefix.
        getKeyValues("jvueserver.server.url.", keys, urls);
    }
    
    /**
     * Return the reboot delay in ms
     * 
     * @return
     */
    public final int getRebootDelay()
    {
        int delay = getIntegerProperty("jvueserver.reboot.timeout", 30);
        
        // Converts minutes to milliseconds: the default 30 gives 1,800,000; the int result holds
        // values up to 35791 minutes.
        return (delay * 60 * 1000);
    }
    
    
    public int getDiagnosticsPeriod()
    {
        int period = getIntegerProperty("jvueserver.diagnostics.period", 0);
        
        // The default 0 stays 0; 5 minutes gives 300,000 ms.
        period *= 1000 * 60; //  in minutes
        
        return period;
    }
    
    /**
     * s should be in the format EEE HH:mm where EEE is day of the week short name ie
     * TUE or FRI and then a hour colon minute, returns the duration in milliseconds
     * between now and that day of the week and time of day
     * 
     * also allows just the time HH:mm (where it assumes todays day of the week )
     * 
     * uses the locale constructor so be careful of that
     * @return
     */
    public int getDiagnosticsStartDelay()
    {
        
        String s = getStringProperty("jvueserver.diagnostics.start", "");
        // An unset start time means no delay.
        if (s.equals("")) return 0;
        
        SimpleDateFormat dayofWeekParser = new SimpleDateFormat("EEE HH:mm");
        SimpleDateFormat timeOfDayParser = new SimpleDateFormat("HH:mm");
        
        Date timeParsed = null;
        
        // assume EEE was inputted
        boolean eeeMissing = false;
        
        
        try
        {
            // The full "EEE HH:mm" form is tried first; a plain "HH:mm" fails here and is parsed
            // by timeOfDayParser below, and day names follow the default locale.
            timeParsed = dayofWeekParser.parse(s);
        }
        catch (ParseException e)
        {
            eeeMissing = true;
        }
        
        // setup the calendar for now
        Date now = new Date();
        Calendar calend = Calendar.getInstance();
        calend.setTime(now);
        int currentYear = calend.get(Calendar.YEAR); // output full year
        
        long delay = 0;
        
        if (eeeMissing)
        {
            
            Date timeOfDay;
            try
            {
                timeOfDay = timeOfDayParser.parse(s);
            }
            catch (ParseException e)
            {
                getLogger().error("jvueserver.diagnostics.start invalid format" +
                                        " example formats are Tue 00:31 or just 00:31", e);
                return 0;
            }
            
            int currentDayOfYear = calend.get(Calendar.DAY_OF_YEAR);

            // create the calendar which is going to become when we want to start
            Calendar startCal = Calendar.getInstance();
            // A time-only parse falls on the epoch day, so the year and day of year are
            // overwritten with today's, and only the hour and minute carry over.
            startCal.setTime(timeOfDay);
            startCal.set(Calendar.YEAR, currentYear);
            startCal.set(Calendar.DAY_OF_YEAR, currentDayOfYear);

            //now line startCal up with now, ie use today
            if (startCal.after(calend))
                delay =  startCal.getTimeInMillis() - calend.getTimeInMillis();
            else if (startCal.before(calend)) // start tomorrow at the time
            {
                // Calendar is lenient by default, so day 366 of a 365-day year rolls into the next
                // year.
                startCal.set(Calendar.DAY_OF_YEAR, currentDayOfYear + 1);
                delay =  startCal.getTimeInMillis() - calend.getTimeInMillis();
            }
        }
        else
        {
            // get the current week
            int currentWeekOfYear = calend.get(Calendar.WEEK_OF_YEAR);
            
            // create the calendar which is going to become when we want to start
            Calendar startCal = Calendar.getInstance();
            // The parsed weekday and time are kept while the year and week are set from now, so
            // "Tue 00:31" becomes this week's Tuesday at 00:31.
            startCal.setTime(timeParsed);
            startCal.set(Calendar.YEAR, currentYear);
    
            //calendar Week of year and current Week of year
            startCal.set(Calendar.WEEK_OF_YEAR, currentWeekOfYear);
    
            //now line startCal up with now, ie use this week
            if (startCal.after(calend))
                delay =  startCal.getTimeInMillis() - calend.getTimeInMillis();
            else if (startCal.before(calend)) // start next week on the day/time
            {
                // A weekday and time already past this week move to the same slot next week.
                startCal.set(Calendar.WEEK_OF_YEAR, currentWeekOfYear + 1);
                delay =  startCal.getTimeInMillis() - calend.getTimeInMillis();
            }
        }

        // The delay is at most about a week, 604,800,000 ms, which fits in an int.
        return (int)delay;
        
    }
    
    public String[] getHostsList()
    {
        ArrayList list = new ArrayList();
        
        // Only the values are collected; the method returns null rather than an empty array when
        // no jvueserver.rmi.host. keys exist.
        getKeyValues("jvueserver.rmi.host.", null, list);
        
        if (list.size() > 0) 
        {
            return (String[]) list.toArray(new String[list.size()]);
        }
        else 
            return null;
    }
    
    /**
     * Returns the idle timeout in ms.
     * 
     * @return
     */
    public long getIdleTimeout()
    {
        long timeout = getLongProperty("jvueserver.users.timeout", 1800); 

        // Seconds to milliseconds: the default 1800 gives 1,800,000 ms, which is 30 minutes.
        return timeout * 1000;
    }
    
    public String getAllUsersIni()
    {
        return getStringProperty("jvueserver.users.allusersini", "allusers.ini");
    }
    
    public String getDefaultIni()
    {
        return getStringProperty("jvueserver.users.defaultini", "default.ini");
    }
    
    public String getUserDir()
    {
        // Without the key, Profiles is placed under the bin directory; in both cases the directory
        // is created if missing.
        return createDirEntry("jvueserver.users.directory", "Profiles", true);
    }
    
    public String getLogsDir()
    {
        return createDirEntry("jvueserver.logs.directory", "Logs", true);
    }

    public String getDefaultUIFile()
    {
        return "default.gui";
    }
    
    public String getBinDir() throws VueRemoteException
    {
        // Without jvueserver.bindir, "bin" under the base directory is used and not created; if
        // the base directory is unset, createDirFrom fails on new File(null) and returns null.
        String dir = getStringProperty("jvueserver.bindir", null);
        
        if (dir == null)
            dir = createDirFromBase("bin", false);
        
        // The directory is returned only if it already exists; otherwise null is returned after
        // logging.
        if (FileUtil.isExistingDirectory(dir))
            return dir;
        
        getLogger().error("Failed to create " + dir);
        return null;
    }
    
    public String getClientDir()
    {
        // client is looked up under the base directory and is never created.
        String dir = createDirFromBase("client", false);
        
        if (FileUtil.isExistingDirectory(dir))
            return dir;
        
        getLogger().error("Failed to locate " + dir);
        return null;
    }

    public String getConfigDir()
    {
        try
        {
            // The config directory is the bin directory, checked for existence a second time.
            String dir = getBinDir();
            
            if (FileUtil.isExistingDirectory(dir))
                return dir;
            
            getLogger().error("Failed to create " + dir);
            return null;
        }
        catch (VueRemoteException e)
        {
            getLogger().error("Failed to get config dir", e);
        }
        
        return null;
    }
    
    /**
     * Returns the cache directory of this process.
     * 
     * @return
     */
    public String getCacheDir()
    {
        String dir = createDirEntry("jvueserver.cache.directory", "Cache", true);
        
        if (FileUtil.isExistingDirectory(dir))
        {
            // Each process gets its own subdirectory, for example ".../Cache/" plus "2" plus a
            // separator for index 2; only the Cache root is created here.
            dir += getProcessIndex() + File.separator;
            return dir;
        }
        
        getLogger().error("Failed to create " + dir);
        return null;
    }
    
    /**
     * Returns the directory configured under the key, or the default directory under the bin directory.
     * 
     * @return
     */
    private final String createDirEntry(String key, String defdir, boolean create)
    {
        // A configured value is used as given, with relative paths resolved against the working
        // directory; without it the default lives under the bin directory.
        String value = getStringProperty(key, null);
        
        if (value == null)
        {
            // A null defdir with no configured key yields null, which getMarkupLocalDir depends
            // on.
            if (defdir != null)
                value = createDirFromBin(defdir, create);
            else
                return null;
        }
        else if (create)
        {
            File dir = new File(value);
            
            if (!dir.exists())
                dir.mkdirs();
        }
        
        // The trailing separator lets callers append file names directly.
        if (!value.endsWith(File.separator))
            value += File.separator;
        
        return value;
    }
    
    private String createDirFromBase(String dir, boolean create)
    {
        try
        {
            String base = getBaseDir();
            
            return createDirFrom(base, dir, create);
        }
        catch (VueRemoteException e)
        {
            getLogger().error("Failed to create " + dir + " from basedir", e);
        }
        
        return null;
    }
    
    private String createDirFrom(String base, String dir, boolean create)
    {
        try
        {
            File root = new File(base);
            File path = new File(root, dir);
            
            // mkdirs also creates missing parents; the path is returned even when create is false
            // and it does not exist.
            if (create && !path.exists())
                path.mkdirs();
            
            String abs = path.getAbsolutePath();
            
            if (!abs.endsWith(File.separator))
                abs += File.separator;
            
            return abs;
            
        }
        catch (Exception e)
        {
            getLogger().error("Failed to get directory " + dir + " from " + base, e);
        }
        
        return null;
    }
    
    private String createDirFromBin(String dir, boolean create)
    {
        try
        {
            String base = getBinDir();
            
            return createDirFrom(base, dir, create);
        }
        catch (VueRemoteException e)
        {
            getLogger().error("Failed to create " + dir + " from bindir", e);
        }
        
        return null;
    }
    
    public int  getCacheSize()
    {
        return getIntegerProperty("jvueserver.cache.size", 4096);
    }
    
    public int getCacheMaxNumFiles()
    {
        return getIntegerProperty("jvueserver.cache.maxnumfiles", 64000);
    }
    
    public int getCacheEntryMaxLifeTime()
    {
        return getIntegerProperty("jvueserver.cache.maxlifetime", 30);
    }
    
    public int getCacheForceAscii()
    {
        return getIntegerProperty("jvueserver.cache.forceascii", 0);
    }
    
    public String getServerDir()
    {
        return getServerDir(-1);
    }
    
    public String getServerDir(int proc)
    {
        String dir = null;
        return dir;
    }
    
    public String getOpenGLDir()
    {
        String dir = null;

        try
        {
            // The OpenGL directory is the bin directory, or null when it cannot be resolved.
            dir = getBinDir();
        }
        catch (VueRemoteException e)
        {
            getLogger().error("Failed to get openGL dir", e);
        }

        return dir;
    }
    
    public String getSymbolDir()
    {
        return createDirEntry("jvueserver.markups.symbols.directory", "Symbols", true);
    }
    
    public final String getMarkupsDir()
    {
        return createDirEntry("jvueserver.markups.directory", "Markups", true);
    }
    
    
    /**
     *  boolean indicating whether markup saves to local directory or not
     * @return true if session (dms) is not being used, false if it is
     */
    public final boolean isMarkupSaveLocal()
    {
    	// Local markup saving is on exactly when direct mode is on.
    	return isDirectConnection();
    }

    /**
     * string containing the directory where markups will be saved should
     * markups be saved locally.
     * @return - null if disabled, string path to directory if enabled.
     */
    public final String getMarkupLocalDir()
    {
    	String s = getStringProperty("jvueserver.markups.local.directory", null);
        if (s != null) {
        	// A relative path is rejected and null is returned; an absolute one is passed through
        	// createDirEntry, which creates it and adds a trailing separator.
        	if (!new java.io.File(s).isAbsolute()) {
    			getLogger().error("Path provided for jvueserver.markups.local.directory is not absolute, it will be ignored");
    			s = null;
			} else {
				s = createDirEntry("jvueserver.markups.local.directory", null, true);
			}
        }
        return s;
    }

    public final String getMarkupsPermissions()
    {
    	return getStringProperty("jvueserver.markups.permissions", "");
    }

    public String getBaseDir() throws VueRemoteException
    {
        return getStringProperty("jvueserver.basedir", null);
    }
    
    public static Object getJNILock()
    {
        return jniLock;
    }    
    
    public static void setJNILock(Object lock)
    {
        jniLock = lock;
    }

    public int getThreadPoolSize()
    {
        // A negative value, as in the default, means the size is computed from the processor
        // count.
        int size = getIntegerProperty("jvueserver.socket.poolsize", -1);
        
        if (size < 0)
        {
            int num = 1;
            try { num = CJNILicenseManager.getNumProcessors(); } 
            catch (VueRemoteException e) {}
            
            // For example, 4 processors with a pool of 3 give 24, while a pool of 0 gives the
            // minimum of 5; a failed native call counts as 1 processor.
            size = Math.max(5, (num * getProcessPoolSize() * 2));
        }
        
        return size;
    }
    
    public int getExtraThreadPoolSize()
    {
        return getIntegerProperty("jvueserver.socket.extrapoolsize", 100);
    }
    
    /**
     * Returns the socket timeout in ms.
     * 
     * @return
     */
    public long getSocketTimeout()
    {
        // Seconds to milliseconds; the multiplication is done in int before widening to long, and
        // the default 0 stays 0.
        return getIntegerProperty("jvueserver.socket.timeout", 0) * 1000;
    }
    
    public int getMaxRequestSize()
    {
        // The default is 90% of the maximum heap; the narrowing cast caps any larger value at
        // Integer.MAX_VALUE, which also covers a maxMemory with no limit.
        return getIntegerProperty("jvueserver.request.max", (int) (Runtime.getRuntime().maxMemory() * 0.9));
    }
    
    public int getNumRecoveryAttempts()
    {
        return getIntegerProperty("jvueserver.recovery.attempts", 5);
    }
    
    public int getStackSize()
    {
        return getIntegerProperty("jvueserver.stack.size", 1024 * 2);
    }
    
    public int getDocStatsSize()
    {
        return getIntegerProperty("jvueserver.diagnostics.docstats.size", 10);
    }
    
    public boolean isDirectConnection()
    {
        // The JVM system property is checked before the file, and only "true" in any case enables
        // direct mode.
        return ("true".equalsIgnoreCase(getSystemStringProperty("jvueserver.direct.enable", "false")));
    }
    
    public boolean isMarkupConvertEnabled()
    {
    	return false;
    }
    
    public boolean isDocumentCrossBalancingEnabled()
    {
    	return false;
    }
    
    public String getDiagnosticsFormat()
    {
    	return getStringProperty("jvueserver.diagnostics.format", "xml");
    }
    
    public final String getCollabDMSArgsFilter()
    {
    	// The default regular expression matches any argument containing JSESSIONID, USERNAME or
    	// PASSWORD.
    	return getStringProperty("jvueserver.collaboration.dmsargsfilter", ".*(JSESSIONID|USERNAME|PASSWORD).*");
    }
    
    public final String getProfileOptionsFilter()
    {
    	return getStringProperty("jvueserver.profile.options.filter", "(XREFPATHS|XFONTPATHS|BKIMAGES)");
    }
    
    public final String getProfileMarkupsFilter()
    {
    	return getStringProperty("jvueserver.profile.markups.filter", "SIGNOFFFILE");
    }

    public boolean isAuthenticationEnabled()
    {
        return getBooleanProperty("jvueserver.authentication.enable", true);
    }
}
