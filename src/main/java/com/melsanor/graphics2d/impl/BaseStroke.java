package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CStroke;

import java.awt.BasicStroke;

/**
  * This class is the base implementation of the CStroke interface which modifies
  * the derived dash arrays and line widths according to the scaling rules.
  * */
abstract class BaseStroke extends BasicStroke implements CStroke {

	/**
	  * Constructs a new instance of this <code>Stroke</code>.
	  * */
	public BaseStroke() {
	}

	/**
	  * Constructs a new instance of this <code>Stroke</code> with a line width
	  * equal to the specified <code>lineWidth</code> and default line style.
	  * @param lineWidth the width of the path segments of this stroke.
	  * */
	public BaseStroke(float lineWidth) {
		super(lineWidth);
	}

	/**
	  * Constructs a new instance of this <code>Stroke</code>.
	  * @param lineWidth the width of the path segments of this stroke.
	  * @param lineCap the type of the ends of unclosed path draw with this
	  * stroke, e.g. Graphics.CAP_SQUARE.
	  * @param lineJoin the type of the joints between path segments drawn with
	  * this stroke, e.g. Graphics.JOIN_BEVEL.
	  * @param miterLimit the miter limit.
	  * @param dashArray an array representing dash pattern which provides
	  *  access to in detail lengths of solid (mark) and invisible (space) parts in pairs of dashes.
	  * @param dashPhase the phase of the dash array in points.
	  * */
	public BaseStroke(float lineWidth, int lineCap, int lineJoin, 
	                 float miterLimit, float dashArray[], float dashPhase) {
		super(lineWidth, lineCap, lineJoin, miterLimit, dashArray, dashPhase);
	}

	/**
	  * Retrieves the width of the path segments of this stroke.
	  * @return the width of the path segments of this stroke.
	  * */
	public float getLineWidth() {
		// The base width is multiplied by either the zoom scale or the line width factor, never
		// both; e.g. base 2 with scale 3 gives 6 when widths scale, else 2 times the factor.
		double lineWidth = super.getLineWidth();
		if(isScaledLineWidth())
			lineWidth *= getScale();
		else
			lineWidth *= getLineWidthFactor();
		return (float)lineWidth;
	}

	/**
	  * Retrieves an array representing the dash pattern, scaled by the
	  * scaling factor or the line width factor. Each element in this
	  * array represents the length of a solid (mark) or invisible (space) part.
	  * The first element represents the length of a mark, the second element
	  * represents the length of a space, and so on. The scaled array is cached
	  * until the scaling factor or the line width factor changes.
	  * @return the scaled dash pattern, or <code>null</code> if this stroke
	  * has no dash pattern.
	  * */
	public float[] getDashArray() {
		float dashArray[] = super.getDashArray();
		if(dashArray == null)
			return null;
		// The cache is invalidated only by setScale and setLineWidthFactor; toggling
		// setScaledLineStyle leaves a stale array until one of those changes.
		if(dashCacheValid)
			return scaledDashArray;
		double scale = getScale();
		// The cached array is reused across recomputations, so callers receive the same instance
		// each time and must not modify it.
		if(scaledDashArray == null)
			scaledDashArray = new float[dashArray.length];
		// With a factor of 1 and unscaled styles, the pattern is copied unchanged.
		if(getLineWidthFactor() == 1 && !isScaledLineStyle())
			System.arraycopy(dashArray, 0, scaledDashArray, 0, dashArray.length);
		else
			for(int i = 0; i < scaledDashArray.length; ++i) {
				scaledDashArray[i] = dashArray[i];
				if(isScaledLineStyle()) {
					// Scaled dashes are clamped to at least 1, e.g. 0.5 at scale 0.5 gives 0.25,
					// stored as 1.
					scaledDashArray[i] *= scale;
					// scaled dashes are never shorter than 1
					if(scaledDashArray[i] < 1) {
						scaledDashArray[i] = 1F;
					}
				} else
					scaledDashArray[i] *= getLineWidthFactor();
			}
		dashCacheValid = true;
		return scaledDashArray;
	}

	/**
	  * Getter for the scaling factor applied to line styles and line
	  * widths.
	  * @return the scaling factor for line styles and line
	  * widths.
	  * @see #setScale
	  * */
	public double getScale() {
		return scale;
	}

	/**
	  * Setter for the scaling factor applied to line styles and line
	  * widths. The default value is 1.
	  * @param scale the new value for the scaling factor
	  * applied to line styles and line widths.
	  * @see #getScale
	  */
	public void setScale(double scale) {
		if(this.scale != scale) {
			dashCacheValid = false;
			this.scale = scale;
		}
	}

	/**
	 * Plain strokes are not complex; ComplexStrokeImpl overrides this.
	 */
	public boolean isComplex() {
		return false;
	}

	/**
	  * Setter for the line weight scaling factor. Changing it invalidates
	  * the cached dash array.
	  * @param lineWidthFactor the new line width factor.
	  * @see #getLineWidthFactor
	  * */
	public void setLineWidthFactor(double lineWidthFactor) {
		if(lineWidthFactor != this.lineWidthFactor) {
			dashCacheValid = false;
			this.lineWidthFactor = lineWidthFactor;
		}
	}

	/**
	  * Getter for the line weight factor.
	  * @return the line weight factor.
	  * @see #setLineWidthFactor
	  * */
	public double getLineWidthFactor() {
		return lineWidthFactor;
	}

	/**
	  * Determines if this Stroke scales its line styles with zoom.
	  * @param b flag indicating whether or not line styles scale.
	  * */
	public void setScaledLineStyle(boolean b) {
		scaledLineStyle = b;
	}

	/**
	  * Determines if this Stroke scales its line styles with zoom.
	  * @return <code>true</code> if this Stroke has scaled line styles.
	  * <code>false</code> otherwise.
	  * */
	protected boolean isScaledLineStyle() {
		return scaledLineStyle;
	}

	/**
	  * Determines if this Stroke scales its line widths with zoom.
	  * @param b flag indicating whether or not line widths scale.
	  * */
	public void setScaledLineWidth(boolean b) {
		scaledLineWidth = b;
	}

	/**
	  * Determines if this Stroke scales its line widths with zoom.
	  * @return <code>true</code> if this Stroke has scaled line widths.
	  * <code>false</code> otherwise.
	  * */
	protected boolean isScaledLineWidth() {
		return scaledLineWidth;
	}

	/**
	  * Creates or retrieves a special BasicStroke for use as a
	  * fallback for this Stroke.
	  * */
	protected BasicStroke deriveStroke(float minWidth) {
		// With no scaling in effect this stroke already matches its BasicStroke state and is
		// returned as is.
		if (!isScaledLineWidth() && !isScaledLineStyle() && 
			getLineWidthFactor() == 1.) {
		  return this; // we're fine
		}
		// The cached stroke is reused only while the dash cache is valid and it is at least
		// minWidth wide; a larger minWidth forces a rebuild.
		if (cachedStroke != null && dashCacheValid && 
			cachedStroke.getLineWidth() >= minWidth) {
		  // the cache is good
		  return cachedStroke;
		}
		// we need to recalculate the dependent stroke
		cachedStroke = new BasicStroke(Math.max(getLineWidth(), minWidth),
		  getEndCap(), getLineJoin(), getMiterLimit(), 
		  getDashArray(), getDashPhase());
		return cachedStroke;
	}
//\ private fields

	/**
	  * The cached (scaled) dash array, which is valid unless
	  * <code>dashCacheValid</code> is false.
	  * */
	private float scaledDashArray[];

	/**
	  * A flag unset if altering the state of this <code>Stroke</code> will
	  * require an update of <code>scaledDashArray</code>.
	  * */
	private boolean dashCacheValid = false;

	/**
	  * The scaling factor for line styles and line widths.
	  * @see #setScale
	  * */
	private double scale = 1.;

	/**
	  * The line weight scale.
	  * @see #setLineWidthFactor
	  * */
	private double lineWidthFactor = 1.;

	/**
	  * A flag set if the styles of this stroke will scale with zoom.
	  * */
	private boolean scaledLineStyle = true;

	/**
	  * A flag set if the line widths of this stroke will scale with zoom.
	  * */
	private boolean scaledLineWidth = false;

	/**
	  * Our current equivalent BasicStroke.
	  * */
	private BasicStroke cachedStroke = null;
}
