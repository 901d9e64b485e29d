/*
 * Reads an image payload record: a mode byte, two ignored ints, a byte count and that many bytes,
 * a coordinate range and a transform matrix, then passes on to MetaRecord. The data array is kept
 * across reads and reused when it is large enough. Because of that reuse, getLength, not the array
 * length, tells how many bytes are valid.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DataReader;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public class ImageDataRecord extends MetaRecord {
  public static final byte modeNone = 0;
  public static final byte modeRaw = 1;
  private byte mode;
  private int length; /* number of useful bytes in data */
  private byte[] data;
  private PAN_CtlRange range;
  private HMatrix matrix;

  
  public ImageDataRecord() {
  }

  public final byte getMode() {
    return mode;
  }

  public final int getLength() {
    return length;
  }

  public final byte[] getData() {
    return data;
  }

  public final PAN_CtlRange getRange() {
    return range;
  }

  public final HMatrix getMatrix() {
    return matrix;
  }

  @Override
  public void readData(DataInput source, RecordHeader header)
      throws IOException {
    mode = source.readByte();
    source.readInt();
    source.readInt();
    int size1 = source.readInt();
    if (size1 < 0) {
      throw new IOException("Invalid data size: " + size1);
    }
    this.length = size1;
    // A new array is allocated only when the held one is missing or too short; a 100-byte array
    // receiving 40 bytes keeps its 60 stale trailing bytes.
    if (data == null || data.length < size1) {
      data = readBytes(source, size1);
    } else {
      source.readFully(data, 0, size1);
    }
    range = DataReader.readRange(source, range);
    if (matrix == null) {
      matrix = new HMatrix();
    }
    ArrayCodec.readMatrix(source, matrix);
    super.readData(source, header);
  }

  private static byte[] readBytes(DataInput source, int size)
      throws IOException {
    // Counts above 64 KiB are gathered chunk by chunk so the buffer grows with the bytes actually
    // read; the caller has already rejected negative sizes.
    final int chunk = 65536;
    if (size <= chunk) {
      byte[] bytes = new byte[size];
      source.readFully(bytes);
      return bytes;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
    byte[] buf = new byte[chunk];
    int remaining = size;
    while (remaining > 0) {
      int n = Math.min(remaining, chunk);
      source.readFully(buf, 0, n);
      out.write(buf, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  @Override
  public PAN_Rectangle getBounds(PAN_Rectangle result) {
	result.setFrameFromDiagonal(range.min, range.max);  
	if (matrix!=null) {
  	  // Only the two diagonal corners pass through the matrix, and the new box is framed from
  	  // those two transformed points.
  	  PAN_CtlPoint min = result.getMin();
  	  PAN_CtlPoint max = result.getMax();
  	  result.setFrameFromDiagonal(matrix.transform(min, min), matrix.transform(max, max));
	}
    return result;
  }

  public PAN_Rectangle getRawBounds(PAN_Rectangle result) {
		result.setFrameFromDiagonal(range.min, range.max);
		return result;
  }
  
  @Override
  public void accept(RecordVisitor visitor) throws IOException,
      InterruptedException {
    visitor.visit(this);
  }
}
