/*
 * Constant values that the format readers take in by implementing this interface. They cover the
 * header magic number and signature bytes, the table of version codes and the indexes into it, and
 * fixed string lengths for titles and descriptions. The rest are numeric codes for keys, flags and
 * modes. Nothing here holds state.
 */
package com.melsanor.markupbean.convert;

public interface FileConstants {

  public static final int TITLE_LENGTH = 12;

  public static final int DESCRIPTION_LENGTH = 24;

  public static final boolean DEFAULT_TRUE_FLAG = true;

  public static final boolean DEFAULT_FALSE_FLAG = false;

  /**
   * The hex literal has its top bit set, so as an int it is negative; FileHeader compares it with
   * the first int read from the file.
   */
  public static final int MAGIC_NUMBER = 0x940413AD;

  /**
   * FileHeader compares this byte by byte when the info section does not start right after the
   * section offsets; on a match, an extra-section count and that many offsets follow.
   */
  public static final byte[] FILE_SIGNATURE = { 'C', 'S', 'I', 'E', 'X', 'T', 'R', 'A' };

  public static final String FORMAT_TAG = "AV17_2";

  /**
   * The KIND_* values index VERSION_CODES and also serve as the version number that other code
   * compares with >=, so their order matters.
   */
  public static final int KIND_ZERO = 0;

  public static final int KIND_ONE = 1;

  public static final int KIND_TWO = 2;

  public static final int KIND_THREE = 3;

  public static final int KIND_FOUR = 4;

  public static final int KIND_FIVE = 5;

  /**
   * FileHeader accepts only the entries at KIND_THREE, KIND_FOUR and KIND_FIVE; any other code
   * read from the file is rejected.
   */
  public static final int[] VERSION_CODES = new int[] { 0x00000000, 0x000c0002, 0x00120201, 0x00150001, 0x00190003,
      0x00210000 };

  /**
   * Zero ends an entity's attribute list, and as an entity type it marks an invalid record.
   */
  public static final short SHORT_ZERO = 0x00;

  public static final short SHORT_TWO = 0x02;

  public static final short SHORT_THREE = 0x03;

  public static final short SHORT_FOUR = 0x04;

  public static final short SHORT_FIVE = 0x05;

  public static final short SHORT_SIX = 0x06;

  public static final short SHORT_SEVEN = 0x07;

  public static final short SHORT_EIGHT = 0x08;

  public static final short SHORT_NINE = 0x09;

  public static final short SHORT_TEN = 0x0A;

  public static final short SHORT_ELEVEN = 0x0B;

  public static final short SHORT_TWELVE = 0x0C;

  public static final short SHORT_THIRTEEN = 0x0D;

  public static final short SHORT_FOURTEEN = 0x0E;

  public static final short SHORT_FIFTEEN = 0x0F;

  public static final short SHORT_SEVENTEEN = 0x11;

  public static final short SHORT_TWENTY_FIVE = 0x19;

  /**
   * These are single-bit values, and FLAG_2048 still fits in a short.
   */
  public static final short FLAG_EIGHT = 8;

  public static final short SHORT_SIXTEEN = 16;

  public static final short FLAG_32 = 32;

  public static final short FLAG_64 = 64;

  public static final short FLAG_128 = 128;

  public static final short FLAG_256 = 256;

  public static final short FLAG_512 = 512;

  public static final short FLAG_1024 = 1024;

  public static final short FLAG_2048 = 2048;

  public static final int OPTION_TWO = 2;

  public static final int OPTION_32 = 32;

  public static final int DEBUG_LEVEL = 50;

  /**
   * MODE_ZERO through MODE_TWENTY_FIVE have the same values as the attribute keys that
   * readAttributes switches on, including the gap at 15.
   */
  public static final short MODE_ZERO = 0;

  public static final short MODE_ONE = 1;

  public static final short MODE_TWO = 2;

  public static final short MODE_THREE = 3;

  public static final short MODE_FOUR = 4;

  public static final short MODE_FIVE = 5;

  public static final short MODE_SIX = 6;

  public static final short MODE_SEVEN = 7;

  public static final short MODE_EIGHT = 8;

  public static final short MODE_NINE = 9;

  public static final short MODE_TEN = 10;

  public static final short MODE_ELEVEN = 11;

  public static final short MODE_TWELVE = 12;

  public static final short MODE_THIRTEEN = 13;

  public static final short MODE_FOURTEEN = 14;

  public static final short MODE_SIXTEEN = 16;

  public static final short MODE_SEVENTEEN = 17;

  public static final short MODE_EIGHTEEN = 18;

  public static final short MODE_NINETEEN = 19;

  public static final short MODE_TWENTY = 20;

  public static final short MODE_TWENTY_ONE = 21;

  public static final short MODE_TWENTY_TWO = 22;

  public static final short MODE_TWENTY_THREE = 23;

  public static final short MODE_TWENTY_FOUR = 24;

  public static final short MODE_TWENTY_FIVE = 25;

  /**
   * This is 32767, the largest positive short.
   */
  public static final short MAX_SHORT_CODE = Short.MAX_VALUE;

  public static final short STATE_ZERO = 0;

  public static final short STATE_ONE = 1;

  public static final short STATE_TWO = 2;

  public static final int BIT_ONE = 1;

  public static final int BIT_TWO = 2;

  public static final int BIT_FOUR = 4;

  public static final int BIT_EIGHT = 8;

  public static final int BIT_SIXTEEN = 16;

  public static final int BIT_THIRTY_TWO = 32;

  /**
   * Masks the low six bits; for example, 200 & 63 = 8.
   */
  public static final int BIT_MASK_63 = 63;

  public static final short TYPE_100 = 100;

  public static final short TYPE_101 = 101;

  public static final short TYPE_102 = 102;

  public static final short TYPE_103 = 103;

  public static final short TYPE_104 = 104;

  public static final short TYPE_105 = 105;

  public static final short TYPE_106 = 106;

  public static final short TYPE_107 = 107;

  public static final short TYPE_108 = 108;

  public static final short TYPE_109 = 109;

  public static final short TYPE_110 = 110;

  public static final short TYPE_111 = 111;

  public static final int SLOT_ZERO = 0;

  public static final int SLOT_ONE = 1;

  public static final int PLANE_ZERO = 0;

  public static final int PLANE_ONE = 1;

  public static final int PLANE_TWO = 2;

}
