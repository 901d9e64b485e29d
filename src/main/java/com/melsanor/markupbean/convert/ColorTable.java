package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.markupbean.BaseFileInfo;
import com.melsanor.markupbean.MarkupEntityReader;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.IOException;

/**
 * Reads the sections of a markup file that come before the entities: the file header, the info
 * section, the settings, the color palette and the layer table. The stream is left at the first
 * entity record.
 */
public class ColorTable implements FileConstants {

  private final FileHeader header = new FileHeader();

  private final InfoSection info = new InfoSection();

  private final MarkupSettingsData settings = new MarkupSettingsData();

  /**
   * Empty until read, so getColor returns null and getLayerCount returns 0 before then.
   */
  private Color[] palette = new Color[0];

  private PAN_LAYER[] layers = new PAN_LAYER[0];

  /**
   * Reads the sections in file order; an offset behind the current position is a format error.
   */
  public void read(ConvertedInputStream str) throws IOException {
    header.readHeader(str);

    // skipTo only moves forward, so the sections must lie at increasing offsets.
    skipTo(str, header.getInfoOffset(), "info");
    info.read(str, header);

    // A settings offset of zero or less means the file has no settings section.
    if (header.getSettingsOffset() > 0) {
      skipTo(str, header.getSettingsOffset(), "settings");
      settings.read(str);
    }

    skipTo(str, header.getPaletteOffset(), "palette");
    readPalette(str);

    skipTo(str, header.getLayerOffset(), "layer");
    readLayers(str);

    skipTo(str, header.getEntityOffset(), "entity");
    // The stream now stands at the first entity record.
    Messages.debugMsg(DEBUG_LEVEL, "entities pos = " + Long.toHexString(str.getFilePointer()));
  }

  private static void skipTo(ConvertedInputStream str, long offset, String section) throws IOException {
    // For example, at position 0x40 with offset 0x60 this skips 32 bytes. At 0x70 it throws.
    long skip = offset - str.getFilePointer();
    if (skip < 0) {
      throw new IOException("Markup : Error in " + section + " offset");
    }
    str.skip(skip);
  }

  /**
   * A short count, then one Windows RGB int per color.
   */
  private void readPalette(ConvertedInputStream str) throws IOException {
    // The count is read as a signed short, so a stored count above 32767 comes out negative and is
    // rejected.
    int count = str.readShort();
    if (count < 0) {
      throw new IOException("Markup : invalid palette size");
    }
    palette = new Color[count];
    for (int i = 0; i < count; i++) {
      // The stored int is in Windows colour order and is converted for java.awt.Color.
      palette[i] = new Color(Util.winToJRGB(str.readInt()));
    }
  }

  /**
   * A short count, then per layer a short length and the record: name, color, fill, contour
   * color, contour type and state. Bytes of a record beyond these fields are skipped.
   */
  private void readLayers(ConvertedInputStream str) throws IOException {
    int count = str.readShort();
    if (count < 0) {
      throw new IOException("Markup : invalid layer count");
    }
    layers = new PAN_LAYER[count];
    for (int i = 0; i < count; i++) {
      // The length counts the bytes after this short. With len 40 and 34 bytes of fields, 6 bytes
      // are skipped.
      int len = str.readShort();
      long start = str.getFilePointer();
      String name = MarkupEntityReader.readString(str, true);
      int color = str.readInt();
      str.readShort(); // fill
      str.readInt(); // contour color
      str.readShort(); // contour type
      // The state is stored as a short; only its low byte is kept.
      byte state = (byte) str.readShort();
      // A layer's number is its position in the table.
      layers[i] = new PAN_LAYER(i, name, color, state, false);
      long rest = start + len - str.getFilePointer();
      if (rest < 0) {
        throw new IOException("Markup : layer record too short");
      }
      str.skip(rest);
    }
  }

  /**
   * @return the format version, as a KIND index
   */
  public int getVersion() {
    return header.getVersion();
  }

  /**
   * @return the page range the markup was saved on
   */
  public PAN_CtlRange getPageRange() {
    return info.getExtents();
  }

  public String[] getTitle() {
    return info.getTitles();
  }

  public String[] getMarkupInformation() {
    return info.getDescriptions();
  }

  public BaseFileInfo getBaseFileInformation() {
    return info;
  }

  /**
   * @return the settings section; not valid if the file has none
   */
  public MarkupSettingsData getMarkupSettings() {
    return settings;
  }

  public int getLayerCount() {
    return layers.length;
  }

  public PAN_LAYER getLayer(int index) {
    // An index outside 0 to getLayerCount() − 1 throws.
    return layers[index];
  }

  /**
   * @return the offsets of the extra sections (user data, extended version), or null
   */
  public int[] getOffsets() {
    return header.getExtraOffsets();
  }

  /**
   * @param index a palette index
   * @return the palette color, or null for an index outside the palette
   */
  public Color getColor(short index) {
    return (index >= 0 && index < palette.length) ? palette[index] : null;
  }
}
