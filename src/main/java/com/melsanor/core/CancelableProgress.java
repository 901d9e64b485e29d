package com.melsanor.core;

/**
 * A progress display that the user can cancel.
 */
public interface CancelableProgress extends Cancelable
{
}
