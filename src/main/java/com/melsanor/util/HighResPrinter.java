package com.melsanor.util;

import com.melsanor.core.RenderOptions;

/**
 * Helper used for high resolution printing.
 */
public class HighResPrinter {

    private static boolean initialized = false;
    
    /**
     * Initializes the high resolution printing native resources
     * with data from the given provider, once.
     * 
     * @param provider the buffer data
     * 
     * @return true if high resolution printing is available
     */
    public static boolean initHighResPrint(BytesProvider provider)
    {
        // After one success the call returns true without calling init again. A failed init is
        // retried on the next call. The flag is not synchronized.
        if (initialized)
            return true;
        
        initialized = HighResPrint.init(provider);
        return initialized;
    }

    /**
     * Passes straight through to native rendering, with no check that initHighResPrint succeeded.
     */
    public static byte[] render(RenderOptions renderOpts, byte[] vectData, boolean ppmFaceted) {
        return CSI_JNIWrapper.render(renderOpts, vectData, ppmFaceted);
    }
    
    
    /**
     * Same as render with ppmFaceted set to false.
     * 
     * @param renderOpts Rendering options to pass to CSI_JNIWrapper
     * @param vectData Data to pass on to CSI_JNIWrapper
     * @return rendered image
     */
    public static byte[] renderWithDefaults(RenderOptions renderOpts, byte[] vectData) {
        return render(renderOpts, vectData, false);
    }
    
    /** @see HighResPrint#getRequiredLibrary()
     */
    public static String getRequiredLibrary()
    {
      return HighResPrint.getRequiredLibrary();
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
