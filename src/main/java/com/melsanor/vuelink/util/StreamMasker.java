package com.melsanor.vuelink.util;

/**
 * Hides what is typed on the console: while it runs it keeps writing a backspace and the mask
 * over the input line, so each typed character is overwritten as soon as it is echoed.
 */
public class StreamMasker extends Thread {

	private final String m_mask;

	/**
	 * Volatile so that the stop written by finish in another thread is seen by the loop in run.
	 */
	private volatile boolean m_masking = true;

	/**
	 * @param mask the text written over the typed characters, e.g. "*" or " "
	 */
	public StreamMasker(String mask) {
		m_mask = mask;
		// A daemon, so a masker left running does not keep the JVM alive.
		setDaemon(true);
		setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public void run() {
		while (m_masking) {
			System.out.print("\010" + m_mask);
			System.out.flush();
			try {
				// The 1 ms pause stops the loop from spinning, yet it still overwrites faster than
				// anyone types.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// An interrupt also ends the masking.
				return;
			}
		}
	}

	/**
	 * Stops the masking and waits until the thread has ended.
	 */
	public void finish() {
		m_masking = false;
		try {
			// Once join returns, no more mask is written.
			join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
	}
}
