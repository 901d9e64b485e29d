/*
 * Reads and writes a settings record made of a 16-bit type, an array of doubles, an int of flag
 * bits and a double scale. The first read takes the array through DataReader.readDoubleArray.
 * Later reads take an int count and then that many doubles, reusing the array when it is large
 * enough. isEnabled tests only bit 0x01 of the flags.
 */
package com.melsanor.cmf.model;

import com.melsanor.io.DataReader;
import com.melsanor.io.DataWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class StyleSettings extends ModelRecord
{
   public static final int FLAG_BIT_1 = 0x01;
   public static final int FLAG_BIT_2 = 0x02;
   public static final int FLAG_BIT_4 = 0x04;
   public static final int FLAG_BIT_8 = 0x08;
   public static final int FLAG_BIT_16 = 0x10;
   public static final int FLAG_BIT_32 = 0x20;

   private static final int READ_CHUNK = 4096;

   /**
    * Set only by the int constructor; -1 otherwise.
    */
   private int id = -1;

   private int type;
   /**
    * Can be longer than count after a reused read; only the first count values are current.
    */
   private double[] values;
   private int count;
   private int flags;
   private double scale;

   public double getScale()
   {
      return scale;
   }

   public double[] getValues()
   {
      return values;
   }

   public int getCount()
   {
      return count;
   }

   StyleSettings()
   {
   }

   StyleSettings(int id)
   {
      this.id = id;
   }

   @Override
   void read(DataInput in) throws IOException
   {
      type = in.readShort();
      if (values == null)
      {
         values = DataReader.readDoubleArray(in);
         // On the first read count is the full array length, so both start in step.
         count = values.length;
      }
      else
      {
         // reuse the existing array when it is large enough
         count = in.readInt();
         if (count < 0)
            throw new IOException("invalid style value count: " + count);
         // An array that is already long enough is refilled in place and keeps its length.
         if (count > values.length)
         {
            // Example: count 5000 starts with 4096 slots and fills them, then grows to 5000 and
            // reads the last 904.
            double[] grown = new double[Math.min(count, READ_CHUNK)];
            int pos = 0;
            while (pos < count)
            {
               // Doubling is done in long to avoid int overflow, and the cap keeps the array no
               // longer than count.
               if (pos == grown.length)
                  grown = Arrays.copyOf(grown, (int)Math.min((long)count, grown.length * 2L));
               int n = grown.length - pos;
               DataReader.readDoubles(in, grown, pos, n);
               pos += n;
            }
            values = grown;
         }
         else
            DataReader.readDoubles(in, values, 0, count);
      }
      flags = in.readInt();
      scale = in.readDouble();
   }

   public boolean isEnabled()
   {
      return (flags&FLAG_BIT_1) != 0;
   }

   @Override
   public void write(DataOutput out) throws IOException
   {
      out.writeShort(type);
      // Writes only the first count values, and the layout must be what
      // DataReader.readDoubleArray expects on the first read.
      DataWriter.writeDoubles(out, values, 0, count);
      out.writeInt(flags);
      out.writeDouble(scale);
   }

   @Override
   public void load(DataInput in) throws IOException
   {
      read(in);
   }

   public static int getNoValue()
   {
      return -1;
   }
}
