/*
 * Draws a manipulator overlay around oriented boxes using immediate-mode OpenGL: wire outlines,
 * small filled cubes at the corners, tapered axis cylinders, arrow heads or spheres, and rotation
 * arcs. render() gets the current GL context and runs drawOrientedRange twice. The first pass uses
 * the rotated range and draws arrow heads. The second uses the bounding range and draws spheres.
 * Rotation arcs come last. Every size is the square root of a range's getSqrRadius times one of
 * the scale constants, so the handles grow with the box. Which parts appear depends on the
 * Vue3DManipulator's pressed and drag handle ids, key modifiers, axis index and independent-axes
 * flag. One GLU quadric is created per render and shared by all sphere and cylinder calls.
 */
package com.melsanor.smaction;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.util.Messages;
import com.melsanor.util.GeometryMath;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLContext;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;

/**
 * Renders the selected object's bounding box and manipulator.
 * 
 */
class BoundingBoxRenderer {
    /**
     * Queried on every draw for ranges, handle ids, modifiers and axis mode. It is only assigned
     * in the constructor.
     */
    private Vue3DManipulator displayState;
    /**
     * The one GLU instance. It creates and deletes the per-frame quadric and tessellates spheres
     * and cylinders.
     */
    private GLU glu;
    /**
     * Fraction of the box radius used for arrow length, sphere size and arc margin. For example, a
     * radius of 10 gives 0.5.
     */
    static final double ARROW_LENGTH_SCALE = 0.05;
    /**
     * Fraction of the box radius used for handle and cylinder sizes. A radius of 10 gives 0.25;
     * the corner cubes double it to 0.5.
     */
    static final double RADIUS_SCALE = 0.025;
    static final double MARGIN_SCALE = 0.025;
    /**
     * Axis indices passed to getAxis and getExtent. drawArrowHead also encodes an arrow as 2*axis
     * or 2*axis+1.
     */
    static final int AXIS_X = 0;
    static final int AXIS_Y = 1;
    static final int AXIS_Z = 2;
    /**
     * Bits OR-ed into axisBits to choose which axes get cylinders, arrow heads and spheres.
     */
    static final int FACE_X_BIT = 0x0001;
    static final int FACE_Y_BIT = 0x0002;
    static final int FACE_Z_BIT = 0x0004;
    /**
     * Two closed loops of corner indices for drawWireBox's corner table, emitted as one line
     * strip. Together they give the segments 0-1, 1-5, 4-5, 4-7, 6-7, 2-6, 2-3, 0-3, 0-4, 5-6, 3-7
     * and 1-2, which are all twelve box edges. The jump between the loops, 0 to 1, is itself an
     * edge.
     */
    private final static int[][] BOX_EDGE_LOOPS = { { 0, 1, 5, 4, 7, 6, 2, 3, 0 },
            { 1, 0, 4, 5, 6, 7, 3, 2, 1 } };
    /**
     * Sixteen getCorner indices drawn as one line strip, giving 15 segments. Some segments repeat
     * (7-6, 4-5, 1-3) so the outline never needs a second glBegin.
     */
    private final static int[] BOX_EDGE_ORDER = { 0, 1, 3, 7, 6, 4, 5, 7, 6, 2, 0, 4, 5, 1, 3, 2 };

    /**
     * Creates a renderer for the given manipulator state.
     * 
     * @param displayState
     *      The manipulator state whose bounding box and manipulator is to be rendered.
     */
    public BoundingBoxRenderer(Vue3DManipulator displayState) {
        this.displayState = displayState;
        this.glu = new GLU();
    }

    /**
     * Renders the selected object's bounding box and manipulator.
     * 
     * @return 
     *     true if the bounding box and manipulator were rendered, false
     *      if there is no current GL context.
     */
    public boolean render() {
        // Returns null when no context is current on the calling thread, so render only draws when
        // called while a context is current.
        GLContext context = GLContext.getCurrent();
        if (context == null) {
            return false;
        }
        GL gl = context.getGL();
            
        // Shared by every gluSphere and gluCylinder call in both passes. It is released at the end
        // of render.
        GLUquadric quadric = this.glu.gluNewQuadric();

        // Draw the original, rotated box.
        this.drawOrientedRange(gl, quadric, this.displayState.getRotatedRange(), null, true);

        // Draw the current, unrotated box.
        PAN_CtlOrientedRange bounds = this.displayState.getBoundingRange();
        // bounds is kept because the rotation arcs below are built around the same range.
        this.drawOrientedRange(gl, quadric, bounds, null, false);

        // Draw the rotation handles if we're in the appropriate mode.
        int handleId = this.displayState.getPressedHandle();
        int modifiers = this.displayState.getModifiers();
        // An id of -1 also has bit 0x4000 set, but drawRotationHandles then falls to its default
        // case and draws nothing. With handle 16385 (0x4001), arcs appear unless Ctrl is held.
        if ((handleId & 0x4000) != 0 && (modifiers & KeyEvent.CTRL_MASK) == 0) {
            this.drawRotationHandles(gl, bounds, handleId);
        }

        this.glu.gluDeleteQuadric(quadric);
    
        return true;
    }

    /**
     * Draw the bounding box and manipulators on the specified oriented range.
     * 
     * @param orientedRange
     *            oriented range around which the box and manipulators should be drawn.
     * @param xform
     *            the transformation matrix for the box, or null.
     * @param raytraceable
     *            true to draw arrow heads around the box, false to draw axis spheres.
     */
    private boolean drawOrientedRange(GL gl, GLUquadric quadric, PAN_CtlOrientedRange orientedRange, HMatrix xform, boolean raytraceable) {

        // without a drag handle, display the pressed handle
        int pressedHandle = this.displayState.getPressedHandle();
        // An active drag handle overrides the pressed handle when choosing axes. Any negative drag
        // id falls back to the pressed one.
        int handleId = this.displayState.getDragHandle();
        if (handleId < 0) {
            handleId = pressedHandle;
        }
        // A scratch copy of the input. Each stage resets it with setRange before resizing it, so
        // expansions never build on one another.
        PAN_CtlOrientedRange rotatedRange = new PAN_CtlOrientedRange(orientedRange);
        // Output buffers reused by every getCorner call below, so the midpoint math allocates
        // nothing per handle.
        PAN_CtlPoint corner = new PAN_CtlPoint();
        PAN_CtlPoint center = new PAN_CtlPoint();
        
        // Get the configured line color
        Color line = SMColorsConfiguration.getColor(this.displayState.getBean().getProfile(), 2);
        this.setGLColor(gl, line);

        // When nothing is pressed (-1), all three flags are true. Otherwise bits 0x4000, 0x1000
        // and 0x2000 enable rotate, move and scale. For example, 4099 (0x1003) enables move only.
        boolean rotate = pressedHandle == -1 || (pressedHandle & 0x4000) != 0;
        boolean movePoint = pressedHandle == -1 || (pressedHandle & 0x1000) != 0;
        boolean scale = pressedHandle == -1 || (pressedHandle & 0x2000) != 0;

        // Draw the wire box
        this.drawWireOrientedBox(gl, rotatedRange, xform);

        // ================================================================
        // Draw the scaling handles if we're doing any scaling options
        // ================================================================
        if (scale) {
            // For a radius of 10: 10 * 0.025 * 2 = 0.5, the extent given to each corner cube.
            double handleSize = Math.sqrt(orientedRange.getSqrRadius()) * RADIUS_SCALE * 2.0;

            rotatedRange.setRange(orientedRange);
            // The cubes keep the box's orientation but get fixed extents. Only the center changes
            // per corner.
            rotatedRange.setExtents(handleSize, handleSize, handleSize);

            // Draw the scaling handles.
            for (int handle = 0; handle < 8; handle++) {
                corner = orientedRange.getCorner(handle, corner);
                rotatedRange.setCenter(corner);
                this.drawOrientedBoxFaces(gl, rotatedRange);
            }
        }

        // ================================================================
        // Determine which axis arrows and spheres to draw
        // ================================================================
        int axisBits = FACE_X_BIT | FACE_Y_BIT | FACE_Z_BIT;
        int modifiers = this.displayState.getModifiers();
        switch (handleId) {
        // Ids 4097, 4098 and 4099 each select a single axis: X, Y, Z.
        case 4097:
            axisBits = FACE_X_BIT;
            break;
        case 4098:
            axisBits = FACE_Y_BIT;
            break;
        case 4099:
            axisBits = FACE_Z_BIT;
            break;
        // Ids 4100 to 4102 select the other two axes with no modifier or with Ctrl, and only their
        // own axis with Shift. Ctrl is tested first, so Ctrl+Shift acts as Ctrl. For example, 4100
        // with Shift shows X only, and plain 4100 shows Y and Z.
        case 4100:
            if ((modifiers & KeyEvent.CTRL_MASK) != 0) {
                axisBits = FACE_Y_BIT | FACE_Z_BIT;
            } else if ((modifiers & KeyEvent.SHIFT_MASK) != 0) {
                axisBits = FACE_X_BIT;
            } else {
                axisBits = FACE_Y_BIT | FACE_Z_BIT;
            }
            break;
        case 4101:
            if ((modifiers & KeyEvent.CTRL_MASK) != 0) {
                axisBits = FACE_X_BIT | FACE_Z_BIT;
            } else if ((modifiers & KeyEvent.SHIFT_MASK) != 0) {
                axisBits = FACE_Y_BIT;
            } else {
                axisBits = FACE_X_BIT | FACE_Z_BIT;
            }
            break;
        case 4102:
            if ((modifiers & KeyEvent.CTRL_MASK) != 0) {
                axisBits = FACE_X_BIT | FACE_Y_BIT;
            } else if ((modifiers & KeyEvent.SHIFT_MASK) != 0) {
                axisBits = FACE_Z_BIT;
            } else {
                axisBits = FACE_X_BIT | FACE_Y_BIT;
            }
            break;
        // Any other id, including rotate or scale handles and -1, keeps all three axes.
        default:
            break;
        }

        // ================================================================
        // Draw the axis cylinders, then the arrow heads or spheres
        // at each selected axis.
        // ================================================================

        if (movePoint || rotate) {
            double arrowlength = Math.sqrt(orientedRange.getSqrRadius()) * ARROW_LENGTH_SCALE;
            double handleSize = Math.sqrt(orientedRange.getSqrRadius()) * RADIUS_SCALE;

            rotatedRange.setRange(orientedRange);

            // For a radius of 10: arrowlength 0.5 and handleSize 0.25. In the arrow pass with move
            // enabled, gap = 1.5 + 0.25 = 1.75; otherwise gap = 1.0.
            double gap;
            if (raytraceable && movePoint) {
                gap = 3.0 * arrowlength + handleSize;
            } else {
                gap = 2.0 * arrowlength;
            }
            // The expanded extents set the cylinder lengths in drawAxisCylinders, so a larger gap
            // gives longer cylinders.
            rotatedRange.expandAdd(gap);

            // Draw axis arrows
            this.drawAxisCylinders(gl, quadric, rotatedRange, raytraceable, axisBits);
        }

        // Arrow heads appear only in the rotated-range pass and only when move is enabled.
        if (raytraceable && movePoint) {
            double arrowlength = Math.sqrt(orientedRange.getSqrRadius()) * ARROW_LENGTH_SCALE;
            double handleSize = Math.sqrt(orientedRange.getSqrRadius()) * RADIUS_SCALE;

            rotatedRange.setRange(orientedRange);

            // Expand bounding box to make room for perpendicular arrows
            rotatedRange.expandAdd(3.0 * arrowlength + 1.5 * handleSize);

            // Draw perpendicular X arrows
            if ((axisBits & FACE_X_BIT) != 0) {
                this.setGLColor(gl, Color.red);
                // Each head sits halfway between two corners: translate by the second corner, then
                // scale by 0.5. Pairs 0/6 and 1/7 place the two X heads. Directions 0 and 1 make
                // drawArrowHead point them opposite ways.
                center = rotatedRange.getCorner(0, center).translate(rotatedRange.getCorner(6, corner)).scale(0.5);
                this.drawArrowHead(gl, center, handleSize, 2 * AXIS_X);
                center = rotatedRange.getCorner(1, center).translate(rotatedRange.getCorner(7, corner)).scale(0.5);
                this.drawArrowHead(gl, center, handleSize, 2 * AXIS_X + 1);
            }

            // Draw perpendicular Y arrows
            if ((axisBits & FACE_Y_BIT) != 0) {
                this.setGLColor(gl, Color.green);
                // The Y pairs 2/7 and 0/5 are the same midpoints used for the Y spheres, with
                // direction 3 emitted first.
                center = rotatedRange.getCorner(2, center).translate(rotatedRange.getCorner(7, corner)).scale(0.5);
                this.drawArrowHead(gl, center, handleSize, 2 * AXIS_Y + 1);
                center = rotatedRange.getCorner(0, center).translate(rotatedRange.getCorner(5, corner)).scale(0.5);
                this.drawArrowHead(gl, center, handleSize, 2 * AXIS_Y);
            }

            // Draw perpendicular Z arrows
            if ((axisBits & FACE_Z_BIT) != 0) {
                this.setGLColor(gl, Color.yellow);
                center = rotatedRange.getCorner(4, center).translate(rotatedRange.getCorner(7, corner)).scale(0.5);
                this.drawArrowHead(gl, center, handleSize, 2 * AXIS_Z);
                center = rotatedRange.getCorner(0, center).translate(rotatedRange.getCorner(3, corner)).scale(0.5);
                this.drawArrowHead(gl, center, handleSize, 2 * AXIS_Z + 1);
            }
        }

        // Draw axis spheres
        if (!raytraceable && rotate) {
            // Sphere size comes from getBoundingRange, not from the range argument. For a radius
            // of 10 it is 0.5, or 1.0 when axes are not independent. The box grows by twice that.
            PAN_CtlOrientedRange originalRange = this.displayState.getBoundingRange();
            double handleSize = Math.sqrt(originalRange.getSqrRadius()) * ARROW_LENGTH_SCALE;
            if (!this.displayState.isIndependentAxes()) {
                handleSize *= 2.0;
            }
            rotatedRange.setRange(originalRange);
            rotatedRange.expandAdd(2.0 * handleSize);

            // Draw X axis spheres
            if ((axisBits & FACE_X_BIT) != 0) {
                this.setGLColor(gl, Color.red);
                // The spheres use the same corner pairs as the arrow heads, and
                // drawRotationHandles uses midpoints 0/6, 2/7 and 0/3 for its arcs.
                center = rotatedRange.getCorner(0, center).translate(rotatedRange.getCorner(6, corner)).scale(0.5);
                this.drawSphere(gl, quadric, center, handleSize);
                center = rotatedRange.getCorner(1, center).translate(rotatedRange.getCorner(7, corner)).scale(0.5);
                this.drawSphere(gl, quadric, center, handleSize);
            }

            // Draw Y axis spheres
            if ((axisBits & FACE_Y_BIT) != 0) {
                this.setGLColor(gl, Color.green);
                center = rotatedRange.getCorner(0, center).translate(rotatedRange.getCorner(5, corner)).scale(0.5);
                this.drawSphere(gl, quadric, center, handleSize);
                center = rotatedRange.getCorner(2, center).translate(rotatedRange.getCorner(7, corner)).scale(0.5);
                this.drawSphere(gl, quadric, center, handleSize);
            }

            // Draw Z axis spheres
            if ((axisBits & FACE_Z_BIT) != 0) {
                this.setGLColor(gl, Color.yellow);
                center = rotatedRange.getCorner(0, center).translate(rotatedRange.getCorner(3, corner)).scale(0.5);
                this.drawSphere(gl, quadric, center, handleSize);
                center = rotatedRange.getCorner(4, center).translate(rotatedRange.getCorner(7, corner)).scale(0.5);
                this.drawSphere(gl, quadric, center, handleSize);
            }
            
            this.displayState.getRotatedRange();
        }
        return true;
    }

    /**
     * Set the openGl current color to a given java.awt.Color.
     * 
     * @param color
     *            the color to set.
     * @return true iff color was set
     */
    private boolean setGLColor(GL gl, Color color) {
        // On null, the call logs and returns false without touching GL, so the previously set
        // color stays current. Callers here ignore the result.
        if (color == null) {
            Messages.debugMsg("Unable to set invalid color");
            return false;
        }
        // Scales 0-255 channels to 0-1. The Color's own alpha is not read, and output alpha is
        // always 1. For example, Color.red becomes (1, 0, 0, 1).
        float red = color.getRed() / 255.0f;
        float green = color.getGreen() / 255.0f;
        float blue = color.getBlue() / 255.0f;
        gl.getGL2().glColor4f(red, green, blue, 1.0f);
        return true;
    }

    /**
     * Draw an unadorned bounding box around the object.
     * 
     * @param bounds
     *            the bounding box of the object.
     * @param transform
     *            the transformation to apply to the object (may be null)
     * @return true iff the box was drawn
     */
    private boolean drawWireBox(GL gl, PAN_CtlRange bounds, HMatrix transform) {
        // A null range is logged and drawing skipped, returning false.
        if (bounds == null) {
            Messages.debugMsg("Unable to output invalid bounding box");
            return false;
        }
        // Corners 0 to 3 take minX and 4 to 7 take maxX. Corners 2, 3, 6, 7 take maxY, and corners
        // 1, 2, 5, 6 take maxZ. So corner 6 is (maxX, maxY, maxZ). BOX_EDGE_LOOPS depends on this
        // numbering.
        double[][] corner = new double[8][3];
        corner[0][0] = corner[1][0] = corner[2][0] = corner[3][0] = bounds.getMinX();
        corner[4][0] = corner[5][0] = corner[6][0] = corner[7][0] = bounds.getMaxX();
        corner[0][1] = corner[1][1] = corner[4][1] = corner[5][1] = bounds.getMinY();
        corner[2][1] = corner[3][1] = corner[6][1] = corner[7][1] = bounds.getMaxY();
        corner[0][2] = corner[3][2] = corner[4][2] = corner[7][2] = bounds.getMinZ();
        corner[1][2] = corner[2][2] = corner[5][2] = corner[6][2] = bounds.getMaxZ();

        GL2 gl2 = gl.getGL2();
        PAN_CtlPoint temp = new PAN_CtlPoint();

        //save line state when return
        gl2.glPushAttrib(GL2.GL_LINE_BIT);
        // Lighting is turned off so the lines take the current color directly.
        gl2.glDisable(GL2.GL_LIGHTING);

        //try to draw the lines
        try {
            gl2.glLineWidth(1.0f);
            gl2.glBegin(GL2.GL_LINE_STRIP);
            try {
                // Both loops feed one strip, 18 vertices in all. This works only because the last
                // vertex of loop 0 and the first of loop 1 are joined by a real edge.
                for (int loop = 0; loop < 2; loop++) {
                    int[] order = BOX_EDGE_LOOPS[loop];
                    for (int i = 0; i < order.length; i++) {
                        temp.setPoint(corner[order[i]]);
                        if (transform != null) {
                            // Each corner is transformed in place before it is emitted, and only
                            // when a matrix is given.
                            temp = transform.transform(temp, temp);
                        }
                        gl2.glVertex3d(temp.x, temp.y, temp.z);
                    }
                }
            } finally {
                // glEnd sits in finally so a failing vertex call still closes the glBegin block.
                // The outer finally then pops the attributes.
                gl2.glEnd();
            }
        } finally {
            gl2.glPopAttrib();
        }
        return true;
    }

    private boolean drawWireOrientedBox(GL gl, PAN_CtlOrientedRange box, HMatrix transform) {
        if (box == null) {
            Messages.debugMsg("Unable to output invalid bounding box");
            return false;
        }
        PAN_CtlPoint corner[] = new PAN_CtlPoint[8];
        for (int p = 0; p < 8; p++) {
            // All eight corners are fetched once, because the strip visits several of them more
            // than once.
            corner[p] = box.getCorner(p, null);
        }
        GL2 gl2 = gl.getGL2();
        PAN_CtlPoint temp = new PAN_CtlPoint();
        // The pushed line state is restored by the pop in the outer finally, so the 1-pixel width
        // set inside does not outlast this call.
        gl2.glPushAttrib(GL2.GL_LINE_BIT);
        gl2.glDisable(GL2.GL_LIGHTING);

        try {
            gl2.glLineWidth(1.0f);
            gl2.glBegin(GL2.GL_LINE_STRIP);
            try {
                for (int p = 0; p < BOX_EDGE_ORDER.length; p++) {
                    temp = corner[BOX_EDGE_ORDER[p]];
                    gl2.glVertex3d(temp.x, temp.y, temp.z);
                }
            } finally {
                gl2.glEnd();
            }
        } finally {
            gl2.glPopAttrib();
        }
        return true;
    }
    
    private boolean drawSolidBox(GL gl, PAN_CtlRange bounds, HMatrix transform) {
        GL2 gl2 = gl.getGL2();

        // Save the attributes that we modify
        gl2.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_POLYGON_BIT);
        try {
            gl2.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
            gl2.glEnable(GL2.GL_LIGHTING);
            gl2.glBegin(GL2.GL_QUADS);

            PAN_CtlRange box = new PAN_CtlRange(bounds);
            if (transform != null) {
                // With a transform, the range is replaced by Vue3DUtil.transform's result. The
                // faces are then drawn axis-aligned from that result's min and max.
                box = Vue3DUtil.transform(transform, box, null, box);
            }
            PAN_CtlPoint min = box.min;
            PAN_CtlPoint max = box.max;
            try {
                // Six quads, each with one face normal (+Z, -Z, +Y, -Y, +X, -X). These normals
                // shade the faces because lighting is enabled above.
                gl2.glNormal3d(0, 0, 1);
                gl2.glVertex3d(min.x, min.y, max.z);
                gl2.glVertex3d(max.x, min.y, max.z);
                gl2.glVertex3d(max.x, max.y, max.z);
                gl2.glVertex3d(min.x, max.y, max.z);
    
                gl2.glNormal3d(0, 0, -1);
                gl2.glVertex3d(min.x, min.y, min.z);
                gl2.glVertex3d(min.x, max.y, min.z);
                gl2.glVertex3d(max.x, max.y, min.z);
                gl2.glVertex3d(max.x, min.y, min.z);
    
                gl2.glNormal3d(0, 1, 0);
                gl2.glVertex3d(min.x, max.y, min.z);
                gl2.glVertex3d(min.x, max.y, max.z);
                gl2.glVertex3d(max.x, max.y, max.z);
                gl2.glVertex3d(max.x, max.y, min.z);
    
                gl2.glNormal3d(0, -1, 0);
                gl2.glVertex3d(min.x, min.y, min.z);
                gl2.glVertex3d(max.x, min.y, min.z);
                gl2.glVertex3d(max.x, min.y, max.z);
                gl2.glVertex3d(min.x, min.y, max.z);
    
                gl2.glNormal3d(1, 0, 0);
                gl2.glVertex3d(max.x, min.y, min.z);
                gl2.glVertex3d(max.x, max.y, min.z);
                gl2.glVertex3d(max.x, max.y, max.z);
                gl2.glVertex3d(max.x, min.y, max.z);
    
                gl2.glNormal3d(-1, 0, 0);
                gl2.glVertex3d(min.x, min.y, min.z);
                gl2.glVertex3d(min.x, min.y, max.z);
                gl2.glVertex3d(min.x, max.y, max.z);
                gl2.glVertex3d(min.x, max.y, min.z);
            } finally {
                gl2.glEnd();
            }
        } finally {
            gl2.glPopAttrib();
        }
        return true;
    }

    /**
     * Draw the filled faces of an oriented box.
     * 
     * @param rotatedRange
     *            the box to draw.
     */
    private void drawOrientedBoxFaces(GL gl, PAN_CtlOrientedRange rotatedRange) {
        // Draw the scaling handles.
        GL2 gl2 = gl.getGL2();
        // Lighting and polygon mode changed below are restored by the pop in the outer finally.
        gl2.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_POLYGON_BIT);
        try {
            gl2.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
            // With lighting off, the faces take the current color, set in drawOrientedRange, and
            // the normals do not affect their color.
            gl2.glDisable(GL2.GL_LIGHTING);
            gl2.glBegin(GL2.GL_QUADS);
            try {
                PAN_CtlPoint axis = new PAN_CtlPoint();
                PAN_CtlPoint vertex = new PAN_CtlPoint();

                // Six faces, each four corners following one normal. The normal is the box's own
                // axis, and its negation for the opposite face.
                axis = rotatedRange.getAxis(AXIS_Z, axis);
                gl2.glNormal3d(axis.x, axis.y, axis.z);

                vertex = rotatedRange.getCorner(0, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(1, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(3, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(2, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                // getAxis is handed the vertex buffer. The normal must be sent before the next
                // getCorner call reuses that buffer, so keep this call order.
                axis = rotatedRange.getAxis(AXIS_Z, vertex).scale(-1.0);
                gl2.glNormal3d(axis.x, axis.y, axis.z);
                vertex = rotatedRange.getCorner(6, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(7, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(5, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(4, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                axis = rotatedRange.getAxis(AXIS_Y, vertex);
                gl2.glNormal3d(axis.x, axis.y, axis.z);
                vertex = rotatedRange.getCorner(0, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(2, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(6, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(4, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                axis = rotatedRange.getAxis(AXIS_Y, vertex).scale(-1.0);
                gl2.glNormal3d(axis.x, axis.y, axis.z);
                vertex = rotatedRange.getCorner(1, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(5, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(7, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(3, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                axis = rotatedRange.getAxis(AXIS_X, vertex);
                gl2.glNormal3d(axis.x, axis.y, axis.z);
                vertex = rotatedRange.getCorner(7, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(6, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(2, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(3, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                axis = rotatedRange.getAxis(AXIS_X, vertex).scale(-1.0);
                gl2.glNormal3d(axis.x, axis.y, axis.z);

                vertex = rotatedRange.getCorner(0, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(4, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(5, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
    
                vertex = rotatedRange.getCorner(1, vertex);
                gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
            } finally {
                gl2.glEnd();
            }
        } finally {
            gl2.glPopAttrib();
        }
    }

    /**
     * Draw a sphere at the given coordinate.
     * 
     * @param center
     *            the coordinate for the center of the sphere.
     * @param radius
     *            the radius of the sphere.
     * @return true iff the sphere was drawn.
     */
    private boolean drawSphere(GL gl, GLUquadric quadric, PAN_CtlPoint center, double radius) {
        GL2 gl2 = gl.getGL2();
        // Lighting is on so the sphere is shaded. The push and pop limit the translation to this
        // one sphere.
        gl2.glEnable(GL2.GL_LIGHTING);
        gl2.glPushMatrix();
        gl2.glTranslated(center.x, center.y, center.z);
        // 30 slices and 30 stacks.
        this.glu.gluSphere(quadric, radius, 30, 30);
        gl2.glPopMatrix();

        return true;
    }

    /**
     * Draw cylinders along the axes of the bounding range.
     * 
     * @param range
     *            the originalRange around which the cylinders should be drawn.
     * @param raytraceable
     *            whether the cylinders belong to the box drawn with arrow heads
     * @param axisBits
     *            which cylinders should be drawn based on XYZ bits.
     * @return true if the drawing was successful, false otherwise.
     */
    private boolean drawAxisCylinders(GL gl, GLUquadric quadric, PAN_CtlOrientedRange range, boolean raytraceable, int axisBits) {
        GL2 gl2 = gl.getGL2();
        gl2.glEnable(GL2.GL_LIGHTING);
        gl2.glPushMatrix();
        {
            // Translate to the origin of the bounding range.
            PAN_CtlPoint center = range.getCenter(null);
            // The cylinders grow out from the range center, so both halves of each axis start
            // there.
            gl2.glTranslated(center.x, center.y, center.z);

            // Calculate the matrix for rotating to the desired orientation.
            HMatrix orient = HMatrix.IDENTITY();
            PAN_CtlPoint axis = new PAN_CtlPoint();
            // Each column of orient is one of the range's axes, so local x, y and z below follow
            // the box's orientation.
            for (int direction = 0; direction < 3; ++direction) {
                axis = range.getAxis(direction, axis);
                for (int row = 0; row < 3; ++row) {
                    orient.setElement(row, direction, axis.coord(row));
                }
            }
            gl2.glMultMatrixd(orient.getMatrix(null, false), 0);

            // Create the cylinders.
            double radius = Math.sqrt(range.getSqrRadius()) * RADIUS_SCALE * 0.5;
            if (raytraceable) {
                if (!this.displayState.isIndependentAxes()) {
                    radius *= 0.5;
                }
            }

            // Create the Z-axis cylinders.
            if ((axisBits & FACE_Z_BIT) != 0) {
                this.setGLColor(gl, Color.yellow);
                // gluCylinder extends along local +Z and tapers from radius to radius/2 over half
                // the axis extent. After the 180° turn about Y, the second cylinder runs along -Z.
                this.glu.gluCylinder(quadric, radius, radius / 2.0, range.getExtent(AXIS_Z) / 2.0, 30, 30);
                gl2.glRotated(180.0, 0, 1, 0);
                this.glu.gluCylinder(quadric, radius, radius / 2.0, range.getExtent(AXIS_Z) / 2.0, 30, 30);
            } else {
                // This turn matches the drawn branch, so the X and Y steps start from the same
                // rotation whether or not Z is shown.
                gl2.glRotated(180.0, 0, 1, 0);
            }

            // Create the X-axis cylinders.
            if ((axisBits & FACE_X_BIT) != 0) {
                this.setGLColor(gl, Color.red);
                // The added 90° makes the total turn about Y 270°, so the first X cylinder runs
                // along -X. The next 180° sends the second along +X.
                gl2.glRotated(90.0, 0, 1, 0);
                this.glu.gluCylinder(quadric, radius, radius / 2.0, range.getExtent(AXIS_X) / 2.0, 30, 30);
                gl2.glRotated(180.0, 0, 1, 0);
                this.glu.gluCylinder(quadric, radius, radius / 2.0, range.getExtent(AXIS_X) / 2.0, 30, 30);
            } else {
                // 180 + 270 gives the same net 450° about Y as the drawn branch (180 + 90 + 180),
                // so the Y step starts from one orientation in both cases.
                gl2.glRotated(270.0, 0, 1, 0);
            }

            // Create the Y-axis cylinders.
            if ((axisBits & FACE_Y_BIT) != 0) {
                this.setGLColor(gl, Color.green);
                // Starting from the net 90° turn about Y, a 90° turn about X sends the first Y
                // cylinder along -Y. The extra 180° sends the second along +Y.
                gl2.glRotated(90.0, 1, 0, 0);
                this.glu.gluCylinder(quadric, radius, radius / 2.0, range.getExtent(AXIS_Y) / 2.0, 30, 30);
                gl2.glRotated(180.0, 1, 0, 0);
                this.glu.gluCylinder(quadric, radius, radius / 2.0, range.getExtent(AXIS_Y) / 2.0, 30, 30);
            }
        }
        gl2.glPopMatrix();
        return true;
    }

    /**
     * Draw an arrow head of the given direction at the given coord center.
     * 
     * @param center
     *            the coordinate for the center of the arrow head.
     * @param radius
     *            the radius of the base of the arrow head.
     * @param direction
     *            twice the axis index, plus one for the second arrow of that axis.
     * @return true iff the arrow head was drawn.
     */
    private boolean drawArrowHead(GL gl, PAN_CtlPoint center, double radius, int direction) {
        GL2 gl2 = gl.getGL2();
        gl2.glEnable(GL2.GL_LIGHTING);
        gl2.glPushMatrix();
        {
            // Translate to the center of the arrow head and scale to its size.
            gl2.glTranslated(center.x, center.y, center.z);
            // The head is modeled with ±1 coordinates, so scaling by radius sets its size. A
            // radius of 0.25 gives a base 0.5 wide.
            gl2.glScaled(radius, radius, radius);

            // The orientation always comes from the manipulator's rotated range, whichever range
            // the caller used to place the head.
            PAN_CtlOrientedRange range = this.displayState.getRotatedRange();

            // Calculate the matrix for rotating to the desired orientation.
            HMatrix orient = HMatrix.IDENTITY();
            PAN_CtlPoint axis = new PAN_CtlPoint();
            for (int dir = 0; dir < 3; ++dir) {
                axis = range.getAxis(dir, axis);
                for (int row = 0; row < 3; ++row) {
                    orient.setElement(row, dir, axis.coord(row));
                }
            }
            gl2.glMultMatrixd(orient.getMatrix(null, false), 0);

            // Create the arrow head.
            switch (direction) {
            case 2 * AXIS_X:
                gl2.glRotated(90.0, 0.0, 0.0, 1.0);
                break;
            case 2 * AXIS_X + 1:
                gl2.glRotated(-90.0, 0.0, 0.0, 1.0);
                break;
            case 2 * AXIS_Y:
                gl2.glRotated(180.0, 0.0, 0.0, 1.0);
                break;
            case 2 * AXIS_Y + 1:
                break;
            case 2 * AXIS_Z:
                gl2.glRotated(90.0, 1.0, 0.0, 0.0);
                break;
            case 2 * AXIS_Z + 1:
                gl2.glRotated(-90.0, 1.0, 0.0, 0.0);
                break;
            default:
                break;
            }
            // Four side triangles share the apex (0, 1, 0), with base corners at y = -1 and x, z =
            // ±1. No base face is emitted. Each triangle repeats one normal for all three of its
            // vertices.
            gl2.glBegin(GL2.GL_TRIANGLES);
            {

                gl2.glNormal3d(0.0, 1.0, 1.0);
                gl2.glVertex3d(0.0, 1.0, 0.0);
                gl2.glNormal3d(0.0, 1.0, 1.0);
                gl2.glVertex3d(-1.0, -1.0, 1.0);
                gl2.glNormal3d(0.0, 1.0, 1.0);
                gl2.glVertex3d(1.0, -1.0, 1.0);

                gl2.glNormal3d(1.0, 1.0, 0.0);
                gl2.glVertex3d(0.0, 1.0, 0.0);
                gl2.glNormal3d(1.0, 1.0, 0.0);
                gl2.glVertex3d(1.0, -1.0, 1.0);
                gl2.glNormal3d(1.0, 1.0, 0.0);
                gl2.glVertex3d(1.0, -1.0, -1.0);
                
                gl2.glNormal3d(0.0, 1.0, -1.0);
                gl2.glVertex3d(0.0, 1.0, 0.0);
                gl2.glNormal3d(0.0, 1.0, -1.0);
                gl2.glVertex3d(1.0, -1.0, -1.0);
                gl2.glNormal3d(0.0, 1.0, -1.0);
                gl2.glVertex3d(-1.0, -1.0, -1.0);
                
                gl2.glNormal3d(-1.0, 1.0, 0.0);
                gl2.glVertex3d(0.0, 1.0, 0.0);
                gl2.glNormal3d(-1.0, 1.0, 0.0);
                gl2.glVertex3d(-1.0, -1.0, -1.0);
                gl2.glNormal3d(-1.0, 1.0, 0.0);
                gl2.glVertex3d(-1.0, -1.0, 1.0);
            }
            gl2.glEnd();
        }
        gl2.glPopMatrix();
        return true;
    }

    /**
     * Draw the rotation arcs at the center of the bounds for the axes indicated by the handle.
     * 
     * @param bounds
     *            around which the arcs should be drawn.
     * @param handleId
     *            the pressed rotation handle
     */
    private void drawRotationHandles(GL gl, PAN_CtlOrientedRange bounds, int handleId) {
        GL2 gl2 = gl.getGL2();
        
        PAN_CtlOrientedRange arcsRange = new PAN_CtlOrientedRange(bounds);
        // For a radius of 10: 0.5, or 1.0 when axes are not independent. This matches the sphere
        // pass, which uses the same bounding range and scaling.
        double axisSize = Math.sqrt(arcsRange.getSqrRadius()) * ARROW_LENGTH_SCALE;
        if (!this.displayState.isIndependentAxes()) {
            axisSize *= 2.0;
        }

        // Expanding by twice axisSize, as the sphere pass does, makes x, y and z the same
        // midpoints as one X, one Y and one Z sphere.
        arcsRange.expandAdd(axisSize * 2.0);

        PAN_CtlPoint center = arcsRange.getCenter(null);
        PAN_CtlPoint x = arcsRange.getCorner(0, null).translate(arcsRange.getCorner(6, null)).scale(0.5);
        PAN_CtlPoint y = arcsRange.getCorner(2, null).translate(arcsRange.getCorner(7, null)).scale(0.5);
        PAN_CtlPoint z = arcsRange.getCorner(0, null).translate(arcsRange.getCorner(3, null)).scale(0.5);

        // With no drag (-1), both arcs for the pressed handle are drawn. During a drag, only the
        // arc whose axis matches getAxisIndex is drawn. For example, 16385 (0x4001) with AXIS_Z
        // draws only the yellow arc spanned by x and y.
        int currentHandle = this.displayState.getDragHandle();
        int currentAxisIndex = this.displayState.getAxisIndex();
        switch (handleId) {
        case 16385:
        case 16386:
            if (currentHandle == -1 || currentAxisIndex == AXIS_Z) {
                this.setGLColor(gl, Color.yellow);
                drawArc(gl, center, x, y);
            }
            if (currentHandle == -1 || currentAxisIndex == AXIS_Y) {
                this.setGLColor(gl, Color.green);
                drawArc(gl, center, x, z);
            }
            break;
        // Ids 16387 and 16388 (0x4003, 0x4004) use y as the first direction. They show the Z arc
        // with x and the X arc with z.
        case 16387:
        case 16388:
            if (currentHandle == -1 || currentAxisIndex == AXIS_Z) {
                this.setGLColor(gl, Color.yellow);
                drawArc(gl, center, y, x);
            }
            if (currentHandle == -1 || currentAxisIndex == AXIS_X) {
                this.setGLColor(gl, Color.red);
                drawArc(gl, center, y, z);
            }
            break;
        // Ids 16389 and 16390 (0x4005, 0x4006) use z as the first direction. They show the Y arc
        // with x and the X arc with y. Any other id draws no arc.
        case 16389:
        case 16390:
            if (currentHandle == -1 || currentAxisIndex == AXIS_Y) {
                this.setGLColor(gl, Color.green);
                drawArc(gl, center, z, x);
            }
            if (currentHandle == -1 || currentAxisIndex == AXIS_X) {
                this.setGLColor(gl, Color.red);
                drawArc(gl, center, z, y);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draw a full arc around the given center as a line strip.
     * 
     * @param center
     *            the centre of the arc.
     * @param x
     *            a point giving the first direction of the arc plane.
     * @param y
     *            a point giving the second direction of the arc plane.
     */
    private void drawArc(GL gl, PAN_CtlPoint center, PAN_CtlPoint x, PAN_CtlPoint y) {
        // full circle in 10 degree steps
        Enumeration points = GeometryMath.tessellateEllipse(center, new PAN_CtlPoint(x).offset(center), new PAN_CtlPoint(y).offset(center), 0.0,
                Math.PI * 2, 0.17453292519943295);
        // The step 0.17453292519943295 is π/18 radians, so the span from 0 to 2π takes 36 steps.
        GL2 gl2 = gl.getGL2();
        try {
            gl2.glLineWidth(1.0f);
            gl2.glDisable(GL2.GL_LIGHTING);
            gl2.glBegin(GL2.GL_LINE_STRIP);
            // Vertices are emitted in the enumeration's order, so the strip follows the
            // tessellated ellipse. glEnd in finally closes the glBegin block even if a cast fails.
            while (points.hasMoreElements()) {
                PAN_CtlPoint temp = (PAN_CtlPoint) points.nextElement();
                gl2.glVertex3d(temp.x, temp.y, temp.z);
            }
        } finally {
            gl2.glEnd();
        }
    }
}
