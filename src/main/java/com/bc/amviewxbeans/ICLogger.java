/*
 * Adapts VueLogger to console output plus the native DebugMsg of a VueFileListenerImpl; debug,
 * error and info all go through ShowInfoMsg and ignore the Throwable.
 */
package com.bc.amviewxbeans;

import com.melsanor.util.VueLogger;

public class ICLogger 
	implements VueLogger
{

	// Attributes
	public	String	m_strNativeDLL = null;
	
	public	VueFileListenerImpl		m_Listener = null;

	// Constructor
	public ICLogger(String strNativeDLL) {
		super();

		m_strNativeDLL = strNativeDLL;

		// The listener loads the native library from this path with System.load.
		m_Listener = new VueFileListenerImpl(m_strNativeDLL);
	}

	// Constructor
	public ICLogger() {
		// m_Listener stays null here, so messages reach only the console.
		super();
	}


	public void ShowInfoMsg(String strMessage) {
		System.out.println(strMessage);

		if (m_Listener != null)
			m_Listener.DebugMsg(strMessage);
	}


	@Override
	public void debug(String strMessage, Throwable throwable) {
		ShowInfoMsg(strMessage);
	}


	@Override
	public void error(String strMessage, Throwable throwable) {
		ShowInfoMsg(strMessage);
	}


	@Override
	public void info(String strMessage, Throwable throwable) {
		ShowInfoMsg(strMessage);
	}

}
