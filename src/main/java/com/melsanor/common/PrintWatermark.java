/*
 * Holds the watermark text, an orientation code (DIAGONAL, HORIZONTAL or VERTICAL) and a CFont
 * built through Graphics2DFactory. The defaults are empty text, horizontal orientation, and Serif
 * italic at size 24. setProfile reads these values from the PrintWatermark section. getProfile
 * writes them back under the same section and keys, so one mirrors the other.
 */
package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Profile;

import java.awt.Font;
import java.io.Serializable;

/**
 * Manage the watermark when printing: its text, orientation and font, and
 * the profile entries that store them.
 */
public class PrintWatermark implements Serializable {
	private String m_text;
	private int    m_orientation;
	
	// supported watermark orientations
	public final static int DIAGONAL   = 0;
	public final static int HORIZONTAL = 1;
	public final static int VERTICAL   = 2;
	
	private CFont  m_font;

	// watermark INI sections
	public final static String SECTION_PRINT_WATERMARK = "PrintWatermark";
	public final static String ENTRY_PW_TEXT           = "Text";
	public final static String ENTRY_PW_ORIENT         = "Orientation";
	public final static String ENTRY_PW_FONTNAME       = "FontName";
	public final static String ENTRY_PW_FONTSTYLE      = "FontStyle";
	public final static String ENTRY_PW_FONTSIZE       = "FontSize";
	
	public PrintWatermark()
	{
		m_text = "";
		m_orientation = HORIZONTAL;
		m_font = Graphics2DFactory.createFont("Serif", Font.ITALIC, 24);
	}
	
	/**
	 * The font is rebuilt from the name, style and size of the source's font instead of sharing
	 * its CFont object. The text is put in a new String.
	 */
	public PrintWatermark(PrintWatermark copy)
	{
		m_text = new String(copy.getText());
		m_orientation = copy.getOrientation();
		CFont   font = copy.getFont();
		m_font = Graphics2DFactory.createFont(font.getName(),
		                                      font.getStyle(),
		                                      font.getSize());
	}
	
	public String getText()
	{
		return m_text;
	}
	public void setText(String text)
	{
		m_text = text;
	}

	public int getOrientation()
	{
		return m_orientation;
	}
	/**
	 * The orientation is stored as given and is not checked against the three constants.
	 */
	public void setOrientation(int orient)
	{
		m_orientation = orient;
	}

	public CFont getFont()
	{
		return m_font;
	}
	public void setFont(CFont font)
	{
		m_font = font;
	}
	
	/**
	 * The font entries fall back to the current font's name, style and size, so any font entry
	 * missing from the profile keeps its present value. Text and orientation fall back to fixed
	 * values instead: an empty string and HORIZONTAL, whatever they held before. A new font object
	 * is created even when none of its entries changed.
	 */
	public void setProfile(Profile profile)
	{
		String fontName  = m_font.getName();
		int    fontStyle = m_font.getStyle();
		int    fontSize  = m_font.getSize();

		m_text        =profile.getString(SECTION_PRINT_WATERMARK,ENTRY_PW_TEXT,"");
		m_orientation =profile.getInteger(SECTION_PRINT_WATERMARK,ENTRY_PW_ORIENT,HORIZONTAL);
		fontName      =profile.getString(SECTION_PRINT_WATERMARK,ENTRY_PW_FONTNAME,fontName);
		fontStyle     =profile.getInteger(SECTION_PRINT_WATERMARK,ENTRY_PW_FONTSTYLE,fontStyle);
		fontSize      =profile.getInteger(SECTION_PRINT_WATERMARK,ENTRY_PW_FONTSIZE,fontSize);
		m_font = Graphics2DFactory.createFont(fontName,fontStyle,fontSize);
	}
	
	public WIN_INIENTRY[] getProfile()
	{
		WIN_INIENTRY[] watermarkOptions;

		// The five slots follow a fixed order. Adding an entry means enlarging this array and
		// adding an index.
		watermarkOptions = new WIN_INIENTRY[5];
		watermarkOptions[0] = new WIN_INIENTRY(SECTION_PRINT_WATERMARK, ENTRY_PW_TEXT, new String(m_text));
		watermarkOptions[1] = new WIN_INIENTRY(SECTION_PRINT_WATERMARK, ENTRY_PW_ORIENT, Integer.toString(m_orientation));
		watermarkOptions[2] = new WIN_INIENTRY(SECTION_PRINT_WATERMARK, ENTRY_PW_FONTNAME, new String(m_font.getName()));
		watermarkOptions[3] = new WIN_INIENTRY(SECTION_PRINT_WATERMARK, ENTRY_PW_FONTSTYLE, Integer.toString(m_font.getStyle()));
		watermarkOptions[4] = new WIN_INIENTRY(SECTION_PRINT_WATERMARK, ENTRY_PW_FONTSIZE, Integer.toString(m_font.getSize()));
		return watermarkOptions;
	}
} // end class PrintWatermark
