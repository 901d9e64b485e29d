package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StringDecoder;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Vector;

/**
 * Parses the fixed header and keeps the file version, which every other reader consults to decide
 * field widths.
 */
public class FileHeader implements FileConstants {

  private int magic = 0; // magic number

  /**
   * Holds a KIND index, not the raw version word read from the file.
   */
  private int version = 0; // index into the version codes

  private int infoOffset = -1; // info section offset

  private int settingsOffset = -1; // settings section offset

  private int paletteOffset = -1; // palette section offset

  private int layerOffset = -1; // layer section offset

  private int entityOffset = -1; // entity section offset

  private int[] extraOffsets = null; // offsets of extra sections

  public int getInfoOffset() {
    return infoOffset;
  }

  public int getSettingsOffset() {
    return settingsOffset;
  }

  public int getPaletteOffset() {
    return paletteOffset;
  }

  public int getLayerOffset() {
    return layerOffset;
  }

  public int getEntityOffset() {
    return entityOffset;
  }

  public int[] getExtraOffsets() {
    return extraOffsets;
  }

  /**
   * Points have a z coordinate only from version index three on; older points read two doubles and
   * get z = 0.
   */
  public PAN_CtlPoint readPoint(ConvertedInputStream str) throws IOException {
    PAN_CtlPoint newpt = new PAN_CtlPoint();
    newpt.x = str.readDouble();
    newpt.y = str.readDouble();
    if (version >= KIND_THREE) {
      newpt.z = str.readDouble();
    } else {
      newpt.z = 0;
    }
    return newpt;
  }

  /**
   * Older files have no such field, so 0 is returned without consuming any bytes.
   */
  public short readOptionalShort(ConvertedInputStream str) throws IOException {
    return (version >= KIND_THREE) ? str.readShort() : 0;
  }

  /**
   * read in a string, Titles, Descriptions
   * 
   * @param str
   *          input stream
   * @param maxLen
   *          string length used when the file does not store it
   * @param terminate
   *          flag passed on to the string decoding
   * @return a vector of strings
   */
  public Vector readStrings(ConvertedInputStream str, int maxLen, boolean terminate) throws IOException {
    int len;
    short size = 5;
    String string;
    Vector strings = new Vector(size);

    int v = version;

    // A negative count from the file just yields an empty vector because the loop does not run.
    size = (v >= KIND_THREE) ? str.readShort() : size;

    for (int q = 0; q < size; q++) {
      len = (v >= KIND_THREE) ? str.readShort() : maxLen;
      // A negative length would make the array allocation throw, so it is reported as a format
      // error instead.
      if (len < 0) {
        throw new IOException("Markup file header : invalid string length");
      }
      byte[] rawbytes = new byte[len];
      str.readFully(rawbytes);

      string = StringDecoder.decode(rawbytes, terminate);
      strings.addElement(string);
    }
    return strings;
  }

  public int getVersion() {
    return version;
  }

  /**
   * To read a file header, starting at the current position.
   * 
   * @param str
   *          the file input stream. the position is moved to the end of the header
   * @throws IOException
   *           if a magic number is incorrect, or a version is not correct
   */
  public void readHeader(ConvertedInputStream str) throws IOException {
    // check magic number
    magic = str.readInt();
    if (magic != MAGIC_NUMBER) {
      throw new IOException("Markup file hreader : wrong magic number");
    }

    // check version string.
    int vers = str.readInt();
    // Versions 0 to 2 are deliberately refused even though codes exist for them.
    if (vers == VERSION_CODES[KIND_THREE]) {
      version = KIND_THREE;
    } else if (vers == VERSION_CODES[KIND_FOUR]) {
      version = KIND_FOUR;
    } else if (vers == VERSION_CODES[KIND_FIVE]) {
      version = KIND_FIVE;
    } else {
      throw new IOException("Markup file header : support for version 15 and higher only");
    }

    // read section offsets
    infoOffset = str.readInt();
    settingsOffset = str.readInt();
    Messages.debugMsg(40, "current settings offset = " + settingsOffset);
    paletteOffset = str.readInt();
    layerOffset = str.readInt();
    entityOffset = str.readInt();

    // read extra section offsets.
    if (infoOffset != str.getFilePointer()) {
      // read a byte array of FILE_SIGNATURE
      boolean correctSig = true;
      byte[] signature = new byte[FILE_SIGNATURE.length];
      // A short read leaves the tail of signature zero-filled, so the comparison simply fails.
      str.read(signature);
      for (int i = 0; i < FILE_SIGNATURE.length; i++) {
        if (signature[i] != FILE_SIGNATURE[i]) {
          correctSig = false;
          break;
        }
      }
      //If the correctSig is true then the data that follows the file signature is
      //an array of extra section offsets.  extTOC is an integer value that indicates 
      //the number of offsets to read.
      if (correctSig) {
        int extTOC = str.readInt();
        // A negative count is rejected rather than silently producing an empty table.
        if (extTOC < 0) {
          throw new IOException("Markup file header : invalid extra section count");
        }
        Vector offsets = new Vector();
        for (int j = 0; j < extTOC; j++) {
          int extraOffset = str.readInt();
          offsets.addElement(new Integer(extraOffset));
          Messages.debugMsg(40, "extra section offset #" + j + " " + extraOffset);
        }
        extraOffsets = new int[offsets.size()];
        for (int j = 0; j < extraOffsets.length; j++) {
          extraOffsets[j] = ((Integer) offsets.elementAt(j)).intValue();
        }
      }
    }

  }

  public void dump() {
    Messages.debugMsg(DEBUG_LEVEL, "magic   =" + Integer.toHexString(magic));
    Messages.debugMsg(DEBUG_LEVEL, "version =" + Integer.toHexString(version));
    Messages.debugMsg(DEBUG_LEVEL, "Offsets");
    Messages.debugMsg(DEBUG_LEVEL, "info    =" + Integer.toHexString(infoOffset));
    Messages.debugMsg(DEBUG_LEVEL, "palette =" + Integer.toHexString(paletteOffset));
    Messages.debugMsg(DEBUG_LEVEL, "layer   =" + Integer.toHexString(layerOffset));
    Messages.debugMsg(DEBUG_LEVEL, "entity  =" + Integer.toHexString(entityOffset));

  }
}
