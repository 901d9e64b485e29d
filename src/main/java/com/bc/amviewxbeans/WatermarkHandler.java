package com.bc.amviewxbeans;

/**
 * Watermark, header and footer settings the host hands to the wrapper for printing
 * (JVueWrapper.m_Watermarks); BCActionPrintPreview turns them into the print watermark and
 * headers. Styles are bit sets: 0x20 bold and 0x40 italic, and in m_nTitleStyle also 0x2000 and
 * 0x4000 for the headers. Alignments: 0 or 1 left, 2 right, 3 centre. -1 in a style or size means
 * unset.
 */
public class WatermarkHandler
{
	// Watermark
	public String	m_strText = null;
	public String	m_strFont = null;
	/**
	 * -1 means unset. 0x20 | 0x40 = 0x60 is bold italic.
	 */
	public int		m_nStyle = -1;
	public int		m_nSize = 0;
	/** Angle in degrees: 0 or 180 horizontal, 90 or 270 vertical. */
	public int		m_nAngle = 0;

	// Header and footer
	public String	m_strHeaderText = null;
	public String	m_strFooterText = null;
	public String	m_strHeaderFont = null;
	/**
	 * 0 means plain, unlike the -1 "unset" of m_nStyle.
	 */
	public int		m_nTitleStyle = 0;
	public int		m_nHeaderSize = -1;
	/**
	 * 0 aligns left, as 1 does.
	 */
	public int		m_nHeaderAlignment = 0;
	public int		m_nFooterAlignment = 0;
}
