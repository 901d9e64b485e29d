package com.melsanor.io;

public class Base64Codec
{
    static public final int DEFAULT_BUFFER_SIZE = 512;
    
    static public final int SKIP_MARKER = -1;
    /**
     * This has the same value as SKIP_MARKER. A char mapped to it is both invalid and skipped.
     */
    static public final int INVALID_MARKER = -1;
    static public final int PAD_MARKER = -2;
    
    static public final char PAD_CHAR = '=';

    /** hold the complete base64 Encoding map */
    static public final char[] ENCODE_TABLE = new char[64];
    
    /**
     * Map used for decoding during base64.
     * Each base64 digit is looked up in the table to find its 6 bit value.
     */
    static public final int[] DECODE_TABLE = new int[256];

    static public final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * The bytes use the platform default charset.
     */
    static public final byte[] LINE_SEPARATOR_BYTES = LINE_SEPARATOR.getBytes();
    
    static {

        // Encoding table
        //
        // Value Encoding  Value Encoding  Value Encoding  Value Encoding
        //    0 A            17 R            34 i            51 z
        //    1 B            18 S            35 j            52 0
        //    2 C            19 T            36 k            53 1
        //    3 D            20 U            37 l            54 2
        //    4 E            21 V            38 m            55 3
        //    5 F            22 W            39 n            56 4
        //    6 G            23 X            40 o            57 5
        //    7 H            24 Y            41 p            58 6
        //    8 I            25 Z            42 q            59 7
        //    9 J            26 a            43 r            60 8
        //   10 K            27 b            44 s            61 9
        //   11 L            28 c            45 t            62 +
        //   12 M            29 d            46 u            63 /
        //   13 N            30 e            47 v
        //   14 O            31 f            48 w         (pad) =
        //   15 P            32 g            49 x
        //   16 Q            33 h            50 y

        // fill the table with 'LATIN CAPITAL LETTER A' through 'LATIN CAPITAL LETTER Z'
        for (int c=0; c<=25; c++) {
            ENCODE_TABLE[c] = (char) ('A'+c);
        }

        // fill the table with 'LATIN SMALL LETTER A' through 'LATIN SMALL LETTER Z'
        for (int c=0; c<=25; c++) {
            ENCODE_TABLE[c+26] = (char) ('a'+c);
        }

        // fill the table with '0' through '9'
        for (int c=0; c<=9; c++) {
            // 48 is the character code of '0'.
            ENCODE_TABLE[c+52] = (char) (48+c);
        }

        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';


        // Define the base64 decoding table.
        // Non-base64 chars map to -1 and are skipped.
        //
        for (int i=0; i<DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = INVALID_MARKER;
        }

        // Filled after the invalid defaults so that the 64 digits override -1.
        for (int i=0; i<ENCODE_TABLE.length; i++) {
            DECODE_TABLE[ENCODE_TABLE[i]] = i; // forward look up value
        }
        // This runs after the digit loop. '=' is not in ENCODE_TABLE, so nothing overwrites it.
        DECODE_TABLE[PAD_CHAR] = PAD_MARKER; // return special -2 for pad in input.

    }


    /**
     * Encode 3 bytes into 4 base64 characters, written as bytes.
     * This method does not allocate memory.
     *
     * @param input      byte array containing the 3 bytes to be encoded.
     * @param out        byte array to hold the 4 encoded characters.
     * @param inoffset   offset of first byte of input to be encoded.
     * @param outoffset  offset of first byte in out to receive the encoded chars.
     */
    public static final void encode3to4(final byte[] input,
										final byte[] out,
										final int inoffset,
										final int outoffset)
    {
        int inp = inoffset;
        // The 3 bytes are masked to unsigned values and packed into 24 bits. For input bytes 0x4D
        // 0x61 0x6E, x is 0x4D616E, which encodes as "TWFu".
        int x = (((input[inp++]  & 0xff) << 16)|((input[inp++]  & 0xff) << 8)|(input[inp]  & 0xff));

        int outp = outoffset + 3; // BIG_ENDIAN, lowest 6 bits go to the last position
        // Each step takes the low 6 bits and then shifts them off. Four steps use up exactly 24
        // bits.
        out[outp--] = (byte) ENCODE_TABLE[x & 0x3f];
        x >>>= 6;
        out[outp--] = (byte) ENCODE_TABLE[x & 0x3f];
        x >>>= 6;
        out[outp--] = (byte) ENCODE_TABLE[x & 0x3f];
        x >>>= 6;
        out[outp] = (byte) ENCODE_TABLE[x & 0x3f];

    }
    
    /**
     * Encode 3 bytes into 4 base64 characters.
     * This method does not allocate memory.
     */
    public static final void encode3to4Chars(final byte[] input,
										     final char[] out,
										     final int inoffset,
										     final int outoffset)
    {
        int inp = inoffset;
        // This packs 24 bits the same way as encode3to4. The result differs only by writing chars.
        int x = (((input[inp++]  & 0xff) << 16)|((input[inp++]  & 0xff) << 8)|(input[inp]  & 0xff));

        int outp = outoffset + 3; // BIG_ENDIAN, lowest 6 bits go to the last position
        out[outp--] = ENCODE_TABLE[x & 0x3f];
        x >>>= 6;
        out[outp--] = ENCODE_TABLE[x & 0x3f];
        x >>>= 6;
        out[outp--] = ENCODE_TABLE[x & 0x3f];
        x >>>= 6;
        out[outp] = ENCODE_TABLE[x & 0x3f];

   }
    
    /** writes the low 24 bits of x as 3 big-endian bytes at outPos */
    static public final void writeInt24BigEndian(int x, byte[] outBuf, int outPos)
    {
        // The cast keeps only the low 8 bits. For 0x4D616E this writes 0x4D, 0x61, 0x6E.
        outBuf[outPos + 2] = (byte) x; // truncate highest 8 bits
        x >>>= 8;
        outBuf[outPos + 1] = (byte) x;
        x >>>= 8;
        outBuf[outPos + 0] = (byte) x;
    }
    
}
