package com.melsanor.jvueserver;

import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.util.JVueSettings;

/**
 * This class contains methods for interfacing with the License Manager
 * via JNI to get status, settings and other information.
 */
public class CJNILicenseManager {

    /**
     * Settings based on the OS to correctly synchronize JNI access.
     */
    private static final boolean singleLock = getSingleLockValue();

    /**
     * Determines whether the shared JNI lock is used (true on non-Windows systems).
     *
     * @return The single lock value
     */
    private final static boolean getSingleLockValue() {
        // Defaults to the shared lock, which is kept when os.name is missing or cannot be read.
        boolean lock = true;
        try {
            String osName = System.getProperty("os.name");
            if (osName != null) {
                // Case-insensitive substring test: any os.name containing "win" selects the
                // per-class lock.
                lock = (osName.toLowerCase().indexOf("win") < 0);
            }
        } catch (Exception ex) {
        }
        // Exceptions from reading the property are swallowed, leaving the default of true.
        return lock;
    }

    /**
     * Returns the object used to synchronize JNI calls.
     *
     * @return The JNILock value
     */
    private final static Object getJNILock() {
        // On non-Windows systems every JNI caller that locks JVueSettings.getJNILock() is
        // serialized with these calls; on Windows only this class's calls are serialized with each
        // other.
        if (singleLock){
            return JVueSettings.getJNILock();
        } else {
            // The class object is also the monitor used by any static synchronized method of this
            // class.
            return CJNILicenseManager.class;
        }
    }

    /**
     * Retrieves the build info of the current server (HPC/HPE).
     *
     * @return build info for the server.
     */
    public static String getBuildInfo() throws VueRemoteException {
        // Every native call runs under the lock; a new native wrapper added here must do the same.
        synchronized(getJNILock()) {
            return NATIVE_getBuildInfo();
        }
    } /* public static String getBuildInfo() */
    
    /** JNI Call */
    private static native String NATIVE_getBuildInfo() throws VueRemoteException;
    
    /**
     * Retrieves the version of JVue running on the server
     *
     * @return JVue version for the server.
     */
    public static String getJVueVersion() throws VueRemoteException {
        synchronized(getJNILock()) {
            return NATIVE_getJVueVersion();
        }
    } /* public static String getJVueVersion() */
    
    /** JNI Call */
    private static native String NATIVE_getJVueVersion() throws VueRemoteException;
    
    /**
     * Retrieves the file version info for the specified file name.
     *
     * @return A string array containing the following version info in order:
     * LegalCopyRight
     * FileVersion
     * CompanyName
     * FileDescription
     * InternalName
     * LegalTrademarks
     * OriginalFilename
     * ProductName
     * ProductVersion
     * Comments
     * PrivateBuild
     * SpecialBuild
     */
    public static String[] getDllFileVersionInfo(String dllName)
    throws VueRemoteException {
        synchronized(getJNILock()) {
            return NATIVE_getDllFileVersionInfo(dllName);
        }
    } /* public static String getDllFileVersionInfo(String) */

    /** JNI Call */
    private static native
    String[] NATIVE_getDllFileVersionInfo(String dllName)
    throws VueRemoteException;
    
    /**
     * Returns the base dir.
     *
     * @return The base dir.
     */
    public static String getBaseDir() throws VueRemoteException {
        synchronized(getJNILock()) {
            return NATIVE_getBaseDir();
        }
    } /* public static String getBaseDir() */
    
    /** JNI Call */
    private static native String NATIVE_getBaseDir() throws VueRemoteException;
    
    /**
     * Get the number of processors.
     *
     * @return The number of system processors (at least 1)
     * @exception VueRemoteException
     */
    public static int getNumProcessors() throws VueRemoteException {
        synchronized(getJNILock()) {
            int numProcs = NATIVE_getNumProcessors();
        	// Clamps zero or negative native results to 1, so callers can divide by or size thread
        	// pools from this value.
        	if (numProcs <= 0) {
        		numProcs = 1;
        	}
            return numProcs;
        }
    } /* getNumProcessors */

    /**
     * Get the system total memory.
     *
     * @return The System total memory (Kbytes)
     */
    public static long getSystemTotalMemory() {
        // Not clamped and declares no checked exception; the native value in Kbytes is returned as
        // is.
        synchronized(getJNILock()) {
            return NATIVE_getSystemTotalMemory();
        }
    } /* getSystemTotalMemory */

    /**
     * Get the process max mem size.
     *
     * @return process max mem size (Kbytes) according to OS.
     */
    public static long getProcessMaxMemSize() {
        synchronized(getJNILock()) {
            return NATIVE_getProcessMaxMemSize();
        }
    } /* getProcessMaxMemSize */

    /** JNI Call */
    private static native int NATIVE_getNumProcessors() throws VueRemoteException;
    /**
     * These two natives, unlike the others, declare no VueRemoteException.
     */
    private static native long NATIVE_getSystemTotalMemory();
    private static native long NATIVE_getProcessMaxMemSize();
    
    /**
     * Retrieves the current license configuration for the server.
     *
     * @return license configuration info for the server.
     */
    public static String getLicense() throws VueRemoteException {
        synchronized(getJNILock()) {
            return NATIVE_getLicense();
        }
    } /* public static String getLicense() */
    
    /** JNI Call */
    private static native String NATIVE_getLicense() throws VueRemoteException;
    
    /**
     * Method: dateTimeRolledBack
     *
     * @return true if date time rolled back.
     */
    public static boolean dateTimeRolledBack() throws VueRemoteException {
        synchronized(getJNILock()) {
            return NATIVE_dateTimeRolledBack();
        }
    } /* dateTimeRolledBack */
    
    /**
     * Get the product features as reported by the native layer.
     *
     * @return boolean array with product features.
     * @see #NATIVE_getProductFeatures
     */
    public static boolean[] getProductFeatures() throws VueRemoteException {
        // Index meanings are listed on NATIVE_getProductFeatures; the native array is returned to
        // the caller unchanged.
        synchronized(getJNILock()) {
            return NATIVE_getProductFeatures();
        }
    } /* getProductFeatures */

    /**
     * JNI Call: Returns a boolean indicating whether date time of the
     * server has been rolled back.
     *
     * @return true if date time has been rolled back, false otherwise.
     */
    private static native boolean NATIVE_dateTimeRolledBack() throws VueRemoteException;
    
    /**
     * JNI Call: Get the product features.
     *
     * @return boolean array with product features where: <br>
     * array[0] = MULTI_CONTENT_FILES<br>
     * array[1] = TOUCHUP<br>
     * array[2] = CSVIEW<br>
     * array[3] = (CIS /HPC/HPE but the server doesn't serve content from
     * the same machine, or OCR)<br>
     * array[4] = USES_CIS (CIS /HPC/HPE and docServer HCC-IDS)<br>
     * array[5] = (NOT USED CAPABILITY)<br>
     * array[6] = REDACTION<br>
     * array[7] = COMMENT<br>
     * array[8] = WORKFLOW<br>
     * array[9] = MARKUP<br>
     * array[10] = SECURITY<br>
     * array[11] = PROGRESSIVE_RASTER<br>
     * array[12] = RASTER<br>
     * array[13] = VECTOR<br>
     * array[14] = INSERT_REDACTION
     */
    private static native
            boolean[] NATIVE_getProductFeatures() throws VueRemoteException;
    
} /* public class CJNILicenseManager  */
