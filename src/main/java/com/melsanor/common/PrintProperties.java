/*
 * Groups five print-setting parts (options, margins, headers, watermark and pen settings) and
 * passes profile reading and writing on to each of them. The copy constructor rebuilds each part
 * through that part's own copy constructor. setProfile hands the same Profile to every part in
 * turn. getProfile joins the entries the parts return into one array, in a fixed order: options,
 * margins, headers, watermark, then pen settings.
 */
package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.io.Serializable;

public class PrintProperties implements Serializable
{
	private PrintOptions    m_options;
	private PrintMargins    m_margins;
	private PrintHeaders    m_headers;
	private PrintWatermark  m_watermark;
	private PrintPenSettings m_penSettings;

    public PrintProperties()
    {
		m_options    = new PrintOptions();
		m_margins    = new PrintMargins();
		m_headers    = new PrintHeaders();
		m_watermark  = new PrintWatermark();
        m_penSettings = new PrintPenSettings();
	}
	
	/**
	 * The source and all five of its parts must be non-null, because each getter's result goes
	 * straight into a copy constructor.
	 */
	public PrintProperties(PrintProperties copy)
	{
		m_options   = new PrintOptions(copy.getOptions());
		m_margins   = new PrintMargins(copy.getMargins());
		m_headers   = new PrintHeaders(copy.getHeaders());
		m_watermark = new PrintWatermark(copy.getWatermark());
        m_penSettings = new PrintPenSettings(copy.getPenSettings());
    }
    
	public PrintOptions getOptions()
	{
		return m_options;
	}
	/**
	 * The setters store the reference exactly as given. A null part makes the next setProfile or
	 * getProfile call throw a NullPointerException.
	 */
	public void setOptions(PrintOptions options)
	{
		m_options = options;
	}

	public PrintMargins getMargins()
	{
		return m_margins;
	}
	public void setMargins(PrintMargins margins)
	{
		m_margins = margins;
	}

	public PrintHeaders getHeaders()
	{
		return m_headers;
	}
	public void setHeaders(PrintHeaders headers)
	{
		m_headers = headers;
	}
    
    public PrintWatermark getWatermark()
    {
        return m_watermark;
    }
    public void setWatermark(PrintWatermark watermark)
    {
        m_watermark = watermark;
    }

    public PrintPenSettings getPenSettings()
    {
        return m_penSettings;
    }
    public void setPenSettings(PrintPenSettings penSettings)
    {
        m_penSettings = penSettings;
    }

	/**
	 * Each part reads its own values from the one shared profile.
	 */
	public void setProfile(Profile profile)
	{
		m_options.setProfile(profile);
		m_margins.setProfile(profile);
		m_headers.setProfile(profile);
		m_watermark.setProfile(profile);
        m_penSettings.setProfile(profile);
	}
	
	public WIN_INIENTRY[] getProfile()
	{
		WIN_INIENTRY[] allOptions;
		WIN_INIENTRY[] allMargins;
		WIN_INIENTRY[] allHeaders;
        WIN_INIENTRY[] allWatermark;
        WIN_INIENTRY[] allPenSettings;
        WIN_INIENTRY[] printerOptions;

		allOptions   = m_options.getProfile();
		allMargins   = m_margins.getProfile();
		allHeaders   = m_headers.getProfile();
        allWatermark = m_watermark.getProfile();
        allPenSettings = m_penSettings.getProfile();

		// The result is sized to the sum of the five lengths. Each arraycopy below starts at the
		// sum of the lengths before it. For example, with 3 option entries and 4 margin entries,
		// the margins land at offset 3 and the headers at offset 7. Adding a part means extending
		// both this sum and every later offset.
		printerOptions = new WIN_INIENTRY[allOptions.length
                                        + allMargins.length
		                                + allHeaders.length
                                        + allWatermark.length
                                        + allPenSettings.length];
		System.arraycopy(allOptions, 0, printerOptions, 0 , allOptions.length);
		System.arraycopy(allMargins, 0, printerOptions, allOptions.length, allMargins.length);
		System.arraycopy(allHeaders, 0, printerOptions, allOptions.length + allMargins.length, allHeaders.length);
        System.arraycopy(allWatermark, 0, printerOptions, allOptions.length + allMargins.length + allHeaders.length, allWatermark.length);
        System.arraycopy(allPenSettings, 0, printerOptions, allOptions.length + allMargins.length + allHeaders.length + allWatermark.length, allPenSettings.length);
		return printerOptions;
	}
	
	/**
	 * The listing order here differs from the order getProfile writes in. Each part is printed
	 * through its own toString.
	 */
	@Override
	public String toString()
	{
	    return "PrintProperties:\n"
                + "   PrintOptions=" + m_options + "\n"
	            + "   headers=" + m_headers + "\n"
                + "   margins=" + m_margins + "\n"
                + "   penSettings=" + m_penSettings + "\n"
                + "   watermark=" + m_watermark;
    }
}
