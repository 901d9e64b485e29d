/*
 * Hosts the 3D measurement pages and ties them to the markup bean through one lazily created
 * MeasurePointFilter. open, page changes through stateChanged, and a switch to action mode 'D' all
 * call configureSnapping, which points the filter at the selected page's snap tool and markup
 * class. Action mode changes can clear the current page, the minimum-distance page feeds its
 * result back through the filter's point listener, and close detaches the snap tool and drops the
 * filter so the next configuration starts a new one.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MeasureProfile;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupModeProvider;
import com.melsanor.markupbean.PointListener;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.smaction.dialogs.MeasureAnglePage;
import com.melsanor.smaction.dialogs.MeasureArcPage;
import com.melsanor.smaction.dialogs.MeasureDialog;
import com.melsanor.smaction.dialogs.MeasureDistancePage;
import com.melsanor.smaction.dialogs.MeasurePage;
import com.melsanor.smaction.dialogs.MeasurePointToPointPage;
import com.melsanor.smaction.dialogs.MinDistanceListener;
import com.melsanor.smaction.dialogs.MinDistancePage;
import com.melsanor.smaction.dialogs.VertexCoordinatesPage;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Units;

import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.EventObject;

public class MeasurementEntitiesDialog extends MeasureDialog implements MarkupModeProvider, MinDistanceListener
{
	/**
	 * Null until configureSnapping first runs and again after close.
	 */
	private MeasurePointFilter snapSession;
	
	public MeasurementEntitiesDialog(Window parent)
	{
		super(parent, "MEASUREMENT_ENTITIES");
	}
	
	@Override
	protected MeasurePage[] createPages()
	{
		boolean pointToPointPageVisible = getPerformer().getProfile().getBoolean("Options", "SHOW_POINTOPOINT_PAGE", false);
		
		// Page order fixes the index mapping used by getMarkupClassName: distance, angle, arc,
		// minimum distance, vertex coordinates, then the optional point-to-point page at index 5.
		MeasurePage[] pages = new MeasurePage[pointToPointPageVisible ? 6 : 5];
		int index = 0;
		pages[index++] = new MeasureDistancePage(this);
		pages[index++] = new MeasureAnglePage(this);
		pages[index++] = new MeasureArcPage(this);
		MinDistancePage minDistance = new MinDistancePage(this);
		// The dialog registers itself so computed minimum distances reach onMinDistanceComputed.
		minDistance.setClbSupported(false);
		minDistance.addMinDistanceListener(this);
		pages[index++] = minDistance;
		pages[index++] = new VertexCoordinatesPage(this);
		
		if(pointToPointPageVisible)
		{
			pages[index++] = new MeasurePointToPointPage(this);
		}
		return pages;
	}

	public void refreshSnapping(boolean test)
	{
		configureSnapping();
	}
	
	public boolean isSnapAllowed()
	{
		return true;
	}
	
	public void openDialog()
	{
		open(false,0);
	}
	
	@Override
	public void open(boolean modal,int buttons)
	{
		super.open(modal,buttons);
		// Runs after the superclass open, then snapping is configured for whichever page is
		// selected.
		getMarkupBean4().setProperty("DimensionSettings",this);
		updateSnapState();
		configureSnapping();
	}
	public void onMarkupCreated(MarkupEvent mevt)
	{
		updateSnapState();
	}
	public void onMarkupModified(MarkupEvent mevt)
	{
		updateSnapState();
	}
	private void updateSnapState()
	{
		Markup markup = getMarkupBean4().getActiveMarkup();
		// computed but not applied anywhere
		boolean snapEnabled = (!markup.isReadOnly() && (getMarkupBean4().getActionMode() != 'D') && !"".equals(getMarkupClassName()));
	}
	public void onActionModeChanged(char actionMode)
	{
		// Switching to 'D' reconfigures snapping, and configureSnapping keeps the bean in 'D'
		// rather than setting 'S'.
		if (actionMode == 'D')
			refreshSnapping(false);
		// Clear the measurement fields when a new measurement activity starts.
		if(actionMode != 'A')
		{
			MeasurePage page = getSelectedPage();
			if(!page.isMeasurementPerformed())
			{
				// A point-to-point page at a fixed position is cleared instead of resetting the
				// whole dialog.
				if (page instanceof MeasurePointToPointPage && ((MeasurePointToPointPage) page).isFixedPosition())
					((MeasurePointToPointPage) page).clear(false, false);
				else
					reset();
			}
		}
		// The mode is passed on even when no page was cleared.
		if (snapSession != null)
			snapSession.setActionMode(actionMode);	
	}
	
	@Override
	public void close()
	{
		super.close();
		// Detaches the snap tool before dropping the filter; the next configureSnapping then
		// builds a new filter.
		if (snapSession!=null)
		{
			snapSession.setSnapTool((SnapTool)null);
			snapSession = null;
		}
		MarkupBean markupBean = getMarkupBean4();
		if(markupBean != null)
		{
			// A close while the bean is in mode 'A' ends the pending entity creation.
			if (markupBean!=null && markupBean.getActionMode()=='A')
				markupBean.entityCreationAborted();
		}
	}
	@Override
	public void draw(Graphics g)
	{
		// Drawing is passed to the superclass only while the angle page is selected and has no
		// angle points yet; on every other page nothing is drawn here.
		if(getSelectedPage() instanceof MeasureAnglePage && ((MeasureAnglePage)getSelectedPage()).getAnglePoints() == null)
			super.draw(g);
	}
	protected boolean isSnapSupported() { return true; }

	@Override
	public int getIndex()
	{
		MeasurePage page = getSelectedPage();
		// The angle page reports unit slot 0 and every other page slot 1; a slot-1 value of 16 is
		// replaced by the page's model unit.
		if (page instanceof MeasureAnglePage)
			return page.getCurrentUnit(0);
		int index = page.getCurrentUnit(1);
		if (index == 16)
			index = page.getModelUnit();
		return index;
	}

	private void configureSnapping()
	{
		MeasurePage page = getSelectedPage();
		// A page that already holds a result keeps it; otherwise its fields are cleared.
		if (!page.isMeasurementPerformed()) 
			page.clear(false);
		page.enableSnapping(false);
		MarkupBean bean = getMarkupBean4();
		if (snapSession == null)
			snapSession = new MeasurePointFilter(bean);

		snapSession.setSelectionEnabled(true);
		snapSession.setSnapTool(page.getSnapTool());
		snapSession.setMeasurePage(page);
		snapSession.setMarkupEntityClass(getMarkupClassName());
		page.updateSnapOptions();
		// Puts the bean into 'S' unless it is in 'D'.
		if (bean.getActionMode() != 'D')
			bean.setActionMode('S');
	}

	@Override
	public void onMinDistanceComputed(PAN_CtlMinimumDistance minDistance) 
	{
		if(minDistance != null)
		{
			PAN_CtlPoint pt1 = minDistance.getFirstPosition();
			PAN_CtlPoint pt2 = minDistance.getSecondPosition();
			// Uses the filter set up by configureSnapping, so this expects snapping to be
			// configured before a distance is computed.
			PointListener pl = snapSession.getPointListener();
			// Sends the first point once and the second point twice, then ends the move with no
			// event.
			pl.addPoint(pt1,1,0);
			pl.addPoint(pt2,1,0);
			pl.addPoint(pt2,1,0);
			pl.endMovePoint(null,0);
		}
	}
	@Override
	public void stateChanged(java.util.EventObject evt)
	{
		super.stateChanged(evt);
		updateSnapState();
		configureSnapping();
	}
	public String getMarkupClassName()
	{
		String className = "";
		// Any index outside 0 to 5 returns an empty string.
		switch (getSelectedIndex())
		{
			case 0: className = "com.melsanor.markupbean.Markup3DDistance"; break;
			case 1: className = "com.melsanor.markupbean.Markup3DAngle"; break;
			case 2: className = "com.melsanor.markupbean.Markup3DArc"; break;
			case 3: className = "com.melsanor.markupbean.Markup3DDistance"; break;
			case 4: className = "com.melsanor.markupbean.Markup3DVertex"; break;
			case 5: className = "com.melsanor.markupbean.Markup3DDistance"; break;
		}
		return className;
	}
	public void onWindowClosing(WindowEvent event)
	{
		close();
	}
	@Override
	protected void buttonAction(int button)
	{
		switch(button)
		{
		case 0:
			reset();
			// The first button resets the pages and then ends any point the filter's listener is
			// still tracking; other buttons go to the superclass.
			if (snapSession != null && snapSession.getPointListener()!= null)
				snapSession.getPointListener().endPoint(null);
			break;
		default:
			super.buttonAction(button);
		}
	}
	
	protected void applyCalibration(double calValue)
	{
		double calibrationFactor = Units.getCalibrationFactor(1, calValue);
		MeasureProfile profile = new MeasureProfile();
		profile.setProfile(getPerformer().getProfile());
		// The profile keeps its old calibration when the computed factor is zero, but it is still
		// written back.
		if (calibrationFactor!=0)
			profile.setCalibration(calibrationFactor);
		profile.writeProfile(getPerformer().getProfile());
		// In mode 'A' the factor is also applied to every markup on the bean.
		if (getMarkupBean4().getActionMode()=='A')
		{
			Markup[] markups = getMarkupBean4().getMarkups();
			for (int i=0; i<markups.length; i++)
				markups[i].setCalibration(calibrationFactor);
		}
	}
	protected MarkupBean getMarkupBean4()
	{
		return getPerformer().getMarkupBean();
	}
}
