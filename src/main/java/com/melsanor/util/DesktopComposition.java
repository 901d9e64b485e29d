package com.melsanor.util;

public class DesktopComposition
{

  public static boolean isDesktopCompositionEnabled()
  {
    return CSI_JNIWrapper.isDesktopCompositionEnabled();
  }

  /**
   * Both calls go straight to the native wrapper.
   */
  public static void setDesktopComposition(boolean enable)
  {
    CSI_JNIWrapper.enableDesktopComposition(enable);
  }

  /**
   * Initializes the Windows high resolution printing native resources
   * with data from the given provider.
   * 
   * @param provider the buffer data
   * 
   * @return true if high resolution printing is available
   */
  public static boolean initHighResPrint(BytesProvider provider)
  {
    // High-resolution printing is only attempted on Windows. Elsewhere this returns false without
    // loading anything.
    if (JavaVendor.isWindows())
    {
      return HighResPrint.init(provider);
    }
    return false;
  }

  /** @see HighResPrint#getRequiredLibrary()
   */
  public static String getRequiredLibrary()
  {
    return HighResPrint.getRequiredLibrary();
  }
}
