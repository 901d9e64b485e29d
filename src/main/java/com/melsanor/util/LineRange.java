package com.melsanor.util;

/**
 * A range of pixel lines (rows), from the start row to the end row, both included; as an IntPair
 * it sorts by its start row and is read as the first and last y offset of a page.
 */
public class LineRange extends IntPair
{
    public LineRange(int start, int end)
    {
        super(start, end);
    }

    public int getStart()
    {
        return getFirst();
    }

    public int getEnd()
    {
        return getSecond();
    }
}
