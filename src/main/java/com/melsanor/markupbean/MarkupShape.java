package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.convert.FileConstants;
import com.melsanor.markupbean.convert.FontInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;

/**
 *  The base class for mark up primitives with control points.
 *
 */
abstract class MarkupShape extends MarkupEntityImpl implements FileConstants {
	/**
	 *  The control polygon for this markup primitive.
	 */
	protected PAN_CtlPolygon controlPolygon = null;

	/**
	 *  Default constructor for mark up primitive.
	 */
	public MarkupShape() {
		super();
	}

	/**
	 *  Copy constructor.
	 *@param  rhs  The object to be copied
	 */
	public MarkupShape(MarkupShape rhs) {
		super(rhs);
	}

	/**
	 *  This method implements the {@link
	 *  MarkupEntity#setUDEDesigner(UDEDesigner)} interface method.
	 *  For a Markup Primitive object, this method has no effect.
	 *
	 *@param  deDesigner               The Mark Up Bean owner.
	 */
	public final void setUDEDesigner(UDEDesigner deDesigner) {
	}

	/**
	 *  This method implements the {@link
	 *  MarkupEntity#getUDEDesigner()} interface method.
	 *  For a Markup Primitive object, this method has no effect.
	 *
	 *@return                          <b>null</b> object.
	 */
	public final UDEDesigner getUDEDesigner() {
		return null;
	}

	/**
	 *  This method implements the {@link
	 *  MarkupEntity#getName()} interface method.
	 *  The name of the Markup Primitive object
	 *  is the name of the class.
	 *
	 *@return                          The name of the Markup Primitive object, i.e. class name.
	 */
	public final String getName() {
		return getClass().getName();
	}

	/**
	 *  This is a place holder method for Markup Primitive object.
	 *
	 *@return                          the graphicType of the Markup Primitive object.
	 */
	public abstract int getEntityType();

	/**
	 *  Returns true if the object's area is filled
	 *
	 *@return    True if the object's area is filled
	 */
	public boolean isFilled() {
		// Fill queries delegate to spec, so spec must be set before drawing or hit tests.
		return spec.isFilled();
	}

	/**
	 *  Returns the fill type for this Object (zero or non-zero)
	 *
	 *@return    The FillType value
	 */
	public int getFillType() {
		return spec.getFillType();
	}

	/**
	 *  Returns fill color for this Object
	 *
	 *@return    The FillColor value
	 */
	public Color getFillColor() {
		// The "ForceToBlack" bean property overrides every other fill color setting.
		Boolean fb = (Boolean)getEntitySpec().getMarkupBean().getProperty("ForceToBlack");
		if (fb != null && fb.booleanValue()) {
			return Color.black;
		}
		Color ret = spec.getFillColor();
		// A HIDDEN fill resolves to the graphics source background so the area appears blank.
		if (AutoCadColor.HIDDEN.equals(ret)) {
			return getEntitySpec().getMarkupBean().getGraphicsSource().getBackground();
		}
		// BYLINE takes the line color, which itself may be BYLAYER or HIDDEN and is resolved the
		// same way.
		if (AutoCadColor.BYLINE.equals(ret)) {
			if (AutoCadColor.BYLAYER.equals(spec.getColor())) {
				return spec.getMarkupLayer().getColor();
			}
			if (AutoCadColor.HIDDEN.equals(spec.getColor())) {
				return getEntitySpec().getMarkupBean().getGraphicsSource().getBackground();
			}
			return spec.getColor();
		}
		if (AutoCadColor.BYLAYER.equals(ret)) {
			return spec.getMarkupLayer().getColor();
		}
		return ret;
	}

	/**
	 *  This is a place holder method for Markup Primitive object.
	 *
	 *@return                          A copy of Markup Primitive object.
	 */
	public abstract MarkupEntityImpl copyEntity();

	/**
	 *  This method implements the {@link
	 *  MarkupEntity#isEntityHit(PAN_CtlPoint)} interface method.
	 *
	 *@param  hitPt                    The hit point.
	 *@return                          if the Markup Primitive is hit.
	 */
	public abstract boolean isEntityHit(PAN_CtlPoint hitPt);

	/**
	 *  This method implements the {@link
	 *  MarkupEntity#isEntityReached(PAN_CtlRange)} interface method.
	 *
	 *@param  r                        The search range.
	 *@return                          if the Markup Primitive is reached.
	 */
	public abstract boolean isEntityReached(PAN_CtlRange r);

	/**
	 *  This method implements the {@link
	 *  MarkupEntity#getEntityBoundingRect()} interface method.
	 *  This is a place holder method for Markup Primitive object.
	 *
	 *@return                          A PAN_CtlRange object for Markup Primitive.
	 */
	public abstract PAN_CtlRange getEntityBoundingRect();

	/**
	 *  This method implements the {@link
	 *  MarkupEntity#setEntityBoundingRect(PAN_CtlRange)}
	 *  interface method.
	 *  This is a place holder method for Markup Primitive object.
	 *
	 *@param  boundingRect             The new bounding rectangle.
	 */
	public abstract void setEntityBoundingRect(PAN_CtlRange boundingRect);

	/**
	 *  This method implements the {@link
	 *  MarkupEntity#getEntityControlPoints()} interface method.
	 *  This is a place holder method for Markup Primitive object.
	 *  Derived classes should provide an implementation.
	 *
	 *@return                          A PAN_CtlPolygon object for Markup Primitive.
	 */
	public abstract PAN_CtlPolygon getEntityControlPoints();

	/**
	 *  This method implements the {@link
	 *  MarkupEntity#setEntityControlPoints(PAN_CtlPolygon)}
	 *  interface method.
	 *  This is a place holder method for Markup Primitive object.
	 *  Derived classes should provide an implementation.
	 *
	 *@param  ctrPoly                  The new control polygon.
	 */
	public abstract void setEntityControlPoints(PAN_CtlPolygon ctrPoly);

	/**
	 *  Draws the shape.
	 *  This is a place holder method for Markup Primitive object.
	 *
	 *@param  g                        The Graphics Context to use.
	 */
	protected abstract void drawShape(CGraphics2D g);

	/**
	 *  This method gets the entity spec for this MarkupEntityImpl.
	 *
	 *@return entityspec
	 */
	public abstract MarkupEntitySpec getFullEntitySpec();

	/**
	 *  Initializes the created entity.
	 */
	public abstract void initEntity();


	/**
	 *  Initializes the created entity.
	 *
	 *@param  entitySpec  The MarkupEntitySpec.
	 */
	public final void initEntity(MarkupEntitySpec entitySpec) {
		// The spec is set before initEntity() so subclasses reset creation state against the new
		// spec.
		setEntitySpec(entitySpec);

		initEntity();

		// Point listeners take precedence; only shapes that are not one register as captured mouse
		// listeners, and only if they handle both click and motion events.
		if (this instanceof PointListener) {
			getMarkupBean3().setPointListener((PointListener) this);
		}
		else if (this instanceof MouseListener && this instanceof MouseMotionListener) {

			// register this shape as the captured mouse listener

			getMarkupBean3().registerCapturedListeners(
					(MouseListener) this, (MouseMotionListener) this, null);

		}

	}

	/**
	 *  Gets the font attribute of the MarkupEntityImpl object
	 *
	 *@return    The font value
	 */
	CFont getFont() {
		// Returns null while no spec is set rather than failing.
		if (spec == null) return null;
		return spec.getFont();
	}

	/**
	 *  Sets the font attribute of the MarkupEntityImpl object
	 *
	 *@param  font  The new font value
	 */
	void setFont(CFont font) {
		if (spec != null) {
			spec.setFont(font);
		}
	}

	/**
	 *  Reads a font from the stream
	 *
	 *@param  in                        The Input Stream
	 *@exception  java.io.IOException
	 */
	void readFont(ConvertedInputStream in) throws IOException {
		FontInfo font = new FontInfo();
		font.read(in);
		setFont(font.toFont());
		// Called after toFont() has used the face name.
		font.dumpFaceName();
	}


	/**
	 *  Writes a font to the stream
	 *
	 *@param  out                       The output stream
	 *@exception  java.io.IOException
	 */
	void writeFont(ConvertedOutputStream out) throws IOException {
		FontInfo font = new FontInfo();
		font.fromFont(getFont());
		font.write(out);
	}


	/**
	 * Returns the outermost Frame enclosing the graphics source; if there is none, a new unshown
	 * Frame is returned so callers always get a non-null owner.
	 */
	Frame findFrame() {
		Component comp = getEntitySpec().getMarkupBean().getGraphicsSource();
		Frame retVal = new Frame();
		while (comp != null) {
			if (comp instanceof Frame) {
				// Keeps overwriting while walking up, so the topmost Frame wins over nested ones.
				retVal = (Frame) comp;
			}
			comp = comp.getParent();
		}
		return retVal;
	}
}
