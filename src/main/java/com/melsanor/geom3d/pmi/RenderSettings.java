package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;

import java.util.Map;

/**
 * Stores the render settings for a visual PMI element.
 */
public class RenderSettings
{
	private int defaultMode;
	private int allowedModes;

	private double ratio;
	private int fillColor;
	
	private PAN_CtlPoint referencePoint = new PAN_CtlPoint();
	private boolean hasReferencePoint = false;
	
	public static final int UNSET_VALUE = -1;
	public static final int INHERIT_VALUE = -2;
	
	public static final int MODE_BIT_1 = 1;
	public static final int MODE_BIT_2 = 2;
	public static final int MODE_BIT_4 = 4;
	public static final int MODE_BIT_8 = 8;
	public static final int MODE_ALL = 15;

	public static final String KEY_DEFAULT_MODE = "RenderModeDefault";
	public static final String KEY_ALLOWED_MODES = "RenderModeAllowed";
	public static final String KEY_RATIO = "RenderModeRatio";
	public static final String KEY_FILL_COLOR = "RenderModeFillColor";
	public static final String KEY_REFERENCE_POINT = "RenderModeReferencePoint";
	public static final String KEY_REFERENCE_POINT_VALIDITY = "RenderModeReferencePointValidity";
	
	/**
	 * The argument becomes the default mode; allowed modes reset to all four bits.
	 */
	public RenderSettings(int unset)
	{
		reset(unset);
	}
	
	/**
	 * Resets the render settings, using the given value as the default mode.
	 */
	public void reset(int defaultSettings)
	{
		defaultMode = defaultSettings;
		allowedModes = MODE_ALL;
		ratio = 1;
		fillColor = UNSET_VALUE;
		hasReferencePoint = false;
	}

	public RenderSettings(Map attributes)
	{
		readFrom(attributes);
	}
	
	/**
	 * Reads settings from the Map attributes
	 */
	public void readFrom(Map attributes)
	{
		Object value = attributes.get(KEY_DEFAULT_MODE);
		// Missing keys fall back to MODE_BIT_1, MODE_ALL, ratio 1 and UNSET_VALUE; present values
		// must be Integer or Double, or the cast throws.
		defaultMode = value == null ? MODE_BIT_1 : ((Integer)value).intValue();
		
		value = attributes.get(KEY_ALLOWED_MODES);
		allowedModes = value == null ? MODE_ALL : ((Integer)value).intValue();
		
		value = attributes.get(KEY_RATIO);
		ratio = value == null ? 1 : ((Double)value).doubleValue();
		
		value = attributes.get(KEY_FILL_COLOR);
		fillColor = value != null ? ((Integer)value).intValue() : UNSET_VALUE;
		
		value = attributes.get(KEY_REFERENCE_POINT_VALIDITY);
		// The validity key must be present as a Boolean; a missing entry fails on unboxing.
		hasReferencePoint = ((Boolean)value).booleanValue();
		if (hasReferencePoint)
		{
			value = attributes.get(KEY_REFERENCE_POINT);
			// The map's point object is stored by reference, not copied.
			referencePoint = (PAN_CtlPoint)value;
		}
	}

	/**
	 * Copies the render settings from the set provided.
	 */
	public void copyFrom(RenderSettings settings)
	{
		this.defaultMode = settings.defaultMode;
		this.allowedModes = settings.allowedModes;
		this.ratio = settings.ratio;
		this.fillColor = settings.fillColor;
		this.hasReferencePoint = settings.hasReferencePoint;
		// The point is copied in place only when valid, so the own point object is kept and never
		// aliased.
		if (hasReferencePoint)
			this.referencePoint.setPoint(settings.referencePoint);
	}
	
	/**
	 * Gets the default render mode.
	 */
	public int getDefaultMode()
	{
		return defaultMode;
	}

	/**
	 * Sets the default render mode.
	 */
	public void setDefaultMode(int defaultMode)
	{
		this.defaultMode = defaultMode;
	}

	/**
	 * Gets the allowed render modes.
	 */
	public int getAllowedModes()
	{
		return allowedModes;
	}

	/**
	 * Gets the ratio
	 */
	public double getRatio()
	{
		return ratio;
	}
	
	/**
	 * Gets the fill color
	 */
	public int getFillColor()
	{
		return fillColor;
	}
	
	// utilities
	/**
	 * Checks if the mode passed in is one of the allowed modes
	 *
	 * @param mode the render mode to validate
	 * @return true if the mode is allowed
	 */
	public boolean isModeAllowed(int mode)
	{
		// Modes are bit flags; any overlapping bit counts as allowed, so a mask such as MODE_ALL
		// always passes unless allowedModes is 0.
		return (mode & allowedModes) != 0;
	}
	
	/**
	 * If fill is the default shading.
	 */
	public boolean isFillDefault()
	{
		// Bits 4 and 8 both mean fill; bits 2 and 8 both mean outline, so 8 counts as both.
		return (defaultMode & RenderSettings.MODE_BIT_4) != 0 || (defaultMode & RenderSettings.MODE_BIT_8) != 0;
	}
	
	/**
	 * Whether or not fill render mode is allowed.
	 * 
	 * @return true if fill mode is allowed
	 */
	public boolean allowsFill()
	{
		return isModeAllowed(RenderSettings.MODE_BIT_4) || isModeAllowed(RenderSettings.MODE_BIT_8);
	}
	
	/**
	 * Whether or not wireframe based shading is allowed.
	 * 
	 * @return true if wireframe mode is allowed
	 */
	public boolean allowsWireframe()
	{
		return isModeAllowed(RenderSettings.MODE_BIT_1) || isModeAllowed(RenderSettings.MODE_BIT_2);
	}
	
	/**
	 * If outline is the default shading.
	 */
	public boolean isOutlineDefault()
	{
		return (defaultMode & RenderSettings.MODE_BIT_2) != 0 || (defaultMode & RenderSettings.MODE_BIT_8) != 0;
	}

	/**
	 * Get the reference point
	 */
	public PAN_CtlPoint getReferencePoint()
	{
		// Null means no valid reference point was set.
		return hasReferencePoint ? referencePoint : null;
	}
}
