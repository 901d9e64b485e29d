package com.bc.amviewxbeans;

import com.melsanor.core.ConvertOptions;
import com.melsanor.vueframe.VueFrame;

/**
 * Converts the open document for the host. Convert hands the options and this object to the
 * viewer frame (frame properties "ConvertOptions" and "ConvertOwner") and runs the add-on's
 * BCActionFileConvert action, which reports its steps through ShowInfoMsg and sets
 * m_nPrintState to 2 once the convert job has started.
 */
public class BC_AVRender
{
	/** Name of the add-on action that runs the conversion. */
	private static final String CONVERT_ACTION = "BCActionFileConvert";

	/** 0 before any conversion, 1 while the conversion is being started, 2 once it has started. */
	public int m_nPrintState = 0;

	private JVueWrapper m_pOwner = null;

	public BC_AVRender(JVueWrapper owner)
	{
		m_pOwner = owner;
	}

	public void ShowInfoMsg(String strMessage)
	{
		if (m_pOwner != null)
			m_pOwner.ShowInfoMsg("BC_AVRender:" + strMessage);
		else
			System.out.println("BC_AVRender:" + strMessage);
	}

	/**
	 * Starts converting the document of the owner's viewer with the given options.
	 *
	 * @return false when the viewer frame is not up
	 */
	public boolean Convert(ConvertOptions options)
	{
		// The frame is looked up on every call, so a conversion can start only after the host's
		// init has built it.
		VueFrame frame = m_pOwner.GetVueFrame();
		if (frame == null)
			return false;
		// If the action never starts the job, the state stays at 1 rather than going back to 0.
		m_nPrintState = 1;
		// Both frame properties must be set before invokeAction, because the action reads them
		// from the frame.
		frame.setFrameProperty("ConvertOptions", options);
		frame.setFrameProperty("ConvertOwner", this);
		m_pOwner.invokeAction(CONVERT_ACTION, null);
		// true only means the action was invoked. m_nPrintState tells whether the job has started.
		return true;
	}
}
