/*
 * Holds the current record's header, plus drawing state that lasts across records: the current
 * point, and a path that readers append to when it is set.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents some state associated with an EMF record.
 */
public final class RecordState
{

	private int type;

	private int size;

	private PAN_CtlPoint lastPoint = null;

	private CGeneralPath path = null;

	public RecordState()
	{
	}

	public void readHeader(DataInput in) throws IOException
	{
		type = in.readInt();
		// Both fields are 32-bit ints, read type first and then size.
		size = in.readInt();
	}

	public int getType()
	{
		return type;
	}

	public int getSize()
	{
		return size;
	}

	public int getDataSize()
	{
		// size includes the 8-byte header, so a 36-byte record has 28 data bytes.
		return size - 8;
	}

	public PAN_CtlPoint getLastPoint()
	{
		return lastPoint;
	}

	public void setLastPoint(PAN_CtlPoint lastPoint)
	{
		this.lastPoint = lastPoint;
	}

	public CGeneralPath getPath()
	{
		// When this is non-null, path readers draw onto it instead of resetting their own path.
		return path;
	}

	public void setPath(CGeneralPath path)
	{
		this.path = path;
	}
}
