package com.melsanor.util;

/**
 * The server files the client's views need: the native library that renders metafiles, which is
 * downloaded from the server and loaded when a metafile view is made.
 */
public class ServerConfig
{
    /**
     * @return the name of the native library on the server
     */
    public static String getCurrentFile()
    {
        return HighResPrinter.getRequiredLibrary();
    }

    /**
     * Loads the native library from the bytes the loader downloads, once.
     */
    public static void setFileLoader(BytesProvider loader)
    {
        if (!HighResPrinter.initHighResPrint(loader))
            Messages.debugMsg("Native metafile rendering not available");
    }
}
