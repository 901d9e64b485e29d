package com.bc.amviewxbeans;

import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;

/**
 * Handles viewer file events, logs them through the wrapper and forwards them to the native owner
 * handle.
 */
public class VueFileListenerImpl 
	implements VueFileListener {


	// Attributes
	static String m_strDLLPath = null;

	private long		m_lOwner = 0;
	public	int 		m_nViewerID = 0;
	public	JVueWrapper m_jVueWrapper = null;

	public	int			m_nCounter = 0;


	// Constructor
	public VueFileListenerImpl(String strPath) {
		super();

		// The path is static and shared, so the last instance created sets it for all instances.
		m_strDLLPath = strPath;

		// Load JNI library
		System.load(m_strDLLPath);
	}


	public void	SetOwner(long lOwner) {
		m_lOwner = lOwner;
	}

	public void	SetWrapper(JVueWrapper jVueWrapper) {
		m_jVueWrapper = jVueWrapper;
	}

	public	void	SetViewerID(int nID) {
		m_nViewerID = nID;
	}

	// Native methods
	native public void NotifyOwner(long lOwner, VueEvent vueEvent);
	native public void DebugMsg(String strMessage);


	// Methods implementation
	public void onFileEvent(VueEvent vueEvent) {

		// The wrapper is dereferenced here before the null checks below, so SetWrapper must be
		// called before any event arrives.
		m_jVueWrapper.ShowInfoMsg("onFileEvent " + vueEvent.getEventName() +
				" " + vueEvent.getEvent() + " " + vueEvent.getType());

		Object	param = vueEvent.getParameter();
		if (param != null) {
			m_jVueWrapper.ShowInfoMsg("Parm - " + param.toString() + "Class " + param.getClass().getName());
		}

		// Get event
		int	nEvent = vueEvent.getEvent();

		// Notify owner about all events except 18 and 12
		if (18 != nEvent && 12 != nEvent) {			
			NotifyOwner(m_lOwner, vueEvent);
		}

		if (12 == nEvent)
			NotifyOwner(m_lOwner, vueEvent);


		switch(nEvent) {
			case 6:
			case 19:
				// Log page number
				m_jVueWrapper.ShowInfoMsg("Set page number " + m_jVueWrapper.m_VueBean.getPage());
				break;

			case 9:
				// Get percent and update file loaded
				// the param is a string that is the percent of progress that has been loaded
				Object	objParam = vueEvent.getParameter();
				if (objParam != null) {
					String strParam = objParam.toString();
					// Only an exact "100" marks the file as loaded. Lower progress values are
					// ignored.
					if (strParam.equals("100")) {
						m_jVueWrapper.m_lPercentLoaded = 100;
						m_jVueWrapper.ShowInfoMsg("File Loaded 100%");
					}
				}
				break;

			case 16:
				m_jVueWrapper.CloseOldDialogs();			
				break;

			// Hotspot events
			case 872:
			case 873:
				if (m_jVueWrapper != null)				
					m_jVueWrapper.OnHotspotEvent(nEvent);					
				break;


			case 802:		// Print options selected
				m_jVueWrapper.ShowPrintOptionsDialog();
				break;



			case 779:
				if (m_jVueWrapper != null) {
					// Set hotspots visible or invisible
					m_jVueWrapper.ShowInfoMsg("onFileEvent 779 - ToggleShowHotspotsImpl");
					m_jVueWrapper.ToggleShowHotspotsImpl();
				}
				break;

			// Forward event to the owner
			case 18:
				if (m_jVueWrapper != null) {
					NotifyOwner(m_lOwner, vueEvent);
				}
				break;

			default:
				break;
		}

	}

}
