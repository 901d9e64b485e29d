package com.melsanor.util;

/**
 * Receives the output of {@link Messages}. Normal and debug output go to the out logger, errors to
 * the err logger; the throwable may be null.
 */
public interface VueLogger
{
    void debug(String message, Throwable throwable);

    void info(String message, Throwable throwable);

    void error(String message, Throwable throwable);
}
