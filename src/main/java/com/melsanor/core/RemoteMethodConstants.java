package com.melsanor.core;

/**
 * Marks the classes that make calls to server objects by method name.
 */
public interface RemoteMethodConstants
{
}
