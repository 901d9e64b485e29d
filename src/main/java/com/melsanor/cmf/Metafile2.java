package com.melsanor.cmf;

import com.melsanor.core.BandData;
import com.melsanor.core.ServerFontMetrics;

import java.io.IOException;

/**
 * Metafile model.
 *
 */
public interface Metafile2
{
	/** Renders a part of the metafile into a band.
	 * @param detail detail mode
	 * @param row initial row 
	 * @param rows rows to render
	 */
	public void renderBand(int detail, int row, int rows, BandData data, ArrayCallback callback) throws IOException;
	
	/**
	 * Sets the font metrics to be used for text, one entry per style.
	 */
	public void setFontMetrics(ServerFontMetrics[] styles);
	
	/** Sets detail mode for the metafile. */
	public void setDetail(int detail);
}
