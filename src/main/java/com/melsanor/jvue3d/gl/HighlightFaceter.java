package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.Faceter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLContext;

/**
 * Implements the Faceter interface to build the display lists for highlights.
 */
class HighlightFaceter implements Faceter
{

    // private member data

    /**
     * All active highlights.
     */
    private ArrayList highlights = null;

    /**
     * Number of different highlights this faceter has set up.
     */
    int getHighlightCount()
    {
        // A null list means no highlights; it is set back to null whenever the list empties, so
        // zero is returned both ways.
        return (highlights == null ? 0 : highlights.size());
    }

    /**
     * Calls all the current highlights.
     */
    void drawHighlights(GL gl)
    {
        if (highlights == null)
        {
            return; // nothing to do
        }
        GL2 gl2 = gl.getGL2();
        for (Object highlight : highlights)
        {
            // Each entry is a two-element array: the HighlightOptions at index 0 and the display
            // list handle as an Integer at index 1.
            Object[] entry = (Object[]) highlight;
            HighlightOptions options = (HighlightOptions) entry[0];
            // check if highlight is enabled
            if ( options.isEnabled() )
            {
                // The handle may have been deleted or belong to another context, so glIsList
                // guards the call rather than trusting the stored number.
                int list = ((Integer) entry[1]).intValue();
                // ensure the list is still valid and draw
                if (gl2.glIsList(list))
                {
                    gl2.glCallList(list);
                }
            }
        }
    }

    /**
     * Calls the first highlights that matches topological requirement
     */
    void drawFirstMatchingHighlight(GL gl)
    {
        if (highlights == null)
        {
            return; // nothing to do
        }
        GL2 gl2 = gl.getGL2();
        for (Object highlight : highlights)
        {
            Object[] entry = (Object[]) highlight;
            HighlightOptions options = (HighlightOptions) entry[0];
            // Stays -1 when the options carry no entities, and matchesTopologicalFilter never
            // accepts -1, so such highlights are skipped here.
            int vueType = -1;
            VueEntity[] entities = options.getEntities();
            if ( entities != null && entities.length > 0 )
            {
                // Only the first entity decides the type; mixed-type entity sets are judged by
                // that one entity.
                vueType = entities[0].getType();
            }
            // check if highlight is enabled
            if ( options.isEnabled() && matchesTopologicalFilter( options.getTopologicalFilter(), vueType ) )
            {
                int list = ((Integer) entry[1]).intValue();
                // ensure the list is still valid and draw
                if (gl2.glIsList(list))
                {
                    gl2.glCallList(list);
                }
                // exit now since we only want to draw 1 highlight
                return;
            }
        }
    }

    /**
     * Returns true if the given vueType matches the highlight's topologicalFilter
     *
     * @param topoType the accepted entity types, or null to accept all
     * @param vueType the entity type to test
     * @return true if the type is accepted by the filter
     */
    private boolean matchesTopologicalFilter( int[] topoType, int vueType )
    {
        boolean matches = false;
        // Only types 1 to 6 can match; any other value, including the -1 used for no entities,
        // falls through with matches still false.
        switch ( vueType )
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // A null filter accepts every known type, while an empty array accepts none.
                if ( topoType == null ) // no filter, match everything
                {
                    matches = true;
                }
                else
                {
                    for ( int i = 0; i < topoType.length; i++ )
                    {
                        if ( topoType[i] == vueType )
                        {
                            matches = true;
                            break;
                        }
                    }
                }
                break;
            // unknown vueType will not match any filters
        }
        return matches;
    }

    /**
     * Creates and updates the display lists for highlights: removes highlights
     * that are no longer valid and creates highlights for any new options.
     */
    boolean updateHighlights(GL gl, VueModel model, VueEntity entity)
    {
        boolean updateNeeded = false;
        // 1) get all active highlight options
        HighlightOptions[] options = model.getHighlight().getHighlightOptions(entity);
        int numOptions = (options == null ? 0 : options.length);
        int i;
        // 2) remove any highlights that no longer exist or have changed
        if (highlights != null)
        {
            // Walks backwards so remove(i) does not shift entries that are still to be visited.
            for (i = highlights.size() - 1; i >= 0; i--)
            {
                // check if highlight still exists
                Object[] list = (Object[])highlights.get(i);
                HighlightOptions search = (HighlightOptions)list[0];
                // Counts down from numOptions; with no options the loop body never runs and every
                // existing highlight is removed.
                for (int j = numOptions; j-- > 0; )
                {
                    if (options[j] == search)
                    {
                        search = null; // found one that matches
                        break;
                    }
                }
                // if removing highlight, delete list and remove from array
                if (search != null)
                {
                    deleteDisplayList(gl, ((Integer)list[1]).intValue());
                    highlights.remove(i);
                    updateNeeded = true;
                }
            }
        }
        // 3) add all highlights and return
        for (i = 0; i < numOptions; i++)
        {
            // add highlight (could be existing)
            updateNeeded = addHighlight(gl, model, options[i], this) || updateNeeded;
        }
        // 4) clear highlights array if nothing remains
        if (highlights != null && highlights.size() == 0)
        {
            highlights = null;
        }
        return updateNeeded;
    }

    /**
     * Creates and initializes the display list for a highlight.
     */
    private boolean addHighlight(GL gl, VueModel model, HighlightOptions options, Faceter faceter)
    {
        if (options == null)
        {
            Messages.debugMsg("Failed to add invalid highlight");
            return false;
        }
        // 1) check if an existing list exists
        if (highlights != null)
        {
            // Identity match means the same options object is already compiled, so no second
            // display list is built for it.
            for (Object highlight : highlights)
            {
                Object[] test = (Object[]) highlight;
                // see if we have a matching one
                if (test[0] == options)
                {
                    return false; // highlight already exists
                }
            }
        }
        // 2) create and validate display list
        GL2 gl2 = gl.getGL2();
        // glGenLists returns 0 on failure; glIsList rejects that handle, so nothing is compiled
        // into it.
        int handle = gl2.glGenLists(1);
        if (!gl2.glIsList(handle))
        {
            Messages.error("Failed to create highlight dislay list: " + options);
            return false;
        }
        // 3) perform actual rendering of highlight using OpenGL
        boolean success = false;
        // GL_COMPILE records the GL calls made by the Faceter callbacks below into the list
        // without drawing them now.
        gl2.glNewList(handle, GL2.GL_COMPILE);
        try
        {
            // outputHighlight calls back into the Faceter methods of this class, which emit the
            // geometry into the open list.
            success = (model.getHighlight()).outputHighlight(options, faceter);
        }
        finally
        {
            // glEndList runs even if outputHighlight throws, so the GL is never left in
            // list-recording mode.
            gl2.glEndList();
        }
        // 4) add new highlight and return
        if (success)
        {
            if (highlights == null)
            {
                // Created lazily so a faceter with no highlights keeps the list null.
                highlights = new ArrayList(3);
            }
            highlights.add(new Object[] { options, Integer.valueOf(handle) });
        }
        else
        {
            // delete list and fail out
            deleteDisplayList(gl, handle);
            Messages.error("Failed to create hightlight");
        }
        return success;
    }

    /**
     * Deletes the display lists of all highlights.
     */
    final void clearHighlights(GL gl)
    {
        if (highlights != null)
        {
            for (Object highlight : highlights)
            {
                // delete the list
                deleteDisplayList(gl, ((Integer) ((Object[]) highlight)[1]).intValue());
            }
            // Clearing before nulling drops the entry arrays even if another reference to the list
            // exists.
            highlights.clear();
            highlights = null;
        }
    }

    /**
     * Deletes a specific display list.
     */
    private void deleteDisplayList(GL gl, int list)
    {
        GL2 gl2 = gl.getGL2();
        // Skips handles that are already gone, so deleting twice or deleting 0 issues no GL call.
        if (gl2.glIsList(list))
        {
            gl2.glDeleteLists(list, 1);
        }
    }

    // implements Faceter interface

    /**
     * Outputs a point to the Highlight display list.
     */
    @Override
    public boolean addPoints(Enumeration points)
    {
        if (points == null || !points.hasMoreElements())
        {
            Messages.debugMsg("Faceter failed to output points: Invalid points enumeration");
            return false;
        }
        // These callbacks run while a display list is being recorded, so they use the current
        // context rather than a passed-in GL.
        GLContext context = GLContext.getCurrent();
        if (context == null)
        {
            return false;
        }
        GL gl = context.getGL();
        if (gl == null)
        {
            return false;
        }
        GL2 gl2 = gl.getGL2();
        // setup attributes
        boolean success = true;
        // Pushing GL_POINT_BIT makes the point size change local to this batch; the pop restores
        // it even on an exception.
        gl2.glPushAttrib(GL2.GL_POINT_BIT);
        try
        {
            // setup state
            gl2.glPointSize(5);
            // draw points
            gl2.glBegin(GL.GL_POINTS);
            try
            {
                // success is never cleared here, so null points are skipped and the loop drains
                // the whole enumeration.
                while (success && points.hasMoreElements())
                {
                    PAN_CtlPoint point = (PAN_CtlPoint) points.nextElement();
                    if (point != null)
                    {
                        gl2.glVertex3d(point.x, point.y, point.z);
                    }
                }
            }
            finally
            {
                // glEnd is in a finally so a ClassCastException from a wrong element type does not
                // leave a glBegin open.
                gl2.glEnd();
            }
        }
        finally
        {
            gl2.glPopAttrib();
        }
        return success;
    }

    /**
     * Outputs a polyline to the Highlight display list.
     */
    @Override
    public boolean addPolyline(Enumeration points)
    {
        // An empty enumeration is rejected before any GL state is touched.
        if (points == null || !points.hasMoreElements())
        {
            Messages.debugMsg("Faceter failed to output polyline: Invalid points enumeration");
            return false;
        }
        GLContext context = GLContext.getCurrent();
        if (context == null)
        {
            return false;
        }
        GL gl = context.getGL();
        if (gl == null)
        {
            return false;
        }
        GL2 gl2 = gl.getGL2();
        // setup attributes
        boolean success = true;
        // GL_LINE_BIT covers the line width, so the 2-pixel width does not leak into later
        // drawing.
        gl2.glPushAttrib(GL2.GL_LINE_BIT);
        try
        {
            // setup state
            gl2.glLineWidth(2.0f);
            // draw polyline
            gl2.glBegin(GL2.GL_LINE_STRIP);
            try
            {
                while (success && points.hasMoreElements())
                {
                    PAN_CtlPoint point = (PAN_CtlPoint) points.nextElement();
                    // get out if failed to render
                    if (success = (point != null))
                    {
                        gl2.glVertex3d(point.x, point.y, point.z);
                    }
                }
            }
            finally
            {
                gl2.glEnd();
            }
        }
        finally
        {
            gl2.glPopAttrib();
        }
        return success;
    }

    /**
     * Outputs stand-alone lines to the Highlight display list.
     */
    @Override
    public boolean addLines(Enumeration lines)
    {
        if (lines == null || !lines.hasMoreElements())
        {
            Messages.debugMsg("Faceter failed to output lines: Invalid lines enumeration");
            return false;
        }
        GLContext context = GLContext.getCurrent();
        if (context == null)
        {
            return false;
        }
        GL gl = context.getGL();
        if (gl == null)
        {
            return false;
        }
        GL2 gl2 = gl.getGL2();
        // setup attributes
        boolean success = true;
        gl2.glPushAttrib(GL2.GL_LINE_BIT);
        try
        {
            // setup state
            gl2.glLineWidth(2.0f);
            // draw lines
            gl2.glBegin(GL.GL_LINES);
            try
            {
                while (success && lines.hasMoreElements())
                {
                    // Each element must be a two-point array; anything else stops output and fails
                    // the call.
                    PAN_CtlPoint[] points = (PAN_CtlPoint[]) lines.nextElement();
                    // get out if failed to render
                    if (success = (points != null && points.length == 2))
                    {
                        gl2.glVertex3d(points[0].x, points[0].y, points[0].z);
                        gl2.glVertex3d(points[1].x, points[1].y, points[1].z);
                    }
                }
            }
            finally
            {
                gl2.glEnd();
            }
        }
        finally
        {
            gl2.glPopAttrib();
        }
        return success;
    }

    /**
     * Outputs triangles to the Highlight display list.
     */
    @Override
    public boolean addTriangles(Enumeration triangles)
    {
        if (triangles == null || !triangles.hasMoreElements())
        {
            Messages.debugMsg("Faceter failed to output triangles: Invalid triangles enumeration");
            return false;
        }
        GLContext context = GLContext.getCurrent();
        if (context == null)
        {
            return false;
        }
        GL gl = context.getGL();
        if (gl == null)
        {
            return false;
        }
        GL2 gl2 = gl.getGL2();
        // setup attributes
        boolean success = true;
        // GL_ENABLE_BIT restores the lighting enable and GL_POLYGON_BIT the polygon mode after the
        // triangles are emitted.
        gl2.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_POLYGON_BIT);
        try
        {
            // setup state
            gl2.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
            // Lighting is turned on because the triangles carry normals; points and lines are
            // drawn without them.
            gl2.glEnable(GL2.GL_LIGHTING);
            // draw triangles
            gl2.glBegin(GL2.GL_TRIANGLES);
            try
            {
                while (success && triangles.hasMoreElements())
                {
                    // now extract
                    PAN_CtlPoint[][] array = (PAN_CtlPoint[][]) triangles.nextElement();
                    // check for proper format
                    if (success = (array != null           // not null
                                   && array.length == 2    // 2 arrays (vertices and normals)
                                   && array[0] != null     // not null
                                   && array[0].length == 3 // 3 points
                                   && array[1] != null     // not null
                                   && array[1].length == 3)) // 3 points
                    {
                        // loop 3 times for triangle vertices
                        for (int i = 0; i < 3; i++)
                        {
                            // output normal first then vertex
                            gl2.glNormal3d(array[1][i].x, array[1][i].y, array[1][i].z);
                            // The normal must be set before its vertex, since glVertex takes the
                            // current normal.
                            gl2.glVertex3d(array[0][i].x, array[0][i].y, array[0][i].z);
                        }
                    }
                }
            }
            finally
            {
                gl2.glEnd();
            }
        }
        finally
        {
            gl2.glPopAttrib();
        }
        return success;
    }

    /**
     * Sets the color for the Highlight display list.
     */
    @Override
    public boolean setColor(Color color)
    {
        if (color == null)
        {
            Messages.debugMsg("Unable to set invalid color");
            return false;
        }
        GLContext context = GLContext.getCurrent();
        if (context == null)
        {
            return false;
        }
        GL gl = context.getGL();
        if (gl == null)
        {
            return false;
        }
        GL2 gl2 = gl.getGL2();
        // Components are scaled from 0-255 to 0-1; for example red 255 gives 1.0. The color's
        // alpha is ignored and forced to 1.
        gl2.glColor4f((float) color.getRed() / 255.0f, (float) color.getGreen() / 255.0f, (float) color.getBlue() / 255.0f, 1.0f);
        return true;
    }

    /**
     * Returns true because the faceter already outputs transformed data.
     */
    @Override
    public boolean isOutputTransformed()
    {
        // True tells the caller to supply world-space coordinates, as no model transform is
        // applied here.
        return true;
    }

    /**
     * Not used, implemented only to satisfy the Faceter interface.
     */
    @Override
    public boolean outputHighlight(VueEntity entity, HighlightOptions options)
    {
        // return false to indicate failure
        return false;
    }

    /**
     * Returns the color of the first active highlight that has a valid color setting.
     */
    Color getFirstHighlightColor()
    {
        if (highlights == null)
        {
            return null; // no highlights
        }
        // get first active highlight color, if possible
        Color color = null; // null if no valid color is found
        for (Object highlight : highlights)
        {
            Object[] entry = (Object[]) highlight;
            HighlightOptions options = (HighlightOptions) entry[0];
            // get color option, ensure it is valid
            if (options.isEnabled())
            {
                // get highlight color, but only if valid
                int highlightColor = options.getHighlightColor();
                // Enabled highlights without a valid RGB value are skipped, and null is returned
                // if none qualify.
                if (Util.isRGB(highlightColor))
                {
                    color = new Color(highlightColor);
                    break;
                }
            }
        }
        return color;
    }
}
