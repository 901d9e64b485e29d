/*
 * Reuses the parent's parsing but reads the string as charCount two-byte chars with
 * DataInput.readChar, which is big-endian, into a reusable array. The getters ignore the encoding
 * argument and return the stored chars, the charCount and the spacing values directly.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * EMF ExtTextOutW record: the string is read as UTF-16 characters.
 */
public class ExtTextOutWRecord extends ExtTextOutARecord {
  protected char[] wideChars = null;
  
  public ExtTextOutWRecord(RecordState2 ri) {
    super(ri);
  }

  @Override
  public int[] getDx(String encoding) {return outputDx;}
  @Override
  public char[] getChars(String encoding) {return wideChars;}
  @Override
  public int getDecodedLength(String encoding) {return this.getCharCount();}
  
  @Override
  protected int readRawBytes(DataInput in, int rawByteLength) throws IOException {
    // Returns twice the char count, so 5 chars give 10 bytes for the parent's offsetDx arithmetic.
    int actualBytes = (rawByteLength);
    int i;
    // The array only grows and may hold stale chars past getCharCount().
    if (wideChars == null || wideChars.length < actualBytes)
      wideChars = new char[actualBytes];
    for (i = 0; i < actualBytes; i++)
      wideChars[i] = in.readChar();
    return actualBytes * 2;
  }

  @Override public void accept(RecordVisitor v) throws InterruptedException {
    v.visit(this);
  }
  @Override
  protected String rawText() {return new String(wideChars, 0, this.getCharCount());}
  
  @Override
  public String toString() {
    return "EMF ExtTextOutW: " + describeFields();
  }
}
