/*
 * Holds one font description in a fixed binary layout: five 16-bit values, eight flag bytes and a
 * 32-byte face name. read fills it from a stream, and write emits the same layout. toFont and
 * fromFont convert between this record and a CFont, and the face name passes through
 * resolveFontName so that a font that is not installed maps to a substitute. Whether one
 * substitute font is available is checked once when the class loads; the other checks run on each
 * call.
 */
package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.io.StringDecoder;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.IOException;

public class FontInfo implements FileConstants {

  private static final int PITCH_DEFAULT = 0;

  private static final int PITCH_FIXED = 1;

  private static final int PITCH_VARIABLE = 2;

  private static final int FAMILY_DONT_CARE = 0 << 4;

  private static final int FAMILY_ROMAN = 1 << 4;

  private static final int FAMILY_SWISS = 2 << 4;

  private static final int FAMILY_MODERN = 3 << 4;

  private static final int FAMILY_SCRIPT = 4 << 4;

  private static final int FAMILY_DECORATIVE = 5 << 4;

  private static final int PITCH_MASK = 0xF;

  private static final int FAMILY_MASK = 0xF0;

  int height = 0;

  int width = 0;

  protected int escapement = 0;

  protected int orientation = 0;

  int weight = 0;

  /**
   * toFont reads byte 0 as italic and byte 1 as underline; getFamily reads byte 3, and
   * describePitchAndFamily reads byte 7.
   */
  byte[] fontFlags = new byte[8];

  private String[] attributeNames = { "italic", "underline", "strikeout", "charset", "outprecision", "clipprecision",
      "quality", "pitchandfamily" };

  static final String MONOSPACED_FAMILY = "Monospaced";

  static final String DIALOG_FAMILY = "Dialog";

  static final String DIALOG_INPUT_FAMILY = "DialogInput";

  byte[] faceName = new byte[32];

  /**
   * Computed once at class load by scanning the installed font list, so fonts installed later are
   * not seen.
   */
  private static Boolean liberationSansAvailable = new Boolean(isFontInstalled("Liberation Sans"));

  /**
   * Each row is {substitute, name from file}; resolveFontName returns the first row whose second
   * entry matches, so "Courier" maps to Monospaced.
   */
  static String fontSubstitutions[][] = { { "SansSerif", "Arial" },
      { "Serif", "Times New Roman" }, { DIALOG_FAMILY, "Arial" },
      { MONOSPACED_FAMILY, "Courier New" }, { MONOSPACED_FAMILY, "Courier" },
      { DIALOG_INPUT_FAMILY, "Courier New" }, { DIALOG_INPUT_FAMILY, "Courier" } };

  public boolean read(DataInput str) throws IOException {
    return read(str, false);
  }

  public boolean read(DataInput str, boolean useNullTerminatedString) throws IOException {
    // Height is read as a signed value; the other four values are read unsigned.
    height = str.readShort(); /* logical height of font */
    width = str.readUnsignedShort(); /* logical average character width */
    escapement = str.readUnsignedShort(); /* angle of escapement */
    orientation = str.readUnsignedShort(); /* base-line orientation angle */
    weight = str.readUnsignedShort(); /* font weight */
    str.readFully(fontFlags); // flag bits

    // Null-terminated mode stops after the zero byte, so fewer than 32 bytes may be consumed; the
    // last slot is then forced to zero so that decoding stays inside the array.
    if (useNullTerminatedString) {
      for (int i = 0; i < faceName.length; i++) {
        faceName[i] = str.readByte();
        if (faceName[i] == 0) {
          break;
        }
      }
      faceName[faceName.length - 1] = 0;
    } else {
      str.readFully(faceName);
    }
    return true;
  }

  public boolean write(ConvertedOutputStream str) throws IOException {
    str.writeShort(height);
    str.writeShort(width);
    // Escapement and orientation are written as zero whatever was read, so they do not survive a
    // read followed by a write.
    str.writeShort(0);
    str.writeShort(0);
    str.writeShort(weight);

    str.write(fontFlags);
    str.write(faceName);

    return false;
  }

  public PAN_CtlPoint getSize() {
    return new PAN_CtlPoint(width, height);
  }

  protected void setHeight(int h) {
    height = h;
  }

  // Returns the name itself if the font is installed, otherwise
  // Liberation Sans for Arial/Helv when available, otherwise a
  // substitute family from the table, otherwise the name unchanged.
  public static String resolveFontName(String fontName) {

    if (isFontInstalled(fontName)) {
      return fontName;
    }

    if ((fontName.equals("Arial") || fontName.equals("Helv")) && isLiberationSansAvailable()) {
      return "Liberation Sans";
    }

    for (int i = 0; i < fontSubstitutions.length; i++) {
      if (fontSubstitutions[i][1].equals(fontName)) {
        return fontSubstitutions[i][0];
      }
    }
    return fontName;
  }

  private static boolean isLiberationSansAvailable() {
    return liberationSansAvailable.booleanValue();
  }

  private static boolean isFontInstalled(String fontName) {
    String[] fontNames = Graphics2DFactory.getFontList();
    for (int i = 0; i < fontNames.length; i++) {
      if (fontNames[i].equals(fontName)) {
        return true;
      }
    }
    return false;
  }

  public CFont toFont() {
    int flags = 0;
    // Builds the style bits from the record; for example, weight 700 with italic byte 1 and
    // underline byte 0 gives flags 3.
    if (weight >= 700) {
      flags |= 1; // bold
    }
    if (fontFlags[0] != 0) {
      flags |= 2; // italic
    }
    if (fontFlags[1] == 1) {
      flags |= 4; // underline
    }
    CFont font = Graphics2DFactory.createFont(FontInfo.resolveFontName(StringDecoder.decodeNullTerminated(faceName)), flags, width, height);

    return font;
  }

  public void fromFont(CFont font) {

    // Sizes are rounded to the nearest integer and narrowed to short, so values beyond the short
    // range wrap.
    height = (short) Math.rint(font.getHeight());
    width = (short) Math.rint(font.getWidth());
    fontFlags[0] = (byte) (font.isItalic() ? 1 : 0);
    fontFlags[1] = (byte) (font.isUnderline() ? 1 : 0);
    weight = font.isBold() ? 700 : 400;
    // getBytes uses the platform default charset. Names of 32 or more bytes are cut to 31 so that
    // a terminator fits; "Arial", for example, puts the zero at index 5.
    byte[] facename = font.getName().getBytes();
    int len = Math.min(facename.length, faceName.length);
    System.arraycopy(facename, 0, faceName, 0, len);
    int tindex = Math.min(faceName.length - 1, len);
    faceName[tindex] = 0;
  }

  public void dumpFaceName() {
    Messages.debugMsg(DEBUG_LEVEL, "facename = " + StringDecoder.decodeNullTerminated(faceName));
  }

  public String describePitchAndFamily() {
    // The low nibble selects the pitch and the high nibble the family; for example, 0x22 reads as
    // variable pitch, swiss family. Unlisted values fall back to the default texts.
    byte flags = fontFlags[7];
    String pitch, family;
    switch (flags & PITCH_MASK) {
    case PITCH_DEFAULT:
      pitch = "default";
      break;
    case PITCH_FIXED:
      pitch = "fixed";
      break;
    case PITCH_VARIABLE:
      pitch = "variable";
      break;
    default:
      pitch = "default";
      break;
    }
    switch (flags & FAMILY_MASK) {
    case FAMILY_DONT_CARE:
      family = "don't care";
      break;
    case FAMILY_ROMAN:
      family = "roman";
      break;
    case FAMILY_SWISS:
      family = "swiss";
      break;
    case FAMILY_MODERN:
      family = "modern";
      break;
    case FAMILY_SCRIPT:
      family = "script";
      break;
    case FAMILY_DECORATIVE:
      family = "decorative";
      break;
    default:
      family = "don't care";
    }
    return "pitch: " + pitch + ", family: " + family;
  }

  public int getEscapement() {
    return escapement;
  }

  public int getOrientation() {
    return orientation;
  }

  public int getFamily() {
    // Masking with 0xFF returns the byte as 0..255 instead of as a signed value.
    return fontFlags[3] & 0xFF;
  }

}
