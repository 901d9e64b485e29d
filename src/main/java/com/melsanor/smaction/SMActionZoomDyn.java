/*
 * Dynamic-zoom mouse mode that supplies only its mode key and a dynamic-zoom tool with a default
 * cursor and a second cursor under code 506.
 */
package com.melsanor.smaction;

import com.melsanor.graphics.CursorFactory;
import com.melsanor.smaction.mouseTools.MouseTool;
import com.melsanor.smaction.mouseTools.MouseToolZoomDyn;

public final class SMActionZoomDyn extends SMActionAbstractMouseMode
{
    @Override
    protected com.melsanor.smaction.mouseTools.MouseTool createMouseTool()
    {
        MouseTool tool = new MouseToolZoomDyn(getFrame());

        tool.setDefaultCursor(CursorFactory.getCursor(31));
        tool.setCursor(CursorFactory.getCursor(17), 506);

        return tool;
    }

    @Override
    protected String getModeKey()
    {
        return "SMVIEW_ZOOMDYN";
    }
}
