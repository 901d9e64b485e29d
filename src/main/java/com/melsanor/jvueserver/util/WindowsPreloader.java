package com.melsanor.jvueserver.util;

/**
 * Preloader for Windows: loads the native WindowsLauncher library and initializes it.
 */
public class WindowsPreloader implements Preloader {

    @Override
    public void load(final JVueSettings settings) throws Exception {
        try {
            // Failures are only printed, so startup continues without the native launcher.
            System.loadLibrary("WindowsLauncher");
            init();
        } catch (final Throwable t) {
            t.printStackTrace(System.out);
        }
    }

    public native void init();
}
