package com.melsanor.core;

import java.io.Serializable;

/**
 * The PAN_CtlFileOptions class
 */
public class PAN_CtlFileOptions implements Serializable 
{
	static final long serialVersionUID = -1469285283624151613L;
	public static final int ANTIALIASING_SUPPORT_NONE = 0;
	public static final int ANTIALIASING_SUPPORT_IMAGE = 1;
	public static final int ANTIALIASING_SUPPORT_TEXT = 2;
	public static final int ANTIALIASING_SUPPORT_GEOMETRY = 4;
	/**
	 * Unlike 1, 2 and 4, this value is not a single bit; it equals the IMAGE bit plus 8.
	 */
	public static final int ANTIALIASING_SUPPORT_FULL_IMAGE = 9;

	private int m_antiAliasingSupport;
	private boolean m_isAutoCadColorSwapping = true;
	private boolean m_platedHoleVisibility = true;
	private boolean m_nonPlatedHoleVisibility = true;
	private boolean m_padFilling = true;
	private boolean m_lineCapsJoins = true;
	/**
	 * @uml.property name="m_polarityRegion"
	 */
	private Path m_polarityRegion = null;
	
	/**
	 * PAN_CtlFileOptions constructor.
	 */
	public PAN_CtlFileOptions()
	{
		// New options start with image anti-aliasing only; every boolean option starts true.
		m_antiAliasingSupport = ANTIALIASING_SUPPORT_IMAGE;
	}

	/**
	 * PAN_CtlFileOptions constructor.
	 */
	public PAN_CtlFileOptions(PAN_CtlFileOptions fileOptions)
	{
		// The polarity region path is shared with the source, not copied; the other values are
		// primitives.
		setAntiAliasingSupport(fileOptions.getAntiAliasingSupport());
		setAutoCadColorSwapping(fileOptions.isAutoCadColorSwapping());
		setPlatedHoleVisibility(fileOptions.getPlatedHoleVisibility());
		setNonPlatedHoleVisibility(fileOptions.getNonPlatedHoleVisibility());
		setPadFilling(fileOptions.getPadFilling());
		setLineCapsJoins(fileOptions.getLineCapsJoins());
		setPolarityRegion(fileOptions.getPolarityRegion());
	}

	/**
	 * Get the file anti aliasing support.
	 * 
	 * @return the antiAliasingSupport
	 */
	public int getAntiAliasingSupport()
	{
		return m_antiAliasingSupport;
	}

	/**
	 * Set the file antiAliasingSupport
	 * 
	 * @param antialisingSupport - the antialisingSupport to set
	 */
	public void setAntiAliasingSupport(int antialisingSupport)
	{
		m_antiAliasingSupport = antialisingSupport;
	}
	
	/**
	 * Test if the color swapping is activated
	 */
	public boolean isAutoCadColorSwapping()
	{
		return m_isAutoCadColorSwapping;
	}

	/**
	 * Set the color swapping activation
	 */
	public void setAutoCadColorSwapping(boolean autoCadColorSwapping)
	{
		m_isAutoCadColorSwapping = autoCadColorSwapping;
	}

	/**
	 * Gets whether plated hole pads are to be rendered.
	 *
	 * @return <b>true</b> to render Plated Hole pads or <b>false</b> otherwise.
	 */
	public boolean getPlatedHoleVisibility()
	{
		return m_platedHoleVisibility;
	}

	/**
	 * Sets whether plated hole pads are to be rendered.
	 *
	 * @param visibility <b>true</b> to render Plated Hole pads or <b>false</b> otherwise.
	 */
	public void setPlatedHoleVisibility(boolean visibility)
	{
		m_platedHoleVisibility = visibility;
	}

	/**
	 * Gets whether non-plated hole pads are to be rendered.
	 *
	 * @return <b>true</b> to render Non-Plated Hole pads or <b>false</b> otherwise.
	 */
	public boolean getNonPlatedHoleVisibility()
	{
		return m_nonPlatedHoleVisibility;
	}

	/**
	 * Sets whether non-plated hole pads are to be rendered.
	 *
	 * @param visibility <b>true</b> to render Non-Plated Hole pads or <b>false</b> otherwise.
	 */
	public void setNonPlatedHoleVisibility(boolean visibility)
	{
		m_nonPlatedHoleVisibility = visibility;
	}

	/**
	 * Gets whether pads are to be filled or not.
	 *
	 * @return <b>true</b> to fill pads or <b>false</b> otherwise.
	 */
	public boolean getPadFilling()
	{
		return m_padFilling;
	}

	/**
	 * Sets whether pads are to be filled or not.
	 *
	 * @param padFilling <b>true</b> to fill pads or <b>false</b> otherwise.
	 */
	public void setPadFilling(boolean padFilling)
	{
		m_padFilling = padFilling;
	}
	
	/**
	 * Gets the line caps and joins flag.
	 *
	 * @return the line caps and joins flag.
	 */
	public boolean getLineCapsJoins()
	{
		return m_lineCapsJoins;
	}

	/**
	 * Sets the line caps and joins flag.
	 *
	 * @param lineCapsJoins the line caps and joins flag.
	 */
	public void setLineCapsJoins(boolean lineCapsJoins)
	{
		m_lineCapsJoins = lineCapsJoins;
	}

	/**
	 * Gets the path to be used as polarity region.
	 *
	 * @return The path to be used as polarity region.
	 * @uml.property name="m_polarityRegion"
	 */
	public Path getPolarityRegion()
	{
		return m_polarityRegion;
	}

	/**
	 * Sets the path to be used as polarity region.
	 * 
	 * @param polarityRegion The path to be used as polarity region.
	 * @uml.property name="m_polarityRegion"
	 */
	public void setPolarityRegion(Path polarityRegion)
	{
		m_polarityRegion = polarityRegion;
	}
}
