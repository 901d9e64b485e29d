/*
 * Static front for native printing that picks and loads the jvnative library for the JVM's
 * architecture, starts GDI+, and forwards printer queries, page setup and print calls to
 * CSI_JNIWrapper. Two static flags remember a successful library load and a successful GDI+ start,
 * so repeated init calls return at once. A failed attempt leaves its flag false, so the next call
 * tries again. Methods that take a printerId pass it through unchanged.
 */
package com.melsanor.util;

import com.melsanor.core.PrintInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Hashtable;

public class HighResPrint
{
    /**
     * Orientation codes; this class never maps them, and getOrientation and setOrientation pass
     * their int straight to the wrapper.
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;
    
    private static boolean nativeLoaded = false;
    private static boolean gdiPlusInitialized = false;
    
    /**
     * Picks the packed library name from os.arch: any value containing 64, such as amd64, gives
     * jvnative_64.dll.gz, while x86, any other value or a null arch gives jvnative_32.dll.gz.
     */
    public static String getRequiredLibrary()
    {
        String osArch = JavaVendor.getOSArch();
        
        // Defaults to "_32" unless the architecture mentions 64
        String arch = ((osArch != null) && (osArch.indexOf("64") >= 0)) ? "_64" : "_32";  
        
        return "jvnative" + arch + ".dll.gz"; 
    }
        
    /**
     * Extracts the jvnative .dll through NativeLibraryLoader2 using libBuilder, then loads it. A
     * null or empty extracted path skips loading and returns the current flag, which is false
     * unless an earlier call succeeded.
     */
    public static boolean init(BytesProvider libBuilder)
    {
        if (nativeLoaded)
        {
            return true;
        }

        String path = NativeLibraryLoader2.extractResource("jvnative", ".dll", true, libBuilder);
        
        if ((path != null) && (!path.equals("")))
        {
            // The flag takes whatever loadLibrary reports, so a failed load can be retried on a
            // later call.
            nativeLoaded = NativeLibraryLoader2.loadLibrary(path);
        }
        
        return nativeLoaded;
    }
    
    /**
     * Passes null to the wrapper's GDI+ start; only a true result is remembered, so a false one
     * can be retried.
     */
    public static boolean initGdiPlus()
    {
        if (gdiPlusInitialized)
        {
            return true;
        }
        
        if (CSI_JNIWrapper.initGdiPlus(null))
        {
            gdiPlusInitialized = true;
        }
        
        return gdiPlusInitialized;
    }
    
    /**
     * Hands the options table to the wrapper and returns its int result unchanged.
     */
    public static int selectPrinter(Hashtable options)
    {
        return CSI_JNIWrapper.selectPrinter(options);
    }
    
    public static String getPrinterName(int printerId)
    {
        return CSI_JNIWrapper.getPrinterName(printerId);
    }
    
    public static int getPaperSize(int printerId)
    {
        return CSI_JNIWrapper.getPaperSize(printerId);
    }

    public static int getOrientation(int printerId)
    {
        return CSI_JNIWrapper.getOrientation(printerId);
    }

    public static Dimension getPhysicalPageSize(int printerId)
    {
        return CSI_JNIWrapper.getPhysicalPageSize(printerId);
    }
    
    public static Rectangle getPrinterPageSize(int printerId)
    {
        return CSI_JNIWrapper.getPrinterPageSize(printerId);
    }

    public static int getPrinterResY(int printerId)
    {
        return CSI_JNIWrapper.getPrinterResY(printerId);
    }

    public static int getPrinterResX(int printerId)
    {
        return CSI_JNIWrapper.getPrinterResX(printerId);
    }

    public static Rectangle getPrintableArea(int printerId)
    {
        return CSI_JNIWrapper.getPrintableArea(printerId);
    }

    public static boolean setOrientation(int printerId, int orientation)
    {
        return CSI_JNIWrapper.setOrientation(printerId, orientation);
    }

    public static void unSelectPrinter(int printerId)
    {
        CSI_JNIWrapper.unSelectPrinter(printerId);
    }

    /**
     * Byte-buffer overload: the buffer and target rectangle go to the wrapper as they are, while
     * the other overload takes a file name and page settings.
     */
    public static void print(int printerId, byte[] buffer, Rectangle rect)
    {
        CSI_JNIWrapper.print(printerId, buffer, rect);
    }

    public static String getTemporaryFile()
    {
        return CSI_JNIWrapper.getTemporaryFile();
    }
    
    public static void beginPrintJob(int printerId, String docName)
    {
        CSI_JNIWrapper.beginPrintJob(printerId, docName);
    }
    
    /**
     * Converts info with toHashtable before the native call, so info must not be null.
     */
    public static void print(String filename, Rectangle pageRect, PrintInfo info)
    {
        CSI_JNIWrapper.print(filename, pageRect, info.toHashtable());
    }
    
    /**
     * Passes the peer object and the paper and orientation ids to the wrapper without checking
     * them.
     */
    public static void setPaperForPrinterJob(Object peerObject, int paperId, int orientationId)
    {
        CSI_JNIWrapper.setPaperForPrinterJob(peerObject, paperId, orientationId);
    }
}
