/*
 * Reads and writes a fixed record of a short kind, a double value and an int count, always 14
 * bytes. read, write and load all use the same field order.
 */
package com.melsanor.cmf.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ValueSettings extends ModelRecord
{
   private int id = -1;

   private double value;
   private int count;
   private short kind;

   ValueSettings()
   {
   }

   ValueSettings(int id)
   {
      this.id = id;
   }

   public int getKind()
   {
      return kind;
   }

   public double getValue()
   {
      return value;
   }

   @Override
   void read(DataInput in) throws IOException
   {
      // readShort sign-extends, so kind ranges from -32768 to 32767.
      kind = in.readShort();
      value = in.readDouble();
      count = in.readInt();
   }

   @Override
   public void write(DataOutput out) throws IOException
   {
      out.writeShort(kind);
      out.writeDouble(value);
      out.writeInt(count);
   }

   @Override
   public void load(DataInput in) throws IOException
   {
      read(in);
   }

   /**
   Size in bytes of the serialized record (short, double, int).
   */
   public static int getSize()
   {
      return 14;
   }
}
