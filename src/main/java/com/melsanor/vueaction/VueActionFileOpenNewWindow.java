package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

/**
 * Opens a file on the file server in a new window.
 * 
 */
public class VueActionFileOpenNewWindow extends VueActionFileOpen {

	private static final String[] newWindowMenuKeys = { "FILE_OPEN_URL_NEW_WINDOW" };

	/**
	 * no-relationship constructor
	 */
	public VueActionFileOpenNewWindow() {
		// Labels are null, so only the key names this menu entry.
		super(newWindowMenuKeys, null);
	}

	/**
	 * Displays the doc asynchronously in a new VueFrame
	 * 
	 * @param did
	 *            DocID of doc to show
	 */
	protected void showFile(final DocID did) {
		final VueBean bean = getPerformer();
		// The bean is marked as opening until the job finishes; the finally block restores idle
		// even when frame creation fails.
		bean.setState("STATE_OPENING", "CLIENT_IDLE");
		final VueFrame frame = getFrame();
		bean.getRootJobGroup().add(new Job("Open file in new window") {
			public void doWork() {
				try {
					new VueFrame(frame, did);
				} catch (Exception e) {
					Messages.error("Exception creating new frame ", e);
				} finally {
					bean.setState("CLIENT_IDLE", "STATE_OPENING");
				}
			}
		});
	}

}
