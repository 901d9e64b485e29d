/*
 * Zoom-box mouse mode: supplies its mode key and a zoom-box tool with its own default cursor. It
 * makes itself the default item of button-menu toolbars and registers the tool as a view listener
 * only while the mode is active.
 */
package com.melsanor.smaction;

import com.melsanor.graphics.CursorFactory;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.smaction.mouseTools.MouseTool;
import com.melsanor.smaction.mouseTools.MouseToolZoomBox;

public final class SMActionZoomBox extends SMActionAbstractMouseMode
{
    // -- override superclass --
    @Override
    public void addViewToContext(Object toolbar, String toolbarName)
    {
        super.addViewToContext(toolbar, toolbarName);
        if (toolbar instanceof CButtonMenu)
        {
            // Only CButtonMenu toolbars get this mode as their default popup item.
            this.setButtonPopupDefaultItem((CButtonMenu) toolbar, getModeKey());
        }
    }

    @Override
    protected String getModeKey()
    {
        return "SMVIEW_ZOOMBOX";
    }

    @Override
    protected MouseTool createMouseTool()
    {
        MouseTool tool = new MouseToolZoomBox(getFrame());
        tool.setDefaultCursor(CursorFactory.getCursor(30));

        return tool;
    }

    /**
     * -- override superclass --
     * 
     * @param newState boolean
     */
    @Override
    protected void setModeActive(boolean newState)
    {
        super.setModeActive(newState);

        if (newState)
        {
            // Activation casts the tool directly; deactivation checks its type first, so a missing
            // or other tool is skipped.
            getPerformer().getVueEventBroadcaster().addViewListener((MouseToolZoomBox) getMouseTool());
        }
        else
        {
            MouseTool tool = getMouseTool();
            if (tool != null && tool instanceof MouseToolZoomBox)
            {
                getPerformer().getVueEventBroadcaster().removeViewListener((MouseToolZoomBox) tool);
            }

        }

    }
}
