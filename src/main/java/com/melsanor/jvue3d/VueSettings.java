/*
 * Gathers the display options of a 3D view as getter and setter pairs: on/off switches as
 * booleans, display modes and text styles as int codes, and colors as java.awt.Color values.
 */
package com.melsanor.jvue3d;

import java.awt.Color;

/**
 * Display options of a 3D view.
 */
public interface VueSettings {
	public void setOptionShowAxes(boolean on);

	public boolean getOptionShowAxes();

	public void setOptionBackFaceCulling(boolean on);

	public boolean getOptionBackFaceCulling();

	public void setOptionLineStyle(boolean on);

	public boolean getOptionLineStyle();

	/**
	 * The mode is a bare int code; the interface itself puts no range on it, and the PMI text
	 * style below works the same way.
	 */
	public void setOptionDynamicDisplayMode(int mode);

	public int getOptionDynamicDisplayMode();

	public void setPmiTextRenderingStyle(int style);

	public int getPmiTextRenderingStyle();

	public void setOptionSectionEdgeColor(Color color);

	public void setOptionSectionFillHatchColor(Color color);

	public void setOptionSectionFillColor(Color color);

	public Color getOptionSectionEdgeColor();

	public Color getOptionSectionFillHatchColor();

	public Color getOptionSectionFillColor();

	public Color getOptionBackgroundColor();

	public void setOptionBackgroundColor(Color color);

	public Color getOptionDefaultForegroundColor();

	public void setOptionDefaultForegroundColor(Color color);

	public void setOptionSmoothShading(boolean on);

	public boolean getOptionSmoothShading();

	public void setOptionMouseActionActivated(boolean on);

	public boolean getOptionMouseActionActivated();
}
