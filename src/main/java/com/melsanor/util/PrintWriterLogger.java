package com.melsanor.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Writes every message as one line to a stream, followed by the stack trace of the throwable when
 * there is one. All levels look the same.
 */
public class PrintWriterLogger implements VueLogger
{
    private final PrintWriter writer;

    public PrintWriterLogger(PrintStream stream)
    {
        // Autoflush pushes out each println, but a stack trace ends without one, so print flushes
        // again at the end.
        writer = new PrintWriter(stream, true);
    }

    public void debug(String message, Throwable throwable)
    {
        print(message, throwable);
    }

    public void info(String message, Throwable throwable)
    {
        print(message, throwable);
    }

    public void error(String message, Throwable throwable)
    {
        print(message, throwable);
    }

    /**
     * Synchronized so that a message and its stack trace from two threads never interleave.
     */
    private synchronized void print(String message, Throwable throwable)
    {
        writer.println(message);
        if (throwable != null)
            throwable.printStackTrace(writer);
        writer.flush();
    }
}
