package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * The light sources of a 3D view, addressed by index.
 */
public interface VueLighting {
	/**
	 * Ambient light lights every surface alike, whatever the sources do.
	 */
	public void setAmbientLight(double intensity);

	public double getAmbientLight();

	/**
	 * @return the number of light sources
	 */
	public int getMaxSources();

	/**
	 * The index picks one of the getMaxSources() sources; colors are packed RGB ints.
	 */
	public void setColor(int lightIndex, int rgbColor);

	public int getColor(int lightIndex);

	public void setSpecularColor(int lightIndex, int rgbColor);

	public int getSpecularColor(int lightIndex);

	/**
	 * Sets the position of a directional light.
	 */
	public void setPosition(int lightIndex, PAN_CtlPoint position);

	public PAN_CtlPoint getPosition(int lightIndex, PAN_CtlPoint result);

	public void enable(int lightIndex, boolean on);

	public boolean isEnabled(int lightIndex);

	/**
	 * Restores the default light settings.
	 */
	public void restoreDefaults();
}
