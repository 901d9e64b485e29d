package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Profile;

import java.awt.Font;
import java.io.Serializable;

/**
 * Represents a set of print headers, with all fields and text.
 */
                
public class PrintHeaders implements Serializable {
    /**
     * Field identifiers used by the focus property; the same order is kept in getProfile's first
     * six entries.
     */
    public static final int TOP_LEFT_FIELD = 0;
    public static final int TOP_CENTER_FIELD = 1;
    public static final int TOP_RIGHT_FIELD = 2;
    public static final int BOTTOM_LEFT_FIELD = 3;    
    public static final int BOTTOM_CENTER_FIELD = 4;
    public static final int BOTTOM_RIGHT_FIELD = 5;
    
    private int m_focusedField;
    private String m_topLeftText;
    private String m_topCenterText;
    private String m_topRightText;    
    private String m_bottomLeftText;
    private String m_bottomCenterText;
    private String m_bottomRightText;    
    /**
     * Replaced on load and copy; setFont stores the caller's instance as is.
     */
    private CFont m_font;
    
    private boolean m_alignedToMargins = false;
    
    // The following public static finals represent the section in the
    // user's win.ini file that contains all setting information
    // relating to Print Headers.
    public static final String SECTION_PRINT_HEADERS            = "PrintHeaders";  
    public static final String ENTRY_PH_TOPLEFT                 = "TopLeftText";
    public static final String ENTRY_PH_TOPCENTER               = "TopCenterText";
    public static final String ENTRY_PH_TOPRIGHT                = "TopRightText";
    public static final String ENTRY_PH_BOTTOMLEFT              = "BottomLeftText";
    public static final String ENTRY_PH_BOTTOMCENTER            = "BottomCenterText";
    public static final String ENTRY_PH_BOTTOMRIGHT             = "BottomRightText";
    public static final String ENTRY_PH_FONTNAME                = "FontName";
    public static final String ENTRY_PH_FONTSTYLE               = "FontStyle";
    public static final String ENTRY_PH_FONTSIZE                = "FontSize";
    public static final String ENTRY_ALIGN_TO_MARGINS           = "AlignToMargins";
    
    
    /**
     * Creates a <code>PrintHeaders</code>
     */
    public PrintHeaders() {
        // Text fields start empty rather than null, so getProfile has a value to write for each
        // one.
        m_topLeftText = "";
        m_topCenterText = "";
        m_topRightText = "";
        m_bottomLeftText = "";
        m_bottomCenterText = "";
        m_bottomRightText = "";
        m_focusedField = TOP_LEFT_FIELD;
        // The built-in default is Serif 8 pt, while setProfile falls back to Dialog 12 pt when the
        // keys are missing, so a fresh object and one loaded from an empty profile differ.
        m_font = Graphics2DFactory.createFont( "Serif", Font.PLAIN, 8 );
    }
    
    
    /**
     * Copy constructor, creates the class from another instantiation of this class.
     */
    public PrintHeaders(PrintHeaders p_pph) {
        m_topLeftText = p_pph.getTopLeftText();
        m_topCenterText = p_pph.getTopCenterText();
        m_topRightText = p_pph.getTopRightText();
        m_bottomLeftText = p_pph.getBottomLeftText();
        m_bottomCenterText = p_pph.getBottomCenterText();
        m_bottomRightText = p_pph.getBottomRightText();
        m_focusedField = p_pph.getFocusedField();
        CFont p_font = p_pph.getFont();
        // Rebuilt from name, style and size so the copy holds its own font object rather than the
        // source's.
        m_font = Graphics2DFactory.createFont( p_font.getName(), p_font.getStyle(), p_font.getSize() );
        // Read from the field directly; the text strings, by contrast, are shared references to
        // immutable Strings.
        m_alignedToMargins = p_pph.m_alignedToMargins;
    }
    
    
    /**
     * Returns the top left text.
     */
    public String getTopLeftText() {
        return m_topLeftText;
    }
    
    /**
     * Sets the top left text.
     */
    public void setTopLeftText( String p_topLeftText) {
        m_topLeftText = p_topLeftText;
    }
    
    
    /**
     * Returns the top center text.
     */
    public String getTopCenterText() {
        return m_topCenterText;
    }
    
    /**
     * Sets the top center text.
     */
    public void setTopCenterText( String p_topCenterText) {
        m_topCenterText = p_topCenterText;
    }
    
    
    /**
     * Returns the top right text.
     */
    public String getTopRightText() {
        return m_topRightText;
    }
    
    /**
     * Sets the top right text.
     */
    public void setTopRightText( String p_topRightText) {
        m_topRightText = p_topRightText;
    }    
    
    
    /**
     * Returns the bottom left text.
     */
    public String getBottomLeftText() {
        return m_bottomLeftText;
    }
    
    /**
     * Sets the bottom left text.
     */
    public void setBottomLeftText( String p_bottomLeftText) {
        m_bottomLeftText = p_bottomLeftText;
    }
    
    
    /**
     * Returns the bottom center text.
     */
    public String getBottomCenterText() {
        return m_bottomCenterText;
    }
    
    /**
     * Sets the bottom center text.
     */
    public void setBottomCenterText( String p_bottomCenterText) {
        m_bottomCenterText = p_bottomCenterText;
    }
    
    
    /**
     * Returns the bottom right text.
     */
    public String getBottomRightText() {
        return m_bottomRightText;
    }
    
    /**
     * Sets the bottom right text.
     */
    public void setBottomRightText( String p_bottomRightText) {
        m_bottomRightText = p_bottomRightText;
    }     

    
    /**
     * Returns the font.
     */
    public CFont getFont() {
        return m_font;
    }
    
    /**
     * Sets the font.
     */
    public void setFont( CFont p_font) {
        m_font = p_font;
    }
    
    
    /**
     * Sets which of the print header fields currently has focus.
     * Valid values are: TOP_LEFT_FIELD, TOP_CENTER_FIELD, TOP_RIGHT_FIELD
     * BOTTOM_LEFT_FIELD, BOTTOM_CENTER_FIELD, BOTTOM_RIGHT_FIELD
     */
    public void setFocusedField( int p_focusedField ) {
        m_focusedField = p_focusedField;
    }
    
    /**
     * Gets which of the print header fields currently has focus.
     * 
     * @return one of the following values: TOP_LEFT_FIELD, TOP_CENTER_FIELD, TOP_RIGHT_FIELD
     * BOTTOM_LEFT_FIELD, BOTTOM_CENTER_FIELD, BOTTOM_RIGHT_FIELD
     */
    public int getFocusedField() {
        return m_focusedField;
    }
    
    /**
     * Sets whether or not the print headers should be printed in relation to the
     * page itself versus the page margins.
     */
    public void setAlignedToMargins( boolean p_value ) {
        m_alignedToMargins = p_value;    
    }
    
    /**
     * Gets whether or not the print headers should be printed in relation to the
     * page itself versus the page margins.
     */
    public boolean isAlignedToMargins (){
        return m_alignedToMargins;
    }
    
    /**
     * A field counts as empty when it is null or ""; whitespace-only text counts as content. Font
     * and alignment are ignored.
     */
    public boolean isEmpty(){
        return ((m_topLeftText == null || m_topLeftText.equals(""))&& 
                (m_topCenterText == null || m_topCenterText.equals("")) &&
                (m_topRightText == null || m_topRightText.equals("")) &&
                (m_bottomLeftText == null || m_bottomLeftText.equals("")) &&
                (m_bottomCenterText == null || m_bottomCenterText.equals("")) &&
                (m_bottomRightText == null || m_bottomRightText.equals("")));
    }
    
    
    /**
     * Set print header data from the given profile.
     * 
     * @param profile the profile file to read print header data from
     */
    public void setProfile(Profile profile) {
        // These reads of the current font are all overwritten below, since each profile read
        // supplies its own default.
        String name = m_font.getName();
        int style = m_font.getStyle();
        int size = m_font.getSize();
                
        m_topLeftText = profile.getString( SECTION_PRINT_HEADERS, 
                ENTRY_PH_TOPLEFT, "" );
        m_topCenterText = profile.getString( SECTION_PRINT_HEADERS, 
                ENTRY_PH_TOPCENTER, "" );
        m_topRightText = profile.getString( SECTION_PRINT_HEADERS, 
                ENTRY_PH_TOPRIGHT, "" );
        m_bottomLeftText = profile.getString( SECTION_PRINT_HEADERS, 
                ENTRY_PH_BOTTOMLEFT, "" );
        m_bottomCenterText = profile.getString( SECTION_PRINT_HEADERS, 
                ENTRY_PH_BOTTOMCENTER, "" );
        m_bottomRightText = profile.getString( SECTION_PRINT_HEADERS, 
                ENTRY_PH_BOTTOMRIGHT, "" );
        
        // A missing font entry gives Dialog, plain, 12 pt, not the constructor's Serif 8 pt.
        name = profile.getString( SECTION_PRINT_HEADERS, 
                ENTRY_PH_FONTNAME, "Dialog" );
        style = profile.getInteger( SECTION_PRINT_HEADERS, 
                ENTRY_PH_FONTSTYLE, Font.PLAIN );
        size = profile.getInteger( SECTION_PRINT_HEADERS, 
                ENTRY_PH_FONTSIZE, 12 );
        m_font = Graphics2DFactory.createFont( name, style, size );
        
        m_alignedToMargins = profile.getBoolean( SECTION_PRINT_HEADERS, 
                ENTRY_ALIGN_TO_MARGINS, false );
    }
    
    /**
     * Returns an array of win.ini entries. Each entry has the section, entry, and value for the print header settings.
     * @return an array of win.ini entries
     */
    public WIN_INIENTRY[] getProfile () {
        // The array size must match the number of entries filled below; adding a setting means
        // growing it and adding a slot.
        WIN_INIENTRY[] inientrys = new WIN_INIENTRY[ 10 ];
        inientrys[0] = new WIN_INIENTRY( SECTION_PRINT_HEADERS, ENTRY_PH_TOPLEFT, m_topLeftText );
        inientrys[1] = new WIN_INIENTRY( SECTION_PRINT_HEADERS, ENTRY_PH_TOPCENTER, m_topCenterText );
        inientrys[2] = new WIN_INIENTRY( SECTION_PRINT_HEADERS, ENTRY_PH_TOPRIGHT, m_topRightText );
        inientrys[3] = new WIN_INIENTRY( SECTION_PRINT_HEADERS, ENTRY_PH_BOTTOMLEFT, m_bottomLeftText );
        inientrys[4] = new WIN_INIENTRY( SECTION_PRINT_HEADERS, ENTRY_PH_BOTTOMCENTER, m_bottomCenterText );
        inientrys[5] = new WIN_INIENTRY( SECTION_PRINT_HEADERS, ENTRY_PH_BOTTOMRIGHT, m_bottomRightText );
        inientrys[6] = new WIN_INIENTRY( SECTION_PRINT_HEADERS, ENTRY_PH_FONTNAME, m_font.getName() );
        // Style and size are written as decimal strings so setProfile can read them back with
        // getInteger.
        inientrys[7] = new WIN_INIENTRY( SECTION_PRINT_HEADERS, ENTRY_PH_FONTSTYLE, Integer.toString(m_font.getStyle()) );
        inientrys[8] = new WIN_INIENTRY( SECTION_PRINT_HEADERS, ENTRY_PH_FONTSIZE, Integer.toString(m_font.getSize()) );
        // The boolean is stored as "1" or "0", the form getBoolean is expected to read back.
        inientrys[9] = new WIN_INIENTRY( SECTION_PRINT_HEADERS, ENTRY_ALIGN_TO_MARGINS, m_alignedToMargins ? "1" : "0");  
        return inientrys;
    }
}
