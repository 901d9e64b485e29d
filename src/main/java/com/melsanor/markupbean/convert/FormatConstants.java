/*
 * Shared constants for the markup file format. HeaderReader and ConvertedSettings implement this
 * interface to use the names unqualified, and interface fields are implicitly public, static and
 * final whatever modifiers are written.
 */
package com.melsanor.markupbean.convert;

// ;
// ; This file contains constants related to the markup file format

public interface FormatConstants {

    // Sizes for the settings structures
    static final int TITLE_LENGTH = 12;
    /**
     * Along with TITLE_LENGTH, passed to readStringList as the fixed byte length of each string.
     * That length is used only when the header version is below 3; from version 3 on, each length
     * is read from the stream.
     */
    static final int DESCRIPTION_LENGTH = 24;

    /**
     * FLAG_SET is passed as the nullTerminate argument of readStringList for titles and
     * descriptions, which hands it on to StringDecoder.decode.
     */
    static final boolean FLAG_SET = true;
    static final boolean FLAG_CLEAR = false;

    /**
     * readHeader compares the first int of the stream with this and throws IOException on any
     * other value.
     */
    static final int MAGIC_NUMBER = 0x940413AD;

    /**
     * readHeader compares eight bytes with these one by one when data sits between the offset
     * table and the info section; on a full match a table of extra offsets follows.
     */
    static final byte EXTRA_SIGNATURE[] = {0x43, 0x53, 0x49, 0x45,
					   0x58, 0x54, 0x52, 0x41};
    static final String VERSION_TAG = "AV17_2";

    static final int     SELECTOR_NONE        = 0;
    static final int     SELECTOR_ONE         = 1;
    static final int     SELECTOR_TWO         = 2;
    static final int     SELECTOR_THREE       = 3;
    static final int     SELECTOR_FOUR        = 4;
    static final int     SELECTOR_FIVE        = 5;
    /**
     * The array index equals the version number. readHeader matches only the entries at indices 3,
     * 4 and 5, setting version to that index, and rejects every other value.
     */
    static final int	VERSION_MAGIC_IDS [] = {
	0,     //; 0
	0x0c0002, //; 1
	0x120201, //; 2
	0x150001, //; 3
	0x190003, //; 4
	0x210000  //; 5
    };


    //; Header codes
    static final short CODE_0            =   0;
    /**
     * The numbering has gaps, for example no code for 1 or 16, so the values cannot be treated as
     * a dense index.
     */
    static final short CODE_2            =   2;
    static final short CODE_3            =   3;
    static final short CODE_4            =   4;
    static final short CODE_5            =   5;
    static final short CODE_6            =   6;
    static final short CODE_7            =   7;
    static final short CODE_8            =   8;
    static final short CODE_9            =   9;
    static final short CODE_10           =  10;
    static final short CODE_11           =  11;
    static final short CODE_12           =  12;
    static final short CODE_13           =  13;
    static final short CODE_14           =  14;
    static final short CODE_15           =  15;
    static final short CODE_17           =  17;
    static final short CODE_25           =  25;

    /**
     * Each mask is a distinct power of two from 8 to 2048, so they can be combined with OR and
     * tested one bit at a time.
     */
    static final short MASK_8             =  8;
    static final short MASK_16            = 16;
    static final short MASK_32            = 32;
    static final short MASK_64            = 64;
    static final short MASK_128           =128;
    static final short MASK_256           =256;
    static final short MASK_512           =512;
    static final short MASK_1024         =1024;
    static final short MASK_2048         =2048;


    static final int     COUNT_2         =    2;
    static final int     COUNT_32        =   32;
    static final int     COUNT_50        =   50;



    //; List kinds
    static final short KIND_0            =   0;
    static final short KIND_1            =   1;
    static final short KIND_2            =   2;
    static final short KIND_3            =   3;
    static final short KIND_4            =   4;
    static final short KIND_5            =   5;
    static final short KIND_6            =   6;
    static final short KIND_7            =   7;
    static final short KIND_8            =   8;
    static final short KIND_9            =   9;
    static final short KIND_10           =  10;
    static final short KIND_11           =  11;
    static final short KIND_12           =  12;
    static final short KIND_13           =  13;
    static final short KIND_14           =  14;
    static final short KIND_16           =  16;
    static final short KIND_17           =  17;
    static final short KIND_18           =  18;
    static final short KIND_19           =  19;
    static final short KIND_20           =  20;
    static final short KIND_21           =  21;
    static final short KIND_22           =  22;
    static final short KIND_23           =  23;
    static final short KIND_24           =  24;
    static final short KIND_25           =  25;
    /**
     * 32767 is the largest value a short can hold, above every other kind.
     */
    static final short KIND_MAX          =  32767;

    /**
     * The commands form the unbroken range 100 to 111, apart from the kind values.
     */
    static final short CMD_100          = 100;
    static final short CMD_101         =101;
    static final short CMD_102          = 102;
    static final short CMD_103          = 103;
    static final short CMD_104          = 104;
    static final short CMD_105          = 105;
    static final short CMD_106          = 106;
    static final short CMD_107        = 107;
    static final short CMD_108       = 108;
    static final short CMD_109           = 109;
    static final short CMD_110           = 110;
    static final short CMD_111         = 111;

    static final short STATE_0         =0;
    static final short STATE_1		   =1;
    static final short STATE_2			=2;

    //; Flag code
    static final int OPT_1         =0x01;
    static final int OPT_2         =0x02;
    static final int OPT_3         =0x04;
    static final int OPT_4         =0x08;
    static final int OPT_5         =0x10;
    static final int OPT_6         =0x20;
    /**
     * 0x01|0x02|0x04|0x08|0x10|0x20 gives 0x3F, so a value ANDed with OPT_7 keeps exactly the six
     * option bits.
     */
    static final int OPT_7         =0x3F; // ; All option bits

    static final int PAPER_0         =0x00; 
    static final int PAPER_1         =0x01; 

    static final int MODE_0         =0x00; 
    static final int MODE_1         =0x01; 
    static final int MODE_2         =0x02; 


}
