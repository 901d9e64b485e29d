package com.melsanor.util;

/**
 * A range of pixel lines (rows), from the start row to the end row, both included.
 */
public class LineRange
{
    private final int start;

    private final int end;

    /**
     * A single row has start equal to end.
     */
    public LineRange(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }
}
