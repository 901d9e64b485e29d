/*
 * Holds the text alignment as one bit-flag int. Named constants are given for the horizontal,
 * vertical, update and reading-order flags.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class SetTextAlignRecord extends PointRecord 
{

    /**
     * TA_NOUPDATECP, TA_LEFT and TA_TOP all equal 0, so they mean "no bit set" and cannot be told
     * apart from one another in the stored value.
     */
    public static final int TA_NOUPDATECP = 0;
    public static final int TA_LEFT = 0;
	public static final int TA_TOP = 0;
    public static final int TA_UPDATECP = 1;
    public static final int TA_RIGHT = 2;
    public static final int TA_CENTER = 6;
    public static final int TA_BOTTOM = 8;
    public static final int TA_BASELINE = 24;
    public static final int TA_RTLREADING = 0x0100;
    /**
     * The VTA constants reuse the numbers of the TA constants with different meanings, so how a
     * value reads depends on which set the caller compares against.
     */
    public static final int VTA_TOP = 0;
    public static final int VTA_RIGHT = 0;
	public static final int VTA_BOTTOM = 2;
    public static final int VTA_CENTER = 6;
	public static final int VTA_LEFT = 8;
	public static final int VTA_BASELINE = 24;
    
	private int alignment;

    public final int getAlignment() 
    {
        return alignment;
    }

    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // The flags are stored combined. TA_BASELINE | TA_CENTER is 24 | 6 = 30.
        alignment = dis.readInt();
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public String toString() 
    {
        // The hexadecimal form makes the flags easy to read; the value 30 prints as "0x1e".
        return "EMF SetTextAlign: 0x" + Integer.toHexString(alignment);
    }

}
