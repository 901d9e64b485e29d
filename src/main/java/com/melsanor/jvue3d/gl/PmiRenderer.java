/*
 * Renders entities of types 5 and 6, whose geometry is a shape, either by compiling OpenGL display
 * lists or by drawing directly during sectioned drawing. Markup geometry is walked as a tree of
 * nodes by renderPmiNode. Its leaf primitives are decoded by renderMarkup from an int declaration
 * array that reads a flat double point array through a running offset. Other shapes go through
 * renderGeometry, which hands an enumeration of primitives to a visitor in one or more passes with
 * different mode numbers. The fields useFallback and needsRedraw link list compilation to
 * drawWithSectioning: a text element in incomplete markup sets both, so later sectioned draws
 * render the markup directly.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.PmiMarkupGeometry;
import com.melsanor.geom3d.pmi.GeometryPrimitive;
import com.melsanor.geom3d.pmi.PrimitiveFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;

/**
 * Renders PMI geometry entities with OpenGL.
 *
 */
class PmiRenderer extends EntityRenderer {

	/**
	 * Multiplier on computePixelScale in beginMarker, so one marker unit spans 15/500, or 3%, of
	 * the viewport width measured at the marker's depth.
	 */
	private static final double markerScale = 15;
	private GeomShape geometry;
	/**
	 * True when the shape is not PmiMarkupGeometry, or once renderMarkup meets text in incomplete
	 * markup; it makes the renderer layered and suppresses mesh lists unless forceDraw is set.
	 */
	private boolean useFallback;
	private boolean forceDraw;
	
	/**
	 * The low 16 bits of a declaration header give how many words follow the length word at decl[i
	 * + 1]; most opcodes skip count + 1 words after the header.
	 */
	private static final int MASK_COUNT = 0xFFFF;
	private static final int FLAG_OP = 0x4000000;
	private static final int FLAG_MATRIX = 0x8000000;
	private static final int MASK_OPCODE = 0x3e00000;
	
	/**
	 * Set together with useFallback by a text element in incomplete markup; drawWithSectioning
	 * then renders the markup directly on each call.
	 */
	private boolean needsRedraw = false;
	
	@Override
	protected boolean isLayered() { 
		return useFallback;
	}

	@Override
	protected boolean isDeferred() {
		// Without geometry the renderer defers; otherwise deferral follows the shape's
		// selectability.
		return geometry == null ? true : geometry.isSelectable();
	}
	
	PmiRenderer(VueEntity entity, RenderState state, boolean forceDraw) {
		super(entity, state);
		int type = entity.getType();
		// Any other entity type sets geometry to null and throws IllegalArgumentException; the
		// cast to GeomShape happens before the markup check.
		if (type == 5 || type == 6) {
			geometry = (GeomShape) entity.getGeometry();
			useFallback = !(geometry instanceof PmiMarkupGeometry);
		} else {
			geometry = null;
			throw new IllegalArgumentException("Error, " + this + " being called for entity " + entity);
		}
		this.forceDraw = forceDraw;
	}

	/**
	 * Compiles the PMI markup into a display list.
	 */
	@Override
	protected int compileEntityList(GL gl, VueEntity entity, boolean forFill, DrawContext dc, boolean pointVisible) {
		// Goes straight to the markup path whatever the geometry class is; applyMaterialTexture
		// casts geometry to PmiMarkupGeometry.
		return applyMaterialTexture(gl, dc);
	}

	@Override
	protected int compileMeshList(GL gl, VueEntity entity, boolean forFill,
			DrawContext dc, boolean pointVisible) {
		// Fallback shapes get no mesh list unless forceDraw is set; drawWithSectioning draws them
		// instead.
		if (useFallback && !forceDraw) return 0;
		return (geometry instanceof PmiMarkupGeometry) ? applyMaterialTexture(gl, dc) : buildGeometryList(gl, dc);
	}


	private int applyMaterialTexture(GL gl, DrawContext dc) {
		PmiMarkupGeometry pmiGeometry = (PmiMarkupGeometry) geometry;
		// A list is compiled only when the markup is both not valid and visible; if it is valid or
		// hidden, 0 is returned and no list name is generated.
		if (!(pmiGeometry.isValid() || !pmiGeometry.isVisible())) {
			new RenderContext(null, dc, null, null);
			Color color = Color.white;
			PmiMarkupGeometry.MarkupNode contents = pmiGeometry.getMarkup2();
			GL2 gl2 = gl.getGL2();
			int list = gl2.glGenLists(1);
			if(!gl2.glIsList(list))
				return 0;
			try {
				// glEndList sits in finally, so the list is closed even when rendering throws; the
				// partly recorded list is still returned.
				gl2.glNewList(list, GL2.GL_COMPILE);
				synchronized(pmiGeometry) {
					// The fallback color, if there is one, is also passed down as the node color;
					// a null color lets opcode 11 in renderMarkup pick colors from the draw
					// context.
					Color lineColor = getFallbackColorValue();
					setColor(gl2, lineColor == null ? color : lineColor);
					renderPmiNode(contents, lineColor, gl2, new GLU(), true, dc);
				}
			} catch (Exception e) {
				Messages.error("Error when rendering PMI", e);
			} finally {
				gl2.glEndList();
			}
			return list;
		}
		return 0;
	}
	
	/**
	 * Renders a PMI markup node and its children. With isSolid, meshes are drawn
	 * as surfaces and wires as line strips; otherwise meshes are drawn as
	 * wireframes and wires as polygons.
	 */
	private void renderPmiNode(PmiMarkupGeometry.MarkupNode contents, Color color, GL2 gl,
			GLU glu, boolean isSolid, DrawContext dc) {
		try {
			setDepthState(gl);
			if(contents.getKind() == PmiMarkupGeometry.MarkupKind.Set) {
				PmiMarkupGeometry.MarkupGroup gp = (PmiMarkupGeometry.MarkupGroup) contents;
				
				ArrayList list = gp.getChildren();
				// A null child list is treated as empty.
				for(int i=0; list != null && i < list.size(); i++)
					renderPmiNode((PmiMarkupGeometry.MarkupNode)list.get(i), color, gl, glu, isSolid, dc);
			}
			else if(contents.getKind() == PmiMarkupGeometry.MarkupKind.Mesh) {
				PmiMarkupGeometry.MeshMarkup mm = (PmiMarkupGeometry.MeshMarkup) contents;
				GeomSurface s = mm.getGeometry();
				if(isSolid)
					drawSurfaceTriangles(gl, s, null, s.getStyle(), true, color, color);
				else
					drawEdgesOfCurve(gl, s, s.getStyle(), color, color);

			} else if(contents.getKind() == PmiMarkupGeometry.MarkupKind.Wire) {
				PmiMarkupGeometry.WireMarkup wm = (PmiMarkupGeometry.WireMarkup) contents;
				double points[] = wm.getPoints();
				double[] radii = wm.getExtras();
				wm.getLabels();
				// Wires that carry extras are not drawn; wires without them take points in
				// triples, so 7 values give 2 vertices and the last value is ignored.
				if(radii == null || radii.length == 0) {
					gl.glBegin( isSolid ? GL.GL_LINE_STRIP : GL2.GL_POLYGON);
					for (int i=0; i + 2 < points.length; i += 3)
						gl.glVertex3d(points[i], points[i+1], points[i+2]);
					gl.glEnd();
				}
				
			}
			else if(contents.getKind() == PmiMarkupGeometry.MarkupKind.Markup)
				renderMarkup((PmiMarkupGeometry.PmiPrimitive)contents, color, gl, glu, isSolid, dc);
		} catch (Exception e) {
			// Errors in one node are logged and swallowed, so sibling nodes and the parent loop
			// carry on.
			Messages.error("Error when rendering PMI", e);
		} finally {
			// Runs once per node, including each child, so the lights turned off above are
			// restored after every recursion level.
			dc.refreshLighting(gl);
		}
	}
	
	private void renderMarkup(PmiMarkupGeometry.PmiPrimitive mp, Color color, GL2 gl,
			GLU glu, boolean isSolid, DrawContext dc) {
		// Child nodes are drawn first, with the same arguments, before this primitive's own
		// declaration stream.
		double points[] = mp.getPoints();
		int[] decl = mp.getIndices();
		ArrayList children = mp.getChildren();
		if(children != null) {
			for (Iterator i = children.iterator(); i.hasNext();) {
				renderPmiNode((PmiMarkupGeometry.MarkupNode)i.next(), color, gl, glu, isSolid, dc);
			}
		}
		// offset indexes the points array; every element advances it by its own length word, even
		// when nothing is drawn, so later elements read the right coordinates.
		int offset = 0;
		// Each opcode-14 header draws the next child of the markup tree, in order.
		int textIndex = 0;
		int pCount;
		// Each declaration word holds an element count in its low 16 bits; FLAG_OP marks
		// an opcode (bits 21-25), FLAG_MATRIX a matrix push or pop, anything else a line strip.
		for (int i = 0; i < decl.length; ++i) {
			int count = decl[i] & MASK_COUNT;
			if ((decl[i] & FLAG_OP) != 0) {
				// Example: header 0x4000000 | (2 << 21) | 1 = 0x4400001 gives opcode 2 and count
				// 1, so after drawing, the next header is at i + 3.
				int op = (decl[i] & MASK_OPCODE) >> 21;
				switch (op) {
					case 0:
						// Opcodes 0, 1, 9, 12, 13 and unknown ones draw nothing; they only advance
						// offset and skip the element's words.
						offset += decl[i + 1];
						i += count + 1;
						break;
					case 1:
						offset += decl[i + 1];
						i += count + 1;
						break;
					case 2:	
						// triangles - they are 3 points long
						pCount = decl[i + 1] / 9;
						// The length word counts doubles; with decl[i + 1] = 18, pCount is 2
						// triangles of 3 vertices, and offset grows by 18.
						drawTriangles(gl, points, offset, pCount);
						offset += decl[i + 1];
						i += count + 1;
						break;
					case 6:
						// Opcodes 6, 7 and 8 use a single flag word: a positive flag consumes one
						// 3-double point, while zero or less consumes none.
						if (decl[i + 1] > 0) {
							offset += 3;
						}
						i++;
						break;
					case 7:
						if(decl[i + 1] > 0) {
							HMatrix.IDENTITY();
							// Must be matched by a later opcode 7 with a zero flag, so that
							// endOverlay pops the projection, modelview and attribute stacks
							// pushed here.
							beginOverlay(gl, glu, 
										 new PAN_CtlPoint(points[offset],
											  points[offset + 1], 
											  points[offset + 2]), 
										 mp.isComplete(), 1);
							offset += 3;
						}
						else {
							endOverlay(gl);
						}
						i++;
						break;
					case 8:
						if(decl[i + 1] > 0) {
							// Pushes the modelview matrix; a later opcode 8 with a zero flag pops
							// it through endMarker.
							beginMarker(gl, glu,
										new PAN_CtlPoint(points[offset],
											 points[offset + 1], 
											 points[offset + 2]));
							offset += 3;
						}
						else {
							endMarker(gl);
						}
						i++;
						break;
					case 9:
						// symbol
						offset += decl[i + 1];
						i += count + 1;
						break;
					case 10:
						// The three doubles at offset are passed as start radius, end radius and
						// height.
						drawCylinder(gl, glu, 
									 points[offset],
									 points[offset + 1], 
									 points[offset + 2]);
						offset += decl[i + 1];
						i += count + 1;
						break;
					case 11:
						// Only when no color was passed in: the index at decl[i + 2] is looked up,
						// and an unknown index leaves the current color unchanged.
						if(color == null) {
							Color c = dc.getGlobalColor(decl[i + 2]);
							if(c != null)
								setColor(gl, c);
						}
						offset += decl[i + 1];
						i += count + 1;
						break;
					case 12:
						offset += decl[i + 1];
						i += count + 1;
						break;
					case 13:
						// font
						offset += decl[i + 1];
						i += count + 1;
						break;
					case 14:
						// Text in incomplete markup switches the renderer to fallback and asks
						// drawWithSectioning to redraw.
						if (!mp.isComplete()) {
							useFallback = true;
							needsRedraw = true;
						}
						PmiMarkupGeometry.MarkupGroup mg = mp.getMarkupTree();
						if (mg != null ) {
							ArrayList texts = mg.getChildren();
							// Opcode-14 headers beyond the number of text children draw nothing
							// but still advance offset.
							if (texts != null && textIndex < texts.size()) {
								renderPmiNode((PmiMarkupGeometry.MarkupNode)texts.get(textIndex++), color, gl, glu, isSolid, dc);
							}
						}
						offset += decl[i + 1];
						i += count + 1;
						break;
					case 15:
						// Points and polygons count doubles, so a length of 9 gives 3 vertices.
						pCount = decl[i + 1] / 3;
						drawPoints(gl, points, offset, pCount);
						offset += decl[i + 1];
						i += count + 1;
						break;
					case 16:
						pCount = decl[i + 1] / 3;
						drawPolygon(gl, points, offset, pCount);
						offset += decl[i + 1];
						i += count + 1;
						break;
					case 17:
						// line width
						if(decl[i + 1] >0 ) {
						
						}
						offset += decl[i + 1];
						i += count + 1;
						break;
					default:
						offset += decl[i + 1];
						i += count + 1;
						break;
				}
			}
			// control list
			else if ((decl[i] & FLAG_MATRIX) != 0) {
				// A positive flag reads 16 doubles at offset as a matrix, in the column-major
				// order that glMultMatrixd expects, and pushes it; zero or less pops, so pushes
				// and pops must pair within the stream.
				if(decl[i + 1] > 0) {
					double[] matrix = new double[16];
					for(int ii = 0; ii < 16; ii++)
						matrix[ii] = points[offset + ii];
					
					gl.glPushMatrix();
					gl.glMultMatrixd(matrix, 0);
					offset += 16;
				}
				else {
					gl.glPopMatrix();
				}
				i = i + 1;
			}
			else {
				// regular display list
				pCount = decl[i + 1] / 3;
				// Plain headers draw a line strip: a length of 12 gives 4 vertices, converted to
				// float.
				gl.glBegin(GL.GL_LINE_STRIP);
				try {
					for (int j = 0; j < pCount; ++j)
						gl.glVertex3f(
							(float) points[offset + j * 3],
							(float) points[offset + j * 3 + 1],
							(float) points[offset + j * 3 + 2]);
				}
				finally {
					// glEnd runs in finally, so an out-of-range index does not leave glBegin open;
					// the exception reaches renderPmiNode's catch.
					gl.glEnd();
				}
				offset += decl[i + 1];
				i += count + 1;
			}
		}
	}
	
	private int buildGeometryList(GL gl, DrawContext dc) {
		GeomShape g = geometry;
		if(g == null) return 0;
		GeometryContext geomContext = GeometryContext.createSimple(dc.getPmiTextRenderingStyle());
		// A list is built only when the shape is not valid, visible and attached in a simple
		// context made from the text rendering style; otherwise 0 means no list.
		if(g.isValid() || !g.isVisible() || !g.isAttached(geomContext)) {
			return 0;
		}

		GL2 gl2 = gl.getGL2();
		int list = gl2.glGenLists(1);
		if(!gl2.glIsList(list))
			return 0;
		gl2.glNewList(list, GL2.GL_COMPILE);

		RenderContext rc = new RenderContext(null, dc, null, null);
		
		Color color = Color.white;
		try {
			synchronized(g) {
				// Definition pass with no highlight; the context used for drawing comes from the
				// draw context, not from the simple context built above.
				renderGeometry(gl, g, rc, null, true, getTransform(dc), color);
			}
		} catch (Exception e) {
			Messages.error("Error when rendering PMI", e);
		} finally {
			gl2.glEndList();
		}
		return list;
	}


	@Override
	protected void setupMatrix(RenderContext rc) {
		setupMatrix(rc, false);
	}


	@Override
	protected boolean drawWithSectioning(RenderContext rc) {

		// In opaque passes, geometry drawn above the model is skipped here and true is returned;
		// it is drawn in the transparent pass.
		if(!rc.isTransparentPass() && isRenderedAboveModel()) return true;
		rc.getGL().glDisable(GL.GL_TEXTURE_2D);

		boolean closed = false;
		if(useFallback && geometry != null && geometry.isVisible()) {
			GeometryContext drawContext = getTransform(rc.getDrawContext());
			Color color = Color.white;
			if(geometry instanceof PmiMarkupGeometry) {
				// Markup is drawn here only after needsRedraw was set; otherwise nothing is drawn
				// and false is returned.
				if(needsRedraw) {
					// Color priority is highlight, then attribute color, then fallback color, then
					// white.
					Color highlightColor = getHighlightColor();
					if(highlightColor == null) {
						highlightColor = getAttributeColor();
					    if(highlightColor == null)
					    	highlightColor = getFallbackColorValue();
					    if(highlightColor == null)
					    	highlightColor = color;
					}
					setColor(rc.getGL().getGL2(), highlightColor == null ? color : highlightColor);
					PmiMarkupGeometry pmiGeometry = (PmiMarkupGeometry) geometry;
					PmiMarkupGeometry.MarkupNode contents = pmiGeometry.getMarkup2();
					renderPmiNode(contents, highlightColor, rc.getGL().getGL2(), new GLU(),
							true, rc.getDrawContext());
				}
			} else {
				synchronized(geometry) {
					Color highlightColor = getHighlightColor();
					boolean deferred = true;
					// With forceDraw, no highlight and an attached shape, the superclass draws the
					// lists with sectioning; otherwise cached lists are drawn. Either way the
					// shape is then drawn again directly, with any highlight.
					if(forceDraw && highlightColor == null && geometry.isAttached(drawContext)) {
						super.drawWithSectioning(rc);
						deferred = false;
					}
					if(deferred)
						drawCachedLists(rc);
					closed = renderGeometry(rc.getGL(), geometry, rc, highlightColor, false, drawContext, color);
				}
			}
		} else {
			closed = super.drawWithSectioning(rc);
		}
		return closed;
	}

	private boolean renderGeometry(GL gl, GeomShape geom, RenderContext rc,
			Color highlightColor, boolean forDef, GeometryContext drawContext, Color color)
	{
		if(!geom.isVisible())
			return false;

		// Computed before drawing; the forced definition pass overrides it to false.
		boolean closed = geom.isClosed(drawContext);
		GL2 gl2 = gl.getGL2();
		gl2.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
		
		try {
			Color attribColor = getAttributeColor();
			Color fbColor = getFallbackColorValue();
			
			// attribute color, falling back to the geometry's color, then to the given color
			Color attrColor = attribColor;
			if(attrColor == null) {
				attrColor = getGeometryColor(geom);
				if(attrColor == null)
					attrColor = color;
			}
			if(attrColor != null)
				setColor(gl, attrColor, getLineWidth(geom));
			// Point size is fixed at 3 for every pass.
			gl2.glPointSize(3);
			// Mode numbers passed to the visitor: 1 for a forced definition list, 2 for forced
			// drawing without highlight, 3 otherwise, and 4 for an extra pass over closed shapes.
			if(forDef && forceDraw) {
				drawPmiPass(gl, geom, drawContext, rc, 1,
						attrColor, null, attribColor, fbColor);
				
				closed = false;
			} else {
				int sm;
				boolean doIt = false;

				// Forced drawing without a highlight needs a bounded shape; every other case
				// accepts a bounded or an attached shape.
				if (highlightColor == null) {
					if (forceDraw) {
						sm = 2;
						doIt = geom.isBounded(drawContext);
					} else {
						sm = 3;
						doIt = geom.isBounded(drawContext) || geom.isAttached(drawContext);
					}
				} else {
					sm = 3;
					doIt = geom.isBounded(drawContext) || geom.isAttached(drawContext);
				}

				// Drawn in opaque passes, and in transparent passes only when rendered above the
				// model.
				if(doIt && (!rc.isTransparentPass() || isRenderedAboveModel())) {
					drawPmiPass(gl, geom, drawContext, rc, sm,
							attrColor, highlightColor, attribColor, fbColor);
				}

				// Closed shapes get an extra mode-4 pass in transparent passes, on top of any pass
				// above.
				if (geom.isClosed(drawContext) && rc.isTransparentPass()) {
					drawPmiPass(gl, geom, drawContext, rc, 4,
							attrColor, highlightColor, attribColor, fbColor);

				}
			}
		}
		catch (Exception e) {
			Messages.error("Error when rendering PMI", e);
		}
		return closed;
	}

	private void drawPmiPass(GL gl, GeomShape geom, GeometryContext drawContext,
			RenderContext rc, int sm, Color attrColor, Color highlightColor, Color explicitColor,
			Color fbColor)
	{
		PrimitiveFactory factory = rc.getPrimitiveFactory();
		PmiRenderVisitor visitor = rc.getVisitor();
		// The visitor receives the whole enumeration in beginRender before the elements are
		// visited one by one; null elements are skipped.
		Enumeration pmiList = geom.getEnumerationFor(factory, visitor);
		visitor.beginRender(pmiList, geom, rc, drawContext, attrColor,
				gl, new GLU(), false, highlightColor, explicitColor, fbColor, sm, rc.getDrawContext());
		GL2 gl2 = gl.getGL2();
		// Lighting is turned off while visiting and turned back on in finally, even if the visitor
		// throws.
		gl2.glDisable(GL2.GL_LIGHTING);
		try {
			while(pmiList.hasMoreElements()) {
				GeometryPrimitive prim = (GeometryPrimitive) pmiList.nextElement();
				if(prim != null)
					prim.accept(visitor);
			}
		} finally{
			gl2.glEnable(GL2.GL_LIGHTING);
		}
	}
	
	protected Color getGeometryColor(GeomShape geom) {
		// A missing attribute becomes 0; values that Util.isRGB rejects give null, so callers fall
		// back to other colors.
		Integer l = (Integer) geom.getValueOf(GeometryEntity.COLOR_ATTRIBUTE, 0);
		int rgb = l != null ? l.intValue() : 0;
		return Util.isRGB(rgb) ? new Color(rgb) : null;
	}

	@Override
	protected Color resolveDefaultColor(RenderContext rc) {
		GeomShape g = geometry;
		if(g == null) return null;

		// Without a shape color, the color of the first primitive that has one is used, enumerated
		// while holding the geometry's lock.
		Color color = getGeometryColor(g);
		if(color == null) {
			synchronized(g) {
				Enumeration e = g.getEnumerationFor(rc.getPrimitiveFactory(), null);
				while(e.hasMoreElements()) {
					GeometryPrimitive p = (GeometryPrimitive)e.nextElement();
					Object rgb = g.getValueAt(GeomShape.COLOR_ATTRIBUTE, p.getUid());
					if(rgb != null) {
						color = new Color(((Integer)rgb).intValue());
						break;
					}
				}
			}
		}
		return color;
	}
	
	/**
	 * True whenever the transparency attribute is present, whatever its value.
	 */
	protected boolean hasDashStyle(GeomShape geom) {
		Object trans = geom.getValueOf(GeometryEntity.TRANSPARENCY_ATTRIBUTE, 0);
		return trans != null;
	}

	protected double getLineWidth(GeomShape geom) {
		// Only when the renderer's transparency is exactly 1 is the shape's own attribute used;
		// the result becomes the width argument of setColor in renderGeometry.
		double transparency = getTransparency();
		if(transparency == 1) {
			Double trans = (Double) geom.getValueOf(GeometryEntity.TRANSPARENCY_ATTRIBUTE, 0);
			if(trans != null)
				transparency = trans.doubleValue();
		}
		return transparency;
	}

	public GeometryContext getTransform(DrawContext drawContext) {
		return drawContext.getGeometryContext();
	}

	/**
	 * Returns labels for the renderMarkup opcode numbers, and "unknown" for any other value.
	 */
	private String getStateColor(int id) {
		switch(id) {
		case 0:
			return "pattern";
		case 1:
			return "picture";
		case 2:
			return "triangles";
		case 6:
			return "faceview";
		case 7:
			return "framedraw";
		case 8:
			return "fixedsize";
		case 9:
			return "symbol";
		case 10:
			return "cylinder";
		case 11:
			return "color";
		case 12:
			return "line stipple";
		case 13:
			return "font";
		case 14:
			return "text";
		case 15:
			return "points";
		case 16:
			return "polygon";
		case 17:
			return "line width";
		default:
			return "unknown";
		}
	}
	
	/**
	 * Draws vcount points read from vp starting at the given offset.
	 */
	void drawPoints(GL2 gl, double[] vp, int start, int vcount) {
		// draw the points based off current color/material
		gl.glBegin (GL.GL_POINTS);
		try {
			for (int i=0; i < vcount; i++) {
				// Java evaluates arguments left to right, so the three start++ reads take x, y and
				// z in order.
				gl.glVertex3f((float)vp[start++],
										(float)vp[start++],
										(float)vp[start++]);
			}
		}
		catch (Exception e) {
			// An out-of-range read is logged; glEnd still runs in finally.
			Messages.error("Error while creating DL", e);
			return;
		}
		finally {
			gl.glEnd();
		}
	}
	
	void drawPolygon(GL2 gl, double[] pp, int start, int pcount) {

		gl.glBegin (GL2.GL_POLYGON);
		try {
			for (int i=0; i < pcount; i++) {
				gl.glVertex3f((float)pp[start++],
										(float)pp[start++],
										(float)pp[start++]);
			}
		}
		catch (Exception e) {
			Messages.error("Error while creating DL", e);
			return;
		}
		finally {
			gl.glEnd();
		}
	}
	
	void drawTriangles(GL2 gl, double[] tp, int start, int tcount) {
		gl.glBegin (GL.GL_TRIANGLES);
		try {
			for (int i=0; i < tcount; i++) {
				for (int p=0; p<3; p++) {
					gl.glVertex3f((float)tp[start++], (float)tp[start++], (float)tp[start++]);
				}
			}
		}
		catch (Exception e) {
			Messages.error("Error while creating DL", e);
			return;
		}
		finally {	
			gl.glEnd();
		}
	}
	
	/**
	 * Projects P to find its window depth, unprojects the bottom-left and bottom-right viewport
	 * corners at that depth, and divides their world distance by 500. Example: a viewport spanning
	 * 40 world units gives 0.08, and beginMarker then scales by 1.2.
	 */
	static double computePixelScale(GL2 gl, GLU glu, PAN_CtlPoint P) {
		double[] modelview_matrix = new double[16];
		double[] projection_matrix = new double[16];
		int[] viewport = new int[4];
		double[] win = new double[3];
		double[] pos1  = new double[3];
		double[] pos2  = new double[3];
		double x1, y1, z1, x2, y2, z2, projectedLength;
		gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, modelview_matrix, 0);
		gl.glGetDoublev(GL2.GL_PROJECTION_MATRIX, projection_matrix, 0);
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		glu.gluProject(P.x, P.y, P.z, modelview_matrix, 0, projection_matrix, 0, viewport, 0, win, 0);
	
		glu.gluUnProject((double)viewport[0], (double)viewport[1], win[2], modelview_matrix, 0, projection_matrix, 0, viewport, 0, pos1, 0);
		glu.gluUnProject((double)(viewport[0] + viewport[2]), (double)viewport[1], win[2], modelview_matrix, 0, projection_matrix, 0, viewport, 0, pos2, 0);
		
		x1 = pos1[0];
		y1 = pos1[1];
		z1 = pos1[2];
		x2 = pos2[0];
		y2 = pos2[1];
		z2 = pos2[2];
		
		projectedLength = Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1) + (z2-z1)*(z2-z1));
	
		projectedLength = projectedLength / 500.;
	
		return projectedLength;
	
	}
	
	void beginMarker(GL2 gl, GLU glu, PAN_CtlPoint origin) {
		double scale = computePixelScale(gl, glu, origin) * markerScale;
		
		// Pushed before the translate and scale, so endMarker restores the previous modelview
		// matrix.
		gl.glPushMatrix();
	
		gl.glTranslated(origin.x, origin.y, origin.z);
		gl.glScaled(scale, scale, scale);
	}
	
	void endMarker(GL2 gl) {
		gl.glPopMatrix();
	}
	
	void drawCylinder(GL2 gl, GLU glu, double startRadius, double endRadius, double height) {
			
		// A new quadric is made and deleted on every call; slices and stacks are fixed at 8.
		GLUquadric quadriffic = glu.gluNewQuadric();
		glu.gluQuadricDrawStyle(quadriffic, GLU.GLU_FILL);
	
		glu.gluCylinder(quadriffic, startRadius, endRadius, height, 8, 8);
	
		glu.gluDeleteQuadric(quadriffic);
	}
	
	/**
	 * Saves transform and viewport state, replaces the projection with a pixel-space orthographic
	 * one translated to the projected origin, and loads an identity modelview, so overlay geometry
	 * is in pixel units at that point.
	 */
	void beginOverlay(GL2 gl, GLU glu, PAN_CtlPoint origin, boolean scale_to_screen, double scale) {
	
		double mvMatrix[]   = new double[16];
		double projMatrix[] = new double[16];
	
		int viewport[] = new int[4];
		double pos3D[] = new double[3];
	
		gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, mvMatrix, 0);
		gl.glGetDoublev(GL2.GL_PROJECTION_MATRIX, projMatrix, 0);
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
	
		glu.gluProject(origin.x, origin.y, origin.z, mvMatrix, 0, projMatrix, 0, viewport, 0, pos3D, 0);
	
		gl.glPushAttrib(GL2.GL_TRANSFORM_BIT | GL2.GL_VIEWPORT_BIT);
	  
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix(); // push an old projection matrix onto the stack
	  
		gl.glLoadIdentity();
		// orthographic projection in window coordinates, moved to the projected origin
		glu.gluOrtho2D(0.0, viewport[2], 0, viewport[3]);
		gl.glTranslated(pos3D[0], pos3D[1], pos3D[2]);
	  
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	  
		gl.glPushMatrix();   // push onto ModelView stack
		gl.glLoadIdentity();

		// renderMarkup passes a scale of 1, which makes this scaling a no-op there.
		if(scale_to_screen) {
			gl.glScaled(1.0/scale, 1.0/scale, 1.0/scale);
		}
	}
	
	void endOverlay(GL2 gl) {	
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();              // pop projection matrix stack.
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();              // pop ModelView matrix stack.
		// Popping the attributes last also restores the matrix mode saved by GL_TRANSFORM_BIT in
		// beginOverlay.
		gl.glPopAttrib();              // pop transform and viewport attributes.
	}
	
}
