package com.melsanor.meta.dib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class encapsulates the BITMAPINFOHEADER structure found in DIB bitmaps.
 */
public class DibHeader
{
   // Color storage options.
   /** The dib colors are in RGBQUAD format. */
   public static final int DIB_RGB_COLORS = 0;

   /** The dib colors are 16-bit hardware-dependent indices into the palette. */
   public static final int DIB_PAL_COLORS = 1;

   // Bit depth allowed.
   /** Allowed number of bits in each pixel. */
   public static final int BITS_4 = 4;
   
   /** Allowed number of bits in each pixel. */
   public static final int BITS_8 = 8;
   
   /** Allowed number of bits in each pixel. */
   public static final int BITS_16 = 16;
   
   /** Allowed number of bits in each pixel. */
   public static final int BITS_24 = 24;
   
   /** Allowed number of bits in each pixel. */
   public static final int BITS_32 = 32;
   
   // Known compression methods.
   /** The image has no compression */
   public static final int COMPRESSION_RGB = 0;
   
   /** The image has compression */
   public static final int COMPRESSION_RLE8 = 1;
   
   /** The image has compression */
   public static final int COMPRESSION_RLE4 = 2;
   
   /** The image has compression */
   public static final int COMPRESSION_BITFIELDS = 3;
   
   /** The image has compression */
   public static final int COMPRESSION_JPEG = 4;
   
   /** The image has compression */
   public static final int COMPRESSION_PNG = 5;
   
   public static final int ROWS_UNUSED_11 = 11;
   
   public static final int ROWS_UNUSED_12 = 12;
   
   public static final int ROWS_UNUSED_13 = 13;

   /** The width. */
   public int imageWidth = 0;
   
   /** The height. */
   public int imageHeight = 0;

   /** The number of planes to create. */
   public short planeCount = 0;

   /** The number of bits per pixel. */
   public short bitsPerPixel = 0;

   /** The type of compression algorithm to apply. */
   public int compression = COMPRESSION_RGB;

   /** The number of bytes in the image, 0 if value not supplied. */
   public int imageSize = 0;

   /**
    * Suggested horizontal resolution in pixels per meter, 0 if value not
    * supplied.
    */
   public int horizontalResolution = 0;

   /**
    * Suggested vertical resolution in pixels per meter, 0 if value not
    * supplied.
    */
   public int verticalResolution = 0;

   /**
    * The number of table color entries used by the image, 0 if value not
    * supplied.
    */
   public int colorsUsed = 0;

   /**
    * The number of "important" table color entries in the image, 0 if value
    * not supplied.
    */
   public int importantColors = 0;
   
   /** True if the rows are top-down. */
   public boolean topDown = false;

   /**
    * The size of the header in bytes.
    */
   public static final int HEADER_SIZE = 40;

   /**
    * Reads the header from an input stream.
    * 
    * @param in
    *           the input stream
    * @throws IOException
    *            if the stream cannot process the read
    */
   public void read(DataInput in) throws IOException
   {
      // The first field is the header's own length; only the 40-byte layout is accepted, so longer
      // header variants are rejected here.
      int i = in.readInt();
      if (i != HEADER_SIZE)
         throw new IOException("Bad header size = " + i);
      imageWidth = in.readInt();
      imageHeight = in.readInt();
      // The two short fields keep the field order of the 40-byte layout; reading them as ints
      // would shift every later field.
      planeCount = in.readShort();
      bitsPerPixel = in.readShort();
      compression = in.readInt();
      imageSize = in.readInt();
      horizontalResolution = in.readInt();
      verticalResolution = in.readInt();
      colorsUsed = in.readInt();
      importantColors = in.readInt();
      // a negative height marks a top-down DIB
      if (imageHeight < 0)
      {
         this.topDown = true;
         // After this the height is always non-negative and the orientation lives only in topDown.
         // A height of Integer.MIN_VALUE stays negative, because Math.abs overflows for it.
         imageHeight = Math.abs(imageHeight);
      }
   }
   
   /**
    * Writes the header to an output stream.
    * 
    * @param out the output stream
    * @throws IOException if the stream cannot process the write
    */
   public void write(DataOutput out) throws IOException
   {
      // The original sign of the height is restored from topDown, so a top-down header that has
      // been read writes back with a negative height.
      out.writeInt(HEADER_SIZE);
      out.writeInt(imageWidth);
      out.writeInt(topDown && imageHeight > 0 ? -imageHeight : imageHeight);
      out.writeShort(planeCount);
      out.writeShort(bitsPerPixel);
      out.writeInt(compression);
      out.writeInt(imageSize);
      out.writeInt(horizontalResolution);
      out.writeInt(verticalResolution);
      out.writeInt(colorsUsed);
      out.writeInt(importantColors);
   }

   /**
    * Returns a string representation.
    */
   @Override
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      // HEADER_SIZE is the constant, not the size that was read, because read rejects any other
      // value.
      sb.append("Header size = " + HEADER_SIZE);
      sb.append(", Image width = " + imageWidth);
      sb.append(", Image height = " + imageHeight);
      sb.append(", Num planes  = " + planeCount);
      sb.append(", bpp = " + bitsPerPixel);
      sb.append(", comp = " + compression);
      sb.append(", size = " + imageSize);
      sb.append(", hor res = " + horizontalResolution);
      sb.append(", ver res = " + verticalResolution);
      sb.append(", col used = " + colorsUsed);
      sb.append(", sig cols = " + importantColors);
      sb.append(", DIB is " + (topDown ? "top-down" : "bottom-up"));
      return sb.toString();
   }

   /**
    * Returns the compression mode name.
    * @param value the mode value to look up
    * @return the name of the mode.
    */
   public String compressionName(int value)
   {
      // Values outside the six known compression constants give "unrecognized" rather than an
      // exception.
      String rv = "unrecognized";
      switch (value)
      {
         case COMPRESSION_RGB :
            rv = "BI_RGB";
            break;
         case COMPRESSION_RLE8:
            rv = "BI_RLE8";
            break;
         case COMPRESSION_RLE4 :
            rv = "BI_RLE4";
            break;
         case COMPRESSION_BITFIELDS :
            rv = "BI_BITFIELDS";
            break;
         case COMPRESSION_JPEG:
            rv = "BI_JPEG";
            break;
         case COMPRESSION_PNG:
            rv = "BI_PNG";
            break;
      }
      return rv;
   }

}
