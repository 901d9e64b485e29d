/*
 * Holds the attribute values of one markup entity, decoded from a sequence of key/length/value
 * records. readAttributes reads records until it meets a zero key. It stores each known key in a
 * field, keeps unknown keys as GenericAttribute entries and keeps user-data blobs in a table.
 * After every record it checks that exactly the declared length was consumed. Fields keep their
 * values between reads, so reset must run before reading another entity; otherwise earlier values
 * remain and new metafile chunks are appended to the old ones.
 */
package com.melsanor.markupbean.convert;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState2D;
import com.melsanor.core.ViewState3D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StringDecoder;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

// attribute values
public class EntityAttributes implements FileConstants {

  /**
   * -1 and the other starting values below mark a value the stream did not supply; reset assigns
   * these same values, so a change here must be mirrored there.
   */
  public int penStyle = -1;

  public double penWidth = -1.0;

  public int fillType = -1;

  public int fillColor = -1;

  public int arrowStart = -1;

  public int arrowEnd = -1;

  public PAN_CtlRange boundingBox = null;

  public byte[] metafile = null;

  public double worldFontScaleValue = 0.0;

  public String text = null;

  public String label = null;

  public long lengthMillis = 0;

  public ViewState viewState = null;

  public PAN_CtlPoint anchor = null;

  public double dimensionOffset = -7.2;

  public double scaleFactor = 1;

  public double textOffsetX = 0.0;

  public double textOffsetY = 0.0;

  public int entityIndex = -1;

  public boolean textBoxVisible = true;

  public int leaderAlignment = -1;

  public int entityFlip = 0;

  public double worldFontScale = 0.0;

  /**
   * Records with unknown keys, kept in the order read and returned as an array by
   * getGenericAttributes.
   */
  public final Vector genericAttributes = new Vector();

  /**
   * Maps a user-data name to its raw bytes from key 16; a repeated name replaces the earlier
   * entry.
   */
  public final Hashtable userData = new Hashtable();

  /**
   * Every value goes back to its initial one, so nothing carries over from the previous entity.
   */
  public void reset() {
    penStyle = -1;
    penWidth = -1.0;
    fillType = -1;
    fillColor = -1;
    arrowStart = -1;
    arrowEnd = -1;
    boundingBox = null;
    metafile = null;
    worldFontScaleValue = 0.0;
    text = null;
    label = null;
    lengthMillis = 0;
    viewState = null;
    anchor = null;
    dimensionOffset = -7.2;
    scaleFactor = 1;
    textOffsetX = 0.0;
    textOffsetY = 0.0;
    entityIndex = -1;
    textBoxVisible = true;
    leaderAlignment = -1;
    entityFlip = 0;
    worldFontScale = 0.0;
    genericAttributes.removeAllElements();
    userData.clear();
  }

  /**
   * To read attributes, till a zero key is found.
   */
  public boolean readAttributes(ConvertedInputStream str) throws IOException {
    // start loop to read all attributes
    while (true) {
      // read key
      short key = str.readShort();
      Messages.debugMsg(50, "reading key :" + key);
      // end of attributes reached
      if (key == SHORT_ZERO) {
        // The zero key ends the list and has no length field after it, so the loop stops before
        // trying to read one.
        break;
      }

      // read length
      long len = str.readShort();
      // The length is a signed 16-bit value, so one record holds at most 32767 bytes; a negative
      // length aborts the read.
      if (len < 0) {
        Messages.error("Problem with attributes, corrupted file ?");
        throw new IOException("invalid attribute length");
      }

      // position to check the read length against
      long pos = str.getFilePointer();
      
      Messages.debugMsg(50, "len = " + len + " pos = 0x" + Long.toHexString(pos));
      
      // Each branch must consume exactly len bytes counted from pos; fixed-size keys depend on the
      // declared length matching their layout, and the check after the switch enforces this.
      switch (key) {
      case 1: {
        // line type
        penStyle = str.readShort();
        break;
      }
      case 2: {
        // line width, double
        penWidth = str.readDouble();
        break;
      }
      case 3: {
        //Fill
        fillType = str.readShort();
        // Fill types outside 0..2 become 0; for example, a stored 5 reads back as 0.
        if (fillType < 0 || fillType > 2) {
          fillType = 0;
        }
        break;
      }
      case 4: {
        //Fill Color
        fillColor = str.readInt();
        break;
      }
      case 5: {
        //Arrow Start 
        arrowStart = str.readShort();
        break;
      }
      case 6: {
        //Arrow End
        arrowEnd = str.readShort();
        break;
      }
      case 7: {
        // bbox

        PAN_CtlPoint min = str.readPoint();
        PAN_CtlPoint max = str.readPoint();
        boundingBox = new PAN_CtlRange(min, max);
        break;
      }
      case 8: {
        //The metafile may occur several times for a single
        //entity; the parts are appended to each other.
        int dataStartIdx = 0;
        // The first chunk allocates len bytes; a later chunk grows the array and is read after the
        // old data, so chunks of 10 and then 6 bytes give a 16-byte array with the second chunk
        // starting at index 10.
        if (metafile == null) {
          metafile = new byte[(int) len];
        } else {
          byte[] tempdata = new byte[(int) len + metafile.length];
          dataStartIdx = metafile.length;
          System.arraycopy(metafile, 0, tempdata, 0, dataStartIdx);
          metafile = tempdata;
        }
        str.readFully(metafile, dataStartIdx, (int) len);
        break;
      }
      case 9: {
        // world font scale value
        worldFontScaleValue = str.readDouble();
        break;
      }
      case 10: {
        text = null;
        byte[] rawbytes = new byte[(int) len];
        str.readFully(rawbytes);
        text = StringDecoder.decode(rawbytes, DEFAULT_TRUE_FLAG);
        break;
      }
      case 11: {
        // stored in seconds
        lengthMillis = str.readInt() * 1000L;
        break;
      }
      case 12: {
        label = null;
        byte[] rawbytes = new byte[(int) len];
        str.readFully(rawbytes);
        label = StringDecoder.decode(rawbytes, DEFAULT_TRUE_FLAG);
        break;
      }
      case 13: {
        // 2D view state
        PAN_CtlRange vp = new PAN_CtlRange(str.readPoint(), str.readPoint());
        ViewState2D v2d = new ViewState2D(vp);
        // After the two corner points come the rotation (double), flip (int), markup rotation
        // (double) and markup flip (int), which is 24 bytes in all.
        v2d.setRotationAngle(str.readDouble());
        v2d.setFlip(str.readInt());
        v2d.setMarkupRotationAngle(str.readDouble());
        v2d.setMarkupFlip(str.readInt());
        viewState = v2d;
        break;
      }
      case 14: {
        // read in ViewState3D
        PAN_CtlRange vp = new PAN_CtlRange(str.readPoint(), str.readPoint());
        ViewState3D v3d = new ViewState3D(vp);
        // The model transform is 16 doubles (128 bytes), read in stream order before the camera
        // position, target and up direction.
        double[] mtx = new double[16];
        for (int i = 0; i < 16; i++) {
          mtx[i] = str.readDouble();
        }
        v3d.setModelTransform(new HMatrix(mtx));
        v3d.setCameraPosition(str.readPoint());
        v3d.setCameraTargetPosition(str.readPoint());
        v3d.setCameraUpDirection(str.readPoint());
        viewState = v3d;
        break;
      }
      case 16: {
        // UserData -- need to read it and store it for later use
        String appID;
        String dataName;
        byte[] data;
        appID = readString(str,true,true);
        dataName = readString(str,true,true);
        int len2 = str.readInt();
        Messages.debugMsg("Reading Entity User Data key = " + dataName + ", appid = " + appID + ", len = " + len2);
        // len2 may not exceed what is left of this record after the two strings; for example, len
        // 40 with 30 bytes already consumed allows at most 10.
        if (len2 < 0 || len2 > len - (str.getFilePointer() - pos)) {
          Messages.error("Problem with attributes, corrupted file ?");
          throw new IOException("user data length does not fit in attribute length");
        }
        data = new byte[len2];
        str.readFully(data);
        userData.put(dataName, data);
        break;
      }
      case 17: {
        // scale factor, stored inverted
        scaleFactor = 1.0 / str.readDouble();
        break;
      }
      case 18: {
        // Key 18 is told apart by its length: 8 bytes is one double for the dimension offset, and
        // anything else is read as two doubles for the anchor. Any length other than 8 or 16 then
        // fails the check after the switch.
        if (len == 8) { // dimension offset
          dimensionOffset = str.readDouble();
        } else {
          anchor = new PAN_CtlPoint(12.0, 0.0);
          anchor.x = str.readDouble();
          anchor.y = str.readDouble();
        }
        break;
      }
      case 19: {
        dimensionOffset = str.readDouble();
        break;
      }
      case 20: {
        textOffsetX = str.readDouble();
        textOffsetY = str.readDouble();
        break;
      }
      case 21: {
        //entity index
        entityIndex = str.readShort(); 
        break;
      }
      case 22: {
        // Any non-zero short makes the text box visible.
        textBoxVisible = str.readShort() != 0;
        break;
      }
      case 23: {
        leaderAlignment = str.readShort();
        break;
      }
      case 24: {
        entityFlip = str.readShort();
        break;
      }
      case 25: {
        worldFontScale = str.readDouble();
        break;
      }
      
      default: {
        Messages.debugMsg("skip key = " + Integer.toHexString(key));
        // Unknown keys are still consumed in full and kept, so the following records stay aligned.
        byte[] rawbytes = new byte[(int) len];
        str.readFully(rawbytes);
        GenericAttribute newga = new GenericAttribute(key, rawbytes);
        genericAttributes.addElement(newga);
        Messages.debugMsg("<<<<< Read generic attribute >>>>" + newga);
      }
      }

      // Catches both short reads and over-reads; for example, key 1 declared with length 4 reads a
      // single short, leaves the position 2 bytes short of the declared length and throws here.
      if (len != str.getFilePointer() - pos) {
        Messages.error("Problem with attributes, corrupted file ?");
        throw new IOException("attribute length does not correspond to read length");
      }

    }
    // Every way out of the loop either returns true or throws, so the result carries nothing
    // beyond success.
    return true;
  }

  /**
   * With hasLenCode, a 16-bit length comes before the bytes, and a length below 1 returns null
   * without reading further. Otherwise bytes are read up to and including a zero terminator, and
   * that terminator stays in the decoded buffer.
   */
  public static String readString(ConvertedInputStream str, boolean useUnicode, boolean hasLenCode) throws IOException {
    if (hasLenCode) {
      int stringlength = str.readShort();
      if (stringlength < 1) {
        return null;
      }
      byte[] rawbytes = new byte[stringlength];
      str.readFully(rawbytes);
      return StringDecoder.decode(rawbytes, useUnicode);
    }
    // The buffer grows by this many bytes each time it fills, so strings of any length fit.
    int factor = 512; //Increase this if necessary
    byte[] buffer = new byte[factor];
    int bufferCount = 0;
    byte b;
    do {
      b = str.readByte();
      buffer[bufferCount++] = b;
      if (b == 0) {
        break;
      }
      if (bufferCount == buffer.length) {
        //Increase the size of the buffer.
        byte[] newBuffer = new byte[bufferCount + factor];
        for (int i = 0; i < bufferCount; i++) {
          newBuffer[i] = buffer[i];
        }
        buffer = newBuffer;
      }
    } while (true);
    // Only the terminator was read, so an empty string comes back as null; "AB" plus its zero
    // gives bufferCount 3 and a 3-byte decode.
    if (bufferCount == 1) {
      return null;
    }
    byte[] textBuffer = new byte[bufferCount];
    for (int i = 0; i < bufferCount; i++) {
      textBuffer[i] = buffer[i];
    }
    return StringDecoder.decode(textBuffer, useUnicode);
  }

  public GenericAttribute[] getGenericAttributes() {
    // Returns null rather than an empty array when no unknown keys were read, so callers must
    // check for null.
    if (genericAttributes.size() > 0) {
      GenericAttribute[] returnArray = new GenericAttribute[genericAttributes.size()];
      genericAttributes.copyInto(returnArray);
      return returnArray;
    }
    return null;
  }

  public void dump() {
    Messages.debugMsg("pen_style   = " + penStyle);
    Messages.debugMsg("pen_width   = " + penWidth);
    Messages.debugMsg("fill_type   = " + fillType);
    Messages.debugMsg("fill_color  = " + fillColor);
    Messages.debugMsg("arrow_start = " + arrowStart);
    Messages.debugMsg("arrow_end   = " + arrowEnd);
    Messages.debugMsg("entity_index= " + entityIndex);
    Messages.debugMsg("bbox        = " + boundingBox);
    // The array itself prints as an object reference; its length is logged separately below, and
    // only when it is non-null.
    Messages.debugMsg("metafile    = " + metafile);
    Messages.debugMsg("isTextBoxVisible = " + textBoxVisible);
    Messages.debugMsg("leaderAlignment = " + leaderAlignment);
    Messages.debugMsg("entityFlip   = " + entityFlip);
    Messages.debugMsg("worldFontScale   = " + worldFontScale);
    if (metafile != null) {
      Messages.debugMsg("metafile len = " + metafile.length);
    }
  }
}
