package com.melsanor.gui.swing;

import com.melsanor.gui.CChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Change listener adapter used as an internal class so as not to expose swing listeners to clients
 */
class ChangeListenerAdapter implements ChangeListener {

	/**
	 * Held as given; a null listener fails only when an event arrives.
	 */
	private CChangeListener listener;
	
	ChangeListenerAdapter(CChangeListener l) {
		listener = l;
	}

	/**
	 * Method used as an marshaller between CChangeListener listeners and ChangeListeners.
	 * @param e the event.
	 */
	public void stateChanged(ChangeEvent e) {
		// The Swing event is passed on unchanged.
		listener.stateChanged(e);
	}
	
	public CChangeListener getListener() {
		return listener;
	}
}
