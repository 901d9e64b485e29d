/*
 * Draws orientation indicators over a 3D view with fixed-function OpenGL. One is a large axes
 * trihedron in a square viewport at the lower-right of the view rectangle. The others are small
 * arrow triads, one at the client position of each coordinate system that displays one. render is
 * the entry point: it saves GL state, sets a shared orthographic projection and a camera 175 units
 * back along the view matrix, then draws every coordinate system and the main trihedron, then
 * restores the state. The main trihedron's geometry is compiled once into the display list held in
 * displayList; dispose deletes that list and clears the id so the next render compiles it again.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.common.VueModelBase;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;

class AxesTrihedronRenderer {
    private static final double SIZE_RATIO = 0.1;
    /**
     * Arrow dimensions in model units: a shaft runs from 0 to 40 along the arrow's axis, and a
     * cone of radius 5 and height 16 starts at 40, so each tip reaches 56.
     */
    private static final double SHAFT_LENGTH = 40.0;
    private static final double CONE_HEIGHT = 16.0;
    private static final double SHAFT_RADIUS = 1.5;
    private static final double CONE_RADIUS = 5.0;
    /**
     * Axis endpoints 50 units out, used as box axes and, scaled by 1.2, as label anchors 60 units
     * out, just beyond the arrow tips.
     */
    private static final PAN_CtlPoint X_AXIS = new PAN_CtlPoint(50.0, 0.0, 0.0);
    private static final PAN_CtlPoint Y_AXIS = new PAN_CtlPoint(0.0, 50.0, 0.0);
    private static final PAN_CtlPoint Z_AXIS = new PAN_CtlPoint(0.0, 0.0, 50.0);

    /**
     * 0 means no list is compiled; a nonzero id is still checked with glIsList before reuse.
     */
    private int displayList = 0;
    private boolean directRendering = false;

    private GLU glu = new GLU();

    /**
     * Draws each coordinate-system triad, then the main trihedron, all through the same projection
     * and view matrix; the viewport is changed per item and restored by the attribute pop.
     */
    void render(GL gl, VueModel model, HMatrix frameMatrix, Rectangle viewportRect) {
        HMatrix matrix = new HMatrix(frameMatrix);

        int trihedronSize = computeAxesSize(model, viewportRect);

        GL2 gl2 = gl.getGL2();
        // Line width, point size and the lighting and depth-test enables are read back so they can
        // be written again after drawing; drawBox and drawAxisLabels change the line width, and
        // lighting is switched on and off along the way.
        double[] lineWidth = new double[1];
        gl2.glGetDoublev(GL.GL_LINE_WIDTH, lineWidth, 0);
        double[] pointSize = new double[1];
        gl2.glGetDoublev(GL2.GL_POINT_SIZE, pointSize, 0);
        byte[] depthTest = new byte[1];
        gl2.glGetBooleanv(GL.GL_DEPTH_TEST, depthTest, 0);
        byte[] lighting = new byte[1];
        gl2.glGetBooleanv(GL2.GL_LIGHTING, lighting, 0);

        int attrMask = GL2.GL_ENABLE_BIT | GL2.GL_VIEWPORT_BIT | GL2.GL_POLYGON_BIT;
        gl2.glPushAttrib(attrMask);
        try {
            gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
            gl2.glMatrixMode(GL2.GL_PROJECTION);
            gl2.glPushMatrix();
            gl2.glLoadIdentity();

            double width = 75.0;
            double height = 75.0;
            double depth = 75.0;
            // The box spans ±75 in x and y, enough for the label anchors at 60 units, and 100 to
            // 1250 in depth.
            gl2.glOrtho(-width, width, -height, height, 100.0, 1250.0);

            gl2.glMatrixMode(GL2.GL_MODELVIEW);
            gl2.glPushMatrix();
            gl2.glLoadIdentity();
            // Pushes the scene 175 units back (the 100 near plane plus the 75 half-depth), so
            // geometry within ±60 of the origin falls at depths 115 to 235, inside the clip range.
            matrix.translate(new PAN_CtlPoint(0.0, 0.0, -(100 + depth)), true);
            gl2.glMultMatrixd(matrix.getMatrix(null, false), 0);

            Enumeration csElem = model.getCoordinateSystem().get();
            while (csElem.hasMoreElements()) {
                CoordinateSystem cs = (CoordinateSystem) csElem.nextElement();
                renderCoordinateSystem(gl, model, cs, viewportRect, trihedronSize);
            }

            renderTrihedron(gl, matrix, viewportRect, trihedronSize);

            // glGetBooleanv reports GL_TRUE as 1.
            if (lighting[0] == (byte) 1) {
                gl2.glEnable(GL2.GL_LIGHTING);
            } else {
                gl2.glDisable(GL2.GL_LIGHTING);
            }
            if (depthTest[0] == (byte) 1) {
                gl2.glEnable(GL.GL_DEPTH_TEST);
            } else {
                gl2.glDisable(GL.GL_DEPTH_TEST);
            }
            gl2.glLineWidth((float) lineWidth[0]);
            gl2.glPointSize((float) pointSize[0]);

            // The two matrices are popped here inside the try, so an exception thrown while
            // drawing leaves them pushed; only the attribute pop is in the finally block.
            gl2.glMatrixMode(GL2.GL_PROJECTION);
            gl2.glPopMatrix();
            gl2.glMatrixMode(GL2.GL_MODELVIEW);
            gl2.glPopMatrix();
        } finally {
            gl2.glPopAttrib();
        }
        gl2.glFlush();
    }

    /**
     * The disk is drawn first, with depth testing off, so it acts as a faint backdrop. Its size
     * does not change its look, because the ortho width and the translate/scale in drawDisk both
     * scale with it. For trihedronSize 30, x is 90, the centre is 45 and the radius 40.5, which is
     * 90% of the viewport either way. This lets a display list compiled at one size draw correctly
     * at another.
     */
    private void drawAxesGeometry(GL gl, int trihedronSize) {
        drawDisk(gl, Color.white, Color.white, trihedronSize * 3, trihedronSize * 3);

        Color darkGray = Color.darkGray.brighter();
        // Both boxes receive one colour for all three face pairs, so each is drawn in a single
        // shade.
        drawBox(gl, new PAN_CtlOrientedRange(new PAN_CtlPoint(), X_AXIS, Z_AXIS, Y_AXIS, new PAN_CtlPoint(1.0, 1.0, 1.0)),
                GL2.GL_FILL, darkGray, darkGray, darkGray);

        Color gray = Color.gray;
        drawBox(gl, new PAN_CtlOrientedRange(new PAN_CtlPoint(), Z_AXIS, Y_AXIS, X_AXIS, new PAN_CtlPoint(1.0, 1.0, 1.0)),
                GL2.GL_LINE, gray, gray, gray);

        drawArrows(gl, true);
    }
    
    /**
     * Uses a square of side 3 * trihedronSize flush with the right edge of viewportRect. For an
     * 800x600 rectangle at (0,0) and size 54, that is glViewport(638, 0, 162, 162).
     */
    void renderTrihedron(GL gl, HMatrix matrix, Rectangle viewportRect, int trihedronSize) {
        GL2 gl2 = gl.getGL2();
        gl2.glEnable(GL2.GL_LIGHTING);
        gl2.glViewport(viewportRect.x + viewportRect.width - 3 * trihedronSize, viewportRect.y, 3 * trihedronSize, 3 * trihedronSize);

        if (directRendering) {
            drawAxesGeometry(gl, trihedronSize);
        } else {
            // glIsList guards against an id that no longer names a list, for example after
            // dispose; in that case a new list is generated and compiled.
            if ((displayList == 0) || (!gl2.glIsList(displayList))) {
                displayList = gl2.glGenLists(1);
                gl2.glNewList(displayList, GL2.GL_COMPILE);
                try {
                    drawAxesGeometry(gl, trihedronSize);
                } finally {
                    gl2.glEndList();
                }
            }
            gl2.glCallList(displayList);
        }

        // drawArrows leaves its rotations on the modelview matrix, so it is reset here. The labels
        // then get only the 175-unit camera offset, which keeps the letters facing the screen
        // while their positions follow the rotated axes.
        gl2.glLoadIdentity();

        double dist = 175.0;
        gl2.glTranslated(0.0, 0.0, -dist);

        drawAxisLabels(gl, matrix);
    }

    /**
     * Skips null systems and those with the trihedron display turned off. Otherwise it draws small
     * arrows oriented like the system and centred on its projected position.
     */
    void renderCoordinateSystem(GL gl, VueModel model, CoordinateSystem cs, Rectangle viewportRect, int trihedronSize) {
        if (cs == null || !cs.isTrihedronDisplayed()) {
            return;
        }

        // Inactive systems get half the size, using integer division, so 41 becomes 20.
        if (!cs.equals(model.getCoordinateSystem().getActiveSystem())) {
            trihedronSize = trihedronSize / 2;
        }

        GL2 gl2 = gl.getGL2();
        gl2.glEnable(GL2.GL_LIGHTING);
        gl2.glPushMatrix();
        try {
            HMatrix matrix = cs.getMatrixData(null);
            // Only the rotation part of the system's matrix is applied on top of the view matrix;
            // the position is used only to place the viewport.
            matrix.removeTranslation();
            gl2.glMultMatrixd(matrix.getMatrix(null, false), 0);

            PAN_CtlPoint position = cs.getPosition(null);
            position = model.worldToClient(position, position);
            // Client y grows downward and GL viewport y grows upward, hence the height minus y
            // flip. For an 800x600 rectangle at (0,0), a system at client (400,100) with size 20
            // gets glViewport(380, 480, 40, 40).
            gl2.glViewport(viewportRect.x + (int) position.x - trihedronSize, viewportRect.y + viewportRect.height - (int) position.y - trihedronSize, trihedronSize * 2, trihedronSize * 2);

            drawArrows(gl, false);
        } finally {
            gl2.glPopMatrix();
        }
    }

    /**
     * Draws blue, red and green arrows from the origin. Each arrow's translations sum to zero, so
     * every rotation turns about the origin, but the two rotations are left on the current matrix.
     */
    private void drawArrows(GL gl, boolean big) {
        GLUquadric q = glu.gluNewQuadric();

        GL2 gl2 = gl.getGL2();
        gl2.glColor3f(0.0f, 0.0f, 1.0f);
        glu.gluCylinder(q, SHAFT_RADIUS, SHAFT_RADIUS, SHAFT_LENGTH, 30, 30);
        if (big) {
            // Adds seven 5-long cylinders spaced 9 apart from 0 down to -54, which form a dashed
            // extension on the negative side. The later +63 undoes the seven -9 steps.
            for (int j = 0; j < 7; j++) {
                glu.gluCylinder(q, SHAFT_RADIUS, SHAFT_RADIUS, CONE_RADIUS, 30, 30);
                gl2.glTranslated(0.0, 0.0, -9.0);
            }
            gl2.glTranslated(0.0, 0.0, 63.0);
        }
        gl2.glTranslated(0.0, 0.0, 40.0);
        glu.gluCylinder(q, CONE_RADIUS, 0.0, CONE_HEIGHT, 30, 30);
        gl2.glTranslated(0.0, 0.0, -40.0);

        gl2.glColor3f(1.0f, 0.0f, 0.0f);
        // Rotating 90° about y turns local z into +x, so the red arrow is the x axis. The further
        // 270° turn about x below maps local z onto +y, so the green arrow is the y axis.
        gl2.glRotated(90.0, 0.0, 1.0, 0.0);
        glu.gluCylinder(q, SHAFT_RADIUS, SHAFT_RADIUS, SHAFT_LENGTH, 30, 30);
        if (big) {
            for (int j = 0; j < 7; j++) {
                glu.gluCylinder(q, SHAFT_RADIUS, SHAFT_RADIUS, CONE_RADIUS, 30, 30);
                gl2.glTranslated(0.0, 0.0, -9.0);
            }
            gl2.glTranslated(0.0, 0.0, 63.0);
        }
        gl2.glTranslated(0.0, 0.0, 40.0);
        glu.gluCylinder(q, CONE_RADIUS, 0.0, CONE_HEIGHT, 30, 30);
        gl2.glTranslated(0.0, 0.0, -40.0);

        gl2.glColor3f(0.0f, 1.0f, 0.0f);
        gl2.glRotated(270.0, 1.0, 0.0, 0.0);
        glu.gluCylinder(q, SHAFT_RADIUS, SHAFT_RADIUS, SHAFT_LENGTH, 30, 30);
        if (big) {
            for (int j = 0; j < 7; j++) {
                glu.gluCylinder(q, SHAFT_RADIUS, SHAFT_RADIUS, CONE_RADIUS, 30, 30);
                gl2.glTranslated(0.0, 0.0, -9.0);
            }
            gl2.glTranslated(0.0, 0.0, 63.0);
        }
        gl2.glTranslated(0.0, 0.0, 40.0);
        glu.gluCylinder(q, CONE_RADIUS, 0.0, CONE_HEIGHT, 30, 30);
        gl2.glTranslated(0.0, 0.0, -40.0);
        
        glu.gluDeleteQuadric(q);
    }

    // Draws the letters X, Y and Z as line segments beyond the tip of each axis.
    private void drawAxisLabels(GL gl, HMatrix matrix) {
        GL2 gl2 = gl.getGL2();
        gl2.glDisable(GL2.GL_LIGHTING);
        gl2.glLineWidth(1.0f);
        gl2.glColor3d(0.0, 0.0, 0.0);

        gl2.glBegin(GL.GL_LINES);

        // Each letter is an 8 by 8 unit glyph around its anchor point.
        double half = 4.0;
        // The axis endpoint is mapped with transformRelative and scaled by 1.2, so (50,0,0) lands
        // 60 units out along the rotated axis.
        PAN_CtlPoint nextPos = matrix.transformRelative(X_AXIS, null);
        nextPos.scale(1.2);
        gl2.glVertex3d(nextPos.x - half, nextPos.y - half, nextPos.z);
        gl2.glVertex3d(nextPos.x + half, nextPos.y + half, nextPos.z);
        gl2.glVertex3d(nextPos.x - half, nextPos.y + half, nextPos.z);
        gl2.glVertex3d(nextPos.x + half, nextPos.y - half, nextPos.z);

        nextPos = matrix.transformRelative(Y_AXIS, null);
        nextPos.scale(1.2);
        // The Y is three segments meeting at the anchor: up-left, up-right, and 5 units down.
        gl2.glVertex3d(nextPos.x, nextPos.y, nextPos.z);
        gl2.glVertex3d(nextPos.x - half, nextPos.y + half, nextPos.z);
        gl2.glVertex3d(nextPos.x, nextPos.y, nextPos.z);
        gl2.glVertex3d(nextPos.x + half, nextPos.y + half, nextPos.z);
        gl2.glVertex3d(nextPos.x, nextPos.y, nextPos.z);
        gl2.glVertex3d(nextPos.x, nextPos.y - 5.0, nextPos.z);

        nextPos = matrix.transformRelative(Z_AXIS, null);
        nextPos.scale(1.2);
        // The Z is a diagonal, then the top edge, then the bottom edge.
        gl2.glVertex3d(nextPos.x - half, nextPos.y - half, nextPos.z);
        gl2.glVertex3d(nextPos.x + half, nextPos.y + half, nextPos.z);
        gl2.glVertex3d(nextPos.x + half, nextPos.y + half, nextPos.z);
        gl2.glVertex3d(nextPos.x - half, nextPos.y + half, nextPos.z);
        gl2.glVertex3d(nextPos.x - half, nextPos.y - half, nextPos.z);
        gl2.glVertex3d(nextPos.x + half, nextPos.y - half, nextPos.z);

        gl2.glEnd();
    }

    /**
     * Draws a translucent ellipse that fills 90% of the current viewport, independent of width and
     * height, with its own projection and attribute state, and restores both.
     */
    void drawDisk(GL gl, Color minColor, Color maxColor, int width, int height) {
        double x = width;
        double y = height;

        GL2 gl2 = gl.getGL2();
        gl2.glMatrixMode(GL2.GL_MODELVIEW);
        gl2.glPushMatrix();
        gl2.glLoadIdentity();

        // The projection matrix stays current from here on, so the translate and scale below also
        // act on it and are discarded by its pop.
        gl2.glMatrixMode(GL2.GL_PROJECTION);
        gl2.glPushMatrix();
        gl2.glLoadIdentity();
        glu.gluOrtho2D(0.0, x, 0.0, y);

        // The attributes pushed here cover the lighting, depth-test and line state. Blending is
        // outside these bits, so it is switched off explicitly in the finally block.
        gl2.glPushAttrib(GL2.GL_VIEWPORT_BIT | GL2.GL_STENCIL_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT | GL2.GL_LIGHTING_BIT
                | GL2.GL_POLYGON_STIPPLE_BIT | GL2.GL_LINE_BIT | GL2.GL_POINT_BIT);

        gl2.glDisable(GL2.GL_LIGHTING);
        gl2.glDisable(GL.GL_DEPTH_TEST);
        gl2.glEnable(GL.GL_BLEND);
        gl2.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

        gl2.glTranslated(x * 0.5, y * 0.5, 0.0);
        gl2.glScaled(x * 0.45, y * 0.45, 1.0);

        gl2.glBegin(GL.GL_TRIANGLE_FAN);
        try {
            // Centre and rim both use alpha 0.1 with standard alpha blending, so the disk only
            // tints what lies behind it.
            setColorWithAlpha(gl, minColor, 0.1);
            gl2.glVertex2d(0.0, 0.0);
            setColorWithAlpha(gl, maxColor, 0.1);

            int slicesCount = 32;
            // Uses i up to 32, giving 33 rim vertices; the last, at angle 2π, coincides with the
            // first and closes the fan.
            for (int i = 0; i <= slicesCount; i++) {
                double angle = 2.0 * ((Math.PI * i) / slicesCount);
                double cosine = Math.cos(angle);
                double sine = Math.sin(angle);

                gl2.glVertex2d(cosine, sine);
            }
        } finally {
            gl2.glEnd();
            gl2.glDisable(GL.GL_BLEND);

            gl2.glMatrixMode(GL2.GL_PROJECTION);
            gl2.glPopMatrix();
            gl2.glMatrixMode(GL2.GL_MODELVIEW);
            gl2.glPopMatrix();

            gl2.glPopAttrib();
        }
    }

    /**
     * Draws the six faces of box as quads, each pair of faces taking its normal from ±one box
     * axis. Filled boxes are drawn lit; line mode draws an unlit outline scaled 0.155 instead of
     * 0.150, which is slightly larger.
     */
    private void drawBox(GL gl, PAN_CtlOrientedRange box, int fillMode, Color colorY, Color colorX, Color colorZ) {
        GL2 gl2 = gl.getGL2();
        try {
            gl2.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_POLYGON_BIT);
            gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, fillMode);

            gl2.glMatrixMode(GL2.GL_MODELVIEW);
            gl2.glPushMatrix();
            if (fillMode == GL2.GL_FILL) {
                gl2.glScaled(0.150, 0.150, 0.150);
                gl2.glEnable(GL2.GL_LIGHTING);
            } else {
                gl2.glScaled(0.155, 0.155, 0.155);
                gl2.glDisable(GL2.GL_LIGHTING);
                gl2.glLineWidth(1.1f);
            }

            gl2.glBegin(GL2.GL_QUADS);
            PAN_CtlPoint tmpVect = new PAN_CtlPoint();
            try {
                // Each result point is reused as the output buffer of the next query.
                setColor(gl, colorZ);

                // Faces come in pairs: -axis 2 then +axis 2 in colorZ, then +axis 1 and -axis 1 in
                // colorY, then +axis 0 and -axis 0 in colorX.
                PAN_CtlPoint v = box.getAxis(2, tmpVect).scale(-1.0);
                gl2.glNormal3d(v.x, v.y, v.z);
                PAN_CtlPoint va = box.getCorner(0, v);
                gl2.glVertex3d(va.x, va.y, va.z);
                PAN_CtlPoint vb = box.getCorner(1, va);
                gl2.glVertex3d(vb.x, vb.y, vb.z);
                PAN_CtlPoint vc = box.getCorner(3, vb);
                gl2.glVertex3d(vc.x, vc.y, vc.z);
                PAN_CtlPoint vd = box.getCorner(2, vc);
                gl2.glVertex3d(vd.x, vd.y, vd.z);

                v = box.getAxis(2, vd).scale(1.0);
                gl2.glNormal3d(v.x, v.y, v.z);
                PAN_CtlPoint ve = box.getCorner(5, v);
                gl2.glVertex3d(ve.x, ve.y, ve.z);
                PAN_CtlPoint vf = box.getCorner(4, ve);
                gl2.glVertex3d(vf.x, vf.y, vf.z);
                PAN_CtlPoint vg = box.getCorner(6, vf);
                gl2.glVertex3d(vg.x, vg.y, vg.z);
                PAN_CtlPoint vh = box.getCorner(7, vg);
                gl2.glVertex3d(vh.x, vh.y, vh.z);

                setColor(gl, colorY);

                v = box.getAxis(1, vh);
                gl2.glNormal3d(v.x, v.y, v.z);
                vd = box.getCorner(2, v);
                gl2.glVertex3d(vd.x, vd.y, vd.z);
                vc = box.getCorner(3, vd);
                gl2.glVertex3d(vc.x, vc.y, vc.z);
                vh = box.getCorner(7, vc);
                gl2.glVertex3d(vh.x, vh.y, vh.z);
                vg = box.getCorner(6, vh);
                gl2.glVertex3d(vg.x, vg.y, vg.z);

                v = box.getAxis(1, vg).scale(-1.0);
                gl2.glNormal3d(v.x, v.y, v.z);
                vf = box.getCorner(4, v);
                gl2.glVertex3d(vf.x, vf.y, vf.z);
                ve = box.getCorner(5, vf);
                gl2.glVertex3d(ve.x, ve.y, ve.z);
                vb = box.getCorner(1, ve);
                gl2.glVertex3d(vb.x, vb.y, vb.z);
                va = box.getCorner(0, vb);
                gl2.glVertex3d(va.x, va.y, va.z);

                setColor(gl, colorX);
                
                v = box.getAxis(0, va);
                gl2.glNormal3d(v.x, v.y, v.z);
                vb = box.getCorner(1, v);
                gl2.glVertex3d(vb.x, vb.y, vb.z);
                ve = box.getCorner(5, vb);
                gl2.glVertex3d(ve.x, ve.y, ve.z);
                vh = box.getCorner(7, ve);
                gl2.glVertex3d(vh.x, vh.y, vh.z);
                vc = box.getCorner(3, vh);
                gl2.glVertex3d(vc.x, vc.y, vc.z);

                v = box.getAxis(0, vc).scale(-1.0);
                gl2.glNormal3d(v.x, v.y, v.z);
                vf = box.getCorner(4, v);
                gl2.glVertex3d(vf.x, vf.y, vf.z);
                va = box.getCorner(0, vf);
                gl2.glVertex3d(va.x, va.y, va.z);
                vd = box.getCorner(2, va);
                gl2.glVertex3d(vd.x, vd.y, vd.z);
                vg = box.getCorner(6, vd);
                gl2.glVertex3d(vg.x, vg.y, vg.z);
            } finally {
                gl2.glEnd();
            }
        } finally {
            gl2.glPopMatrix();
            gl2.glPopAttrib();
        }
    }

    /**
     * Converts 0–255 channels to 0–1 floats; Color.gray (128) becomes about 0.502.
     */
    private void setColor(GL gl, Color color) {
        gl.getGL2().glColor3f(color.getRed() / 255.0f, color.getGreen() / 255.0f, color.getBlue() / 255.0f);
    }

    private void setColorWithAlpha(GL gl, Color color, double alpha) {
        gl.getGL2().glColor4f(color.getRed() / 255.0f, color.getGreen() / 255.0f, color.getBlue() / 255.0f, (float) alpha);
    }

    /**
     * Deletes the list only if the id is still valid in the current context. The id is reset
     * either way, so the next renderTrihedron compiles the list again.
     */
    void dispose(GL gl)
    {
        GL2 gl2 = gl.getGL2();
        if ((displayList != 0) && (gl2.glIsList(displayList))) {
            gl2.glDeleteLists(displayList, 1);
        }
        displayList = 0;
    }

    /**
     * The base size is 10% of the smaller viewport side, truncated. The user's AxesSize (default
     * 80) then scales half of that base, capped at the full base. For 800x600 the base is 60;
     * AxesSize 80 gives 1.8 × 30 = 54, 0 gives 30, and 100 or more gives 60.
     */
    private int computeAxesSize(VueModel model, Rectangle viewport) {
        double userSize = ((VueModelBase) model).getProfile2().getDouble("Options", "AxesSize", 80.0);
        double staticSize = 0.1;
        int axesSize = (int) Math.min(viewport.width * staticSize, viewport.height * staticSize);
        axesSize = (int) Math.min((1.0 + userSize / 100.0) * (axesSize / 2.0), axesSize);
        return axesSize;
    }
}
