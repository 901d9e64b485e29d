/*
 * Raster-operation record. Its read replaces ShortArrayRecord's and takes exactly one unsigned
 * 16-bit code into rop. ropName turns a code into its R2_ constant name, which toString appends.
 * The sixteen public constants run consecutively from 0x1 to 0x10, so any code outside that range
 * is reported as unknown.
 */
package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

/** Defines the raster operation. */
public class SetRopRecord extends ShortArrayRecord {
    /**
     * Zero until read runs. Zero matches no constant, so an unread record prints as UNKNOWN (0).
     */
    private int rop = 0;

    // Raster operation codes.
    public static final int R2_BLACK        = 0x1;
    public static final int R2_NOTMERGEPEN  = 0x2;
    public static final int R2_MASKNOTPEN   = 0x3;
    public static final int R2_NOTCOPYPEN   = 0x4;
    public static final int R2_MASKPENNOT   = 0x5;
    public static final int R2_NOT          = 0x6;
    public static final int R2_XORPEN       = 0x7;
    public static final int R2_NOTMASKPEN   = 0x8;
    public static final int R2_MASKPEN      = 0x9;
    public static final int R2_NOTXORPEN    = 0xA;
    public static final int R2_NOP          = 0xB;
    public static final int R2_MERGENOTPEN  = 0xC;
    public static final int R2_COPYPEN      = 0xD;
    public static final int R2_MERGEPENNOT  = 0xE;
    public static final int R2_MERGEPEN     = 0xF;
    public static final int R2_WHITE        = 0x10;

    public SetRopRecord() {
        setName("SetROP");
    }

    /** Get raster operation code. */
    public final int getRop() {
        // Declared final, so subclasses cannot change what this returns.
        return rop;
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#read(java.io.DataInput, com.melsanor.meta.wmf.records.RecordHeader)
     */
    @Override
    public void read(DataInput stream, RecordHeader header) throws IOException {
        // readUnsignedShort keeps the code in 0..65535, so the bytes FF FF give 65535 rather than
        // -1.
        rop = stream.readUnsignedShort();
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

    /**
     * Return a textual description of a rop code.
     * @param rop - a rop code.
     * @return the textual description. If the rop code is not known,
     * then its hex value is returned.
     */
    public static String ropName(int rop) {
        String name;
        // Listing default first does not change matching: it applies only when no case matches.
        // The cases are in alphabetical order, not numeric order.
        switch (rop) {
            default:
                // Unknown codes are shown in lowercase hex without a 0x prefix: 0x11 gives
                // "UNKNOWN (11)" and 255 gives "UNKNOWN (ff)".
                name = "UNKNOWN (" +Integer.toHexString(rop)+ ")";
                break;
            case R2_BLACK:
                name = "R2_BLACK";
                break;
            case R2_COPYPEN:
                name = "R2_COPYPEN";
                break;
            case R2_MASKNOTPEN:
                name = "R2_MASKNOTPEN";
                break;
            case R2_MASKPEN:
                name = "R2_MASKPEN";
                break;
            case R2_MASKPENNOT:
                name = "R2_MASKPENNOT";
                break;
            case R2_MERGENOTPEN:
                name = "R2_MERGENOTPEN";
                break;
            case R2_MERGEPEN:
                name = "R2_MERGEPEN";
                break;
            case R2_MERGEPENNOT:
                name = "R2_MERGEPENNOT";
                break;
            case R2_NOP:
                name = "R2_NOP";
                break;
            case R2_NOT:
                name = "R2_NOT";
                break;
            case R2_NOTCOPYPEN:
                name = "R2_NOTCOPYPEN";
                break;
            case R2_NOTMASKPEN:
                name = "R2_NOTMASKPEN";
                break;
            case R2_NOTMERGEPEN:
                name = "R2_NOTMERGEPEN";
                break;
            case R2_NOTXORPEN:
                name = "R2_NOTXORPEN";
                break;
            case R2_WHITE:
                name = "R2_WHITE";
                break;
            case R2_XORPEN:
                name = "R2_XORPEN";
                break;
        }
        return name;
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#toString()
     */
    @Override
    public String toString() {
        // The name is appended straight after super.toString with no separator.
        return super.toString() + ropName(rop);
    }
}
