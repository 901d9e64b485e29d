/*
 * Holds a fill description that is one of four variants picked by a type code: a solid color, a
 * pattern with foreground and background colors, a zlib-compressed bitmap, or an extended solid
 * color with an extra int. All four nested settings objects exist at once. Read, write and load
 * each begin with the 16-bit type and then handle only the matching object, so the other three
 * keep whatever they held before. Colors are carried as SpecialColor pairs: a 32-bit int with
 * alpha in the top byte, plus a special-type byte. The bitmap is decoded lazily on the first
 * getDib call.
 */
package com.melsanor.cmf.model;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.dib.DibImage;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * This class encapsulates the attributes of FillSetting.
 * 
 */
public class FillSetting extends ModelRecord
{
   private static final boolean VERBOSE = false;

   private static final int DEFAULT_TYPE = 0;

   /**
   The symbolic constants representing the fill setting types.
   */
   public static final int SOLID_FILL = 0, PATTERN_FILL = 1,
                           BITMAP_FILL = 2, EXTENDED_FILL = 3;

   /**
    * setFillType keeps this in 0..3, but read and load assign the raw short directly. A value
    * outside that range therefore stays here and falls to the default branch of every switch on
    * it.
    */
   protected int fillType;

   /**
    * Each variant object is created up front and is never replaced. The type decides which one is
    * in effect, and getColorSettings chooses between solidSettings and extendedSettings.
    */
   private SolidFill solidSettings = new SolidFill();
   private PatternFill patternSettings = new PatternFill();
   private BitmapFill bitmapSettings = new BitmapFill();
   private ExtendedFill extendedSettings = new ExtendedFill();

   /**
   Gets the fill setting type.
   @return The fill type of the geometry
   */
   public int getFillType()
   {
      return fillType;
   }
   
   /**
   Sets the fill setting type.
   @param type The fill setting type of the geometry.
   */
   protected void setFillType(int type)
   {
      // Only the four type constants are accepted; any other value throws IllegalArgumentException
      // and leaves fillType unchanged.
      switch (type)
      {
         case SOLID_FILL:
         case PATTERN_FILL:
         case BITMAP_FILL:
         case EXTENDED_FILL:
            this.fillType = type;
             break;
         default:
            throw new IllegalArgumentException("bad fill type value is " + type);
      }
   }

   /**
   Tells whether this fill setting defines a simple color only.
   @return true if this fill setting is a simple or extended fill type.
   */
   public boolean hasSolidColor()
   {
      // Extended fills count as solid color because ExtendedFill is a SolidFill, and
      // getColorSettings returns it for that type.
      return (getFillType() == SOLID_FILL || getFillType() == EXTENDED_FILL);
   }

   /**
   Tells whether this fill setting defines a pattern.
   @return TRUE if it points to a pattern definition, FALSE otherwise.
   */
   public boolean isPattern()
   {
      return getFillType() == PATTERN_FILL;
   }

   /**
   Returns whether this fill setting defines a bitmap.
   @return TRUE if it points to a bitmap definition, FALSE otherwise.
   */
   public boolean isBitmap()
   {
      return getFillType() == BITMAP_FILL;
   }

   /**
   Returns whether this fill setting contains extended fill information.
   @return TRUE if it is an extended fill, FALSE otherwise.
   */
   public boolean isExtended()
   {
      return getFillType() == EXTENDED_FILL;
   }

   /**
    * Returns extendedSettings for EXTENDED_FILL and solidSettings for every other type, including
    * pattern and bitmap. Callers should check hasSolidColor first to be sure the color is the one
    * in effect.
    */
   public SolidFill getColorSettings()
   {
      SolidFill rval;
      if (isExtended())
         rval = getExtendedSettings();
      else
         rval = solidSettings;
      return rval;
   }

   public PatternFill getPatternSettings()
   {
      return patternSettings;
   }

   protected void setPatternStyle(int v)
   {
      getPatternSettings().setStyle(v);
   }

   protected void setPatternFlagA(boolean v)
   {
      getPatternSettings().setFlagA(v);
   }

   protected void setPatternFlagB(boolean v)
   {
      getPatternSettings().setFlagB(v);
   }

   public BitmapFill getBitmapSettings()
   {
      return bitmapSettings;
   }

   public ExtendedFill getExtendedSettings()
   {
      return extendedSettings;
   }

   /**
   Returns true if the fill has any non-empty part.
   */
   public boolean hasFill()
   {
      boolean rval = true;
      // An unknown type matches no case and keeps the initial true. A bitmap fill always gives
      // true, since BitmapFill.isValid returns true.
      switch (getFillType())
      {
         case SOLID_FILL:
         case EXTENDED_FILL:
            // A color counts as a fill unless its alpha byte is 0 and it has no special type. For
            // example, 0x00FF0000 as a plain color gives false, while the same value with type
            // BY_LAYER gives true.
            rval = getColorSettings().isColored();
            break;
         case PATTERN_FILL:
            rval = getPatternSettings().hasColors();
            break;
         case BITMAP_FILL:
            rval = getBitmapSettings().isValid();
            break;
      }
      return rval;
   }

   /**
    Create a default FillSetting.
    */
   public static FillSetting createDefault()
   {
      // Type 0 is SOLID_FILL, so getColorSettings resolves to solidSettings, which reset sets to
      // plain color 0. That color is fully transparent, so hasFill on the result returns false.
      FillSetting rval = new FillSetting();
      rval.setFillType(DEFAULT_TYPE);
      rval.getColorSettings().reset();
      return rval;
   }

   /**
   Reads the object from a DataInput stream.
   @param in Stream to read the object from.
   @throws IOException Error reading from the stream.
   */
   @Override
   void read(DataInput in) throws IOException
   {
      // 16-bit type identifier
      fillType = in.readShort();
      // 0:  SolidFill
      // 1:  PatternFill
      // 2:  BitmapFill
      // 3:  ExtendedFill

      switch (fillType)
      {
         case SOLID_FILL:
             // With the type already set to SOLID_FILL, getColorSettings resolves to
             // solidSettings, so this fills the plain solid object.
             getColorSettings().readFields(in);
             break;
         case PATTERN_FILL:
             getPatternSettings().readFields(in);
             break;
         case BITMAP_FILL:
             // The bitmap branch expects the packed layout, which has two extra leading ints that
             // readPacked skips. load and write use the plain length-prefixed layout instead.
             getBitmapSettings().readPacked(in);
             break;
         case EXTENDED_FILL:
             getExtendedSettings().readFields(in);
             break;
         default:
             // An unknown type is reported but not thrown. Nothing more is consumed after the type
             // short, and fillType keeps the unknown value.
             Messages.error("FillSetting.read:  invalid fill type read!");
             break;
      }
   }

   /**
   Save this object to a data output stream object.
   @param out -- The stream object to save to.
   */
   @Override
   public void write(DataOutput out) throws IOException
   {
      // Writes the low 16 bits of the type, then that variant's bytes. For example, solid adds 5
      // bytes (color int plus type byte) and extended adds 9.
      out.writeShort(fillType);
      // 0:  SolidFill
      // 1:  PatternFill
      // 2:  BitmapFill
      // 3:  ExtendedFill

      switch (fillType)
      {
         case SOLID_FILL:
            getColorSettings().write(out);
            break;
         case PATTERN_FILL:
            getPatternSettings().write(out);
            break;
         case BITMAP_FILL:
            // Emits the length-prefixed layout that BitmapFill.load reads, not the packed one that
            // read expects.
            getBitmapSettings().write(out);
            break;
         case EXTENDED_FILL:
            getExtendedSettings().write(out);
            break;
         default:
            // For an unknown type nothing follows, so the record is just the two type bytes.
            Messages.error("FillSetting.save:  invalid fill type!");
            break;
      }
   }

   /**
   Load this object from an data input stream
   @param in The data input stream object to use.
   @throws IOException Error reading from the stream.
   */
   @Override
   public void load(DataInput in) throws IOException
   {
      // Same dispatch as read except the bitmap branch, which reads the plain layout that write
      // produces.
      fillType = in.readShort();
      switch (fillType)
      {
         case SOLID_FILL:
            getColorSettings().load(in);
            break;
         case PATTERN_FILL:
            getPatternSettings().load(in);
            break;
         case BITMAP_FILL:
            getBitmapSettings().load(in);
            break;
         case EXTENDED_FILL:
            getExtendedSettings().load(in);
            break;
         default:
            Messages.error("FillSetting.load:  invalid fill type!");
            break;
      }
   }

   public static int getNoValue()
   {
      // Returns the fixed marker -1.
      return -1;
   }

   /**
   Special colors.
   */
   public static class SpecialColor
   {
      /**
      Symbolic constant representing the special color types.
      */
      public static final int
         DEFAULT_TYPE = 0, NONE_TYPE = 0, USE_BACKGROUND  = 1,
         ALTERNATE_WHITE = 2, ALTERNATE_BLACK = 3,
         BY_LAYER = 4, BY_BLOCK = 5;

      /**
       * Alpha sits in bits 24-31 and RGB in the low 24 bits, which is how getAlpha, isOpaque and
       * getIndex read this value.
       */
      private int color;
      /**
       * DEFAULT_TYPE and NONE_TYPE share the value 0, so a default-constructed color is a plain
       * RGB color.
       */
      private int specialType = DEFAULT_TYPE;

      public SpecialColor()
      {
         this(0);
      }

      public SpecialColor(int rgb)
      {
         this(rgb, NONE_TYPE);
      }

      public SpecialColor(int rgb, int specialType)
      {
         this.color = rgb;
         this.specialType = specialType;
      }

      public int getColor()
      {
         return color;
      }

      public void setColor(int v)
      {
         color = v;
      }

      public byte getAlpha()
      {
         // A special color reports full opacity as (byte)255, which is -1 as a signed byte.
         // Otherwise this returns the top byte; for example, 0x80FF0000 gives (byte)0x80.
         return isSpecial() ? (byte)255 : (byte)((color>>24)&0xff);
      }

      public boolean isOpaque()
      {
         // A special color is always opaque and never transparent. A plain color is opaque only at
         // alpha 0xFF and transparent only at alpha 0, so a half-transparent plain color is
         // neither.
         return isSpecial() || (color&0xff000000) == 0xff000000;
      }

      public boolean isTransparent()
      {
         return !isSpecial() && (color&0xff000000) == 0;
      }

      public boolean isSpecial()
      {
         return specialType != NONE_TYPE;
      }

      public int getSpecialType()
      {
         return specialType;
      }

      public void setSpecialType(int v)
      {
         specialType = v;
      }

      public boolean isByLayer()
      {
         return specialType == BY_LAYER;
      }

      public int getIndex()
      {
         // Every case overwrites this start value. Plain colors map to their 24-bit RGB; for
         // example, 0x12345678 gives 0x345678. The special types map to -2 through -6.
         int v = -4;
         switch(getSpecialType())
         {
            case FillSetting.SpecialColor.NONE_TYPE:
               // Only a color of exactly 0 maps to -1. Opaque black, 0xFF000000, is nonzero and
               // maps to RGB 0.
               v = getColor() == 0 ? -1 : (getColor()&0xffffff);
               break;
            case FillSetting.SpecialColor.USE_BACKGROUND:
               v = -2;
               break;
            case FillSetting.SpecialColor.ALTERNATE_WHITE:
               v = -3;
               break;
            case FillSetting.SpecialColor.ALTERNATE_BLACK:
               v = -4;
               break;
            case FillSetting.SpecialColor.BY_LAYER:
               v = -5;
               break;
            case FillSetting.SpecialColor.BY_BLOCK:
               v = -6;
               break;
            default:
               v = -1;
               // Unknown types are reported and then mapped to -1, the same result as a plain
               // color of 0.
               Messages.error("Unknown special color: "+getSpecialType());
               break;
         }
         return v;
      }

      @Override
      public String toString()
      {
         // Types outside 0..5 keep this text.
         String str = "unknown type";
         switch(specialType)
         {
            case SpecialColor.NONE_TYPE:
               str = "SPECIAL_COLOR_NONE" +" (" +Integer.toHexString(color) +") "; //RGB;
               break;
            case SpecialColor.USE_BACKGROUND:
               str = "SPECIAL_COLOR_USE_BACKGROUND";
               break;
            case SpecialColor.ALTERNATE_WHITE:
               str = "SPECIAL_COLOR_ALTERNATE_WHITE";
               break;
            case SpecialColor.ALTERNATE_BLACK:
               str = "SPECIAL_COLOR_ALTERNATE_BLACK";
               break;
            case SpecialColor.BY_LAYER:
               str = "SPECIAL_COLOR_BY_LAYER";
               break;
            case SpecialColor.BY_BLOCK:
               str = "SPECIAL_COLOR_BY_BLOCK";
               break;
         }
         return str;
      }
   }

   public static class SolidFill
   {
      /**
       * setColor replaces this by reference, so the passed SpecialColor is shared with the caller
       * rather than copied.
       */
      private SpecialColor color = new SpecialColor();

      public void setColor(SpecialColor c)
      {
         color = c;
      }

      public SpecialColor getColor()
      {
         return color;
      }

      public boolean isColored()
      {
         return !color.isTransparent();
      }

      public boolean isByLayer()
      {
         return color.isByLayer();
      }

      public int getRgb()
      {
         return color.getColor();
      }

      public byte getAlpha()
      {
         return color.getAlpha();
      }

      public int getIndex()
      {
         return color.getIndex();
      }

      protected void reset()
      {
         // Resets to plain color 0, whose alpha of 0 makes isColored return false.
         color.setSpecialType(SpecialColor.NONE_TYPE);
         color.setColor(0);
      }

      public void write(DataOutput out) throws IOException
      {
         // RGBA color value
         out.writeInt(color.getColor());
         // Special color type (1 byte), see SpecialColor
         out.writeByte(color.getSpecialType());
      }

      void readFields(DataInput in) throws IOException
      {
         // Both values go into locals before either is applied, so a failure on the type byte
         // leaves the current color untouched. The type is unsigned (0..255), so values above 5
         // are stored as read and later reach getIndex as unknown.
         int tempColor = in.readInt();
         int tempType = in.readUnsignedByte();
         color.setColor(tempColor);
         color.setSpecialType(tempType);
      }

      /**
       * Calls readFields, which ExtendedFill overrides, so for an ExtendedFill this also reads the
       * extra int.
       */
      public void load(DataInput in) throws IOException
      {
         readFields(in);
      }
   }

   public static class ExtendedFill extends SolidFill
   {
      /**
       * Written after the color int and type byte, making an extended record 9 bytes; within this
       * class only readFields assigns it.
       */
      private int extraValue = 0;

      public int getExtraValue()
      {
         return extraValue;
      }

      @Override
      public void write(DataOutput out) throws IOException
      {
         super.write(out);
         out.writeInt(extraValue);
      }

      @Override
      void readFields(DataInput in) throws IOException
      {
         super.readFields(in);
         extraValue = in.readInt();
      }

      @Override
      public void load(DataInput in) throws IOException
      {
         readFields(in);
      }
   }

   /**
   Pattern settings.
   */
   public static class PatternFill
   {
      /**
       * setStyle accepts only these nine values.
       */
      public static final int
         PATTERN_STYLE_0 = 0, PATTERN_STYLE_1 = 1, PATTERN_STYLE_2 = 2,
         PATTERN_STYLE_3 = 3, PATTERN_STYLE_4 = 4, PATTERN_STYLE_5 = 5,
         PATTERN_STYLE_6 = 6, PATTERN_STYLE_7 = 7, PATTERN_STYLE_8 = 8;

      private int style = 0;
      /**
       * Stays null until readFields assigns it from the stream.
       */
      private PAN_CtlPoint origin;
      private SpecialColor 
         foreground = new SpecialColor(), background = new SpecialColor();
      private boolean flagA = false, flagB = false;

      public boolean hasColors()
      {
         // Special colors never count as transparent, so a pattern with a BY_LAYER foreground has
         // colors even when its RGB is 0.
         return !foreground.isTransparent() || !background.isTransparent();
      }

      public int getStyle()
      {
         return style;
      }

      protected void setStyle(int pStyle)
      {
         // Values outside 0..8 throw IllegalArgumentException and keep the previous style.
         switch (pStyle)
         {
            case PATTERN_STYLE_0:
            case PATTERN_STYLE_1:
            case PATTERN_STYLE_2:
            case PATTERN_STYLE_3:
            case PATTERN_STYLE_4:
            case PATTERN_STYLE_5:
            case PATTERN_STYLE_6:
            case PATTERN_STYLE_7:
            case PATTERN_STYLE_8:
                style = pStyle;
                break;
             default:
                throw new IllegalArgumentException("bad style type value is " + pStyle);
         }
      }

      public PAN_CtlPoint getOrigin()
      {
         return origin;
      }

      public int getForegroundRgb()
      {
         return foreground.getColor();
      }

      public SpecialColor getForeground()
      {
         return foreground;
      }

      public int getBackgroundRgb()
      {
         return background.getColor();
      }

      public SpecialColor getBackground()
      {
         return background;
      }

      public boolean isFlagA()
      {
         return flagA;
      }

      /**
       * @return true when the hatch lines are repeated at half the tile (flag A), giving twice as
       * many lines.
       */
      public boolean isDense()
      {
         return flagA;
      }

      /** @return true when the hatch lines are two pixels wide (flag B). */
      public boolean isWide()
      {
         return flagB;
      }

      protected void setFlagA(boolean mFlagA)
      {
         flagA = mFlagA;
      }

      public boolean isFlagB()
      {
         return flagB;
      }

      protected void setFlagB(boolean mFlagB)
      {
         flagB = mFlagB;
      }

      public int getForegroundMode()
      {
         return foreground.getSpecialType();
      }

      public int getBackgroundMode()
      {
         return background.getSpecialType();
      }

      public int getForegroundValue()
      {
         return foreground.getIndex();
      }

      public int getBackgroundValue()
      {
         return background.getIndex();
      }

      public void write(DataOutput out) throws IOException
      {
         // 8-bit pattern style value (0 to 8)
         out.writeByte(style);
         // After the style byte, the layout is: origin; foreground int and type byte; background
         // int and type byte; then one byte per flag, written as 1 for true and 0 for false.
         com.melsanor.io.DataWriter.writeNullablePoint(out, origin);
         out.writeInt(foreground.getColor());
         // Special color type (1 byte), see SpecialColor
         out.writeByte(foreground.getSpecialType());
         out.writeInt(background.getColor());
         out.writeByte(background.getSpecialType());
         out.writeByte(flagA ? 1:0);
         out.writeByte(flagB ? 1:0);
      }

      void readFields(DataInput in) throws IOException
      {
         // readByte is signed and does not go through setStyle, so the stored style is the raw
         // byte; for example, 0xFF becomes -1.
         style = in.readByte();
         origin = com.melsanor.io.DataReader.readNullablePoint(in, origin);
         int tempColor = in.readInt();
         int tempType = in.readUnsignedByte();
         foreground.setColor(tempColor); 
         foreground.setSpecialType(tempType);
         tempColor = in.readInt();
         tempType = in.readUnsignedByte();
         background.setColor(tempColor);
         background.setSpecialType(tempType);
         byte b1 = in.readByte();
         // Only a byte of exactly 1 sets a flag; 2 or any other nonzero value reads as false.
         flagA = b1 == 1;
         b1 = in.readByte();
         flagB = b1 == 1;
      }

      public void load(DataInput in) throws IOException
      {
         readFields(in);
      }
   }

   /**
   Bitmap settings.
   */
   public static class BitmapFill
   {
      /**
       * Chunk size for copying bitmap bytes in and out through chunkBuffer.
       */
      private static final int BUFFER_SIZE = 512;
      /**
       * Holds the bytes from load or readPacked until getDib decodes them successfully, after
       * which it is set to null.
       */
      private byte[] compressedBytes = null;
      /**
       * Scratch buffer used by both write and readBytes, so each copy step moves at most 512
       * bytes.
       */
      private byte[] chunkBuffer = new byte[BUFFER_SIZE];

      public boolean isValid()
      {
         // Always true, so hasFill treats every bitmap fill as filled.
         return true;
      }

      private PAN_CtlPoint origin = null;
      private int flags = 0;
      /**
       * Cached decode result; readPacked and load clear it so the next getDib decodes the new
       * data.
       */
      private DibImage dib = null;

      public DibImage getDib(byte alphaKey)
      {
         // Decodes only on the first successful call. Later calls return the cached image and
         // ignore alphaKey.
         if (dib == null)
         {
            // Inflates the zlib data with a 1024-byte input buffer. This needs compressedBytes
            // from a prior load or readPacked.
            Inflater inflater = new Inflater();
            InflaterInputStream tmpInputStream
             = new InflaterInputStream(new ByteArrayInputStream(compressedBytes), inflater, 1024);
            dib = new DibImage();
            try
            {
               // With flags 0, alpha preservation is turned off before reading; the flags are
               // passed to the reader in every case.
               if (getFlags() == 0)
                  dib.setPreserveAlpha(false);
               dib.readWithAlphaKey(new ConvertedInputStream(tmpInputStream),
                  false, getFlags(), false, alphaKey);
               tmpInputStream.close();
               // The compressed copy is dropped only after a successful read. On failure it stays,
               // so a later call can decode again.
               compressedBytes = null;
            }
            catch (IOException e)
            {
               Messages.error("FillSetting.DIB.getDIB: error reading decompressed bitmap data:  "+e);
               // A failed decode caches nothing, so this call returns null.
               dib = null;
            }
            finally
            {
               // Ends the Inflater whether or not decoding succeeded, freeing its native zlib
               // memory. Closing an InflaterInputStream does not end an Inflater that was passed
               // in to it.
               inflater.end();
            }
         }
         return dib;
      }

      public PAN_CtlPoint getOrigin()
      {
         return origin;
      }

      public int getFlags()
      {
         return flags;
      }

      /**
       * Needs compressedBytes to be set, which means no getDib call since the last read or load;
       * otherwise the length read fails on null.
       */
      public void write(DataOutput out) throws IOException
      {
         // Length of the compressed bitmap data, followed by the data in chunks
         int len = compressedBytes.length;
         // Example: 1300 bytes go out after the 4-byte length as chunks of 512, 512 and 276.
         out.writeInt(len);
         for (int pos = 0; pos < len;)
         {
            // Each step copies the smaller of the buffer size and the bytes left.
            int size = chunkBuffer.length;
            int remaining = len - pos;
            if (remaining < size)
               size = remaining;
            System.arraycopy(compressedBytes, pos, chunkBuffer, 0, size);
            out.write(chunkBuffer, 0, size);
            pos += size;
         }

         // Bitmap origin
         com.melsanor.io.DataWriter.writeNullablePoint(out, origin);

         // Creation flags
         out.writeInt(flags);
      }

      void readPacked(DataInput in) throws IOException
      {
         // Packed layout: two ints that are skipped, then an int length and that many bytes.
         compressedBytes = readCompressed(in);

         // Bitmap origin
         origin = com.melsanor.io.DataReader.readNullablePoint(in, origin);

         // Creation flags
         flags = in.readInt();

         dib = null; //Don't leave previous in place
      }

      public void load(DataInput in) throws IOException
      {
         // Plain layout: an int length followed by that many bytes, the same as write emits.
         compressedBytes = readBytes(in, in.readInt());

         // Bitmap origin
         origin = com.melsanor.io.DataReader.readNullablePoint(in, origin);

         // Creation flags
         flags = in.readInt();

         dib = null; //Don't leave previous in place
      }

      private byte[] readCompressed(DataInput in) throws IOException
      {
         // two leading values are skipped, then the length-prefixed data follows
         in.readInt();
         in.readInt();

         // The length is the third int; a negative value makes readBytes throw.
         return readBytes(in, in.readInt());
      }

      private byte[] readBytes(DataInput in, int len) throws IOException
      {
         if (len < 0)
            throw new IOException("invalid bitmap data length: " + len);
         // Capacity starts at no more than 512 bytes and grows only as data arrives. A huge
         // declared length on a short stream therefore ends in an EOFException from readFully
         // instead of a large up-front allocation.
         ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, BUFFER_SIZE));
         for (int pos = 0; pos < len;)
         {
            // Example: len 1300 reads 512, then 512, then 276.
            int size = Math.min(chunkBuffer.length, len - pos);
            in.readFully(chunkBuffer, 0, size);
            buf.write(chunkBuffer, 0, size);
            pos += size;
         }
         return buf.toByteArray();
      }
   }
}
