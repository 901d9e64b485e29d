package com.bc.amviewxbeans;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.jvue.JVueApp;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.dialogs.BCPrintOptionsDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.hotspot.HotSpotManagerEx;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The viewer as a native host embeds it. The host creates the wrapper with the path of its JNI
 * library and its own handle, sets the start parameters and calls init; once the viewer frame is
 * up, the viewer's file events and the add-on actions' events (777 from the edit-markup action,
 * 800 and 801 from the print options dialog) reach the host through the library's NotifyOwner,
 * and log messages through its DebugMsg. Events the wrapper acts on itself are passed on by
 * VueFileListenerImpl: 779 toggles the hotspots, 802 opens the print options, 872 and 873 drive
 * the hotspot editor, 16 closes the print options of the closed file.
 * <p>
 * The host also hands in its hotspots (SetHotspots), edits the manual ones
 * (StartEditHotspots/StopEditHotspots) and sets the watermark and force-to-black settings the
 * print dialogs read.
 */
public class JVueWrapper extends JVueApp implements VueMarkupListener, VueViewListener
{
	/** Event of the edit-markup action (type 3), passed on to the host. */
	private static final int EVENT_EDIT_MARKUP = 777;
	/** View event sent when the view has been painted. */
	private static final int EVENT_END_PAINT = 3011;

	/**
	 * Set in onInitDone. Methods that use it check for null, because it is null before init.
	 */
	public VueBean m_VueBean = null;
	/** Load progress of the current file; 100 once it is loaded. */
	public long m_lPercentLoaded = 0;
	/** Printing forces every colour to black; the print options dialog applies it in DoPrint. */
	public boolean m_fForceInBlack = false;
	/** Watermark and headers for printing, or null for none. */
	public WatermarkHandler m_Watermarks = null;
	/** Print settings saved by the last OK of the print options dialog, for the host to keep. */
	public WIN_INIENTRY[] m_PrintProfile = null;
	public ICLogger m_Logger = null;
	public HotSpotsHandler m_HotSpotsHandler = new HotSpotsHandler();
	/** The editor while the host edits the manual hotspots, else null. */
	public HotSpotEditor m_HotSpotEditor = null;

	/**
	 * The host's handle, sent back with every notification.
	 */
	private long m_lOwner = 0;
	private boolean m_fShowHotspots = false;
	/**
	 * Held only while show runs, so CloseOldDialogs can reach the open dialog. It is cleared when
	 * show returns.
	 */
	private BCPrintOptionsDialog m_PrintOptionsDialog = null;
	private final MouseAdapter m_EditorMouse = new EditorMouse();

	/**
	 * Loads the host's JNI library and routes the viewer's log to it.
	 *
	 * @param strNativeDLL full path of the host's JNI library
	 * @param lOwner the host's handle, passed back with every notification
	 */
	public JVueWrapper(String strNativeDLL, long lOwner)
	{
		// The host hands its parameters to init, as the standalone start does.
		super(true, true);
		m_lOwner = lOwner;
		// The logger must exist before anything calls ShowInfoMsg, which relies on it.
		m_Logger = new ICLogger(strNativeDLL);
		// The listener needs both the handle and this wrapper to pass events back to the host and
		// to the wrapper.
		m_Logger.m_Listener.SetOwner(lOwner);
		m_Logger.m_Listener.SetWrapper(this);
		// From here on, both the viewer's output and its error messages go to the host's library.
		Messages.setOutLogger(m_Logger);
		Messages.setErrLogger(m_Logger);
	}

	public void ShowInfoMsg(String strMessage)
	{
		m_Logger.ShowInfoMsg(strMessage);
	}

	public void NotifyOwner(VueEvent vueEvent)
	{
		m_Logger.m_Listener.NotifyOwner(m_lOwner, vueEvent);
	}

	/**
	 * The frame is up: listens to the active view and installs the add-on's hotspot manager in
	 * place of the frame's own.
	 */
	@Override
	public void onInitDone()
	{
		// The base class must finish first, so the active bean and the frame exist.
		super.onInitDone();
		m_VueBean = getActiveVueBean();
		VueFrame frame = GetVueFrame();
		if (m_VueBean == null || frame == null)
		{
			ShowInfoMsg("onInitDone: no viewer");
			return;
		}
		VueEventBroadcaster broadcaster = m_VueBean.getVueEventBroadcaster();
		// The file listener is the logger's listener, which forwards file events to the host.
		broadcaster.addFileListener(m_Logger.m_Listener);
		broadcaster.addMarkupListener(this);
		broadcaster.addViewListener(this);
		// This replaces the frame's own hotspot manager. It is done only when both the bean and
		// the frame are present.
		frame.setFrameProperty("HOTSPOT_MANAGER", new HotSpotManagerEx(frame, m_VueBean));
	}

	/**
	 * Returns the main viewer frame of this wrapper, or null before init has built it.
	 */
	public VueFrame GetVueFrame()
	{
		Frame[] frames = Frame.getFrames();
		// All frames in the process are scanned. Matching getApp() == this tells apart the frames
		// of several wrappers, and frames with a parent frame are skipped.
		for (int i = 0; i < frames.length; i++)
		{
			if (frames[i] instanceof VueFrame)
			{
				VueFrame frame = (VueFrame) frames[i];
				if (frame.getApp() == this && frame.getParentFrame() == null)
					return frame;
			}
		}
		return null;
	}

	@Override
	public void onMarkupEvent(VueEvent vueEvent)
	{
		// Only the edit-markup event goes to the host. Other markup events are dropped.
		if (vueEvent.getEvent() == EVENT_EDIT_MARKUP)
			NotifyOwner(vueEvent);
	}

	/**
	 * After each paint the shown hotspots are drawn again, and the editor rebuilds its images.
	 */
	@Override
	public void onViewEvent(VueEvent vueEvent)
	{
		if (vueEvent.getEvent() != EVENT_END_PAINT)
			return;
		// While editing, the editor redraws its own images, and the handler's hotspots are not
		// redrawn.
		if (m_HotSpotEditor != null)
		{
			m_HotSpotEditor.OnViewCompleted();
		}
		else if (m_fShowHotspots)
		{
			// The hotspots are marked as not drawn first, since the paint has just covered them.
			m_HotSpotsHandler.SetNotDrawn();
			m_HotSpotsHandler.UpdateHotspots(null);
		}
	}

	/**
	 * Replaces the hotspots with those of the host's hotspot XML (TagListManual and TagList).
	 *
	 * @return false when the XML could not be read
	 */
	public boolean SetHotspots(String strXml)
	{
		// The XML string is read as UTF-8 bytes.
		return m_HotSpotsHandler.Init(new ByteArrayInputStream(strXml.getBytes(StandardCharsets.UTF_8)), m_VueBean);
	}

	/**
	 * Shows the hotspots when hidden and hides them when shown (event 779).
	 */
	public void ToggleShowHotspotsImpl()
	{
		// The flag and the handler's visibility must change together. onViewEvent reads the flag
		// to decide whether to redraw.
		m_fShowHotspots = !m_fShowHotspots;
		m_HotSpotsHandler.SetVisible(m_fShowHotspots);
		m_HotSpotsHandler.UpdateHotspots(null);
	}

	/**
	 * Passes a hotspot event (871 select, 872 draw, 873 delete) to the editor while one is open.
	 */
	public void OnHotspotEvent(int nEvent)
	{
		ShowInfoMsg("OnHotspotEvent " + nEvent);
		if (m_HotSpotEditor != null)
			m_HotSpotEditor.OnHSEvent(nEvent);
	}

	/**
	 * Starts editing copies of the manual hotspots; the editor takes the view's mouse events from
	 * the default tool (its zoom box) until editing stops.
	 */
	public void StartEditHotspots()
	{
		// A second start while editing is ignored, and so is a start before init has set the bean.
		if (m_HotSpotEditor != null || m_VueBean == null)
			return;
		m_HotSpotEditor = new HotSpotEditor(m_VueBean);
		m_HotSpotEditor.SetOwner(this);
		m_HotSpotEditor.SetHotspotsList(m_HotSpotsHandler.m_HotSpotsList);
		// The same adapter serves as both the mouse and the motion listener. StopEditHotspots
		// removes both.
		m_VueBean.getMouseToolManager().setMouseListener(VueMouseToolManager.DEFAULT_LAYER, m_EditorMouse);
		m_VueBean.getMouseToolManager().setMouseMotionListener(VueMouseToolManager.DEFAULT_LAYER, m_EditorMouse);
		m_HotSpotEditor.FullUpdate();
	}

	/**
	 * Ends editing. With fApply the edited hotspots replace the manual ones of the handler.
	 *
	 * @return the editor's state: HotSpotEditor.REG_UNCHANGED, or RED_DIRTY with RED_EMPTY when
	 * no hotspot is left
	 */
	public int StopEditHotspots(boolean fApply)
	{
		HotSpotEditor editor = m_HotSpotEditor;
		if (editor == null)
			return HotSpotEditor.REG_UNCHANGED;
		// The field is cleared first, so mouse and view events stop reaching the editor while it
		// is torn down.
		m_HotSpotEditor = null;
		editor.m_Timer.stop();
		m_VueBean.getMouseToolManager().removeMouseListener(VueMouseToolManager.DEFAULT_LAYER, m_EditorMouse);
		m_VueBean.getMouseToolManager().removeMouseMotionListener(VueMouseToolManager.DEFAULT_LAYER, m_EditorMouse);
		m_VueBean.removeComponentListener(editor);
		m_VueBean.setCursor(editor.m_cursorDefault);
		if (fApply)
		{
			// Only hotspots that are not manual are carried over from the old list. The editor's
			// hotspots then take the place of the manual ones.
			ArrayList<HotSpotHolder> lstOld = m_HotSpotsHandler.m_HotSpotsList;
			m_HotSpotsHandler.ClearHotspots();
			for (Iterator<HotSpotHolder> it = (lstOld != null) ? lstOld.iterator() : null; it != null && it.hasNext();)
			{
				HotSpotHolder pHolder = it.next();
				if (!pHolder.m_fManual)
					m_HotSpotsHandler.AddHolder(pHolder);
			}
			for (int i = 0; i < editor.m_arrHotSpots.size(); i++)
				m_HotSpotsHandler.AddHolder(editor.m_arrHotSpots.get(i));
			// Visibility is reapplied so the new holders follow the current show setting.
			m_HotSpotsHandler.SetVisible(m_fShowHotspots);
		}
		m_VueBean.repaint();
		// The state is read from the local reference, which stays valid after the field is
		// cleared.
		return editor.m_nEditState;
	}

	/**
	 * Opens the print options dialog on the viewer's print settings (event 802). The dialog tells
	 * the host with event 800 when it closes.
	 */
	public void ShowPrintOptionsDialog()
	{
		VueFrame frame = GetVueFrame();
		if (frame == null || m_VueBean == null)
			return;
		PrintProperties props = new PrintProperties();
		props.setProfile(frame.getProfile());
		// Without a printer in the profile, the view's printer is the starting point.
		if (props.getOptions().getPrinter().equals(""))
		{
			// The printer query gets a copy of the properties, so it cannot change the ones handed
			// to the dialog.
			PrintProperties printer = frame.getVueController().getPrinter(m_VueBean, new PrintProperties(props)).getPrintProperties();
			props.getOptions().setPrinter(printer.getOptions().getPrinter());
			props.getOptions().setPaper(printer.getOptions().getPaperSize(), printer.getOptions().getPaperDimensions(), printer.getOptions().getPaperSizeString());
		}
		m_PrintOptionsDialog = new BCPrintOptionsDialog(frame, m_VueBean, this);
		m_PrintOptionsDialog.construct();
		m_PrintOptionsDialog.applyFileInfo(m_VueBean.getFileInfo());
		m_PrintOptionsDialog.setPrintProperties(props);
		m_PrintOptionsDialog.show();
		// Set back to null when show returns, so CloseOldDialogs then has nothing to close.
		m_PrintOptionsDialog = null;
	}

	/**
	 * Keeps the print settings of the print options dialog's OK for the host.
	 */
	public void UpdateProfile(WIN_INIENTRY[] profile)
	{
		m_PrintProfile = profile;
	}

	/**
	 * Closes the dialogs opened for the file that was closed (event 16).
	 */
	public void CloseOldDialogs()
	{
		// The field is taken and cleared before close, so a second call does nothing.
		BCPrintOptionsDialog dialog = m_PrintOptionsDialog;
		m_PrintOptionsDialog = null;
		if (dialog != null)
			dialog.close();
	}

	/**
	 * Ends the editing of markup entities before the host saves the markups after event 777.
	 */
	public void PrepareSaveRedlines()
	{
		if (m_VueBean != null && m_VueBean.getMarkupBean() != null)
			m_VueBean.getMarkupBean().selectionClear();
	}

	/**
	 * Hands the left mouse button and the pointer moves in the view to the hotspot editor.
	 */
	private class EditorMouse extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent me)
		{
			// Only the left button drives the editor. Other buttons are ignored.
			if (m_HotSpotEditor != null && me.getButton() == MouseEvent.BUTTON1)
				m_HotSpotEditor.OnMouseLButtonDown(me);
		}

		@Override
		public void mouseReleased(MouseEvent me)
		{
			if (m_HotSpotEditor != null && me.getButton() == MouseEvent.BUTTON1)
				m_HotSpotEditor.OnMouseReleased(me);
		}

		@Override
		public void mouseMoved(MouseEvent me)
		{
			// Plain moves and drags are handled alike.
			if (m_HotSpotEditor != null)
				m_HotSpotEditor.OnMouseMove(me);
		}

		@Override
		public void mouseDragged(MouseEvent me)
		{
			if (m_HotSpotEditor != null)
				m_HotSpotEditor.OnMouseMove(me);
		}
	}
}
