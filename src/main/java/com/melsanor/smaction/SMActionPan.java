/*
 * Pan mouse mode that supplies a MouseToolPan tool under the SMVIEW_PAN key. On file event 18,
 * after the superclass handles the event, it attaches the tool as mouse and motion listener in
 * slot 6 on a 3D page and detaches it otherwise.
 */
package com.melsanor.smaction;

import com.melsanor.graphics.CursorFactory;
import com.melsanor.smaction.mouseTools.MouseTool;
import com.melsanor.smaction.mouseTools.MouseToolPan;
import com.melsanor.vuebean.event.VueEvent;

public final class SMActionPan extends SMActionAbstractMouseMode 
{

	public void onFileEvent(VueEvent vueevent)
	{
		super.onFileEvent(vueevent);
		if (vueevent.getEvent() == 18)
		{
			if (getPerformer().is3dPage())
			{
				getMouseToolManager().setMouseListener(6, getMouseTool());
				getMouseToolManager().setMouseMotionListener(6, getMouseTool());
			}
			else
			{
				getMouseToolManager().removeMouseListener(6, getMouseTool());
				getMouseToolManager().removeMouseMotionListener(6, getMouseTool());			
			}
		}
	
	}

	@Override
	protected String getModeKey()
	{
		return "SMVIEW_PAN";
	}

	@Override
	protected MouseTool createMouseTool()
	{
		MouseTool mousetool = new MouseToolPan(getFrame());
		mousetool.setDefaultCursor(CursorFactory.getCursor(32));
		// Besides the default cursor, cursor 18 is registered for code 506.
		mousetool.setCursor(CursorFactory.getCursor(18),
						   506);
		return mousetool;
	}

}
