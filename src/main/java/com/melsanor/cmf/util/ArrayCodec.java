/*
 * Static helpers that read and write compact binary forms through DataInput and DataOutput.
 * Booleans are packed eight to a byte behind an int count. Small int groups of up to four values
 * follow a header byte that gives each value's width in two bits: zero, byte, short or int. The
 * double, line and polygon readers build on these four-value groups, store each value as a delta
 * from the one before, and sum as they read. readMatrix fills an HMatrix from a flag byte that
 * says which doubles follow, so readers and writers must agree on the exact order of groups in the
 * stream.
 */
package com.melsanor.cmf.util;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Provide static methods for ReSerializing arrays.
 */

public class ArrayCodec {

  /**
   * Two-bit width codes kept in a group's header byte; writePackedInt writes no bytes for
   * TYPE_ZERO and readPackedInt returns 0 for it.
   */
  private final static int TYPE_ZERO = 0;  // value is zero, no data written
  private final static int TYPE_BYTE = 1;  // -128 - 127 value
  private final static int TYPE_SHORT = 2; // -32k - 32k value
  private final static int TYPE_INT = 3;   // -2G - 2G integer value


  /**
   * Bits of the type byte read by readMatrix: IDENTITY overrides every other bit, UNIFORM is
   * checked before DIAGONAL and DIAGONAL before FULL, TRANSLATION is independent of them, and 2D
   * skips every read for the third row and column.
   */
  private static int FLAG_IDENTITY = 0x01;
  private static int FLAG_2D = 0x02;
  private static int FLAG_DIAGONAL = 0x04;
  private static int FLAG_TRANSLATION = 0x08;
  private static int FLAG_FULL = 0x010;
  private static int FLAG_UNIFORM = 0x020;


  /**
   * Reads an array of booleans packed eight to a byte.
   */
  static public boolean[] readBooleanArray(DataInput input) throws IOException {
    int size = input.readInt();
    int i = 0;
    int n = 4;
    // writeBooleanArray records a null array as -1, so any negative count gives null and no more
    // bytes are read.
    if (size < 0) return null;
    // Rounds up to whole bytes in long arithmetic, so a count near Integer.MAX_VALUE cannot
    // overflow; 10 booleans take (10 + 7) / 8 = 2 bytes.
    int byteCount = (int) (((long) size + 7) / 8);
    // The initial capacity is capped at 1024 and grows as bytes arrive, so a large count read from
    // the stream is not allocated up front.
    ByteArrayOutputStream packed = new ByteArrayOutputStream(Math.min(byteCount, 1024));
    for (int k = 0; k < byteCount; k++) {
      packed.write(input.readByte());
      n++;
    }
    byte[] bytes = packed.toByteArray();
    boolean[] array = new boolean[size];
    int b = 0;
    while (i < size) {
      byte value = bytes[b++];
      for (int j = 0; j < 8; j++) {
        if ((i + j) < size) {
          // Bit j of each byte holds element i + j, lowest bit first; bits past size in the last
          // byte are ignored.
          array[i + j] = ((byte) (value & (1 << j)) != 0);
        }
      }
      i = i + 8;
    }
    return array;
  }

  /**
   * Writes an array of booleans packed eight to a byte.
   */
  static public void writeBooleanArray(DataOutput output, boolean[] array) throws IOException {
    // -1 marks null for readBooleanArray; an empty array writes count 0 and no data bytes.
    if (array == null) {
      output.writeInt(-1);
      return;
    }
    int i = 0;
    output.writeInt(array.length);
    while (i < array.length) {
      byte value = 0;
      for (int j = 0; j < 8; j++) {
        if ((i + j) < array.length) {
          // Example: {true, false, true} sets bits 0 and 2, so the byte written is 5.
          if (array[i + j]) value = (byte) (value | (1 << j));
        }
      }
      output.writeByte(value);
      i = i + 8;
    }
  }

  /**
   * Reads up to four packed ints, preceded by a byte holding their width types.
   */
  static public int[] readIntArray(DataInput input, int size, int[] array) throws IOException {
    // size is how many values, at most four, the caller expects; zero reads nothing, not even the
    // header, and returns null. A non-null array is filled in place and must hold size elements.
    if (size == 0) return null;
    // readByte sign-extends, but each code is masked to two bits, so header 228 (read back as -28)
    // still decodes to codes 0, 1, 2, 3.
    int value = input.readByte();
    int typeOne = (value & 3);
    int typeTwo = (value >> 2) & 3;
    int typeThree = (value >> 4) & 3;
    int typeFour = (value >> 6) & 3;
    if (array == null) array = new int[size];
    array[0] = readPackedInt(input, typeOne);
    if (size > 1) array[1] = readPackedInt(input, typeTwo);
    if (size > 2) array[2] = readPackedInt(input, typeThree);
    if (size > 3) array[3] = readPackedInt(input, typeFour);

    return array;
  }

  /**
   * Reads one int stored with the given width type.
   */
  static private int readPackedInt(DataInput input, int type) throws IOException {
    switch (type) {
      case TYPE_ZERO:
        return 0;
      case TYPE_BYTE:
        return input.readByte();
      case TYPE_SHORT:
        return input.readShort();
      case TYPE_INT:
        return input.readInt();
      default:
        return 0;
    }

  }

  /**
   * Writes up to four ints, each in its most compact width.
   */
  static public void writeIntArray(DataOutput output, int[] array) throws IOException {
    // Null or empty writes nothing at all, and values past index 3 are never written, so the
    // reader's size argument must match the length written.
    if (array == null) return;
    if (array.length == 0) return;
    byte typeOne = (byte) byteWidthCode(array[0]);
    int typeTwo = 0;
    int typeThree = 0;
    int typeFour = 0;

    if (array.length > 1) {
      typeTwo = byteWidthCode(array[1]);
    }
    if (array.length > 2) {
      typeThree = byteWidthCode(array[2]);
    }
    if (array.length > 3) {
      typeFour = byteWidthCode(array[3]);
    }

    // Codes are packed low bits first; {0, 5, 300, 70000} gives codes 0, 1, 2, 3 and header 0 + 4
    // + 32 + 192 = 228, followed by 0, 1, 2 and 4 data bytes.
    int value = typeOne | (typeTwo << 2) | (typeThree << 4) | (typeFour << 6);

    output.writeByte(value);
    writePackedInt(output, typeOne, array[0]);
    if (array.length > 1) {
      writePackedInt(output, typeTwo, array[1]);
    }
    if (array.length > 2) {
      writePackedInt(output, typeThree, array[2]);
    }
    if (array.length > 3) {
      writePackedInt(output, typeFour, array[3]);
    }
  }

  /**
   * Find the most compact width for a value.
   */
  static private int byteWidthCode(int value) {
    // Picks the narrowest signed width: 100 gives TYPE_BYTE, 200 or -129 gives TYPE_SHORT, 40000
    // gives TYPE_INT, and 0 gives TYPE_ZERO so no bytes are written.
    if (value > 0) {
      if (value > Short.MAX_VALUE) return TYPE_INT;
      if (value > Byte.MAX_VALUE) return TYPE_SHORT;
      return TYPE_BYTE;
    }
    else if (value < 0) {
      if (value < Short.MIN_VALUE) return TYPE_INT;
      if (value < Byte.MIN_VALUE) return TYPE_SHORT;
      return TYPE_BYTE;
    }
    return TYPE_ZERO;
  }

  /**
   * Write a possibly short integer.
   */
  static private void writePackedInt(DataOutput output, int type, int value) throws IOException {
    switch (type) {
      case TYPE_INT:
        output.writeInt(value);
        break;
      case TYPE_SHORT:
        // writeShort and writeByte keep only the low bits, which loses nothing because
        // byteWidthCode picks these widths only for values in their range.
        output.writeShort(value);
        break;
      case TYPE_BYTE:
        output.writeByte(value);
        break;
      default:
        break;
    }
  }

  /**
   * Reads up to four packed values, each stored as the difference to the one before.
   */
  static public double[] readDoubleArray(DataInput input, int size, double[] array) throws IOException {
    // Values are whole numbers read as packed ints, and each one after the first is a delta added
    // to the previous result, so stored 10, 5, -3 decode to 10, 15, 12.
    if (size == 0) return null;
    int value = input.readByte();
    int typeOne = (value & 3);
    int typeTwo = (value >> 2) & 3;
    int typeThree = (value >> 4) & 3;
    int typeFour = (value >> 6) & 3;
    if (array == null) array = new double[size];
    array[0] = readPackedInt(input, typeOne);
    if (size > 1) {
      array[1] = readPackedInt(input, typeTwo);
      array[1] += array[0];
    }
    if (size > 2) {
      array[2] = readPackedInt(input, typeThree);
      array[2] += array[1];
    }
    if (size > 3) {
      array[3] = readPackedInt(input, typeFour);
      array[3] += array[2];
    }
    return array;
  }

  /**
   * Reads a line stored as x1, x2, y1, y2, each as the difference to the one before.
   */
  static public void readLine(DataInput input, PAN_Line line) throws IOException {
    // There is no size argument here: the header byte and all four values are always read.
    int value = input.readByte();
    int typeOne = (value & 3);
    int typeTwo = (value >> 2) & 3;
    int typeThree = (value >> 4) & 3;
    int typeFour = (value >> 6) & 3;
    double x1 = readPackedInt(input, typeOne);
    double x2 = x1 + readPackedInt(input, typeTwo);
    // The delta chain follows stream order x1, x2, y1, y2, so y1 is relative to x2; stored 2, 3,
    // 4, 5 give x1 2, x2 5, y1 9, y2 14.
    double y1 = x2 + readPackedInt(input, typeThree);
    double y2 = y1 + readPackedInt(input, typeFour);
    line.setLine(x1, y1, x2, y2);
  }

  /**
   * Reads a point count, resets the polygon to that size, and then adds that many points. Each x
   * is a delta from the previous point's x and each y from the previous y, starting at 0, 0. The
   * optional array is a four-slot scratch buffer reused for every group.
   */
  static public void readPolygon(DataInput input, PAN_CtlPolygon polygon, int[] array) throws IOException {
    if (array == null) array = new int[4];
    // The count is stored as a one-value group: a header byte and one packed int.
    readIntArray(input, 1, array);
    int size = array[0];
    polygon.reset(size);
    int indexOfFirstPointOfCurrentPolygon = 0;
    int x = 0;
    int y = 0;
    int i = 0;
    // points come in groups of four x deltas followed by four y deltas
    while ((size - i) > 3) {
      // Each full block of four points is a group of four x deltas followed by a group of four y
      // deltas; from a running x of 10, deltas 1, 2, 3, 4 give 11, 13, 16, 20.
      readIntArray(input, 4, array);
      int one = array[0] + x;
      int two = array[1] + one;
      int three = array[2] + two;
      int four = array[3] + three;

      readIntArray(input, 4, array);
      int five = array[0] + y;
      int six = array[1] + five;
      int seven = array[2] + six;
      int eight = array[3] + seven;
      polygon.addPoint(one, five);
      polygon.addPoint(two, six);
      polygon.addPoint(three, seven);
      polygon.addPoint(four, eight);
      x = four;
      y = eight;
      i += 4;
    }
    // The one to three leftover points use different layouts. One point is a single four-value
    // group whose first two values are its x and y deltas. Two points share one group as x, y, x,
    // y. Three points use a three-value x group followed by a three-value y group.
    switch (size - i) {
      case 0:
        break;
      case 1:
        readIntArray(input, 4, array);
        polygon.addPoint(x + array[0], y + array[1]);
        break;
      case 2:
        readIntArray(input, 4, array);
        int one = x + array[0];
        int five = y + array[1];
        int two = one + array[2];
        int six = five + array[3];
        polygon.addPoint(one, five);
        polygon.addPoint(two, six);
        break;
      case 3:
        readIntArray(input, 3, array);
        int one1 = x + array[0];
        int two1 = one1 + array[1];
        int three1 = two1 + array[2];

        readIntArray(input, 3, array);
        int five1 = y + array[0];
        int six1 = five1 + array[1];
        int seven1 = six1 + array[2];
        polygon.addPoint(one1, five1);
        polygon.addPoint(two1, six1);
        polygon.addPoint(three1, seven1);
        break;
    }
  }

  /**
   * Uses the same stream layout as readPolygon, but spreads the points over several polygons in
   * order: polygon i receives pointsInPolygon[i] points before the next one starts, and the delta
   * chain carries on across polygon boundaries. Each polygon reached must already exist, since
   * this method only adds points to it.
   */
  static public void readPolygons(DataInput input, int totalPoints, int[] pointsInPolygon, PAN_CtlPolygon[] polygons, int[] array) throws IOException {
    if (array == null) array = new int[4];
    readIntArray(input, 1, array);
    int size = array[0];
    int polygonIndex = 0;
    int indexOfFirstPointOfCurrentPolygon = 0;
    int numberOfCurrentPointInCurrentPolygon = 0;
    int x = 0;
    int y = 0;
    int i = 0;
    while ((size - i) > 3) {
      readIntArray(input, 4, array);
      int one = array[0] + x;
      int two = array[1] + one;
      int three = array[2] + two;
      int four = array[3] + three;

      readIntArray(input, 4, array);
      int five = array[0] + y;
      int six = array[1] + five;
      int seven = array[2] + six;
      int eight = array[3] + seven;
      // The index moves on only when another point is due. With pointsInPolygon {3, 2}, points 1
      // to 3 go to polygon 0, and the check before point 4 sees 3 >= 3 and moves to polygon 1, so
      // filling the last polygon never steps past the arrays.
      if (numberOfCurrentPointInCurrentPolygon >= pointsInPolygon[polygonIndex]) {
        polygonIndex++;
        numberOfCurrentPointInCurrentPolygon = 0;
      }
      polygons[polygonIndex].addPoint(one, five);
      numberOfCurrentPointInCurrentPolygon++;
      if (numberOfCurrentPointInCurrentPolygon >= pointsInPolygon[polygonIndex]) {
        polygonIndex++;
        numberOfCurrentPointInCurrentPolygon = 0;
      }
      polygons[polygonIndex].addPoint(two, six);
      numberOfCurrentPointInCurrentPolygon++;
      if (numberOfCurrentPointInCurrentPolygon >= pointsInPolygon[polygonIndex]) {
        polygonIndex++;
        numberOfCurrentPointInCurrentPolygon = 0;
      }
      polygons[polygonIndex].addPoint(three, seven);
      numberOfCurrentPointInCurrentPolygon++;
      if (numberOfCurrentPointInCurrentPolygon >= pointsInPolygon[polygonIndex]) {
        polygonIndex++;
        numberOfCurrentPointInCurrentPolygon = 0;
      }
      polygons[polygonIndex].addPoint(four, eight);
      numberOfCurrentPointInCurrentPolygon++;

      x = four;
      y = eight;
      i += 4;
    }
    switch (size - i) {
      case 0:
        break;
      case 1:
        readIntArray(input, 4, array);
        if (numberOfCurrentPointInCurrentPolygon >= pointsInPolygon[polygonIndex]) {
          polygonIndex++;
          numberOfCurrentPointInCurrentPolygon = 0;
        }
        polygons[polygonIndex].addPoint(x + array[0], y + array[1]);
        break;
      case 2:
        readIntArray(input, 4, array);
        int one = x + array[0];
        int five = y + array[1];
        int two = one + array[2];
        int six = five + array[3];
        if (numberOfCurrentPointInCurrentPolygon >= pointsInPolygon[polygonIndex]) {
          polygonIndex++;
          numberOfCurrentPointInCurrentPolygon = 0;
        }
        polygons[polygonIndex].addPoint(one, five);
        numberOfCurrentPointInCurrentPolygon++;
        if (numberOfCurrentPointInCurrentPolygon >= pointsInPolygon[polygonIndex]) {
          polygonIndex++;
          numberOfCurrentPointInCurrentPolygon = 0;
        }
        polygons[polygonIndex].addPoint(two, six);
        break;
      case 3:
        readIntArray(input, 3, array);
        int one1 = x + array[0];
        int two1 = one1 + array[1];
        int three1 = two1 + array[2];

        readIntArray(input, 3, array);
        int five1 = y + array[0];
        int six1 = five1 + array[1];
        int seven1 = six1 + array[2];
        if (numberOfCurrentPointInCurrentPolygon >= pointsInPolygon[polygonIndex]) {
          polygonIndex++;
          numberOfCurrentPointInCurrentPolygon = 0;
        }
        polygons[polygonIndex].addPoint(one1, five1);
        numberOfCurrentPointInCurrentPolygon++;
        if (numberOfCurrentPointInCurrentPolygon >= pointsInPolygon[polygonIndex]) {
          polygonIndex++;
          numberOfCurrentPointInCurrentPolygon = 0;
        }
        polygons[polygonIndex].addPoint(two1, six1);
        numberOfCurrentPointInCurrentPolygon++;
        if (numberOfCurrentPointInCurrentPolygon >= pointsInPolygon[polygonIndex]) {
          polygonIndex++;
          numberOfCurrentPointInCurrentPolygon = 0;
        }
        polygons[polygonIndex].addPoint(three1, seven1);
        break;
    }
  }


  /**
   * Starting from the identity means any element the flags leave out keeps its identity value.
   */
  static public void readMatrix(DataInput input, HMatrix value) throws IOException {
    value.loadIdentity();
    byte type = input.readByte();

    // An identity flag reads nothing more, not even a translation.
    if ((type & FLAG_IDENTITY) != 0) return;
    // A single scale fills the diagonal; with the 2D flag, element (2,2) stays at 1.
    if (((type & FLAG_UNIFORM) != 0)) {
      double one = input.readDouble();
      value.setElement(0, 0, one);
      value.setElement(1, 1, one);
      if ((type & FLAG_2D) == 0) value.setElement(2, 2, one);
    }
    else {
      if ((type & FLAG_DIAGONAL) != 0) {
        value.setElement(0, 0, input.readDouble());
        value.setElement(1, 1, input.readDouble());
        if ((type & FLAG_2D) == 0) value.setElement(2, 2, input.readDouble());
      }
      else {
        // Reads the upper-left 2x2 first, then for 3D the third row followed by (0,2) and (1,2);
        // the writer must use this same order.
        if ((type & FLAG_FULL) != 0) {
          value.setElement(0, 0, input.readDouble());
          value.setElement(0, 1, input.readDouble());

          value.setElement(1, 0, input.readDouble());
          value.setElement(1, 1, input.readDouble());

          if ((type & FLAG_2D) == 0) {
            value.setElement(2, 0, input.readDouble());
            value.setElement(2, 1, input.readDouble());
            value.setElement(2, 2, input.readDouble());
            value.setElement(0, 2, input.readDouble());
            value.setElement(1, 2, input.readDouble());
          }
        }
      }
    }
    // The translation comes after whichever linear part was present and fills column 3.
    if ((type & FLAG_TRANSLATION) != 0) {
      value.setElement(0, 3, input.readDouble());
      value.setElement(1, 3, input.readDouble());
      if ((type & FLAG_2D) == 0) value.setElement(2, 3, input.readDouble());
    }
  }

}
