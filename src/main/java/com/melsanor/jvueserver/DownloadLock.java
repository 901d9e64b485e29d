/*
 * Serializable holder of a last time and last size, both starting at zero.
 */
package com.melsanor.jvueserver;

import java.io.Serializable;

class DownloadLock implements Serializable
{

	long lastTime;
	long lastSize;

	public DownloadLock()
	{
		lastTime = 0;
		lastSize = 0;
	}
}
