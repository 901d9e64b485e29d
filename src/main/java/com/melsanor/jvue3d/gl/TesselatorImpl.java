package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.geom3d.ToolSelector;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUtessellator;
import javax.media.opengl.glu.GLUtessellatorCallbackAdapter;

/**
 * Tesselator on the GLU polygon tessellator. The output goes to the registered callback: the
 * shape type of each primitive at its begin (setIndex), the vertex indices (setCount), the new
 * vertices made where edges cross (indexOf), the end of each primitive (reset) and the errors
 * (setLabel).
 */
class TesselatorImpl implements Tesselator {
	/**
	 * Field initializers run before the constructor body, so the null check sees the result of
	 * gluNewTess.
	 */
	private GLUtessellator tessellator = GLU.gluNewTess();

	/**
	 * Null until register; call register before beginPolygon, as every GLU callback uses it.
	 */
	private ToolSelector callback = null;

	/**
	 * @throws InstantiationException when GLU gives no tessellator
	 */
	TesselatorImpl() throws InstantiationException {
		if (tessellator == null) {
			throw new InstantiationException("Failed to create the GLU tessellator");
		}
		GLUtessellatorCallbackAdapter adapter = new GLUtessellatorCallbackAdapter() {
			// Every type other than strip and fan, GL_TRIANGLES among them, is reported as 1.
			@Override
			public void begin(int type) {
				// the callback takes the shape types 1 (triangles), 2 (fan) and 3 (strip)
				callback.setIndex(type == GL.GL_TRIANGLE_STRIP ? 3 : type == GL.GL_TRIANGLE_FAN ? 2 : 1);
			}

			@Override
			public void vertex(Object data) {
				// The data is the Integer given to addVertex, or the one combine made.
				callback.setCount(((Integer) data).intValue());
			}

			@Override
			public void end() {
				callback.reset();
			}

			@Override
			public void error(int errnum) {
				callback.setLabel(errnum, "GLU tessellation error");
			}

			@Override
			public void combine(double[] coords, Object[] data, float[] weight, Object[] outData) {
				// The crossing point gets an index from indexOf; as vertex data it reaches
				// vertex() like any other vertex.
				outData[0] = Integer.valueOf(callback.indexOf(new PAN_CtlPoint(coords[0],
					coords[1], coords[2])));
			}
		};
		GLU.gluTessCallback(tessellator, GLU.GLU_TESS_BEGIN, adapter);
		GLU.gluTessCallback(tessellator, GLU.GLU_TESS_VERTEX, adapter);
		GLU.gluTessCallback(tessellator, GLU.GLU_TESS_END, adapter);
		GLU.gluTessCallback(tessellator, GLU.GLU_TESS_ERROR, adapter);
		GLU.gluTessCallback(tessellator, GLU.GLU_TESS_COMBINE, adapter);
	}

	@Override
	public void register(ToolSelector state) {
		this.callback = state;
	}

	@Override
	public void setEvenOddFill(boolean evenOdd) {
		// Even-odd fill is GLU's odd winding rule.
		GLU.gluTessProperty(tessellator, GLU.GLU_TESS_WINDING_RULE,
			evenOdd ? GLU.GLU_TESS_WINDING_ODD : GLU.GLU_TESS_WINDING_NONZERO);
	}

	@Override
	public void beginPolygon() {
		GLU.gluTessBeginPolygon(tessellator, null);
	}

	@Override
	public void endPolygon() {
		GLU.gluTessEndPolygon(tessellator);
	}

	@Override
	public void beginContour() {
		GLU.gluTessBeginContour(tessellator);
	}

	@Override
	public void endContour() {
		GLU.gluTessEndContour(tessellator);
	}

	@Override
	public void addVertex(PAN_CtlPoint p, int n) {
		// A new array each time, so the caller may reuse p for the next vertex.
		GLU.gluTessVertex(tessellator, new double[] { p.x, p.y, p.z }, 0, Integer.valueOf(n));
	}

	@Override
	public void addNormal(PAN_CtlPoint n) {
		GLU.gluTessNormal(tessellator, n.x, n.y, n.z);
	}

	@Override
	public void destroy() {
		// A second call does nothing.
		if (tessellator != null) {
			GLU.gluDeleteTess(tessellator);
			tessellator = null;
		}
	}
}
