package com.melsanor.markupbean;

import com.melsanor.graphics2d.CFont;

import java.awt.Color;
import java.io.Serializable;

/**
 * Graphic attributes of a markup entity.
 */
public class MarkupGraphicSpec implements MarkupSpec, Serializable {
  //*** constants/variables ***
  private Color m_color        = AutoCadColor.BYLAYER;
  /**
   * Fill color starts equal to the stroke color, so an untouched spec fills in the same color it
   * draws with.
   */
  private Color m_fillingColor = AutoCadColor.BYLAYER;
  /**
   * Fill type 0 means unfilled; setFilled and isFilled treat only 1 and 2 as filled types.
   */
  private int m_fillType      = 0;
  private int m_lineType      = 0;
  private double m_lineWidth   = 2;
  private boolean m_lineWidthAbsolute = true;
  private boolean m_lineStyleZoomable = false;
  private boolean m_lineWidthZoomable = false;
  /**
   * Transient: the font is not serialized, so a deserialized spec has a null font until one is set
   * again.
   */
  private transient CFont font = null;
  private int m_alignment = 0;
  /**
   * Leader alignment starts with the three lowest bits set (0x7), unlike the other alignment,
   * which starts at 0.
   */
  private int m_leaderAlignment = 0x7;
  private boolean m_boundingBoxVisible = true;
  /**
   * Arrow size starts negative; copyFrom and copyFieldsMasked copy it as is, with no sign check.
   */
  private double m_arrowSize = -7.2;
  private double m_worldClientScale = 0;
  private double m_textWidth = 0;
  private double m_textHeight =0;
  public int  m_arrowStart = -1;
  public int  m_arrowEnd   = -1;
  private int m_flip       = 0;
  private double m_worldFontScale = 0;
  /**
   * Mask starts at INVALID_MASK (-1), which has every bit set and so selects every field bit when
   * used as a copy mask.
   */
  private int m_mask=-1;
  /**
   * One bit per field, read by copyFieldsMasked and built by diffMask; a new field needs its own
   * unused bit and a branch in both methods.
   */
  public final static int COLOR            = 0x00000001;
  public final static int FILL_COLOR       = 0x00000002;
  public final static int FILL_TYPE        = 0x00000004;
  public final static int LINE_WIDTH       = 0x00000008;
  public final static int LINE_TYPE        = 0x00000010;
  public final static int WIDTH_ABS        = 0x00000020;
  public final static int FONT             = 0x00000040;
  public final static int ARROW_START      = 0x00000080;
  public final static int ARROW_END        = 0x00000100;
  public final static int ALIGNMENT        = 0x00000200;
  public final static int BOUNDBOX         = 0x00000400;
  public final static int FLIP             = 0x00000800;
  public final static int LEADER_ALIGNMENT = 0x00001000;
  public final static int WORLD_FONT_SCALE = 0x00002000;
  public final static int WORLD_TO_CLIENT_SCALE = 0x00004000;
  public final static int WIDTH_ZOOMABLE = 0x00008000;
  public final static int ARROW_SIZE = 0x00010000;
  public final static int STYLE_ZOOMABLE = 0x00020000;
  public final static int TEXT_WIDTH = 0x00040000;
  public final static int TEXT_HEIGHT = 0x00080000;
  /**
   * -1 sets all 32 bits, so every field bit tests as selected.
   */
  public final static int INVALID_MASK = -1;
  public final static int EMPTY_MASK = 0;


  //## constructors *******************************************************************
  public MarkupGraphicSpec() {
  }

  /**
   * Copies every field, and the mask as well; returns false and changes nothing when spec is null.
   */
  protected boolean copyFrom(MarkupGraphicSpec spec) {
      if(spec == null)
          return false;
      m_color = spec.getColor();
      m_fillingColor = spec.getFillColor();
      m_fillType = spec.getFillType();
      m_lineWidth = spec.getLineWidth();
      m_lineType = spec.getLineType();
      m_lineWidthAbsolute = spec.isLineWidthAbsolute();
      font = spec.getFont();
      m_alignment = spec.getAlignment();
      m_leaderAlignment = spec.getLeaderAlignment();
      m_boundingBoxVisible = spec.isBoundingBoxVisible();
      m_arrowSize = spec.getArrowSize();
      m_worldClientScale = spec.getWorldToClientScale();
      m_lineWidthZoomable = spec.isLineWidthZoomable();
      m_lineStyleZoomable = spec.isLineStyleZoomable();
	  m_textWidth  = spec.getTextWidth();
	  m_textHeight = spec.getTextHeight();
      m_arrowStart = spec.getArrowStart();
      m_arrowEnd   = spec.getArrowEnd();
      m_flip       = spec.getFlip();
      m_worldFontScale = spec.getWorldFontScale();
	  // The mask is copied here but never by copyFieldsMasked, which has no bit for it.
	  m_mask       = spec.getMask();
      return true;
  }

  /**
   * copies only the fields selected by the given mask.
   */
  protected final boolean copyFieldsMasked(MarkupGraphicSpec spec, int mask) {
	  // A null source is reported as failure and leaves this spec untouched.
	  if(spec == null)
		  return false;
	  // An empty mask copies nothing but still counts as success.
	  if(mask == EMPTY_MASK)
		  return true;
	  if((mask & COLOR) != 0)
		  m_color = spec.getColor();
	  if((mask & FILL_COLOR) != 0)
		  m_fillingColor = spec.getFillColor();
	  if((mask & FILL_TYPE) != 0)
		  m_fillType = spec.getFillType();
	  if((mask & LINE_WIDTH) != 0)
		  m_lineWidth = spec.getLineWidth();
	  if((mask & LINE_TYPE) != 0)
		  m_lineType = spec.getLineType();
	  if((mask & WIDTH_ABS) != 0)
		  m_lineWidthAbsolute = spec.isLineWidthAbsolute();
	  if((mask & FONT) != 0)
		  font = spec.getFont();
	  if((mask & ALIGNMENT) != 0)
		  m_alignment = spec.getAlignment();
	  if((mask & LEADER_ALIGNMENT) != 0)
		  m_leaderAlignment = spec.getLeaderAlignment();
	  if((mask & BOUNDBOX) != 0)
		  m_boundingBoxVisible = spec.isBoundingBoxVisible();
	  if((mask & ARROW_START) != 0)
		  m_arrowStart = spec.getArrowStart();
	  if((mask & ARROW_END) != 0)
		  m_arrowEnd = spec.getArrowEnd();
	  if((mask & FLIP) != 0)
		  m_flip = spec.getFlip();
	  if((mask & WORLD_FONT_SCALE) != 0)
		  m_worldFontScale = spec.getWorldFontScale();
	  if((mask & WORLD_TO_CLIENT_SCALE) != 0)
		  m_worldClientScale = spec.getWorldToClientScale();
	  if((mask & WIDTH_ZOOMABLE) != 0)
		  m_lineWidthZoomable = spec.isLineWidthZoomable();
	  if((mask & ARROW_SIZE) != 0)
		  m_arrowSize = spec.getArrowSize();
	  if((mask & STYLE_ZOOMABLE) != 0)
		  m_lineStyleZoomable = spec.isLineStyleZoomable();
	  if((mask & TEXT_WIDTH) != 0)
		  m_textWidth = spec.getTextWidth();
	  if((mask & TEXT_HEIGHT) != 0)
		  m_textHeight = spec.getTextHeight();
	  return true;
  }

  /**
   * returns the mask of the fields that differ between the two specs.
   */
  static int diffMask(MarkupGraphicSpec spec1, MarkupGraphicSpec spec2) {
      // A null spec on either side gives EMPTY_MASK, which reads the same as "no differences".
      if(spec1==null || spec2==null ) return EMPTY_MASK;
      int mask=EMPTY_MASK;
      // Colors and font are compared by reference, so two distinct but equal objects still set
      // their bit.
      if(spec1.getColor() != spec2.getColor())
          mask |= COLOR;
      if(spec1.getFillColor() != spec2.getFillColor())
          mask |= FILL_COLOR;
      if(spec1.getFillType() != spec2.getFillType())
          mask |= FILL_TYPE;
      // Doubles are compared with !=, so a NaN on either side always sets the bit, and 0.0 against
      // -0.0 never does.
      if(spec1.getLineWidth() != spec2.getLineWidth())
          mask |= LINE_WIDTH;
      if(spec1.getLineType() != spec2.getLineType())
          mask |= LINE_TYPE;
      if(spec1.isLineWidthAbsolute() != spec2.isLineWidthAbsolute())
          mask |= WIDTH_ABS;
      if(spec1.getFont() != spec2.getFont())
          mask |= FONT;
      if(spec1.getAlignment() != spec2.getAlignment())
          mask |= ALIGNMENT;
      if(spec1.isBoundingBoxVisible() != spec2.isBoundingBoxVisible())
          mask |= BOUNDBOX;
      if(spec1.getArrowStart() != spec2.getArrowStart())
          mask |= ARROW_START;
      if(spec1.getArrowEnd() != spec2.getArrowEnd())
          mask |= ARROW_END;
      if(spec1.getFlip() != spec2.getFlip())
          mask |= FLIP;
      if(spec1.getLeaderAlignment() != spec2.getLeaderAlignment())
          mask |= LEADER_ALIGNMENT;
      if(spec1.getWorldFontScale() != spec2.getWorldFontScale())
          mask |= WORLD_FONT_SCALE;
      if(spec1.getWorldToClientScale() != spec2.getWorldToClientScale())
          mask |= WORLD_TO_CLIENT_SCALE;
      if(spec1.isLineWidthZoomable() != spec2.isLineWidthZoomable())
          mask |= WIDTH_ZOOMABLE;
      if(spec1.getArrowSize() != spec2.getArrowSize())
          mask |= ARROW_SIZE;
      if(spec1.isLineStyleZoomable() != spec2.isLineStyleZoomable())
          mask |= STYLE_ZOOMABLE;
      if(spec1.getTextWidth() != spec2.getTextWidth())
          mask |= TEXT_WIDTH;
      if(spec1.getTextHeight() != spec2.getTextHeight())
          mask |= TEXT_HEIGHT;
      // The mask field itself is not compared, so it never shows up in the result.
      return mask;
  }
  /**
   * Copy constructor
   */
  public MarkupGraphicSpec(MarkupGraphicSpec markupGraphicSpec) {
        // A null argument makes copyFrom return false, so the new spec keeps the field defaults.
        this.copyFrom(markupGraphicSpec);
  }

  public int getMask() {
	  return m_mask;
  }

  public void setMask(int m_mask) {
	  this.m_mask = m_mask;
  }

  /**
   * sets the value of 'm_color' field.
   * @param color The new value of the field.
   */
  public void setColor( Color color) {
    m_color = color;
  }

  /**
   * returns the value of 'm_color' field.
   * @return Color of the field.
   */
  public Color getColor() {
    return m_color;
  }

  /**
   * sets the value of 'm_fillingColor' field.
   * @param color The new value of the field.
   */
  public void setFillColor( Color color) {
    m_fillingColor = color;
  }

  /**
   * returns the value of 'm_fillingColor' field.
   * @return Color of the field.
   */
  public Color getFillColor() {
    return m_fillingColor;
  }

  /**
   * sets the value of 'm_fillType' field.
   * @param fillType of the field.
   */
  public void setFillType( int fillType) {
    m_fillType = fillType;
  }

  /**
   * returns the value of 'm_fillType' field.
   * @return int value
   */
  public int getFillType() {
    return m_fillType;
  }

  /**
   * switches filling on or off
   */
  public void setFilled( boolean value) {
	  // Turning filling on keeps an existing nonzero fill type, and only a type of 0 becomes 1;
	  // turning it off always resets the type to 0.
	  if(value) {
		  if( m_fillType  == 0)
			  m_fillType = 1;
	  } else {
		  m_fillType = 0;
	  }
  }

  /**
   * is the fill type one of the filled types ?
   * @return boolean value
   */
  public boolean isFilled() {
    // Only types 1 and 2 count as filled, so a nonzero type outside these still reports false.
    return m_fillType  == 1 || m_fillType  == 2;
  }

  /**
   * sets the value of 'm_lineType' field.
   * @param lineType Integer value of the field.
   */
  public void setLineType( int lineType) {
    m_lineType = lineType;
  }

  /**
   * returns the value of 'm_lineType' field.
   * @return Integer value of the field.
   */
  public int getLineType() {
    return m_lineType;
 }

  /**
   * sets the value of 'm_lineWidth' field.
   * @param lineWidth Double value of the field.
   */
  public void setLineWidth( double lineWidth) {
    m_lineWidth = lineWidth;
  }

  /**
   * returns the value of 'm_lineWidth' field.
   * @return Double Value of the field.
   */
  public double getLineWidth() {
    return m_lineWidth;
 }

  /**
   * returns the value of 'm_arrowSize' field.
   */
  public double getArrowSize() {
	  return m_arrowSize;
  }

  /**
   * sets the value of 'm_arrowSize' field.
   */
  public void setArrowSize(double arrowSize) {
	  m_arrowSize = arrowSize;
  }


  /**
   * returns the value of 'm_worldClientScale' field.
   */
  public double getWorldToClientScale() {
	  return m_worldClientScale;
  }

  /**
   * sets the value of 'm_worldClientScale' field.
   */
  public void setWorldToClientScale(double worldClientScale) {
	  m_worldClientScale = worldClientScale;
  }

  /**
   * sets the value of 'm_lineWidthAbsolute' field.
   * @param absolute
   */
  public void setLineWidthAbsolute( boolean absolute) {
	m_lineWidthAbsolute = absolute;
  }

  /**
   * returns true if the line width is absolute
   */
  public boolean isLineWidthAbsolute() {
	return m_lineWidthAbsolute;
  }

  /**
   * sets the value of 'm_lineWidthZoomable' field.
   * @param zoomable
   */
  public void setLineWidthZoomable( boolean zoomable) {
	m_lineWidthZoomable = zoomable;
  }

  /**
   * returns the value of 'm_lineWidthZoomable' field.
   */
  public boolean isLineWidthZoomable() {
	return m_lineWidthZoomable;
  }

  /**
   * sets the value of 'm_lineStyleZoomable' field.
   * @param zoomable
   */
  public void setLineStyleZoomable( boolean zoomable) {
	m_lineStyleZoomable = zoomable;
  }

  /**
   * returns the value of 'm_lineStyleZoomable' field.
   */
  public boolean isLineStyleZoomable() {
	return m_lineStyleZoomable;
  }

  public boolean isSpecialLineType() {
	  // Line types 6 and 7 are the only ones this method reports as special.
	  return m_lineType == 6 || m_lineType == 7;
  }

  /**
	 * sets the value of 'font' field.
	 * @param aFont The new value of the field.
  */
 public void setFont(CFont aFont) {
     font = aFont;
 }

 /**
  * returns the value of 'font' field.
  * @return Font of the field.
  */
    public CFont getFont() {
        return font;
    }


 /**
    * sets the value of 'm_alignment' field.
    * @param alignment The new value of the field.
    */
   public void setAlignment(int alignment) {
     m_alignment = alignment;
   }

   /**
    * returns the value of 'm_alignment' field.
    * @return value of the field.
    */
   public int getAlignment() {
     return m_alignment;
   }
 /**
    * sets the value of 'm_leaderAlignment' field.
    * @param alignment The new value of the field.
    */
   public void setLeaderAlignment(int alignment) {
     m_leaderAlignment = alignment;
   }

   /**
    * returns the value of 'm_leaderAlignment' field.
    * @return value of the field.
    */
   public int getLeaderAlignment() {
     return m_leaderAlignment;
 }


 /**
    * sets the value of 'm_boundingBoxVisible' field.
    * @param boundingBox The new value of the field.
    */
   public void setBoundingBoxVisible(boolean boundingBox ) {
     m_boundingBoxVisible = boundingBox;
   }

   /**
    * returns the value of 'm_boundingBoxVisible' field.
    * @return value of the field.
    */
   public boolean isBoundingBoxVisible() {
     return m_boundingBoxVisible;
   }

   /**
    * sets the value of 'm_textWidth' field.
    * @param textWidth The new value of the field.
    */
   public void setTextWidth(double textWidth) {
     m_textWidth = textWidth;
   }

   /**
    * returns the value of 'm_textWidth' field.
    * @return value of the field.
    */
   public double getTextWidth() {
     return m_textWidth;
   }

   /**
    * sets the value of 'm_textHeight' field.
    * @param textHeight The new value of the field.
    */
   public void setTextHeight(double textHeight) {
     m_textHeight = textHeight;
   }

   /**
    * returns the value of 'm_textHeight' field.
    * @return value of the field.
    */
   public double getTextHeight() {
     return m_textHeight;
   }

   /**
    * sets the value of 'm_arrowStart' field.
    * @param arrowStart
    */
   public void setArrowStart(int arrowStart) {
	   m_arrowStart = arrowStart;
   }

   /**
    * returns int field
 * @return int
 */
public int getArrowStart() {
	   return m_arrowStart;
   }

   /**
    * returns int field
 * @return int
 */
public int getArrowEnd() {
	   return m_arrowEnd;
   }

   /**
    * sets the value of 'm_arrowEnd' field.
    * @param arrowEnd
    */
   public void setArrowEnd(int arrowEnd) {
	   m_arrowEnd = arrowEnd;
   }

   /**
    * returns the value of 'm_flip' field.
    * @return int
    */
   public int getFlip() {
	   return m_flip;
   }

   /**
    * sets the value of 'm_flip' field
 * @param flip int
 */
public void setFlip(int flip) {
	   m_flip = flip;
   }

   /**
    * returns world font scale
    */

   public double getWorldFontScale() {
	   return m_worldFontScale;
   }

   /**
    * sets the value of 'm_worldFontScale' field
 * @param fontScale double
 */
public void setWorldFontScale(double fontScale) {
	   m_worldFontScale = fontScale;
   }

   public String paramString() {
        // Only part of the fields appear here; alignment, bounding box, arrow size, text size and
        // mask are left out.
        return "color     : "+m_color+", "+
               "font      : "+font+", "+
                "fill Color: "+m_fillingColor+", "+
                "fill Type : "+m_fillType+", "+
                "line Type : "+m_lineType+", "+
                "line Width: "+m_lineWidth+", "+
                "arrow Start:" + m_arrowStart+", "+
                "arrow End:  " + m_arrowEnd+", "+
                "line Absol: "+m_lineWidthAbsolute+", "+
                "flip:       "+ m_flip +", "+
                "world font scale: "+ m_worldFontScale +", "+
                "world to client scale: "+ m_worldClientScale;
     }

   public String toString() {
        return "["+getClass().getName()+" :"+paramString()+"]";
     }

}
