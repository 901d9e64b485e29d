package com.melsanor.markupbean.convert;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;

/**
 * Fixed header preceding each entity's attributes; width of the color field depends on the
 * version.
 */
public class EntityRecord implements FileConstants {

  public short type = SHORT_ZERO;

  public int size = 0;

  public short flags = 0;

  public int[] pairValues = new int[2];

  public short layer = SHORT_ZERO;

  public Color color = null;

  public short colorIndex = -1;

  public short page = SHORT_ZERO;

  /**
   * To read an entity record, arg one is the file stream, pointing at the beginning of an entity record.
   * 
   * @return true if a record is valid
   */
  public boolean read(ConvertedInputStream str, int version) throws IOException {
    Messages.debugMsg(50, "pos = " + Long.toHexString(str.getFilePointer()));

    boolean valid = true;

    // read type
    type = str.readShort();
    // read size
    size = str.readInt();

    Messages.debugMsg(50, type + "," + size);
    valid = (size > 0 ? true : false) & (type == 0 ? false : true);
    if (!valid) {
      return false;
    }

    // read flags
    flags = str.readShort();

    // read pair values
    pairValues[0] = str.readInt();
    pairValues[1] = str.readInt();

    // read layer
    layer = str.readShort();
    // check to see if layer is incorrect
    if (layer < 0) {
      // Negative layers are clamped to layer zero.
      layer = SHORT_ZERO;
    }
    // read color
    if (version >= KIND_THREE) {
      // read RGB color
      int red = str.readUnsignedByte();
      int green = str.readUnsignedByte();
      int blue = str.readUnsignedByte();
      int index = str.readUnsignedByte();

      if (index > 127) {
        color = null;
      } else {
        color = new Color(red, green, blue);
      }
      // colorIndex is -1 exactly when the RGB form was read.
      colorIndex = -1;
    } else {
      // read color index
      color = null;
      colorIndex = str.readShort();
    }

    // read page
    page = str.readShort();
    return true;
  }

  public void dump() {
    Messages.debugMsg("type  = " + type);
    Messages.debugMsg("size  = " + size);
    Messages.debugMsg("flags = " + flags);
    Messages.debugMsg("layer = " + layer);
    Messages.debugMsg("color = " + color);
    Messages.debugMsg("colIdx= " + Integer.toHexString(colorIndex));
    Messages.debugMsg("page  = " + page);
  }
}
