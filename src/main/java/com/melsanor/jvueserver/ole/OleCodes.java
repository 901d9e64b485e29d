package com.melsanor.jvueserver.ole;

/**
 * Values used in <code>OleInputStream</code>.
 *
 */
public interface OleCodes {
    /** OLE magic number signature. */
    long OLE_MAGIC_NUMBER = 0xe11ab1a1e011cfd0L;

    /** Big block size in bytes. */
    int OLE_BIG_BLOCK_SIZE = 512;

    /** Small block size in bytes. */
    int OLE_SMALL_BLOCK_SIZE = 64;

    /** Header block size. */
    int OLE_HEADER_BLOCK_SIZE = 76;

    /** Start of Block chain list. */
    int OLE_ADD_BBD_LIST_BLOCK = -4;

    /** Special block. */
    int OLE_SPECIAL_BLOCK = -3;

    /** End of block chain. */
    int OLE_END_OF_CHAIN = -2;

    /** Unused block. */
    int OLE_UNUSED_BLOCK = -1;

    /** Property Set size in bytes. */
    int PPS_SIZE = 0x80;

    /** Property Set unused. */
    int PPS_UNUSED = -1;

    /** Property Set directory. */
    int PPS_TYPE_STORAGE = 0x01;

    /** Property Set data. */
    int PPS_TYPE_STREAM = 0x02;

    /** Property Set root */
    int PPS_TYPE_ROOT = 0x04;
}
