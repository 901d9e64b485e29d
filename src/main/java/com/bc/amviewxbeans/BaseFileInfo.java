package com.bc.amviewxbeans;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;

/**
 * Converts between the host's hotspot coordinates, given in the units of the base file, and the
 * viewer's world coordinates. Only vector files (type 2) carry an insertion: a point is scaled
 * and offset by it and, in insertion units 0, scaled by its dpi, as polygon hotspots are. Other
 * files use their coordinates as they are.
 */
public class BaseFileInfo
{
	/**
	 * Null when the insertion has no usable scale. m_offset is then null too and is read only
	 * while m_scale is set.
	 */
	private PAN_CtlPoint m_scale = null;
	private PAN_CtlPoint m_offset = null;
	private PAN_CtlPoint m_dpi = null;

	public BaseFileInfo(PAN_CtlFileInfo fileInfo)
	{
		if (fileInfo == null || fileInfo.getType() != 2 || fileInfo.getInsertion() == null)
			return;
		PAN_CtlFileInfo.Ins ins = fileInfo.getInsertion();
		// A zero scale component would collapse every point onto the offset, so the scale and
		// offset are skipped together.
		if (ins.scale != null && ins.scale.x != 0.0 && ins.scale.y != 0.0)
		{
			m_scale = ins.scale;
			// A missing offset is replaced by a new point, so the conversions need no null check.
			m_offset = (ins.offset != null) ? ins.offset : new PAN_CtlPoint();
		}
		// Only positive dpi components are kept, so the back conversions never divide by zero.
		if (ins.units == 0 && ins.dpi != null && ins.dpi.x > 0.0 && ins.dpi.y > 0.0)
			m_dpi = ins.dpi;
	}

	public double ConvertXCoord(double x)
	{
		if (m_scale != null)
			x = x * m_scale.x + m_offset.x;
		if (m_dpi != null)
			x *= m_dpi.x;
		return x;
	}

	public double ConvertYCoord(double y)
	{
		if (m_scale != null)
			y = y * m_scale.y + m_offset.y;
		if (m_dpi != null)
			y *= m_dpi.y;
		return y;
	}

	public double BackConvertXCoord(double x)
	{
		// The steps are undone in reverse order: 1600 / 100 = 16, then (16 - 10) / 2 = 3.
		if (m_dpi != null)
			x /= m_dpi.x;
		if (m_scale != null)
			x = (x - m_offset.x) / m_scale.x;
		return x;
	}

	public double BackConvertYCoord(double y)
	{
		if (m_dpi != null)
			y /= m_dpi.y;
		if (m_scale != null)
			y = (y - m_offset.y) / m_scale.y;
		return y;
	}
}
