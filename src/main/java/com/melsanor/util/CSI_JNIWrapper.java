package com.melsanor.util;

import com.melsanor.core.RenderOptions;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * The calls into the client's native library (jvnative, Windows): printing through the printer
 * driver, GDI+ rendering and desktop composition. The library is loaded by
 * {@link HighResPrint#init(BytesProvider)} before any of these is called.
 */
public class CSI_JNIWrapper
{
    /**
     * The options string is handed to the native side unchanged.
     */
    public static native boolean initGdiPlus(String options);

    /**
     * @return the id of the printer the options select, for the other printer calls
     */
    public static native int selectPrinter(Hashtable options);

    /**
     * Takes an id that selectPrinter returned.
     */
    public static native void unSelectPrinter(int printerId);

    public static native String getPrinterName(int printerId);

    /**
     * The printer calls from here down take an id from selectPrinter.
     */
    public static native int getPaperSize(int printerId);

    public static native int getOrientation(int printerId);

    public static native boolean setOrientation(int printerId, int orientation);

    public static native Dimension getPhysicalPageSize(int printerId);

    public static native Rectangle getPrinterPageSize(int printerId);

    public static native Rectangle getPrintableArea(int printerId);

    public static native int getPrinterResX(int printerId);

    public static native int getPrinterResY(int printerId);

    /**
     * Opens a print job on the selected printer under the given document name.
     */
    public static native void beginPrintJob(int printerId, String docName);

    /**
     * Prints an image buffer into the rectangle of the page.
     */
    public static native void print(int printerId, byte[] buffer, Rectangle rect);

    /**
     * Prints a metafile with the print options.
     */
    public static native void print(String fileName, Rectangle pageRect, Hashtable printInfo);

    /**
     * Returns the name the native side gives for a temporary file.
     */
    public static native String getTemporaryFile();

    public static native void setPaperForPrinterJob(Object peerObject, int paperId, int orientationId);

    /**
     * Renders vector data as an image.
     */
    public static native byte[] render(RenderOptions renderOptions, byte[] vectorData, boolean ppmFaceted);

    /**
     * Reports whether desktop composition is on; enableDesktopComposition switches it.
     */
    public static native boolean isDesktopCompositionEnabled();

    public static native void enableDesktopComposition(boolean enable);
}
