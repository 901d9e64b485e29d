package com.melsanor.jvueserver;

/**
 * Generic interface that describes an object that can be remotely referenced.
 *
 */
public interface RemoteObject
{
}
