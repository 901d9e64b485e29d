/*
 * Holds three ints that writeTo and readFrom persist in declaration order.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.io.Persistable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class IntTriple
  implements Persistable
{
  private int first;
  private int second;
  private int third;

  IntTriple()
  {
  }

  IntTriple(int first, int second, int third)
  {
    set(first, second, third);
  }

  final void set(int first, int second, int third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  int getFirst() {
    return this.first;
  }

  int getSecond() {
    return this.second;
  }

  int getThird() {
    return this.third;
  }

  @Override
  public void writeTo(DataOutput out)
    throws IOException
  {
    out.writeInt(this.first);
    out.writeInt(this.second);
    out.writeInt(this.third);
  }

  @Override
  public void readFrom(DataInput in)
    throws IOException
  {
    this.first = in.readInt();
    this.second = in.readInt();
    this.third = in.readInt();
  }

  public static int getByteSize() {
    // Three ints of 4 bytes each: 3 × 4 = 12, the bytes writeTo emits.
    return 12;
  }
}
