package com.melsanor.vueframe.markup;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityFilter;
import com.melsanor.vueframe.VueFrame;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles the firing of a 3D vertex markup: shows the coordinates of the vertex in the coordinate
 * systems of the 3D model, starting with the active one.
 */
class Vertex3DFireHandler implements MarkupEntityFilter {
    private final VueFrame frame;

    Vertex3DFireHandler(VueFrame frame) {
        this.frame = frame;
    }

    /**
     * Shows the coordinates of the vertex. The markup is not changed, so false is returned.
     */
    @Override
    public boolean accept(MarkupEntity entity) {
        PAN_CtlPolygon points = entity.getControlPoints();
        // With no control point there is no vertex to show, and false leaves the markup as it was.
        if (points == null || points.npoints < 1)
            return false;
        // Needs an active bean with a 3D controller. No call in this chain is checked for null.
        VueCoordinateSystem system = frame.getActiveVueBean().getController().get3DController().getCoordinateSystem();
        Vector systems = new Vector();
        for (Enumeration e = system.get(); e.hasMoreElements();)
            systems.addElement(e.nextElement());
        // Every element of the enumeration must be a CoordinateSystem, or copyInto throws
        // ArrayStoreException.
        CoordinateSystem[] array = new CoordinateSystem[systems.size()];
        systems.copyInto(array);
        // With no active system, 0 is passed as the active ID.
        int activeID = (system.getActiveSystem() != null) ? system.getActiveSystem().getID() : 0;
        CoordinateSystemDialog dialog = new CoordinateSystemDialog(frame.getTopLevelParentFrame(), null, array, activeID);
        // Only the first control point is shown.
        dialog.setVertex(points.points[0]);
        dialog.show();
        return false;
    }
}
