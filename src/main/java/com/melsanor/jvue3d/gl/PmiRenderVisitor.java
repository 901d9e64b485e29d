package com.melsanor.jvue3d.gl;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_Ctl3DLineStyle;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.PmiFilter;
import com.melsanor.geom3d.pmi.AbstractPMIVisitor;
import com.melsanor.geom3d.pmi.CharOutline;
import com.melsanor.geom3d.pmi.CircleEntity;
import com.melsanor.geom3d.pmi.CurvePoint;
import com.melsanor.geom3d.pmi.EllipticArc;
import com.melsanor.geom3d.pmi.GeometryPrimitive;
import com.melsanor.geom3d.pmi.KindedElement;
import com.melsanor.geom3d.pmi.LineSegment;
import com.melsanor.geom3d.pmi.NestedPrimitive;
import com.melsanor.geom3d.pmi.NurbsCurve;
import com.melsanor.geom3d.pmi.PointPrimitive;
import com.melsanor.geom3d.pmi.PolygonEntity;
import com.melsanor.geom3d.pmi.Polyline;
import com.melsanor.geom3d.pmi.RenderSettings;
import com.melsanor.geom3d.pmi.Segment;
import com.melsanor.geom3d.pmi.SplineCurve;
import com.melsanor.geom3d.pmi.TextShape;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Enumeration;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;

/**
 * Renders PMI entities using OpenGL.
 */
public class PmiRenderVisitor extends AbstractPMIVisitor implements PmiFilter {
    // rendering passes
    public static final int PASS_OPAQUE = 1;
    public static final int PASS_TRANSPARENT = 2;
    public static final int PASS_OVERLAY = 3;
    public static final int PASS_ALTERNATE = 4;
    public static final int PASS_DEFAULT = 5;

    private RenderContext renderContext = null;
    private GL gl = null;
    private GLU glu = null;
    private Color color = null;
    private Color faceColor = null;
    private Color forcedColor = null;
    private Color defaultColor = null;
    private Color fallbackColor;
    private int passMode = PASS_DEFAULT;
    private boolean inTransform = false;
    private DrawContext options = null;
    private HMatrix modelView = HMatrix.IDENTITY();
    private HMatrix projection = HMatrix.IDENTITY();
    private HMatrix transform = HMatrix.IDENTITY();
    private double[] matrixBuffer = new double[16];
    private int[] viewport = new int[4];
    private Rectangle viewportRect = new Rectangle();
    private PAN_CtlRange range = new PAN_CtlRange();
    private int polygonMode = -1;

    // line termination styles
    private static final int STYLE_NONE = 0;
    private static final int STYLE_ARROW_OPEN = 1;
    private static final int STYLE_ARROW_FILLED = 2;
    private static final int STYLE_TICK = 4;
    private static final int STYLE_SQUARE = 8;
    private static final int STYLE_CIRCLE = 16;
    private static final int STYLE_DIAMOND = 32;
    private static final int STYLE_TRIANGLE = 64;
    private static final int STYLE_CROSS = 128;
    private static final int STYLE_ARC = 256;
    private static final int STYLE_CONE = 512;
    private static final int STYLE_BAR = 1024;
    private static final int STYLE_DOT = 2048;
    private static final int STYLE_RING = 4096;
    private static final int STYLE_HALF = 8192;
    private static final int STYLE_CORNER = 16384;
    private static final int STYLE_SLASH = 32768;
    private static final int STYLE_TAPER = 65536;
    private static final int STYLE_HOOK = 131072;
    private static final int STYLE_SPLIT = 262144;
    private static final int STYLE_CAP = 524288;

    /**
     * Initializes this visitor.
     *
     * @param debug the flag passed to the base visitor
     */
    public PmiRenderVisitor(boolean debug) {
        super(debug);
        this.renderContext = null;
        this.gl = null;
        this.glu = null;
        this.color = null;
        this.forcedColor = null;
        this.defaultColor = null;
        this.passMode = PASS_DEFAULT;
    }

    /**
     * Sets the scale factor.
     *
     * @param scale the scale factor
     */
    @Override
    protected void setScaleFactor(double scale) {
        this.options.setCameraZoom(scale);
    }

    /**
     * Returns the scale factor.
     *
     * @return the scale factor
     */
    @Override
    protected double getScaleFactor() {
        return this.options.getCameraZoom();
    }

    /**
     * Starts the rendering of a shape.
     *
     * @param it the transform path
     * @param root the root shape
     * @param renderContext the render context
     * @param resources the geometry context
     * @param defaultColor the default color
     * @param gl the graphics context
     * @param glu the utility context
     * @param wireframe not used
     * @param forcedColor forced color
     * @param defaultColor1 default color
     * @param fallbackColor fallback color
     * @param passMode the pass mode
     * @param options the DrawContext
     */
    public void beginRender(Enumeration it, GeomShape root, RenderContext renderContext, GeometryContext resources, Color defaultColor, GL gl, GLU glu, boolean wireframe, Color forcedColor, Color defaultColor1, Color fallbackColor, int passMode, DrawContext options) {
        int renderFlags;

        this.renderContext = renderContext;
        this.gl = gl;
        this.glu = glu;
        this.color = defaultColor;
        this.forcedColor = forcedColor;
        this.passMode = passMode;
        // Flag value 3 is passed on to the base visitor when a forced color is set, and 1
        // otherwise.
        renderFlags = (forcedColor == null) ? 1 : 3;
        this.inTransform = false;
        this.options = options;
        this.defaultColor = defaultColor1;
        this.fallbackColor = fallbackColor;
        // Resetting the cached mode to -1 makes the next setPolygonMode call always issue
        // glPolygonMode, because the GL state may have changed since the previous render.
        this.polygonMode = -1;
        initialize(it, root, resources, renderFlags);
        // The projection matrix and viewport are read once per render here. collectGlyphs and
        // projectPoint use these copies, so the GL projection and viewport must already be set up
        // before beginRender is called.
        this.gl.getGL2GL3().glGetDoublev(GL2.GL_PROJECTION_MATRIX, this.matrixBuffer, 0);
        this.projection.setMatrix(this.matrixBuffer, false);
        
        // get the viewport
        this.gl.getGL2GL3().glGetIntegerv(GL2.GL_VIEWPORT, this.viewport, 0);
        this.viewportRect.setBounds(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
    }

    /**
     * Draws a line segment.
     *
     * @param entity the segment
     */
    @Override
    public void visit(LineSegment entity) {
        drawElement(entity, false);
    }

    /**
     * Draws a line set.
     *
     * @param entity the line set
     */
    @Override
    public void visit(EllipticArc entity) {
        drawElement(entity, false);
    }

    /**
     * Draws an arrow.
     *
     * @param entity the arrow
     */
    @Override
    public void visit(Segment entity) {
        if (shouldRender(entity)) {
            RenderContext rc = this.renderContext;
            Color preColor = this.color;
            PAN_CtlPoint[] pts;
            PAN_CtlPoint origin;
            PAN_CtlPoint direction;
            PAN_CtlPoint normal;
            PAN_CtlPoint terminatorPosition;
            PAN_CtlPoint terminatorDirection;

            // set the color
            this.color = resolveColor(entity);

            // get a buffer of temporary points
            pts = rc.getTempPoints(3);
            origin = pts[0];
            direction = pts[1];
            normal = pts[2];

            // get the origin, direction, normal
            terminatorPosition = entity.getOrigin(direction);
            terminatorDirection = entity.getDirection(origin);
            normal = entity.getPlaneNormal(normal);

            // draw the arrowhead
            drawTerminator(terminatorPosition, normal, terminatorDirection, entity.getFlag(), entity.getScaledLength(), rc.getDrawContext().getForegroundColor());

            // now draw the filled entity
            drawTranslucentElement(entity);
            // The caller's color is restored so that sibling elements are not drawn in this
            // arrow's color.
            this.color = preColor;
        }
    }

    /**
     * Draws a cone.
     *
     * @param entity the cone
     */
    @Override
    public void visit(CircleEntity entity) { 
        if (shouldRender(entity)) {
            RenderContext rc = this.renderContext;
            Color preColor = this.color;
            PAN_CtlPoint[] pts;
            PAN_CtlPoint center;
            PAN_CtlPoint position;
            PAN_CtlPoint xyscale;

            // set the color
            this.color = resolveColor(entity);
            // Lighting is on only while the cone is drawn. The finally block turns it off and
            // restores the color even if drawing throws.
            this.gl.glEnable(GL2.GL_LIGHTING);

            try {
                // get a buffer of temporary points
                pts = rc.getTempPoints(3);
                center = pts[0];
                position = pts[1];
                xyscale = pts[2];

                // get the center, position, X,Y scale
                center = entity.getOrigin(center);
                position = entity.getStartOffset(position);
                xyscale = entity.getRadius(xyscale);

                // draw the cone
                drawCone(position, center, 0, xyscale.y, xyscale.x, 0);
            }
            finally {
                this.color = preColor;
                this.gl.glDisable(GL2.GL_LIGHTING);
            }
        }
    }

    // draw a cylinder with a cone on top along the axis between two points
    private void drawCone(PAN_CtlPoint center, PAN_CtlPoint position, double bottomRadius, double topRadius, double length, double taper) {
        int bottomSlices;
        int topSlices;
        PAN_CtlPoint direction;
        double l;
        double l1;
        double l2;
        PAN_CtlPoint Z;
        PAN_CtlPoint axis;
        GLUquadric q;
        GL2 gl2 = this.gl.getGL2();

        // determine the number of side segments
        bottomSlices = (int) (Math.PI * bottomRadius);
        topSlices = (int) (Math.PI * topRadius);

        // get the length as a vector
        direction = new PAN_CtlPoint(position).offset(center);

        // get the cylinder and cone length
        l = direction.norm();
        // The cylinder length is the point distance minus the cone length, and taper splits the
        // cone length between the two cone parts. For example, distance 10, length 3 and taper 0
        // give l=7, l1=0 and l2=3.
        l -= length;
        l1 = length * taper;
        l2 = length * (1 - taper);

        // get the z direction
        direction.normalize();

        // save the current transform
        gl2.glPushMatrix();

        // translate to the bottom center
        gl2.glTranslated(center.x, center.y, center.z);

        // get the rotation around the z axis
        Z = new PAN_CtlPoint(0, 0, 1);
        axis = Z.cross(direction);

        // check for rotation around the axis
        if (axis.norm() != 0) {
            double alpha;

            // normalize the axis
            axis.normalize();
            alpha = Math.acos(direction.dot(Z));

            // rotate around the axis
            gl2.glRotated(alpha * (180 / Math.PI), axis.x, axis.y, axis.z);
        }

        // get a new quadric
        q = this.glu.gluNewQuadric();
        this.glu.gluQuadricDrawStyle(q, GLU.GLU_FILL);
        this.glu.gluQuadricNormals(q, GLU.GLU_SMOOTH);
        this.glu.gluQuadricOrientation(q, GLU.GLU_OUTSIDE);

        // draw the cylinder
        this.glu.gluCylinder(q, bottomRadius, bottomRadius, l + l1, bottomSlices, 1);
        // Later quadrics start at distance l along the axis, which is the base of the cone part.
        gl2.glTranslated(0, 0, l);

        if (l1 == 0) {
            // draw the top disk of the cone for a simple disk
            this.glu.gluDisk(q, bottomRadius, topRadius, topSlices, 1);
        }
        else {
            // draw the bottom disk of the cone segment
            this.glu.gluQuadricOrientation(q, GLU.GLU_INSIDE);
            this.glu.gluCylinder(q, topRadius, bottomRadius, l1, topSlices, 1);
        }

        // now draw the cone
        this.glu.gluQuadricOrientation(q, GLU.GLU_OUTSIDE);
        this.glu.gluCylinder(q, topRadius, 0, l2 + l1, topSlices, 1);

        // clean up
        this.glu.gluDeleteQuadric(q);
        gl2.glPopMatrix();
    }

    /**
     * Draws a polygon mask.
     *
     * @param entity the polygon
     */
    @Override
    public void visit(PolygonEntity entity) {
        PAN_CtlPolygon polygon;

        polygon = entity.getPolygon();

        if (shouldRender(entity) && (polygon != null)) {
            GL2 gl2 = this.gl.getGL2();

            // push the current attributes
            gl2.glPushAttrib((GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT));

            // set the color and stencil masks
            this.gl.glColorMask(false, false, false, false);
            this.gl.glDepthMask(false);
            this.gl.glStencilMask(1);
            this.gl.glEnable(GL.GL_STENCIL_TEST);
            this.gl.glStencilFunc(GL.GL_ALWAYS, 1, 1);
            this.gl.glStencilOp(GL.GL_REPLACE, GL.GL_REPLACE, GL.GL_REPLACE);

            // draw the polygon
            gl2.glBegin(GL2.GL_POLYGON);

            try {
                int i;

                for (i = 0; i < polygon.npoints; i++) {
                    PAN_CtlPoint pnt = polygon.points[i];
                    gl2.glVertex3f((float) pnt.x, (float) pnt.y, (float) pnt.z);
                }
            }
            finally {
                // finish drawing
                gl2.glEnd();

                // turn off stipple, restore attributes
                this.gl.glDisable(GL2.GL_LINE_STIPPLE);
                gl2.glPopAttrib();

                // turn off writing to the stencil buffer
                this.gl.glStencilMask(0x0);
                // From here on, fragments pass only where the stencil bit is not 1, so later
                // drawing is masked out inside the polygon. A stencil mask of 0 keeps later draws
                // from changing the mask.
                this.gl.glStencilFunc(GL.GL_NOTEQUAL, 1, 1);

                // set to keep the value in the stencil buffer
                this.gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
            }
        }
    }

    /**
     * Draws a face.
     *
     * @param entity the face
     */
    @Override
    public void visit(NestedPrimitive entity) {
        RenderSettings rs = getRenderState();
        GeometryPrimitive shape;

        // see if the fill is defaulted
        if (rs.isFillDefault()) {
            // get the shape and fill color
            shape = entity.getNested();
            // faceColor is read by createRenderState while the nested shape is visited, and it is
            // cleared afterwards. A return here leaves it null, because decodeColor gives null for
            // -1 and for non-RGB values.
            this.faceColor = decodeColor(rs.getFillColor());

            // return if no face color
            if (this.faceColor == null) {
                return;
            }

            // enable polygon offset
            this.gl.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
            // Faces are pushed back in depth by one unit so that edges drawn at the same depth win
            // the depth test over the fill.
            this.gl.glPolygonOffset(0, 1);

            // draw the shape
            shape.accept(this);

            // disable polygon offset for the face
            this.gl.glPolygonOffset(0, 0);
            this.gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
            this.faceColor = null;
        }
    }

    /**
     * Changes the state.
     *
     * @param entity the state change
     */
    @Override
    public void visit(KindedElement entity) {
        switch (entity.getType()) {
            case 0:
                this.gl.glEnable(GL.GL_STENCIL_TEST);
                break;
            case 1:
                this.gl.glDisable(GL.GL_STENCIL_TEST);
                break;
            case 2:
                // The write mask must be 1 while clearing, because glClear honours the stencil
                // write mask. Without it, bit 0 would not be reset. The mask is set back to 0
                // afterwards so drawing cannot change the stencil.
                this.gl.glStencilMask(0x1);
                this.gl.glEnable(GL.GL_STENCIL_TEST);
                this.gl.glClearStencil(0);
                this.gl.glClear(GL.GL_STENCIL_BUFFER_BIT);
                this.gl.glStencilMask(0x0);
                break;
            default:
                Messages.error("Unsupported state switch state in PMIRenderVisitor.visitStateSwitch");
                break;
        }
    }

    /**
     * Draws a set of points.
     *
     * @param entity the points
     */
    @Override
    public void visit(SplineCurve entity) {
        drawElement(entity, false);
    }

    /**
     * Draws a filled set of edges.
     *
     * @param entity the polyline
     */
    @Override
    public void visit(Polyline entity) {
        drawElement(entity, true);
    }

    /**
     * Draws a text shape.
     *
     * @param entity the shape
     */
    @Override
    public void visit(TextShape entity) {
        if (shouldRender(entity)) {
            String text = entity.getText();

            // return if empty
            if (text.length() == 0) {
                return;
            }
            else {
                PAN_Ctl3DLineStyle style = getLineStyle(entity);
                boolean flushed = false;
                Color prevColor;

                // draw normally if the line style is specified
                if(style != null) {
                    drawStyledElement(entity, style, false);
                    return;
                }

                prevColor = this.color;

                // set the color
                this.color = resolveColor(entity);

                try {
                    // tesselate the text into shapes
                    entity.tesselate(this.renderContext.getTessellator());
                }
                catch(InstantiationException e) {
                    e.printStackTrace();
                }

                // if we are using filled polygons, try to collect screen glyphs
                if (this.options.isTextBitmapRendering() && getRenderState().isFillDefault()) {
                   flushed = collectGlyphs(entity);
                }

                // draw the text unless glyphs were collected
                if (!flushed) {
                    GL2 gl2 = this.gl.getGL2();

                    // initialize the push matrix flag
                    boolean pushed = false;

                    try {
                        // get the first explode transform
                        HMatrix t = entity.getTransform();

                        // The modelview is pushed only once even when both the explode and the
                        // skew transforms are present, so a single pop in the finally block
                        // balances it.
                        if (t != null) {
                            gl2.glMatrixMode(GL2.GL_MODELVIEW);
                            gl2.glPushMatrix();
                            pushed = true;
                            gl2.glMultMatrixd(t.getMatrix(this.matrixBuffer, false), 0);
                        }

                        // check for a twist transform
                        t = entity.getSkew();

                        if (t != null) {
                            if (!pushed) {
                                gl2.glMatrixMode(GL2.GL_MODELVIEW);
                                gl2.glPushMatrix();
                                pushed = true;
                            }

                            gl2.glMultMatrixd(t.getMatrix(this.matrixBuffer, false), 0);
                        }

                        // draw the filled polygon if the fill is defaulted
                        if (getRenderState().isFillDefault()) {
                            Color fillColor;
                            int value = getRenderState().getFillColor();

                            // -1: use the element's fill attribute, -2: use the system color
                            fillColor = null;

                            if (value == -1) {
                                fillColor = getIndexedColor(entity);
                            }
                            else if (value == -2) {
                                fillColor = this.renderContext.getDrawContext().getForegroundColor();
                            }

                            if (fillColor != null) {
                                drawFilledPolygon(entity, fillColor);
                            }
                        }

                        // draw the text patches
                        drawTextPatches(entity);
                    }
                    finally {
                        // restore the transform
                        if (pushed) {
                            gl2.glPopMatrix();
                        }
                    }
                }

                // reset to the default color
                this.color = prevColor;
            }
        }
    }

    // draw a filled polygon for text
    private void drawFilledPolygon(TextShape entity, Color fillColor) {
        // draw in fill mode
        setPolygonMode(GL2.GL_FILL);

        GL2 gl2 = this.gl.getGL2();

        // start drawing the outline of the text
        gl2.glBegin(GL2.GL_POLYGON);

        try {
            PAN_CtlPoint[] pts;

            // set the fill color
            setColor(fillColor, 1.0);
            pts = entity.getOutlinePoints();

            // extract the points around the boundary
            int i;

            for (i = 0; i < pts.length; i++) {
                PAN_CtlPoint p = pts[i];
                gl2.glVertex3f((float) p.x, (float) p.y, (float) p.z);
            }
            
            // reset to the default color
            this.color = resolveColor(entity);
        }
        finally {
            // fill the polygon
            gl2.glEnd();
        }
    }

    // draw list patches for text
    private void drawTextPatches(TextShape entity) {
        GL2 gl2 = this.gl.getGL2();
        IntIterator iter = entity.getListIndices(); 
        
        // draw each list
        while (iter.hasNext()) {
            int index = iter.next();
            TextShape.PointRun run = entity.findRun(index);
            HMatrix t = run.getTransform();

            // check for a matrix transform
            if (t != null) {
                gl2.glMatrixMode(GL2.GL_MODELVIEW);
                gl2.glPushMatrix();

                // apply the transform
                gl2.glMultMatrixd(t.getMatrix(this.matrixBuffer, false), 0);
            }

            try {
                int mode;

                // draw with the list's mode
                mode = getGlMode(entity, index);
                drawRun(run, mode);

                // Every run is drawn twice: first in its list mode, then again as triangles or as
                // a line strip.
                if (mode == GL2.GL_TRIANGLES) {
                    drawRun(run, GL2.GL_TRIANGLES);
                }
                else {
                    drawRun(run, GL2.GL_LINE_STRIP);
                }
                                
                // turn off stipple
                this.gl.glDisable(GL2.GL_LINE_STIPPLE);
            }
            finally {
                // reset the transform
                if (t != null) {
                    gl2.glPopMatrix();
                }
            }
        }
    }

    /**
     * Draws a marker.
     *
     * @param entity the marker
     */
    @Override
    public void visit(CurvePoint entity) {
        Color prevColor = this.color;

        // set the color
        this.color = resolveColor(entity);

        PAN_CtlPoint xdir;
        PAN_CtlPoint ydir;

        // get the model axes
        xdir = getModel().getSecondPoint();

        // The model axes default to X and Y when the model does not define them.
        if (xdir == null) {
            xdir = new PAN_CtlPoint(1, 0, 0);
        }

        ydir = getModel().getThirdPoint();

        // just use the default x,y axes
        if (ydir == null) {
            ydir = new PAN_CtlPoint(0, 1, 0);
        }

        // get the marker size and type
        double weight = entity.getParameter();
        int mode = entity.getMode();
  
        // set the polygon rendering mode
        setPolygonMode(isFilledMode(entity.getMode()) ? GL2.GL_FILL : GL2.GL_LINE);

        // turn off stipple
        this.gl.glDisable(GL2.GL_LINE_STIPPLE);

        // draw a marker 
        drawSymbol(new PAN_CtlPoint[]{ entity.getPoint() }, xdir, ydir, weight, mode);
        this.color = prevColor;
    }

    /**
     * Draws a point set.
     *
     * @param entity the point set
     */
    @Override
    public void visit(NurbsCurve entity) {    
        Color prevColor = this.color;
        
        // set the color
        this.color = resolveColor(entity);
        
        PAN_CtlPoint[] pts = entity.getPoints();

        if (pts != null && pts.length > 0) {
            int mode = entity.getDegree();

            // if no mode, simply draw the point set with optional weight
            if (mode == 0) {
                GL2 gl2 = this.gl.getGL2();
                double weight = entity.getWeight();
                // glPointSize is changed only for a positive weight, and then inside a POINT_BIT
                // push so the previous size is restored in the finally block.
                boolean push = (weight > 0);

                // push attributes for a weight change
                if (push) {
                    gl2.glPushAttrib(GL2.GL_POINT_BIT);
                    gl2.glPointSize((float) weight);
                }

                try {
                    // by point list
                    ByteBuffer b = ByteBuffer.allocateDirect(pts.length * 3 * 8);

                    b.order(ByteOrder.nativeOrder());

                    FloatBuffer v = b.asFloatBuffer();
                    int i;

                    // extract the points into the buffer
                    for (i = 0; i < pts.length; i++) {
                        PAN_CtlPoint p = pts[i];
                        v.put((float) p.x);
                        v.put((float) p.y);
                        v.put((float) p.z);
                    }

                    // The buffer is rewound so that GL reads from the first coordinate rather than
                    // from the end of the writes.
                    v.rewind();
                    gl2.glEnableClientState(GL2.GL_VERTEX_ARRAY);
                    gl2.glVertexPointer(3, GL.GL_FLOAT, 0, v);
                    this.gl.glDrawArrays(GL.GL_POINTS, 0, pts.length);
                    gl2.glDisableClientState(GL2.GL_VERTEX_ARRAY);
                }
                finally {
                    // restore attributes for a weight change
                    if (push) {
                        gl2.glPopAttrib();
                    }
                }
            }
            else {
                PAN_CtlPoint xdir = new PAN_CtlPoint(1, 0, 0);
                PAN_CtlPoint ydir = new PAN_CtlPoint(0, 1, 0);
                PAN_CtlPoint origin = new PAN_CtlPoint(0, 0, 0);

                // get the direction and scale factors
                this.options.worldToClient(xdir, xdir);
                this.options.worldToClient(ydir, ydir);
                this.options.worldToClient(origin, origin);

                // get the axis directions
                xdir.offset(origin);
                ydir.offset(origin);

                // set the polygon rendering mode
                setPolygonMode(isFilledMode(mode) ? GL2.GL_FILL : GL2.GL_LINE);
  
                // turn off stipple and draw the symbols
                this.gl.glDisable(GL2.GL_LINE_STIPPLE);
                drawSymbol(pts, xdir, ydir, entity.getWeight(), mode);
            }
        }
        
        this.color = prevColor;
    }

    /**
     * Draws a node with an optional transform.
     *
     * @param entity the node
     */
    @Override
    public void visit(PointPrimitive entity) {
        VisitState visitState;

        // draw a node that requires transform
        visitState = visitEntity(entity, true, null, null);

        if (visitState != null) {
            // The previous flag is kept so that nested nodes restore their parent's transform
            // state rather than clearing it.
            boolean preInTransform = this.inTransform;
            boolean flushed = visitState.hasMatrix();

            try {
                GL2 gl2 = this.gl.getGL2();

                // A node's matrix is applied on the modelview stack only when it has one. The pop
                // below is guarded by the same flag so that pushes and pops stay balanced.
                if (flushed) {
                    // mark that a transform is active
                    this.inTransform = true;
                    gl2.glMatrixMode(GL2.GL_MODELVIEW);
                    gl2.glPushMatrix();

                    // apply the transform
                    gl2.glMultMatrixd(visitState.getMatrix().getMatrix(this.matrixBuffer, false), 0);
                }

                try {
                    // now visit the children
                    visitChildren(entity);
                }
                finally {
                    // restore the transform state
                    if (flushed) {
                        gl2.glPopMatrix();
                    }
                }
            }
            finally {
                // restoreState undoes visitEntity and runs even when visiting the children throws.
                restoreState();
                this.inTransform = preInTransform;
            }
        }
    }

    // draw a PMI element
    private void drawElement(GeometryPrimitive element, boolean filled) {
        if (shouldRender(element)) {
            PAN_Ctl3DLineStyle style = getLineStyle(element);

            drawStyledElement(element, style, filled);
        }
    }

    // draw a PMI element with a line style
    private void drawStyledElement(GeometryPrimitive element, PAN_Ctl3DLineStyle style, boolean filled) {
        // The color resolved for this element is used only while it is drawn, and the caller's
        // color is restored at the end.
        Color prevColor = this.color;

        // set the color
        this.color = resolveColor(element);

        try {
            element.tesselate(this.renderContext.getTessellator());
        }
        catch(InstantiationException e) {
            e.printStackTrace();
        }

        // see if there is a non-solid line style   
        if (style != null) {
            // A solid style is treated as no style, so it uses the plain GL line path.
            if (style.isSolid()) {
                style = null;
            }
            else if (style.isPixelSpace()) {
                try {
                    // pixel space stippling
                    this.gl.getGL2().glLineStipple(style.pixelScale(), style.pixelPattern());
                    this.gl.glEnable(GL2.GL_LINE_STIPPLE);
                    style = null;
                }
                catch(Exception e) {
                    style = null;
                }
            }
        }

        // draw the filled element
        if(filled) {
            drawTranslucentElement(element);
        }

        // simply draw using the GL line stipple
        if(style == null) {
            int mode, index;
            IntIterator iter = element.getListIndices(); 
           
            // draw each list
            while(iter.hasNext()) {
                index = iter.next();
                mode = getGlMode(element, index);
                drawPrimitive(element, index, mode);
            }

            // turn off stipple
            this.gl.glDisable(GL2.GL_LINE_STIPPLE);
        }
        else { // draw with a customized line style
            IntIterator iter;
           
            iter = element.getListIndices();
           
            // draw each list
            while(iter.hasNext()) {
                // Non-pixel styles are drawn per vertex list by EntityRenderer instead of through
                // GL stipple.
                IntIterator vertices = element.getListVertices(iter.next());
                EntityRenderer.drawStippledLine(this.gl.getGL2(), getModel(), vertices, style);
            }
        }

        this.color = prevColor;
    }

    // draw a faceted surface entity possibly with holes
    private void drawTranslucentElement(GeometryPrimitive element) {
        RenderState state = createRenderState(element);

        if(state != null) {
            IntIterator iter;
            beginBlend(state);

            try {
                iter = element.getListIndices();

                while (iter.hasNext()) {
                    drawVertices(element, iter.next());
                }
            }
            finally {
                endBlend(state);
            }
        }
    }

    // prepare for blending
    private void beginBlend(RenderState drawState) {
        // beginBlend opens a glBegin(GL_POLYGON) that endBlend closes. Vertices must be sent only
        // between the two calls, and no GL state calls that are invalid inside glBegin may be made
        // there.
        double alpha = drawState.getAlpha();

        // set the alpha
        if (drawState.isColorChanged()) {
            setColor(drawState.getColor(), alpha);
        }

        // Blending and depth-mask changes apply only to translucent fills. For an alpha of 1, the
        // fill is drawn opaque with the current depth mask.
        if (alpha < 1.0) {
            this.gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
            this.gl.glEnable(GL2.GL_BLEND);

            // optionally disable depth masking
            if (this.renderContext.isDepthWriteDisabled()) {
                this.gl.glDepthMask(false);
            }
            else {
                this.gl.glDepthMask(true);
            }
        }

        // now start drawing a surface
        setPolygonMode(GL2.GL_FILL);
        this.gl.getGL2().glBegin(GL2.GL_POLYGON);
    }

    // end the surface blending
    private void endBlend(RenderState state) {
        this.gl.getGL2().glEnd();

        // finish for blending
        if (state.getAlpha() < 1) {
            // The depth mask is forced back to true whether or not it was disabled in beginBlend.
            this.gl.glDepthMask(true);
            this.gl.glDisable(GL2.GL_BLEND);
        }

        // When the fill used another color or an alpha, the element's own color is restored at
        // full opacity for the edges drawn next.
        if (state.isColorChanged()) {
            setColor(this.color, 1.0);
        }
    }

    // create the draw state for an element
    private RenderState createRenderState(GeometryPrimitive entity) {
        Color poly_color = null;
        // No fill is drawn unless the element is filled or a face color is active from visitFace.
        boolean drawFaces = entity.isFilled() || (this.faceColor != null);

        // see if a surface should be drawn with blending
        if (!drawFaces) {
            return null;
        }

        // The fill color is chosen in this order: forced color, then default color, then face
        // color, then the indexed fill attribute, then the current color.
        if (this.forcedColor != null) {
            poly_color = this.forcedColor;
        }
        else if (this.defaultColor != null) {
            poly_color = this.defaultColor;
        }
        else if (this.faceColor != null) {
            poly_color = this.faceColor;
        }
        else {
            Color indexedColor = getIndexedColor(entity);

            // if indexed color is null, just use the default color
            poly_color = (indexedColor != null) ? indexedColor : this.color;
        }

        double alpha = getElementAlpha(entity);
        // A state counts as changed whenever blending is needed, even if the color is the same.
        boolean colorChanged = (alpha < 1.0) || !poly_color.equals(this.color);

        // create a draw state
        return new RenderState(poly_color, alpha, colorChanged);
    }

    // draw a GL primitive in wireframe or outline mode
    private void drawPrimitive(GeometryPrimitive element, int listIndex, int mode) {
        // A failure while sending vertices is ignored, but glEnd always runs so that GL does not
        // stay inside a glBegin.
        try {
            this.gl.getGL2().glBegin(mode);
            drawVertices(element, listIndex);
        }
        catch (Exception e) {
        }
        finally {
            this.gl.getGL2().glEnd();
        }
    }

    // send vertices for a shape between glBegin and glEnd
    private void drawVertices(GeometryPrimitive sb, int listIndex) {
        // One shared temporary point is refilled for each vertex, so no objects are allocated per
        // vertex.
        PAN_CtlPoint p = this.renderContext.getTempPoints(1)[0];
        GL2 gl2 = this.gl.getGL2();
        IntIterator iter = sb.getListVertices(listIndex);

        while(iter.hasNext()) {
            p = sb.getVertex(iter.next(), p);
            gl2.glVertex3f((float) p.x, (float) p.y, (float) p.z);
        }
    }

    // draw a run of points
    private void drawRun(TextShape.PointRun run, int mode) {
        this.gl.getGL2().glBegin(mode);

        try {
            drawPointRun(run);
        }
        finally {
            this.gl.getGL2().glEnd();
        }
    }

    // draw a list of points
    private void drawPointRun(TextShape.PointRun run) {
        PAN_CtlPoint[] points = run.getPoints();
        GL2 gl2 = this.gl.getGL2();
        int end = run.getEnd();
        int i = run.getStart();

        while (i < end) {
            PAN_CtlPoint point = points[i++];
            gl2.glVertex3f((float) point.x, (float) point.y, (float) point.z);
        }
    }

    // get the line style
    private PAN_Ctl3DLineStyle getLineStyle(GeometryPrimitive element) {
        PAN_Ctl3DLineStyle style = null;
        int uid;

        // Line styles are ignored entirely when the draw options turn them off.
        if (!this.options.getLineStyle()) {
            return null;
        }

        // see if this entity has a line style
        uid = element.getUid();
        style = (PAN_Ctl3DLineStyle) getModel().getValueAt(GeometryEntity.LINESTYLE_ATTRIBUTE, uid);
        return style;
    }

    // get the element color 
    private Color getElementColor(GeometryPrimitive element) {
        Color color = null;
        int uid;
        Object value;
        
        // see if this entity has a color
        uid = element.getUid();
        value = getModel().getValueAt(GeomShape.COLOR_ATTRIBUTE, uid);
          
        // The color attribute holds a packed RGB Integer.
        if(value != null) {
            int iValue = ((Integer) value).intValue();
            color = new Color(iValue);
        }
            
        return color;
    }

    // decode the color
    private Color decodeColor(int colorCode) {
        Color color;
        
        // -1 has no color here, -2 is the system color
        if (colorCode == -1) {
            color = null;
        }
        else if (colorCode == -2) {
            color = this.renderContext.getDrawContext().getForegroundColor();
        }
        else if (!Util.isRGB(colorCode)) {
            color = null;
        }
        else {
            color = new Color(colorCode);
        }
    
        return color;
    }

    // get the OpenGL mode
    private int getGlMode(GeometryPrimitive curve, int listIndex) {
        int shapeType;

        shapeType = curve.getListType(listIndex);

        // List types 1 to 4 map to triangles, triangle fan, triangle strip and line loop. Any
        // other type is drawn as a line strip.
        switch (shapeType) {
            case 1:
                return GL2.GL_TRIANGLES;
            case 2:
                return GL2.GL_TRIANGLE_FAN;
            case 3:
                return GL2.GL_TRIANGLE_STRIP;
            case 4:
                return GL2.GL_LINE_LOOP;
            default:
                return GL2.GL_LINE_STRIP;
        }
    }

    // resolve the color for the element
    private Color resolveColor(GeometryPrimitive element) {
        Color prevColor = null;

        // The color is chosen in this order: forced color, then default color, then the element
        // attribute, then the fallback color, then the model color, then the monochrome color from
        // the options. The result is also sent to GL as the current color, and it may be null.
        if (this.forcedColor == null) {
            if (this.defaultColor == null) {
                prevColor = getElementColor(element);
    
                // get the non-indexed color color
                if (prevColor == null) {
                    prevColor = this.fallbackColor;
    
                    // just use the model color
                    if (prevColor == null) {
                        prevColor = getModel().getColor();
                    }
                }
            }
            else {
                prevColor = this.defaultColor;
            }
        }
        else {
            prevColor = this.forcedColor;
        }

        if((prevColor == null) && (this.options != null)) {
            // get the monochrome color from the options
            prevColor = this.options.getForegroundColor();
        }
        
        // set the resolved color
        if(prevColor != null) {
            setColor(prevColor, 1.0);
        }

        return prevColor;
    }
    
    // set the color and alpha value
    private void setColor(Color color, double alpha) {
        // Channels are scaled from 0–255 to 0–1. For example, a red value of 128 becomes about
        // 0.502.
        this.gl.getGL2().glColor4f((color.getRed() / 255.0f), (color.getGreen() / 255.0f), (color.getBlue() / 255.0f),
                (float) alpha);
    }

    // get the element alpha transparency
    private double getElementAlpha(GeometryPrimitive element) {             
        Object value = getModel().getValueAt(GeometryEntity.TRANSPARENCY_ATTRIBUTE, element.getUid());
        double alpha;

        // get the alpha attribute
        if(value != null) {
            // The attribute is read as a Double, but its value passes through float. With no
            // attribute the element is opaque, with alpha 1.
            alpha = ((Double) value).floatValue();
        }
        else {
            alpha = 1.0f;
        }
        
        return alpha;
    }

    // get the element indexed fill color
    private Color getIndexedColor(GeometryPrimitive element) {
        Object value;
    
        // see if the element has a fill attribute
        value = getModel().getValueAt(GeometryEntity.FILL_ATTRIBUTE, element.getUid());
        
        if (value != null) {
            int color = ((Integer) value).intValue();

            return decodeColor(color);
        }
        
        return null;
    }

    // see if an element should draw
    private boolean shouldRender(GeometryPrimitive element) {
        // Pass rules. Overlay draws only elements whose fill is not defaulted. Opaque draws
        // transformed elements, and only outside a node transform. Transparent draws every
        // untransformed element, plus transformed ones that are inside a node transform and not
        // fill-defaulted. Alternate draws only fill-defaulted elements. Default and unknown passes
        // draw everything.
        switch (this.passMode) {
            case PASS_OVERLAY:
                return (!getRenderState().isFillDefault());
            case PASS_OPAQUE:
                return element.isTransformed() && !this.inTransform;
            case PASS_TRANSPARENT:
                if (element.isTransformed()) {
                    return this.inTransform && (!getRenderState().isFillDefault());
                }
                return true;
            case PASS_ALTERNATE:
                return getRenderState().isFillDefault();
            case PASS_DEFAULT:
            default:
                return true;
        }
    }

    /**
     * Draws an arrow head or a tail of any of the known styles.
     *
     * @param p0 the center of the base
     * @param normal the normal vector, replaced by the in-plane perpendicular
     * @param dir the drawing vector
     * @param style the style
     * @param size the size
     * @param fill_color the fill color for drawn solids
     */
    public void drawTerminator(PAN_CtlPoint p0, PAN_CtlPoint normal, PAN_CtlPoint dir, int style, double size, Color fill_color) {
        PAN_CtlPoint z;          // unit vec along the direction
        PAN_CtlPoint x;          // in-plane perpendicular unit vec
        PAN_CtlPoint p2;          // scratch point
        PAN_CtlPoint p3;          // scratch point
        PAN_CtlPoint p4;          // scratch point
        PAN_CtlPoint p5;          // scratch point
        PAN_CtlPoint p6;          // scratch point
        double siz;              // the length of the direction
        GL2 gl2 = this.gl.getGL2();

        // compute new coordinate system
        z = new PAN_CtlPoint();
        p2 = new PAN_CtlPoint();
        p3 = new PAN_CtlPoint();
        p4 = new PAN_CtlPoint();
        p5 = new PAN_CtlPoint();
        p6 = new PAN_CtlPoint();

        // siz is the length of dir and sets the terminator size. z is the unit direction. normal
        // is overwritten in place with normal × z, so the caller's vector changes.
        siz = dir.norm();
        z.setPoint(dir);
        z.normalize();
        x = normal;
        x.cross(z, x);
        x.normalize();

        // set the color
        boolean flag = false;
        boolean fill = false;

        // The taper, hook, split and cap styles are filled with fill_color and then outlined in
        // the current color. flag makes sure the current color is reset at the end.
        switch (style) {
            case STYLE_TAPER: // fall through
            case STYLE_HOOK:
            case STYLE_SPLIT:
            case STYLE_CAP:
                setColor(fill_color, 1.0);
                fill = true;
                flag = true;
                break;
            default:
                break;
        }

        try {
            int mode = GL2.GL_LINE_STRIP;

            // The switches compare for equality, so a style value that combines several bits falls
            // to the default case and draws nothing.
            switch (style) {
                case STYLE_ARROW_FILLED:
                case STYLE_SQUARE:
                case STYLE_DIAMOND:
                case STYLE_CROSS:
                case STYLE_SLASH: 
                case STYLE_TAPER:
                case STYLE_HOOK:
                case STYLE_SPLIT:
                case STYLE_CAP:
                    mode = GL2.GL_POLYGON;
                    break;
                default:
                    break;
            }

            // Each case may close this primitive and open new ones for separate strokes. The
            // single glEnd in the finally block closes whichever is still open, even after an
            // error.
            gl2.glBegin(mode);

            switch (style) {
                case STYLE_NONE:
                    // do nothing
                    break;
                case STYLE_ARROW_OPEN: {
                    // set the length
                    z.scale(siz);

                    // set the perpendicular arm size 
                    if (size > 0) {
                        // A positive size sets the arm half-width to size/2. Otherwise it falls
                        // back to half the direction length. For example, size 4 gives arms 2
                        // units from the axis.
                        x.scale(size*0.5);
                    }
                    else {
                        x.scale(siz/2);
                    }

                    // end and finish the base
                    gl2.glEnd();
                    gl2.glBegin(mode);
                    emitVertex(p0);
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).offset(x));
                    gl2.glEnd();

                    // start the other arm
                    gl2.glBegin(mode);
                    p2.setPoint(p0);
                    emitVertex(p2);
                    emitVertex(p2.offset(z).translate(x));
                    break;
                }
                case STYLE_ARROW_FILLED:
                case STYLE_SPLIT: {
                    // set the length
                    z.scale(siz);

                    // set the perpendicular arm size
                    if (size > 0) {
                        x.scale(size*0.5);
                    }
                    else {
                        x.scale(siz/2);
                    }

                    emitVertex(p0);
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).offset(x));
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).translate(x));
                    emitVertex(p0);

                    // draw outlined shape
                    if (fill) {
                        gl2.glEnd();
                        setColor(this.color, 1.0);
                        gl2.glBegin(GL2.GL_LINE_STRIP);
                        emitVertex(p0);
                        p2.setPoint(p0);
                        emitVertex(p2.offset(z).offset(x));
                        p2.setPoint(p0);
                        emitVertex(p2.offset(z).translate(x));
                        emitVertex(p0);            
                    }

                    break;
                }
                case STYLE_TICK:
                case STYLE_SQUARE:
                case STYLE_CAP: {
                    // set the length and the perpendicular size
                    z.scale(siz);
                    x.scale(siz/2);

                    p2.setPoint(p0);
                    emitVertex(p2.offset(x));
                    p2.setPoint(p0);
                    emitVertex(p2.translate(x));
                    emitVertex(p2.offset(z));
                    p2.setPoint(p0);
                    emitVertex(p2.offset(x).offset(z));
                    p2.setPoint(p0);
                    emitVertex(p2.offset(x));

                    // draw outlined shape
                    if (fill) {
                        gl2.glEnd();
                        setColor(this.color, 1.0);
                        gl2.glBegin(GL2.GL_LINE_STRIP);
                        p2.setPoint(p0);
                        emitVertex(p2.offset(x));
                        p2.setPoint(p0);
                        emitVertex(p2.translate(x));
                        emitVertex(p2.offset(z));
                        p2.setPoint(p0);
                        emitVertex(p2.offset(x).offset(z));
                        p2.setPoint(p0);
                        emitVertex(p2.offset(x));
                    }

                    break;
                }
                case STYLE_CIRCLE: // fall through
                case STYLE_DIAMOND:
                case STYLE_HOOK: {
                    // set the radius
                    double radius = siz/2;

                    // set to the base point
                    p2.setPoint(p0);

                    // set to the plane of the master
                    HMatrix m2 = new HMatrix(z, x, normal);
                    m2.translate(p2, false);

                    // set the center point
                    p2.setPoint(0, 0, 0);

                    // draw a full circle with zero z
                    p3.setPoint(radius, 0, 0);
                    p4.setPoint(0, radius, 0);

                    // initialize the x,y angle of rotation
                    p2.setPoint(0, 0, 0);

                    // 10 degree steps
                    Enumeration it2 = GeometryMath.tessellateEllipse(p2, p3, p4, -Math.PI, Math.PI, 0.17453292519943295);

                    // draw the arc
                    while (it2.hasMoreElements()) {
                        PAN_CtlPoint p = (PAN_CtlPoint) it2.nextElement();
                        emitVertex(m2.transform(p, p));
                    }

                    if (fill) {
                        gl2.glEnd();
                        setColor(this.color, 1.0);
                        gl2.glBegin(GL2.GL_LINE_STRIP);
                        it2 = GeometryMath.tessellateEllipse(p2, p3, p4, -Math.PI, Math.PI, 0.17453292519943295);

                        // draw the arc
                        while (it2.hasMoreElements()) {
                            PAN_CtlPoint p = (PAN_CtlPoint) it2.nextElement();
                            emitVertex(m2.transform(p, p));
                        }
                    }

                    break;
                }
                case STYLE_TRIANGLE: {
                    // set the length
                    z.scale(siz/2);

                    // set the perpendicular arm size 
                    if (size > 0) {
                        x.scale(size*0.5);
                    }
                    else {
                        x.scale(siz/2);
                    }

                    // draw the first open triangle
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).offset(x));
                    emitVertex(p0);
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).translate(x));

                    // draw the second open triangle
                    gl2.glEnd();
                    gl2.glBegin(mode);
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).offset(z).offset(x));
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z));
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).offset(z).translate(x));
                    break;
                }
                case STYLE_CROSS: {
                    // set the length
                    z.scale(siz/2);
    
                    // set the perpendicular arm size 
                    if (size > 0) {
                        x.scale(size*0.5);
                    }
                    else {
                        x.scale(siz/2);
                    }

                    // draw the first closed triangle
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).offset(x));
                    emitVertex(p0);
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).translate(x));
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).offset(x));

                    // start the second triangle
                    gl2.glEnd();
                    gl2.glBegin(mode);
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).offset(z).offset(x));
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z));
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).offset(z).translate(x));
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).offset(z).offset(x));
                    break;
                }
                case STYLE_ARC: {
                    // set the length
                    z.scale(siz/2);
                    x.scale(siz/2);

                    // draw the first diagonal
                    p2.setPoint(p0);
                    emitVertex(p2.offset(x).offset(z));
                    p2.setPoint(p0);
                    emitVertex(p2.translate(x).translate(z));

                    // draw the second diagonal
                    gl2.glEnd();
                    gl2.glBegin(mode);
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).translate(x));
                    p2.setPoint(p0);
                    emitVertex(p2.translate(z).offset(x));
                    break;
                }
                case STYLE_CONE: {
                    // set the length and half width
                    z.scale(siz);
                    x.scale(siz/2);

                    // draw a bevel shape
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).translate(x));
                    emitVertex(p0);
                    p2.setPoint(p0);
                    emitVertex(p2.offset(z).offset(x));
                    break;
                }
                case STYLE_BAR: {
                    // draw the fat line
                    z.scale(siz/2);
                    x.scale(siz/2);

                    // draw the bar
                    p2.setPoint(p0);
                    gl2.glEnd();
                    gl2.glBegin(mode);
                    emitVertex(p2.offset(z).offset(x));
                    p2.setPoint(p0);
                    emitVertex(p2.translate(z).translate(x));
                    break;
                }
                case STYLE_DOT: {
                    double radius = siz/2;

                    // draw the ball
                    gl2.glEnd();
                    gl2.glBegin(mode);

                    // offset based on radius
                    p2.setPoint(z);
                    // The ball's first quarter arc is centred half a size behind the base point
                    // along z.
                    p2.scale(-radius).translate(p0);
                    HMatrix m2 = new HMatrix(z, x, normal);
                    m2.translate(p2, false);

                    // draw 1/4 circle with zero z
                    p3.setPoint(radius, 0, 0);
                    p4.setPoint(0, radius, 0);

                    // initialize the x,y angle of rotation
                    p2.setPoint(0, 0, 0);

                    // 10 degree steps
                    Enumeration it2 = GeometryMath.tessellateEllipse(p2, p3, p4, (-0.5*Math.PI), 0, 0.17453292519943295);

                    // draw the first arc
                    gl2.glEnd();
                    gl2.glBegin(mode);

                    while (it2.hasMoreElements()) {
                        PAN_CtlPoint p = (PAN_CtlPoint) it2.nextElement();
                        emitVertex(m2.transform(p, p));
                    }

                    // draw the second opposing arc
                    gl2.glEnd();
                    gl2.glBegin(mode);
                    p2.setPoint(z);
                    p2.scale(2*radius);
                    // The origin is moved 2·radius along z to the opposite side for the second
                    // quarter arc.
                    m2.translate(p2, false);

                    // initialize the x,y angle of rotation
                    p2.setPoint(0, 0, 0);
                    Enumeration it3 = GeometryMath.tessellateEllipse(p2, p3, p4, (0.5*Math.PI), Math.PI, 0.17453292519943295);

                    // draw the second arc
                    while (it3.hasMoreElements()) {
                        PAN_CtlPoint p = (PAN_CtlPoint) it3.nextElement();
                        emitVertex(m2.transform(p, p));
                    }

                    break;
                }
                case STYLE_RING: {
                    // draw a cross using 1/2 diameter offsets
                    p5.setPoint(siz*0.5, 0.0, 0);
                    p6.setPoint(0, siz*0.5, 0);

                    p2.setPoint(p0);
                    emitVertex(p2.offset(p5));
                    p2.translate(p5);
                    emitVertex(p2.translate(p5));
                    
                    // draw the other line
                    gl2.glEnd();
                    gl2.glBegin(mode);
                    p2.setPoint(p0);
                    emitVertex(p2.offset(p6));
                    p2.translate(p6);
                    emitVertex(p2.translate(p6));
                    break;
                }
                case STYLE_HALF: { // 1/2 C shape
                    // set the radius
                    double radius = 0.7071*siz;

                    // draw the first arc
                    gl2.glEnd();
                    gl2.glBegin(mode);

                    // set to the offset point
                    p2.setPoint(z);
                    p3.setPoint(x);
                    p3.scale(0.7071*radius);
                    p2.scale(-0.7071*radius).translate(p0).translate(p3);

                    // set to the plane of the master
                    HMatrix m2 = new HMatrix(z, x, normal);
                    m2.translate(p2, false);

                    // draw 1/4 circle with zero z
                    p3.setPoint(radius, 0, 0);
                    p4.setPoint(0, radius, 0);

                    // initialize the x,y angle of rotation
                    p2.setPoint(0, 0, 0);

                    // 10 degree steps
                    Enumeration it2 = GeometryMath.tessellateEllipse(p2, p3, p4, (-.25*Math.PI), (.25*Math.PI), 0.17453292519943295);

                    // draw the arc
                    while (it2.hasMoreElements()) {
                        PAN_CtlPoint p = (PAN_CtlPoint) it2.nextElement();
                        emitVertex(m2.transform(p, p));
                    }

                    // stop the line strip
                    gl2.glEnd();
                    gl2.glBegin(mode);

                    // set to the offset point
                    p2.setPoint(z);
                    p3.setPoint(x);
                    p3.scale(1.4142*radius);
                    p2.scale(1.4142*radius).offset(p3);

                    // move in the plane of the master
                    m2.translate(p2, false);

                    // draw 1/4 circle with zero z
                    p3.setPoint(radius, 0, 0);
                    p4.setPoint(0, radius, 0);

                    // initialize the x,y angle of rotation
                    p2.setPoint(0, 0, 0);

                    // from 3/4 PI to 5/4 PI
                    Enumeration it3 = GeometryMath.tessellateEllipse(p2, p3, p4, 2.356194490192345, 3.9269908169872414, 0.17453292519943295);

                    // draw the arc
                    while (it3.hasMoreElements()) {
                        PAN_CtlPoint p = (PAN_CtlPoint) it3.nextElement();
                        emitVertex(m2.transform(p, p));
                    }

                    break;
                }
                case STYLE_CORNER: {
                    // set the radius
                    double radius = siz/2;

                    // set to the x,y,z axes
                    p5.setPoint(1, 0, 0);
                    p6.setPoint(0, 1, 0);
                    p2.setPoint(0, 0, 1);

                    // set to the base point
                    HMatrix m2 = new HMatrix(p5, p6, p2);
                    m2.translate(p0, false);

                    // set the center point
                    p2.setPoint(0, 0, 0);

                    // draw a full circle with zero z
                    p3.setPoint(radius, 0, 0);
                    p4.setPoint(0, radius, 0);

                    // initialize the x,y angle of rotation
                    p2.setPoint(0, 0, 0);

                    // 10 degree steps
                    Enumeration it2 = GeometryMath.tessellateEllipse(p2, p3, p4, -Math.PI, Math.PI, 0.17453292519943295);

                    // draw the circle
                    while (it2.hasMoreElements()) {
                        PAN_CtlPoint p = (PAN_CtlPoint) it2.nextElement();
                        emitVertex(m2.transform(p, p));
                    }

                    // draw the first line of the cross
                    gl2.glEnd();
                    gl2.glBegin(mode);
                    p5.setPoint(radius, 0, 0);
                    p6.setPoint(0, radius, 0);
                    p2.setPoint(p0);
                    emitVertex(p2.offset(p5));
                    p2.translate(p5);
                    emitVertex(p2.translate(p5));

                    // draw the second line of the cross
                    gl2.glEnd();
                    gl2.glBegin(mode);
                    p2.setPoint(p0);
                    emitVertex(p2.translate(p6));
                    p2.offset(p6);
                    emitVertex(p2.offset(p6));
                    break;
                }
                case STYLE_SLASH:
                case STYLE_TAPER: {
                    // set the length
                    z.scale(siz);
    
                    // set the perpendicular arm size 
                    x.scale(siz/2);

                    // draw a rotated rectangle
                    gl2.glEnd();
                    gl2.glBegin(mode);
                    p2.setPoint(z);
                    // 0.866 is √3/2.
                    p2.scale(-0.866);
                    p2.translate(p0);
                    emitVertex(p2);
                    p2.setPoint(x);
                    p2.scale(-0.5);
                    p2.translate(p0);
                    emitVertex(p2);
                    p2.setPoint(x);
                    p2.scale(0.5);
                    p2.translate(p0);
                    emitVertex(p2);
                    p2.setPoint(z);
                    p2.scale(-0.866);
                    p2.translate(p0);
                    emitVertex(p2);

                    // draw an edge highlight
                    if(fill) {
                        gl2.glEnd();
                        setColor(this.color, 1.0);
                        gl2.glBegin(GL2.GL_LINE_STRIP);
                        p2.setPoint(z);
                        p2.scale(-0.866);
                        p2.translate(p0);
                        emitVertex(p2);
                        p2.setPoint(x);
                        p2.scale(-0.5);
                        p2.translate(p0);
                        emitVertex(p2);
                        p2.setPoint(x);
                        p2.scale(0.5);
                        p2.translate(p0);
                        emitVertex(p2);
                        p2.setPoint(z);
                        p2.scale(-0.866);
                        p2.translate(p0);
                        emitVertex(p2);
                    }

                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception e) { // ignore drawing error
        }
        finally {
            gl2.glEnd();
        }

        // reset to the default color
        if (flag) {
            setColor(this.color, 1.0);
        }
    }
    
    // emit an OpenGL vertex
    private void emitVertex(PAN_CtlPoint point) {
        this.gl.getGL2().glVertex3f((float) point.x, (float) point.y, (float) point.z);
    }

    // project a model point to window space
    private PAN_CtlPoint projectPoint(HMatrix matrix, PAN_CtlPoint modelPoint, PAN_CtlPoint windowPoint) {
        double w = (modelPoint.x * matrix.getElement(3, 0))+ (modelPoint.y * matrix.getElement(3, 1)) + (modelPoint.z * matrix.getElement(3, 2)) + matrix.getElement(3, 3);
        windowPoint = matrix.transform(modelPoint, windowPoint);

        // see if a perspective divide is necessary
        if(this.options.isPerspectiveView()) {
            double divisor = 0;

            // compute the w value
            divisor = w;

            // see if the w value is reasonable
            if(divisor > 1e-09) {
               windowPoint.scale(1.0 / divisor);
            }
        }

        // Normalized coordinates from -1 to 1 are mapped to window pixels. For example, with a
        // viewport of (0,0,800,600), x=0 maps to 400 and y=1 maps to 600.
        windowPoint.x = this.viewport[0] + (this.viewport[2] * ((windowPoint.x + 1.0) / 2.0));
        windowPoint.y = this.viewport[1] + (this.viewport[3] * ((windowPoint.y + 1.0) / 2.0));
        return windowPoint;
    }

    /**
     * Collects screen-space glyphs for a text shape.
     *
     * @param entity the text shape
     *
     * @return <code>true</code> if the text needs no further drawing
     */
    private boolean collectGlyphs(TextShape entity) {
        Rectangle tmpBounds;
        PAN_CtlPoint origin;
        PAN_CtlPoint windowPoint = null;
        PAN_CtlPoint[] pts;
        String text;
        Glyph[] glyphs;
        Color color = null;
        int fontId;
        GlyphCache cache;
        int value;

        // don't even try if there is a skew
        if (entity.getSkew() != null) {
            return false;
        }

        // initialize the transformation
        this.gl.getGL2().glGetDoublev(GL2.GL_MODELVIEW_MATRIX, this.matrixBuffer, 0);
        // The current modelview is combined with the text's explode transform and with the
        // projection saved in beginRender, giving a single model-to-clip matrix in transform.
        this.modelView.setMatrix(this.matrixBuffer, false);

        // get the additional explode transform
        HMatrix t = entity.getTransform();

        if (t != null) {
            // get the local model view matrix
            this.modelView.setMatrix(this.modelView.mult(t, this.transform));
        }

        // concatenate the projection matrix
        this.projection.mult(this.modelView, this.transform);
        windowPoint = new PAN_CtlPoint();
        pts = entity.getOutlinePoints();

        // now just test extents
        for (int i = 0; i < pts.length; i++) {
            projectPoint(this.transform, pts[i], windowPoint);

            if (i == 0) {
                this.range.setRange(windowPoint.x, windowPoint.y, windowPoint.x, windowPoint.y);
            }
            else {
                this.range.add(windowPoint.x, windowPoint.y);
            }
        }

        // get the width and height
        tmpBounds = this.range.toRectangle(null);

        // see if this is valid
        if ((tmpBounds.width <= 0) || (tmpBounds.height <= 0)) {
            return false;
        }
        else if (!this.viewportRect.intersects(tmpBounds)) {  // see if the range intersects the viewport
            return true;
        }

        // clear the width
        tmpBounds.width = 0;
        origin = new PAN_CtlPoint();
        projectPoint(this.transform, origin, origin);
        text = entity.getText();
        // The glyph array is given to the label before it is filled. The label holds this same
        // array, which the loop below completes.
        glyphs = new Glyph[text.length()];

        // get a fill color: -1 uses the fill attribute, -2 the system color
        value = getRenderState().getFillColor();

        if (value == -1) {
            color = getIndexedColor(entity);
        }
        else if (value == -2) {
            color = this.renderContext.getDrawContext().getForegroundColor();
        }

        // add the text label
        this.renderContext.getTextLabels().add(new TextLabel(tmpBounds, glyphs, this.color, color, entity.hasUnderline()));

        // get the font
        fontId = entity.getFontId();

        // get the glyph cache
        cache = this.renderContext.getTextRenderer().getGlyphCache();

        // now add glyphs from each character in the text
        for (int i = 0; i < text.length(); i++) {
            String key;
            CharOutline outline;
            Glyph glyph;
            char c = text.charAt(i);
            outline = entity.getGlyph(c);

            // project the lower left
            windowPoint.setPoint(outline.getLowerX(), outline.getLowerY(), 0);
            projectPoint(this.transform, windowPoint, windowPoint);
            windowPoint.offset(origin);
            windowPoint.scale(entity.getWidth(), entity.getHeight());

            // glyphs are at least 3 pixels in each direction
            int height = (int) Math.ceil(Math.max(Math.abs(windowPoint.x), 3));
            int width = (int) Math.ceil(Math.max(Math.abs(windowPoint.y), 3));

            // form a key
            key = c + "_" + fontId + "_" + width;

            // see if that glyph has already been realized
            glyph = cache.get(key);

            if (glyph == null) {
                // create the glyph
                glyph = cache.createGlyph(c, outline, height, width);

                // add with a unique key
                cache.put(key, glyph);

                // now set the right margin
                windowPoint.setPoint(outline.getUpperX(), outline.getUpperY(), 0);
                projectPoint(this.transform, windowPoint, windowPoint);
                windowPoint.offset(origin);
                windowPoint.scale(entity.getWidth(), entity.getHeight());
                // Margins are measured from the upper outline corner only when the glyph is first
                // created. Cached glyphs keep their first margins.
                glyph.setRightMargin((int) Math.ceil(Math.abs(windowPoint.x)));
                glyph.setTopMargin((int) Math.floor(Math.abs(windowPoint.y)));
            }

            // add it to the array
            glyphs[i] = glyph;

            // add the width of the character to the overall width
            tmpBounds.width += glyph.getWidth();
        }

        // Returning true means the text is handed to the text renderer, so the caller skips its
        // geometric drawing.
        return true;
    }

    /**
     * Tests if the element should be collected.
     *
     * @param element the element
     *
     * @return <code>true</code> if the element is to be rendered
     */
    @Override
    public boolean accepts(GeometryPrimitive element) {
        // Shape types 6, 7, 10, 11 and 12 are collected in every pass. All other types go through
        // the same pass filter used when drawing.
        int shape_type = element.getTypeCode();

        // these shape types are always accepted
        if ((shape_type == 7) || (shape_type == 11)
               || (shape_type == 10) || (shape_type == 12)
               || (shape_type == 6)) {
            return true;
        }

        // check if the element should be collected
        return shouldRender(element);
    }

    // see if a polygon mode is filled
    private boolean isFilledMode(int marker_type) {
        switch (marker_type) {
            // Marker modes 2, 4, 6 and 8 are the filled forms. Modes 1, 3, 5 and 7 draw the same
            // shapes with lines.
            case 2:
            case 4:
            case 6:
            case 8:
                return true;

            default:
                return false;

        }
    }

    // set the polygon rendering mode
    private void setPolygonMode(int mode) {
        // The mode is cached so that repeated markers do not issue redundant glPolygonMode calls.
        // The -1 set in beginRender forces the first call through.
        if (this.polygonMode != mode) {
            this.polygonMode = mode;
            this.gl.getGL2().glPolygonMode(GL2.GL_FRONT_AND_BACK, mode);
        }
    }
 
    // draw a point symbol
    private void drawSymbol(PAN_CtlPoint[] points, PAN_CtlPoint xdir, PAN_CtlPoint ydir, double weight, int mode) {
        GL gl = this.gl;

        switch (mode) {
            case 0:
                GeometryRenderer.drawPoints(gl, points, weight);
                break;               
            case 1:
            case 2:
                GeometryRenderer.drawDisks(gl, points, xdir, ydir, weight);
                break;    
            case 3:
            case 4:
                GeometryRenderer.drawSquares(gl, points, xdir, ydir, weight);
                break;    
            case 5:
            case 6:
                GeometryRenderer.drawTriangles(gl, points, xdir, ydir, weight);
                break;    
            case 7:
            case 8:
                GeometryRenderer.drawCenteredQuads(gl, points, xdir, ydir, weight);
                break;
            case 9:
                GeometryRenderer.drawCrossLines(gl, points, xdir, ydir, weight);
                break;
            case 10:
                GeometryRenderer.drawWireSquares(gl, points, xdir, ydir, weight);
                break;
            case 11:
                GeometryRenderer.drawPoints(gl, points, weight);
                break;
            case 12:
                GeometryRenderer.drawCircleOutlines(gl, points, xdir, ydir, weight);
                break;
            case 13:
                // Mode 13 draws two disks, the second at three quarters of the weight.
                GeometryRenderer.drawDisks(gl, points, xdir, ydir, weight);
                GeometryRenderer.drawDisks(gl, points, xdir, ydir, weight * 0.75);
                break;
            case 14:
                GeometryRenderer.drawWireSquares(gl, points, xdir, ydir, weight);
                GeometryRenderer.drawCrossLines(gl, points, xdir, ydir, weight);
                // Mode 14 overlays a wire square, a cross and a 1-pixel point.
                GeometryRenderer.drawPoints(gl, points, 1.0);
                break;
            case 15:
                GeometryRenderer.drawPoints(gl, points, 1.0);
                break;   
            default:
                break;
        }
    }

    /**
     * The color and transparency used to fill an element.
     */
    private class RenderState {
        // the color
        private final Color color;

        // the alpha
        private final double alpha;

        // <code>true</code> if the color is changed
        private final boolean colorChanged;

        /**
         * Initializes this state.
         */
        public RenderState(Color color, double alpha, boolean colorChanged) {
            // The state is immutable. A new one is built for each filled element by
            // createRenderState.
            this.color = color;
            this.alpha = alpha;
            this.colorChanged = colorChanged;
        }

        /**
         * If the color is changed.
         *
         * @return <code>true</code> if the color is changed
         */
        public boolean isColorChanged() {
            return this.colorChanged;
        }

        /**
         * The color.
         *
         * @return the color
         */
        public Color getColor() {
            return this.color;
        }

        /**
         * The alpha.
         *
         * @return the alpha
         */
        public double getAlpha() {
            return this.alpha;
        }
    }
    
}
