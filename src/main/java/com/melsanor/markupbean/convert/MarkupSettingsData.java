package com.melsanor.markupbean.convert;

import com.melsanor.graphics2d.CFont;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.markupbean.AutoCadColor;

import java.awt.Color;
import java.io.IOException;

/**
 * Settings section of a markup file: the active layer and the default entity attributes the
 * markup was saved with. Stored as short active layer index, int color, short fill type, int fill
 * color, short line type, double line width (negative for an absolute width), two filler shorts
 * and a font record.
 */
public class MarkupSettingsData implements FileConstants {

  /**
   * Stays false for a file without a settings section; the getters then return 0 or null.
   */
  private boolean valid = false;

  private int activeLayerIndex = 0;

  private Color color = null;

  private int fillType = 0;

  private Color fillColor = null;

  private int lineType = 0;

  private double lineWidth = 0.0;

  private CFont font = null;

  /**
   * @return true once the section has been read
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * Reads the section; the stream must be at the settings offset.
   */
  public void read(ConvertedInputStream str) throws IOException {
    // The fields carry no offsets, so the reads must follow the file order exactly.
    activeLayerIndex = str.readShort();
    color = AutoCadColor.fromAutoCadIndex(str.readInt());
    fillType = str.readShort();
    fillColor = AutoCadColor.fromAutoCadIndex(str.readInt());
    lineType = str.readShort();
    lineWidth = str.readDouble();
    // The two fillers are read so the font record starts at the right byte.
    str.readShort(); // filler
    str.readShort(); // filler
    FontInfo info = new FontInfo();
    info.read(str);
    font = info.toFont();
    // Set last, so a read that throws leaves the section marked invalid.
    valid = true;
  }

  public int getActiveLayerIndex() {
    return activeLayerIndex;
  }

  public Color getColor() {
    return color;
  }

  public int getFillType() {
    return fillType;
  }

  public Color getFillColor() {
    return fillColor;
  }

  public int getLineType() {
    return lineType;
  }

  /**
   * @return the line width: positive for a width relative to the default, negative for an
   *         absolute width
   */
  public double getLineWidth() {
    return lineWidth;
  }

  public CFont getFont() {
    return font;
  }
}
