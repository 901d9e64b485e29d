/*
 * Keeps twelve colors as Java RGB ints, indexed by the constants BACKGROUND through MINDIST_SET2,
 * plus a current index that picks one of them. Index CURRENT (12) is not a color slot; it names
 * the profile entry that holds the current index, which is why getColorCount returns 13. Colors go
 * into the SMColors section in Windows form through Util.jToWinRGB, and winToJRGB turns them back
 * when they are read. Every color write passes through setColor. It returns false, rather than
 * throwing, for an index outside the array or a value Util.isRGB rejects.
 */
package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.Serializable;

public class SMColorsConfiguration implements Serializable {
	public static final String SECTION_SM_COLORS = "SMColors";
	public static final String ENTRY_COLOR_CURRENT = "CurrentColortype";
	public static final String ENTRY_COLOR_BACKGRND = "BackgroundColor";
	public static final String ENTRY_COLOR_ENT_DEF = "EntityDefaultColor";
	public static final String ENTRY_COLOR_SELECT = "SelectionColor";
	public static final String ENTRY_COLOR_SEC_EDGS = "SectionEdgesColor";
	public static final String ENTRY_COLOR_SEC_FILL_HATCH = "SectionFillHatchColor";
	public static final String ENTRY_COLOR_SEC_FILL = "SectionFillColor"; 
	public static final String ENTRY_COLOR_MEASURE = "MeasurementColor";
	public static final String ENTRY_COLOR_VRTX_HLT = "VertexHighLightColor";
	public static final String ENTRY_COLOR_EDGE_HLT = "EdgeHighLightColor";
	public static final String ENTRY_COLOR_FACE_HLT = "FaceHighLightColor";
	public static final String ENTRY_COLOR_MINDIST_SET1 = "MinDistanceSet1HighlightColor";
	public static final String ENTRY_COLOR_MINDIST_SET2 = "MinDistanceSet2HighlightColor";
    
    
	public final static int BACKGROUND = 0;
	public final static int ENTITYDEF = 1;
	public final static int SELECTION = 2;
	public final static int SECTION = 3;
	public final static int SECTION_FILL_HATCH = 4;
	public final static int SECTION_FILL = 5;
	public final static int MEASURE = 6;
	public final static int VERTEX = 7;
	public final static int EDGE = 8;
	public final static int FACE = 9;
	public final static int MINDIST_SET1 = 10;
	public final static int MINDIST_SET2 = 11;
	public final static int CURRENT = 12;
	
	/**
	 * ENTRY_KEYS and DEF_COLORS run parallel to the index constants 0 to 11, so all three orders
	 * must match. CURRENT has no key in this array and is handled separately wherever an index can
	 * be 12.
	 */
	public final static String ENTRY_KEYS[] = {ENTRY_COLOR_BACKGRND,ENTRY_COLOR_ENT_DEF,
	                        ENTRY_COLOR_SELECT,ENTRY_COLOR_SEC_EDGS,
	                        ENTRY_COLOR_SEC_FILL_HATCH,ENTRY_COLOR_SEC_FILL,
	                        ENTRY_COLOR_MEASURE,ENTRY_COLOR_VRTX_HLT,
	                        ENTRY_COLOR_EDGE_HLT,ENTRY_COLOR_FACE_HLT,
	                        ENTRY_COLOR_MINDIST_SET1,ENTRY_COLOR_MINDIST_SET2
	                        };
	
  /**
   * Holds the default for each index; for example SELECTION (2) is red and MINDIST_SET2 (11) is
   * cyan. Its length of 12 sets the size of the color array and every color loop.
   */
  public final static int DEF_COLORS[] =
    {Color.lightGray.getRGB(), Color.lightGray.getRGB(),Color.red.getRGB(),
     Color.red.getRGB(),Color.red.getRGB(),Color.black.getRGB(), 
     Color.orange.getRGB(),Color.red.getRGB(),Color.red.getRGB(),
     Color.red.getRGB(),Color.blue.getRGB(),Color.cyan.getRGB()};
     
  public final static int DEF_TYPE = BACKGROUND;
	
	private int m_current;
	private int[] m_colors;
	
	/**
	 * The array is sized before the defaults are written, because setColor stores into it.
	 */
	public SMColorsConfiguration () {
	  super();
	  m_colors = new int[DEF_COLORS.length];
	  this.setCurrent(this.DEF_TYPE);
	  
	  for (int n = 0; n < DEF_COLORS.length; n++) {
      this.setColor(n,DEF_COLORS[n]);
    }
	}
	
	/**
	 * this() fills in the defaults and the current index, then copy overwrites them with the
	 * source's values.
	 */
	public SMColorsConfiguration(SMColorsConfiguration configuration) {
    this();
    this.copy(configuration);
	}
  /**
   * getColorCount - the number of profile entries: one per color
   *  plus the current color type.
   */
  protected int getColorCount () {
    return DEF_COLORS.length + 1;
  }

	public int getCurrent() {
		return this.m_current;
	}

	public int[] getColors() {
		return this.m_colors;
	}
	/**
	 * return the color at one of the SMColors indices, or 0 for an invalid index
	 */
	public int getColor(int index) {
		// An index outside 0 to 11 returns 0 instead of throwing. For example, getColor(CURRENT),
		// which is getColor(12), gives 0.
		try {
			return getColors()[index];
		}
		catch (java.lang.ArrayIndexOutOfBoundsException e) {
			return 0;
		}
	}

	public int getCurrentColor() {
		return getColor(this.getCurrent());
	}

	/**
	 * The current index is not range-checked, so getCurrentColor returns 0 when it is out of
	 * range.
	 */
	public void setCurrent(int index) {
		m_current = index;
	}
	/**
	 * sets a color; returns false if the value is not an RGB color or the index is invalid
	 */
	public boolean setColor(int index,int nRGB) {
      // Both the explicit throw for a value that is not RGB and an out-of-bounds index land in the
      // catch. Either way the array is left unchanged and the method returns false.
      try {
        if (!Util.isRGB(nRGB)) {
          throw new java.lang.RuntimeException();
        }
		getColors()[index] = nRGB;
		return true;
      }
      catch (java.lang.RuntimeException e) {
        return false;
      }
	}

  public boolean setColors(int[] colors) {
    // The array must have exactly 12 elements, or nothing is changed. After that every element is
    // still tried even if an earlier one fails. Valid colors are stored, and status stays false
    // once any single write fails.
    if (colors == null || colors.length != getColors().length) {
      return false;
    }
    boolean status = true;
    for (int n = 0; n < colors.length; n++) {
      status &= this.setColor(n,colors[n]);
    }
    return status;
  }

	public void setCurrentColor(int nRGB) {
		setColor(this.getCurrent(),nRGB);
	}

  /**
   * Takes an SMColorsConfiguration argument, so it overloads Object.equals rather than overriding
   * it, and collections do not use it. The loop stops at the first mismatch, which leaves n below
   * 12 and makes the result false.
   */
  public boolean equals(SMColorsConfiguration configuration) {
    int n = 0;
    for (n = 0; n < SMColorsConfiguration.DEF_COLORS.length; n++) {
      if (getColor(n) != configuration.getColor(n)) {
        break;
      }
    }
    return (n == SMColorsConfiguration.DEF_COLORS.length)
      && (getCurrent() == configuration.getCurrent());
  }
  /**
   * copy the colors and the current color type of another configuration into this one
   */
  public boolean copy(SMColorsConfiguration configuration) {
    // Colors are checked through setColor, and the current index is copied as it is. The method
    // returns true whatever the individual setColor calls return.
    for (int n = 0; n < SMColorsConfiguration.DEF_COLORS.length; n++) {
      setColor(n,configuration.getColor(n));
    }
    setCurrent(configuration.getCurrent());
    return true;
  }

  /**
   * Index CURRENT reads the current index, with 0 (BACKGROUND) as the fallback. Any other index
   * reads its key, with that index's default in Windows form as the fallback, and stores the
   * result through setColor. Because status is always true, the result is just setColor's result.
   */
  public boolean readProfile(Profile profile,int index) {
    if (index >= 0 && index < this.getColorCount()) {
      if (index == CURRENT) {
        setCurrent(profile.getInteger(SECTION_SM_COLORS,ENTRY_COLOR_CURRENT,0));
        return true;
      }
      else {
        boolean status = true;
        int winColor = Util.jToWinRGB(this.DEF_COLORS[index]);
        winColor = profile.getInteger(SECTION_SM_COLORS,ENTRY_KEYS[index],winColor);
        return status && this.setColor(index,Util.winToJRGB(winColor));
      }
    }
    else {
      return false;
    }
  }

  /**
   * returns the profile entry for an index, or null for an invalid index
   */
  public WIN_INIENTRY getProfile(int index) {
    // Builds the same key that readProfile uses for each index. A color is written as the decimal
    // Windows form of its Java value.
    if (index >= 0 && index < this.getColorCount()) {
      WIN_INIENTRY entry = null;
      if (index == CURRENT) {
        entry = new WIN_INIENTRY(SECTION_SM_COLORS,ENTRY_COLOR_CURRENT,Integer.toString(this.getCurrent()));
      }
      else {
        entry = new WIN_INIENTRY(SECTION_SM_COLORS,ENTRY_KEYS[index],Integer.toString(Util.jToWinRGB(this.getColor(index))));
      }
      return entry;
    }
    else {
      return null;
    }
  }
	   /**
		 * true if the background or entity default color differs from the previous configuration
		 */
		public boolean needUpdates(SMColorsConfiguration prev) {
	    // Only the background and entity-default colors are compared. Changes to any other color,
	    // or to the current index, give false.
	    return getColor(BACKGROUND) != prev.getColor(BACKGROUND)
	      || getColor(ENTITYDEF) != prev.getColor(ENTITYDEF);
		}

	  /**
		 * reads one color from the profile; null if it is not an RGB color
		 */
		public static Color getColor(Profile profile,int index) {
      // There is no bounds check, so index must be 0 to 11. Passing CURRENT or any other index out
      // of range throws ArrayIndexOutOfBoundsException. A stored value that Util.isRGB rejects
      // gives null.
      int nRGB = -1;

        nRGB = Util.jToWinRGB(DEF_COLORS[index]);
        nRGB = profile.getInteger(SECTION_SM_COLORS,ENTRY_KEYS[index],nRGB);
        nRGB = Util.winToJRGB(nRGB);
      return Util.isRGB(nRGB)?new Color(nRGB):null;
		} 
		
		public SMColorsConfiguration duplicate() {
			return new SMColorsConfiguration(this);
		}

  public boolean readProfile(Profile profile) {
    boolean status = true;
    for (int n = 0; n < this.getColorCount(); n++) {
      // The read is written first so that it runs for all 13 indices, even after a failure;
      // reversing the operands would let && skip the remaining reads.
      status = this.readProfile(profile,n) && status;
    }
    return status;
  }

  public boolean writeProfile(Profile profile) {
    // Adds all 13 entries and always returns true.
    profile.add(this.getProfile());
    return true;
  }

  public WIN_INIENTRY[] getProfile() {
    // Entries follow index order, so the CURRENT entry comes last.
    WIN_INIENTRY[] results = new WIN_INIENTRY[this.getColorCount()];
    for (int n = 0; n < this.getColorCount(); n++) {
      results[n] = this.getProfile(n);
    }
    return results;
  }

  public boolean writeProfile(Profile profile,int index) {
    // For an invalid index the null entry is still passed to profile.add, and the method then
    // returns false.
    WIN_INIENTRY entry = this.getProfile(index);
    profile.add(entry);
    return entry != null;
  }
}
