/*
 * Applet that shows one document in a VueBean at page-size extents. init overlays any supplied
 * applet parameters on the defaults, connects the bean's server control to the host and opens a
 * session. It then registers for view events, loads the file and sets the view to the file's page
 * size. A failure in the session or file steps ends init before the bean is added to the layout.
 * The first view event with code 3011 applies page-size extents once more, and when ALLOWZOOM is
 * "true" a right click restores them; destroy closes the session.
 */
package com.melsanor.vuebean.applet;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class ThumbnailApplet
  extends Applet
  implements VueViewListener, MouseListener
{
	/**
	 * Each value field holds a default that init overwrites when the matching parameter is
	 * present; all values stay strings.
	 */
	private String useProxy = "false";
	private final String USEPROXY_PARAM = "USEPROXY";
	private String verbose = "false";
	private final String VERBOSE_PARAM = "VERBOSE";
	private String rmiHost = "localhost";
	private final String RMIHOST_PARAM = "RMIHOST";
	private String fileName = "";
	private final String FILENAME_PARAM = "FILENAME";
	private String userName = "guest";
	private final String USERNAME_PARAM = "USERNAME";
	private String allowZoom = "false";
	private final String ALLOWZOOM_PARAM = "ALLOWZOOM";
	private String format = "AUTO";
	private final String FORMAT_PARAM = "FORMAT";

	private VueBean vueBean = null;
	private PAN_CtlRange pageSize = null;
	/**
	 * Makes the view-event handler reset the extents only once.
	 */
	private boolean initialExtentsSet = false;

	public ThumbnailApplet()
	{
	}

	public String getAppletInfo()
	{
		return "Thumbnail Sample Applet. (c) Acme Viewer Corp. 2000";
	}

	public synchronized void init()
	{
		String param = null;

		// An absent parameter keeps the default.
		if ((param = getParameter(USEPROXY_PARAM)) != null)
		{
			useProxy = param;
		}
		if ((param = getParameter(VERBOSE_PARAM)) != null)
		{
			verbose = param;
		}
		if ((param = getParameter(RMIHOST_PARAM)) != null)
		{
			rmiHost = param;
		}
		if ((param = getParameter(FILENAME_PARAM)) != null)
		{
			fileName = param;
		}
		if ((param = getParameter(USERNAME_PARAM)) != null)
		{
			userName = param;
		}
		if ((param = getParameter(ALLOWZOOM_PARAM)) != null)
		{
			allowZoom = param;
		}
		if ((param = getParameter(FORMAT_PARAM)) != null)
		{
			format = param;
		}
		Messages.setVerbosity(verbose);
		// The bean is created with the format string, AUTO unless given.
		vueBean = new VueBean(format);
		//set preferences
		try
		{
			vueBean.getServerControl().setHost(rmiHost);
			vueBean.getServerControl().connect();
			vueBean.getServerControl().setUser(userName);
			//open new session
			vueBean.getServerControl().sessionOpen();

		}
		catch (Exception e)
		{
			// Returning here skips adding the bean, so the applet shows no view.
			Messages.msg("Initialization failed.", e);
			return;
		}
		// listen to view events so the initial extents can be applied
		vueBean.getVueEventBroadcaster().addViewListener(this);

		try
		{
			vueBean.setFile(fileName);
		}
		catch (Exception ex)
		{
			Messages.msg("setFile failed", ex);
			return;
		}

		// Right-click reset is enabled only when the parameter equals "true" exactly, case
		// included.
		if (allowZoom.compareTo("true") == 0)
		{
			vueBean.addMouseListener(this);
		}

		// The initial page size is kept.
		pageSize = vueBean.getFileInfo().getPageSize();
		//simulate fit-to-page view
		vueBean.setViewExtents(pageSize);
		// The bean fills the whole applet.
		setLayout(new BorderLayout());
		add("Center", vueBean);

	}

	public String[][] getParameterInfo()
	{
		return new String[][]
		{
			{
			USEPROXY_PARAM, "String", "Use proxy settings"}
			,
			{
			VERBOSE_PARAM, "String", "Verbose output"}
			,
			{
			RMIHOST_PARAM, "String", "Host name of the RMI server"}
			,
			{
			FILENAME_PARAM, "String", "URL of document to view"}
			,
			{
			USERNAME_PARAM, "String", "User name"}
			,
			{
			ALLOWZOOM_PARAM, "String", "Allow zoom operations"}
			,
			{
			FORMAT_PARAM, "String", "Format used to render image"}
		};
	}

	/**
	 * Closes the server session; the bean reference is cleared only if closing succeeds.
	 */
	public synchronized void destroy()
	{
		try
		{
			//close session
			vueBean.getServerControl().sessionClose();
			vueBean = null;
		}
		catch (Exception ex)
		{
			Messages.error("Failed to close session.", ex);
		}
		System.gc();
	}

	public synchronized void stop()
	{

	}

	public void openFile(String newFile)
	{
		// Loads another file into the same bean and session and requests a repaint, leaving view
		// extents as they are.
		vueBean.setFile(newFile);
		repaint();
	}

	public void onViewEvent(VueEvent inEvent)
	{
		// Only the first event with this code resets the view to the page size; initialExtentsSet
		// makes later ones do nothing.
		if ( inEvent.getEvent() == 3011 &&
		     !initialExtentsSet )
		{
			vueBean.setViewExtents(vueBean.getFileInfo().getPageSize());
			initialExtentsSet = true;
		}
	}

	//MouseListener inplementation.
	public void mouseClicked(MouseEvent inEvent)
	{
	}

	public void mouseEntered(MouseEvent inEvent)
	{
	}

	public void mouseExited(MouseEvent inEvent)
	{
	}

	/**
	 * Ignores events already consumed by other listeners. A right-click resets the view to the
	 * file's page size.
	 */
	public void mousePressed(MouseEvent inEvent)
	{
		if (inEvent.isConsumed())
			return;
		if (Util.isRightButtonPressed(inEvent) &&
			vueBean != null)
		{
			if (vueBean != null && vueBean.getFileInfo() != null)
				vueBean.setViewExtents(vueBean.getFileInfo().getPageSize());
		}
	}

	public void mouseReleased(MouseEvent inEvent)
	{
	}

}
