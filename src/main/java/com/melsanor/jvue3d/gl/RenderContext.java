package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.geom3d.pmi.PrimitiveFactory;
import com.melsanor.jvue3d.strategy.NodePredicate;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLContext;

/**
 * The state of one frame being drawn: the GL context, the view, the shared display lists, the
 * pass being drawn and the scratch objects the renderers reuse.
 * <p>
 * A frame is drawn in a main pass, which draws the opaque content with display lists and defers
 * the transparent content and the PMI drawn above the model, and then in the passes that draw
 * the deferred content directly (set with setSelectionStyle). A color override makes every
 * entity draw in that color, as for the compare highlights.
 */
class RenderContext {
	/**
	 * One per frame, with no locking; the scratch objects below are shared by every renderer of
	 * the frame.
	 */
	private final GLContext context;

	private final DrawContext drawContext;

	private final RenderState renderState;

	private final RenderOptions options;

	/** true while drawing the deferred content */
	private boolean selectionStyle = false;

	private Color overrideColor = null;

	/** true while the user moves the view */
	private boolean mouseAction = false;

	/** true while building display lists, which must not be interrupted */
	private boolean displayListMode = false;

	/** time (ms) at which the frame should give way to the user */
	private long deadline = Long.MAX_VALUE;

	private NodePredicate filter = null;

	/** the PMI text to draw in screen space after the scene */
	private final List textLabels = new ArrayList();

	private Tesselator tessellator = null;

	private PrimitiveFactory primitiveFactory = null;

	private PmiRenderVisitor visitor = null;

	private PAN_CtlPoint[] tempPoints = new PAN_CtlPoint[0];

	private final PAN_CtlRange range = new PAN_CtlRange();

	private final PAN_CtlOrientedRange rangeBox = new PAN_CtlOrientedRange();

	/**
	 * @param context the GL context, null when the context is current and only the draw context
	 *            is used
	 * @param drawContext the view
	 * @param renderState the display lists, or null
	 * @param options the options of the frame, or null
	 */
	RenderContext(GLContext context, DrawContext drawContext, RenderState renderState,
		RenderOptions options) {
		this.context = context;
		this.drawContext = drawContext;
		this.renderState = renderState;
		this.options = options;
	}

	/**
	 * Releases the resources of the frame.
	 */
	void dispose() {
		// Releases only the tessellator and the labels; the factory, the visitor and the scratch
		// objects stay.
		if (tessellator != null) {
			tessellator.destroy();
			tessellator = null;
		}
		textLabels.clear();
	}

	GLContext getContext() {
		// With no context given, one must be current on this thread, since GLContext.getCurrent is
		// used.
		return (context != null) ? context : GLContext.getCurrent();
	}

	GL getGL() {
		return getContext().getGL();
	}

	DrawContext getDrawContext() {
		return drawContext;
	}

	RenderState getRenderState() {
		return renderState;
	}

	/**
	 * @return the RenderState, which holds the glyphs of the PMI text
	 */
	RenderState getTextRenderer() {
		// Same object as getRenderState, so null when the frame has no RenderState.
		return renderState;
	}

	RenderOptions getRenderOptions() {
		return options;
	}

	/**
	 * @return the options of the view drawn
	 */
	RenderOptions getView() {
		return options;
	}

	boolean isPrinting() {
		return options != null && options.isPrinting();
	}

	void setMouseAction(boolean mouseAction) {
		this.mouseAction = mouseAction;
	}

	/**
	 * @return true while the view moves, when speed goes before quality
	 */
	boolean isDynamic() {
		return mouseAction;
	}

	void setDisplayListMode(boolean displayListMode) {
		this.displayListMode = displayListMode;
	}

	/**
	 * @return true if the drawing must not stop at the deadline
	 */
	boolean isYieldDisabled() {
		// Drawing must not stop while display lists are built, or a list would be compiled
		// incomplete.
		return displayListMode;
	}

	/**
	 * Until set, the deadline is Long.MAX_VALUE, which never comes, so the frame never gives way.
	 */
	void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	long getDeadline() {
		return deadline;
	}

	void setFilter(NodePredicate filter) {
		this.filter = filter;
	}

	NodePredicate getFilter() {
		return filter;
	}

	/**
	 * Switches between the main pass and the passes drawing the deferred content.
	 */
	void setSelectionStyle(boolean selectionStyle) {
		this.selectionStyle = selectionStyle;
	}

	/**
	 * @return true while drawing the deferred content; no display list is created then
	 */
	boolean isSelectionPass() {
		// The selection, opaque and transparent tests all read one flag, so setSelectionStyle
		// switches all three.
		return selectionStyle;
	}

	/**
	 * @return true while drawing the deferred content, in which transparent geometry is drawn
	 */
	boolean isOpaquePass() {
		return selectionStyle;
	}

	/**
	 * @return true while drawing the deferred content, which holds the transparent geometry
	 */
	boolean isTransparentPass() {
		return selectionStyle;
	}

	/**
	 * @return true while all entities are drawn in the override color
	 */
	boolean isHighlightPass() {
		// Depends only on the override color, so it can be on in either pass.
		return overrideColor != null;
	}

	void setOverrideColor(Color color) {
		this.overrideColor = color;
	}

	/**
	 * @return the override color, or null
	 */
	Color getColor() {
		return overrideColor;
	}

	/**
	 * Sets the polygon offset the following entities are drawn with, null for none.
	 */
	void setOverrideOffset(Double offset) {
		// Acts on the GL state at once and is not recorded; call again with null to end it. For
		// example, 1.0 sets both factor and units to 1.
		GL2 gl2 = getGL().getGL2();
		if (offset != null) {
			gl2.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
			gl2.glEnable(GL2.GL_POLYGON_OFFSET_LINE);
			gl2.glPolygonOffset(offset.floatValue(), offset.floatValue());
		} else {
			gl2.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
			gl2.glDisable(GL2.GL_POLYGON_OFFSET_LINE);
		}
	}

	/**
	 * @return true if the depth buffer is not written
	 */
	boolean isDepthWriteDisabled() {
		// Queries GL on every call; a zero byte is GL_FALSE, meaning depth writes are off.
		byte[] mask = new byte[1];
		getGL().glGetBooleanv(GL.GL_DEPTH_WRITEMASK, mask, 0);
		return mask[0] == 0;
	}

	/**
	 * @return the list of TextLabel drawn after the scene
	 */
	List getTextLabels() {
		return textLabels;
	}

	List getLabels() {
		return textLabels;
	}

	/**
	 * Created on first use and kept until dispose destroys it; a call after dispose creates a new
	 * one.
	 */
	Tesselator getTessellator() throws InstantiationException {
		if (tessellator == null) {
			tessellator = new TesselatorImpl();
		}
		return tessellator;
	}

	PrimitiveFactory getPrimitiveFactory() {
		if (primitiveFactory == null) {
			primitiveFactory = new PrimitiveFactory();
		}
		return primitiveFactory;
	}

	PmiRenderVisitor getVisitor() {
		if (visitor == null) {
			visitor = new PmiRenderVisitor(false);
		}
		return visitor;
	}

	/**
	 * @return at least count points to use as scratch
	 */
	PAN_CtlPoint[] getTempPoints(int count) {
		// Grows only and keeps the existing points: length 4 with count 6 reuses 0 to 3 and adds 4
		// and 5. The array may be longer than count and holds values left by earlier users.
		if (tempPoints.length < count) {
			PAN_CtlPoint[] points = new PAN_CtlPoint[count];
			System.arraycopy(tempPoints, 0, points, 0, tempPoints.length);
			for (int i = tempPoints.length; i < count; i++) {
				points[i] = new PAN_CtlPoint();
			}
			tempPoints = points;
		}
		return tempPoints;
	}

	/**
	 * @return a range to use as scratch
	 */
	PAN_CtlRange getRange() {
		// Shared by every caller; do not hold it across a call that may use it too.
		return range;
	}

	/**
	 * @return an oriented range to use as scratch
	 */
	PAN_CtlOrientedRange getRangeBox() {
		return rangeBox;
	}
}
