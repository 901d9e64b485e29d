package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;

import java.util.Enumeration;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

/**
 * Renders the plane of a sectioning operation.
 */
class SectioningPlaneRenderer
{
    private SectioningOptions sectioningOptions = null;

    /**
     * Renders the plane for the specified sectioningOptions
     */
    void renderPlane(GL gl)
    {
        if ( sectioningOptions != null && sectioningOptions.getOptionShowPlane() )
        {
            // get data from sectioningOptions
            PAN_CtlPoint normal = sectioningOptions.getPlaneNormal( null );
            PAN_CtlPoint origin = sectioningOptions.getPlaneOrigin( null );
            if ( normal != null && origin != null )
            {
                // The plane is sized to the bounding box of the sectioned entities, not to the
                // whole model.
                drawPlane( gl, origin, normal, Vue3DUtil.getBoundingBox( sectioningOptions.getEntities() ));
            }
        }
    }

    /**
     * Draws a plane using a normal vector and a point on the plane,
     * sized to the given range.
     */
    private void drawPlane( GL gl, PAN_CtlPoint planePoint, PAN_CtlPoint plNormal, PAN_CtlRange bounds )
    {
        if ( plNormal == null || planePoint == null )
        {
            return; // null pointers aren't allowed
        }
        if ( bounds == null )
        {
            return; // null pointers aren't allowed
        }
        GL2 gl2 = gl.getGL2();

        // enlarge the range slightly
        bounds.scale( 1.1 );

        PAN_CtlPoint ptr;
        double a1, b1, c1, nx, ny, nz;

        // get the i j and k data from PAN_CtlPoint object planePoint
        a1 = planePoint.getX();
        b1 = planePoint.getY();
        c1 = planePoint.getZ();
        // get the nx, ny and nz data from the normal object.
        nx = plNormal.getX();
        ny = plNormal.getY();
        nz = plNormal.getZ();

        // find a vector which is at right angles to the normal
        // this gives us one of the vectors in the plane. if one of the x, y or z values is 0
        // then that makes the next two easy. then we take and cross them to get 1 normal
        // vector right angles to the plane.

        // eqn of tangential plane = ax + by + cz = 0.  since this passes
        // through the origin, it should be possible to create a plane with two components of
        // a non-zero vector and a third being a zero. then we should be able to
        // rotate these axis to any orientation and all of the points should still lie in the same
        // plane.

        if ( Math.abs(nx) < 1E-4 || Math.abs(ny) < 1E-4 || Math.abs(nz) < 1E-4 )
        {
            // at least one component is zero
            if (( Math.abs(nx) >= 1E-4 ) &&
                ( Math.abs(ny) >= 1E-4 ))    // nx and ny are nonzero, nz is zero
            {
                // nx + ny = 0  so nx = -ny
                ptr = new PAN_CtlPoint(ny, -nx, nz);  //(where z is still zero)
            }
            else if (( Math.abs(nx) >= 1E-4 ) &&
                     ( Math.abs(nz) >= 1E-4 ))     // nx and nz are nonzero, ny is zero
            {
                // nx + nz = 0  so nx = -nz
                ptr = new PAN_CtlPoint(nz, ny, -nx);  //(where y is still zero)
            }
            else if (( Math.abs(ny) >= 1E-4 ) &&
                     ( Math.abs(nz) >= 1E-4 ))           // ny and nz are nonzero, nx is zero
            {
                // ny + nz = 0  so ny = -nz
                ptr = new PAN_CtlPoint(nx, nz, -ny); //(where x is still zero)
            }
            else if ( Math.abs(nx) >= 1E-4 ) // nx nonzero, ny and nz 0
            {
                // For a normal along x, (0, 0, nx) has a zero dot product with it and so lies in
                // the plane.
                ptr = new PAN_CtlPoint(0.00, 0.00, nx);
            }
            else if ( Math.abs(ny) >= 1E-4 ) // ny nonzero, nx and nz 0
            {
                ptr = new PAN_CtlPoint(ny, 0.00, 0.00);
            }
            else if ( Math.abs(nz) >= 1E-4 ) // nz nonzero, nx and ny 0
            {
                ptr = new PAN_CtlPoint(nz, 0.00, 0.00);
            }
            else
            {
                throw new IllegalArgumentException("normal is (0.0, 0.0, 0.0)");
            }
        }
        else
        {
            // all three components are nonzero
            ptr = new PAN_CtlPoint(1.00, 1.00, (-nx - ny) /
                                               (nz));
            // this is the ptr in the plane
        }

        // The cross product of the in-plane vector and the normal is the second in-plane axis,
        // perpendicular to the first.
        PAN_CtlPoint cross = ptr.cross(plNormal );

        // Set the other vector to the cross of the two previous vectors
        ptr.normalize();
        cross.normalize();

        // create plane for orientation, will correct size below...

        double width = measureExtent( ptr, bounds );
        double length = measureExtent( cross, bounds );

        // create plane define it by 4 points
        PAN_CtlPoint widthBasis = ptr;
        // ptr and widthBasis are the same object, so scaling it also changes ptr.
        widthBasis.scale( width * 0.5 );
        PAN_CtlPoint lengthBasis = cross;
        lengthBasis.scale( length * 0.5 );

        PAN_CtlPoint widthOpposite =
            (new PAN_CtlPoint(widthBasis)).scale( -1 );
        PAN_CtlPoint lengthOpposite =
            (new PAN_CtlPoint(lengthBasis)).scale( -1 );
        // Moves the box center along the normal onto the plane, so the quad is centered where the
        // plane crosses the box.
        PAN_CtlPoint projected = (new PAN_CtlPoint(plNormal)).scale( bounds.center().offset( planePoint ).dot( plNormal ));
        PAN_CtlPoint corner = bounds.center().offset( projected );
        PAN_CtlPoint[] coords = new PAN_CtlPoint[ 4 ];
        for ( int i = 0; i < coords.length; ++i )
        {
            coords[ i ] = new PAN_CtlPoint( corner );
            // Corner order is +w+l, +w-l, -w-l, -w+l, which walks the rectangle perimeter so
            // GL_POLYGON stays convex.
            coords[ i ] = coords[ i ].translate( i < 2 ? widthBasis : widthOpposite );
            coords[ i ] = coords[ i ].translate( ((i % 3) == 0) ? lengthBasis : lengthOpposite );
        }

        // setup attributes
        gl2.glPushAttrib(GL2.GL_ENABLE_BIT |
                         GL2.GL_CURRENT_BIT |
                         GL2.GL_DEPTH_BUFFER_BIT |
                         GL2.GL_LINE_BIT |
                         GL2.GL_POLYGON_BIT);
        try
        {
            // setup state
            gl2.glDisable(GL2.GL_CLIP_PLANE1);
            gl2.glDisable(GL2.GL_CULL_FACE);
            gl2.glDisable(GL2.GL_LIGHTING);
            gl2.glEnable(GL2.GL_DEPTH_TEST);
            gl2.glDepthFunc(GL.GL_LESS);
            // polygon color : semi-transparent white
            gl2.glEnable(GL2.GL_BLEND);
            gl2.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
            gl2.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
            // Alpha 0.5 with the blend function above makes the fill half transparent.
            gl2.glColor4f(1.0f, 1.0f, 1.0f, 0.5f);

            // draw polygon verticies
            gl2.glBegin(gl2.GL_POLYGON);
            for (int i = 0; i < coords.length; ++i)
            {
                gl2.glVertex3f((float) coords[ i].getX(),
                             (float) coords[ i].getY(),
                             (float) coords[ i].getZ());
            }
            gl2.glEnd();
            // polygon outline color : blue
            gl2.glColor3f(0.0f, 0.0f, 1.0f);
            // The same four corners are drawn again in line mode to outline the fill.
            gl2.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
            gl2.glLineWidth(2);
            // draw polygon verticies
            gl2.glBegin(gl2.GL_POLYGON);
            for (int i = 0; i < coords.length; ++i)
            {
                gl2.glVertex3f((float) coords[ i].getX(),
                             (float) coords[ i].getY(),
                             (float) coords[ i].getZ());
            }
            gl2.glEnd();
        }
        finally
        {
            gl2.glPopAttrib();
        }
    }

    /**
     * Sets the sectioningOptions that we will render the plane for
     */
    void setSectioningOptions( SectioningOptions choice )
    {
        sectioningOptions = choice;
    }

    // private helper methods

    /**
     * Measures the range of vectors in a specific direction.
     */
    private double measureExtent(PAN_CtlPoint vector, PAN_CtlRange range)
    {
        // Starting both at 0 assumes the center projects to 0, which holds since each vertex is
        // offset from the center first.
        double min = 0, max = 0;
        // iterate over the corners of the box
        Enumeration corners = range.enumVertices(3,
                                                 new PAN_CtlPoint());
        // calculate extent along the vector
        PAN_CtlPoint temp = new PAN_CtlPoint();
        while (corners.hasMoreElements())
        {
            // get coordinates of next vertex
            PAN_CtlPoint vertex = (PAN_CtlPoint) corners.nextElement();
            // get position relative to range center
            vertex.offset(range.center(temp));
            // project vertex onto the vector
            double projection = vertex.dot(vector);
            // reset min extent
            if (projection < min)
            {
                min = projection;
            }
            // reset max extent
            else if (projection > max)
            {
                max = projection;
            }
        }
        // The full span is returned; the caller halves it to get each side's offset from the
        // center.
        return (max - min);
    }
}
