/*
 * Holds one font glyph: three int identifiers, horizontal and vertical metrics, and an outline
 * made of an encoding byte, a byte buffer and an array of control points. readFrom and readFields
 * decode, and writeTo encodes, the same fixed order: the three ints, the metrics, then the
 * outline. The data and points arrays are kept across reads and reused when large enough, so
 * dataLength and pointCount, not the array lengths, give the valid counts. toPath hands these
 * buffers to PathBuilder.
 */
package com.melsanor.cmf.model;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.cmf.util.PathBuilder;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.io.DataReader;
import com.melsanor.io.DataWriter;
import com.melsanor.io.Persistable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class Glyph implements Persistable
{
   public static final int HORIZONTAL = 0;
   public static final int VERTICAL = 1;

   /**
    * Caps the first allocation for data and points, so a large declared size is only allocated as
    * the data actually arrives.
    */
   private static final int READ_CHUNK = 4096;

   private int fontType;
   private int fontIndex;
   private int glyphIndex;
   private boolean hasVertical;
   private double height;
   private double width;
   private double ascent;
   private double descent;
   private double horizontalPreSpacing;
   private double horizontalPostSpacing;
   private double horizontalAdvance;
   private double verticalAscent;
   private double verticalDescent;
   private double verticalPreSpacing;
   private double verticalPostSpacing;
   private double verticalAdvance;
   /**
    * Stored from a signed byte, so the value runs from -128 to 127; writePoints keeps its low 8
    * bits.
    */
   private int encoding;
   private int dataLength;
   /**
    * Can be longer than dataLength after a reuse; only the first dataLength bytes are valid.
    */
   private byte[] data;
   private int pointCount;
   /**
    * Entries past pointCount can still hold points from an earlier read.
    */
   private PAN_CtlPoint[] points;

   public final int getFontType()
   {
      return fontType;
   }

   public final int getFontIndex()
   {
      return fontIndex;
   }

   public final int getGlyphIndex()
   {
      return glyphIndex;
   }

   public final double getHeight()
   {
      return height;
   }

   public final double getWidth()
   {
      return width;
   }

   public final double getAscent()
   {
      return ascent;
   }

   public final double getDescent()
   {
      return descent;
   }

   public final double getHorizontalPreSpacing()
   {
      return horizontalPreSpacing;
   }

   public final double getHorizontalPostSpacing()
   {
      return horizontalPostSpacing;
   }

   public final double getHorizontalAdvance()
   {
      return horizontalAdvance;
   }

   public final double getVerticalAscent()
   {
      return verticalAscent;
   }

   public final double getVerticalDescent()
   {
      return verticalDescent;
   }

   public final double getVerticalPreSpacing()
   {
      return verticalPreSpacing;
   }

   public final double getVerticalPostSpacing()
   {
      return verticalPostSpacing;
   }

   public final double getVerticalAdvance()
   {
      return verticalAdvance;
   }

   public final int getEncoding()
   {
      return encoding;
   }

   public final int getCharCode()
   {
      // Passes the low byte of encoding to PathBuilder.toWindingRule and returns its result.
      return PathBuilder.toWindingRule((byte)encoding);
   }

   public final byte[] getData()
   {
      return data;
   }

   public final int getDataLength()
   {
      return dataLength;
   }

   public final PAN_CtlPoint[] getPoints()
   {
      return points;
   }

   public final int getPointCount()
   {
      return pointCount;
   }

   @Override
   public final void readFrom(DataInput in) throws IOException
   {
      readFields(in);
   }

   @Override
   public final void writeTo(DataOutput out) throws IOException
   {
      out.writeInt(fontType);
      out.writeInt(fontIndex);
      out.writeInt(glyphIndex);
      // Metrics
      writeMetrics(out);
      // Outline data
      writePoints(out);
   }

   public final void readFields(DataInput in) throws IOException
   {
      fontType = in.readInt();
      fontIndex = in.readInt();
      glyphIndex = in.readInt();
      // Metrics
      readMetrics(in);
      // Outline data
      readPoints(in);
   }

   private void readMetrics(DataInput in) throws IOException
   {
      // boolean hasVertical == 1 byte, true or false that this glyph has vertical too
      hasVertical = in.readByte() == 1;
      // The preceding flag byte means true only when it is exactly 1. Twelve doubles follow in
      // fixed order, 97 bytes with the flag, and writeMetrics must keep the same order.
      height = in.readDouble();
      width = in.readDouble();
      ascent = in.readDouble();
      descent = in.readDouble();
      horizontalPreSpacing = in.readDouble();
      horizontalPostSpacing = in.readDouble();
      horizontalAdvance = in.readDouble();
      verticalAscent = in.readDouble();
      verticalDescent = in.readDouble();
      verticalPreSpacing = in.readDouble();
      verticalPostSpacing = in.readDouble();
      verticalAdvance = in.readDouble();
   }

   private void writeMetrics(DataOutput out) throws IOException
   {
      // boolean hasVertical == 1 byte, true or false that this glyph has vertical too
      out.writeByte(hasVertical ? 1:0);
      out.writeDouble(height);
      out.writeDouble(width);
      out.writeDouble(ascent);
      out.writeDouble(descent);
      out.writeDouble(horizontalPreSpacing);
      out.writeDouble(horizontalPostSpacing);
      out.writeDouble(horizontalAdvance);
      out.writeDouble(verticalAscent);
      out.writeDouble(verticalDescent);
      out.writeDouble(verticalPreSpacing);
      out.writeDouble(verticalPostSpacing);
      out.writeDouble(verticalAdvance);
   }

   private void readPoints(DataInput in) throws IOException
   {
      // byte encoding
      encoding = in.readByte();
      // int dataLength
      dataLength = in.readInt();
      if (dataLength < 0)
         throw new IOException("invalid glyph data length: " + dataLength);
      // byte[] data
      if (data == null || data.length < dataLength)
      {
         // A new buffer is built only when there is none or it is too short; otherwise the
         // existing one is refilled in place. Example: dataLength 10000 reads 4096 bytes, grows to
         // 8192, reads 4096 more, grows to 10000 and reads the last 1808.
         byte[] grown = new byte[Math.min(dataLength, READ_CHUNK)];
         int pos = 0;
         while (pos < dataLength)
         {
            // Doubling is done in long to avoid int overflow, and the cap keeps the buffer no
            // longer than dataLength.
            if (pos == grown.length)
               grown = Arrays.copyOf(grown, (int)Math.min((long)dataLength, grown.length * 2L));
            int n = grown.length - pos;
            in.readFully(grown, pos, n);
            pos += n;
         }
         data = grown;
      }
      else
         in.readFully(data, 0, dataLength);
      // Points
      pointCount = in.readInt();
      // A negative count throws before any point is read.
      if (pointCount < 0)
         throw new IOException("invalid glyph point count: " + pointCount);
      // A new array is made only when there is none; an existing one is grown on demand in the
      // loop but never shrunk.
      if (points == null)
         points = new PAN_CtlPoint[Math.min(pointCount, READ_CHUNK)];
      for (int i = 0; i < pointCount; i++)
      {
         // Example: 5000 points from scratch start with 4096 slots, then at index 4096 grow to
         // min(5000, 8192) = 5000.
         if (i >= points.length)
            points = Arrays.copyOf(points, (int)Math.min((long)pointCount, Math.max(points.length * 2L, READ_CHUNK)));
         // The existing slot is passed to readPoint along with the stream.
         points[i] = DataReader.readPoint(in, points[i]);
      }
   }

   private void writePoints(DataOutput out) throws IOException
   {
      // byte encoding
      out.writeByte(encoding);
      // int dataLength
      out.writeInt(dataLength);
      // byte[] data
      out.write(data, 0, dataLength);
      // Points
      out.writeInt(pointCount);
      // Only the first pointCount entries are written, matching the count written just before.
      for (int i = 0; i < pointCount; i++)
      {
         DataWriter.writePoint(out, points[i]);
      }
   }

   public static int getNoValue()
   {
      return -1;
   }

   /**
   Builds the glyph outline as a path, using the given path.
   */
   public CGeneralPath toPath(CGeneralPath path)
   {
      // Passes the encoding as a signed byte along with dataLength, so only the valid prefix of
      // data is described.
      return PathBuilder.buildPath(path, (byte)encoding, data, dataLength, points);
   }

   @Override
   public String toString()
   {
      return "GLYPH : font type : " +fontType +" font index : " +fontIndex +" glyph index : " +glyphIndex
      +" has vertical : " +hasVertical +" height : " +height +" width : " +width
      +" hascent : " +ascent +" hdescent : " +descent +" hprespacing : " +horizontalPreSpacing
      +" hpostspacing : " +horizontalPostSpacing +" hadvance : " +horizontalAdvance
      +" vascent : " +verticalAscent +" vdescent : " +verticalDescent +" vprespacing : " +verticalPreSpacing
      +" vpostspacing : " +verticalPostSpacing +" vadvance : " +verticalAdvance
      ;
   }
}
