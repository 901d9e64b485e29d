/*
 * Keeps the JogAmp native loader from loading libraries itself: the constructor disables loading
 * and installs this object as the loading action, and both loadLibrary methods only record names
 * as loaded.
 */
package com.melsanor.model;

import com.jogamp.common.jvm.JNILibLoaderBase;

/**
 * Loading action that only marks native libraries as loaded, without loading them.
 */
class NativeLibraryLoader implements JNILibLoaderBase.LoaderAction {

  public NativeLibraryLoader() {
    JNILibLoaderBase.disableLoading();
    JNILibLoaderBase.setLoadingAction(this);
  }

  public boolean loadLibrary(String libName,
                             boolean ignoreError,
                             ClassLoader cl) {
    // Reports success whatever ignoreError says, and recording a name twice is avoided by the
    // isLoaded test.
    if (!JNILibLoaderBase.isLoaded(libName)) {
      JNILibLoaderBase.addLoaded(libName);
    }
    return true;
  }

  public void loadLibrary(String libName,
                          String[] preload,
                          boolean ignoreError,
                          ClassLoader cl) {
    // Preload names are recorded before the main name and skipped entirely when the main name is
    // already recorded; a null preload array is allowed.
    if (!JNILibLoaderBase.isLoaded(libName)) {
      for (int i = 0; preload != null && i < preload.length; i++) {
        loadLibrary(preload[i], ignoreError, cl);
      }
      loadLibrary(libName, false, cl);
    }
  }
}
